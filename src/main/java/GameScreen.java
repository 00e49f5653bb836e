/*
 * Each screen advances state, draws, resets and reacts to key codes.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
	public void update();
	public void paint(Graphics g);
	public void reset();
	public void handleKey(int key);
}
