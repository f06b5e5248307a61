import org.junit.Test;
public class Explore {
    static void dump(String name) throws Exception {
        int[] px = new int[128*128];
        Boot.screen.getRGB(px, 0, 128, 0, 0, 128, 128);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(128,128,java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0,0,128,128,px,0,128);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/ex_"+name+".png"));
    }
    static GameScreen s(GameCanvas c) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (GameScreen) f.get(c);
    }
    static void st(String tag, GameCanvas c) throws Exception {
        GameScreen s = s(c);
        Unit h = s.game.heroes[0];
        System.out.println("EX " + tag + " state=" + s.state + " mode=" + s.game.mode + " pos=" + h.posX + "," + h.posY + " lvl=" + TileMapRenderer.levelIndex + " script=" + s.game.scriptRunning);
    }
    @Test public void go() throws Exception {
        GameCanvas c = StartTest.title();
        GameScreen s = s(c);
        for (int i = 0; i < 5 && StartTest.cursor(c) != 0; i++) Boot.press(c, -3, 1);
        Boot.press(c, 53, 20); st("story", c); dump("story");
        Boot.press(c, -6, 3); st("after -6", c);
        Boot.frames(c, 60); st("map", c); dump("map");
        for (int i = 0; i < 16; i++) Boot.press(c, 55, 2);
        st("row9", c);
        for (int i = 0; i < 4; i++) { Boot.press(c, 57, 2); st("r", c); }
        for (int i = 0; i < 400; i++) {
            int m = s.game.mode;
            Boot.press(c, 53, 1);
            if (s.game.mode != m || s.state != 16) st("b" + i, c);
            if (i == 30) dump("battle");
            if (s.state != 16 && s.state != 36) break;
            if (s.game.mode == 50 && i > 50) break;
        }
        dump("after");
    }
}
