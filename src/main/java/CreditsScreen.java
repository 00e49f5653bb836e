/*
 * The card solitaire ("golf"): seven columns of five face-up cards, a face-down stock and a waste
 * pile that starts with the stock's first card. A column's last card goes onto the waste when its
 * rank is one above or one below the waste card's; the stock turns its next card onto the waste.
 * The columns emptied win; an empty stock with no column card that fits loses. Like OptionsScreen
 * it is a numbered state machine: update() asks for a state through requestState() and changeState()
 * runs the state's entry once. Each pile is a TripleList of Card.writeTo bytes; the piles, the
 * level and the clock are saved into GameConfig.saveSlots after every move.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CreditsScreen implements GameScreen {

	/**
	 * piles[0..6] are the columns, then the stock and the waste. The cursor runs over 0..7, so
	 * cursor STOCK is the stock.
	 */
	static final int STOCK = 7, WASTE = 8;
	TripleList[] piles = new TripleList[9];
	int cursor;

	/**
	 * 0: King and Ace are next to each other; 1: they are not; 2: they are not, and nothing may
	 * be played on a King.
	 */
	byte level;
	/** Started from the slot ("continue"), from the tutorial item. */
	private boolean resumed, tutorial;

	// The clock runs only in play state 6; lastTickTime 0 means "not counting since the last frame".
	long elapsedMillis;
	private long lastTickTime;

	// States: -4 load and deal, 20 briefing, 6 play, 12 result, 15 end (action 31)
	byte currentState, nextState;
	boolean goalReached;

	private CommandSpec commandSpec;
	private Font font;

	// Layout: card cells are 23x32, columns overlap by STEP pixels
	private static final int LEFT = 4, TOP = 4, GAP = 1, STEP = 11, ROW2 = TOP + 4 * STEP + 32 + 8;

	public CreditsScreen() {
		for (int i = 0; i < piles.length; i++) {
			piles[i] = new TripleList();
		}
	}

	/**
	 * Runs on entering and from the hub's main-menu item. With GameConfig.gamePaused the running
	 * game is kept and only its soft keys come back; otherwise update() starts one in state -4.
	 */
	public void reset() {
		GameConfig.pausedGameState = GameConfig.requestedState;
		GameConfig.newGoalReached = false;
		TextBubble.instance.dismiss();
		lastTickTime = 0;

		if (GameConfig.gamePaused) {
			setMenu(commandSpec);
			return;
		}
		setMenu(GameConfig.noKeysEntry);

		// The tour saves to slot 7, the solitaire to slot 4; a tour stage s plays level s / 5.
		if (GameConfig.tourMode) {
			GameConfig.gameSlot = 7;
			level = (byte) (GameConfig.levelNumber / 5);
		} else {
			GameConfig.gameSlot = 4;
			level = GameConfig.difficulty;
		}
		resumed = GameConfig.resumeSaved;
		tutorial = GameConfig.tutorial;
		cursor = 0;
		elapsedMillis = 0;
		goalReached = false;
		currentState = -50;
		requestState((byte) -4);
	}

	/**
	 * Called when the program is paused: the clock stops until the next update after the resume.
	 */
	public void onPause() {
		tick();
		lastTickTime = 0;
	}

	private void tick() {
		long now = System.currentTimeMillis();
		if (currentState == 6 && lastTickTime > 0) {
			elapsedMillis += now - lastTickTime;
		}
		lastTickTime = now;
	}

	public void update() {
		tick();

		if (currentState != nextState) {
			changeState(nextState);
		}

		switch (currentState) {
		case -4:
			loadAssets();
			// "continue" restores the slot; a new game, or a slot that does not read, deals
			if (!resumed || !restoreState(GameConfig.saveSlots[GameConfig.gameSlot])) {
				resumed = false;
				deal();
			}
			saveGame();
			requestState((byte) 20);
			break;
		case 12:
			waitForBubble((byte) 15);
			break;
		case 20:
			waitForBubble((byte) 6);
			break;
		default:
			break;
		}
	}

	private void changeState(byte state) {
		currentState = state;
		String[] texts = GameConfig.labels;

		switch (state) {
		case 6:
			setMenu(GameConfig.menuOnlyEntry);
			break;

		case 12: {
			// The result, with the cards left; in the tour the stage's goal is judged too.
			int left = cardsLeft();
			boolean won = left == 0;
			String text;
			if (won) {
				text = Utils.replaceWith(Utils.replaceWith(texts[133], "%1", piles[STOCK].size() + ""),
						"%2", Utils.formatTime(elapsedMillis));
			} else {
				text = Utils.replaceWith(texts[134], "%1", left + "");
			}
			if (GameConfig.tourMode) {
				int goal = goalFor(GameConfig.levelNumber);
				goalReached = left <= goal;
				if (goalReached) {
					text += " " + texts[114];
				} else {
					text += " " + Utils.replaceWith(texts[115], "%1", Utils.replaceWith(
							Utils.replaceWith(texts[135], "%1", goal + ""), "%2", left + ""));
				}
				won = goalReached;
			}
			GameConfig.pendingMusic = won ? 3 : 4;
			TextBubble.instance.setText(text);
			GameConfig.saveSlots[GameConfig.gameSlot] = null;
			setMenu(GameConfig.okOnlyEntry);
			break;
		}
		case 15:
			setMenu(GameConfig.doneOnlyEntry);
			break;

		case 20: {
			// Briefing: the rules for the tutorial, the goal in the tour, else the level.
			String levelText = Utils.replaceWith(Utils.replaceWith(texts[129], "%1", texts[11 + level]),
					"%2", texts[130 + level]);
			String text;
			if (GameConfig.tourMode) {
				String goal = describeLevel(GameConfig.levelNumber, false);
				text = resumed ? Utils.replaceWith(texts[105], "%1", goal) : texts[108] + " " + goal;
			} else if (resumed) {
				text = Utils.replaceWith(texts[106], "%1", texts[11 + level]);
			} else if (tutorial) {
				text = texts[66] + " " + texts[130] + " " + texts[71];
			} else {
				text = levelText;
			}
			TextBubble.instance.setText(text);
			setMenu(GameConfig.okOnlyEntry);
			break;
		}
		default:
			break;
		}
	}

	private void requestState(byte state) {
		nextState = state;
	}

	/** Goes on to state once the bubble is closed and its avatar has slid away. */
	private void waitForBubble(byte state) {
		if (!TextBubble.instance.active && TextBubble.instance.isAvatarHidden()) {
			requestState(state);
		}
	}

	/** The menu is kept in commandSpec so reset() can reinstall it when the game continues. */
	private void setMenu(CommandSpec menu) {
		commandSpec = menu;
		CommandMenu.setCommandsFrom(menu);
	}

	private void loadAssets() {
		Card.cardSheet = Utils.loadImage("/cards.png");
		Card.backImage = Utils.loadImage("/card_back.png");
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		if (GameConfig.tourMode) {
			TextBubble.instance.setAvatar(Utils.loadImage(
					"/Char" + GameConfig.stageAvatars[GameConfig.levelNumber] + ".png"));
		} else {
			TextBubble.instance.setAvatar(Utils.loadImage("/Char3.png"));
		}
	}

	/**
	 * Deals Utils.shuffledIndices(52) (index i is rank i % 13 of suit i / 13): the first 35 cards
	 * go face up round the seven columns, the other 17 face down to the stock, whose first card
	 * then turns onto the waste.
	 */
	private void deal() {
		int[] order = Utils.shuffledIndices(52);
		for (int i = 0; i < piles.length; i++) {
			piles[i].clear();
		}
		for (int i = 0; i < 52; i++) {
			Card card = new Card(order[i] % 13, order[i] / 13);
			card.faceUp = i < 35;
			piles[i < 35 ? i % 7 : STOCK].add(bytesOf(card));
		}
		turnStock();
	}

	private static byte[] bytesOf(Card card) {
		byte[] b = new byte[3];
		card.writeTo(b, 0);
		return b;
	}

	private static Card top(TripleList pile) {
		return new Card(pile.get(pile.size() - 1), 0);
	}

	private void turnStock() {
		Card card = new Card(piles[STOCK].removeFirst(), 0);
		card.faceUp = true;
		piles[WASTE].add(bytesOf(card));
	}

	/** Whether a card of rank goes on a waste card of rank on, at the given level. */
	static boolean fits(int level, int rank, int on) {
		if (level == 2 && on == 12) {
			return false;
		}
		int d = Math.abs(rank - on);
		return d == 1 || (level == 0 && d == 12);
	}

	/** Whether fire on pile pos (a column or the stock) plays a card. */
	boolean playable(int pos) {
		TripleList pile = piles[pos];
		if (pile.size() == 0) {
			return false;
		}
		return pos == STOCK || fits(level, top(pile).rank, top(piles[WASTE]).rank);
	}

	int cardsLeft() {
		int n = 0;
		for (int i = 0; i < 7; i++) {
			n += piles[i].size();
		}
		return n;
	}

	private boolean isOver() {
		if (cardsLeft() == 0) {
			return true;
		}
		for (int i = 0; i <= STOCK; i++) {
			if (playable(i)) {
				return false;
			}
		}
		return true;
	}

	public void handleKey(int key) {
		if (TextBubble.instance.active) {
			TextBubble.instance.onKey(key);
			return;
		}
		if (!TextBubble.instance.isAvatarHidden()) {
			return;
		}

		// The in-game menu: the hub opens its pause menu and reset() keeps this game; the save
		// takes the clock too, for "continue" after the main menu.
		if (key == 10 && currentState == 6) {
			tick();
			saveGame();
			GameConfig.requestedState = 1;
			GameConfig.gamePaused = true;
			return;
		}

		// The end: back to the hub; a tour goal reached marks the stage done for this game.
		if (key == 31 && currentState == 15) {
			GameConfig.requestedState = 1;
			GameConfig.gamePaused = false;
			if (GameConfig.tourMode && goalReached) {
				if (MainScreen.board[GameConfig.levelNumber][2] != 10) {
					GameConfig.newGoalReached = true;
					GameConfig.lastPlayed = GameConfig.labels[61];
					GameConfig.goalColumn = 2;
				}
				MainScreen.board[GameConfig.levelNumber][2] = 10;
			}
			GameConfig.saveSlots[GameConfig.gameSlot] = null;
			return;
		}

		if (currentState != 6 || nextState != 6) {
			return;
		}
		if (key == 1) {
			cursor = (cursor + STOCK) % (STOCK + 1);
		} else if (key == 2) {
			cursor = (cursor + 1) % (STOCK + 1);
		} else if (key == 5) {
			if (!playable(cursor)) {
				GameConfig.pendingMusic = 11;
				return;
			}
			if (cursor == STOCK) {
				turnStock();
			} else {
				piles[WASTE].add(piles[cursor].removeLast());
			}
			saveGame();
			if (isOver()) {
				requestState((byte) 12);
			}
		}
	}

	/** The level, the clock and the nine piles, each as TripleList.serialize gives it. */
	private void saveGame() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(level);
			dos.writeInt((int) elapsedMillis);
			for (int i = 0; i < piles.length; i++) {
				dos.write(piles[i].serialize());
			}
			dos.flush();
			GameConfig.saveSlots[GameConfig.gameSlot] = baos.toByteArray();
			dos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads what saveGame() wrote; TripleList.deserialize takes the entries without their count.
	 * The level goes back into GameConfig.difficulty so a restart plays the same level.
	 */
	private boolean restoreState(byte[] data) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			level = dis.readByte();
			elapsedMillis = dis.readInt();
			for (int i = 0; i < piles.length; i++) {
				byte[] entries = new byte[3 * dis.readUnsignedByte()];
				dis.readFully(entries);
				piles[i].deserialize(entries);
			}
			dis.close();
			GameConfig.difficulty = level;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The tour goal of stage s: at most 15 - s / 2 cards left in the columns. */
	static int goalFor(int stage) {
		return 15 - stage / 2;
	}

	/** The stage's goal for the hub's tour dialog. */
	public String describeLevel(int stage, boolean b) {
		return Utils.replaceWith(Utils.replaceWith(GameConfig.labels[128], "%1",
				GameConfig.labels[11 + stage / 5]), "%2", goalFor(stage) + "");
	}

	private static int columnX(int pos) {
		return LEFT + pos * (23 + GAP);
	}

	public void paint(Graphics g) {
		int w = GameConfig.viewWidth;
		int h = GameConfig.viewHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0x206830);
		g.fillRect(0, 0, w, h);

		if (currentState < 0) {
			GameConfig.introFont.drawString(g, GameConfig.labels[52], w / 2, h / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			GameConfig.shopFont.drawString(g, GameConfig.labels[52], w / 2 - 1, h / 2 - 1,
					Graphics.HCENTER | Graphics.VCENTER);
			return;
		}

		// Empty places are outlined; the columns, then the stock below column 6, the waste left of it
		for (int i = 0; i < 7; i++) {
			if (piles[i].size() == 0) {
				g.setColor(0x80B090);
				g.drawRect(columnX(i), TOP, 22, 31);
			}
			for (int j = 0; j < piles[i].size(); j++) {
				drawCard(g, piles[i].get(j), columnX(i), TOP + j * STEP);
			}
		}
		int stockX = columnX(6);
		int wasteX = columnX(5);
		if (piles[STOCK].size() > 0) {
			drawCard(g, piles[STOCK].get(0), stockX, ROW2);
		} else {
			g.setColor(0x80B090);
			g.drawRect(stockX, ROW2, 22, 31);
		}
		drawCard(g, piles[WASTE].get(piles[WASTE].size() - 1), wasteX, ROW2);

		// The stock's count beside it and the clock at the left
		GameConfig.shopFont.drawString(g, piles[STOCK].size() + "", stockX - 2 - 23 - 2, ROW2 + 32,
				Graphics.BOTTOM | Graphics.RIGHT);
		GameConfig.shopFont.drawString(g, Utils.formatTime(elapsedMillis), LEFT, ROW2,
				Graphics.TOP | Graphics.LEFT);

		// The cursor: around the last card of its column, or around the stock
		if (currentState == 6) {
			int x = columnX(cursor == STOCK ? 6 : cursor);
			int y = cursor == STOCK ? ROW2 : TOP + Math.max(0, piles[cursor].size() - 1) * STEP;
			g.setColor(playable(cursor) ? 0xFFD800 : 0xFF3030);
			g.drawRect(x - 1, y - 1, 24, 33);
			g.drawRect(x - 2, y - 2, 26, 35);
		}

		if (TextBubble.instance.active || !TextBubble.instance.isAvatarHidden()) {
			TextBubble.instance.render(g);
		}
	}

	/** Card.draw leaves its clip set; a face-up card gets its rank and suit written over it. */
	private void drawCard(Graphics g, byte[] bytes, int x, int y) {
		Card card = new Card(bytes, 0);
		card.draw(g, x, y);
		g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
		if (card.faceUp) {
			g.setColor(card.suit % 2 == 0 ? 0xD00000 : 0x000000);
			g.setFont(font);
			g.drawString(Card.rankNames[card.rank].trim() + Card.suitNames[card.suit].charAt(0), x + 2, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
