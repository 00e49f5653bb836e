/*
 * Collects static helpers used across the game: resource loading, string splitting, replacement
 * and word wrapping, random numbers, time formatting and a routine that draws a bordered box.
 * replaceWith builds on split, and wrapText hands every line after the first to wrapRemaining,
 * which uses the same break rules. The random helpers create the shared Random lazily on first
 * use, seeded from the clock unless seedRandom sets a seed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Utils {
	private static Random random;

	public static Image loadImage(String path) {
		return ResourceArchive.loadImage(path);
	}

	public static void drawPixels(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width,
			int height, boolean processAlpha) {
		g.drawRGB(pixels, offset, scanLength, x, y, width, height, processAlpha);
	}

	public static byte[] readResourceBytes(String path, Object caller) {
		try {
			// Any failure returns null, including a missing resource, because the null stream from
			// getResourceAsStream makes read throw inside the try.
			InputStream inputStream = caller.getClass().getResourceAsStream(path);
			byte[] buffer = new byte[1];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while (inputStream.read(buffer) != -1) {
				outputStream.write(buffer[0]);
			}
			inputStream.close();
			return outputStream.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static String[] readStringArray(String path, Object caller) {
		String[] array = null;
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = caller.getClass().getResourceAsStream(path);
			dis = new DataInputStream(is);
			// Expects an int count followed by that many strings in DataOutputStream's modified
			// UTF-8. If reading fails part way, the array comes back with the remaining entries
			// null; it is null if the count itself could not be read.
			int length = dis.readInt();
			array = new String[length];
			for (int i = 0; i < length; i++) {
				array[i] = dis.readUTF();
			}
		} catch (Exception e) {
		}
		try {
			if (dis != null) {
				dis.close();
			}
		} catch (Exception e) {
		}
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e2) {
		}
		return array;
	}

	public static String[] split(String string, String delimiter) {
		Vector vector = new Vector();
		int pos, delimiterLength, start;
		delimiterLength = delimiter.length();
		pos = string.indexOf(delimiter);
		if (pos < 0) {
			return new String[] { string };
		} else {
			start = 0;
			vector.addElement(string.substring(start, pos));
			start = pos;
			// Empty pieces are kept, so "a,b,,c" gives ["a", "b", "", "c"], and a trailing
			// delimiter adds a final empty string, so "a," gives ["a", ""].
			do {
				pos = string.indexOf(delimiter, start + delimiterLength);
				if (pos == -1) {
					pos = string.length();
				}
				vector.addElement(string.substring(start + delimiterLength, pos));
				start = pos;
			} while (start != string.length());
		}
		String[] result = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++)
			result[i] = (String) vector.elementAt(i);
		vector.removeAllElements();
		return result;
	}

	/**
	 * Splits text into lines no wider than width, breaking after a space or
	 * newline where possible.
	 */
	public static String[] wrapText(Font f, String string, int width) {
		int count = 0;
		Vector rows = new Vector();
		int size = string.length();
		int x = 0;
		int breakPos = 0;
		int end = 0;

		// Scans until the width is reached or passed; the last character scanned may overflow, and
		// the check below decides whether it stays on the line.
		while (x < width && end < size) {
			char ch = string.charAt(end);
			// A newline counts as the full width, so it ends the scan and forces a break right
			// after it.
			int cw = ch == '\n' ? width : f.charWidth(ch);

			if (ch == ' ' || ch == '\n') {
				breakPos = end + 1;
			}

			x += cw;
			end++;
		}

		// With no space found, or at the end of text that fits, the line breaks where the width
		// ran out, before the character that crossed it.
		if (breakPos == 0 || end >= size && x <= width) {
			// With 6-px characters, width 20 and no space, x is 24 after "abcd" with end 4, so the
			// break falls at 3 and the line is "abc". The end > 1 test keeps one character even
			// when it is wider than the line. When a space was found, the line ends just after it,
			// trailing space included.
			breakPos = x > width && end > 1 ? end - 1 : end;
		}

		rows.addElement(string.substring(0, breakPos).replace('\n', ' '));
		count++;

		// An empty string yields a single empty line.
		if (breakPos < size) {
			return wrapRemaining(rows, f, string, width, breakPos, end, count);
		}

		String[] result = new String[rows.size()];
		for (int i = 0; i < rows.size(); i++)
			result[i] = (String) rows.elementAt(i);
		return result;
	}

	private static String[] wrapRemaining(Vector rows, Font f, String string, int width, int start, int end,
			int count) {
		// For a positive width, every pass takes at least one character because the break never
		// falls back to start, so the loop reaches the end of the string.
		for (boolean done = false; !done; done = start >= string.length()) {
			// Each further line starts at the previous line's break position.
			end = start;
			int breakPos = start;
			int x = 0;

			while (x < width && end < string.length()) {
				char ch = string.charAt(end);
				int cw = ch == '\n' ? width : f.charWidth(ch);

				if (ch == ' ' || ch == '\n') {
					breakPos = end + 1;
				}

				x += cw;
				end++;
			}

			if (breakPos == start || end >= string.length() && x <= width) {
				breakPos = x > width && end > start + 1 ? end - 1 : end;
			}

			rows.addElement(string.substring(start, breakPos).replace('\n', ' '));
			count++;
			start = breakPos;
		}

		String[] result = new String[rows.size()];
		for (int i = 0; i < rows.size(); i++)
			result[i] = (String) rows.elementAt(i);
		return result;
	}

	public static String replaceWith(String string, String oldValue, String newValue) {
		StringBuffer stringBuffer = new StringBuffer();
		// Replacing "-" with "+" in "a-b-" splits it into ["a", "b", ""] and rejoins it as "a+b+".
		if (string.indexOf(oldValue) != -1) {
			String[] array = split(string, oldValue);
			int numberOfSplits = array.length;
			for (int j = 0; j < numberOfSplits - 1; j++) {
				stringBuffer.append(array[j] + newValue);
			}
			stringBuffer.append(array[numberOfSplits - 1]);
		} else {
			stringBuffer.append(string);
		}
		return stringBuffer.toString();
	}

	public static long currentTimeMillis() {
		return new Date().getTime();
	}

	public static void initRandom() {
		Date date = new Date();
		random = new Random(date.getTime());
	}

	public static void seedRandom(long seed) {
		if (random == null) {
			initRandom();
		}
		// Creating the generator first gives setSeed an object to act on; after seeding, the same
		// seed gives the same sequence.
		random.setSeed(seed);
	}

	public static long nextLong() {
		if (random == null) {
			initRandom();
		}
		return Math.abs(random.nextLong());
	}

	public static int randomInt(int bound) {
		if (bound == 0) {
			return bound;
		}
		if (random == null) {
			initRandom();
		}
		// The remainder takes the sign of nextInt, so it is flipped to give 0 to bound - 1 for a
		// positive bound. A bound of 0 returns 0 without touching the generator.
		int x = random.nextInt() % bound;
		if (x < 0) {
			return -x;
		}
		return x;
	}

	public static int[] shuffledIndices(int length) {
		int[] values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = i;
		}
		// Each step swaps position i with a random position from i to the end. For length 3, the
		// first swap picks among 0, 1 and 2, and the last swap leaves position 2 in place.
		for (int i = 0; i < length; i++) {
			int j = randomInt(length - i);
			int temp = values[i];
			values[i] = values[i + j];
			values[i + j] = temp;
		}
		return values;
	}

	public static String orDefault(String byProperty, String byDefault) {
		// The string "0" counts as unset, the same as null.
		return byProperty == null || byProperty.equals("0") ? byDefault : byProperty;
	}

	public static String decodeUnicodeEscapes(String name) {
		int i = 0;
		int stop = name.length();
		StringBuffer buffer = new StringBuffer();
		while (i < stop) {
			char c = name.charAt(i);
			// Only a backslash followed by 'u', with at least six characters left, is decoded: its
			// four hex digits become one char and the scan skips all six. Non-hex digits make
			// parseInt throw a NumberFormatException to the caller.
			if (c != '\\' || i + 6 > stop || name.charAt(i + 1) != 'u') {
				buffer.append(c);
				++i;
				continue;
			}
			String code = name.substring(i + 2, i + 2 + 4);
			buffer.append((char) Integer.parseInt(code, 16));
			i += 6;
		}
		return buffer.toString();
	}

	/** Formats milliseconds as M:SS. */
	public static String formatTime(long millis) {
		// 125000 ms gives "2:05"; minutes are not capped at an hour, so 3725000 ms gives "62:05".
		millis /= 1000;
		long minutes = millis / 60;
		long seconds = millis % 60;
		String time = minutes + ":";
		if (seconds < 10) {
			time = time + "0";
		}
		return time + seconds;
	}

	/**
	 * Draws a white box with a black outline and a grey bevel.
	 */
	public static void drawBevelBox(Graphics g, int x, int y, int w, int h) {
		int size = 1;
		// The box covers x - 2 to x + w + 1 across and y - 1 to y + h down, so callers must leave
		// two pixels at the sides and one above and below. White goes first because the black
		// outline and the grey bevel paint over parts of it.
		g.setColor(0x00FFFFFF);
		g.fillRect(x - size + size, y - size + size, w, h);
		g.fillRect(x - size, y - size + size + size, size, h - (size + size));
		g.fillRect(x + w, y + 1, 1, h - 2);
		g.setColor(0);
		g.fillRect(x - size - size, y - size + size + size, size, h - (size + size));
		g.fillRect(x + w + 1, y + 1, 1, h - 2);
		g.fillRect(x, y - 1, w, 1);
		g.fillRect(x, y + h, w, 1);
		g.fillRect(x - size, y - size + size, size, size);
		g.fillRect(x + w, y, 1, 1);
		g.fillRect(x - size, y - size + h, size, size);
		g.fillRect(x + w, y + h - 1, 1, 1);
		// The grey top row and left column drawn over the white edge form the bevel.
		g.setColor(0x00888888);
		g.fillRect(x - size + size, y - size + size, w, size);
		g.fillRect(x - size, y - size + size + size, size, h - (size + size));
		g.fillRect(x - size + size, y - size + size + size, size, size);
		g.fillRect(x + w, y + 1, 1, 1);
		g.fillRect(x - size + size, y - size + h, size, size);
	}
}
