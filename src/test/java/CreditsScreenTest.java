import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The solitaire (state 84) played in the running program: each job from the hub's menus or as
 * the hub launches it, with seeded deals; the bot plays the first column card that fits, else the
 * stock.
 */
public class CreditsScreenTest {

	static CreditsScreen game() {
		return GameStateManager.creditsScreen;
	}

	/** A key on the phone's keypad, handled at once, without waiting for frames. */
	static void key(int code) {
		Phone.canvas.keyPressed(code);
	}

	/** Waits for the game's state; the briefing (20) and the result (12) with their bubble. */
	static void waitGame(final int state) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game().currentState == state && (state != 12 && state != 20 || TextBubble.instance.active);
			}
		});
	}

	static void waitHub(final int state) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameConfig.currentState == GameConfig.requestedState && GameConfig.requestedState != 84
						&& Phone.hub().currentState == state && !Phone.hub().scrolling;
			}
		});
		Phone.frames(2);
	}

	/** Moves the hub's cursor to item and picks it. */
	static void choose(int item) {
		while (Phone.hub().cursor != item) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	static String bubble() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < TextBubble.instance.lines.length; i++) {
			b.append(TextBubble.instance.lines[i]);
		}
		return b.toString();
	}

	/** Reads the bubble to its end; the game then goes on to state next. */
	static void closeBubble(int next) {
		while (TextBubble.instance.active) {
			Phone.press(Phone.FIRE);
		}
		waitGame(next);
	}

	/** A label's text before its first %. */
	static String prefix(int label) {
		String text = GameConfig.labels[label];
		return text.indexOf('%') < 0 ? text : text.substring(0, text.indexOf('%'));
	}

	/** Main menu, quick play, the solitaire: state 13 with a save, else 14. */
	static void toSolitaire(int state) {
		choose(0);
		waitHub(3);
		choose(2);
		waitHub(state);
	}

	/** Starts the program once; other test classes leave it at the main menu too. */
	static void toMainMenu() {
		if (Phone.canvas == null) {
			Phone.toMainMenu();
		}
		waitHub(2);
	}

	/** Launches as MainScreen's case 47 does, from the main menu, and reads the briefing. */
	static void launch(int level, int seed, int stage) {
		toMainMenu();
		GameConfig.tourMode = stage >= 0;
		GameConfig.levelNumber = Math.max(stage, 0);
		GameConfig.difficulty = (byte) level;
		GameConfig.resumeSaved = false;
		GameConfig.tutorial = false;
		GameConfig.gameSlot = (byte) (stage >= 0 ? 7 : 4);
		GameConfig.saveSlots[GameConfig.gameSlot] = null;
		Utils.seedRandom(seed);
		GameConfig.requestedState = 84;
		Phone.waitForState(84);
		waitGame(20);
		closeBubble(6);
	}

	/** Plays moves (all when moves < 0); once, a column card that does not fit is refused. */
	static void play(int moves, boolean refuse) {
		CreditsScreen s = game();
		while (moves-- != 0 && s.nextState == 6) {
			int target = CreditsScreen.STOCK;
			boolean refusing = false;
			for (int i = CreditsScreen.STOCK - 1; i >= 0 && !refusing; i--) {
				if (s.playable(i) || refuse && s.piles[i].size() > 0) {
					target = i;
					refusing = refuse && !s.playable(i);
				}
			}
			while (s.cursor != target) {
				key(Phone.RIGHT);
			}
			int waste = s.piles[CreditsScreen.WASTE].size();
			int column = s.piles[target].size();
			key(Phone.FIRE);
			if (refusing) {
				assertEquals("refused card stays", column, s.piles[target].size());
				assertEquals(waste, s.piles[CreditsScreen.WASTE].size());
				refuse = false;
			}
		}
		assertFalse("a card was refused", refuse);
	}

	/** The nine piles as the save writes them. */
	static String piles() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < game().piles.length; i++) {
			byte[] p = game().piles[i].serialize();
			for (int j = 0; j < p.length; j++) {
				b.append(p[j]).append(',');
			}
		}
		return b.toString();
	}

	/** Plays to the end, checks the result bubble and leaves with action 31; gives the bubble. */
	static String finish() {
		play(-1, false);
		waitGame(12);
		String text = bubble();
		assertTrue(text, text.indexOf(game().cardsLeft() + "") >= 0);
		assertNull("slot emptied at the end", GameConfig.saveSlots[GameConfig.gameSlot]);
		closeBubble(15);
		Phone.soft(false);
		Phone.waitForState(1);
		return text;
	}

	@Test
	public void rules() {
		// level 0: King and Ace next to each other; 1: not; 2: not, and nothing on a King
		assertTrue(CreditsScreen.fits(0, 4, 5) && CreditsScreen.fits(0, 6, 5) && !CreditsScreen.fits(0, 7, 5));
		assertTrue(CreditsScreen.fits(0, 12, 0) && CreditsScreen.fits(0, 0, 12));
		assertFalse(CreditsScreen.fits(1, 12, 0) || CreditsScreen.fits(1, 0, 12));
		assertTrue(CreditsScreen.fits(1, 11, 12) && !CreditsScreen.fits(2, 11, 12));
		assertTrue(CreditsScreen.fits(2, 12, 11) && !CreditsScreen.fits(2, 0, 12));
		assertEquals(15, CreditsScreen.goalFor(0));
		assertEquals(8, CreditsScreen.goalFor(14));
	}

	@Test
	public void aGameAtEachLevel() {
		int[] seeds = { 6, 15, 4 };
		for (int level = 0; level < 3; level++) {
			launch(level, seeds[level], -1);
			assertEquals(level, game().level);
			assertEquals(35, game().cardsLeft());
			play(3, true);
			String text = finish();
			// seed 6 clears the columns at level 0; 15 and 4 get stuck
			assertEquals(level == 0, game().cardsLeft() == 0);
			assertTrue(text, text.startsWith(prefix(level == 0 ? 133 : 134)));
			waitHub(2);
		}
	}

	@Test
	public void menuKeyAndBackToTheSameDeal() throws Exception {
		launch(1, 15, -1);
		play(4, false);
		Phone.frames(10);
		String before = piles();
		long clock = game().elapsedMillis;
		assertTrue("the clock runs", clock > 300);
		Phone.soft(false); // Menu (10): the hub's pause menu
		waitHub(24);
		Phone.sleep(1000);
		Phone.soft(false); // Back
		Phone.waitForState(84);
		assertEquals(6, game().currentState);
		assertEquals(before, piles());
		assertTrue("the clock stopped", game().elapsedMillis - clock < 500);
		// The platform pauses the program: onPause() stops the clock; the soft keys come back.
		clock = game().elapsedMillis;
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.sleep(1000);
		Phone.soft(false); // Resume
		assertTrue("the clock stopped", game().elapsedMillis - clock < 500);
		Phone.soft(false); // Menu
		waitHub(24);
		Phone.soft(false);
		Phone.waitForState(84);
		finish();
		waitHub(2);
	}

	@Test
	public void continueAfterTheMainMenu() {
		toMainMenu();
		GameConfig.saveSlots[4] = null;
		toSolitaire(14);
		Utils.seedRandom(7);
		choose(3); // Play
		Phone.waitForState(84);
		waitGame(20);
		closeBubble(6);
		play(5, false);
		Phone.frames(5);
		String before = piles();
		byte level = game().level;
		long clock = game().elapsedMillis;
		Phone.soft(false);
		waitHub(24);
		choose(4); // Main Menu
		waitHub(2);
		assertNotNull(GameConfig.saveSlots[4]);
		toSolitaire(13);
		choose(0); // Continue
		Phone.waitForState(84);
		waitGame(20);
		assertTrue(bubble(), bubble().startsWith(prefix(106)));
		closeBubble(6);
		assertEquals(before, piles());
		assertEquals(level, game().level);
		assertTrue(game().elapsedMillis >= clock);
		finish();
		waitHub(2);
	}

	@Test
	public void dealsDifferAfterTheMainMenu() {
		toMainMenu();
		String[] deals = new String[3];
		for (int i = 0; i < 3; i++) {
			GameConfig.saveSlots[4] = null;
			toSolitaire(14);
			choose(3); // Play
			Phone.waitForState(84);
			waitGame(20);
			closeBubble(6);
			deals[i] = piles();
			Phone.soft(false);
			waitHub(24);
			choose(4); // Main Menu: the hub resets every game screen
			waitHub(2);
		}
		assertFalse(deals[1].equals(deals[2]));
	}

	@Test
	public void tutorialItem() {
		toMainMenu();
		GameConfig.saveSlots[4] = null;
		toSolitaire(14);
		Utils.seedRandom(6);
		choose(2); // Tutorial
		Phone.waitForState(84);
		waitGame(20);
		assertEquals(0, game().level);
		assertTrue(bubble(), bubble().startsWith(GameConfig.labels[66].substring(0, 10)));
		closeBubble(6);
		finish();
		waitHub(14);
		Phone.soft(false);
		waitHub(3);
		Phone.soft(false);
		waitHub(2);
	}

	/** Journey, stage 0, the solitaire: the tour dialog gives the goal; the game plays to its end. */
	static String tourStage(int seed) {
		toMainMenu();
		GameConfig.saveSlots[7] = null;
		choose(1); // Journey: its welcome, then the map on stage 0
		Phone.frames(10);
		while (TextBubble.instance.active) {
			Phone.press(Phone.FIRE);
		}
		waitHub(19);
		assertEquals(0, Phone.hub().cursor);
		Phone.press(Phone.FIRE);
		waitHub(20);
		choose(2);
		waitHub(92);
		assertEquals(game().describeLevel(0, false), bubble());
		assertTrue(bubble().indexOf(" 15 ") > 0);
		Utils.seedRandom(seed);
		Phone.soft(true); // Play
		Phone.waitForState(84);
		waitGame(20);
		assertTrue(GameConfig.tourMode);
		assertEquals(0, game().level);
		closeBubble(6);
		String text = finish();
		// the hub's map; a stage won for the first time shows its message
		while (TextBubble.instance.active) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !Phone.hub().awaitingAnimation;
			}
		});
		waitHub(19);
		Phone.soft(false);
		waitHub(2);
		return text;
	}

	@Test
	public void tourStageWonAndLost() {
		byte done = MainScreen.board[0][2];
		// seed 140 leaves 22 cards: more than the goal of 15
		String text = tourStage(140);
		assertTrue(text, text.indexOf(prefix(115)) > 0);
		assertEquals(done, MainScreen.board[0][2]);
		// seed 2 gets stuck with 4 cards left: the goal is reached
		text = tourStage(2);
		assertTrue(text, text.endsWith(GameConfig.labels[114]));
		assertEquals(10, MainScreen.board[0][2]);
		assertEquals(GameConfig.labels[61], GameConfig.lastPlayed);
		assertEquals(2, GameConfig.goalColumn);
	}
}
