import javax.microedition.lcdui.Image;

/**
 * Holds global mutable state and shared assets.
 */
public class GameConfig {
	public static int levelIndex, score;
	public static int lives;
	public static int frameCounter = 0;

	public static boolean paused = false;
	public static boolean soundOn = true;
	public static int screenWidth, screenHeight;
	/**
	 * Shared scratch values; nothing in this class ties them to one screen.
	 */
	public static int cursorX, cursorY, timer, delay;
	public static boolean gameOver;
	public static String currentMusic;
	public static int selectedItem;
	public static String currentText;
	public static boolean hasSave;
	public static boolean isLoading;
	public static int menuIndex;
	public static String titleText, subtitleText, helpText, buttonLabel, hintText;
	public static String[] menuItems;
	public static String tooltip;
	public static boolean isFading;

	public static boolean isBusy;
	public static Image backgroundImage;
	/**
	 * Indexed by musicIndex or volumeLevel to get the level passed to the player, so it needs an
	 * entry for every value those settings can take.
	 */
	public static int[] levelCounts;
	public static boolean wasTouched;
	public static int returnScreen;
	public static int bestScore;
	public static boolean musicEnabled, fxEnabled;
	public static String lastPlayed;

	public static int coinCount;
	public static String playerName;

	public static boolean isRunning;
	public static BitmapFont titleTrack, menuTrack, winTrack, loseTrack;
	public static BitmapFont levelTrack, bonusTrack, achievementTrack, introTrack;
	public static BitmapFont creditsTrack, shopTrack;

	public static int tick, step, phase;

	public static byte difficulty;
	public static byte decrementer;
	public static byte optionFlag;

	public static boolean showHud, showGrid;
	public static int levelNumber;
	public static int mapWidth, mapHeight, tileSize;
	public static boolean levelCompleted;
	public static String storyText2;

	/**
	 * Index 0 is the looping theme that MusicSequencer plays as music; pendingMusic values above 0
	 * index the other names here as one-shot sounds.
	 */
	public static String[] soundNames = { "game_theme", "game_theme_short", "game_sting", "success", "failure",
			"positive_1", "positive_2", "positive_3", "positive_4", "negative_1", "negative_2", "negative_3",
			"negative_4" };

	// Playback state
	public static int volumeLevel, musicIndex;
	public static boolean soundReady, musicReady;
	/**
	 * -1 means nothing requested and -2 stops the current track; MusicSequencer.update resets it
	 * to -1 on every pass that gets past its early returns.
	 */
	public static int pendingMusic;

	public static String[] levelNames;

	// Soft-key command specs passed to CommandMenu.setCommandsFrom.
	public static CommandSpec titleEntry, playEntry, optionsEntry, helpEntry, exitEntry;
	public static CommandSpec backEntry, pauseEntry, resumeEntry, restartEntry;
	public static CommandSpec nextEntry, prevEntry, okEntry, cancelEntry, yesEntry, noEntry;
	public static CommandSpec languageEntry, soundEntry, musicEntry, scoreEntry, creditsEntry, quitEntry;

	public static String lastMessage;

	public static int fadeStep, fadeTarget;

	public static int[] shuffleOrder;

	/**
	 * Parallel to languageNames, selectLabels and orientationMessages: the same index selects one
	 * language in each array.
	 */
	public static String[] languageCodes = { "en", "fr", "de", "it", "es", "pt", "au" };
	public static String[] languageNames = { "English", "Fran\u00E7ais", "Deutsch", "Italiano", "Espa\u00F1ol",
			"Portugu\u00EAs", "Australian" };
	public static String[] selectLabels = { "Select", "S\u00E9lect.", "W\u00E4hlen", "Scegli", "Sel.", "Selec.", "Select" };
	public static String[] orientationMessages = {
			"Please change the orientation of the screen to view this application",
			"Veuillez modifier l'orientation de l'\u00E9cran pour voir cette application.",
			"Bitte \u00E4ndere die Ausrichtung des Bildschirms f\u00FCr diese Anwendung.",
			"Modifica l'orientamento dello schermo per visualizzare questa applicazione",
			"Para ver la aplicaci\u00F3n, cambia la orientaci\u00F3n de la pantalla.",
			"Por favor modificar a orienta\u00E7\u00E3o do ecr\u00E3 para visualizar esta aplica\u00E7\u00E3o",
			"Please change the orientation of the screen to view this application" };
	public static byte orientationFlag;

	public static byte[][] tileData;

	public static String backgroundPath = "/BG_Menu.png";
	public static final String[] backgroundFiles = { "0-Alaska1.png", "1-BritishColombia.png", "2-Utah2.png",
			"3-Mexico.png", "4-Amazon.png", "5-Rio2.png", "6-Africa.png", "7-Libya.png", "8-Moscow.png",
			"9-Russia.png", "10-Mongolia.png", "11-China.png", "12-Indonesia.png", "13-Australia.png",
			"14-Australia2.png" };
	/**
	 * One entry per backgroundFiles entry, in the same order; both arrays hold 15 values.
	 */
	public static final int[] starCounts = { 5, 3, 2, 4, 1, 4, 1, 2, 3, 5, 1, 2, 4, 5, 3 };
}
