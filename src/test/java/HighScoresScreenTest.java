import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The number-placing puzzle (state 82), played from the main menu through the hub's own screens.
 * Every test starts and ends at the main menu (state 2).
 */
public class HighScoresScreenTest {

	static HighScoresScreen game() {
		return GameStateManager.highScoresScreen;
	}

	/** Brings the program to the main menu, starting it the first time. */
	static MainScreen home() {
		if (Phone.canvas == null) {
			return Phone.toMainMenu();
		}
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameConfig.currentState == 1 && Phone.hub().currentState == 2;
			}
		});
		return Phone.hub();
	}

	/** Reads away a hub bubble (the journey's welcome, a congratulation) and its avatar. */
	static void clearBubble() {
		while (TextBubble.instance.active) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return TextBubble.instance.isAvatarHidden();
			}
		});
		Phone.frames(2);
	}

	/** Picks item n of the hub's current list and waits for the hub to leave that state. */
	static void choose(int n) {
		final int from = Phone.hub().currentState;
		clearBubble();
		while (Phone.hub().cursor != n) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.hub().currentState != from || GameConfig.requestedState != 1;
			}
		});
	}

	static void waitHub(final int state) {
		try {
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return GameConfig.currentState == 1 && Phone.hub().currentState == state;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("hub state " + Phone.hub().currentState + ", screen "
				+ GameConfig.currentState + ", not " + state);
		}
	}

	/** Main menu, quick play, the number grid: state 11, or 10 when slot 5 holds a game. */
	static void toGrid() {
		choose(0);
		choose(1);
	}

	/** In the level grid (state 11, page 0): launches the level at the cursor cell n. */
	static void playLevel(int n) {
		waitHub(11);
		while (Phone.hub().cursor >= 5) {
			Phone.press(Phone.UP);
		}
		while (Phone.hub().cursor != n) {
			Phone.press(n % 5 == Phone.hub().cursor % 5 ? Phone.DOWN : Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		toPlay();
	}

	/** Waits for the game and reads its briefing bubble away. */
	static void toPlay() {
		Phone.waitForState(82);
		while (game().state != HighScoresScreen.PLAY) {
			Phone.press(Phone.FIRE);
		}
	}

	/** Reads the result bubble away and presses the end soft key (action 31). */
	static void leave() {
		while (game().state != HighScoresScreen.DONE) {
			Phone.press(Phone.FIRE);
		}
		Phone.soft(false);
		Phone.waitForState(1);
	}

	/** The in-game menu key, then "main menu" in the hub's pause menu. */
	static void toMainMenu() {
		Phone.soft(false);
		waitHub(24);
		choose(4);
		waitHub(2);
	}

	/** Moves the game's cursor to a cell with the arrow keys. */
	static void moveTo(int cell) {
		while (game().cursorRow != cell / 9) {
			Phone.canvas.keyPressed(Phone.DOWN);
		}
		while (game().cursorCol != cell % 9) {
			Phone.canvas.keyPressed(Phone.RIGHT);
		}
	}

	/** Types a full solution into the free cells, the last digit ending the game. */
	static void solveByKeys() {
		byte[] solution = (byte[]) game().cells.clone();
		assertTrue(solve(solution, 0));
		for (int i = 0; i < 81; i++) {
			if (game().cells[i] == 0) {
				moveTo(i);
				Phone.canvas.keyPressed('0' + solution[i]);
			}
		}
		Phone.frames(2);
	}

	/** Backtracking, checked by the rules alone. */
	static boolean solve(byte[] g, int i) {
		if (i == 81) {
			return true;
		}
		if (g[i] != 0) {
			return solve(g, i + 1);
		}
		for (byte d = 1; d <= 9; d++) {
			boolean free = true;
			for (int j = 0; j < 81 && free; j++) {
				free = g[j] != d || (j / 9 != i / 9 && j % 9 != i % 9
					&& (j / 27 != i / 27 || j % 9 / 3 != i % 9 / 3));
			}
			if (free) {
				g[i] = d;
				if (solve(g, i + 1)) {
					return true;
				}
			}
		}
		g[i] = 0;
		return false;
	}

	static int firstFree() {
		int i = 0;
		while (game().given[i]) {
			i++;
		}
		return i;
	}

	@Test
	public void gridLevelSolvedEarnsStarsOnTheGrid() {
		home();
		GameConfig.saveSlots[5] = null;
		MainScreen.numberGridStars[6] = 2;
		toGrid();
		playLevel(6);
		assertEquals(6, game().level);
		assertEquals(0, game().difficulty);
		// 9.5 minutes played: 5 - 9/4 = 3 stars, better than the old 2.
		game().clock = 570000;
		solveByKeys();
		assertEquals(HighScoresScreen.RESULT, game().state);
		assertTrue(TextBubble.instance.lines[0].startsWith("Solved in 9:3"));
		assertNull(GameConfig.saveSlots[5]);
		leave();
		waitHub(2);
		assertEquals(3, MainScreen.numberGridStars[6]);
		toGrid();
		waitHub(11);
		assertEquals(3, Phone.hub().cellStatus[6]);
		Phone.soft(false);
		waitHub(3);
		Phone.soft(false);
		waitHub(2);
	}

	@Test
	public void wrongDigitThenCleared() {
		home();
		GameConfig.saveSlots[5] = null;
		toGrid();
		playLevel(0);
		int cell = firstFree();
		int row = cell / 9 * 9;
		int clash = row;
		while (!game().given[clash]) {
			clash++;
		}
		moveTo(cell);
		Phone.press('0' + game().cells[clash]);
		assertEquals(game().cells[clash], game().cells[cell]);
		assertEquals(16 + game().cells[clash], GameConfig.saveSlots[5][11 + clash]);
		assertEquals(game().cells[cell], GameConfig.saveSlots[5][11 + cell]);
		Phone.press('0');
		assertEquals(0, game().cells[cell]);
		assertEquals(0, GameConfig.saveSlots[5][11 + cell]);
		// A given cell keeps its digit.
		moveTo(clash);
		byte kept = game().cells[clash];
		Phone.press('0');
		assertEquals(kept, game().cells[clash]);
		assertEquals(HighScoresScreen.PLAY, game().state);
		toMainMenu();
	}

	@Test
	public void menuKeyAndBackKeepsTheGrid() {
		home();
		GameConfig.saveSlots[5] = null;
		toGrid();
		playLevel(1);
		int cell = firstFree();
		moveTo(cell);
		Phone.press('5');
		byte[] before = (byte[]) game().cells.clone();
		Phone.soft(false);
		waitHub(24);
		long clock = game().clock;
		Phone.frames(5);
		assertEquals(clock, game().clock);
		Phone.soft(false);
		Phone.waitForState(82);
		assertEquals(HighScoresScreen.PLAY, game().state);
		assertArrayEquals(before, game().cells);
		assertEquals(cell, game().cursorRow * 9 + game().cursorCol);
		Phone.frames(5);
		assertTrue(game().clock > clock);
		toMainMenu();
	}

	@Test
	public void continueAfterMainMenu() {
		home();
		GameConfig.saveSlots[5] = null;
		toGrid();
		playLevel(2);
		moveTo(firstFree());
		Phone.press('7');
		byte[] before = (byte[]) game().cells.clone();
		toMainMenu();
		long clock = game().clock;
		assertNotNull(GameConfig.saveSlots[5]);
		toGrid();
		waitHub(10);
		choose(0);
		toPlay();
		assertEquals(2, game().level);
		assertArrayEquals(before, game().cells);
		assertTrue(game().clock >= clock);
		toMainMenu();
	}

	@Test
	public void tutorialPlaysLevelZeroAndReturns() {
		home();
		GameConfig.saveSlots[5] = null;
		toGrid();
		waitHub(11);
		while (Phone.hub().cursor < 100) {
			Phone.press(Phone.DOWN);
		}
		if (Phone.hub().cursor != 102) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		waitHub(12);
		choose(1);
		Phone.waitForState(82);
		Phone.frames(2);
		assertTrue(GameConfig.labels[65].startsWith(TextBubble.instance.lines[0].trim()));
		toPlay();
		assertEquals(0, game().level);
		solveByKeys();
		leave();
		waitHub(12);
		Phone.soft(false);
		waitHub(11);
		Phone.soft(false);
		waitHub(3);
		Phone.soft(false);
		waitHub(2);
	}

	/** Main menu, journey, stage 0, this game's challenge, "play". */
	static void tourStage0() {
		GameConfig.saveSlots[7] = null;
		choose(1);
		waitHub(19);
		clearBubble();
		Phone.press(Phone.FIRE);
		waitHub(20);
		choose(1);
		waitHub(91);
		Phone.soft(true);
		toPlay();
	}

	@Test
	public void tourStageWonThenLostOnTime() {
		home();
		MainScreen.board[0][1] = 0;
		tourStage0();
		assertTrue(game().tour);
		assertEquals(0, game().level);
		assertNotNull(GameConfig.saveSlots[7]);
		solveByKeys();
		assertTrue(game().goalReached);
		leave();
		assertEquals(10, MainScreen.board[0][1]);
		waitHub(19);
		clearBubble();
		Phone.soft(false);
		waitHub(2);

		tourStage0();
		game().clock = 30 * 60000L - 1;
		Phone.frames(3);
		assertEquals(HighScoresScreen.RESULT, game().state);
		assertFalse(game().goalReached);
		assertNull(GameConfig.saveSlots[7]);
		leave();
		waitHub(19);
		clearBubble();
		Phone.soft(false);
		waitHub(2);
	}

	@Test
	public void puzzlesFollowTheRules() {
		home();
		HighScoresScreen h = new HighScoresScreen();
		int[] givens = { 40, 32, 26 };
		for (int level = 0; level < 60; level += 19) {
			h.newGame(level);
			int count = 0;
			for (int i = 0; i < 81; i++) {
				count += h.given[i] ? 1 : 0;
				assertEquals(h.given[i], h.cells[i] != 0);
			}
			assertEquals(givens[level / 20], count);
			byte[] first = (byte[]) h.cells.clone();
			h.newGame(level);
			assertArrayEquals(first, h.cells);
			assertTrue(solve(h.cells, 0));
			assertTrue(h.solved());
			// Two digits swapped in a row: rows still hold 1-9, columns do not.
			byte t = h.cells[0];
			h.cells[0] = h.cells[1];
			h.cells[1] = t;
			assertFalse(h.solved());
			h.cells[1] = h.cells[0];
			h.cells[0] = 0;
			assertFalse(h.solved());
		}
		// Tour stages are seeded apart from the grid levels.
		h.newGame(0);
		byte[] grid0 = (byte[]) h.cells.clone();
		h.tour = true;
		h.newGame(0);
		assertFalse(java.util.Arrays.equals(grid0, h.cells));
		h.newGame(12);
		assertEquals(2, h.difficulty);
		assertEquals("Easy grid: solve it within 30 minutes.", h.describeLevel(0, false));
		assertEquals("Hard grid: solve it within 18 minutes.", h.describeLevel(12, false));
	}
}
