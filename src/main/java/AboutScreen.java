/*
 * Runs the sliding-tile puzzle as a small state machine: -1 entering, 0 briefing, 1 play,
 * 2 result, 3 end. Tiles sit row by row in tiles[], 0 being the gap. A level starts from the
 * solved square and a seeded walk of the gap; each move is counted and saved to the slot in
 * GameConfig.saveSlots, as is the game on leaving or pausing it, so "continue" resumes it. A clock
 * runs while playing and stops in onPause().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class AboutScreen implements GameScreen {

	private static String[] texts = GameConfig.labels;

	/**
	 * Board column of this game in MainScreen.board, and its name is label 59 + column.
	 */
	private static final int COLUMN = 4;

	/**
	 * Row by row, side x side entries: 1..n-1 are the tiles, 0 the gap at index gap.
	 */
	public byte[] tiles;
	public int side;
	public int gap;
	/**
	 * The keys of the walk that made the level, first step first (null after a restore).
	 */
	public byte[] walk;
	public int steps;
	public int moves;
	public long elapsedMillis;
	/**
	 * 0 while the clock stands (entering, pause); update() then only starts counting again.
	 */
	private long lastTickTime;

	/**
	 * Grid level 0..59, or tour stage 0..14 when tour is set.
	 */
	public int level;
	public boolean tour;
	public boolean goalReached;
	public int state;
	private String briefing;
	private CommandSpec commandSpec;

	/**
	 * Runs on entering and from the hub's "main menu" item. A paused game (gamePaused) is kept;
	 * otherwise the game comes from the slot on "continue", else a new one from levelNumber.
	 */
	public void reset(){
		GameConfig.pausedGameState = GameConfig.requestedState;
		GameConfig.newGoalReached = false;
		TextBubble.instance.dismiss();
		lastTickTime = 0;

		if(GameConfig.gamePaused){
			setMenu(commandSpec);
			return;
		}

		tour = GameConfig.tourMode;
		GameConfig.gameSlot = (byte)(tour ? 7 : 6);
		byte[] data = GameConfig.saveSlots[GameConfig.gameSlot];
		if(GameConfig.resumeSaved && data != null){
			restoreState(data);
			briefing = Utils.replaceWith(texts[148], "%1", moves + "");
		}
		else{
			newGame(GameConfig.levelNumber);
			if(GameConfig.tutorial){
				briefing = texts[145];
			}
			else{
				briefing = Utils.replaceWith(texts[144], "%1", (level + 1) + "");
			}
		}
		if(tour){
			briefing = Utils.replaceWith(texts[147], "%1", describeLevel(level, false));
		}
		// The bubble and soft keys are shared, so they change only once update() runs here.
		state = -1;
	}

	/**
	 * Lays out the solved square of the level's side and walks the gap from it: the walk is seeded
	 * by the level (tour stages by 100 + stage) and never undoes its previous step. The shared
	 * generator then gets its time seed back.
	 */
	public void newGame(int id){
		level = id;
		if(tour){
			side = 3 + id / 5;
			steps = 12 + 4 * (id % 5);
			Utils.seedRandom(100 + id);
		}
		else{
			side = 3 + id / 20;
			steps = 10 + 2 * (id % 20);
			Utils.seedRandom(id);
		}
		tiles = new byte[side * side];
		for(int i = 0; i < tiles.length - 1; i++){
			tiles[i] = (byte)(i + 1);
		}
		gap = tiles.length - 1;
		moves = 0;
		elapsedMillis = 0;

		walk = new byte[steps];
		int last = 0;
		int[] choices = new int[4];
		for(int i = 0; i < steps; i++){
			int count = 0;
			for(int key = 1; key <= 4; key++){
				if(key != opposite(last) && tileFor(key) >= 0){
					choices[count++] = key;
				}
			}
			last = choices[Utils.randomInt(count)];
			slide(last);
			walk[i] = (byte)last;
		}
		Utils.initRandom();
	}

	/**
	 * The key that slides a tile back: left and right, up and down.
	 */
	public static int opposite(int key){
		return ((key - 1) ^ 1) + 1;
	}

	/**
	 * Index of the tile that key 1..4 (left, right, up, down) slides into the gap, or -1 when the
	 * gap is at that edge: left takes the tile right of the gap, up the tile below it.
	 */
	public int tileFor(int key){
		int x = gap % side + (key == 1 ? 1 : key == 2 ? -1 : 0);
		int y = gap / side + (key == 3 ? 1 : key == 4 ? -1 : 0);
		if(x < 0 || y < 0 || x >= side || y >= side){
			return -1;
		}
		return y * side + x;
	}

	/**
	 * Slides the tile into the gap, or refuses (false) when there is none in that direction.
	 */
	public boolean slide(int key){
		int t = tileFor(key);
		if(t < 0){
			return false;
		}
		tiles[gap] = tiles[t];
		tiles[t] = 0;
		gap = t;
		return true;
	}

	public boolean isSolved(){
		for(int i = 0; i < tiles.length - 1; i++){
			if(tiles[i] != i + 1){
				return false;
			}
		}
		return true;
	}

	/**
	 * Stars for a grid level: 5 within the walk's steps, one less for each further walk's worth,
	 * at least 1.
	 */
	public static int stars(int moves, int steps){
		int s = 5 - (moves - 1) / steps;
		return s < 1 ? 1 : s;
	}

	/**
	 * Goal text of a tour stage for the hub's dialog: its side and three times its walk.
	 */
	public String describeLevel(int stage, boolean b){
		return Utils.replaceWith(Utils.replaceWith(texts[146],
			"%1", (3 + stage / 5) + ""), "%2", (3 * (12 + 4 * (stage % 5))) + "");
	}

	private void setState(int s){
		state = s;
		switch(s){
		case 0:
		case 2:
			setMenu(GameConfig.okOnlyEntry);
			break;
		case 1:
			setMenu(GameConfig.menuOnlyEntry);
			break;
		case 3:
			setMenu(GameConfig.doneOnlyEntry);
			break;
		default:
			break;
		}
	}

	/**
	 * The last move solved the square: the slot is emptied, a grid level keeps its best stars, a
	 * tour stage is judged, and the bubble gives the result.
	 */
	private void finish(){
		GameConfig.saveSlots[GameConfig.gameSlot] = null;
		String text = Utils.replaceWith(Utils.replaceWith(texts[149],
			"%1", moves + ""), "%2", Utils.formatTime(elapsedMillis));
		goalReached = true;
		if(tour){
			goalReached = moves <= 3 * steps;
			if(goalReached){
				text += " " + texts[114];
			}
			else{
				text += " " + Utils.replaceWith(texts[115], "%1", Utils.replaceWith(Utils.replaceWith(
					texts[150], "%1", (3 * steps) + ""), "%2", moves + ""));
			}
		}
		else if(stars(moves, steps) > MainScreen.slidePuzzleStars[level]){
			MainScreen.slidePuzzleStars[level] = (byte)stars(moves, steps);
		}
		GameConfig.pendingMusic = goalReached ? 3 : 4;
		setState(2);
		TextBubble.instance.setText(text);
	}

	/**
	 * The clock counts only in play; a bubble state moves on once the bubble and avatar are gone.
	 */
	public void update(){
		long now = System.currentTimeMillis();
		if(state == 1 && lastTickTime != 0){
			elapsedMillis += now - lastTickTime;
		}
		lastTickTime = now;

		if(state == -1){
			TextBubble.instance.setAvatar(Utils.loadImage(tour
				? "/Char" + GameConfig.stageAvatars[level] + ".png" : "/Char3.png"));
			setState(0);
			TextBubble.instance.setText(briefing);
		}
		if((state == 0 || state == 2) && !TextBubble.instance.active
			&& TextBubble.instance.isAvatarHidden()){
			setState(state + 1);
		}
	}

	public void onPause(){
		save();
		lastTickTime = 0;
	}

	public void handleKey(int key){
		if(TextBubble.instance.active){
			TextBubble.instance.onKey(key);
			return;
		}

		if(key == 10){
			save();
			GameConfig.requestedState = 1;
			GameConfig.gamePaused = true;
			return;
		}

		if(key == 31 && state == 3){
			GameConfig.requestedState = 1;
			GameConfig.gamePaused = false;
			if(tour && goalReached){
				if(MainScreen.board[level][COLUMN] != 10){
					GameConfig.newGoalReached = true;
					GameConfig.lastPlayed = texts[59 + COLUMN];
					GameConfig.goalColumn = COLUMN;
				}
				MainScreen.board[level][COLUMN] = 10;
			}
			GameConfig.saveSlots[GameConfig.gameSlot] = null;
			return;
		}

		if(state == 1 && key >= 1 && key <= 4 && slide(key)){
			moves++;
			if(isSolved()){
				finish();
			}
			else{
				save();
			}
		}
	}

	/**
	 * Stores the game in its slot while it is played, so "continue" resumes it.
	 */
	private void save(){
		if(state == 1){
			GameConfig.saveSlots[GameConfig.gameSlot] = serializeState();
		}
	}

	private void setMenu(CommandSpec menu){
		commandSpec = menu;
		CommandMenu.setCommandsFrom(menu);
	}

	/**
	 * Level, walk length, moves, clock, side and the tiles; restoreState() reads the same order.
	 */
	public byte[] serializeState(){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(level);
			dos.writeByte(steps);
			dos.writeShort(moves);
			dos.writeLong(elapsedMillis);
			dos.writeByte(side);
			dos.write(tiles);
			dos.close();
			return baos.toByteArray();
		}
		catch(Exception e){
			return null;
		}
	}

	public void restoreState(byte[] data){
		try{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			level = dis.readByte();
			GameConfig.levelNumber = level;
			steps = dis.readByte();
			moves = dis.readShort();
			elapsedMillis = dis.readLong();
			side = dis.readByte();
			tiles = new byte[side * side];
			dis.readFully(tiles);
			dis.close();
		}
		catch(Exception e){}
		for(int i = 0; i < tiles.length; i++){
			if(tiles[i] == 0){
				gap = i;
			}
		}
		walk = null;
	}

	/**
	 * Moves and clock on top, then the square: light boxes with their numbers, the gap dark.
	 */
	public void paint(Graphics g){
		int w = GameConfig.viewWidth;
		int h = GameConfig.viewHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0x91A1D0);
		g.fillRect(0, 0, w, h);
		if(tiles == null){
			return;
		}

		BitmapFont font = GameConfig.creditsFont;
		int top = font.lineHeight + 4;
		font.drawString(g, Utils.replaceWith(texts[151], "%1", moves + ""), 4, 2,
			Graphics.TOP | Graphics.LEFT);
		font.drawString(g, Utils.formatTime(elapsedMillis), w - 4, 2, Graphics.TOP | Graphics.RIGHT);

		int cell = Math.min(w, h - top) * 9 / 10 / side;
		int left = (w - cell * side) / 2;
		int y0 = top + (h - top - cell * side) / 2;
		for(int i = 0; i < tiles.length; i++){
			int x = left + (i % side) * cell;
			int y = y0 + (i / side) * cell;
			if(tiles[i] == 0){
				g.setColor(0x303850);
				g.fillRect(x, y, cell, cell);
				continue;
			}
			g.setColor(0xF0E0B0);
			g.fillRect(x, y, cell, cell);
			g.setColor(0x604020);
			g.drawRect(x, y, cell - 1, cell - 1);
			font.drawString(g, tiles[i] + "", x + cell / 2, y + cell / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		}

		if(TextBubble.instance.active || !TextBubble.instance.isAvatarHidden()){
			TextBubble.instance.render(g);
		}
	}
}
