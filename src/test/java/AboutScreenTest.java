/*
 * Drives the sliding-tile puzzle through the running program with simulated phone keys and checks
 * its rules, scoring, pausing, saving and tour goals. The helpers toGrid, grid and tour walk the
 * hub's menus into a game. choose moves the hub cursor and fires. solve undoes the puzzle's
 * scramble walk step by step. Every test relies on the setup and teardown leaving the hub at the
 * main menu (state 2), because the hub, GameConfig's statics and the save slots are shared across
 * tests.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sliding-tile puzzle (state 88) played through the hub, as a player does it: each test starts
 * and ends on the main menu.
 */
public class AboutScreenTest {
	/**
	 * press(key) presses KEYS[key], so the walk's direction codes 1 to 4 index straight into this
	 * table; slot 0 holds 0.
	 */
	private static final int[] KEYS = { 0, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN };
	private MainScreen hub;

	@Before
	public void toMainMenu() {
		// A null canvas means the program has not started yet, so it is launched; otherwise the
		// hub that an earlier test left at the main menu is reused.
		hub = Phone.canvas == null ? Phone.toMainMenu() : Phone.hub();
		assertEquals(2, hub.currentState);
	}

	@After
	public void backToMainMenu() {
		// A test that stops inside the puzzle leaves state 88 behind; pending action 10 brings up
		// the hub, and item 4 there leads to the main menu, as in leave().
		if (GameConfig.currentState == 88) {
			Phone.canvas.pendingAction = 10;
			Phone.waitForState(1);
			choose(4);
		}
		back();
	}

	@Test
	public void rules() {
		// The star count falls as moves exceed the second argument: 10 of 10 gives 5 stars, 20
		// gives 4, 40 gives 2 and 99 gives 1.
		assertEquals(5, AboutScreen.stars(10, 10));
		assertEquals(4, AboutScreen.stars(11, 10));
		assertEquals(4, AboutScreen.stars(20, 10));
		assertEquals(2, AboutScreen.stars(40, 10));
		assertEquals(1, AboutScreen.stars(99, 10));
		AboutScreen g = new AboutScreen();
		// Levels 0, 13, 26, 39 and 52 give sides 3, 3, 4, 4, 5; level 13 gives a walk of 10 + 2*13
		// = 36.
		for (int level = 0; level < 60; level += 13) {
			g.newGame(level);
			assertEquals(3 + level / 20, g.side);
			assertEquals(10 + 2 * (level % 20), g.walk.length);
			for (int i = 1; i < g.walk.length; i++) {
				// No step undoes the one before it, so the scramble never cancels itself out.
				assertTrue(g.walk[i] != AboutScreen.opposite(g.walk[i - 1]));
			}
			assertFalse(g.isSolved());
		}
		// In tour mode, level 7 gets side 4 and a 20-step walk, whereas grid level 7 would get
		// side 3 and a 24-step walk.
		g.tour = true;
		g.newGame(7);
		assertEquals(4, g.side);
		assertEquals(20, g.walk.length);
		String goal = Utils.replaceWith(GameConfig.labels[146], "%1", "4");
		assertEquals(Utils.replaceWith(goal, "%2", "60"),
			g.describeLevel(7, false));
	}

	@Test
	public void eachSizeSolvedAndStarsOnTheGrid() {
		int[] levels = { 0, 20, 40 };
		for (int k = 0; k < 3; k++) {
			// Clearing the stored stars lets the fresh result show on the grid.
			MainScreen.slidePuzzleStars[levels[k]] = 0;
			AboutScreen g = grid(levels[k]);
			assertEquals(3 + k, g.side);
			if (k == 1) {
				// one walk's worth of extra moves costs a star
				for (int i = 0; i < 5; i++) {
					slideAndBack(g);
				}
			}
			solve(g, g.walk);
			finish();
			assertEquals(2, hub.currentState);
		}
		toGrid();
		assertEquals(5, hub.cellStatus[0]);
		assertEquals(4, hub.cellStatus[20]);
		assertEquals(5, hub.cellStatus[40]);
	}

	@Test
	public void refusedMove() {
		AboutScreen g = grid(0);
		// With the gap at cell 0, directions 2 and 4 have no tile to move, so neither press counts
		// a move or changes the tiles.
		assertEquals(0, g.gap);
		String before = new String(g.tiles);
		press(2);
		press(4);
		assertEquals(0, g.moves);
		assertEquals(before, new String(g.tiles));
		leave();
	}

	@Test
	public void menuKeyAndBack() {
		AboutScreen g = grid(3);
		press(g.tileFor(1) >= 0 ? 1 : 2);
		String tiles = new String(g.tiles);
		long clock = g.elapsedMillis;
		Phone.soft(false);
		Phone.waitForState(1);
		assertEquals(24, hub.currentState);
		// The game sits in the pause menu for 800 ms, yet the clock gains under 500 ms, so it
		// stops while the hub is shown.
		Phone.sleep(800);
		Phone.soft(false);
		Phone.waitForState(88);
		assertEquals(1, g.moves);
		assertEquals(tiles, new String(g.tiles));
		assertTrue(g.elapsedMillis - clock < 500);
		// the clock also stands while the program is paused
		Phone.canvas.pauseGame();
		Phone.sleep(800);
		clock = g.elapsedMillis;
		// and the slot holds the game as it was paused
		AboutScreen saved = new AboutScreen();
		// Pausing writes the game into slot 6; restoring that slot into a fresh screen shows the
		// clock as it was at the pause.
		saved.restoreState(GameConfig.saveSlots[6]);
		assertTrue(clock - saved.elapsedMillis < 100);
		Phone.canvas.pendingAction = 16;
		Phone.frames(2);
		assertTrue(g.elapsedMillis - clock < 500);
		leave();
	}

	@Test
	public void continueAfterMainMenu() {
		AboutScreen g = grid(5);
		byte[] walk = g.walk;
		int a = g.tileFor(1) >= 0 ? 1 : 2;
		press(a);
		String tiles = new String(g.tiles);
		Phone.sleep(600);
		long clock = g.elapsedMillis;
		leave();
		// With a saved game, quick play's item 4 stops at the continue prompt (state 15), and item
		// 0 there resumes the game.
		choose(0);
		choose(4);
		assertEquals(15, hub.currentState);
		choose(0);
		Phone.waitForState(88);
		assertEquals(Utils.replaceWith(GameConfig.labels[148], "%1", "1"), bubbleText());
		closeBubble(1);
		assertEquals(1, g.moves);
		assertEquals(tiles, new String(g.tiles));
		assertTrue("the clock at leaving", g.elapsedMillis >= clock);
		// Undoing the one extra move and then the walk gives 1 + 1 + walk.length moves.
		press(AboutScreen.opposite(a));
		solve(g, walk);
		assertEquals(walk.length + 2, g.moves);
		finish();
		// A finished game empties its save slot.
		assertTrue(GameConfig.saveSlots[6] == null);
	}

	@Test
	public void tutorial() {
		toGrid();
		hub.cursor = 102;
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return hub.currentState == 17; }
		});
		choose(1);
		Phone.waitForState(88);
		AboutScreen g = GameStateManager.aboutScreen;
		assertEquals(GameConfig.labels[145], bubbleText());
		closeBubble(1);
		assertEquals(0, g.level);
		solve(g, g.walk);
		finish();
		assertEquals(17, hub.currentState);
	}

	@Test
	public void tourStageLost() {
		AboutScreen g = tour();
		// Thirteen slide-and-back pairs add 26 moves to stage 0's 12-step walk, so the goal is
		// missed.
		for (int i = 0; i < 13; i++) {
			slideAndBack(g);
		}
		solve(g, g.walk);
		assertFalse(g.goalReached);
		finish();
		assertFalse(GameConfig.newGoalReached);
	}

	@Test
	public void tourStageWon() {
		// Zeroing the stage cell first shows that the win is what sets it to 10.
		MainScreen.board[0][4] = 0;
		AboutScreen g = tour();
		solve(g, g.walk);
		assertTrue(g.goalReached);
		finish();
		assertEquals(10, MainScreen.board[0][4]);
		assertEquals(GameConfig.labels[63], GameConfig.lastPlayed);
		assertEquals(4, GameConfig.goalColumn);
		assertTrue(hub.overlayText.indexOf(GameConfig.labels[63]) >= 0);
	}

	/** Main menu, quick play, slide puzzle: to the grid (state 16), past a saved game if any. */
	private void toGrid() {
		choose(0);
		choose(4);
		// State 15 means a saved game exists; item 1 and the left soft key get past it to the
		// grid.
		if (hub.currentState == 15) {
			choose(1);
			Phone.soft(true);
			Phone.frames(3);
		}
		assertEquals(16, hub.currentState);
	}

	private AboutScreen grid(int level) {
		toGrid();
		// The grid shows 20 levels per page.
		hub.pageIndex = level / 20;
		hub.cursor = level;
		Phone.press(Phone.FIRE);
		Phone.waitForState(88);
		AboutScreen g = GameStateManager.aboutScreen;
		assertEquals(level, g.level);
		closeBubble(1);
		return g;
	}

	/** Journey, stage 0 on the map, the slide puzzle's challenge (its goal in the dialog). */
	private AboutScreen tour() {
		choose(1);
		if (hub.currentState == 18) {
			choose(1);
			Phone.soft(true);
			Phone.frames(3);
		}
		assertEquals(19, hub.currentState);
		hub.cursor = 0;
		// Fire is pressed up to five times until the map leaves state 19.
		for (int i = 0; hub.currentState == 19 && i < 5; i++) {
			Phone.press(Phone.FIRE);
			Phone.frames(3);
		}
		choose(4);
		assertEquals(94, hub.currentState);
		Phone.soft(true);
		Phone.waitForState(88);
		AboutScreen g = GameStateManager.aboutScreen;
		assertTrue(g.tour);
		assertEquals(3, g.side);
		assertEquals(12, g.walk.length);
		closeBubble(1);
		return g;
	}

	private void choose(int item) {
		int from = hub.currentState;
		for (int i = 0; hub.cursor != item && i < 10; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.frames(3);
		// This passes if the hub changed state or a switch to a game screen was requested.
		assertTrue(hub.currentState != from || GameConfig.requestedState != 1);
	}

	/** The hub's "back" soft key up to the main menu. */
	private void back() {
		// Each round closes any bubble and presses back, for at most five rounds.
		for (int i = 0; hub.currentState != 2 && i < 5; i++) {
			closeBubble(-1);
			Phone.frames(5);
			Phone.soft(false);
			Phone.frames(3);
		}
		assertEquals(2, hub.currentState);
	}

	private String bubbleText() {
		String text = "";
		for (int i = 0; i < TextBubble.instance.lines.length; i++) {
			text += TextBubble.instance.lines[i];
		}
		return text.trim();
	}

	/** Closes the bubble and waits for the game to go on to the given state. */
	private void closeBubble(final int state) {
		Phone.frames(2);
		while (TextBubble.instance.active) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(new Phone.Condition() {
			// A negative state skips waiting on the puzzle's own state.
			public boolean holds() { return state < 0 || GameStateManager.aboutScreen.state == state; }
		});
	}

	private void press(int key) {
		Phone.press(KEYS[key]);
	}

	private void slideAndBack(AboutScreen g) {
		int key = g.tileFor(1) >= 0 ? 1 : 2;
		press(key);
		press(AboutScreen.opposite(key));
	}

	/** Undoes the walk, last step first. */
	private void solve(AboutScreen g, byte[] walk) {
		// Applying the opposite directions in reverse order returns the tiles to the solved
		// layout, which the game marks as state 2.
		for (int i = walk.length - 1; i >= 0; i--) {
			press(AboutScreen.opposite(walk[i]));
		}
		assertTrue(g.isSolved());
		assertEquals(2, g.state);
	}

	/** The result bubble, then "done" (action 31) back to the hub. */
	private void finish() {
		closeBubble(3);
		Phone.soft(false);
		Phone.waitForState(1);
		Phone.frames(3);
	}

	/** The menu key, then "main menu" in the hub's pause menu. */
	private void leave() {
		Phone.soft(false);
		Phone.waitForState(1);
		assertEquals(24, hub.currentState);
		choose(4);
		assertEquals(2, hub.currentState);
	}
}
