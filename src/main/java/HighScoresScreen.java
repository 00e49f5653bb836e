/*
 * The 9x9 number-placing puzzle (state 82). A level's grid is made from its number: a solved
 * pattern grid shuffled with the seeded Utils random, then cells hidden down to the givens of its
 * difficulty. The cursor writes digits into the free cells; the grid is solved when every row,
 * column and 3x3 box holds 1 to 9. A clock runs while playing and stops in onPause(). The game is
 * saved to its slot after every change, so "continue" resumes it, clock included.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HighScoresScreen implements GameScreen {

	/**
	 * States: start a new or saved game on the next update, briefing bubble, play, result bubble,
	 * done (the end soft key, action 31).
	 */
	static final byte START = 0, BRIEF = 1, PLAY = 2, RESULT = 3, DONE = 4;
	/**
	 * Givens kept for difficulty 0, 1 and 2.
	 */
	private static final int[] givenCounts = { 40, 32, 26 };
	/**
	 * Tour stages are seeded from here on, apart from the 60 grid levels.
	 */
	private static final int TOUR_SEED = 1000;

	byte state;
	/**
	 * Cell values row by row, 0 for an empty cell; given cells are fixed.
	 */
	byte[] cells = new byte[81];
	boolean[] given = new boolean[81];
	int cursorRow;
	int cursorCol;
	/**
	 * Milliseconds played. update() adds the time since lastTick while playing; lastTick 0 means
	 * the clock was stopped (entering, pause), so the gap is not counted.
	 */
	long clock;
	private long lastTick;
	boolean tour;
	/**
	 * Grid level 0..59, or tour stage 0..14.
	 */
	int level;
	int difficulty;
	boolean goalReached;
	/**
	 * Last menu given to setMenu(). reset() reinstalls it when the game continues.
	 */
	private CommandSpec commandSpec;

	/**
	 * Runs on entering and from the hub's "main menu" item, so it only re-initialises: a paused
	 * game (gamePaused) is kept, otherwise the next update() starts one.
	 */
	public void reset() {
		GameConfig.pausedGameState = GameConfig.requestedState;
		GameConfig.newGoalReached = false;
		TextBubble.instance.dismiss();
		lastTick = 0;
		if (GameConfig.gamePaused) {
			setMenu(commandSpec);
			return;
		}
		setMenu(GameConfig.noKeysEntry);
		state = START;
	}

	public void onPause() {
		if (state == PLAY) {
			save();
		}
		lastTick = 0;
	}

	/**
	 * Continues the slot's game when resumeSaved asks for it, else makes a new one from levelNumber,
	 * then shows the briefing.
	 */
	private void start() {
		String[] texts = GameConfig.labels;
		tour = GameConfig.tourMode;
		GameConfig.gameSlot = (byte) (tour ? 7 : 5);
		byte[] saved = GameConfig.saveSlots[GameConfig.gameSlot];
		boolean resume = GameConfig.resumeSaved && saved != null;
		if (resume) {
			restore(saved);
		}
		else {
			newGame(GameConfig.levelNumber);
		}
		TextBubble.instance.setAvatar(Utils.loadImage(
			"/Char" + (tour ? GameConfig.stageAvatars[level] : 3) + ".png"));

		String text;
		if (resume) {
			text = tour ? Utils.replaceWith(texts[105], "%1", describeLevel(level, false)) : texts[107];
		}
		else if (tour) {
			text = texts[108];
		}
		else if (GameConfig.tutorial) {
			// The tutorial item: the rules and the keys.
			text = texts[65] + "\n" + texts[70];
		}
		else {
			text = Utils.replaceWith(Utils.replaceWith(texts[122], "%1", (level + 1) + ""),
				"%2", texts[11 + difficulty]);
		}
		TextBubble.instance.setText(text);
		if (GameConfig.musicSetting > 0) {
			GameConfig.pendingMusic = 1;
		}
		setMenu(GameConfig.okOnlyEntry);
		state = BRIEF;
		save();
	}

	/**
	 * Builds the puzzle of a grid level or tour stage: the pattern (row*3 + row/3 + col) % 9 + 1
	 * with its digits, rows within bands, columns within stacks, bands and stacks shuffled, then
	 * all but givenCounts[difficulty] cells hidden. The shared generator then gets its time seed
	 * back.
	 */
	void newGame(int number) {
		level = number;
		difficulty = tour ? number / 5 : number / 20;
		Utils.seedRandom(tour ? TOUR_SEED + number : number);
		int[] digits = Utils.shuffledIndices(9);
		int[] rows = shuffledLines();
		int[] cols = shuffledLines();
		int[] hide = Utils.shuffledIndices(81);
		for (int i = 0; i < 81; i++) {
			int r = rows[i / 9];
			int c = cols[i % 9];
			cells[i] = (byte) (digits[(r * 3 + r / 3 + c) % 9] + 1);
		}
		for (int i = 0; i < 81; i++) {
			given[hide[i]] = i < givenCounts[difficulty];
			if (!given[hide[i]]) {
				cells[hide[i]] = 0;
			}
		}
		Utils.initRandom();
		clock = 0;
		cursorRow = 4;
		cursorCol = 4;
	}

	/**
	 * An order of the nine rows (or columns): bands shuffled, and the lines within each band.
	 */
	private static int[] shuffledLines() {
		int[] bands = Utils.shuffledIndices(3);
		int[] order = new int[9];
		for (int b = 0; b < 3; b++) {
			int[] inBand = Utils.shuffledIndices(3);
			for (int k = 0; k < 3; k++) {
				order[b * 3 + k] = bands[b] * 3 + inBand[k];
			}
		}
		return order;
	}

	/**
	 * Writes level, clock, cursor and the cells (a given cell adds 16) to the slot.
	 */
	private void save() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(level);
			dos.writeLong(clock);
			dos.writeByte(cursorRow);
			dos.writeByte(cursorCol);
			for (int i = 0; i < 81; i++) {
				dos.writeByte(cells[i] + (given[i] ? 16 : 0));
			}
			dos.flush();
			GameConfig.saveSlots[GameConfig.gameSlot] = baos.toByteArray();
			dos.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Reads what save() wrote; the level is copied back into GameConfig for the hub.
	 */
	private void restore(byte[] data) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			level = dis.readByte();
			GameConfig.levelNumber = level;
			difficulty = tour ? level / 5 : level / 20;
			clock = dis.readLong();
			cursorRow = dis.readByte();
			cursorCol = dis.readByte();
			for (int i = 0; i < 81; i++) {
				int b = dis.readByte();
				given[i] = b >= 16;
				cells[i] = (byte) (b & 15);
			}
			dis.close();
		}
		catch (Exception e) {
		}
	}

	public void update() {
		long now = System.currentTimeMillis();
		if (state == PLAY && lastTick != 0) {
			clock += now - lastTick;
		}
		lastTick = now;

		switch (state) {
		case START:
			start();
			break;
		case BRIEF:
			if (bubbleGone()) {
				state = PLAY;
				setMenu(GameConfig.menuOnlyEntry);
			}
			break;
		case PLAY:
			// The tour goal: solved within 30 - stage minutes.
			if (tour && clock >= timeLimit() * 60000L) {
				finish(false);
			}
			break;
		case RESULT:
			if (bubbleGone()) {
				state = DONE;
				setMenu(GameConfig.doneOnlyEntry);
			}
			break;
		default:
			break;
		}
	}

	private boolean bubbleGone() {
		return !TextBubble.instance.active && TextBubble.instance.isAvatarHidden();
	}

	private int timeLimit() {
		return 30 - level;
	}

	/**
	 * Shows the result and empties the slot. A grid level won keeps the best of its stars, 5 less
	 * one per 4 minutes, at least 1.
	 */
	private void finish(boolean solved) {
		String[] texts = GameConfig.labels;
		goalReached = solved;
		String text = Utils.replaceWith(texts[121], "%1", Utils.formatTime(clock));
		if (tour) {
			text = solved ? text + " " + texts[114] : Utils.replaceWith(texts[115], "%1",
				Utils.replaceWith(texts[123], "%1", timeLimit() + ""));
		}
		else {
			int stars = Math.max(1, 5 - (int) (clock / 60000L) / 4);
			if (stars > MainScreen.numberGridStars[level]) {
				MainScreen.numberGridStars[level] = (byte) stars;
			}
		}
		TextBubble.instance.setText(text);
		GameConfig.pendingMusic = solved ? 3 : 4;
		GameConfig.saveSlots[GameConfig.gameSlot] = null;
		setMenu(GameConfig.okOnlyEntry);
		state = RESULT;
	}

	/**
	 * True when every row, column and box holds the digits 1 to 9.
	 */
	boolean solved() {
		for (int u = 0; u < 27; u++) {
			int seen = 0;
			for (int k = 0; k < 9; k++) {
				seen |= 1 << cells[unitCell(u, k)];
			}
			if (seen != 0x3FE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Cell k of unit u: units 0-8 are the rows, 9-17 the columns, 18-26 the boxes.
	 */
	static int unitCell(int u, int k) {
		int i = u % 9;
		if (u < 9) {
			return i * 9 + k;
		}
		if (u < 18) {
			return k * 9 + i;
		}
		return (i / 3 * 3 + k / 3) * 9 + i % 3 * 3 + k % 3;
	}

	/**
	 * True when the digit in cell i is also in its row, column or box.
	 */
	private boolean conflicts(int i) {
		int r = i / 9;
		int c = i % 9;
		for (int j = 0; j < 81; j++) {
			int rj = j / 9;
			int cj = j % 9;
			if (j != i && cells[j] == cells[i]
				&& (rj == r || cj == c || (rj / 3 == r / 3 && cj / 3 == c / 3))) {
				return true;
			}
		}
		return false;
	}

	private void setMenu(CommandSpec menu) {
		commandSpec = menu;
		CommandMenu.setCommandsFrom(menu);
	}

	public void handleKey(int key) {
		if (TextBubble.instance.active) {
			TextBubble.instance.onKey(key);
			return;
		}
		if (!TextBubble.instance.isAvatarHidden()) {
			return;
		}

		if (key == 31 && state == DONE) {
			GameConfig.requestedState = 1;
			GameConfig.gamePaused = false;
			// A tour goal reached the first time shows the hub's congratulation.
			if (tour && goalReached) {
				if (MainScreen.board[level][1] != 10) {
					GameConfig.newGoalReached = true;
					GameConfig.lastPlayed = GameConfig.labels[60];
					GameConfig.goalColumn = 1;
				}
				MainScreen.board[level][1] = 10;
			}
			GameConfig.saveSlots[GameConfig.gameSlot] = null;
			return;
		}
		if (state != PLAY) {
			return;
		}
		// The in-game menu: the hub opens its pause menu and keeps this game.
		if (key == 10) {
			save();
			GameConfig.gamePaused = true;
			GameConfig.requestedState = 1;
			return;
		}

		int cell = cursorRow * 9 + cursorCol;
		switch (key) {
		case 1:
			cursorCol = (cursorCol + 8) % 9;
			break;
		case 2:
			cursorCol = (cursorCol + 1) % 9;
			break;
		case 3:
			cursorRow = (cursorRow + 8) % 9;
			break;
		case 4:
			cursorRow = (cursorRow + 1) % 9;
			break;
		default:
			// Keys 18-26 write 1-9, key 27 (digit 0) clears; given cells stay.
			if (key < 18 || key > 27 || given[cell]) {
				return;
			}
			cells[cell] = (byte) (key == 27 ? 0 : key - 17);
			if (solved()) {
				finish(true);
				return;
			}
		}
		save();
	}

	/**
	 * The goal of a tour stage for the hub's dialog.
	 */
	public String describeLevel(int stage, boolean b) {
		return Utils.replaceWith(Utils.replaceWith(GameConfig.labels[120], "%1",
			GameConfig.labels[11 + stage / 5]), "%2", (30 - stage) + "");
	}

	public void paint(Graphics g) {
		int w = GameConfig.viewWidth;
		int h = GameConfig.viewHeight;
		BitmapFont font = GameConfig.creditsFont;
		g.setClip(0, 0, w, h);
		g.setColor(0x91A1D0);
		g.fillRect(0, 0, w, h);
		if (state == START) {
			return;
		}

		int top = font.lineHeight + 2;
		int cell = Math.min(w - 4, h - top - 2) / 9;
		int left = (w - cell * 9) / 2;
		font.drawString(g, GameConfig.labels[11 + difficulty] + " " + (level + 1), left, 1,
			Graphics.TOP | Graphics.LEFT);
		font.drawString(g, Utils.formatTime(clock), left + cell * 9, 1, Graphics.TOP | Graphics.RIGHT);

		for (int i = 0; i < 81; i++) {
			int x = left + i % 9 * cell;
			int y = top + i / 9 * cell;
			if (state == PLAY && i == cursorRow * 9 + cursorCol) {
				g.setColor(0xFFE070);
			}
			else if (cells[i] != 0 && conflicts(i)) {
				g.setColor(0xFF9090);
			}
			else {
				g.setColor(given[i] ? 0xD0D0D0 : 0xFFFFFF);
			}
			g.fillRect(x, y, cell, cell);
			g.setColor(0x808080);
			g.drawRect(x, y, cell, cell);
			if (cells[i] != 0) {
				(given[i] ? font : GameConfig.menuFont).drawString(g, cells[i] + "",
					x + cell / 2 + 1, y + cell / 2 + 1, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		// Box lines, two pixels wide.
		g.setColor(0);
		for (int k = 0; k <= 9; k += 3) {
			g.fillRect(left + k * cell - 1, top - 1, 2, cell * 9 + 2);
			g.fillRect(left - 1, top + k * cell - 1, cell * 9 + 2, 2);
		}

		if (TextBubble.instance.active || !TextBubble.instance.isAvatarHidden()) {
			TextBubble.instance.render(g);
		}
	}
}
