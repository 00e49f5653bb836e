import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the MIDlet shows. It owns the soft keys, the screens and the music, runs the frame
 * loop on its own thread and keeps the save data in the record store.
 */
public class GameCanvas extends Canvas implements Runnable {
	private static final String STORE_NAME = "save";
	private static final int FRAMES_PER_SECOND = 15;

	private GameMIDlet midlet;
	private CommandMenu commandMenu;
	private GameStateManager stateManager;
	private MusicSequencer musicSequencer;
	private Thread loop;
	private volatile boolean running;
	private boolean exiting;
	/**
	 * Action of the soft key pressed last, set by CommandMenu and handed on once by the loop.
	 */
	public byte pendingAction;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(false);
		GameConfig.framesPerSecond = FRAMES_PER_SECOND;
		GameConfig.introFont = BitmapFont.loadColored("/fnt-intro.shf", 0);
		GameConfig.shopFont = BitmapFont.loadColored("/fnt-shop.shf", 16777215);
		GameConfig.creditsFont = BitmapFont.loadColored("/fnt-credits.shf", 0);
		readProperties();
		findLanguages();
		commandMenu = new CommandMenu(this, 0, 0);
		stateManager = new GameStateManager(this, midlet, getWidth(), getHeight());
		musicSequencer = new MusicSequencer();
		stateManager.start();
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	private String property(String key, String byDefault) {
		return Utils.decodeUnicodeEscapes(Utils.orDefault(midlet.getAppProperty(key), byDefault));
	}

	/**
	 * The app properties that change the hub; without them the plain menu is shown.
	 */
	private void readProperties() {
		GameConfig.menuIndex = Integer.parseInt(property("Menu-Index", "0"));
		GameConfig.menuTitle = property("Menu-Title", "");
		GameConfig.menuLink = property("Menu-Link", "");
		GameConfig.hasMenuLink = GameConfig.menuLink.length() > 0;
		GameConfig.splashImage = property("Splash-Image", "");
		GameConfig.infoText = property("Info-Text", "");
		GameConfig.infoText2 = property("Info-Text-2", "");
		GameConfig.splashKeyLabel = property("Splash-Key", "");
	}

	/**
	 * Offers the languages whose labels file ships.
	 */
	private void findLanguages() {
		int[] found = new int[GameConfig.languageCodes.length];
		int count = 0;
		for (int i = 0; i < GameConfig.languageCodes.length; i++) {
			if (getClass().getResourceAsStream("/labels_" + GameConfig.languageCodes[i] + ".dat") != null) {
				found[count++] = i;
			}
		}
		GameConfig.availableLanguages = new int[count];
		System.arraycopy(found, 0, GameConfig.availableLanguages, 0, count);
		GameConfig.languageCode = GameConfig.languageCodes[count > 0 ? found[0] : 0];
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				byte action = pendingAction;
				pendingAction = 0;
				if (action != 0) {
					if (GameStateManager.paused) {
						// The paused screen's soft key resumes; other actions wait for it.
						if (action == 16) {
							stateManager.resume();
							commandMenu.restoreCommands();
						}
					} else {
						stateManager.onKey(action);
					}
				}
				if (!GameStateManager.paused) {
					stateManager.update();
				}
				musicSequencer.update();
				commandMenu.refreshCommands();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			long wait = 1000 / FRAMES_PER_SECOND - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		musicSequencer.release();
		if (exiting) {
			midlet.exitGame();
		}
	}

	protected void paint(Graphics g) {
		if (exiting) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		stateManager.render(g);
	}

	protected void keyPressed(int keyCode) {
		if (!GameStateManager.paused) {
			stateManager.onKey(stateManager.mapKey(keyCode, getGameAction(keyCode)));
		}
	}

	/**
	 * Reads the saved data, or makes new save data when there is none.
	 */
	public void readSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() > 0) {
					byte[] data = store.getRecord(1);
					stateManager.load(new DataInputStream(new ByteArrayInputStream(data)));
					return;
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		stateManager.initSaveData();
	}

	/**
	 * Writes the save data to the record store.
	 */
	public void writeSaveData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			stateManager.save(new DataOutputStream(bytes));
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Blanks the screen and ends the loop; the MIDlet then exits.
	 */
	public void requestExit() {
		exiting = true;
		running = false;
	}

	public void pauseGame() {
		// The paused screen's soft key replaces the screen's own until it resumes.
		commandMenu.saveCommands();
		stateManager.pause();
	}

	public void stopGame() {
		writeSaveData();
		running = false;
	}
}
