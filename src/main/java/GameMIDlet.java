import javax.microedition.midlet.MIDlet;

/**
 * The program's start: runs the GameCanvas main loop on a thread of its own and ends when the loop does.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    protected void startApp() {
        if (DrawUtil.midlet == null) {
            DrawUtil.midlet = this;
            new GameCanvas();
            new Thread(this).start();
        }
    }

    public void run() {
        GameCanvas.instance.handleInput();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.finished = true;
    }
}
