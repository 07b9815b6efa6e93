import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {
    static MyMIDlet instance;
    static GameState canvas;

    public MyMIDlet() {
    }

    /** The first start creates the one GameState; a resume leaves the current screen as it is. */
    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameState();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Called by the game thread when its loop ends. */
    void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
