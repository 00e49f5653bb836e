/**
 * A counter with a handled flag; both start cleared.
 */
public class Button {
	public int count;
	public boolean handled;
	
	public Button() {
		this.count = 0;
		this.handled = false;
	}
}
