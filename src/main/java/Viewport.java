import javax.microedition.lcdui.Graphics;

/**
 * The drawing area shared by the screens: GameConfig.viewWidth by GameConfig.viewHeight, taken when
 * the viewport is created.
 */
public class Viewport {
	public static int width;
	public static int height;
	public static int centerX;

	public Viewport() {
		width = GameConfig.viewWidth;
		height = GameConfig.viewHeight;
		centerX = width / 2;
	}

	public static void apply(Graphics g) {
		g.setClip(0, 0, width, height);
	}
}
