import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The drop-the-disc game (state 86), played through the running program: started as the hub
 * starts it, then driven with the phone's keys. Each test leaves the program at the main menu.
 */
public class HelpScreenTest {
	static MainScreen hub;
	static HelpScreen game;

	@Test
	public void linesDropsAndGoalTexts() {
		ready();
		byte[] b = board(new int[] { 0, 1, 2 }, 1);
		assertFalse("three is not four", HelpScreen.isWin(b, 2));
		b[3] = 1;
		assertTrue("four across", HelpScreen.isWin(b, 3));
		assertFalse("no line over the row end", HelpScreen.isWin(board(new int[] { 5, 6, 7, 8 }, 2), 8));
		assertTrue("four up", HelpScreen.isWin(board(new int[] { 4, 11, 18, 25 }, 2), 25));
		assertTrue("four up-right", HelpScreen.isWin(board(new int[] { 0, 8, 16, 24 }, 1), 16));
		assertTrue("four up-left", HelpScreen.isWin(board(new int[] { 6, 12, 18, 24 }, 1), 6));
		b = board(new int[] { 0, 7, 14, 21, 28, 35 }, 1);
		assertEquals("a full column takes no disc", -1, HelpScreen.dropCell(b, 0));
		assertEquals(1, HelpScreen.dropCell(b, 1));
		assertEquals("Beat the computer on Easy.", game.describeLevel(3));
		assertEquals("Beat the computer on Medium within 13 of your moves.", game.describeLevel(7));
	}

	@Test
	public void computerTakesItsWinElseBlocksAtEveryLevel() {
		ready();
		// The human (1) has three across from column 0; the computer (2) three up column 6.
		byte[] b = board(new int[] { 0, 1, 2 }, 1);
		b[6] = b[13] = b[20] = 2;
		for (int depth = 2; depth <= 6; depth += 2) {
			assertEquals("its own win", 6, bestColumn(b, 2, depth));
		}
		b[20] = 0;
		b[5] = 2;
		for (int depth = 2; depth <= 6; depth += 2) {
			assertEquals("blocks at depth " + depth, 3, bestColumn(b, 2, depth));
		}
	}

	@Test
	public void onePlayerGameAtEachLevelToItsEnd() {
		// Per level: who starts (1: the computer), and how deep the human's own search looks.
		int[] first = { 1, 0, 0 };
		int[] humanDepth = { 3, 1, 1 };
		for (int level = 0; level < 3; level++) {
			start(0, first[level], level, -1);
			int blocked = 0;
			while (game.currentState == 6) {
				drop(bestColumn(game.board, 1, humanDepth[level]));
				if (game.currentState == 6 || game.currentSide == 1) {
					// The position the computer answered: a human win it could stop, it stopped.
					byte[] faced = copy(game.board);
					faced[game.lastCell] = 0;
					if (winningCell(faced, 1) && !winningCell(faced, 2)) {
						faced[game.lastCell] = 1;
						assertTrue("level " + level + " blocks", HelpScreen.isWin(faced, game.lastCell));
						blocked++;
					}
				}
			}
			assertTrue(blocked > 0);
			assertEquals(game.winner == 0 ? "Congratulations! You won!"
				: game.winner == 1 ? "Bad luck! The computer won." : "It's a draw!", bubble());
			end();
		}
	}

	@Test
	public void twoPlayersToAWinAndToADraw() {
		start(1, 0, 0, -1);
		for (int i = 0; i < 7; i++) {
			assertEquals("side to move", i % 2, game.currentSide);
			drop(i % 2);
		}
		assertEquals("Player 1 wins!", bubble());
		end();

		start(1, 0, 0, -1);
		String draw = "000000111111222222433333344444555555666666";
		for (int i = 0; i < draw.length(); i++) {
			drop(draw.charAt(i) - '0');
		}
		assertEquals(2, game.winner);
		assertEquals("It's a draw!", bubble());
		end();
	}

	@Test
	public void dropOnAFullColumnIsRefused() {
		start(1, 0, 0, -1);
		for (int i = 0; i < 6; i++) {
			drop(0);
		}
		byte[] before = copy(game.board);
		Phone.press(Phone.FIRE);
		Phone.soft(true);
		assertArrayEquals(before, game.board);
		assertEquals(0, game.currentSide);
		assertEquals(6, game.currentState);
		drop(1);
		assertEquals(1, game.currentSide);
		home();
	}

	@Test
	public void menuKeyLeavesAndBackComesBack() {
		start(0, 0, 1, -1);
		drop(2);
		byte[] before = copy(game.board);
		Phone.soft(false);
		waitHub(24);
		Phone.soft(false);
		Phone.waitForState(86);
		settle();
		assertArrayEquals(before, game.board);
		drop(2);
		assertEquals(2, game.humanMoves);
		home();
	}

	@Test
	public void continueAfterTheMainMenu() {
		start(1, 0, 0, -1);
		drop(0);
		drop(3);
		drop(6);
		byte[] before = copy(game.board);
		Phone.soft(false);
		waitHub(24);
		choose(4, 2); // main menu
		choose(0, 3); // quick play
		choose(3, 7); // four in a row
		choose(1, 8); // two players
		choose(0, -1); // continue
		Phone.waitForState(86);
		settle();
		assertArrayEquals(before, game.board);
		assertEquals(1, game.currentSide);
		assertEquals(1, game.gameMode);
		home();
	}

	@Test
	public void tourStageWonAndLost() {
		ready();
		MainScreen.board[0][3] = 0;
		start(0, 0, 0, 0);
		while (game.currentState == 6) {
			drop(bestColumn(game.board, 1, 5));
		}
		assertEquals("Challenge complete! Well done!", bubble());
		end();
		assertEquals(10, MainScreen.board[0][3]);
		assertEquals("Four in a Row", GameConfig.lastPlayed);

		MainScreen.board[14][3] = 0;
		start(0, 0, 2, 14);
		assertEquals(2, game.variant);
		while (game.currentState == 6) {
			int col = 0;
			while (HelpScreen.dropCell(game.board, col) < 0) {
				col++;
			}
			drop(col);
		}
		assertEquals("the move limit, 20 - 14", 6, game.humanMoves);
		assertEquals("Challenge failed. You did not win within 6 moves. Try again!", bubble());
		end();
		assertEquals(0, MainScreen.board[14][3]);
	}

	static byte[] board(int[] cells, int side) {
		byte[] b = new byte[42];
		for (int i = 0; i < cells.length; i++) {
			b[cells[i]] = (byte) side;
		}
		return b;
	}

	static byte[] copy(byte[] b) {
		return (byte[]) b.clone();
	}

	/**
	 * The column the game's own search picks for side (disc value 1 or 2).
	 */
	static int bestColumn(byte[] b, int side, int depth) {
		int[] order = { 3, 2, 4, 1, 5, 0, 6 };
		int best = -10000000;
		int bestCol = -1;
		for (int i = 0; i < 7; i++) {
			int v = HelpScreen.value(copy(b), order[i], (byte) side, depth, best, 10000000);
			if (v > best) {
				best = v;
				bestCol = order[i];
			}
		}
		return bestCol;
	}

	static boolean winningCell(byte[] b, int side) {
		for (int c = 0; c < 7; c++) {
			int cell = HelpScreen.dropCell(b, c);
			if (cell >= 0) {
				b[cell] = (byte) side;
				boolean win = HelpScreen.isWin(b, cell);
				b[cell] = 0;
				if (win) {
					return true;
				}
			}
		}
		return false;
	}

	static String bubble() {
		String text = "";
		for (int i = 0; i < TextBubble.instance.lines.length; i++) {
			text += " " + TextBubble.instance.lines[i].trim();
		}
		return text.trim();
	}

	static void ready() {
		if (Phone.canvas == null) {
			Phone.toMainMenu();
		}
		hub = Phone.hub();
		game = GameStateManager.helpScreen;
		home();
	}

	/**
	 * Starts a game as the hub does (MainScreen case 43); stage -1 is outside the tour.
	 */
	static void start(int players, int first, int level, int stage) {
		ready();
		GameConfig.tourMode = stage >= 0;
		GameConfig.playerMode = (byte) players;
		GameConfig.firstPlayer = (byte) first;
		GameConfig.difficulty = (byte) (stage >= 0 ? stage / 5 : level);
		GameConfig.levelNumber = stage >= 0 ? stage : 0;
		GameConfig.gameSlot = (byte) (stage >= 0 ? 7 : 2 + players);
		GameConfig.resumeSaved = false;
		GameConfig.saveSlots[GameConfig.gameSlot] = null;
		GameConfig.requestedState = 86;
		Phone.waitForState(86);
		settle();
	}

	/**
	 * Fire through the briefing, then wait for the human's turn or the result bubble.
	 */
	static void settle() {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (game.currentState == 12 && TextBubble.instance.active
				|| game.currentState == 6 && game.nextState == 6) {
				return;
			}
			if (TextBubble.instance.active) {
				Phone.press(Phone.FIRE);
			}
			Phone.sleep(20);
		}
		fail("stuck in state " + game.currentState);
	}

	/**
	 * Moves the disc over col with the arrow keys and drops it with fire.
	 */
	static void drop(int col) {
		assertEquals(6, game.currentState);
		while (game.cursorCol != col) {
			Phone.canvas.keyPressed(game.cursorCol < col ? Phone.RIGHT : Phone.LEFT);
		}
		Phone.canvas.keyPressed(Phone.FIRE);
		settle();
	}

	/**
	 * From the result bubble: fire through it, then the end key (31) back to the hub.
	 */
	static void end() {
		while (game.currentState != 15) {
			Phone.press(Phone.FIRE);
		}
		Phone.soft(false);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameConfig.currentState == 1;
			}
		});
		home();
	}

	static void waitHub(final int state) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameConfig.currentState == 1 && hub.currentState == state;
			}
		});
		Phone.frames(3);
	}

	/**
	 * Picks a hub menu item with the arrow keys and fire, then waits for state (-1: none).
	 */
	static void choose(int item, int state) {
		for (int i = 0; i < 10 && hub.cursor != item; i++) {
			Phone.press(hub.cursor < item ? Phone.DOWN : Phone.UP);
		}
		assertEquals(item, hub.cursor);
		Phone.press(Phone.FIRE);
		if (state >= 0) {
			waitHub(state);
		}
	}

	/**
	 * Back to the main menu (state 2) from wherever the program is.
	 */
	static void home() {
		for (int i = 0; i < 40; i++) {
			if (GameConfig.currentState == 1 && hub.currentState == 2 && !TextBubble.instance.active) {
				return;
			}
			if (GameConfig.currentState != 1) {
				GameConfig.gamePaused = false;
				GameConfig.tourMode = false;
				GameConfig.tutorial = false;
				GameConfig.requestedState = 1;
				Phone.frames(3);
			}
			else if (TextBubble.instance.active) {
				Phone.press(Phone.FIRE);
			}
			else {
				Phone.soft(false);
			}
		}
		fail("not back at the main menu");
	}
}
