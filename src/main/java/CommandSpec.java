/**
 * Label and action for each of the two soft keys.
 */
public class CommandSpec {
	public String leftLabel;
	public String rightLabel;
	public byte leftAction;
	public byte rightAction;

	/**
	 * The argument order is left label, left action, right label, right action.
	 */
	public CommandSpec(String left, byte leftAct, String right, byte rightAct) {
		leftLabel = left;
		rightLabel = right;
		leftAction = leftAct;
		rightAction = rightAct;
	}
}
