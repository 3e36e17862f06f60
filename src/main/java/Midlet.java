import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static Midlet instance;
    private static Game game;
    public static int startCount = 0;

    @Override
    public void startApp() {
        if (startCount == 0) {
            // The first start builds a Game with this MIDlet and starts it; later starts, such as
            // a resume after a pause, go through startGame instead.
            (game = new Game(this)).start();
            ++startCount;
        } else {
            this.startGame();
        }
    }

    @Override
    public void pauseApp() {
        game.hideNotify();
        this.notifyPaused();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        // Cleared so that a later startGame builds a new game.
        game.running = false;
        game = null;
    }

    public void registerInstance() {
        instance = this;
    }

    public void startGame() {
        // A second call while a game exists starts no other, so only one game thread runs at a time.
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            // the paused game goes on where it was
            game.showNotify();
        }
    }

    public void init() {
        this.registerInstance();
    }

    public void resume() {
        this.startGame();
    }
}
