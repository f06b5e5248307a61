/*
 * Builds the canvas and its loop thread on the first startApp only, while pauseApp just sets the
 * canvas pause flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {
    public static Gamelet instance;
    public GameCanvas canvas;
    
    public final void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public final void pauseApp() {
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        instance = null;
    }
}
