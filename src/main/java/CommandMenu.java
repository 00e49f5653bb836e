/*
 * Keeps the canvas's two soft-key commands in step with labels and action codes that any code can
 * set through the static setters, and turns a soft-key press into an action code on the canvas.
 * The setters only record labels and mark them dirty; the canvas shows new labels only after
 * refreshCommands rebuilds the commands. A CommandMenu must be constructed before the static
 * setters run, because they compare against labels that the constructor sets.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Manages the two soft-key commands on the game canvas.
 */
public class CommandMenu implements CommandListener {
	// Labels and actions are static so any scene can set them through setCommands;
	// refreshCommands() rebuilds the commands when they have changed.
	private GameCanvas screen;

	/**
	 * Set when a shown label must change; refreshCommands clears it after rebuilding.
	 */
	private static boolean dirty;

	private static String leftLabel;
	private static String rightLabel;
	private static byte leftAction;
	private static byte rightAction;

	private static String prevLeft;
	private static String prevRight;
	private static String savedLeft;
	private static String savedRight;
	private static byte savedLeftAction;
	private static byte savedRightAction;
	/**
	 * An instance flag, while the saved labels are static; while it is set, further saveCommands
	 * calls keep the first snapshot.
	 */
	private boolean saved;

	private static Command leftCommand;
	private static Command rightCommand;
	private int commandType;

	public CommandMenu(GameCanvas canvas, int p, int rp) {
		screen = canvas;
		screen.setCommandListener(this);
		GameConfig.softKeyHeight = 0;
		commandType = Command.EXIT;
		leftLabel = "";
		rightLabel = "";
		leftCommand = new Command(leftLabel, commandType, 10);
		rightCommand = new Command(rightLabel, commandType, 90);
		screen.addCommand(leftCommand);
		screen.addCommand(rightCommand);
		dirty = false;
		saved = false;
	}

	public void onHide() {
	}

	public static void setCommands(String left, byte leftAct, String right, byte rightAct) {
		// While GameStateManager.paused is set, requests are dropped rather than queued, so labels
		// set during a pause are lost.
		if (GameStateManager.paused) {
			return;
		}
		// Only a label change needs a rebuild; a new action code alone takes effect at once,
		// because commandAction reads leftAction and rightAction at the moment a key is pressed.
		if (!leftLabel.equals(left) || !rightLabel.equals(right)) {
			dirty = true;
		}
		prevLeft = leftLabel;
		prevRight = rightLabel;
		leftLabel = left;
		leftAction = leftAct;
		rightLabel = right;
		rightAction = rightAct;
	}

	public static void setCommandsFrom(CommandSpec spec) {
		if (GameStateManager.paused) {
			return;
		}
		if (!leftLabel.equals(spec.leftLabel) || !rightLabel.equals(spec.rightLabel)) {
			dirty = true;
		}
		prevLeft = leftLabel;
		prevRight = rightLabel;
		leftLabel = spec.leftLabel;
		leftAction = spec.leftAction;
		rightLabel = spec.rightLabel;
		rightAction = spec.rightAction;
	}

	public void saveCommands() {
		// Only the first save before a restoreCommands is kept: save A, set B, save again, and
		// restore brings back A.
		if (!saved) {
			savedLeft = leftLabel;
			savedLeftAction = leftAction;
			savedRight = rightLabel;
			savedRightAction = rightAction;
			saved = true;
		}
	}

	public void restoreCommands() {
		if (saved) {
			prevLeft = leftLabel;
			prevRight = rightLabel;
			leftLabel = savedLeft;
			leftAction = savedLeftAction;
			rightLabel = savedRight;
			rightAction = savedRightAction;
			// Marked dirty in every case, so the commands are rebuilt even when the restored
			// labels match the current ones.
			dirty = true;
			saved = false;
		}
	}

	public static void setActive(boolean active) {
	}

	public void refreshCommands() {
		if (dirty) {
			screen.removeCommand(leftCommand);
			screen.removeCommand(rightCommand);
			// Commands are recreated because a Command label cannot be changed after construction;
			// the left one then gets Command.SCREEN, not the stored type.
			leftCommand = new Command(leftLabel, Command.SCREEN, 10);
			rightCommand = new Command(rightLabel, commandType, 90);
			screen.addCommand(leftCommand);
			screen.addCommand(rightCommand);
			dirty = false;
		}
	}

	public void commandAction(Command c, Displayable d) {
		byte action = 0;
		// Any command other than the two current ones maps to action 0.
		if (c.equals(leftCommand)) {
			action = leftAction;
		} else if (c.equals(rightCommand)) {
			action = rightAction;
		}
		// Each press overwrites pendingAction, so when two presses arrive before it is read, only
		// the later one counts.
		screen.pendingAction = action;
	}

	public void render(Graphics gfx) {
		// Intentionally left blank
	}
}
