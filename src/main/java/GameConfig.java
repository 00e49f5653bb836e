/*
 * Gathers the game's shared state in static fields that any class reads and writes directly, plus
 * fixed tables for sound names, languages and stage backgrounds. Nothing here runs logic; the
 * fields act as a message board, so a scene writes pendingMusic and MusicSequencer.update reads it
 * and clears it on each call. Arrays declared side by side are indexed by the same position, so
 * they must keep equal lengths.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds global mutable state and shared assets.
 */
public class GameConfig {
	/**
	 * framesPerSecond also sets the length of MusicSequencer's stop delay, which is counted in
	 * update calls.
	 */
	public static int framesPerSecond, currentState;
	public static int requestedState;
	public static int frameCounter = 0;

	public static boolean computerThinking = false;
	public static boolean repaintWanted = true;
	public static int screenWidth, screenHeight;
	/**
	 * The area above the soft keys and the screen's centre, set once by GameStateManager.
	 */
	public static int viewWidth, viewHeight, screenCenterX, screenCenterY;
	public static boolean gameOver;
	public static String currentMusic;
	/**
	 * Set to 0 by the CommandMenu constructor.
	 */
	public static int softKeyHeight;
	public static String splashKeyLabel;
	public static boolean allDigitKeys;
	public static boolean isLoading;
	public static int menuIndex;
	public static String menuTitle, menuLink, infoText, buttonLabel, splashImage;
	public static String[] menuItems;
	public static String tooltip;
	public static boolean hasMenuLink;

	public static boolean linkRequested;
	public static Image backgroundImage;
	/**
	 * Indexed by musicSetting or soundSetting to get the level passed to the player, so it needs an
	 * entry for every value those settings can take.
	 */
	public static int[] volumeLevels;
	/**
	 * A separate flag from GameStateManager.paused, which is the one CommandMenu checks before
	 * accepting new soft-key labels.
	 */
	public static boolean gamePaused;
	public static int pausedGameState;
	public static int playerNumber;
	public static boolean tourMode, newGoalReached;
	public static String lastPlayed;

	public static int goalColumn;
	public static String playerName;

	public static boolean isRunning;
	public static BitmapFont menuFont, menuCursorFont, menuShadowFont, listFont;
	public static BitmapFont listCursorFont, listShadowFont, achievementFont, introFont;
	public static BitmapFont creditsFont, shopFont;

	public static int tick, step, phase;

	public static byte difficulty;
	public static byte playerMode;
	public static byte firstPlayer;

	public static boolean resumeSaved, tutorial;
	public static int levelNumber;
	public static int titleShadowOffset, cursorShadowOffset, listShadowOffset;
	public static boolean touchControls;
	public static String infoText2;

	/**
	 * Entry 0 is the track that MusicSequencer plays as music; any later entry is played as a
	 * one-off effect when pendingMusic holds its index.
	 */
	public static String[] soundNames = { "game_theme", "game_theme_short", "game_sting", "success", "failure",
			"positive_1", "positive_2", "positive_3", "positive_4", "negative_1", "negative_2", "negative_3",
			"negative_4" };

	// Playback state
	public static int soundSetting, musicSetting;
	/**
	 * MusicSequencer.update does nothing until soundReady is set, and it plays the music track
	 * only when musicReady is also set.
	 */
	public static boolean soundReady, musicReady;
	/**
	 * Read by MusicSequencer.update: -1 means no request, -2 stops the current sound, 0 asks for
	 * music, and any other value is an index into soundNames. update resets it to -1 at the end of
	 * each call.
	 */
	public static int pendingMusic;

	public static String[] labels;

	// Soft-key command specs passed to CommandMenu.setCommandsFrom.
	public static CommandSpec selectBackEntry, selectExitEntry, backOnlyEntry, changeExitEntry, undoBackEntry;
	public static CommandSpec continueSkipEntry, changeBackEntry, continueOnlyEntry, noKeysEntry;
	public static CommandSpec selectMenuEntry, selectOnlyEntry, okMenuEntry, okOnlyEntry, menuOnlyEntry, deselectMenuEntry;
	public static CommandSpec playBackEntry, undoMenuEntry, clearMenuEntry, hintMenuEntry, doneOnlyEntry, yesNoEntry;

	public static String languageCode;

	public static int languageIndex;

	public static int[] availableLanguages;

	/**
	 * languageCodes, languageNames, selectLabels and orientationMessages each hold seven entries
	 * in the same language order, so adding a language means adding an entry to all four.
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
	public static byte gameSlot;

	public static byte[][] saveSlots;

	public static String backgroundPath = "/BG_Menu.png";
	public static final String[] backgroundFiles = { "0-Alaska1.png", "1-BritishColombia.png", "2-Utah2.png",
			"3-Mexico.png", "4-Amazon.png", "5-Rio2.png", "6-Africa.png", "7-Libya.png", "8-Moscow.png",
			"9-Russia.png", "10-Mongolia.png", "11-China.png", "12-Indonesia.png", "13-Australia.png",
			"14-Australia2.png" };
	/**
	 * Holds one value for each entry of backgroundFiles, at the same index; both arrays have
	 * fifteen entries and must grow together.
	 */
	public static final int[] stageAvatars = { 5, 3, 2, 4, 1, 4, 1, 2, 3, 5, 1, 2, 4, 5, 3 };
}
