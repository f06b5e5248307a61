import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Boots MicroEmulator's MIDP implementation once per JVM, without a window, and drives a canvas. */
public final class Boot {
    private static Gamelet midlet;
    public static Image screen;

    public static synchronized Gamelet midlet() throws Exception {
        if (midlet != null) return midlet;
        EmulatorContext ctx = new EmulatorContext() {
            final NoUiDisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public org.microemu.DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return Boot.class.getResourceAsStream(n); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl dev = DeviceImpl.create(ctx, Boot.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        common.setDevice(dev);
        ((DeviceDisplayImpl) dev.getDeviceDisplay()).setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 128, 128));
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = new Gamelet();
        MIDletBridge.setCurrentMIDlet(midlet);
        screen = Image.createImage(128, 128);
        return midlet;
    }

    /** Paints n frames of the canvas on the off-screen 128x128 image. */
    public static void frames(GameCanvas c, int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) c.paint(g);
    }

    /** Presses and releases a key, then paints n frames. */
    public static void press(GameCanvas c, int key, int n) {
        c.keyPressed(key);
        c.keyReleased(key);
        frames(c, n);
    }

    /** How many pixels of the rectangle differ from the colour bg (0xRRGGBB) by more than 40 a channel. */
    public static int ink(int x, int y, int w, int h, int bg) {
        int[] px = new int[w * h];
        screen.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            int d = 0;
            for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs((px[i] >> s & 255) - (bg >> s & 255)));
            if (d > 40) n++;
        }
        return n;
    }

    /** A fresh canvas run through its start-up to the sound prompt (GameScreen state 7). */
    public static GameCanvas canvas() throws Exception {
        midlet();
        GameCanvas c = new GameCanvas();
        frames(c, 25);
        return c;
    }

    public static GameScreen screen(GameCanvas c) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (GameScreen) f.get(c);
    }

    /** A private field of the object, such as GameScreen's cursor. */
    public static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Sets a private int field, such as BattleScreen's enemyMask. */
    public static void set(Object o, String name, int v) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    public static int field(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    /** From the sound prompt with sound on to the title menu, its panel slid in. */
    public static GameCanvas title() throws Exception {
        GameCanvas c = canvas();
        press(c, 53, 15);
        press(c, 53, 12);
        return c;
    }

    /** Title entry n (0 新的冒险 .. 4 退出游戏) chosen with 5. */
    public static void choose(GameCanvas c, int n) throws Exception {
        for (int i = 0; i < 5 && field(screen(c), "cursor") != n; i++) press(c, -3, 1);
        press(c, 53, 2);
    }

    /** Paints frames until the battle screen's mode is m (at most n frames). */
    public static boolean until(GameCanvas c, int m, int n) throws Exception {
        BattleScreen b = screen(c).game;
        for (int i = 0; i < n && !(screen(c).state == 16 && b.mode == m); i++) frames(c, 1);
        return b.mode == m;
    }

    /** New game from the title, the story skipped with -6, up to the map (mode 50). */
    public static GameCanvas newGame() throws Exception {
        GameCanvas c = title();
        choose(c, 0);
        frames(c, 10);
        press(c, -6, 1);
        until(c, 50, 300);
        return c;
    }

    /** Presses the key n times, two frames each. */
    public static void walk(GameCanvas c, int key, int n) {
        for (int i = 0; i < n; i++) press(c, key, 2);
    }

    /** From the path column (x 4) of level 0 to row y, then n presses of key 1 (x 3) or 9 (x 5). */
    public static void visit(GameCanvas c, int y, int key, int n) throws Exception {
        Unit h = screen(c).game.heroes[0];
        walk(c, h.posY < 2 * y ? 55 : 51, Math.abs(2 * y - h.posY));
        walk(c, key, n);
    }

    /** Presses 5 until the battle has ended (reward screen left or game over), at most n frames. */
    public static void fight(GameCanvas c, int n) throws Exception {
        GameScreen s = screen(c);
        for (int i = 0; i < n; i++) {
            press(c, 53, 1);
            if (s.state == 118 || (s.state == 16 && s.game.mode == 50)) return;
        }
    }
}
