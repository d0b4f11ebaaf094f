import javax.microedition.lcdui.Display;

/**
 * The MIDlet the phone starts. It keeps itself in instance, creates the one GameCanvas (which
 * starts its own thread) and shows it.
 */
public class Sammu extends CheatMidlet {
    static Sammu instance;
    GameCanvas canvas;

    public Sammu() {
        instance = this;
        canvas = new GameCanvas(this);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
