/*
 * Runs the drop-the-disc game, seven columns by six rows, for one or two players, as a numbered
 * state machine in the shape of OptionsScreen. update() asks for a state through requestState(), and
 * changeState() runs that state's entry actions once. A disc goes to the lowest free cell of the
 * chosen column; four of one side in a row, column or diagonal wins and a full board is a draw.
 * The computer's column comes from an alpha-beta search over a count of open lines, searched one
 * root column after another over as many updates as it needs. The game is saved into
 * GameConfig.saveSlots after every move.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HelpScreen implements GameScreen {

	private static String[] texts = GameConfig.labels;

	private static final int COLS = 7;
	private static final int ROWS = 6;

	/**
	 * Search depth in plies per level 0..2.
	 */
	private static final int[] depthLevels = { 2, 4, 6 };
	/**
	 * Columns in the order the search tries them, centre first, so that ties go to the centre.
	 */
	private static final int[] columnOrder = { 3, 2, 4, 1, 5, 0, 6 };
	/**
	 * Worth of a line of four holding n discs of one side and none of the other.
	 */
	private static final int[] lineWeights = { 0, 1, 4, 16, 64 };
	private static final int WIN = 100000;
	private static final int INF = 1000000;
	/**
	 * Row and column steps of the four line directions: across, up, and the two diagonals.
	 */
	private static final int[][] directions = { { 0, 1 }, { 1, 0 }, { 1, 1 }, { 1, -1 } };
	/**
	 * The 69 lines of four on the board as {first cell, cell step}.
	 */
	private static int[][] lines;

	private static final int[] discColours = { 0xD02020, 0xF0C800 };

	/**
	 * Cells row * 7 + column, row 0 at the bottom: 0 is empty, 1 is side 0 (player 1, the human
	 * in one-player games), 2 is side 1 (player 2 or the computer).
	 */
	byte[] board;
	byte currentSide;
	byte cursorCol;
	/**
	 * The cell of the last disc dropped, or -1.
	 */
	byte lastCell;
	/**
	 * Discs dropped by side 0; the tour's move limit counts these.
	 */
	int humanMoves;
	/**
	 * Set in state 2: 0 or 1 the side that won, 2 a draw, 3 the tour's move limit passed.
	 */
	byte winner;

	/**
	 * 0 one player, 1 two players; variant is the level 0..2; firstPlayer 0 lets the human start.
	 */
	byte gameMode;
	byte variant;
	byte firstPlayer;
	private boolean resumed;
	private boolean needsSave;
	boolean goalReached;

	byte currentState;
	byte nextState;
	private byte returnState;

	//Search state, kept between updates
	private byte[] work;
	private int searchIndex;
	private int searchDepth;
	private int bestCol;
	private int bestScore;

	private CommandSpec commandSpec;
	private boolean showBackground;

	//Layout, set by loadAssets()
	private int cell;
	private int boardLeft;
	private int boardTop;
	private int boardBottom;

	public HelpScreen(GameCanvas owner) {
		if (lines == null) {
			lines = new int[69][];
			int n = 0;
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLS; c++) {
					for (int d = 0; d < 4; d++) {
						int endRow = r + 3 * directions[d][0];
						int endCol = c + 3 * directions[d][1];
						if (endRow < ROWS && endCol >= 0 && endCol < COLS) {
							lines[n++] = new int[] { r * COLS + c, directions[d][0] * COLS + directions[d][1] };
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on entering, and from the hub's main-menu item. With GameConfig.gamePaused the running
	 * game is kept and only its soft keys come back; otherwise update() starts over from state -5,
	 * which loads the save when GameConfig.resumeSaved is set.
	 */
	public void reset() {
		GameConfig.pausedGameState = GameConfig.requestedState;
		GameConfig.newGoalReached = false;
		TextBubble.instance.active = false;
		if (TextBubble.instance.avatar != null) {
			TextBubble.instance.avatarX = Viewport.width + TextBubble.instance.avatar.getWidth();
		}

		if (GameConfig.gamePaused) {
			setMenu(commandSpec);
			return;
		}
		setMenu(GameConfig.noKeysEntry);
		needsSave = true;
		resumed = GameConfig.resumeSaved;
		gameMode = GameConfig.playerMode;
		variant = GameConfig.difficulty;
		firstPlayer = GameConfig.firstPlayer;

		// The tour plays one player, the human first, at level stage / 5, saving to slot 7; else
		// one player saves to slot 2 and two players to slot 3.
		if (GameConfig.tourMode) {
			gameMode = 0;
			firstPlayer = 0;
			variant = (byte) (GameConfig.levelNumber / 5);
			GameConfig.gameSlot = 7;
		}
		else {
			GameConfig.gameSlot = (byte) (2 + gameMode);
		}

		board = null;
		work = null;
		winner = -1;
		goalReached = false;
		currentState = -50;
		requestState((byte) -5);
	}

	private void loadAssets() {
		if (GameConfig.tourMode) {
			GameConfig.backgroundImage = Utils.loadImage("/" + GameConfig.backgroundFiles[GameConfig.levelNumber]);
			TextBubble.instance.setAvatar(Utils.loadImage("/Char" + GameConfig.stageAvatars[GameConfig.levelNumber] + ".png"));
		}
		else {
			GameConfig.backgroundImage = Utils.loadImage("/" + GameConfig.backgroundFiles[8]);
			TextBubble.instance.setAvatar(Utils.loadImage("/Char3.png"));
		}
		// A missing background comes back one pixel tall: plain fill instead.
		showBackground = GameConfig.backgroundImage != null && GameConfig.backgroundImage.getHeight() > 1;

		// One row of cells above the board for the disc about to drop, one below for the label.
		cell = Math.min(GameConfig.viewWidth, GameConfig.viewHeight) / 9;
		boardLeft = (GameConfig.viewWidth - COLS * cell) >> 1;
		boardTop = cell + 4;
		boardBottom = boardTop + ROWS * cell;
	}

	public void requestState(byte state) {
		nextState = state;
	}

	/**
	 * Entry actions, run once when update() sees a new state.
	 */
	private void changeState(byte state) {
		currentState = state;
		switch (state) {
		//New game
		case 0:
			board = new byte[COLS * ROWS];
			currentSide = (byte) ((gameMode == 0 && firstPlayer == 1) ? 1 : 0);
			cursorCol = 3;
			lastCell = -1;
			humanMoves = 0;
			break;
		//A turn starts: the position after the last move is saved
		case 1:
			if (needsSave) {
				GameConfig.saveSlots[GameConfig.gameSlot] = serializeState();
			}
			break;
		//Player turn
		case 6:
			updateDropCommand();
			break;
		//Computer turn: the search runs on a copy of the board
		case 7:
			work = new byte[board.length];
			System.arraycopy(board, 0, work, 0, board.length);
			searchIndex = 0;
			searchDepth = depthLevels[variant];
			bestCol = -1;
			bestScore = -INF;
			setMenu(GameConfig.menuOnlyEntry);
			break;
		//Game over
		case 12:
		{
			String text;
			if (GameConfig.tourMode) {
				// The limit is watched in state 2, so a win is always within it.
				goalReached = winner == 0;
				if (goalReached) {
					text = texts[114];
				}
				else {
					text = Utils.replaceWith(texts[115], "%1",
						winner == 3 ? Utils.replaceWith(texts[138], "%1", goalLimit() + "") : "");
				}
				GameConfig.pendingMusic = goalReached ? 3 : 4;
			}
			else {
				if (winner == 2) {
					text = texts[136];
				}
				else if (gameMode == 1) {
					text = texts[102 + winner];
				}
				else if (winner == 0) {
					text = texts[97] + " " + texts[98];
				}
				else {
					text = texts[99] + " " + texts[100];
				}
				GameConfig.pendingMusic = (gameMode == 1 || winner == 0) ? 3 : 4;
			}
			TextBubble.instance.setText(text);
			// A finished game can't be continued.
			GameConfig.saveSlots[GameConfig.gameSlot] = null;
			needsSave = false;
			setMenu(GameConfig.okOnlyEntry);
			break;
		}
		case 15:
			setMenu(GameConfig.doneOnlyEntry);
			break;
		//Briefing
		case 20:
		{
			String text;
			if (resumed) {
				if (GameConfig.tourMode) {
					text = Utils.replaceWith(texts[105], "%1", describeLevel(GameConfig.levelNumber));
				}
				else if (gameMode == 0) {
					text = Utils.replaceWith(texts[106], "%1", texts[11 + variant]);
				}
				else {
					text = texts[107];
				}
			}
			else if (GameConfig.tourMode) {
				text = texts[108];
			}
			else {
				text = texts[139 + gameMode];
			}
			TextBubble.instance.setText(text);
			if (GameConfig.musicSetting > 0) {
				GameConfig.pendingMusic = 1;
			}
			setMenu(GameConfig.okOnlyEntry);
			break;
		}
		default:
			break;
		}
	}

	public void update() {
		if (currentState != nextState) {
			changeState(nextState);
		}

		switch (currentState) {
		//Enter: continue from the slot, or a new game
		case -5:
			loadAssets();
			if (resumed && restoreState(GameConfig.saveSlots[GameConfig.gameSlot])) {
				returnState = 1;
				requestState((byte) 20);
			}
			else {
				resumed = false;
				requestState((byte) 0);
			}
			break;
		case 0:
			returnState = 1;
			requestState((byte) 20);
			break;
		case 1:
			requestState((byte) ((gameMode == 0 && currentSide == 1) ? 7 : 6));
			break;
		//A disc has dropped: win, draw, the tour's move limit, or the other side's turn
		case 2:
			if (isWin(board, lastCell)) {
				winner = currentSide;
			}
			else if (isFull(board)) {
				winner = 2;
			}
			else if (goalLimit() > 0 && currentSide == 0 && humanMoves >= goalLimit()) {
				winner = 3;
			}
			else {
				currentSide = (byte) (1 - currentSide);
				requestState((byte) 1);
				break;
			}
			requestState((byte) 12);
			break;
		//Computer: root columns are searched for up to 40 ms an update, then the best is dropped
		case 7:
		{
			long start = System.currentTimeMillis();
			while (searchIndex < COLS && System.currentTimeMillis() - start < 40) {
				int col = columnOrder[searchIndex++];
				int value = value(work, col, (byte) 2, searchDepth, bestScore, INF);
				if (value > bestScore) {
					bestScore = value;
					bestCol = col;
				}
			}
			if (searchIndex >= COLS) {
				drop(bestCol);
			}
			break;
		}
		case 12:
			waitForBubble((byte) 15);
			break;
		case 20:
			waitForBubble(returnState);
			break;
		default:
			break;
		}
	}

	/**
	 * Requests state once the bubble has gone and its avatar has slid out.
	 */
	private void waitForBubble(byte state) {
		if (!TextBubble.instance.active && TextBubble.instance.isAvatarHidden()) {
			requestState(state);
		}
	}

	private void drop(int col) {
		lastCell = (byte) dropCell(board, col);
		board[lastCell] = (byte) (currentSide + 1);
		if (currentSide == 0) {
			humanMoves++;
		}
		requestState((byte) 2);
	}

	/**
	 * The tour's limit of the human's moves: 20 - stage from stage 5 on, else none (0).
	 */
	private int goalLimit() {
		return (GameConfig.tourMode && GameConfig.levelNumber >= 5) ? 20 - GameConfig.levelNumber : 0;
	}

	//The select key shows only where the disc can drop
	private void updateDropCommand() {
		setMenu(dropCell(board, cursorCol) >= 0 ? GameConfig.selectMenuEntry : GameConfig.menuOnlyEntry);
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

		if (key == 10) {
			GameConfig.requestedState = 1;
			GameConfig.gamePaused = true;
			return;
		}

		if (key == 31 && currentState == 15) {
			GameConfig.requestedState = 1;
			GameConfig.gamePaused = false;
			if (GameConfig.tourMode && goalReached) {
				//First time the stage is won
				if (MainScreen.board[GameConfig.levelNumber][3] != 10) {
					GameConfig.newGoalReached = true;
					GameConfig.lastPlayed = texts[62];
					GameConfig.goalColumn = 3;
				}
				MainScreen.board[GameConfig.levelNumber][3] = 10;
			}
			GameConfig.saveSlots[GameConfig.gameSlot] = null;
			needsSave = false;
			GameConfig.backgroundImage = null;
			return;
		}

		if (currentState != 6) {
			return;
		}
		if (key == 1) {
			cursorCol = (byte) ((cursorCol + COLS - 1) % COLS);
			updateDropCommand();
		}
		else if (key == 2) {
			cursorCol = (byte) ((cursorCol + 1) % COLS);
			updateDropCommand();
		}
		// A full column is refused.
		else if ((key == 5 || key == 6) && dropCell(board, cursorCol) >= 0) {
			drop(cursorCol);
		}
	}

	/**
	 * The save format; restoreState() reads the same fields in the same order.
	 */
	private byte[] serializeState() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(GameConfig.levelNumber);
			dos.writeByte(ByteUtil.packPair(gameMode, variant));
			dos.writeByte(firstPlayer);
			dos.writeByte(currentSide);
			dos.writeByte(cursorCol);
			dos.writeByte(lastCell);
			dos.writeByte(humanMoves);
			dos.write(board);
			dos.flush();
			return baos.toByteArray();
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads what serializeState() wrote, and copies the choices back into GameConfig so that a
	 * restart from the pause menu uses them. False when there is nothing to read.
	 */
	private boolean restoreState(byte[] data) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			GameConfig.levelNumber = dis.readByte();
			byte[] values = ByteUtil.unpackPair(dis.readByte());
			gameMode = values[0];
			variant = values[1];
			firstPlayer = dis.readByte();
			currentSide = dis.readByte();
			cursorCol = dis.readByte();
			lastCell = dis.readByte();
			humanMoves = dis.readByte();
			board = new byte[COLS * ROWS];
			dis.readFully(board);
			GameConfig.playerMode = gameMode;
			GameConfig.difficulty = variant;
			GameConfig.firstPlayer = firstPlayer;
			return true;
		}
		catch (Exception e) {
			board = null;
			return false;
		}
	}

	/**
	 * The tour dialog's goal text for a stage: win at level stage / 5, and from stage 5 on within
	 * 20 - stage of the human's moves.
	 */
	public String describeLevel(int stage) {
		String text = Utils.replaceWith(texts[stage < 5 ? 109 : 137], "%1", texts[11 + stage / 5]);
		return Utils.replaceWith(text, "%2", (20 - stage) + "");
	}

	//Rules and search, on any board array

	/**
	 * The cell a disc dropped in col lands on, or -1 when the column is full.
	 */
	static int dropCell(byte[] b, int col) {
		for (int i = col; i < b.length; i += COLS) {
			if (b[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	static boolean isFull(byte[] b) {
		for (int c = 0; c < COLS; c++) {
			if (dropCell(b, c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the disc on cell is one of four or more in a line.
	 */
	static boolean isWin(byte[] b, int cell) {
		if (cell < 0) {
			return false;
		}
		int row = cell / COLS;
		int col = cell % COLS;
		for (int d = 0; d < 4; d++) {
			int count = 1;
			for (int sign = -1; sign <= 1; sign += 2) {
				int r = row + sign * directions[d][0];
				int c = col + sign * directions[d][1];
				while (r >= 0 && r < ROWS && c >= 0 && c < COLS && b[r * COLS + c] == b[cell]) {
					count++;
					r += sign * directions[d][0];
					c += sign * directions[d][1];
				}
			}
			if (count >= 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The open-line count for side (disc value 1 or 2): its lines free of the other side, less the
	 * other side's, each by the number of discs in it.
	 */
	static int evaluate(byte[] b, byte side) {
		int score = 0;
		for (int i = 0; i < lines.length; i++) {
			int own = 0;
			int other = 0;
			for (int k = 0; k < 4; k++) {
				byte v = b[lines[i][0] + k * lines[i][1]];
				if (v == side) {
					own++;
				}
				else if (v != 0) {
					other++;
				}
			}
			if (other == 0) {
				score += lineWeights[own];
			}
			else if (own == 0) {
				score -= lineWeights[other];
			}
		}
		return score;
	}

	/**
	 * The worth for side of dropping a disc in col, looking depth plies ahead in all, within the
	 * window alpha..beta; -INF for a full column. A quicker win is worth more.
	 */
	static int value(byte[] b, int col, byte side, int depth, int alpha, int beta) {
		int cell = dropCell(b, col);
		if (cell < 0) {
			return -INF;
		}
		b[cell] = side;
		int v;
		if (isWin(b, cell)) {
			v = WIN + depth;
		}
		else if (depth <= 1) {
			v = evaluate(b, side);
		}
		else {
			v = -search(b, (byte) (3 - side), depth - 1, -beta, -alpha);
		}
		b[cell] = 0;
		return v;
	}

	/**
	 * Alpha-beta search for the side to move; 0 when the board is full.
	 */
	static int search(byte[] b, byte side, int depth, int alpha, int beta) {
		int best = -INF;
		for (int i = 0; i < COLS && alpha < beta; i++) {
			int v = value(b, columnOrder[i], side, depth, alpha, beta);
			if (v > best) {
				best = v;
			}
			if (v > alpha) {
				alpha = v;
			}
		}
		return best == -INF ? 0 : best;
	}

	public void paint(Graphics g) {
		int width = GameConfig.viewWidth;
		int height = GameConfig.viewHeight;
		g.setClip(0, 0, width, height);
		g.setColor(0x91A1D0);
		g.fillRect(0, 0, width + 1, height + 1);
		if (showBackground && GameConfig.backgroundImage != null) {
			g.drawImage(GameConfig.backgroundImage, GameConfig.screenCenterX, 0, Graphics.TOP | Graphics.HCENTER);
		}

		if (board == null) {
			GameConfig.introFont.drawString(g, texts[52], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			GameConfig.shopFont.drawString(g, texts[52], width / 2 - 1, height / 2 - 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		else {
			drawBoard(g);
			if (currentState != 12 && currentState != 15) {
				drawTurn(g);
			}
		}

		if (TextBubble.instance.active || !TextBubble.instance.isAvatarHidden()) {
			TextBubble.instance.render(g);
		}
	}

	/**
	 * The side to move, below the board, with a disc of its colour.
	 */
	private void drawTurn(Graphics g) {
		String label;
		if (gameMode == 0) {
			label = texts[95 + currentSide];
		}
		else {
			label = texts[23 + currentSide];
		}
		int lineHeight = GameConfig.creditsFont.lineHeight;
		int rectY = boardBottom + ((GameConfig.viewHeight - boardBottom - lineHeight) >> 1);
		int rectWidth = GameConfig.creditsFont.stringWidth(label + "W") + lineHeight;
		int rectX = GameConfig.screenCenterX - rectWidth / 2;
		Utils.drawBevelBox(g, rectX, rectY, rectWidth, lineHeight);
		g.setColor(discColours[currentSide]);
		g.fillArc(rectX + 2, rectY + 2, lineHeight - 4, lineHeight - 4, 0, 360);
		GameConfig.creditsFont.drawString(g, label, rectX + lineHeight + (rectWidth - lineHeight) / 2, rectY,
			Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * The frame with its holes and discs, a dot on the last disc, and in the player's turn the
	 * disc about to drop above the chosen column (only its outline over a full column).
	 */
	private void drawBoard(Graphics g) {
		g.setColor(0x1E40B0);
		g.fillRect(boardLeft - 2, boardTop - 2, COLS * cell + 4, ROWS * cell + 4);
		for (int i = 0; i < board.length; i++) {
			int x = boardLeft + (i % COLS) * cell;
			int y = boardBottom - (i / COLS + 1) * cell;
			g.setColor(board[i] == 0 ? 0xDDE6F5 : discColours[board[i] - 1]);
			g.fillArc(x + 2, y + 2, cell - 4, cell - 4, 0, 360);
			if (i == lastCell) {
				g.setColor(0xFFFFFF);
				g.fillRect(x + cell / 2 - 2, y + cell / 2 - 2, 4, 4);
			}
		}
		if (currentState == 6) {
			int x = boardLeft + cursorCol * cell + 2;
			int y = boardTop - cell - 2;
			g.setColor(discColours[currentSide]);
			if (dropCell(board, cursorCol) >= 0) {
				g.fillArc(x, y, cell - 4, cell - 4, 0, 360);
			}
			else {
				g.drawArc(x, y, cell - 4, cell - 4, 0, 360);
			}
		}
	}
}
