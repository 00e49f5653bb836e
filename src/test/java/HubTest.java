import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The hub (MainScreen on MenuScreen2), checkers (state 80) and the world tour, played from the
 * main menu of the running program with the phone's keys, and the rules and saves they rest on.
 * Each test starts and ends at the main menu.
 */
public class HubTest {
	static MainScreen hub;

	static OptionsScreen game() {
		return GameStateManager.optionsScreen;
	}

	// Positions, rows 0 to 7 top to bottom: 'o' a man of the human side (1), 'O' its king (3),
	// moving up; 'x' and 'X' the other side (2, 4); '-' an empty row.
	static final String WIN = "-/-/-/-/...x/....o/-/-";
	static final String TWO_KINGS = "-/-/-/-/...x/....o/-/O.O";
	static final String THREE_KINGS = "-/-/-/-/...x/....o/-/O.O.O";
	static final String CROWN = "-/..x/...o/-/-/-/-/-";
	static final String DOUBLE = "-/-/...x/-/...x/....o/-/-";
	static final String EIGHT = "-/-/-/-/...x/....o/.o.o.o/o.o.o.o";
	// The human's only man is shut in; the computer has seven plain moves, each ending the game.
	static final String SHUT_IN = ".x.x/-/.....x.x/-/-/..x/.x.x/o.x.x";

	static byte[][] board(String rows) {
		byte[][] b = new byte[8][8];
		String[] r = rows.split("/");
		for (int i = 0; i < r.length; i++) {
			for (int j = 0; j < r[i].length(); j++) {
				b[i][j] = new byte[] { 0, 0, 2, 1, 4, 3 }["-.xoXO".indexOf(r[i].charAt(j))];
			}
		}
		return b;
	}

	static void at(int state) {
		for (int n = 0; hub.currentState != state && n < 150; n++) {
			Phone.frames(1);
		}
		assertEquals(state, hub.currentState);
		Phone.frames(2);
	}

	/** Moves the hub's cursor to a row with the arrows, picks it and waits for the state. */
	static void pick(int i, int state) {
		closeBubble();
		for (int n = 0; hub.cursor != i && n < 20; n++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		at(state);
	}

	/** The right soft key: back, the game's menu (24). */
	static void soft(int state) {
		Phone.soft(false);
		at(state);
	}

	static void closeBubble() {
		for (int n = 0; (TextBubble.instance.active || !TextBubble.instance.isAvatarHidden()) && n < 150; n++) {
			Phone.frames(1);
			if (TextBubble.instance.active) {
				Phone.press(Phone.FIRE);
			}
		}
		Phone.frames(2);
	}

	static String text() {
		for (int n = 0; !TextBubble.instance.active && n < 150; n++) {
			Phone.frames(1);
		}
		String s = "";
		for (int i = 0; i < TextBubble.instance.lines.length; i++) {
			s += TextBubble.instance.lines[i];
		}
		return s;
	}

	/**
	 * Waits for the game's briefing and puts a position on the board. The board is a public field
	 * set while the briefing shows: no key path sets up a position one move from the end.
	 */
	static String start(String position) {
		Phone.waitForState(80);
		String briefing = text();
		if (position != null) {
			game().board = board(position);
		}
		Phone.frames(3);
		return briefing;
	}

	static String play(String position) {
		String briefing = start(position);
		closeBubble();
		return briefing;
	}

	/** Moves the game's cursor to a square with the arrows and presses fire there. */
	static void tap(int row, int col) {
		OptionsScreen g = game();
		for (int n = 0; g.targetSelected && n < 150; n++) {
			Phone.frames(1);
		}
		Phone.frames(3);
		for (int n = 0; (g.cursorRow != row || g.cursorCol != col) && n < 100; n++) {
			Phone.press(g.cursorRow < row ? Phone.DOWN : g.cursorRow > row ? Phone.UP
					: g.cursorCol < col ? Phone.RIGHT : Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
	}

	/** Plays a move and waits until it is on the board or the game has ended. */
	static void move(int fromRow, int fromCol, int toRow, int toCol) {
		tap(fromRow, fromCol);
		assertTrue(game().pieceSelected);
		tap(toRow, toCol);
		for (int n = 0; game().board[toRow][toCol] == 0 && !TextBubble.instance.active && n < 150; n++) {
			Phone.frames(1);
		}
	}

	/** The result in the bubble; fire closes it and the end soft key (31) goes back to the hub. */
	static String end() {
		String result = text();
		closeBubble();
		for (int n = 0; GameConfig.currentState != 1 && n < 30; n++) {
			Phone.soft(false);
		}
		for (int n = 0; hub.currentState == 41 && n < 150; n++) {
			Phone.frames(1);
		}
		Phone.frames(3);
		return result;
	}

	/** Quick play, checkers, one or two players; with an empty slot the options (6) or the game. */
	static void checkers(int players, int state) {
		pick(0, 3);
		pick(0, 4);
		pick(players, state);
	}

	/** Sets a checkers option row (0 who starts, 1 level) on state 6; saveSlots[8] holds them. */
	static void option(int row, int value) {
		for (int n = 0; GameConfig.saveSlots[8][1 + row] != value && n < 5; n++) {
			while (hub.cursor != row) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.RIGHT);
		}
	}

	/** The game's menu, then its "main menu" (111). */
	static void leave() {
		soft(24);
		pick(4, 2);
	}

	/** Waits for the sequencer's request: without an audio device it shows in its last track. */
	static void track(int track) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("musicSequencer");
		Field t = MusicSequencer.class.getDeclaredField("lastTrack");
		f.setAccessible(true);
		t.setAccessible(true);
		for (int n = 0; t.getInt(f.get(Phone.canvas)) != track && n < 150; n++) {
			Phone.frames(1);
		}
		assertEquals(track, t.getInt(f.get(Phone.canvas)));
	}

	/** A dialog's paging value, which no key shows. */
	static int page(MenuList list, String name) throws Exception {
		Field f = MenuList.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(list);
	}

	//The hub

	@Test
	public void menusOptionsNumberAndBack() throws Exception {
		hub = Phone.toMainMenu();
		GameConfig.saveSlots[0] = null;
		// Play: the five games' menus (10, 13 and 15 go on to their grids without a save).
		pick(0, 3);
		int[] menus = { 4, 11, 14, 7, 16 };
		for (int i = 0; i < menus.length; i++) {
			pick(i, menus[i]);
			soft(3);
		}
		pick(0, 4);
		pick(0, 6);
		// The rules dialog pages: the other page key during a page's scroll is ignored, so the
		// page lands whole.
		pick(2, 80);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.frames(10);
		Field dialog = MenuScreen2.class.getDeclaredField("dialog");
		dialog.setAccessible(true);
		MenuList rules = (MenuList) dialog.get(hub);
		assertEquals(1, page(rules, "cursor"));
		assertEquals(-page(rules, "rowsPerPage") * rules.font.lineHeight, page(rules, "scrollOffset"));
		soft(6);
		soft(4);
		soft(3);
		soft(2);
		pick(2, 75);
		assertEquals("the number message", 3, hub.mode);
		soft(2);

		// Options: sound and music on and off, the values the sequencer plays by.
		pick(3, 22);
		int sound = GameConfig.soundSetting, music = GameConfig.musicSetting;
		pick(0, 22);
		pick(1, 22);
		assertEquals(1 - sound, GameConfig.soundSetting);
		assertEquals(1 - music, GameConfig.musicSetting);
		pick(0, 22);
		pick(1, 22);
		assertEquals(sound, GameConfig.soundSetting);
		assertEquals(music, GameConfig.musicSetting);
		soft(2);
	}

	@Test
	public void progressOptionsAndGamesSurviveARestart() {
		hub = Phone.toMainMenu();
		GameConfig.saveSlots[0] = null;
		checkers(0, 6);
		// Player 2 starts, level hard.
		option(0, 1);
		option(1, 2);
		// A stage won and a saved game, as the games leave them.
		MainScreen.board[9][3] = 10;
		hub.updateStageStatus();
		GameConfig.saveSlots[0] = new byte[] { 5, 6 };
		soft(4);
		soft(3);
		soft(2);
		// The record store is written as closing the program does (destroyApp, stopGame).
		Phone.canvas.writeSaveData();
		byte[] tables = GameConfig.saveSlots[8];

		// The next start reads the record, and the hub its slot 8.
		GameConfig.saveSlots = null;
		MainScreen.board[9][3] = 0;
		Phone.canvas.readSaveData();
		assertArrayEquals(new byte[] { 5, 6 }, GameConfig.saveSlots[0]);
		assertArrayEquals(tables, GameConfig.saveSlots[8]);
		MainScreen next = new MainScreen(Phone.canvas);
		next.reset();
		assertEquals(10, MainScreen.board[9][3]);
		assertEquals("the next stage open", 0, MainScreen.board[10][0]);
		// Its first layout writes its tables back to slot 8: the same bytes.
		next.changeState();
		assertArrayEquals(tables, GameConfig.saveSlots[8]);
		// Gives the running hub its soft keys back.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		GameConfig.saveSlots[0] = null;
	}

	@Test
	public void linkRowOfMenuIndexTwoKeepsTheHistory() throws Exception {
		hub = Phone.toMainMenu();
		// As a start with Menu-Index 2 makes the hub: its fifth row asks for the link.
		Field fifthItemIsExit = MainScreen.class.getDeclaredField("fifthItemIsExit");
		fifthItemIsExit.setAccessible(true);
		GameConfig.menuIndex = 2;
		fifthItemIsExit.setBoolean(hub, false);
		try {
			int depth = hub.historyPosition;
			for (int i = 0; i < 10; i++) {
				pick(4, 2);
			}
			assertEquals(depth, hub.historyPosition);
			pick(3, 22);
			soft(2);
		} finally {
			GameConfig.menuIndex = 0;
			fifthItemIsExit.setBoolean(hub, true);
		}
	}

	//Rules: forced jumps, chains, crowning, kings both ways (goals: the tour; saves: continue)

	@Test
	public void twoPlayersJumpChainCrownAndMoveBack() {
		hub = Phone.toMainMenu();
		GameConfig.saveSlots[1] = null;
		checkers(1, 41);
		play(".......x/-/...x/-/...x/o...o/-/-");
		tap(5, 0);
		assertFalse("a jump elsewhere is forced", game().pieceSelected);
		move(5, 4, 3, 2);
		move(3, 2, 1, 4);
		assertEquals("both jumped", 0, game().board[4][3] + game().board[2][3]);
		nextPlayer();
		move(7, 0, 6, 1);
		nextPlayer();
		move(1, 4, 0, 3);
		nextPlayer();
		assertEquals("crowned", 4, game().board[7][4]);
		move(6, 1, 5, 2);
		nextPlayer();
		move(0, 3, 1, 4);
		assertEquals("the king moved back", 3, game().board[1][4]);
		leave();
		assertNotNull("the game is kept", GameConfig.saveSlots[1]);
	}

	static void nextPlayer() {
		int o = OptionsScreen.orientation;
		for (int n = 0; OptionsScreen.orientation == o && n < 30; n++) {
			Phone.press(Phone.FIRE);
		}
	}

	//Jobs

	@Test
	public void onePlayerGamesToTheEndAndTheHelp() throws Exception {
		hub = Phone.toMainMenu();
		// Music on asks for the theme, off stops it. This test alone turns sound on: without an
		// audio device an effect never ends, and the theme waits for the player to be free.
		pick(3, 22);
		pick(1, 22);
		assertTrue(GameConfig.musicReady);
		track(0);
		pick(1, 22);
		track(-1);
		// Sound on and music off, so the game's effects are asked for.
		pick(0, 22);
		assertEquals(1, GameConfig.soundSetting);
		soft(2);

		GameConfig.saveSlots[0] = null;
		checkers(0, 6);
		pick(2, 80);
		assertEquals(3, hub.mode);
		soft(6);
		option(0, 0);
		option(1, 0);
		pick(3, 41);
		assertEquals("Capture or block all of the computer's pieces to win. Good luck!", play(WIN));
		assertEquals(0, GameConfig.difficulty);
		move(5, 4, 3, 2);
		assertEquals("Congratulations! You won!", end());
		track(3);
		assertEquals(2, hub.currentState);
		assertNull(GameConfig.saveSlots[0]);

		// The computer starts, on the hardest level.
		checkers(0, 6);
		option(0, 1);
		option(1, 2);
		pick(3, 41);
		play(SHUT_IN);
		assertEquals(2, game().variant);
		assertEquals("Bad luck! The computer won.", end());
		track(4);
		assertNull(GameConfig.saveSlots[0]);
	}

	// The hard level searches four moves ahead from the computer's second move on; when the human
	// starts with the first move it lists, the computer replies with the first move it lists.
	// BLOCK: its man on row 3 then shuts in the human's last man. FORK: its man on row 2 can take
	// either neighbour, and the right one leads on to a king or a man; its man on row 1 can take too.
	static final String BLOCK = "-/-/.x/..x/-/-/-/o";
	static final String FORK = "...x.x.x/x.x.x.o/.o.x.o/o.o.o/-/....O.o/-/-";

	static void hard(String position) {
		GameConfig.saveSlots[0] = null;
		checkers(0, 6);
		option(0, 0);
		option(1, 2);
		pick(3, 41);
		play(position);
	}

	/** Waits until a square is taken or empty: the search takes one step a frame. */
	static void square(int row, int col, boolean taken) {
		for (int n = 0; (game().board[row][col] != 0) != taken && n < 1500; n++) {
			Phone.frames(1);
		}
		Phone.frames(30);
	}

	@Test
	public void hardComputerWinsAtOnceAndPlaysTheJumpsItSearched() {
		hub = Phone.toMainMenu();
		hard(BLOCK);
		move(7, 0, 6, 1);
		square(3, 0, true);
		move(6, 1, 5, 0);
		assertEquals("Bad luck! The computer won.", end());

		hard(FORK);
		move(5, 4, 4, 3);
		square(2, 7, true);
		move(4, 3, 5, 4);
		square(2, 3, false);
		square(4, 5, false);
		assertArrayEquals("the right man, then the king",
				board("...x...x/x.x.x/.o...o.x/o.o/-/......o/...x/-"), game().board);
		leave();
		GameConfig.saveSlots[0] = null;
	}

	@Test
	public void twoPlayersToTheEnd() {
		hub = Phone.toMainMenu();
		// First the slide puzzle's tutorial, left through its menu: the game's end still goes back
		// to the main menu.
		GameConfig.saveSlots[6] = null;
		pick(0, 3);
		pick(4, 16);
		hub.cursor = 102;
		Phone.press(Phone.FIRE);
		at(17);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(88);
		closeBubble();
		leave();
		GameConfig.saveSlots[6] = null;
		GameConfig.saveSlots[1] = null;
		checkers(1, 41);
		assertEquals("Take turns on this phone. Capture or block all of your opponent's pieces to win.", play(WIN));
		move(5, 4, 3, 2);
		assertEquals("Player 1 wins!", end());
		assertNull(GameConfig.saveSlots[1]);
		assertEquals(2, hub.currentState);

		// Player 1 shuts in its own last man; player 2 can still move, so it has the turn.
		checkers(1, 41);
		play(".x/-/.o");
		int o = OptionsScreen.orientation;
		move(2, 1, 1, 0);
		nextPlayer();
		assertTrue(o != OptionsScreen.orientation);
		leave();
		GameConfig.saveSlots[1] = null;
	}

	@Test
	public void pauseMenuContinueAndNewGame() {
		hub = Phone.toMainMenu();
		GameConfig.saveSlots[0] = null;
		GameConfig.saveSlots[1] = null;
		checkers(0, 6);
		option(0, 0);
		option(1, 0);
		pick(3, 41);
		play(WIN);
		tap(5, 4);
		byte[][] position = game().board;

		soft(24);
		int sound = GameConfig.soundSetting;
		pick(0, 24);
		assertEquals(1 - sound, GameConfig.soundSetting);
		pick(0, 24);
		pick(3, 85);
		soft(24);
		Phone.soft(false);
		Phone.waitForState(80);
		assertSame("back to the same position", position, game().board);
		assertTrue(game().pieceSelected);

		// Restart: "no" is the default, "yes" starts the game again.
		soft(24);
		int depth = hub.historyPosition;
		pick(2, 25);
		assertEquals("no", 1, hub.cursor);
		pick(1, 24);
		pick(2, 25);
		pick(0, 25);
		start(null);
		assertEquals("a new board", 1, game().board[7][0]);
		game().board = board(WIN);
		closeBubble();
		tap(5, 4);
		soft(24);
		assertEquals("the history is as before", depth, hub.historyPosition);

		// Main menu keeps the game; the record store keeps it over a restart.
		pick(4, 2);
		byte[] saved = GameConfig.saveSlots[0];
		assertNotNull(saved);
		// Read as the next start reads it.
		GameConfig.saveSlots = null;
		Phone.canvas.readSaveData();
		assertArrayEquals(saved, GameConfig.saveSlots[0]);
		checkers(0, 5);
		pick(0, 40);
		assertEquals("Welcome back! Difficulty: Easy", play(null));
		assertArrayEquals(board(WIN), game().board);
		leave();

		// A two-player game is saved too; a new one-player game asks, then deletes only its own.
		checkers(1, 41);
		play(null);
		tap(5, 4);
		leave();
		assertNotNull(GameConfig.saveSlots[1]);
		checkers(0, 5);
		pick(1, 28);
		Phone.soft(true);
		at(6);
		assertNull(GameConfig.saveSlots[0]);
		assertNotNull(GameConfig.saveSlots[1]);
		soft(4);
		soft(3);
		soft(2);

		// A tour game is left for the main menu; the two-player game, continued and restarted,
		// empties its own slot only.
		pick(1, 19);
		stage(0);
		play(null);
		tap(5, 4);
		leave();
		byte[] tour = GameConfig.saveSlots[7];
		assertNotNull(tour);
		checkers(1, 5);
		pick(0, 40);
		play(null);
		tap(5, 4);
		soft(24);
		pick(2, 25);
		pick(0, 25);
		play(null);
		assertSame(tour, GameConfig.saveSlots[7]);
		tap(5, 4);
		leave();

		// Continue with the slot emptied after the hub looked: a new game starts.
		GameConfig.saveSlots[0] = new byte[] { 0 };
		checkers(0, 5);
		GameConfig.saveSlots[0] = null;
		pick(0, 40);
		assertEquals("Capture or block all of the computer's pieces to win. Good luck!", play(null));
		leave();
		GameConfig.saveSlots[0] = null;
	}

	//The world tour

	/** From the map: a stage, its checkers challenge and the dialog's play key. */
	static String stage(int k) {
		closeBubble();
		for (int n = 0; hub.cursor != k && n < 40; n++) {
			Phone.press(hub.cursor < k ? Phone.RIGHT : Phone.LEFT);
		}
		for (int n = 0; hub.scrolling && n < 150; n++) {
			Phone.frames(1);
		}
		Phone.press(Phone.FIRE);
		at(20);
		pick(0, 90);
		String goal = text();
		Phone.soft(true);
		return goal;
	}

	/** Plays a stage's checkers challenge from a position with some moves; gives the result. */
	static String tour(int k, String position, int[] moves) {
		stage(k);
		start(position);
		for (int i = 0; moves != null && i < moves.length; i += 4) {
			closeBubble();
			move(moves[i], moves[i + 1], moves[i + 2], moves[i + 3]);
		}
		String result = end();
		at(19);
		return result;
	}

	static final int[] JUMP = { 5, 4, 3, 2 };
	static final String DONE = "Challenge complete! Well done!";

	@Test
	public void worldTourFromAWipeGoalsStagesAndContinue() {
		hub = Phone.toMainMenu();
		// Options, reset progress (27): "no" keeps, "yes" wipes all and goes to the main menu.
		MainScreen.board[0][2] = 10;
		hub.updateStageStatus();
		GameConfig.saveSlots[7] = new byte[] { 2 };
		pick(3, 22);
		pick(2, 27);
		soft(22);
		assertNotNull(GameConfig.saveSlots[7]);
		pick(2, 27);
		Phone.soft(true);
		at(2);
		assertNull(GameConfig.saveSlots[7]);
		assertEquals(-1, MainScreen.board[1][0]);
		// The questions still start on "no".
		soft(26);
		assertEquals(1, hub.cursor);
		pick(1, 2);

		pick(1, 19);
		assertEquals(5, hub.mode);
		assertTrue(text().startsWith("Welcome to your journey!"));
		closeBubble();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals("stage 2 is locked", 19, hub.currentState);
		Phone.press(Phone.LEFT);
		assertEquals("Beat the computer on Easy.", stage(0));
		assertEquals("Good luck with this challenge!", play(WIN));
		assertEquals(7, GameConfig.gameSlot);
		move(5, 4, 3, 2);
		assertEquals(DONE, end());
		at(19);
		assertEquals("Challenge won: Checkers! Pick your next challenge.", text());
		assertEquals(10, MainScreen.board[0][0]);
		assertEquals("the next stage opens", 0, MainScreen.board[1][0]);

		// Each goal type, judged at the end (type 4 as soon as it is lost).
		assertEquals("Challenge failed. Goal: 3 kings; you had 2. Try again!", tour(1, TWO_KINGS, JUMP));
		assertFalse(TextBubble.instance.active);
		assertEquals(0, MainScreen.board[1][0]);
		assertEquals(DONE, tour(1, THREE_KINGS, JUMP));
		assertEquals(DONE, tour(2, CROWN, new int[] { 2, 3, 0, 1 }));
		assertEquals("Challenge failed. Goal: capture 2 in one turn. Try again!", tour(3, WIN, JUMP));
		assertEquals(DONE, tour(3, DOUBLE, new int[] { 5, 4, 3, 2, 3, 2, 1, 4 }));
		assertEquals("Challenge failed. You lost 11 pieces; the limit was 4. Try again!", tour(4, WIN, null));
		assertEquals(DONE, tour(4, EIGHT, JUMP));
		assertEquals(10, MainScreen.board[4][0]);
		assertEquals("the overlay shows on the first win only", DONE, tour(0, WIN, JUMP));
		assertFalse(TextBubble.instance.active);

		// A tour game left for the main menu continues from the journey (state 18).
		stage(5);
		play(WIN);
		tap(5, 4);
		leave();
		pick(1, 18);
		pick(0, 112);
		assertEquals("Welcome back! Your goal: Beat the computer on Medium.", play(null));
		move(5, 4, 3, 2);
		assertEquals(DONE, end());
		at(19);
		assertEquals(10, MainScreen.board[5][0]);

		// A new challenge over a saved one asks first (state 29).
		stage(6);
		play(null);
		tap(5, 4);
		leave();
		pick(1, 18);
		pick(1, 29);
		Phone.soft(true);
		at(19);
		assertNull(GameConfig.saveSlots[7]);

		// Without a usable map image the stages are a plain grid.
		soft(2);
		hub.mapImage = Utils.loadImage("/none.png");
		pick(1, 19);
		assertEquals(4, hub.mode);
		closeBubble();
		Phone.press(Phone.UP);
		assertEquals(1, hub.cursor);
		Phone.press(Phone.DOWN);
		assertEquals(6, hub.cursor);
		Phone.press(Phone.DOWN);
		assertEquals("stage 12 is locked", 6, hub.cursor);
		hub.mapImage = null;
		soft(2);
	}
}
