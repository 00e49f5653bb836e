/*
 * Holds an ordered list of three-byte records in a Vector that can be taken from either end,
 * builds records from ints, and converts the list to and from flat byte arrays.
 */
import java.util.Vector;

/**
 * List of three-byte entries.
 */
public class TripleList {
	public Vector items;

	public TripleList() {
		clear();
	}

	public void clear() {
		if (items != null) {
			items.removeAllElements();
		} else {
			items = new Vector();
		}
	}

	public int size() {
		return items.size();
	}

	public void add(byte[] b) {
		items.addElement(b);
	}

	public byte[] get(int index) {
		return (byte[]) items.elementAt(index);
	}

	public byte[] removeLast() {
		// Vector.lastElement throws when the list is empty, and firstElement in removeFirst does
		// the same.
		byte[] result = (byte[]) items.lastElement();
		items.removeElementAt(items.size() - 1);
		return result;
	}

	public byte[] removeFirst() {
		byte[] result = (byte[]) items.firstElement();
		items.removeElementAt(0);
		return result;
	}

	/**
	 * Keeps only the sign of delta, so encodeStep(4, -7) gives {4, 0, -1}.
	 */
	public static byte[] encodeStep(int x, int delta) {
		int sign;
		if (delta < 0) {
			sign = -1;
		} else if (delta > 0) {
			sign = 1;
		} else {
			sign = 0;
		}
		return pack3((byte) x, (byte) 0, (byte) sign);
	}

	public static byte[] encode(int first, int second, int third) {
		// Each value is cut to its low eight bits, so 200 is stored as -56.
		return pack3((byte) first, (byte) second, (byte) third);
	}

	public static byte[] pack3(byte x1, byte x2, byte x3) {
		byte[] arr = new byte[3];
		arr[0] = x1;
		arr[1] = x2;
		arr[2] = x3;
		return arr;
	}

	public byte[] serialize() {
		byte[] b = new byte[3 * size() + 1];
		// The count goes through the same byte cast, so above 127 entries it wraps: 200 entries
		// are written as -56.
		b[0] = (byte) size();
		int pos = 1;
		for (int i = 0; i < size(); i++) {
			byte[] triple = get(i);
			b[pos++] = triple[0];
			b[pos++] = triple[1];
			b[pos++] = triple[2];
		}
		return b;
	}

	public void deserialize(byte[] b) {
		clear();
		int pos = 0;
		// Reads triples from index 0 and drops any leftover bytes, so a 7-byte array gives two
		// entries.
		for (int i = 0; i < b.length / 3; i++) {
			byte[] item = new byte[3];
			item[0] = b[pos++];
			item[1] = b[pos++];
			item[2] = b[pos++];
			add(item);
		}
	}
}
