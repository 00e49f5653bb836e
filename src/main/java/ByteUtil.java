import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Packing helpers for the save bytes, and drawing helpers sized by setViewport.
 */
public class ByteUtil {
	public static int screenWidth, screenHeight;
	/**
	 * Width that message text is wrapped to: three quarters of the screen.
	 */
	public static int lineWidth;

	public static void setViewport(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		lineWidth = (width * 3) >> 2;
	}

	/**
	 * Two values from -8 to 7 in one byte, the first in the high four bits.
	 */
	public static byte packPair(int high, int low) {
		return (byte) ((high << 4) | (low & 0x0F));
	}

	public static byte[] unpackPair(byte b) {
		return new byte[] { (byte) (b >> 4), (byte) ((b << 28) >> 28) };
	}

	/**
	 * Flag i goes into bit i, so at most 32 flags.
	 */
	public static int packFlags(boolean[] flags) {
		int bits = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				bits |= 1 << i;
			}
		}
		return bits;
	}

	public static boolean[] unpackFlags(int bits) {
		boolean[] flags = new boolean[32];
		for (int i = 0; i < 32; i++) {
			flags[i] = (bits & (1 << i)) != 0;
		}
		return flags;
	}

	/**
	 * A null array is written as the length -1.
	 */
	public static void writeIntArray(DataOutputStream dos, int[] values) throws IOException {
		if (values == null) {
			dos.writeInt(-1);
			return;
		}
		dos.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			dos.writeInt(values[i]);
		}
	}

	public static int[] readIntArray(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		if (length < 0) {
			return null;
		}
		int[] values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = dis.readInt();
		}
		return values;
	}

	public static void writeString(DataOutputStream dos, String s) throws IOException {
		dos.writeBoolean(s != null);
		if (s != null) {
			dos.writeUTF(s);
		}
	}

	public static String readString(DataInputStream dis) throws IOException {
		return dis.readBoolean() ? dis.readUTF() : null;
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/**
	 * Outlines the w by h pixels from (x, y); Graphics.drawRect would cover one more each way.
	 */
	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws the lines centred on the screen, in the colour already set.
	 */
	public static void drawTextLines(Graphics g, Font font, String[] lines) {
		if (lines == null) {
			return;
		}
		g.setFont(font);
		int y = (screenHeight - lines.length * font.getHeight()) >> 1;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
		}
	}
}
