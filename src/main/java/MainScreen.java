/*
 * Runs the game's menu flow as a table-driven state machine, and keeps the level board in a
 * compact byte form. Each state number from 0 to 29 indexes the parallel tables (stateKinds,
 * titles, stateTexts, stateTargets, stateOptions, stateValues, stateCommands, stateCursors), and
 * their entries go to configure. update calls changeState whenever nextState differs from
 * currentState. changeState saves the current state, lets advance redirect the target, and then
 * either handles a special action code (40s, 70s, 80s, 90s, 100+) by setting GameConfig fields or
 * showing a message, or configures a plain menu. handleKey reads keys differently for the dialog
 * states and records the cursor in stateCursors. The board, the two overlay arrays and the chosen
 * options are written to saveSlots[8] by serialize and read back by deserialize, in one fixed byte
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Main game screen, acting as a state machine for levels and menus.
 */
public class MainScreen extends MenuScreen2 {

	/**
	 * Canvas handed to the constructor; its save data is written after the board is reset or when a game
	 * has just returned.
	 */
	private GameCanvas view;
	/**
	 * Aliases GameConfig.labels. It must stay declared before OFF_ON and the tables, because
	 * their initializers read it in declaration order.
	 */
	private String[] labels2 = GameConfig.labels;
	/**
	 * Two-entry option row shared by states 1, 22 and 24. Because the same array sits in several
	 * rows, the constructor uppercases it more than once, which leaves it unchanged.
	 */
	private final String[] OFF_ON = new String[] { 
			labels2[21], labels2[20] };
	/**
	 * Mode code (80 to 88) picked by showDialog. It is stored as the first saved byte and reused
	 * by cases 85 and 112.
	 */
	private byte savedCode;
	/**
	 * Mode code last written to GameConfig.requestedState by a launching case. Case 85 reads it when
	 * tourMode is false.
	 */
	private int lastCode;
	
	//State action settings 
	private int [] stateKinds= new int[] {
			0, 1, 0, 0, 0, 0, 1, 0, 0, 1,
			0, 2, 0, 0, 1, 0, 2, 0, 0, 5,
			6, 10, 1, 10, 1, 0, 0, 8, 8, 8
	};
	
	//State title settings
	private String[][] stateTexts = new String[][] {

		{ "ENGLISH", "FRENCH" },
		{ labels2[18], labels2[19], labels2[38] },
		{ labels2[15], labels2[14], labels2[4], labels2[2], labels2[5] },
		{ labels2[59], labels2[60], labels2[61], labels2[62], labels2[63] },
		{ labels2[44], labels2[45] },
		{ labels2[36], labels2[55] },
		{ labels2[22], labels2[10], labels2[46], labels2[1] },
		{ labels2[44], labels2[45] },
		{ labels2[36], labels2[55] },
		{ labels2[22], labels2[10], labels2[46], labels2[1] },
		{ labels2[36], labels2[55] },
		{ labels2[11], labels2[12], labels2[13], labels2[3] },
		{ labels2[46], labels2[8] },
		{ labels2[36], labels2[55] },
		{ labels2[10], labels2[46], labels2[8], labels2[1] },
		{ labels2[36], labels2[55] },
		{ labels2[11], labels2[12], labels2[13], labels2[3] },
		{ labels2[46], labels2[8] },
		{ labels2[36], labels2[9] },
		{ labels2[11], labels2[12], labels2[13], labels2[46] },
		{ labels2[59], labels2[60], labels2[61], labels2[62], labels2[63] },
		new String[0],
		{ labels2[18], labels2[19], labels2[43] },
		new String[0],
		{ labels2[18], labels2[19], labels2[17], labels2[46], labels2[56] },
		{ labels2[25], labels2[26] },
		{ labels2[25], labels2[26] },
		{ labels2[25], labels2[26] },
		{ labels2[25], labels2[26] },
		{ labels2[25], labels2[26] },
	};

	//State item settings
	private CommandSpec[][] stateCommands = new CommandSpec[][] {

		{ GameConfig.selectOnlyEntry },
			{ GameConfig.changeExitEntry, GameConfig.changeExitEntry, GameConfig.selectExitEntry },
			{ GameConfig.selectExitEntry },
			{ GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry }, { GameConfig.selectBackEntry },
			{ GameConfig.changeBackEntry, GameConfig.changeBackEntry, GameConfig.selectBackEntry, GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry }, { GameConfig.selectBackEntry },
			{ GameConfig.changeBackEntry, GameConfig.changeBackEntry, GameConfig.selectBackEntry, GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry }, { GameConfig.selectBackEntry }, { GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry },
			{ GameConfig.changeBackEntry, GameConfig.selectBackEntry, GameConfig.selectBackEntry, GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry }, { GameConfig.selectBackEntry }, { GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry }, { GameConfig.selectBackEntry }, { GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry },
			{ GameConfig.changeBackEntry, GameConfig.changeBackEntry, GameConfig.selectBackEntry },
			new CommandSpec[0],
			{ GameConfig.changeBackEntry, GameConfig.changeBackEntry, GameConfig.selectBackEntry,
				GameConfig.selectBackEntry, GameConfig.selectBackEntry },
			{ GameConfig.selectBackEntry, GameConfig.selectBackEntry }, { GameConfig.selectBackEntry, GameConfig.selectBackEntry },
			{ GameConfig.yesNoEntry, GameConfig.yesNoEntry }, { GameConfig.yesNoEntry, GameConfig.yesNoEntry }, 
			{ GameConfig.yesNoEntry, GameConfig.yesNoEntry }

	};

	//State option settings
	private String[][][] stateOptions = new String[][][] {

			new String[0][],
			{ OFF_ON, OFF_ON },
			new String[0][], new String[0][], new String[0][], new String[0][],
			{ { labels2[23], labels2[24] },
				{ labels2[11], labels2[12], labels2[13], }, },

			new String[0][], new String[0][],
			{ { labels2[23], labels2[24] },
				{ labels2[11], labels2[12], labels2[13], }, },

			new String[0][], new String[0][], new String[0][], new String[0][],
			{ { labels2[11], labels2[12], labels2[13], } },
			new String[0][], new String[0][], new String[0][], new String[0][],
			new String[0][],
			new String[0][],
			new String[0][],
			{ OFF_ON, OFF_ON },
			new String[0][],
			{ OFF_ON, OFF_ON },
			new String[0][], new String[0][], new String[0][], new String[0][],
			new String[0][] };
	
	//State value settings
	private int[][] stateValues = new int[][] {

			new int[0], { 0, 0 }, new int[0], new int[0],
			new int[0], new int[0], { 0, 0 }, new int[0],
			new int[0],	{ 0, 0 }, new int[0], new int[0],
			new int[0], new int[0], { 0 }, new int[0],
			new int[0], new int[0], new int[0], new int[0],
			new int[0], new int[0], { 0, 0 }, new int[0],
			{ 0, 0 }, new int[0], new int[0], new int[0],
			new int[0], new int[0] };

	//State action parameter settings
	private int[][] stateTargets = new int[][] {

			{ -5, -5 }, { 102, 101, 2 },
				{ 3, 18, 75, 22, 23 },
			{ 4, 10, 13, 7, 15 },
			{ 5, 5 },
			{ 40, 28 },	{ 100, 100, 80, 41 }, { 8, 8 },
			{ 42, 28 }, { 100, 100, 83, 43 }, { 44, 28 },
			{ 45, 12 }, { 81, 71 }, { 46, 28 },
			{ 100, 82, 70, 47 }, { 48, 28 },
			{ 49, 17 }, { 84, 72 }, { 112, 29 }, { 20, 84 },
			{ 90, 91, 92, 93, 94 },
			new int[0], 
			{ 102, 101, 27 },
			new int[0],
			{ 102, 101, 25, 85, 111 },
		    { 30, 150 }, { 160, 160 }, { 160, 160 }, { 160, 160 }, { 160, 160 } };
	
	/**
	 * Remembered cursor per state, written by storeSelection. Entry 19 is the chosen stage, entry
	 * 2 feeds isJourney, and entries 4 and 7 feed playerMode. States 25 to 29 start on their
	 * second item.
	 */
	private int[] stateCursors = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };

	//State titles
	private String[] titles = new String[] { "-LANG-", 
			labels2[18], labels2[0],
			labels2[16], labels2[59],
			labels2[59], labels2[59],
			labels2[62], labels2[62],
			labels2[62], 
			labels2[60], labels2[60],
			labels2[60], 
			labels2[61], labels2[61], 
			labels2[63], labels2[63],
			labels2[63],
			labels2[14], labels2[48],
			labels2[49],
			labels2[4], labels2[2],
			"-MG-", labels2[33], labels2[17],
			labels2[5], labels2[43], labels2[55], labels2[47],
	}; 
	
	/**
	 * Stars per puzzle, pageCount*4*5 bytes. State 11 gets numberGridStars and state 16 gets
	 * slidePuzzleStars as the board argument of configure, and both are saved interleaved byte by byte.
	 */
	public static byte[] numberGridStars = new byte[pageCount * 4 * 5];
	public static byte[] slidePuzzleStars = new byte[pageCount * 4 * 5];
	/**
	 * numCols and numRows must stay above boardRows, because its size of 100 is computed from them
	 * at initialization.
	 */
	private int numCols = 5;
	private int numRows = 20;
	/**
	 * Per-row status: 0 means open, 10 means fully done and -1 means locked. Only the first
	 * numRows entries are ever written here.
	 */
	private byte[] boardRows = new byte[numRows * numCols];
	/**
	 * numRows by numCols grid shared statically. A cell value of 10 counts as done in
	 * updateStageStatus and line, and -1 means unset.
	 */
	public static byte[][] board;
	private final int START_GAME = 1;
	/**
	 * True until the first reset, which is the only call that loads the saved data.
	 */
	private boolean firstReset;
	/**
	 * handleKey ignores every key until reset sets this.
	 */
	private boolean keysEnabled;
	/**
	 * Set when a game returns. The next default layout writes the save data once and then clears it.
	 */
	private boolean savePending;
	/**
	 * Set when menuIndex is 0 or 3; it makes action 23 open state 26.
	 */
	private boolean fifthItemIsExit;
	/**
	 * Marker that popToMarkedState unwinds to. Cases 70 to 72 set it to the launching state.
	 */
	public int markedState;
	/**
	 * Set by advance together with slot. Deleting a save in states 28 and 29 clears saveSlots[slot]
	 * and goes to returnState.
	 */
	private int returnState;
	private int slot;
	/**
	 * Last stage index used, saved as the final byte.
	 */
	private int lastStage;
	/**
	 * One-element array from showDialog; key 59 jumps to its launch state.
	 */
	private int[] launchTargets;

	/**
	 * currentState and nextState both start at -100, so update does not lay anything out until
	 * reset picks a state.
	 */
	public MainScreen(GameCanvas canvas) {
		view = canvas;
		currentState = -100;
		nextState = -100;
		firstReset = true;
		keysEnabled = false; 
		savePending = false;
		GameConfig.tourMode = false; GameConfig.gamePaused = false;
		GameConfig.isRunning = false;
		GameConfig.playerName = "";
		// Creates board before reset's deserialize writes into it.
		resetBoard();
		
		// Uses stateTexts.length for titles as well, so both tables must keep 30 entries.
		for(int i= 0; i < stateTexts.length; i++) {
			for(int j=0; j< stateTexts[i].length; j++)
				stateTexts[i][j] = stateTexts[i][j].toUpperCase();
			
			titles[i] = titles[i].toUpperCase();
		}
				
		// For the other menu indexes, menuTitle replaces the fifth item of state 2 and title 23.
		// For 0 and 3, fifthItemIsExit instead makes action 23 open state 26.
		if(GameConfig.menuIndex != 0 && GameConfig.menuIndex != 3) {
			stateTexts[2][4] = GameConfig.menuTitle.toUpperCase();
			titles [23] = stateTexts[2][4]; 
		}else fifthItemIsExit = true;	
		
		for(int i = 0; i < stateOptions.length; i++ )
			for(int j = 0; j < stateOptions[i].length; j++ )
				for(int k = 0; k < stateOptions[i][j].length; k++ )
					stateOptions[i][j][k] = stateOptions[i][j][k].toUpperCase();
		
	}

	/**
	 * Picks the first state each time the screen becomes active, and sets historyPosition to
	 * newHistoryPosition at the end.
	 */
	public void reset() {
		super.reset();
		int newHistoryPosition = 0;
		
		if(firstReset) {
			// deserialize must run before updateStageStatus, which reads board.
			deserialize();
			updateStageStatus();
			nextState = 1;
			keysEnabled = true;	
		}else {
			
			// -5 is the action code of state 0, and case -5 set requestedState to 0 before leaving.
			if(currentState == -5) {
				nextState = 1;
				keysEnabled = true;	
			}else {
				
				if(GameConfig.gamePaused) {
					nextState = 24; newHistoryPosition = historyPosition;
				}else {
				savePending = true;
				// Returning from a tour game: the fx overlay is built once, since
				// newGoalReached is cleared straight away.
				if (GameConfig.tourMode){ welcomePending = false;
					if (GameConfig.newGoalReached){overlayPending = true; GameConfig.newGoalReached = false;
						 boolean[] flags = completion(GameConfig.levelNumber, GameConfig.goalColumn);
						boolean allDone = flags[0]; boolean stageDone = flags[1]; boolean columnDone = flags[2];						
						
						// The first true flag wins: all rows done, then the chosen row, then the
						// column (with %1 replaced by lastPlayed), then the fallback text.
						if (allDone) overlayText = labels2[82];				
						else if (stageDone) overlayText = labels2[83];
						else if (columnDone) overlayText = Utils.replaceWith(
								labels2[84],"%1",GameConfig.lastPlayed);
						else overlayText = Utils.replaceWith( labels2[85],
								"%1",GameConfig.lastPlayed);	
					}
					
					// Rebuilds the row status because the game may have changed board.
					updateStageStatus();
					newHistoryPosition = 1;
					// Puts state 2 into history slot 1; historyPosition then becomes 1, below
					// state 19.
					history[newHistoryPosition] = 2;
					nextState = 19; 
				}else {
					// With tutorial set, history is unwound to the state marked by cases 70 to 72.
					if(GameConfig.tutorial){ popToMarkedState(); newHistoryPosition = historyPosition; }
					else nextState = 2; 																
				
				}
				// The background is reloaded on every return except the first activation and the
				// -5 exit.
				GameConfig.backgroundImage = Utils.loadImage(GameConfig.backgroundPath);
						
			}
			
		}
		
		
		}
		historyPosition = newHistoryPosition;
		firstReset = false;
							
	}
	/**
	 * Drops the current overlay list so it is not drawn again.
	 */
	public void clearCellStatus() {
		if (cellStatus != null) {
			cellStatus = null;	}
	}

	/**
	 * Runs once per change of nextState. It saves first, so saveSlots[8] always reflects the tables
	 * before this transition, and then lets advance redirect.
	 */
	public void changeState() {
		saveSlot();
		advance();
		 // States 27 to 29 are the confirmation screens; their body label is set before the
		 // default layout configures them.
		 if (nextState == 27) promptText = labels2[86];								
		 else if (nextState == 28) promptText = labels2[87];	
		 else if (nextState == 29) promptText = labels2[88];			
			
		 
		// Codes 100 and 23 reset nextState to currentState and never reach the closing assignment,
		// so the menu stays put. The exception is fifthItemIsExit or menu 3, which leaves a new
		// target for the next update; otherwise 23 also drops the history entry its row pushed.
		if(nextState == 100) nextState = currentState;
		else if(nextState == 23) {
			nextState = currentState;
			if(fifthItemIsExit)nextState = 26;
			else if (GameConfig.menuIndex == 3) nextState = 76;
			else { GameConfig.linkRequested = true; historyPosition--; }
		}else {
		switch (nextState) {
		// Exit code from state 0; requestedState 0 is what the rest of the program acts on.
		case -5:
			GameConfig.requestedState = 0; break; 
		case 21:
		case 23:
			break;
			// Starts mode 80 or 86 without configuring a new menu, and records the code in
			// lastCode for case 85.
			case 40: 
			case 42: 
				GameConfig.resumeSaved = true;
				GameConfig.tutorial  = false;
				GameConfig.tourMode = isJourney(); 
				if (nextState == 40) GameConfig.requestedState = 80;
				else GameConfig.requestedState = 86;
				
				lastCode = GameConfig.requestedState;break;
			// index 4 or 7 is the slot toggle's stateCursors entry, optionState 6 or 9 the option
			// row, and baseSlot 0 or 2 the base slot. For example, action 43 with playerMode 1 gives
			// gameSlot 3 and clears saveSlots[3], which is the slot advance checks as base plus
			// playerMode.
			case 41: 
			case 43: {
					GameConfig.tourMode = isJourney();
					int index; 
					int baseSlot;  
					int optionState; 
					int code;
					
					if (nextState == 41) 
					{ index = 4; baseSlot = 0; optionState = 6; code = 80; } 
					else { index = 7; baseSlot = 2; optionState = 9; code = 86; }
	
					GameConfig.playerMode = (byte)stateCursors[index]; 
					// A playerMode of 1 means the second item was picked on state 4 or 7, so the
					// stored options are ignored.
					if (GameConfig.playerMode == 1) {
							GameConfig.firstPlayer = 0;
					}else{
							GameConfig.firstPlayer = (byte)stateValues[optionState][0]; 
							GameConfig.difficulty = (byte)stateValues[optionState][1];
					}
					
					// Special mode always uses slot 7 and derives difficulty from the stage; for
					// example, stage 7 gives 1.
					if (GameConfig.tourMode){
					
							GameConfig.gameSlot  = 7;
							GameConfig.levelNumber  = stateCursors[19];
							lastStage = GameConfig.levelNumber ; 
							GameConfig.difficulty = difficultyFromIndex();
						
						}else{ GameConfig.gameSlot  = (byte)(baseSlot + GameConfig.playerMode);
							GameConfig.levelNumber  = 0;
						}
					GameConfig.resumeSaved  = false;
					GameConfig.tutorial  = false;
					GameConfig.saveSlots [GameConfig.gameSlot ] = null; 
					GameConfig.requestedState = code;
					lastCode = GameConfig.requestedState;
					break;
			}
			// Mode 82 or 88, with the grid hidden.
			case 44: 
			case 48: 
				GameConfig.tourMode = isJourney(); 
				GameConfig.resumeSaved  = true;
				GameConfig.tutorial  = false;
				if (nextState == 44) GameConfig.requestedState = 82;
				else GameConfig.requestedState = 88;
				lastCode = GameConfig.requestedState; 
				break;
			// The stage comes from stateCursors[19] in tour mode and from the current cursor
			// otherwise. Slot 5 or 6 is cleared, or slot 7 in tour mode.
			case 45: 
			case 49: 
				GameConfig.tourMode = isJourney(); 
				GameConfig.resumeSaved  = false;
				GameConfig.tutorial  = false;
				if(GameConfig.tourMode){GameConfig.levelNumber  = stateCursors[19];lastStage = GameConfig.levelNumber;}
				else GameConfig.levelNumber  = cursor;
				if (nextState == 45){ GameConfig.requestedState = 82;
					GameConfig.gameSlot  = 5;
				}else{GameConfig.requestedState = 88;
					GameConfig.gameSlot  = 6;
				}
				if(GameConfig.tourMode) GameConfig.gameSlot  = 7;	
				GameConfig.saveSlots [GameConfig.gameSlot ] = null;
				lastCode = GameConfig.requestedState; 
				break;
			// Mode 84; in tour mode the stage remembered in lastStage is restored.
			case 46: 
				GameConfig.tourMode = isJourney(); 
				if(GameConfig.tourMode) GameConfig.levelNumber  = lastStage;  
				GameConfig.resumeSaved  = true;
				GameConfig.tutorial  = false;
				GameConfig.requestedState = 84;
				lastCode = GameConfig.requestedState; 
				break;
			// Difficulty comes from the single option of state 14 unless tour mode recomputes
			// it from the stage.
			case 47: 
				GameConfig.tourMode = isJourney(); 
				GameConfig.difficulty = (byte)stateValues[14][0]; 
				
				GameConfig.resumeSaved  = false;
				GameConfig.tutorial  = false;
				if(GameConfig.tourMode){GameConfig.gameSlot  = 7; 
					GameConfig.levelNumber  = stateCursors[19];lastStage = GameConfig.levelNumber;
					GameConfig.difficulty = difficultyFromIndex();
				}else{GameConfig.gameSlot  = 4;
					}
				GameConfig.saveSlots [GameConfig.gameSlot ] = null;
				GameConfig.requestedState = 84;
				lastCode = GameConfig.requestedState; 
				break;
			// Sets state to the launching state so that a later reset with tutorial unwinds
			// back to it.
			case 70: 
				GameConfig.tourMode = false; GameConfig.difficulty = 0;
				GameConfig.resumeSaved  = false;GameConfig.tutorial  = true;
				markedState = currentState;
				GameConfig.requestedState = 84;
				lastCode = GameConfig.requestedState; 
				break;
			// Like 70, but keeps difficulty and starts stage 0 in mode 82 or 88.
			case 71: 
			case 72: 
				GameConfig.tourMode = false;
				GameConfig.resumeSaved  = false;GameConfig.tutorial  = true;
				markedState = currentState;
				GameConfig.levelNumber  = 0;
				if (nextState == 71) GameConfig.requestedState  = 82;
				else GameConfig.requestedState = 88;
				lastCode = GameConfig.requestedState; 
				break;
			case 75:
				message(GameConfig.backOnlyEntry, titles[21], Utils.
					replaceWith(labels2[79], "%1", GameConfig.playerNumber + ""));
				break;
			case 76: 
				message(GameConfig.backOnlyEntry, titles[23], 
						GameConfig.infoText + "\n\n" + GameConfig.infoText2); 
				break;
			// Cases 80 to 84 have the same message shape: mode name, description, labels2[58],
			// then one of two closing labels chosen by touchControls (for 80: 74 when completed,
			// otherwise 69).
			case 80: 
				if (GameConfig.touchControls){ 
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[59].toUpperCase()+"\n\n"+labels2[64]
							+"\n\n"+labels2[58]+"\n"+labels2[74]);
				}else{
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[59].toUpperCase()+"\n\n"+labels2[64]+"\n\n"
							+labels2[58]+"\n"+labels2[69]);
				}break;
			case 81: 
				if (GameConfig.touchControls){
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[60].toUpperCase()+"\n\n"+labels2[65]
							+"\n\n"+labels2[58]+"\n"+labels2[75]);
				}else{
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[60].toUpperCase()+"\n\n"+labels2[65]
							+"\n\n"+labels2[58]+"\n"+labels2[70]);
				}break;
			case 82: 
				if (GameConfig.touchControls){
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[61].toUpperCase()+"\n\n"+labels2[66]
							+"\n\n"+labels2[58]+"\n"+labels2[76]);
				}else{ 
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[61].toUpperCase()+"\n\n"+labels2[66]
							+"\n\n"+labels2[58]+"\n"+labels2[71]);
				}break;
			case 83:
				 if (GameConfig.touchControls){
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[62].toUpperCase()+"\n\n"+labels2[67]
							+"\n\n"+labels2[58]+"\n"+labels2[77]);
				}else{
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[62].toUpperCase()+"\n\n"+labels2[67]
							+"\n\n"+labels2[58]+"\n"+labels2[72]);
				}break;
			case 84:
				 if (GameConfig.touchControls){
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[63].toUpperCase()+"\n\n"+labels2[68]
							+"\n\n"+labels2[58]+"\n"+labels2[78]);
				}else{
					message(GameConfig.backOnlyEntry, labels2[46],
							labels2[63].toUpperCase()+"\n\n"+labels2[68]
							+"\n\n"+labels2[58]+"\n"+labels2[73]);
				}break;
			// Rebuilds the same message from a code: for example, code 82 maps to 65 and closes
			// with label 70, or 75 when completed. savedCode is used in tour mode because
			// showDialog set it.
			case 85: {
			int index=0,closingOffset = 5; 
			if (GameConfig.tourMode) index = descriptionIndex(savedCode); 
			else index = descriptionIndex(lastCode); 
			if (GameConfig.touchControls) closingOffset=10; 
			message(GameConfig.backOnlyEntry, labels2[46],
							labels2[index] +"\n\n"+labels2[58]+"\n"+labels2[index+closingOffset]); 
							  
				break; 
			}
			// Stage modes 90 to 94 open a text dialog instead of a menu.
			case 90: 
			case 91:
			case 92:
			case 93:
			case 94:
				GameConfig.tutorial  = false;
				showDialog(); 
				break;
			
			// Only states 1, 22 and 24 lead here, and each has two values. The new value is copied
			// into all three rows so every option screen agrees, and nextState returns to the
			// caller.
			case 101: case 102: 
				if (nextState == 102) GameConfig.soundSetting   = stateValues[currentState][0];
				else { GameConfig.musicSetting   = stateValues[currentState][1];
				GameConfig.pendingMusic  = 0;
				}
				stateValues[1][0] = GameConfig.soundSetting  ;
				stateValues[1][1] = GameConfig.musicSetting  ;
				stateValues[24][0] = GameConfig.soundSetting  ;
				stateValues[24][1] = GameConfig.musicSetting  ;
				stateValues[22][0] = GameConfig.soundSetting  ;
				stateValues[22][1] = GameConfig.musicSetting  ;
				nextState = currentState;
				break;
			// Re-enters the mode stored by showDialog, on the stage kept in lastStage.
			case 112:
				GameConfig.tutorial  = false;
				GameConfig.resumeSaved  = true;
				GameConfig.tourMode = isJourney(); 
				GameConfig.levelNumber = lastStage;
				GameConfig.requestedState = savedCode;
				break;
			// nextState must be a table index from 0 to 29 here, otherwise the array lookups
			// throw.
			default: {
					byte[] cells = null;
					// Kind 2 (states 11 and 16) shows an overlay array, and kinds 4 and 5 (state
					// 19) show the row status.
					if (stateKinds[nextState] == 2) {
						if (nextState == 11) cells = numberGridStars;
						else cells = slidePuzzleStars;
					} else if (stateKinds[nextState] == 4 || stateKinds[nextState] == 5) {
					cells = boardRows;
				}
				byte[] stageRow = null;
				// Kind 6 (state 20) gets the board row of the stage chosen on state 19.
				if (stateKinds[nextState] == 6) {
						stageRow = MainScreen.board[stateCursors[19]];
					}
				if(savePending) view.writeSaveData();
				savePending = false;
				configure(stateKinds[nextState], titles[nextState],
				stateTexts[nextState], stateTargets[nextState],
				stateOptions[nextState], stateValues[nextState], 
				cells, stateCommands[nextState], stateCursors[nextState], stageRow);
				break;
			}
		}
		// Once currentState matches, update stops calling changeState until the next change.
		currentState = nextState;
		}
		}

	public void update() {

		super.update();
		// This comparison is the only trigger for layout, so any code that changes nextState
		// starts a transition.
		if (currentState != nextState)
			changeState();
	}
	/**
	 * Keys are ignored before the first activation and during scrolling. Each branch checks the
	 * settled state in currentState, and every path ends by storing the selection.
	 */
	public void handleKey(int keyCode) {
		if (!keysEnabled)
			return;

		if(scrolling) return;
		
		// Setting currentState to -100 makes the next update lay out the current target again.
		if (currentState == 24 && keyCode == 8) {
			GameConfig.requestedState = GameConfig.pausedGameState; 
			currentState = -100;
		}else if (currentState == 26 && (keyCode == 6 || keyCode == 5)) {
			
			// The first item uses requestedState 21; any other item acts like key 8.
			if(cursor == 0) GameConfig.requestedState = 21;
			else super.handleKey(8);
		}else if (currentState == 27) {
			// Key 53 wipes all progress: every saveSlots entry including the save in slot 8, the
			// row status, the board and all cursors, the questions' back on "no". It steps back twice.
			if (keyCode == 53) {
				
				for (int i = 0; i < GameConfig.saveSlots.length;  i++)  GameConfig.saveSlots [i] = null;
				
				for(int i = 1; i < numRows; i++)
					for(int j = 0; j < numCols; j++) boardRows[i] = STATE_HIDDEN;
				boardRows[0] = 0; resetBoard(); view.writeSaveData();
				welcomePending = true; TextBubble.instance.dismiss();
				awaitingAnimation = false;
				for(int i = 0; i < stateCursors.length; i ++) stateCursors[i] = i < 25 ? 0 : 1;
				
				scrollOffset = 0;
				super.handleKey(8);
				super.handleKey(8);
				
			}
			else if (keyCode == 54) { 
				TextBubble.instance.dismiss();
				awaitingAnimation = false;
				
				super.handleKey(8);
				
			}else if (keyCode == 5) {
				
				// Key 5 pages through a multi-page bubble, or sets shown to 10000 so it ends.
				if (TextBubble.instance.isPageRevealed()) {
					if (TextBubble.instance.pageIndex < TextBubble.instance.pageCount - 1) {
						TextBubble.instance.pageIndex++;
					}
				} else {
					TextBubble.instance.charsShown = 10000;
				}
				
			}
		}else if (currentState == 28 || currentState == 29) {
			
			// Key 53 deletes the save in the slot advance recorded, and goes to returnState one
			// history level down.
			if (keyCode == 53) {
				GameConfig.saveSlots [slot] = null;
				view.writeSaveData();
				historyPosition--;
				nextState = returnState;
				TextBubble.instance.dismiss();
				awaitingAnimation = false;
				
				welcomePending = false;
			}
			else if (keyCode == 54) { 
				
				TextBubble.instance.dismiss();
				awaitingAnimation = false;super.handleKey(8);
				
			}else if (keyCode == 5)  { 
				
				if (TextBubble.instance.isPageRevealed()) {
					if (TextBubble.instance.pageIndex < TextBubble.instance.pageCount - 1) {
						TextBubble.instance.pageIndex++;
					}
				} else {
					TextBubble.instance.charsShown = 10000;
				}
				
			}
		}else if (currentState == 90 || currentState == 91 || currentState == 92 || currentState == 93 || currentState == 94) {
			
			// Key 59 starts the launch state showDialog stored, from 41 to 49.
			if (keyCode == 59) {
				nextState = launchTargets[0];
				TextBubble.instance.dismiss();
				awaitingAnimation = false;
				
			}else if (keyCode == 8) { 
				
			TextBubble.instance.dismiss();
			awaitingAnimation = false;
			super.handleKey(8);
			
				
			}else if (keyCode == 5) { 
				
			if (TextBubble.instance.isPageRevealed()) {
				if (TextBubble.instance.pageIndex < TextBubble.instance.pageCount - 1) {
					TextBubble.instance.pageIndex++;
				}
			} else {
				TextBubble.instance.charsShown = 10000;
			}
				
			}
			
		}else if (currentState == 25 && (keyCode == 6 || keyCode == 5)) {
				 // The first item returns to GameConfig.pausedGameState, clears the game slot and drops
				 // the pause menu from the history; any other item acts like key 8.
				 if(cursor == 0){GameConfig.requestedState = GameConfig.pausedGameState;
				 	 GameConfig.gamePaused = false;
				 	 GameConfig.resumeSaved = false;
				 	GameConfig.saveSlots [GameConfig.gameSlot]= null;
				 	historyPosition--;
				 }else super.handleKey(8);
		}else if (keyCode == 9) {

			pushHistory(currentState);
			nextState = 26;
		} else
			super.handleKey(keyCode);

		storeSelection();
	}

	public void paint(Graphics g) {

		// Uses a black fill before any state is laid out or after the -5 exit, otherwise a
		// coloured fill, and then draws the menu on top.
		if(currentState == -100 || currentState == -5){
			g.setColor(0x000000);
		}else{g.setColor(0x10205A); } 
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); 
		super.paint(g);
	}

	// Maps a mode code to the index of its description label.
	private int descriptionIndex(int modeCode) {
		int ret = 0;
		
		// Codes 80, 82, 84 and 86 give 64 to 67, and any other code, such as 88, gives 68.
		if(modeCode == 80) ret = 64;
		else if(modeCode == 82) ret = 65;
		else if(modeCode == 84) ret = 66;
		else if(modeCode == 86) ret = 67;
		else ret = 68; 
 						  		
		return ret;
		
		
	}

	// Unwinds the history back to the marked state and makes it the next one.
	private void popToMarkedState() {

		// state must occur at or below historyPosition, or the index falls below zero and throws.
		while (history[historyPosition] != markedState)
			historyPosition--;

		nextState = history[historyPosition];

		// Leaves the position one below the marked entry, which reset then keeps as
		// historyPosition.
		historyPosition--;

	}

	/**
	 * Builds the stage dialog: stage is the one chosen on state 19, and the title is item
	 * cursor of state 3, so the cursor must be 0 to 4. For example, 92 takes its text from
	 * creditsScreen, with launch state 47 and code 84.
	 */
	private void showDialog() { 
		int stage = stateCursors[19];				
		
		GameConfig.levelNumber = stage;
		lastStage = stage;
		String gameName = stateTexts[3][cursor];
		String description = null; 
		int launchState = 0, modeCode = 0;
		
		if (nextState == 90){
			 description = GameStateManager.optionsScreen.describeLevel(stage);
			 launchState = 41;modeCode = 80;
		}else if (nextState == 91){ 
			description = GameStateManager.highScoresScreen.describeLevel(stage, false); 
			launchState = 45;modeCode = 82;
		}else if (nextState == 92){ 
			description = GameStateManager.creditsScreen.describeLevel(stage, false); 
			launchState = 47;modeCode = 84;
		}else if (nextState == 93){ 
			description = GameStateManager.helpScreen.describeLevel(stage); 
			launchState = 43;modeCode = 86;
		}else{ 
			description = GameStateManager.aboutScreen.describeLevel(stage, false);
			launchState = 49;modeCode = 88;
		}
			
		// Keeps the launch state for key 59 and the code for cases 85 and 112.
		launchTargets = new int[] {launchState }; 
		savedCode = (byte)modeCode;
		showInfoPanel(GameConfig.playBackEntry, description, gameName, launchTargets);
	}

	private byte difficultyFromIndex() { 

		// Stages 0 to 4 give 0, 5 to 9 give 1, and 10 or more give 2; for example, 12 gives 2.
		if(GameConfig.levelNumber < 5) return 0;
		else if(GameConfig.levelNumber < 10) return 1;
		else return 2; 
					   					   					   
	}

	public boolean isJourney() {  
		// stateTargets[2] is {3, 18, 75, 22, 23}, so this is true only when state 2's remembered
		// item is the second one.
		return stateTargets[2][stateCursors[2]] == 18;
}

	/**
	 * Marks every row except row 0 as locked, then opens row k+1 whenever row k has a cell of 10,
	 * setting its non-10 cells to 0. For example, one 10 in row 0 turns row 1's cells to 0 and
	 * sets boardRows[1] to 0. Fully done rows are then marked 10.
	 */
	public void updateStageStatus() { 
	for (int i = 1; i < numRows; i++)
	for (int l = 0; l < numCols; l++)
	boardRows[i] = STATE_HIDDEN; 
	boardRows[0] = 0;
	
	for (int k = 0; k < numRows - 1; k++) { 
	int count = 0;
	
	for (int j = 0; j < numCols; j++) { if (board[k][j] == STATE_FULL) {
	 
	if (board[k + 1][j] != STATE_FULL)
	board[k + 1][j] = 0;
	count++;
	for (int i = 0; i < numCols; i++)
		if (board[k + 1][i] != STATE_FULL)
			 board[k + 1][i] = 0;
	}
	}
	if (count >= 1) { 
	boardRows[k + 1] = 0;}
	}
	boolean complete = true;
	
	for (int i = 0; i < numRows; i++) {
	for (int j = 0; j < numCols; j++) {
	if (board[i][j] != STATE_FULL)
		complete = false;
	}
	if (complete)
		boardRows[i] = 10;
	// Resets the flag for the next row; without this, one incomplete row would stop all later rows
	// from being marked.
	complete = true;
	}
	}

	/**
	 * Looks only at rows 0 to 14 (numRows minus 5). allDone means all those cells are 10,
	 * stageDone means row stage is all 10, and columnDone means column is 10 in all those rows.
	 * stage must be below numRows and column below numCols.
	 */
	private boolean[] completion(int stage, int column) {
		boolean allDone = true;
		boolean stageDone = true;
		boolean columnDone = true;
		
		for (int i = 0; i < numRows - 5; i++) {
			for (int j = 0; j < numCols; j++) {
				if (board[i][j] != STATE_FULL) allDone = false;
				if (board[stage][j] != STATE_FULL) stageDone = false;
			}
			if (board[i][column] != STATE_FULL)
				columnDone = false;
		}
		return new boolean[] { allDone, stageDone, columnDone };
	}

	public void advance() {
		 

		// States 5 and 8 read the slot toggle. If the selected save slot (base plus playerMode)
		// is empty, they go to the option screen 6 or 9 when playerMode is 0, or launch 41 or 43
		// directly.
		if (nextState == 5 || nextState == 8) { 
			int progressIndex;
			int toggleState;
			int base;
			int optionState;
			int launchState;
			if (nextState == 5) {
				progressIndex = 5; toggleState = 4; base = 0; optionState = 6; launchState = 41;
				returnState = 6;
	
			} else {
				progressIndex = 8; toggleState = 7; base = 2; optionState = 9; launchState = 43;
				returnState = 9;
			}
			stateCursors[progressIndex] = 0;
			GameConfig.playerMode = (byte) stateCursors[toggleState];
			slot = base + GameConfig.playerMode;

			if (GameConfig.saveSlots[base + GameConfig.playerMode] == null) {
				if (GameConfig.playerMode == 0)
					nextState = optionState;
				else
					nextState = launchState;
				GameConfig.resumeSaved = false;

			}
			
		}

		// Second toggle item skips the option screen and launches directly.
		if (nextState == 6) { 
			GameConfig.playerMode = (byte) stateCursors[4];
			if (GameConfig.playerMode == 1)
				nextState = 41;

		}

		if (nextState == 9) { 
			GameConfig.playerMode = (byte) stateCursors[7];
			if (GameConfig.playerMode == 1)
				nextState = 43;
		}

		// States 13, 10, 15 and 18 guard save slots 4 to 7. Their cursor is reset, and an empty
		// slot skips to the next state (14, 11, 16, 19), while returnState keeps that target for
		// deletions.
		if (nextState == 13) {
			returnState = 14;
			slot = 4;
			stateCursors[13] = 0;

			if (GameConfig.saveSlots[4] == null)
				nextState = 14;
		}

		if (nextState == 10) {
			returnState = 11;
			slot = 5; stateCursors[nextState] = 0;

			if (GameConfig.saveSlots[5] == null){ nextState = 11; }

		}
		if (nextState == 15) {

			returnState = 16;
			slot = 6; stateCursors[nextState] = 0;

			if (GameConfig.saveSlots[6] == null)
				nextState = 16;

		}
		if (nextState == 18) { 
			
			returnState = 19;
			slot = 7; 
			stateCursors[nextState] = 0;

			
			if (GameConfig.saveSlots[7] == null) nextState = 19;
			
		}
		// Full restart: it resets flags, history and the five other screens, then lands on state
		// 2.
		if (nextState == 111) {
			
				GameConfig.backgroundImage = Utils.loadImage(GameConfig.backgroundPath);
			GameConfig.gamePaused = false;
			GameConfig.musicReady = true;
			GameConfig.pendingMusic  = 0;

			historyPosition = 0;
			view.writeSaveData(); 
			GameStateManager.helpScreen.reset();
			GameStateManager.optionsScreen.reset();
			GameStateManager.highScoresScreen.reset();
			GameStateManager.aboutScreen.reset();
			GameStateManager.creditsScreen.reset();
			nextState = 2;
		}
		if (nextState == 18) {

		}
	}

	// Remembers the cursor position chosen on the current state.
	private void storeSelection() {
		// Only a settled state that has a table entry is recorded. Kind-2 screens with a cursor of
		// 100 or more store their page start instead; for example, page 2 gives 40.
		if (currentState == nextState && currentState >= 0 && currentState < stateCursors.length) {
			if (mode == 2 && cursor >= 100) {
				stateCursors[currentState] = pageIndex * 4 * 5;
			} else {
				stateCursors[currentState] = cursor;
			}
		}
	}

/**
 * Runs on every layout, so saveSlots[8] always holds the latest tables.
 */
private void saveSlot(){  GameConfig.saveSlots [8] = serialize();	};

/**
 * Reads bytes in exactly the order serialize writes them. With no data it reports false and sets
 * welcomePending. Any cell of 10 clears that flag. An exception returns false with the
 * tables partly overwritten.
 */
private boolean deserialize(){ byte[] data = GameConfig.saveSlots [8];
		if(data == null) { welcomePending = true; return false; } try{ ByteArrayInputStream iS = new
		ByteArrayInputStream(data); DataInputStream dS = new DataInputStream(iS);
		savedCode = dS.readByte();
stateValues[6][0] = dS.readByte(); stateValues[6][1] = dS.readByte();
stateValues[9][0] = dS.readByte(); stateValues[9][1] = dS.readByte();
stateValues[14][0] = dS.readByte();
int cellCount = pageCount * 4 * 5; for(int i = 0; i < cellCount; i++){ numberGridStars[i] =
dS.readByte();	slidePuzzleStars[i] = dS.readByte();
		}welcomePending = true;
		for(int i = 0; i < numRows; i++) for(int j = 0; j < numCols; j++){
	board[i][j] = dS.readByte();
		if(board[i][j] == STATE_FULL) welcomePending = false;
		}
lastStage = dS.readByte();	dS.close(); return true;
		}catch(Exception e) { return false;	}
		}
/**
 * Writes savedCode, the five option bytes, the overlay bytes interleaved, the board row by row,
 * and lastStage. writeByte keeps only the low 8 bits. For example, a pageCount of 3 would give
 * 1+5+120+100+1 = 227 bytes.
 */
private byte[] serialize(){ byte[] data = null;	
		try{ ByteArrayOutputStream bS = new ByteArrayOutputStream();
				DataOutputStream dS = new DataOutputStream(bS);
				dS.writeByte(savedCode);
				dS.writeByte(stateValues[6][0]);
				dS.writeByte(stateValues[6][1]);
				dS.writeByte(stateValues[9][0]);
				dS.writeByte(stateValues[9][1]);
				dS.writeByte(stateValues[14][0]);
				int cellCount = pageCount * 4 * 5;
				for(int i = 0; i < cellCount; i++){
				dS.writeByte(numberGridStars[i]); dS.writeByte(slidePuzzleStars[i]);
				}
				for(int i = 0; i < numRows; i++){ 
					for(int j = 0; j < numCols; j++) { 
						dS.writeByte(board[i][j]);
						}
					}
					dS.writeByte(lastStage);
					dS.flush();
					data = bS.toByteArray();
					dS.close();
					}catch(Exception e){}
					 return data;} 
/**
 * Replaces the static board with a new grid, all -1 except row 0, which is 0 so the first row
 * starts open.
 */
private void resetBoard(){ 
	board = new byte[numRows][numCols]; 
	for(int i = 0; i < numRows; i++)  {
		for(int j = 0; j < numCols; j++) {
			board[i][j] = STATE_HIDDEN;
			} 
		}  boardRows[0] = 0;
		 
		for(int j = 0; j < numCols; j++) {
			board[0][j] = 0; 
			}
}
}
