import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game, and ends when the game says so.
 */
public class Main extends MIDlet {

    protected void startApp() {
        // startApp runs again after a pause, and each time a new Game_Canvas is shown.
        Display.getDisplay(this).setCurrent(new Game_Canvas(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * notifyDestroyed does not call destroyApp, so it is called first.
     */
    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }
}
