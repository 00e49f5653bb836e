/*
 * Runs an 8x8 checkers game as a numbered state machine. update() advances it, and handleKey() and
 * paint() read and change the same fields. update() asks for a state through requestState() and then
 * runs changeState() for that state's entry actions. Its own switch then chooses the next state:
 * setup, turn, move, game-over check, side switch or briefing. Moves are ints made by movesFrom()
 * and listMoves() and applied to board copies by applyMove(). The computer's move comes from an
 * alpha-beta search whose stack lives in static arrays and advances one step per update. A
 * snapshot of the game can be written to a byte array in GameConfig.saveSlots and read back later.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsScreen implements GameScreen {

	/**
	 * Shared string table. Every texts[n] below is an entry of GameConfig.labels.
	 */
	private static String[] texts = GameConfig.labels;

	/**
	 * Cleared by loadAssets() when the image is missing or only one pixel tall. Drawing then falls
	 * back to plain fills.
	 */
	private boolean showBackground = true;
	private boolean hasBoardImage = true;
	private boolean compactBoard = false;//If true, cursor and targets are drawn as rectangles instead of images
	private boolean showCoordinates = false;//If true shows coordinates on the side of the board

	//Checkers Detail
	private int cellWidth = 20;
	private int cellHeight = 20;
	/**
	 * Shifts pieces, markers and the cursor inside each square of the board image. loadAssets()
	 * sets both offsets to zero when the board is drawn from rectangles instead.
	 */
	private int cellOffsetX = 4;
	private int cellOffsetY = 2;
	/**
	 * How far drawPiece() lifts the king image above the bottom edge of its piece.
	 */
	private int kingOffsetY = 7;

	/**
	 * labelFor() indexes this with message codes 0 and up. The turn label in paint() uses entries
	 * 7 and 8 in one-player games.
	 */
	private static final String[] messageTexts = {
			texts[93], texts[94], texts[51], "wins!",
			"draw!", texts[92], "", texts[95],
			texts[96], texts[98], texts[101], texts[102], texts[103]};

	//Fonts
	private Font coordFont;
	private Font boldFont;
	private Font smallFont;

	//Images
	public Image boardImage;
	public Image highlightImage;
	public Image moveImage;
	public Image blackPieceImage;
	public Image whitePieceImage;
	public Image kingImage;
	public Image availableImage;

	/**
	 * Moves one step through animOffsets every 50 ms in update(). drawMoveMarkers() uses the
	 * current offset to pick a frame of the available-piece image.
	 */
	private int animFrame;
	private int availableHeight;

	private int[] animOffsets = { 0, 1, 2, 3, 4, 3, 2, 1, 0 };

	/**
	 * Total time on this screen. paint() uses it for the 800 ms blink of the compact cursor.
	 */
	private long elapsedMillis;
	private long lastTickTime;
	/**
	 * While positive, update() and paint() both return early, so the game pauses for that long.
	 */
	private long delayTimer;
	/**
	 * Counts time during a search. Every 500 ms it raises redrawPending, which paint() clears.
	 */
	private long redrawTimer;
	private long frameTimer;
	private boolean redrawPending;

	//Gameplay variables
	public byte player1Side;
	public byte player2Side;
	private byte currentSide;//which side is making the turn
	private String player1Name;
	private String player2Name;

	/**
	 * Selection takes two steps: first a piece, then one of its target squares. State 6 in
	 * update() acts only when both flags are set.
	 */
	public boolean pieceSelected;
	public boolean targetSelected;

	public byte selectedCol;
	public byte selectedRow;
	public byte targetCol;
	public byte targetRow;
	public byte cursorRow;
	public byte cursorCol;

	private int[] legalMoves;//The encoded moves for current player turn
	/**
	 * Index into legalMoves of the move to play. States 3, 5, 8 and 10 all read
	 * legalMoves[moveIndex].
	 */
	private int moveIndex;
	/**
	 * The last move played. In state 1 its destination square limits a continued jump to the piece
	 * that landed there.
	 */
	private int currentMove;

	/**
	 * What the markers show. Before a selection this is every movable piece; after one, it is the
	 * moves of the selected piece from movesFrom(). It can differ from legalMoves.
	 */
	private int[] displayMoves;
	private boolean showMoves;

	private boolean singleOption;// if there is only one move and the player needs to confirm it
	/**
	 * Index of the human's first move. chooseOpeningReply() uses it to pick the computer's reply.
	 */
	private int firstMoveIndex;
	/**
	 * Set by the first two moves of the game, whoever plays them. While either is false, state 7
	 * takes the computer's move from pickOpeningMove() or chooseOpeningReply() instead of searching.
	 */
	private boolean firstMoveMade;
	private boolean secondMoveMade;

	public byte[][] board;
	/**
	 * Toggled together with each board flip in two-player games. drawPiece() swaps the two piece
	 * images when it is 1.
	 */
	public static byte orientation;

	/**
	 * Pixel box of the board, set in loadAssets(). Every square position is boardLeft plus column
	 * times cellWidth, and boardTop plus row times cellHeight.
	 */
	private int boardLeft;
	private int boardTop;
	private int boardBottom;

	//How many men and kings are left
	private byte p2Pieces;
	/**
	 * Piece counts that applyMove() changes only for moves actually played, when updateCount is
	 * true. changeState() sets them to 12 men and 0 kings at a new one-player game.
	 */
	private byte p2Kings;
	private byte p1Pieces;
	private byte p1Kings;

	/**
	 * Search depth per variant. Variant 0 searches 1 ply, variant 1 searches 3, variant 2 searches
	 * 4.
	 */
	private static final int[] depthLevels = { 1, 3, 4 };

	private int searchDepth;
	/**
	 * True when searchDepth is odd. It is saved with the game; searchStep() signs a leaf by the
	 * parity of the leaf's own level instead, as a game-ending move makes a shallower leaf.
	 */
	private boolean maximizing;
	private boolean searching;

	/**
	 * returnState is where state 20 continues after its bubble has gone. savedState is filled only
	 * by restoreState().
	 */
	private byte returnState;
	private byte savedState;
	/**
	 * Set by requestState(). When it differs from currentState, the next update() runs changeState()
	 * with it.
	 */
	private byte nextState;
	private byte currentState;

	//States in which the game is saved
	private static final byte[] saveStates = { 1, 6, 7, 3, 2, 12, 8, 9, 11 };

	/**
	 * One-player games use gameMode 0 and two-player games use 1. During the setup menu the value
	 * ranges over 0 to 3.
	 */
	public byte gameMode;
	public byte variant;
	public byte firstPlayer;
	public boolean loadSaved;

	private GameCanvas owner;
	private boolean flashing;
	/**
	 * Lines drawn by ByteUtil.drawTextLines while flashing is true.
	 */
	private String[] overlayLines;
	private long flashTimer;
	/**
	 * Codes that labelFor() turns into text. -1 and -2 are the player names, -3 is empty, and 0 or
	 * more index messageTexts.
	 */
	private int[] messageCodes;
	private String[] messageLines;
	private boolean messageShown;
	/**
	 * State that update() requests once a key clears messageShown in state 11.
	 */
	private byte messageNextState;

	/**
	 * Progress through the three steps of the setup menu: mode, then variant, then first player.
	 */
	private static boolean modeChosen;
	private static boolean variantChosen;
	private static boolean readyToStart;

	/**
	 * Pixel centres of the from and to squares of the current move, computed in states 3 and 10.
	 */
	private int moveFromX;
	private int moveFromY;
	private int moveToX;
	private int moveToY;
	private boolean continuingJump = false;

	//Incremental alpha-beta search state
	private static byte searchPhase;// 0=expand, 1=next child, 2=reflect, 3=back
	/**
	 * Search stack for searchStep(). Every array below is indexed by searchLevel and is sized
	 * searchDepth+1 in startSearch().
	 */
	private static boolean searchFinished;
	private static int searchLevel;
	private static int bestMoveIndex;
	private static boolean terminalReached;
	/**
	 * Board position at each level. Level 0 is a copy of the live board.
	 */
	private static byte[][][] boardHistory;
	/**
	 * Child move sequences of each level, made by expandMoves().
	 */
	private static int[][][] moveHistory;
	private static boolean[] colorHistory;
	/**
	 * The root's maximizing flag, copied unchanged to every level. Where it equals colorHistory,
	 * a level takes the larger child value.
	 */
	private static boolean[] maximizingHistory;
	/**
	 * The alpha-beta window, copied down from the parent when a child level is entered.
	 */
	private static int[][] windowHistory;//(alpha,beta)
	/**
	 * Best value found so far at each level. Integer.MIN_VALUE means none yet.
	 */
	private static int[] valueHistory;
	/**
	 * Next child to try (childIndexHistory) and the number of children (childCountHistory).
	 */
	private static int[] childIndexHistory;
	private static int[] childCountHistory;
	private int[] searchResult;

	/**
	 * Set by countTreeDepth() and used to size flatTree: leaf count and deepest level.
	 */
	private int treeLeaves;
	private int treeDepth;
	private int maxTreeDepth;
	/**
	 * Next free row in flatTree for each depth, advanced by fillTree().
	 */
	private int[] depthCounters;//Storage for flattening the tree
	/**
	 * One row per capture sequence. Column d holds the packed square reached after d jumps; 0
	 * marks an unused column.
	 */
	private int[][] flatTree;//The flattened tree
	/**
	 * For each root sequence from expandMoves(), the index of the move in the root move list it
	 * starts from.
	 */
	private int[] moveOrigins;

	private boolean animating = false;

	/**
	 * Labels for the setup menu. Row 0 holds the four start choices, row 1 the variants named in
	 * the briefing, row 2 the two default player names.
	 */
	private static final String[][] menuLabels = {
		{ "New 1P Game", "Load 1P Game", "New 2P Game", "Load 2P Game" },
		{ texts[11], texts[12], texts[13] },
		{ texts[23], texts[24] } };

	private final byte stateSetup;
	private final byte stateIdle;
	private final byte statePlay;
	private final byte stateBusy;
	private final byte stateDone;

	public String[] goalTexts;

	/**
	 * Indexed by GameConfig.levelNumber. Rows with goal type 0 have no third entry, so
	 * changeState() reads goalValue only for the other types.
	 */
	private byte[][] levelData;

	//Level goal settings
	private byte goalType;
	private byte goalValue;

	private boolean goalReached;
	private boolean goalTriggered;

	private int turnCaptures;
	/**
	 * Recounted from board by countPieces() before goals are checked.
	 */
	private int p2KingsOnBoard;
	private int p1KingsOnBoard;
	private int p2MenOnBoard;
	private int p1MenOnBoard;
	/**
	 * Promotion counts, raised in applyMove(). p2Promotions rises only while currentSide is 0.
	 */
	private int p1Promotions;
	private int p2Promotions;

	/**
	 * While true, changeState() saves before every state change. It is cleared once a finished
	 * game's save slot is emptied.
	 */
	private boolean needsSave;
	/**
	 * Last menu given to setMenu(). reset() reinstalls it when the game continues.
	 */
	private CommandSpec commandSpec;
	private boolean showLabel;
	/**
	 * Screen rectangles {x, y, width, height} of the 64 squares. Index is row*8+col.
	 */
	private int[][] squareRects;

	/**
	 * pickOpeningMove() turns a random value into an index by finding that value in this array.
	 */
	private static final byte[] openingMoveOrder = { 7, 2, 5, 3, 1, 4, 6 };
	/**
	 * Row 6-firstMoveIndex is filtered by chooseOpeningReply(). Variant 2 keeps columns holding 9,
	 * variant 0 keeps columns holding 0, variant 1 keeps all seven.
	 */
	private static final byte[][] replyMask = {
			{ 0, 0, 9, 0, 0, 9, 0 }, { 0, 9, 9, 0, 0, 0, 0 },
			{ 0, 9, 0, 0, 9, 9, 0 }, { 9, 9, 9, 0, 0, 0, 0 },
			{ 0, 9, 9, 9, 9, 0, 0 }, { 0, 0, 9, 0, 0, 9, 0 },
			{ 0, 0, 0, 0, 0, 0, 9 } };
	/**
	 * Per-square bonus that evaluateBoard() adds to each man of value 2. blackScoreTable serves
	 * value 1, and kingScoreTable is doubled for kings.
	 */
	public static final byte[][] whiteScoreTable=
	{
		{0,5,0,5,0,5,0,5},{4,0,3,0,3,0,3,0},
		{0,3,0,2,0,2,0,4},{4,0,3,0,2,0,3,0},
		{0,3,0,3,0,3,0,5},{5,0,4,0,4,0,4,0},
		{0,2,0,2,0,2,0,5},{8,0,8,0,8,0,8,0}
	};
	public static final byte[][] blackScoreTable=
	{
		{0,8,0,8,0,8,0,8},{2,0,2,0,2,0,5,0},
		{0,5,0,4,0,4,0,4},{3,0,3,0,3,0,5,0},
		{0,4,0,3,0,2,0,3},{3,0,2,0,2,0,4,0},
		{0,4,0,3,0,3,0,3},{5,0,5,0,5,0,5,0}
	};
	public static final byte[][] kingScoreTable=
	{
		{0,2,0,3,0,3,0,1},{2,0,4,0,4,0,4,0},
		{0,5,0,5,0,5,0,3},{3,0,4,0,5,0,4,0},
		{0,4,0,5,0,4,0,3},{3,0,5,0,5,0,5,0},
		{0,4,0,4,0,4,0,2},{1,0,3,0,3,0,2,0}
	};

	private boolean showTitle;
	private boolean showTips;
	private boolean enableSounds;
	private boolean enableMusic;
	private boolean enableHints;
	private boolean enableAnimations;
	private boolean enableShadows;

	/**
	 * When set, resetBoard() uses customBoard and customSide instead of the standard start
	 * position.
	 */
	private boolean useCustomBoard;
	private byte customSide;

	private static final byte[][] sampleBoardA={
		{0,0,0,3,0,0,0,2},{0,0,0,0,1,0,0,0},{0,2,0,0,0,0,0,1},
		{0,0,0,0,0,0,0,0},{0,2,0,0,0,0,0,0},{1,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,4},{1,0,1,0,1,0,0,0}};

	/**
	 * Square values on every board: 0 is empty, 2 and 4 belong to player 1 (man, king), 1 and 3 to
	 * player 2. flipBoard(), isPlayer1Piece(), isManPiece() and evaluateBoard() compare these
	 * numbers as literals, so changing the fields does not change those methods.
	 */
	public static byte PLAYER1_MAN =2;
	public static byte PLAYER2_MAN =1;
	public static byte PLAYER1_KING=4;
	public static byte PLAYER2_KING=3;

	private static final byte[][] testBoard={
		{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},
		{0,0,0,0,PLAYER1_MAN,0,0,0},{0,0,0,PLAYER2_MAN,0,0,0,0},{0,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}
	};
	private static final byte[][] sampleBoardB={
		{0,PLAYER1_MAN,0,0,0,PLAYER1_MAN,0,PLAYER1_MAN},{PLAYER1_MAN,0,0,0,PLAYER1_MAN,0,0,0},
		{0,PLAYER1_MAN,0,PLAYER1_MAN,0,PLAYER1_MAN,0,PLAYER1_MAN},{PLAYER1_MAN,0,PLAYER2_MAN,0,PLAYER1_MAN,0,0,0},
		{0,PLAYER2_MAN,0,0,0,PLAYER2_MAN,0,PLAYER1_MAN},{PLAYER2_MAN,0,PLAYER2_MAN,0,PLAYER2_MAN,0,PLAYER2_MAN,0},
		{0,0,0,PLAYER2_MAN,0,0,0,PLAYER2_MAN},{PLAYER2_MAN,0,PLAYER2_MAN,0,0,0,PLAYER2_MAN,0}};

	private static final byte[][] sampleBoardC={
		{0,0,0,PLAYER1_MAN,0,0,0,0},{PLAYER1_MAN,0,PLAYER1_MAN,0,PLAYER1_MAN,0,PLAYER1_MAN,0},
		{0,PLAYER2_MAN,0,PLAYER1_MAN,0,0,0,0},{PLAYER2_MAN,0,0,0,PLAYER2_MAN,0,PLAYER1_MAN,0},
		{0,PLAYER2_MAN,0,PLAYER2_MAN,0,PLAYER2_MAN,0,0},{0,0,0,0,0,0,PLAYER2_MAN,0},
		{0,PLAYER2_MAN,0,PLAYER2_MAN,0,PLAYER2_MAN,0,0},{0,0,0,0,0,0,0,0}};

	private static final byte[][] sampleBoardD={
		{0,PLAYER2_KING,0,PLAYER1_MAN,0,0,0,0},{0,0,0,0,0,0,0,0},
		{0,PLAYER2_MAN,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},
		{0,0,0,PLAYER2_MAN,0,0,0,0},{0,0,0,0,0,0,0,0},
		{0,0,0,PLAYER2_MAN,0,PLAYER2_MAN,0,PLAYER1_MAN},
		{0,0,PLAYER1_KING,0,0,0,0,0}
	};

	private static final byte[][] customBoard=testBoard;

	/**
	 * The state ids 0 to 4 are stored here, but the state machine uses literal numbers instead.
	 * levelData holds one row per level.
	 */
	public OptionsScreen(GameCanvas owner){
		stateSetup=0;
		stateIdle=1;
		statePlay=2;
		stateBusy=3;
		stateDone=4;
		goalTexts=new String[]{texts[109],texts[110],texts[111],texts[112],texts[113]};
		//Per level: goal type, variant, goal value
		levelData=
			new byte[][]{
				new byte[]{0,0},
				new byte[]{1,0,3},
				new byte[]{2,0,1},
				new byte[]{3,0,2},
				new byte[]{4,0,4},
				new byte[]{0,1},
				new byte[]{1,1,2},
				new byte[]{2,1,1},
				new byte[]{3,1,2},
				new byte[]{4,1,5},
				new byte[]{0,2},
				new byte[]{1,2,2},
				new byte[]{2,2,1},
				new byte[]{3,2,2},
				new byte[]{4,2,6}
		};

		showTitle = false;
		showTips = false;
		enableSounds = true;
		enableMusic = true;
		enableHints = true;
		enableAnimations = true;
		enableShadows = true;
		useCustomBoard = false;
		customSide = 0;
		this.owner = owner;
	}

	/**
	 * Runs when the screen is entered. If GameConfig.gamePaused is set (key 10 in handleKey() sets
	 * it), the running game is kept and only commandSpec is reinstalled. Otherwise every field
	 * returns to its start value and the state machine restarts.
	 */
	public void reset(){
		GameConfig.pausedGameState = GameConfig.requestedState;
		GameConfig.newGoalReached=false;
		TextBubble.instance.active = false;
		if (TextBubble.instance.avatar != null) {
			TextBubble.instance.avatarX =
				Viewport.width + TextBubble.instance.avatar.getWidth();
		}

		if (GameConfig.gamePaused){
			setMenu(commandSpec);
		}
		else{
			setMenu(GameConfig.noKeysEntry);

			needsSave=true;

			showBackground = true;
			hasBoardImage = true;
			compactBoard = false;
			showCoordinates = false;

			cellWidth=20;
			cellHeight=20;
			cellOffsetX =4;
			cellOffsetY =2;
			kingOffsetY=7;

			ByteUtil.setViewport(this.getScreenWidth(), this.getScreenHeight());

			// No state uses -50, so the first update() sees it differ from the requested -5 and
			// enters the loading chain -5, -4, -1.
			currentState=-50;
			requestState((byte) -5);

			gameMode = GameConfig.playerMode;
			variant = GameConfig.difficulty;
			firstPlayer = GameConfig.firstPlayer;

			loadSaved = GameConfig.resumeSaved;
			readyToStart = true;
			modeChosen =false;
			variantChosen =false;

			p2Promotions=0;
			p1Promotions=0;
			goalTriggered=false;
			p2KingsOnBoard=0;
			p1KingsOnBoard=0;
			p2MenOnBoard=0;
			p1MenOnBoard=0;

			// With GameConfig.tourMode set, the game is forced to one-player with the human
			// first, and saves go to saveSlots slot 7. Otherwise a game saves to slot 0 (one player)
			// or 1 (two players), which the hub's restart empties.
			if(GameConfig.tourMode){
				gameMode=0;
				firstPlayer=0;
				GameConfig.gameSlot=7;
			}
			else{
				GameConfig.gameSlot = gameMode;
			}

			elapsedMillis=0;
			// Resetting lastTickTime keeps the first update() from adding time spent away from
			// this screen to the timers.
			lastTickTime=System.currentTimeMillis();
			redrawTimer=0;
			delayTimer=0;
			redrawPending=false;
			GameConfig.repaintWanted = true;

			singleOption = false;
			targetSelected = false;
			pieceSelected = false;

			legalMoves = null;
			moveIndex = 0;
			currentMove = 0;

			displayMoves = null;
			showMoves = false;
			board = null;
			orientation = 0;
			maximizing = false;
			searching = false;
			animating = false;
			continuingJump = false;
			turnCaptures = 0;
			firstMoveIndex = 0;
			firstMoveMade = false;
			secondMoveMade = false;
			flashing = false;
			overlayLines = null;
			flashTimer = 0;
			messageShown = false;
			messageLines = null;

			player1Name = texts[23];
			player2Name = texts[24];
			currentSide = 0;
		}
	}

	/**
	 * Loads fonts and images and fixes the board layout. It must run before paint() draws the
	 * board; update() calls it in state -4.
	 */
	public void loadAssets(){
		coordFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		boldFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
		smallFont=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);

		if(showBackground){
			if(GameConfig.tourMode){
				GameConfig.backgroundImage = Utils.loadImage(
					"/"+GameConfig.backgroundFiles[GameConfig.levelNumber]);
			}
			else{
				GameConfig.backgroundImage = Utils.loadImage(
					"/"+GameConfig.backgroundFiles[8]);
			}

			// A missing background, or one only one pixel tall, turns the background off.
			if(GameConfig.backgroundImage==null || GameConfig.backgroundImage.getHeight()==1){
				showBackground=false;
			}
		}

		if(GameConfig.tourMode){
			TextBubble.instance.setAvatar(Utils.loadImage(
				"/Char"+GameConfig.stageAvatars[GameConfig.levelNumber]+".png"));
		}
		else{
			TextBubble.instance.setAvatar(Utils.loadImage("/Char3.png"));
		}

		if(hasBoardImage){
			boardImage = Utils.loadImage("/Checkers_Board.png");
			//No board image: draw plain squares
			if(boardImage==null || boardImage.getHeight()==1){
				hasBoardImage = false;
			}
		}

		//Board constants
		if(hasBoardImage){
			boardLeft=(this.getScreenWidth()-boardImage.getWidth())>>1;
			boardTop=(this.getScreenHeight()-boardImage.getHeight())>>1;
			boardBottom=boardTop+boardImage.getHeight();
		}
		else{
			cellOffsetX = 0;
			cellOffsetY = 0;
			// Without a board image the board is eight cells square. With 20-pixel cells on a
			// 176-pixel-wide screen it is 160 wide, so boardLeft is (176-160)>>1 = 8.
			boardLeft=(this.getScreenWidth()-(cellWidth<<3))>>1;
			boardTop=(this.getScreenHeight()-(cellHeight<<3))>>1;
			boardBottom=boardTop+(8*cellHeight);
		}

		if(!compactBoard){
			highlightImage = Utils.loadImage("/Checkers_Highlight.png");
			moveImage = Utils.loadImage("/Checkers_Move.png");
		}

		blackPieceImage = Utils.loadImage("/Checkers_PieceBlack.png");
		whitePieceImage = Utils.loadImage("/Checkers_PieceWhite.png");

		kingImage = Utils.loadImage("/Checkers_King.png");

		availableImage = Utils.loadImage("/Checkers_Available.png");
		availableHeight = availableImage.getHeight();

		//Check if there is enough space below the board to show the turn label
		int spareHeight=GameConfig.viewHeight - boardBottom;
		int lineHeight = GameConfig.creditsFont.lineHeight;

		if(spareHeight>lineHeight){
			showLabel=true;
		}
		else if(spareHeight*2+2>lineHeight){
			boardTop-=spareHeight;
			boardBottom-=spareHeight;
			showLabel=true;
		}
		else{
			showLabel=false;
		}

		//Convert board coordinates into rectangle regions
		buildSquareGrid();
	}

	/**
	 * Drops the image references, including the shared background. loadAssets() must run again
	 * before the board can be drawn.
	 */
	public void releaseAssets(){
		if(availableImage != null){
			availableImage=null;
		}

		if(kingImage != null){
			kingImage=null;
		}

		if(whitePieceImage != null){
			whitePieceImage=null;
		}

		if(blackPieceImage != null){
			blackPieceImage=null;
		}

		if(moveImage != null){
			moveImage=null;
		}

		if(highlightImage != null){
			highlightImage=null;
		}

		if(boardImage != null){
			boardImage=null;
		}

		GameConfig.backgroundImage = null;
	}

	/**
	 * Takes a snapshot only while currentState is in saveStates. changeState() calls this before
	 * switching, so the snapshot shows the state being left. One-player games save to the slot
	 * named by GameConfig.gameSlot, two-player games to slot 1.
	 */
	public void saveGame(){
		boolean inSaveState=false;
		for(int i=0;i<saveStates.length;i++){
			if(currentState==saveStates[i]){
				inSaveState=true;
			}
		}
		if(inSaveState){
			if(isOnePlayer()){
				GameConfig.saveSlots[GameConfig.gameSlot] = serializeState();
			}
			else{
				GameConfig.saveSlots[1] = serializeState();
			}
		}
	}

	/**
	 * The write order here is the save format. restoreState() reads the same fields in the same
	 * order, so a new field must go at the same place in both. Any exception is swallowed and null
	 * is returned.
	 */
	public byte[] serializeState(){
		byte[] result=null;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			dos.writeByte(GameConfig.levelNumber);
			dos.writeByte(p1Promotions);
			dos.writeByte(p2Promotions);
			dos.writeByte(turnCaptures);
			dos.writeByte(nextState);
			dos.writeByte(currentState);
			dos.writeByte(ByteUtil.packPair(player1Side, player2Side));
			dos.writeByte(currentSide);
			dos.writeByte(ByteUtil.packPair(gameMode,variant));
			dos.writeByte(firstPlayer);
			dos.writeByte(orientation);
			dos.writeInt(searchDepth);

			dos.writeByte(ByteUtil.packPair(selectedCol,selectedRow));
			dos.writeByte(ByteUtil.packPair(targetCol, targetRow));
			dos.writeByte(ByteUtil.packPair(cursorRow, cursorCol));

			// Twelve flags go into one int. restoreState() unpacks them by position, so this array
			// order must not change.
			dos.writeInt(ByteUtil.packFlags(
				new boolean[]{pieceSelected,targetSelected,showMoves,singleOption,
				firstMoveMade,secondMoveMade,maximizing,searching,
				flashing,continuingJump,animating,messageShown}));

			ByteUtil.writeIntArray(dos,legalMoves);
			ByteUtil.writeIntArray(dos,displayMoves);
			dos.writeInt(moveIndex);
			dos.writeInt(currentMove);
			dos.writeInt(firstMoveIndex);
			ByteUtil.writeIntArray(dos, messageCodes);
			dos.writeByte(messageNextState);
			dos.writeShort(moveFromX);
			dos.writeShort(moveFromY);
			dos.writeShort(moveToX);
			dos.writeShort(moveToY);
			// The board is stored as eight ints, one per row; packBoard() gives the layout.
			ByteUtil.writeIntArray(dos, packBoard(board));

			ByteUtil.writeString(dos, player1Name);
			ByteUtil.writeString(dos, player2Name);

			dos.flush();
			result=baos.toByteArray();
			dos.close();
		}
		catch(Exception e){
		}

		return result;
	}

	/**
	 * Reads the layout written by serializeState(). The saved nextState goes to returnState, and
	 * the game is sent to briefing state 20, which continues there once the bubble has gone. A
	 * read error stops the restore part-way and leaves the remaining fields as they were.
	 */
	public void restoreState(byte[] data){
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis=new DataInputStream(bais);
			GameConfig.levelNumber = dis.readByte();
			p1Promotions = dis.readByte();
			p2Promotions = dis.readByte();
			turnCaptures = dis.readByte();
			returnState = dis.readByte();
			savedState = dis.readByte();
			requestState((byte) 20);
			byte[] sideIds=ByteUtil.unpackPair(dis.readByte());
			player1Side=sideIds[0];
			player2Side=sideIds[1];
			currentSide=dis.readByte();
			byte[] values =ByteUtil.unpackPair(dis.readByte());
			gameMode=values[0];
			variant=values[1];
			firstPlayer=dis.readByte();
			orientation=dis.readByte();
			// The loaded choices are copied back into GameConfig so a later reset() uses them.
			GameConfig.playerMode =gameMode;
			GameConfig.difficulty =variant;
			GameConfig.firstPlayer =firstPlayer;

			searchDepth=dis.readInt();
			values=ByteUtil.unpackPair(dis.readByte());
			selectedCol=values[0];
			selectedRow=values[1];
			values=ByteUtil.unpackPair(dis.readByte());
			targetCol=values[0];
			targetRow=values[1];
			values=ByteUtil.unpackPair(dis.readByte());
			cursorRow=values[0];
			cursorCol=values[1];

			boolean[] flags=ByteUtil.unpackFlags(dis.readInt());
			pieceSelected=flags[0];
			targetSelected=flags[1];
			showMoves=flags[2];
			singleOption=flags[3];
			firstMoveMade=flags[4];
			secondMoveMade=flags[5];
			maximizing=flags[6];
			searching=flags[7];
			flashing=flags[8];
			continuingJump=flags[9];
			animating=flags[10];
			messageShown=flags[11];

			legalMoves=ByteUtil.readIntArray(dis);
			displayMoves=ByteUtil.readIntArray(dis);
			moveIndex=dis.readInt();
			currentMove=dis.readInt();
			firstMoveIndex=dis.readInt();
			messageCodes=ByteUtil.readIntArray(dis);

			// Message lines are rebuilt from the codes by wrapping with smallFont, rather than
			// stored.
			if(messageCodes!=null){
				messageLines=wrapLines(messageCodes,ByteUtil.lineWidth);
			}

			messageNextState=dis.readByte();

			moveFromX=dis.readShort();
			moveFromY=dis.readShort();
			moveToX=dis.readShort();
			moveToY=dis.readShort();

			board=unpackBoard(ByteUtil.readIntArray(dis));

			player1Name=ByteUtil.readString(dis);
			player2Name=ByteUtil.readString(dis);
			dis.close();
		}
		catch(Exception e){}
	}

	//The state change takes effect on the next update
	public void requestState(byte state){
		this.nextState=state;
	}

	/**
	 * Runs the entry actions of a state once, when update() sees nextState differ from
	 * currentState. update()'s own switch then runs the per-update actions of the same state in
	 * the same call. A requestState() made here takes effect on a later update.
	 */
	private void changeState(byte state){
		if(needsSave){
			saveGame();
		}

		currentState=state;

		switch (currentState){
		//Reset board
		case 0:
			// A one-player game takes its depth from depthLevels by variant. Variant 1 gives depth
			// 3, which is odd, so maximizing is true. A two-player game flips the new board and
			// sets orientation to 1.
			if(isOnePlayer()){
				resetBoard((byte) 0);

				p1Pieces = 12;
				p2Pieces = 12;

				p1Kings = 0;
				p2Kings = 0;

				searchDepth=depthLevels[variant];
				maximizing=((searchDepth%2)!=0);
			}
			else{
				resetBoard((byte) 0);
				board=flipBoard(board);
				orientation=1;
			}

			resetSelection(true);
			setMenu(GameConfig.noKeysEntry);
			break;
		//Get possible moves
		case 1:
		{
			// The low byte of currentMove is its destination. For 0x80002143 that is row 4, column
			// 3, the only square allowed to move while a jump continues.
			int row=currentMove>>4&0xF;
			int col=currentMove&0xF;
			if(isOnePlayer()){
				// In one-player games only side 0's moves are shown. The computer's list is built
				// for the search but not displayed.
				if(currentSide==0){
					if(continuingJump){
						legalMoves=movesFrom(board,row,col);
					}
					else{
						legalMoves=listMoves(board,isPlayer1Turn());
					}

					displayMoves=legalMoves;
					showMoves = true;
					resetSelection(false);
				}
				else{
					if(continuingJump){
						legalMoves=movesFrom(board,row,col);
					}
					else{
						legalMoves=listMoves(board,isPlayer2Turn());
					}
					showMoves = false;
				}
			}
			else{
				if(continuingJump){
					legalMoves=movesFrom(board,row,col);
				}
				else{
					legalMoves=listMoves(board,false);
				}

				displayMoves=legalMoves;
				showMoves = true;
				resetSelection(false);
			}

			// Cleared so the continued jump affects only this one rebuild of the list. State 8
			// sets it again if another jump follows.
			continuingJump=false;
			break;
		}
		case 3:
		{
			int move=legalMoves[moveIndex];
			decodeMove(move);
			int sq0Row=(move>>12)&0xF;
			int sq0Col=(move>>8)&0xF;
			int sq1Row=(move>>4)&0xF;
			int sq1Col=move&0xF;

			// Centre of each square in pixels. With boardLeft 8 and 20-pixel cells, column 3 gives
			// 8+60+10 = 78.
			moveFromX = boardLeft + (sq0Col * cellWidth) + (cellWidth >> 1);
			moveFromY = boardTop + (sq0Row * cellHeight) + (cellHeight >> 1);
			moveToX = boardLeft + (sq1Col * cellWidth) + (cellWidth >> 1);
			moveToY = boardTop + (sq1Row * cellHeight) + (cellHeight >> 1);

			animating=true;
			break;
		}
		case 5:
			// updateCount is true only when the mover is player1Side. Only then do the piece
			// counters change.
			board=applyMove(board,legalMoves[moveIndex],isCurrentSideTurn());
			break;

		case 6:
			// With exactly one legal move, singleOption lets key -1 play it without choosing
			// squares.
			if(legalMoves!=null&&legalMoves.length==1){
				singleOption = true;
			}
			updateSelectMenu();
			break;
		//Computer turn
		case 7:
			// Order of choice for the computer's move. Its first move of the game comes from
			// pickOpeningMove(). Its reply to a human first move comes from chooseOpeningReply(). A
			// single legal move is taken as it is. Only after that does a search start.
			if(firstMoveMade==false){
				moveIndex=pickOpeningMove(variant);
				firstMoveMade=true;
			}
			else if(secondMoveMade==false){
				moveIndex=chooseOpeningReply(variant,firstMoveIndex);
				secondMoveMade = true;
			}
			else if(legalMoves!=null&&legalMoves.length==1){
				moveIndex=0;
			}
			else{
				searching=true;
				GameConfig.computerThinking=true;
				redrawTimer=0;
				// The root uses player 1's pieces for both colour and maximizing flag, with the
				// widest window. Integer.MIN_VALUE+1 is used because negating it stays within int
				// range.
				startSearch(board,isPlayer2Turn(),isPlayer2Turn(),0,0,Integer.MIN_VALUE+1,Integer.MAX_VALUE);
			}

			if(searching){
				setMenu(GameConfig.noKeysEntry);
			}
			break;
		case 9:
		{
			// Code -1 makes labelFor() insert player1Name and -2 inserts player2Name. Code 5 shows
			// messageTexts[5] before the name.
			int value=(currentSide!=0)?-1:-2;

			//Give the player a short pause
			setDelay(500);
			// One-player games only pause 500 ms. Two-player games also show a full-screen
			// message, and state 11 continues to 10 after a key.
			if(isOnePlayer()){
				break;
			}
			showMessage(new int[]{5,value},(byte) 10);
			setMenu(GameConfig.okMenuEntry);
			break;
		}
		//Switch sides
		case 10:
			if (currentSide == player1Side){
				currentSide = player2Side;
			}
			else{
				currentSide = player1Side;
			}

			if(isOnePlayer()==false){
				// The two-player board is rotated every turn, so the side to move is always stored
				// as values 1 and 3 and listMoves(board,false) finds its moves. The last move's
				// squares are mirrored to match: row 2, column 1 becomes row 5, column 6.
				board=flipBoard(board);
				if(orientation==0){
					orientation=1;
				}
				else{
					orientation=0;
				}

				int move=legalMoves[moveIndex];
				int sq0Row=(move>>12)&0xF;
				int sq0Col=(move>>8)&0xF;
				int sq1Row=(move>>4)&0xF;
				int sq1Col=move&0xF;

				if(!isOnePlayer()){
					sq0Row=7-sq0Row;
					sq0Col=7-sq0Col;
					sq1Row=7-sq1Row;
					sq1Col=7-sq1Col;
				}

				moveFromX=boardLeft+sq0Col*cellWidth+(cellWidth>>1);
				moveFromY=boardTop+sq0Row*cellHeight+(cellHeight>>1);
				moveToX=boardLeft+sq1Col*cellWidth+(cellWidth>>1);
				moveToY=boardTop+sq1Row*cellHeight+(cellHeight>>1);
			}
			break;

		//Game over
		case 12:
		{
			String resultText;

			if(isOnePlayer()){
				if(currentSide==0){
					resultText=texts[97]+" "+texts[98];
				}
				else{
					resultText=texts[99]+" "+texts[100];
				}
			}
			else{
				if(currentSide==0){
					resultText=texts[102];
				}
				else{
					resultText=texts[103];
				}
			}

			countPieces();
			// With GameConfig.tourMode set, goalType and goalValue from levelData decide
			// goalReached, and goalText describes the shortfall.
			if(GameConfig.tourMode){
				boolean firstSide=(currentSide==0);

				goalReached=false;
				String goalText="";
				switch(goalType){
				case 0:
					if(firstSide){
						goalReached=true;
					}
					break;
				case 1:
					if(firstSide&&p2KingsOnBoard>=goalValue){
						goalReached=true;
						break;
					}
					goalText=Utils.replaceWith(Utils.replaceWith(
						texts[116],"%1",goalValue+""),"%2",
						p2KingsOnBoard+"");
					break;
				case 2:
					if(firstSide&&p2Promotions<=goalValue){
						goalReached=true;
						break;
					}
					goalText=Utils.replaceWith(Utils.replaceWith(
						texts[117],"%1",goalValue+""),"%2",
						p2Promotions+"");
					break;
				case 3:
					if(turnCaptures>=goalValue){
						goalReached=true;
						break;
					}
					goalText=Utils.replaceWith(
						texts[118],"%1",goalValue+"");
					break;
				case 4:
				{
					// Counts player 2 pieces missing from a full 12. Nine left gives 3, which
					// counts as reached only when side 0 ended the game and 3 <= goalValue.
					int removedCount=12-(p2KingsOnBoard+p2MenOnBoard);
					if(firstSide&&removedCount<=goalValue){
						goalReached=true;
						break;
					}
					goalText=Utils.replaceWith(
						Utils.replaceWith(
						texts[119],"%1",removedCount+""),"%2",
						goalValue+"");
					break;
				}
				default:
					break;
				}

				if(goalReached){
					TextBubble.instance.setText(texts[114]);
					GameConfig.pendingMusic = 3;
				}
				else{
					TextBubble.instance.setText(Utils.replaceWith(
						texts[115],"%1",goalText));
					GameConfig.pendingMusic = 4;
				}
			}
			else{
				TextBubble.instance.setText(resultText);
				if(gameMode==1){
					GameConfig.pendingMusic = 3;
				}
				else if(currentSide==0){
					GameConfig.pendingMusic = 3;
				}
				else{
					GameConfig.pendingMusic = 4;
				}
			}

			setMenu(GameConfig.okOnlyEntry);
			break;
		}
		case 15:
			setMenu(GameConfig.doneOnlyEntry);
			break;

		//Level briefing
		case 20:
			// With GameConfig.tourMode set, goalType and variant come from the levelData row
			// of GameConfig.levelNumber before the briefing text is built.
			if(GameConfig.tourMode){
				goalType=levelData[GameConfig.levelNumber][0];
				variant=levelData[GameConfig.levelNumber][1];

				if(goalType!=0){
					goalValue=levelData[GameConfig.levelNumber][2];
				}
			}

			if(loadSaved){
				if(GameConfig.tourMode){
					TextBubble.instance.setText(Utils.replaceWith(
						texts[105],"%1",describeLevel(GameConfig.levelNumber)));
				}
				else if(gameMode==0){
					TextBubble.instance.setText(
						Utils.replaceWith(texts[106],"%1",menuLabels[1][variant]));
				}
				else{
					TextBubble.instance.setText(texts[107]);
				}
			}
			else if(GameConfig.tourMode){
				TextBubble.instance.setText(texts[108]);
			}
			else if(gameMode==1){
				TextBubble.instance.setText(texts[89]);
			}
			else{
				TextBubble.instance.setText(texts[90]);
			}

			if(GameConfig.musicSetting>0){
				GameConfig.pendingMusic = 1;
			}

			setMenu(GameConfig.okOnlyEntry);
			break;
		default:
			break;
		}

		// State 11 gets the OK command in two-player games, after any menu set above.
		if(currentState==11 && gameMode==1){
			setMenu(GameConfig.okMenuEntry);
		}
	}

	/**
	 * Called once per frame. It advances the timers. Unless a delay or flash is running, it then
	 * checks level goals, applies a pending state change through changeState() and runs the
	 * current state's per-update action. That action usually asks for the next state, so most
	 * states last at least one update.
	 */
	public void update(){
		// Time since the previous call. Every timer here is advanced or counted down by it.
		long change = System.currentTimeMillis()-lastTickTime;

		lastTickTime = System.currentTimeMillis();
		elapsedMillis += change;

		if(searching){
			redrawTimer+=change;
			//Periodically redraw while the computer is thinking
			if(redrawTimer>500){
				redrawPending=true;
				GameConfig.repaintWanted = true;
				redrawTimer = 0;
			}
		}
		else{
			GameConfig.repaintWanted = true;
		}

		// A pending delay freezes the state machine, the animation and the goal checks until it
		// runs out.
		if(delayTimer>0){
			delayTimer-=change;
			return;
		}

		if(frameTimer>0){
			frameTimer-=change;
		}
		else{
			animFrame++;
			if(animFrame>=animOffsets.length){
				animFrame=0;
			}
			frameTimer=50;
		}

		// While an overlay flashes, nothing below runs until flashTimer reaches zero or
		// handleKey() ends the flash.
		if(flashing){
			flashTimer-=change;
			if(flashTimer<=0){
				flashing=!flashing;
			}
			return;
		}

		//Check if the level goal has been decided after every move
		if(GameConfig.tourMode && currentSide==0
			&& goalTriggered==false && board!=null){
			countPieces();
			switch(goalType){
			case 1:
				if((p2MenOnBoard+p2KingsOnBoard)<goalValue){
					goalTriggered=true;
				}
				break;
			case 2:
				if(p2Promotions>goalValue){
					goalTriggered=true;
				}
				break;
			case 3:
				if(turnCaptures>=goalValue){
					goalTriggered=true;
				}
				break;
			case 4:
				if(12-(p2MenOnBoard+p2KingsOnBoard)>goalValue){
					goalTriggered=true;
				}
				break;
			default:
				break;
			}

			if(goalTriggered){
				requestState((byte) 12);
			}
		}

		// Entry actions of a newly requested state run before the per-update switch below.
		if(currentState!=nextState){
			changeState(nextState);
		}

		switch(currentState){
		// States -5 and -4 form the loading chain. Assets load in -4, one update after the screen
		// is entered, and setup menu -1 follows.
		case -5:
			requestState((byte) -4);
			break;
		case -4:
			loadAssets();
			requestState((byte) -1);
			break;
		//Load a saved game
		case -3:
			// A one-player save comes from the slot named by GameConfig.gameSlot, a
			// two-player save from slot 1. restoreState() then requests state 20. An empty slot
			// goes back to -1 as a new game.
			if(gameMode == 0){
				if(GameConfig.saveSlots[GameConfig.gameSlot] == null){
					loadSaved=false;
					requestState((byte) -1);
					break;
				}
				restoreState(GameConfig.saveSlots[GameConfig.gameSlot]);
				break;
			}
			if(GameConfig.saveSlots[1] == null){
				loadSaved=false;
				requestState((byte) -1);
				break;
			}
			restoreState(GameConfig.saveSlots[1]);
			break;
		case -1:
			// After the setup menu, a load choice goes to -3. A new one-player game makes the
			// computer player1Side 1. firstPlayer 0 gives the first turn to side 0, the human,
			// with orientation 1.
			if(readyToStart){
				if(loadSaved){
					requestState((byte) -3);
					break;
				}
				if(gameMode == 0){
					player1Side = 1;
					player2Side = 0;
					currentSide = (firstPlayer == 0) ? player2Side : player1Side;
					orientation = (firstPlayer == 0) ? (byte) 1 : (byte) 0;
				}
				else{
					player1Side = 0;
					player2Side = 1;
				}
				requestState((byte) 0);
			}
			break;
		case 0:
			// After the board is set up, briefing state 20 runs and then continues to state 1.
			returnState=1;
			requestState((byte) 20);
			break;
		case 1:
			// In one-player games side 0 is the human, so it goes to state 6; the computer goes to
			// state 7.
			if(isOnePlayer()){
				if(currentSide==0){
					requestState((byte) 6);//Player turn
				}
				else{
					requestState((byte) 7);//Computer turn
				}
			}
			else{
				requestState((byte) 6);
			}
			updateSelectMenu();
			break;
		//Check for game over
		case 2:
			// hasNoMoves() is asked about the side that did not just move. If it has no pieces or
			// moves, the game ends in state 12 and its save slot is cleared so it cannot be
			// reloaded.
			if(isOnePlayer()){
				if(hasNoMoves(board,!isCurrentSideTurn())){
					// With goalType 3, a final jump by side 0 is added to turnCaptures before state
					// 12 judges the goal.
					if(goalType==3){
						currentMove=legalMoves[moveIndex];
						if((currentMove&0x80000000)!=0){
							int sq1Row=(currentMove>>4)&0xF;
							int sq1Col=currentMove&0xF;
							movesFrom(board,sq1Row,sq1Col);
							if(currentSide==0){
								turnCaptures++;
							}
						}
					}
					requestState((byte) 12);
					GameConfig.saveSlots[GameConfig.gameSlot] = null;
					needsSave=false;
					break;
				}
				requestState((byte) 8);
				break;
			}
			// A two-player game ends when the side to move next has no piece or no move. The
			// board is flipped only in state 10, so that side still holds player 1's values here.
			if(!hasNoMoves(board,true)){
				requestState((byte) 8);
				break;
			}
			requestState((byte) 12);
			GameConfig.saveSlots[1] = null;
			needsSave=false;
			break;
		// States 3, 4 and 5 last one update each. State 3 computes the animation squares, 5
		// applies the move, then 2 checks for game over.
		case 3:
			requestState((byte) 4);
			break;
		case 4:
			requestState((byte) 5);
			break;
		case 5:
			requestState((byte) 2);
			break;
		//Player has chosen a piece and a target
		case 6:
			if(pieceSelected&&targetSelected){
				moveIndex=findMoveIndex(legalMoves,selectedRow,selectedCol,targetRow,targetCol);
				// findMoveIndex() gives -1 when no legal move matches. The first and second move
				// indexes are recorded for the opening choice in state 7.
				if(moveIndex>-1){
					if(!firstMoveMade){
						firstMoveIndex=moveIndex;
						firstMoveMade=true;
					}
					else if(!secondMoveMade){
						secondMoveMade=true;
					}
					requestState((byte) 3);
				}
			}
			break;
		//Run the search one step per update
		case 7:
		{
			// Not searching means state 7 chose the move directly, so it plays at once.
			if(!searching){
				requestState((byte) 3);
				break;
			}
			// One searchStep() per update keeps frames coming during a deep search.
			if(!searchFinished){
				searchResult=searchStep();
				break;
			}
			requestState((byte) 3);
			// searchResult[1] indexes the root's expanded sequences. getMoveAt() maps it back to
			// the move in the root list, which is legalMoves.
			moveIndex=getMoveAt(searchResult[1]);
			searching=false;
			GameConfig.computerThinking=false;
			requestState((byte) 3);
			break;
		}
		case 8:
			continuingJump=false;
			currentMove=legalMoves[moveIndex];

			// movesFrom() lists only jumps when any exist, so a jump as its first entry means the
			// landing piece must jump again. The turn then returns to state 1 with continuingJump
			// set; otherwise it ends in state 9.
			if((currentMove&0x80000000)!=0){
				int sq1Row=(currentMove>>4)&0xF;
				int sq1Col=currentMove&0xF;
				int[] nextMoves=movesFrom(board,sq1Row,sq1Col);

				if(currentSide==0){
					turnCaptures++;
				}

				//Continue the jump unless the piece has just been promoted
				if(nextMoves!=null&&nextMoves.length>0
					&&(nextMoves[0]&0x80000000)!=0&&!hasPromotionFlag(currentMove)){
					legalMoves=nextMoves;
					continuingJump=true;
					requestState((byte) 1);
					break;
				}
				requestState((byte) 9);
				break;
			}
			requestState((byte) 9);
			break;
		case 9:
			// turnCaptures counts side 0's jumps within one turn and is cleared when the turn ends.
			turnCaptures=0;
			if(isOnePlayer()){
				requestState((byte) 10);
			}
			break;
		case 10:
			requestState((byte) 1);
			break;
		case 11:
			// Waits until handleKey() clears messageShown, then goes on to the state given to
			// showMessage().
			if(!messageShown){
				requestState(messageNextState);
			}
			break;
		case 12:
			// Both wait for the text bubble through waitForBubble(). State 12 then goes to 15, and
			// state 20 goes to returnState.
			waitForBubble((byte) 15);
			break;
		case 20:
			waitForBubble(returnState);
			break;
		default:
			break;
		}
	}

	//Updates the commands for the square under the cursor
	private void updateSelectMenu(){
		// Shows the confirm command when the cursor square is a valid choice: a movable piece
		// before selection, a legal target after it. deselectMenuEntry appears when the cursor is back on
		// the selected piece, where a press deselects it.
		if(pieceSelected==false){
			if(canMoveFrom(currentSide,cursorRow,cursorCol,legalMoves)){
				setMenu(GameConfig.selectMenuEntry);
			}
			else{
				setMenu(GameConfig.menuOnlyEntry);
			}
		}
		else{
			if(hasMoveBetween(currentSide,selectedRow,selectedCol,cursorRow,cursorCol,legalMoves)){
				setMenu(GameConfig.selectMenuEntry);
			}
			else{
				if(cursorRow==selectedRow&&cursorCol==selectedCol){
					setMenu(GameConfig.deselectMenuEntry);
				}
				else{
					setMenu(GameConfig.menuOnlyEntry);
				}
			}
		}
	}

	/**
	 * The menu is kept in commandSpec so reset() can reinstall it when the game continues.
	 */
	private void setMenu(CommandSpec menu){
		commandSpec = menu;
		CommandMenu.setCommandsFrom(menu);
	}

	public void handleKey(int key){
		// Keys are ignored during a search and while the avatar is showing. An active text bubble
		// gets the key itself.
		if(searching){
			return;
		}

		if(TextBubble.instance.active){
			TextBubble.instance.onKey(key);
			return;
		}

		if(TextBubble.instance.isAvatarHidden()==false){
			return;
		}

		// Key 10 sets GameConfig.gamePaused, so the next reset() keeps this game instead of starting
		// a new one.
		if(key==10){
			GameConfig.computerThinking=false;
			GameConfig.repaintWanted=true;
			GameConfig.requestedState=1;
			GameConfig.gamePaused=true;
			return;
		}

		if(key==31&&currentState==15){
			GameConfig.computerThinking=false;
			GameConfig.repaintWanted=true;
			GameConfig.requestedState=1;
			GameConfig.gamePaused=false;

			// When the goal was reached with GameConfig.tourMode set, the level's
			// MainScreen.board entry is set to 10. The congratulation is queued only if it was not
			// already 10.
			if(GameConfig.tourMode&&goalReached){
				//First time the level is completed
				if(MainScreen.board[GameConfig.levelNumber][0]!=10){
					GameConfig.newGoalReached=true;
					GameConfig.lastPlayed=GameConfig.labels[59];
					GameConfig.goalColumn=0;
				}
				MainScreen.board[GameConfig.levelNumber][0]=10;
			}

			// A finished game's save slot is cleared and saving stops, so it cannot be loaded
			// again.
			if(isOnePlayer()){
				GameConfig.saveSlots[GameConfig.gameSlot] = null;
				needsSave=false;
			}
			else{
				GameConfig.saveSlots[1] = null;
				needsSave=false;
			}

			releaseAssets();
			return;
		}

		if(flashing){
			flashing=!flashing;
		}

		switch (currentState){
		//Game setup menu
		case -1:
			// Step one cycles gameMode from 0 to 3 through the menuLabels[0] choices. Confirming
			// "Load 2P Game" (3) skips the variant step, sets loadSaved so the save is loaded,
			// and turns gameMode into 1. Choices 0 and 1 become gameMode 0.
			if(modeChosen==false){
				if(key==1){
					gameMode--;
					if(gameMode<0){
						gameMode=3;
					}
					return;
				}
				if(key==2){
					gameMode++;
					if(gameMode>3){
						gameMode=0;
					}
					return;
				}
				if(key==5){
					if(gameMode!=0){
						readyToStart=true;
						variantChosen=true;
					}

					if(gameMode==1||gameMode==3){
						loadSaved=true;
					}

					if(gameMode!=0&&gameMode!=1){
						gameMode=1;
					}
					else{
						gameMode=0;
					}

					modeChosen=true;
				}
				return;
			}
			// Step two cycles variant from 0 to 2, which picks a row of depthLevels and the
			// opening filter.
			if(variantChosen==false){
				if(key==1){
					variant--;
					if(variant<0){
						variant=2;
					}
					return;
				}
				if(key==2){
					variant++;
					if(variant>2){
						variant=0;
					}
					return;
				}
				if(key==5){
					variantChosen=true;
				}
				return;
			}
			// Step three: keys 1 and 2 toggle firstPlayer between 0 and 1, and key 5 starts the
			// game.
			if(key!=1&&key!=2){
				if(key==5){
					readyToStart=true;
				}
				return;
			}
			firstPlayer++;
			if(firstPlayer>1){
				firstPlayer=0;
			}
			return;
		//Player turn
		case 6:
			// Keys 1 to 4 move the cursor and wrap at the edges: column -1 becomes 7 and column 8
			// becomes 0.
			switch (key) {
			case 1:
				cursorCol--;
				if (cursorCol < 0) {
					cursorCol = 7;
				}
				updateSelectMenu();
				break;
			case 2:
				cursorCol++;
				if (cursorCol >= 8){
					cursorCol = 0;
				}
				updateSelectMenu();
				break;
			case 3:
				cursorRow--;
				if (cursorRow < 0) {
					cursorRow = 7;
				}
				updateSelectMenu();
				break;
			case 4:
				cursorRow++;
				if (cursorRow >= 8){
					cursorRow = 0;
				}
				updateSelectMenu();
				break;
			case 5:
			case 6:
			case 58:
				//Select which piece to move
				if (pieceSelected == false) {
					if (canMoveFrom(currentSide,cursorRow, cursorCol,legalMoves)) {
						selectedRow = cursorRow;
						selectedCol = cursorCol;
						pieceSelected = !pieceSelected;
						displayMoves = movesFrom(board,cursorRow, cursorCol);
						showMoves = true;
					}
				}
				else if (pieceSelected == true) {
					if (selectedRow == cursorRow && selectedCol == cursorCol) {
						pieceSelected = !pieceSelected;
						if(isOnePlayer()){
							displayMoves = listMoves(board,isPlayer1Turn());
						}
						else{
							displayMoves = listMoves(board,false);
						}
						showMoves = true;
					}
					else if (hasMoveBetween(currentSide,selectedRow,selectedCol, cursorRow, cursorCol,legalMoves)) {
						targetSelected = true;
						targetRow = cursorRow;
						targetCol = cursorCol;
						if(singleOption){
							singleOption = false;
						}
						showMoves = false;
					}
				}
				updateSelectMenu();
				break;
			default:
				if(key==27){
					decodeMoves(listMoves(board,isPlayer1Piece(board,cursorRow, cursorCol)));
					break;
				}
				// With a single legal move, key -1 plays it straight away as index 0.
				if(key==-1&&singleOption){
					moveIndex=0;
					requestState((byte) 3);
					singleOption=false;
				}
				break;
			}
			break;
		case 11:
			break;
		default:
			return;
		}

		// Reached only in states 6 and 11. Key 5 or 12 clears messageShown, which lets state 11
		// continue.
		if(key==5||key==12){
			messageShown=false;
		}
	}

	private void setDelay(long mills){
		this.delayTimer=mills;
	}

	/**
	 * All layout works from GameConfig.viewWidth and viewHeight as the screen size.
	 */
	public int getScreenWidth() {
		return GameConfig.viewWidth;
	}

	public int getScreenHeight() {
		return GameConfig.viewHeight;
	}

	public void paint(Graphics g){
		// During a search or a delay nothing is drawn. The search case only clears redrawPending
		// and GameConfig.repaintWanted.
		if(searching){
			if(redrawPending){
				redrawPending=false;
				GameConfig.repaintWanted = false;
			}
			return;
		}

		if(delayTimer>0){
			return;
		}

		g.setColor(0x91A1D0);
		g.setClip(0,0,getScreenWidth(),getScreenHeight());
		ByteUtil.fillRect(g,0,0,getScreenWidth()+1,getScreenHeight()+1);

		if(GameConfig.backgroundImage!=null&&showBackground){
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.drawImage(GameConfig.backgroundImage,GameConfig.screenCenterX, 0, Graphics.TOP|Graphics.HCENTER);
		}

		switch (currentState){
		case -5:
		case -4:
		case -3:
		case -1:
			// Loading states draw texts[52] twice, with two fonts and a one-pixel offset.
			g.setColor(0xFFFFFF);
			GameConfig.introFont.drawString(g,texts[52],GameConfig.viewWidth/2,GameConfig.viewHeight/2,
				Graphics.HCENTER|Graphics.VCENTER);
			GameConfig.shopFont.drawString(g,texts[52],GameConfig.viewWidth/2-1,GameConfig.viewHeight/2-1,
				Graphics.HCENTER|Graphics.VCENTER);
			break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 15:
			drawBoard(g,boardLeft,boardTop);

			if(showCoordinates){
				g.setFont(coordFont);
				g.setColor(0x000000);
				int startY=boardTop+(cellHeight>>1);

				//Row numbers
				for(int i=1;i<=8; i++){
					int halfHeight=coordFont.getHeight()>>1;
					g.drawString(""+i,boardLeft-2,startY-halfHeight,
						Graphics.TOP|Graphics.RIGHT);
					startY+=cellHeight;
				}

				//Column letters
				int startX=boardLeft+(cellWidth>>1);
				for(int j=0;j<8; j++){
					g.drawString(""+(char)(65+j),startX,
						boardTop-2,Graphics.BOTTOM|Graphics.HCENTER);
					startX+=cellWidth;
				}
			}

			if(currentState==6){
				// The compact cursor switches colour every 800 ms. At 1700 ms, 1700/800 = 2 is
				// even, so it is red.
				boolean blinkOn=elapsedMillis/800L%2L==0L;
				int cursorLeft=boardLeft+cursorCol*cellWidth+cellOffsetX;
				int cursorTop=boardTop+cursorRow*cellHeight+cellOffsetY;

				//Cursor for the selection of a square
				if(compactBoard){
					if(blinkOn){
						g.setColor(0xFF0000);//Red
					}
					else{
						g.setColor(0xFFA500);//Orange
					}

					ByteUtil.drawRect(g,cursorLeft,cursorTop,
						cellWidth,cellHeight);

					cursorLeft++;
					cursorTop++;
					ByteUtil.drawRect(g,cursorLeft,cursorTop,
						cellWidth-2,cellHeight-2);
				}
				else{
					int centerX=cursorLeft+(cellWidth>>1);
					// The highlight image is centred vertically in the cell and anchored at its
					// top.
					int centerY=cursorTop+((cellHeight>>1)-(highlightImage.getHeight()>>1));
					g.drawImage(highlightImage,centerX,centerY,Graphics.TOP|Graphics.HCENTER);
				}
			}

			//Turn label below the board
			if(showLabel){
				g.setFont(boldFont);
				g.setColor(0x000000);
				String labelText="";
				if(gameMode==0){
					if (currentSide==1) {
						labelText=messageTexts[8];
					}
					else{
						labelText=messageTexts[7];
					}
				}
				else{
					if (currentSide==0) {
						labelText=player1Name;
					}
					else{
						labelText=player2Name;
					}
				}

				// The box sits in the middle of the space below the board and is two "W"
				// characters wider than its text. It is centred on GameConfig.timer, while the
				// text is centred on half the screen width.
				int rectY=boardBottom+((getScreenHeight()-boardBottom-GameConfig.creditsFont.lineHeight)>>1);
				int rectHeight=GameConfig.creditsFont.lineHeight;
				int rectWidth=GameConfig.creditsFont.stringWidth(labelText+"WW");
				Utils.drawBevelBox(g,GameConfig.screenCenterX-rectWidth/2,rectY,
					rectWidth,rectHeight);

				g.setColor(0);

				GameConfig.creditsFont.drawString(g,labelText,getScreenWidth()>>1,rectY,
					Graphics.TOP|Graphics.HCENTER);
			}
			break;
		case 11:
			drawMessage(g,messageLines);
			break;
		default:
			break;
		}

		if(TextBubble.instance.active||TextBubble.instance.isAvatarHidden()==false){
			TextBubble.instance.render(g);
		}

		if(flashing){
			ByteUtil.drawTextLines(g, smallFont, overlayLines);
		}
	}

	/**
	 * Draws the squares, either the image or coloured rectangles, then the pieces, then the move
	 * markers. board must be set; paint() calls this only in game states.
	 */
	private void drawBoard(Graphics g,int x,int y){
		int startX=x;
		int startY=y;

		int i;
		int j;

		if(hasBoardImage){
			g.drawImage(boardImage,x,y,Graphics.TOP|Graphics.LEFT);
		}
		else{
			for(i=0;i<board.length;i++){
				for(j=0;j<board[i].length;j++){
					// Dark squares are those where row+col is odd, the same squares resetBoard()
					// fills.
					boolean isBlackSquare=
						(i%2==0&&j%2!=0)||(i%2!=0&&j%2==0);

					if(pieceSelected&&i==selectedRow&&j==selectedCol){
						g.setColor(0x80107F);
					}
					else if(targetSelected&&i==targetRow
						&&j==targetCol){
						g.setColor(0x1155AA);
					}
					else{
						if(isBlackSquare==false){
							g.setColor(0xDAAE4F);
						}
						else{
							g.setColor(0x976E1F);
						}
					}

					ByteUtil.fillRect(g,x,y,
						cellWidth,cellHeight);

					ByteUtil.drawRect(g,x,y,
						cellWidth,cellHeight);
					x+=cellWidth;
				}

				x=startX;
				y+=cellHeight;
			}
		}

		x=startX;
		y=startY;

		//Movable pieces while no piece is chosen
		if(pieceSelected==false
			&&showMoves){
			drawMoveMarkers(g,x+cellOffsetX,y+cellOffsetY,displayMoves);
		}

		//Pieces
		x+=cellOffsetX;
		y+=cellOffsetY;

		for(i=0; i<board.length; i++){
			for(j=0; j<board[i].length; j++){
				if(isEmptySquare(board,i,j)==false){
					drawPiece(g,x,y,cellWidth, cellHeight,
						isPlayer1Piece(board,i,j),!isManPiece(board,i,j));
				}
				x+=cellWidth;
			}

			x=startX+cellOffsetX;
			y+=cellHeight;
		}

		x=startX;
		y=startY;

		// Drawn after the pieces so the markers appear on top.
		if(showMoves){
			drawMoveMarkers(g,x+cellOffsetX,y+cellOffsetY,displayMoves);
		}
	}

	private void drawPiece(Graphics g,int sx,int sy,int w,int h,
			boolean isP1,boolean isKing){
		Image pieceImg;

		// Orientation 1 swaps the two piece images between the sides.
		if(orientation==1) {
			pieceImg=(isP1)?whitePieceImage
					:blackPieceImage;
		}
		else{
			pieceImg=(isP1)?blackPieceImage
					:whitePieceImage;
		}

		// Pieces sit on the bottom centre of their cell, and a king image is drawn over the piece,
		// kingOffsetY higher.
		sx+=w>>1;
		sy+=h;
		g.drawImage(pieceImg,sx,sy,Graphics.BOTTOM|Graphics.HCENTER);

		if(isKing){
			g.drawImage(kingImage,sx,
					sy-kingOffsetY,Graphics.BOTTOM|Graphics.HCENTER);
		}
	}

	//Markers for the movable pieces, or for the targets of the selected piece
	private void drawMoveMarkers(Graphics g,int bx,int by,int[] moves){
		// With nothing selected, each move marks its starting square. Once a piece is selected,
		// each move marks its destination.
		g.setColor(0xFFFFFF);

		for(int i=0; i<moves.length; i++){
			int fromRow=moves[i]>>12&0xF;
			int fromCol=moves[i]>>8&0xF;
			int toRow=moves[i]>>4&0xF;
			int toCol=moves[i]&0xF;

			if(pieceSelected==false){
				int chkX=bx+fromCol*cellWidth;
				int chkY=by+fromRow*cellHeight;

				//Bouncing animation frame
				int frameOffset=availableHeight*animOffsets[animFrame];
				g.setClip(chkX,chkY,cellWidth,cellHeight);
				g.drawImage(availableImage,chkX-frameOffset,chkY-2,Graphics.TOP|Graphics.LEFT);
				g.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
			}
			else{
				int chkX1=bx+toCol*cellWidth;
				int chkY1=by+toRow*cellHeight;

				if(compactBoard){
					chkX1++;
					chkY1++;
					ByteUtil.drawRect(g,chkX1,chkY1,
							cellWidth-2,cellHeight-2);
				}
				else{
					int centerX=chkX1+(cellWidth>>1);
					int centerY=chkY1+(cellHeight>>1);
					g.drawImage(moveImage,centerX,centerY,Graphics.BOTTOM|Graphics.HCENTER);
				}
			}
		}

		//For selected piece
		if(pieceSelected){
			int chkX2=bx+selectedCol*cellWidth;
			int chkY2=by+selectedRow*cellHeight;

			int frameOffset=availableHeight*animOffsets[animFrame];
			g.setClip(chkX2,chkY2,cellWidth,cellHeight);
			g.drawImage(availableImage,chkX2-frameOffset,chkY2-2,Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
		}
	}

	/**
	 * Makes two passes over the same codes. The first sizes the array from each wrapped line
	 * count; the second copies the lines in order, so each code's text stays on consecutive lines.
	 */
	private String[] wrapLines(int[] codes,int width) {
		int count=0;
		int i;

		for(i=0;i<codes.length;i++){
			count+=Utils.wrapText(smallFont,labelFor(codes[i]),width).length;
		}
		String[] result=new String[count];
		int index=0;

		for(i=0;i<codes.length;i++){
			String[] sublines=Utils.wrapText(smallFont,labelFor(codes[i]),width);
			for(int j=0;j<sublines.length;j++){
				result[index]=sublines[j];
				index++;
			}
		}

		return result;
	}

	/**
	 * The message shows full-screen in state 11. When a key clears messageShown, update() moves to
	 * nextState.
	 */
	private void showMessage(int[] codes,byte afterState){
		this.messageCodes=codes;
		messageLines=wrapLines(codes,ByteUtil.lineWidth);
		this.messageNextState=afterState;
		messageShown=true;
		requestState((byte) 11);
	}

	private void drawMessage(Graphics g,String[] lines){
		if(lines!=null){
			int textHeight=lines.length*smallFont.getHeight();
			// The text column is three quarters of the screen wide. On a 240-pixel screen it is
			// 180, and centerX is 30+90 = 120.
			int columnWidth=(getScreenWidth()*3)>>2;
			int shiftY=(getScreenHeight()-textHeight)>>1;
			int centerX=((getScreenWidth()-columnWidth)>>1)+(columnWidth>>1);
			g.setColor(0x7F92FF);
			ByteUtil.fillRect(g,0,0,getScreenWidth()+1,getScreenHeight()+1);
			g.setColor(0x137F);
			ByteUtil.drawRect(g,0,0,getScreenWidth()+1,getScreenHeight()+1);
			g.setColor(0xFFFFFF);
			g.setFont(smallFont);
			for(int i=0;i<lines.length;i++){
				g.drawString(lines[i],centerX,shiftY,
						Graphics.TOP|Graphics.HCENTER);
				shiftY+=smallFont.getHeight();
			}
		}
	}

	/**
	 * Builds the start position on squares where row+col is odd. With state 0, player 1's men (2)
	 * fill rows 0 to 2 and player 2's men (1) fill rows 5 to 7, twelve each; row 0 uses columns 1,
	 * 3, 5 and 7.
	 */
	private void resetBoard(byte layout){
		int player1OnTop=layout==0?1:0;
		board=new byte[8][8];
		int i;
		int j;

		if(useCustomBoard){
			board=customBoard;
			firstMoveMade=true;
			secondMoveMade=true;
			currentSide=customSide;
			return;
		}

		for(i=0; i<8; i++){
			for(j=0; j<8; j++){
				board[i][j]=0;

				if(i%2==0&&j%2!=0) {
					if(i<3){
						board[i][j]=(player1OnTop!=0?(byte) 2:(byte) 1);
					}
					else if(i>4){
						board[i][j]=(player1OnTop!=0?(byte) 1:(byte) 2);
					}
				}
				else if(i%2!=0&&j%2==0){
					if(i<3){
						board[i][j]=(player1OnTop!=0?(byte) 2:(byte) 1);
					}
					else if(i>4){
						board[i][j]=(player1OnTop!=0?(byte) 1:(byte) 2);
					}
				}
			}
		}
	}

	/**
	 * Makes a full new 8x8 array, so a search board never shares rows with board.
	 */
	private byte[][] copyBoard(byte[][]src){
		byte[][] copy=new byte[8][8];
		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				copy[i][j] = src[i][j];
			}
		}
		return copy;
	}

	//Rotates the board by 180 degrees and swaps the piece colours
	private byte[][] flipBoard(byte[][]src){
		// Rotates the board half a turn and swaps the two colours. Value 2 at row 2, column 1
		// becomes value 1 at row 5, column 6.
		int destRow=7;
		int destCol=7;
		byte[][] flipped = new byte[8][8];

		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				byte type=src[i][j];
				switch(type){
				case 1:type=2;break;
				case 2:type=1;break;
				case 3:type=4;break;
				case 4:type=3;break;
				default:break;
				}

				flipped[destRow][destCol]=type;
				destCol--;
			}

			destRow--;
			destCol=7;
		}

		return flipped;
	}

	/*
	 * Moves are encoded as four 4-bit fields (from row, from col, to row, to col).
	 * Bit 31 marks a jump and bit 30 marks a move onto the promotion row.
	 */
	public int[] movesFrom(byte[][] bd,int row,int col){
		// Returns null for an empty square. Otherwise each direction fills one slot: even slots
		// are steps, odd slots are jumps. Kings also fill the backward slots 4 to 7. A result with
		// no moves is an empty array.
		if(isEmptySquare(bd,row,col)){
			return null;
		}
		int jumpCnt=0;
		byte[][] targetSquares=new byte[8][];
		boolean[] promoteArea=new boolean[8];
		for(int i=0;i<targetSquares.length;i++){
			targetSquares[i]=new byte[]{-1,-1};
			promoteArea[i]=false;
		}

		byte piece=bd[row][col];
		boolean isMan=(piece==2||piece==1);

		boolean isP1Piece=isPlayer1Piece(bd,row,col);
		// Player 1 pieces move forward toward higher rows, player 2 pieces toward lower rows.
		boolean movesDown=isP1Piece;

		byte frontSqY=(byte) (movesDown?(row+1):(row-1));
		byte jumpSqY=(byte) (movesDown?(row+2):(row-2));

		byte leftSqX=(byte) (col-1);
		byte jumpLeftSqX=(byte) (col-2);
		byte rightSqX=(byte) (col+1);
		byte jumpRightSqX=(byte) (col+2);

		//Forward left: step or jump
		if (isEmptySquare(bd,frontSqY,leftSqX)) {
			targetSquares[0]=new byte[]{frontSqY,leftSqX};
			if(isMan&&(frontSqY==0||frontSqY==7)){
				promoteArea[0]=true;
			}
		}
		else if(isEmptySquare(bd,jumpSqY,jumpLeftSqX)&&
			isOpponentPiece(bd,frontSqY,leftSqX,isP1Piece)){
			targetSquares[1]=new byte[]{jumpSqY,jumpLeftSqX};
			jumpCnt++;
			if(isMan&&(jumpSqY==0||jumpSqY==7)){
				promoteArea[1]=true;
			}
		}

		//Forward right: step or jump
		if(isEmptySquare(bd,frontSqY,rightSqX)) {
			targetSquares[2]=new byte[]{frontSqY,rightSqX};
			if(isMan&&(frontSqY==0||frontSqY==7)){
				promoteArea[2]=true;
			}
		}
		else if(isEmptySquare(bd,jumpSqY,jumpRightSqX)&&
			isOpponentPiece(bd,frontSqY,rightSqX,isP1Piece)){
			targetSquares[3]=new byte[]{jumpSqY,jumpRightSqX};
			jumpCnt++;
			if(isMan&&(jumpSqY==0||jumpSqY==7)){
				promoteArea[3]=true;
			}
		}

		//Kings may also move backwards
		if(isMan==false){
			byte rearSqY=(byte) (movesDown?(row-1):(row+1));
			byte backJumpSqY=(byte) (movesDown?(row-2):(row+2));

			if (isEmptySquare(bd,rearSqY,leftSqX)) {
				targetSquares[4]=new byte[]{rearSqY,leftSqX};
			}
			else if(isEmptySquare(bd,backJumpSqY,jumpLeftSqX)&&
				isOpponentPiece(bd,rearSqY,leftSqX,isP1Piece)){
				targetSquares[5]=new byte[]{backJumpSqY,jumpLeftSqX};
				jumpCnt++;
			}

			if(isEmptySquare(bd,rearSqY,rightSqX)) {
				targetSquares[6]=new byte[]{rearSqY,rightSqX};
			}
			else if(isEmptySquare(bd,backJumpSqY,jumpRightSqX)&&
				isOpponentPiece(bd,rearSqY,rightSqX,isP1Piece)){
				targetSquares[7]=new byte[]{backJumpSqY,jumpRightSqX};
				jumpCnt++;
			}
		}

		//Jumps are compulsory: only jumps are listed if there are any
		int resultCount=0;
		// With any jump, the steps are left out, and only odd slots are written below.
		if(jumpCnt>0){
			resultCount=jumpCnt;
		}
		else{
			for(int i=0;i<targetSquares.length;i++){
				if(targetSquares[i][0]>-1){
					resultCount++;
				}
			}
		}

		int[] result=new int[resultCount];

		int counter=0;
		for(int i=0;i<targetSquares.length;i++){
			if(targetSquares[i][0]>-1){
				if(jumpCnt>0){
					if(i%2!=0){
						// From row 2, column 1 to row 4, column 3, the four nibbles give 0x2143;
						// bit 31 makes it 0x80002143. Landing on row 0 or 7 as a man also sets bit
						// 30.
						result[counter]=0x80000000
							|(((row<<4|col)<<4|targetSquares[i][0])<<4|targetSquares[i][1]);
						if(promoteArea[i]){
							result[counter]|=0x40000000;
						}
						counter++;
					}
				}
				else{
					result[counter]=((row<<4|col)<<4|targetSquares[i][0])<<4|targetSquares[i][1];
					if(promoteArea[i]){
						result[counter]|=0x40000000;
					}
					counter++;
				}
			}
		}
		return result;
	}

	/**
	 * True when a listed move starts at row, col. In one-player games only side 0 may select. The
	 * piece at the cursor must also belong to the side isPlayer1Turn() names, which is player 2
	 * when player1Side is 1.
	 */
	private boolean canMoveFrom(byte side,byte row,byte col,int[] list){
		boolean found=false;
		if(isOnePlayer()){
			if(side==0){
				if( (isPlayer1Turn()&&isPlayer1Piece(board,cursorRow,cursorCol))
					||
					(isPlayer1Turn()==false&&isPlayer2Piece(board,cursorRow,cursorCol))){
					if(legalMoves!=null&&legalMoves.length>0){
						for(int i=0;i<list.length;i++){
							int moveSquare0Y=list[i]>>12&0xF;
							int moveSquare0X=list[i]>>8&0xF;

							if(row==moveSquare0Y
								&&col==moveSquare0X){
								found=true;
								break;
							}
						}
					}
				}
			}
		}
		else{
			if(legalMoves!=null&&legalMoves.length>0){
				for(int i=0;i<list.length;i++){
					int moveSquare0Y=list[i]>>12&0xF;
					int moveSquare0X=list[i]>>8&0xF;
					if(row==moveSquare0Y
						&&col==moveSquare0X){
						found=true;
						break;
					}
				}
			}
		}

		return found;
	}

	/**
	 * True when a listed move goes exactly from one square to the other. In one-player games only
	 * side 0 gets true.
	 */
	private boolean hasMoveBetween(byte side,byte row,byte col
			,byte toRow,byte toCol,int[] list){
		boolean found=false;
		if(isOnePlayer()){
			if(side==0){
				if(legalMoves!=null&&legalMoves.length>0){
					for(int i=0;i<list.length;i++){
						int moveSquare0Y=list[i]>>12&0xF;
						int moveSquare0X=list[i]>>8&0xF;
						int moveSquare1Y=list[i]>>4&0xF;
						int moveSquare1X=list[i]&0xF;

						if(row==moveSquare0Y
							&&col==moveSquare0X
							&&toRow==moveSquare1Y
							&&toCol==moveSquare1X){
							found=true;
							break;
						}
					}
				}
			}
		}
		else{
			if(legalMoves!=null&&legalMoves.length>0){
				for(int i=0;i<list.length;i++){
					int moveSquare0Y=list[i]>>12&0xF;
					int moveSquare0X=list[i]>>8&0xF;
					int moveSquare1Y=list[i]>>4&0xF;
					int moveSquare1X=list[i]&0xF;

					if(row==moveSquare0Y
						&&col==moveSquare0X
						&&toRow==moveSquare1Y
						&&toCol==moveSquare1X){
						found=true;
						break;
					}
				}
			}
		}

		return found;
	}

	//All moves of one side; only jumps if any jump exists
	private int[] listMoves(byte[][] bd,boolean isP1){
		// Counts the side's pieces, collects movesFrom() for each, then keeps only jumps if any
		// piece can jump, so capture is compulsory across the whole side. Moves stay in board
		// order, row by row then column. An empty array means the side cannot move.
		int pieceCount=0;
		int row,col;

		for(row=0;row<8; row++){
			for(col=0;col<8; col++){
				if((isP1&&isPlayer1Piece(bd,row,col))
					||(isP1==false&&isPlayer2Piece(bd,row,col))){
					pieceCount++;
				}
			}
		}

		int[][] pieceMoves=new int[pieceCount][];

		pieceCount=0;
		for(row=0;row<8; row++){
			for(col=0;col<8; col++){
				if((isP1&&isPlayer1Piece(bd,row,col))
					||(isP1==false&&isPlayer2Piece(bd,row,col))){
					pieceMoves[pieceCount]=movesFrom(bd,
						row,col);
					pieceCount++;
				}
			}
		}

		int moveSetLen=0;
		int jumpcnt=0;

		for(int i=0;i<pieceMoves.length;i++){
			moveSetLen+=pieceMoves[i].length;
			for(int j=0;j<pieceMoves[i].length;j++){
				if((pieceMoves[i][j]&0x80000000)!=0){
					jumpcnt++;
				}
			}
		}

		moveSetLen=(jumpcnt>0)?jumpcnt:moveSetLen;
		int[] result=new int[moveSetLen];

		int moveSetCounter=0;
		for(int i=0;i<pieceMoves.length;i++){
			for(int j=0;j<pieceMoves[i].length;j++){
				if(jumpcnt>0){
					if((pieceMoves[i][j]&0x80000000)!=0){
						result[moveSetCounter]=
							pieceMoves[i][j];
						moveSetCounter++;
					}
				}
				else{
					result[moveSetCounter]=
						pieceMoves[i][j];
					moveSetCounter++;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the first move with matching squares, or -1 if none matches.
	 */
	private int findMoveIndex(int[] moves,byte fromRow,byte fromCol,byte toRow,byte toCol){
		for(int i=0;i<moves.length;i++){
			int sq0Y=moves[i]>>12&0xF;
			int sq0X=moves[i]>>8&0xF;
			int sq1Y=moves[i]>>4&0xF;
			int sq1X=moves[i]&0xF;
			if(sq0Y==fromRow&&sq0X==fromCol&&sq1Y==toRow&&sq1X==toCol){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a new board and leaves bdSrc unchanged, which the search relies on. A move is a jump
	 * when the row changes by more than one, and the captured piece is on the square between the
	 * two.
	 */
	private byte[][] applyMove(byte[][] bdSrc,int moveQuad,boolean updateCount){
		int sq0Y=moveQuad>>12&0xF;
		int sq0X=moveQuad>>8&0xF;
		int sq1Y=moveQuad>>4&0xF;
		int sq1X=moveQuad&0xF;
		int i;
		int j;

		//Get a copy instead of pointer
		byte[][] bdClr=new byte[8][8];
		for(i=0;i<8;i++){
			for(j=0;j<8;j++){
				bdClr[i][j]=bdSrc[i][j];
			}
		}

		boolean isP1Side=isPlayer1Piece(bdSrc,sq0Y,sq0X);
		boolean isMan=isManPiece(bdSrc,sq0Y,sq0X);
		boolean isJump=(Math.abs(sq1Y-sq0Y)>1);

		if(isJump){
			bdClr[sq1Y][sq1X]=bdClr[sq0Y][sq0X];
			bdClr[sq0Y][sq0X]=0;
			// From row 2, column 1 to row 4, column 3, the captured square is row 3, column 2.
			int midSquY=(sq0Y>sq1Y?sq0Y-1:sq0Y+1);
			int midSquX=(sq0X>sq1X?sq0X-1:sq0X+1);

			if(updateCount){
				if(isPlayer1Piece(bdSrc,midSquY,midSquX)){
					p1Pieces--;
					if(isManPiece(bdSrc,midSquY,midSquX)==false){
						p1Kings--;
					}
				}
				else{
					p2Pieces--;
					if(isManPiece(bdSrc,midSquY,midSquX)==false){
						p2Kings--;
					}
				}
			}

			bdClr[midSquY][midSquX]=0;
			queueSound(updateCount,(byte) 5,(byte) 11);
		}
		else{
			bdClr[sq1Y][sq1X]=bdClr[sq0Y][sq0X];
			bdClr[sq0Y][sq0X]=0;
		}

		//Promotion on the last row
		if(isMan&&(sq1Y==0||sq1Y==7)){
			if(isP1Side){
				bdClr[sq1Y][sq1X]=4;
				p1Promotions++;
				queueSound(updateCount,(byte) 7,(byte) 7);
				if(updateCount){
					p1Kings++;
				}
			}
			else{
				bdClr[sq1Y][sq1X]=3;
				if(currentSide==0){
					p2Promotions++;
				}
				queueSound(updateCount,(byte) 7,(byte) 7);
				if(updateCount){
					p2Kings++;
				}
			}
		}

		return bdClr;
	}

	/**
	 * Picks music through GameConfig.pendingMusic. It checks the board field, the position before
	 * this move is applied, and does nothing if either side there has no move.
	 */
	private void queueSound(boolean updateCount,byte playerMusic,byte opponentMusic){
		if (this.hasNoMoves(board, true)) {
			return;
		}
		if (this.hasNoMoves(board, false)) {
			return;
		}

		if(gameMode==0){
			if(currentSide==0) {
				GameConfig.pendingMusic = playerMusic;
			}
			else if(updateCount){
				GameConfig.pendingMusic = opponentMusic;
			}
		}
		else{
			GameConfig.pendingMusic = playerMusic;
		}
	}

	/**
	 * Chooses the computer's first move of the game by index. With variant 1 the bound is 5, and a
	 * value of 5 is found at openingMoveOrder index 2, so move 2 of legalMoves is played. A value
	 * not in openingMoveOrder gives -1.
	 */
	private int pickOpeningMove(byte variantId){
		int found=-1;
		int bound=2;

		if(variantId==1){
			bound=5;
		}
		else if(variantId==0){
			bound=7;
		}

		int roll=Utils.randomInt(bound)+1;
		for(int i=0;i<openingMoveOrder.length;i++){
			if(openingMoveOrder[i]==roll){
				found=i;
				break;
			}
		}

		return found;
	}

	/**
	 * Chooses the reply to the human's first move. firstMoveIndex 0 selects replyMask row 6,
	 * {0,0,0,0,0,0,9}. Variant 2 then keeps only column 6 and returns 6-6 = 0. The filter tests
	 * the field variant.
	 */
	private int chooseOpeningReply(byte variantId,int firstMoveIndex){
		int maskRow=6-firstMoveIndex;
		int i;

		int cnt=0;
		for(i=0;i<replyMask[maskRow].length;i++){
			byte val=replyMask[maskRow][i];
			if(variant==2&&val==9){
				cnt++;
			}
			else if(variant==0&&val==0){
				cnt++;
			}
			else if(variant==1){
				cnt++;
			}
		}

		int[] valids=new int[cnt];
		int index=0;
		for(i=0;i<replyMask[maskRow].length;i++){
			byte val=replyMask[maskRow][i];
			if(variant==2&&val==9){
				valids[index]=i;
				index++;
			}
			else if(variant==0&&val==0){
				valids[index]=i;
				index++;
			}
			else if(variant==1){
				valids[index]=i;
				index++;
			}
		}

		return 6-valids[Utils.shuffledIndices(valids.length)[0]];
	}

	/**
	 * Sets up the stack that searchStep() walks, with one slot per level from 0 to searchDepth.
	 * Level 0 holds a board copy, the side to move, the maximizing flag and the alpha-beta window.
	 * Must be called before the first searchStep().
	 */
	private void startSearch(byte[][] bdSrc,boolean initialColor,boolean isMaxing,
			int depth,int startLevel,int alpha,int beta){
		searchPhase=0;
		searchFinished=false;
		searchLevel=startLevel;
		bestMoveIndex=0;
		terminalReached=false;

		int levels=searchDepth+1;

		boardHistory=new byte[levels][][];
		boardHistory[0]=copyBoard(bdSrc);
		moveHistory=new int[levels][][];
		colorHistory=new boolean[levels];
		colorHistory[0]=initialColor;
		maximizingHistory=new boolean[levels];
		maximizingHistory[0]=isMaxing;
		windowHistory=new int[levels][2];
		windowHistory[0][0]=alpha;
		windowHistory[0][1]=beta;
		valueHistory=new int[levels];
		valueHistory[0]=Integer.MIN_VALUE;
		childIndexHistory=new int[levels];
		childCountHistory=new int[levels];
	}

	//One step of the incremental alpha-beta search
	private int[] searchStep(){
		// Each call does one step. Phase 0 expands a level or scores a leaf, phase 1 descends into
		// the next child, phase 3 goes back up, and phase 2 folds the child's value into its
		// parent. At depth 1 with three root moves, the search finishes after 1+3*4+2 = 15 calls,
		// fewer after a cutoff.
		switch(searchPhase){
		case 0:
		{
			// A level is a leaf at the depth limit or after a game-ending move. Only the root
			// records move origins for getMoveAt().
			if(searchLevel!=searchDepth&&!terminalReached){
				boolean rootLevel=searchLevel==0;
				moveHistory[searchLevel]=expandMoves(boardHistory[searchLevel],
						colorHistory[searchLevel],rootLevel);
				childIndexHistory[searchLevel]=0;
				childCountHistory[searchLevel]=moveHistory[searchLevel].length;
				noOp();
				searchPhase=1;
				break;
			}
			int eval=evaluateBoard(boardHistory[searchLevel],true);
			// Leaves are always scored from player 1's side. The sign is flipped depending on
			// whether this level maximizes and whether the leaf's own level is odd, which after a
			// game-ending move is shallower than searchDepth.
			if(colorHistory[searchLevel]==maximizingHistory[searchLevel]){
				if(searchLevel%2!=0){
					valueHistory[searchLevel]=-1*eval;
				}
				else{
					valueHistory[searchLevel]=eval;
				}
			}
			else if(searchLevel%2!=0){
				valueHistory[searchLevel]=eval;
			}
			else{
				valueHistory[searchLevel]=-1*eval;
			}
			terminalReached=false;
			searchPhase=3;
			break;
		}
		case 1:
			if(childIndexHistory[searchLevel]<childCountHistory[searchLevel]){
				int[] childMove=moveHistory[searchLevel][childIndexHistory[searchLevel]];
				boardHistory[searchLevel+1]=applyMoveSequence(boardHistory[searchLevel],childMove);
				childIndexHistory[searchLevel]++;
				searchLevel++;
				valueHistory[searchLevel]=Integer.MIN_VALUE;
				// The colour to move toggles at each level, while the window and the maximizing
				// flag are copied down.
				colorHistory[searchLevel]=!colorHistory[searchLevel-1];
				maximizingHistory[searchLevel]=maximizingHistory[searchLevel-1];
				windowHistory[searchLevel][0]=windowHistory[searchLevel-1][0];
				windowHistory[searchLevel][1]=windowHistory[searchLevel-1][1];
				searchPhase=0;
				if(isGameOver(boardHistory[searchLevel])){
					terminalReached=true;
				}
				break;
			}
			searchPhase=3;
			break;
		case 2:
		{
			int nextValue=valueHistory[searchLevel+1];
			if(colorHistory[searchLevel]==maximizingHistory[searchLevel]){
				// Levels where both flags match keep the largest child value, the others the
				// smallest. MIN_VALUE marks that no child has been folded yet.
				if(valueHistory[searchLevel]==Integer.MIN_VALUE||nextValue>valueHistory[searchLevel]){
					valueHistory[searchLevel]=nextValue;
					if(searchLevel==0){
						// childIndexHistory was advanced before descending, so the child just
						// folded is the one before it.
						bestMoveIndex=childIndexHistory[searchLevel]-1;
					}
				}

				if(valueHistory[searchLevel]>windowHistory[searchLevel][0]){
					windowHistory[searchLevel][0]=nextValue;
				}
			}
			else{
				if(valueHistory[searchLevel]==Integer.MIN_VALUE||nextValue<valueHistory[searchLevel]){
					valueHistory[searchLevel]=nextValue;
					if(searchLevel==0){
						bestMoveIndex=childIndexHistory[searchLevel]-1;
					}
				}

				if(valueHistory[searchLevel]<windowHistory[searchLevel][1]){
					windowHistory[searchLevel][1]=nextValue;
				}
			}
			noOp();
			//Alpha-beta cutoff
			if(windowHistory[searchLevel][0]
				>=windowHistory[searchLevel][1]){
				childIndexHistory[searchLevel]=childCountHistory[searchLevel];
				searchPhase=3;
				break;
			}
			searchPhase=1;
			break;
		}
		case 3:
			searchLevel--;
			// Going above the root ends the search. searchLevel returns to 0 so the returned pair
			// is read from the root.
			if(searchLevel<0){
				searchLevel=0;
				searchFinished=true;
				break;
			}
			searchPhase=2;
			break;
		default:
			break;
		}

		return new int[]{valueHistory[searchLevel],bestMoveIndex};
	}

	/**
	 * A side has no moves when it has no pieces, or when listMoves() finds nothing for it.
	 */
	private final boolean hasNoMoves(byte[][] srcBoard,boolean isP1){
		int pieces=0;
		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				if(isP1&&isPlayer1Piece(srcBoard,i,j)){
					pieces++;
				}
				else if(isP1==false&&isPlayer2Piece(srcBoard,i,j)){
					pieces++;
				}
			}
		}
		if(pieces==0){
			return true;
		}
		if(listMoves(srcBoard,isP1).length==0){
			return true;
		}
		return false;
	}

	private final boolean isGameOver(byte[][] srcBoard){
		return (hasNoMoves(srcBoard,true)||hasNoMoves(srcBoard,false));
	}

	/**
	 * A lost side scores MIN_VALUE+1 and a won side MAX_VALUE, so the score can be negated safely.
	 * Otherwise each man counts 30 plus its table bonus and each king 60 plus twice
	 * kingScoreTable. A player 1 man on row 7, column 0 adds 30+8 = 38.
	 */
	private final int evaluateBoard(byte[][] board,boolean isP1){
		if(hasNoMoves(board,isP1)){
			return Integer.MIN_VALUE+1;
		}
		if(hasNoMoves(board,!isP1)){
			return Integer.MAX_VALUE;
		}

		int p1Sum=0;
		int p2Sum=0;

		for(byte y=0;y<8;y++){
			for(byte x=0;x<8;x++){
				switch(board[y][x]){
				case 1:
					p2Sum+=30;
					p2Sum+=blackScoreTable[y][x];
					break;
				case 2:
					p1Sum+=30;
					p1Sum+=whiteScoreTable[y][x];
					break;
				case 3:
					p2Sum+=60;
					p2Sum+=kingScoreTable[y][x]<<1;
					break;
				case 4:
					p1Sum+=60;
					p1Sum+=kingScoreTable[y][x]<<1;
					break;
				default:
					break;
				}
			}
		}

		int finalValue;
		if(isP1){
			finalValue=p1Sum-p2Sum;
		}
		else{
			finalValue=p2Sum-p1Sum;
		}
		return finalValue;
	}

	//Lists every move of one side, with multi-jumps expanded into full sequences
	private int[][] expandMoves(byte[][] bdSrc,boolean isP1,boolean recordOrigins){
		// Turns every root move into a full sequence. A step stays one move, while a jump is
		// expanded through buildCaptureTree() into one chain per capture path.
		// The root expands legalMoves itself, which holds only the landing piece's jumps while a
		// jump continues.
		int[] moves = recordOrigins?legalMoves:listMoves(bdSrc,isP1);

		int[][] sequences=new int[10][];
		int count=0;
		int[] origins=new int[10];
		logMessage(false,"*EXPAND, inital moves = "+moves.length);

		for(int ji=0;ji<moves.length;ji++){
			int move=moves[ji];
			if((move&0x80000000)!=0){
				buildCaptureTree(bdSrc,move);
				for(int t=0;t<flatTree.length;t++){
					sequences[count]=flatTree[t];
					origins[count]=ji;
					count++;

					// The arrays grow by 10 slots whenever they fill, keeping the two in step.
					if(count>=sequences.length){
						sequences=growIntMatrix(sequences,10);
						origins=growIntArray(origins,10);
					}
				}
			}
			else{
				sequences[count]=new int[]{move};
				origins[count]=ji;
				count++;

				if(count>=sequences.length){
					sequences=growIntMatrix(sequences,10);
					origins=growIntArray(origins,10);
				}
			}
		}

		logMessage(false,"TOTAL NUMBER OF VALID MOVES = "+count);

		// Only the root call keeps origins, which getMoveAt() uses to map the chosen sequence
		// back.
		if(recordOrigins) {
			moveOrigins=new int[count];
			for(int j=0;j<moveOrigins.length;j++){
				moveOrigins[j]=origins[j];
			}
		}

		int[][] result=new int[count][];
		for(int j=0;j<result.length;j++){
			logMessage(false,"Compact move: "+j);
			int[] jumps;
			if(sequences[j].length==1){
				logMessage(false,"add normal move");
				jumps=sequences[j];
			}
			else{
				//Turn the square sequence into a chain of jump moves
				int positions=0;
				// A flatTree row such as {A, B, 0} has two squares, so it becomes one jump from A
				// to B. A row {A, B, C} becomes two jumps.
				for(int k=0;k<sequences[j].length;k++){
					if(sequences[j][k]>0){
						positions++;
					}
				}
				jumps=new int[positions-1];
				for(int k=0;k<jumps.length;k++){
					int[] from=unpackSquare(sequences[j][k]);
					int fromY=from[0];
					int fromX=from[1];
					int[] to=unpackSquare(sequences[j][k+1]);
					jumps[k]=0x80000000|(((fromY<<4|fromX)<<4|to[0])<<4|to[1]);
				}
			}
			result[j]=jumps;
		}

		return result;
	}

	/**
	 * Plays each move of the chain on a copy with updateCount false, so the piece counters stay
	 * unchanged. On an exception it returns the board as far as it got.
	 */
	private byte[][] applyMoveSequence(byte[][] bdSrc,int[] movesSeq){
		byte[][] bdResult=copyBoard(bdSrc);

		try{
			for(int j=0;j<movesSeq.length;j++){
				bdResult=applyMove(bdResult,movesSeq[j],false);
			}
		}
		catch(Exception e){
			logMessage(true,"***EXCEPTION");
			traceBoard(0,bdResult);
			logMessage(false,"move seq len = "+movesSeq.length);
			for(int i=0;i<movesSeq.length;i++){
				decodeMove(movesSeq[i]);
			}
		}

		return bdResult;
	}

	//Maps an index of the expanded moves back to the index in the legal moves
	private int getMoveAt(int index){
		// moveOrigins comes from the last root expansion, so this holds only after a search built
		// that root.
		return moveOrigins[index];
	}

	/**
	 * Returns a copy of the array with incr zeroed slots added at the end.
	 */
	private int[] growIntArray(int[] source,int incr){
		int[] clone=new int[source.length];
		System.arraycopy(source,0,clone,0,source.length);
		int[] grown=new int[clone.length+incr];
		System.arraycopy(clone,0,grown,0,clone.length);
		return grown;
	}

	/**
	 * Returns a copy of the rows with incr new rows at the end, which stay null until filled.
	 */
	private int[][] growIntMatrix(int[][] matrix,int incr){
		int[][] clone=new int[matrix.length][];
		for(int j=0;j<matrix.length;j++){
			clone[j]=new int[matrix[j].length];
			System.arraycopy(matrix[j],0,clone[j],0,matrix[j].length);
		}
		int[][] grown=new int[matrix.length+incr][];
		for(int j=0;j<clone.length;j++){
			grown[j]=new int[clone[j].length];
			System.arraycopy(clone[j],0,grown[j],0,clone[j].length);
		}
		return grown;
	}

	private boolean hasPromotionFlag(int move){
		// Bit 30 marks a man landing on row 0 or 7.
		return ((move&0x40000000)!=0);
	}

	//Packs each board row into an int, 4 bits per square
	private int[] packBoard(byte[][] bd){
		// Each row becomes one int, four bits per square, with column 0 in the top nibble. Row
		// {0,2,0,0,0,0,0,0} becomes 0x02000000. Values 0 to 4 fit.
		int[] result = new int[bd.length];

		for(int i=0;i<bd.length;i++){
			result[i]=0;
			for(int j=0;j<bd[i].length;j++){
				result[i]<<=4;
				result[i]|=bd[i][j];
			}
		}

		return result;
	}

	/**
	 * Reads each row from column 7 back to column 0, taking the lowest nibble and then shifting,
	 * the reverse of packBoard().
	 */
	private byte[][] unpackBoard(int[] packed){
		byte[][] result = new byte[8][8];

		for(int i=0;i<8;i++){
			long rowBits=packed[i];
			for(int j=7;j>=0;j--){
				result[i][j]=(byte)(rowBits&0xFL);
				rowBits>>>=4;
			}
		}

		return result;
	}

	/**
	 * Turns a message code into text. -1 and -2 give the player names, -3 an empty line, and any
	 * other code indexes messageTexts.
	 */
	private String labelFor(int code){
		if(code==-1){
			return player1Name;
		}
		if(code==-2){
			return player2Name;
		}
		if(code==-3){
			return "";
		}
		return messageTexts[code];
	}

	private void decodeMove(int move){
		int sq0Y=move>>12&0xF;
		int sq0X=move>>8&0xF;
		int sq1Y=move>>4&0xF;
		int sq1X=move&0xF;
	}

	private void decodeMoves(int[] seq){
		for(int i=0;i<seq.length;i++){
			int sq0Y=seq[i]>>12&0xF;
			int sq0X=seq[i]>>8&0xF;
			int sq1Y=seq[i]>>4&0xF;
			int sq1X=seq[i]&0xF;
		}
	}

	private void logMessage(boolean showInfo,String info){}

	/**
	 * Waits on the text bubble. Once it is inactive and its avatar hidden, state is requested;
	 * until then the calling state repeats each update.
	 */
	private void waitForBubble(byte state){
		TextBubble.instance.onHide();
		if(TextBubble.instance.active){
			return;
		}
		if(!TextBubble.instance.isAvatarHidden()){
			return;
		}
		requestState(state);
	}

	/**
	 * Recounts all four piece kinds on board from zero.
	 */
	private void countPieces(){
		p2KingsOnBoard=0;
		p1KingsOnBoard=0;
		p2MenOnBoard=0;
		p1MenOnBoard=0;

		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				if(board[i][j]==3){
					p2KingsOnBoard++;
				}

				if(board[i][j]==4){
					p1KingsOnBoard++;
				}

				if(board[i][j]==1){
					p2MenOnBoard++;
				}

				if(board[i][j]==2){
					p1MenOnBoard++;
				}
			}
		}
	}

	/**
	 * Fills a goal text with the variant name and the goal amount. Level 1, {1,0,3}, takes
	 * goalTexts[1] with %1 set to labels[11] and %2 set to "3". Two-entry rows give amount 0.
	 */
	public String describeLevel(int levelId){
		String[] variantNames={
				GameConfig.labels[11],
				GameConfig.labels[12],
				GameConfig.labels[13]};
		byte goal=levelData[levelId][0];
		byte variantId=levelData[levelId][1];

		byte goalAmount=0;
		if(levelData[levelId].length>2){
			goalAmount=levelData[levelId][2];
		}
		return Utils.replaceWith(
			Utils.replaceWith(goalTexts[goal],
			"%1",variantNames[variantId]),"%2",goalAmount+"");
	}

	//Screen rectangles of the 64 squares
	private void buildSquareGrid(){
		// Rectangles are laid out row by row with the piece offsets applied. Row 1, column 2 is at
		// index 10, with x = boardLeft+cellOffsetX+40 for 20-pixel cells.
		squareRects=new int[64][4];
		int squareIndex=0;
		int sy=boardTop+cellOffsetY;
		int sx;

		for(int i=0;i<8;i++){
			sx=boardLeft+cellOffsetX;
			for(int j=0;j<8;j++){
				squareRects[squareIndex][0]=sx;
				squareRects[squareIndex][1]=sy;
				squareRects[squareIndex][2]=cellWidth;
				squareRects[squareIndex][3]=cellHeight;
				sx+=cellWidth;
				squareIndex++;
			}
			sy+=cellHeight;
		}
	}

	private final boolean isEmptySquare(byte[][] boardSrc,int row,int col){
		// Off-board squares count as not empty, which lets movesFrom() test edge squares without
		// its own bounds checks.
		return row>=0&&row<8
			&&col>=0&&col<8
			&&boardSrc[row][col]==0;
	}

	//True if the square holds a piece of the opponent of the given side
	private final boolean isOpponentPiece(byte[][] boardSrc,int row,int col,boolean isP1){
		return (isP1)?
			isPlayer2Piece(boardSrc,row,col)
			:isPlayer1Piece(boardSrc,row,col);
	}

	private final boolean isPlayer1Piece(byte[][] boardSrc,int row,int col){
		return (boardSrc[row][col]==2
				||boardSrc[row][col]==4);
	}

	private final boolean isPlayer2Piece(byte[][] boardSrc,int row,int col){
		return (boardSrc[row][col]==1
				||boardSrc[row][col]==3);
	}

	private final boolean isManPiece(byte[][] boardSrc,int row,int col){
		return (boardSrc[row][col]==2
				||boardSrc[row][col]==1);
	}

	private final boolean isOnePlayer(){
		return (gameMode==0);
	}

	/**
	 * One-player games set player1Side to 1, so this is false and the human moves player 2 pieces.
	 * isPlayer2Turn() is then true for the computer.
	 */
	private final boolean isPlayer1Turn(){
		return (player1Side==0);
	}

	private boolean isPlayer2Turn(){
		return (player1Side==1);
	}

	private final boolean isCurrentSideTurn(){
		return (currentSide==player1Side);
	}

	/**
	 * -1 marks no selection, since no real square has that index. The cursor starts at row 4,
	 * column 4.
	 */
	private void resetSelection(boolean resetCursor){
		targetSelected=false;
		pieceSelected=false;
		selectedRow = -1;
		targetRow = -1;
		selectedCol = -1;
		targetCol = -1;

		if(resetCursor){
			cursorRow=4;
			cursorCol=4;
		}
	}

	private void noOp(){}

	private void traceBoard(int move,byte[][] test){
		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				int square=46;
				switch(test[i][j]){
				case 1:
				{
					int symbol=119;
					break;
				}
				case 2:
				{
					int symbol=98;
					break;
				}
				case 3:
				{
					int symbol=87;
					break;
				}
				case 4:
				{
					int symbol=66;
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds flatTree for the move's own first jump. A first pass sizes the table, then a second
	 * pass fills it. Both passes reset treeDepth to 0, take only that jump from the starting
	 * square and then explore every jump movesFrom() lists after it.
	 */
	private void buildCaptureTree(byte[][] bdSrc,int move){
		treeLeaves=0;
		treeDepth=0;
		maxTreeDepth=0;
		countTreeDepth(bdSrc,move,true);
		logMessage(false,"* Build capture tree, Max Tree roots = "+treeLeaves+
				" Max Tree depth = "+maxTreeDepth);
		depthCounters=new int[maxTreeDepth+1];

		for(int ci=0;ci<depthCounters.length;ci++) {
			depthCounters[ci]=0;
		}

		flatTree = new int[treeLeaves][maxTreeDepth+1];
		treeLeaves=0;
		fillTree(bdSrc,move,true);
	}

	//Counts the leaves and the depth of the capture tree
	private void countTreeDepth(byte[][] bdSrc,int move,boolean isFirstMove){
		// Counting pass, recursing just as fillTree() does. A landing square with no further jump,
		// or a jump that promotes, is a leaf and adds one row; any other node goes one level
		// deeper. Both passes must stop on the same conditions or fillTree() would write outside
		// flatTree.
		int sq1Y=move>>12&0xF;
		int sq1X=move>>8&0xF;

		if(!isFirstMove){
			sq1Y=move>>4&0xF;
			sq1X=move&0xF;
		}

		int[] m=movesFrom(bdSrc,sq1Y,sq1X);
		int availableMoveCnt=0;
		for(int nIndex=0;nIndex<m.length;nIndex++){
			if((m[nIndex]&0x80000000)!=0){
				availableMoveCnt++;
			}
		}
		logMessage(false,"build moves list for "+packSquare(sq1Y,sq1X)+
			" = "+availableMoveCnt);

		if(isFirstMove==false&&availableMoveCnt==0){
			treeLeaves++;
		}
		else if(isFirstMove==false&&hasPromotionFlag(move)){
			treeLeaves++;
		}
		else{
			treeDepth++;
			if(treeDepth>maxTreeDepth){
				maxTreeDepth=treeDepth;
			}
			for(int k=0;k<m.length;k++){
				if((m[k]&0x80000000)!=0&&(isFirstMove==false||m[k]==move)){
					countTreeDepth(applyMove(bdSrc,m[k],false),m[k],false);
				}
			}
			treeDepth--;
		}
	}

	//Writes every jump sequence into the flat tree as squares per depth
	private void fillTree(byte[][] bdSrc,int move,boolean isFirstMove){
		// Filling pass. A leaf writes its square at its depth in the next free row. After its
		// children, an inner node writes its own square into every row its subtree added. With a
		// jump from A to B that goes on to C or to D, the rows become {A, B, C} and {A, B, D}.
		int sq1Y=move>>12&0xF;
		int sq1X=move>>8&0xF;

		if(!isFirstMove){
			sq1Y=move>>4&0xF;
			sq1X=move&0xF;
		}

		int[] m=movesFrom(bdSrc,sq1Y,sq1X);
		int availableMoveCnt=0;
		for(int nIndex=0;nIndex<m.length;nIndex++){
			if((m[nIndex]&0x80000000)!=0){
				availableMoveCnt++;
			}
		}

		if(availableMoveCnt>0){
			logMessage(false,"build moves list for "+packSquare(sq1Y,sq1X)+
					" = "+availableMoveCnt+" @ "+depthCounters[treeDepth]+","+treeDepth);
		}

		if((isFirstMove==false)&&(availableMoveCnt==0||hasPromotionFlag(move))){
			flatTree[depthCounters[treeDepth]][treeDepth]=
				packSquare(sq1Y,sq1X);
			logMessage(false,"TERMINAL LEAF ["+depthCounters[treeDepth]+","+treeDepth+
				"]: "+flatTree[depthCounters[treeDepth]][treeDepth]);

			// Every counter from this depth down to the deepest level moves past the row just
			// used, so later leaves start on a new row.
			for(int d=treeDepth;d<=maxTreeDepth;d++){
				depthCounters[d]++;
				logMessage(false,"treeCounter ["+d+"]="+depthCounters[d]);
			}
		}
		else{
			treeDepth++;

			if(treeDepth>maxTreeDepth){
				maxTreeDepth=treeDepth;
			}

			for(int k=0;k<m.length;k++){
				if((m[k]&0x80000000)!=0&&(isFirstMove==false||m[k]==move)){
					fillTree(applyMove(bdSrc,m[k],false),m[k],false);
				}
			}

			treeDepth--;
			// The rows added below this node run from this depth's counter to the next depth's
			// counter.
			int startRangeAt=depthCounters[treeDepth];
			int endRangeAt=depthCounters[treeDepth+1];

			logMessage(false,"counter["+treeDepth+"]="+depthCounters[treeDepth]);

			//Fill this square into every branch that was added below it
			for(int b=startRangeAt;b<endRangeAt;b++){
				logMessage(false,"Change flatTree["+b+","+treeDepth+"] to: "+
						packSquare(sq1Y,sq1X));

				flatTree[b][treeDepth]=packSquare(sq1Y,sq1X);
				depthCounters[treeDepth]++;
			}
		}
	}

	//Numbers the dark squares 1..32
	public int packSquare(int row, int col){
		// Numbers the dark squares 1 to 32 row by row, so 0 can mark an empty flatTree cell. Row
		// 0, column 1 gives 1; row 1, column 6 gives 4+3+1 = 8.
		int index=row*4+(col-(col>>1));
		if(row%2!=0){
			index++;
		}
		return index;
	}

	/**
	 * Reverses packSquare(). For 8: y = 7>>2 = 1, x = ((8-4)<<1)-1 = 7, and y is odd so x becomes
	 * 6, giving row 1, column 6.
	 */
	public int[] unpackSquare(int encodedSq){
		int y=(encodedSq-1)>>2;
		int x=((encodedSq-(y<<2))<<1)-1;

		if(y%2!=0){
			x--;
		}
		return new int[]{y,x};
	}
}
