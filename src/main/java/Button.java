/**
 * A counter with a changed flag; both start cleared.
 */
public class Button {
	public int count;
	public boolean dirty;
	
	public Button() {
		this.count = 0;
		this.dirty = false;
	}
}
