/*
 * Starts the game once: the first startApp builds the GameCanvas singleton, shows it and runs it
 * on its own thread. Later resumes skip this, and destroyApp clears the display before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {

    private GameCanvas game;
    public static Midlet instance;

    public Midlet() {
        instance = this;
    }

    protected final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    protected final void pauseApp() {
        notifyPaused();
    }

    protected final void startApp() {
        if (game == null) {
            game = GameCanvas.getInstance();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }
}
