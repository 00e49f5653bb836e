import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Creates the canvas on the first start only. Later resumes reuse it so game state survives a
 * pause.
 */
public class GameMIDlet extends MIDlet {
	private boolean firstStart;
	private GameCanvas game;
	
	public GameMIDlet() {
		firstStart = true;
	}
	
	public void startApp() throws MIDletStateChangeException {
		// startApp runs again after every pause, so the one-time setup is guarded by this flag.
		if (firstStart) {
			game = new GameCanvas(this);
			firstStart = false;
		}
		// Only call Display's setCurrent when we're not already showing our canvas
		if (!game.isShown()){
            Display.getDisplay(this).setCurrent(game);
		}
    }

    public void pauseApp() {
		game.pauseGame();
		notifyPaused();
	}

	/**
	 * notifyDestroyed does not make the platform call destroyApp, so stopGame is run here first.
	 */
	public void exitGame() {
		try {
			game.stopGame();
			notifyDestroyed();
		} catch (Exception e) {
		}
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		game.stopGame();
	}
}
