/**
 * Tracks the state of the four direction keys.
 */
public class DirectionPad {
	// Opposite direction for each direction index.
	public static final int[] opposite = { 0, 2, 1, 4, 3 };
	/**
	 * Indexed by the same direction codes that getKey and firstPressedExcept use: 0 none, 1 up, 2
	 * down, 3 left, 4 right.
	 */
	public static final String[] directionNames = { "None", "Up", "Down", "Left", "Right" };

	public Button upKey;
	public Button downKey;
	public Button leftKey;
	public Button rightKey;

	/**
	 * Checks up, down, left and right in that order and returns the first pressed code other than
	 * exclusion, or 0 if there is none. With up and left held and exclusion 1, it returns 3.
	 * Passing 0 excludes nothing.
	 */
	public int firstPressedExcept(int exclusion) {
		if (exclusion != 1 && isUpPressed()) {
			return 1;
		}
		if (exclusion != 2 && isDownPressed()) {
			return 2;
		}
		if (exclusion != 3 && isLeftPressed()) {
			return 3;
		}
		if (exclusion != 4 && isRightPressed()) {
			return 4;
		}
		return 0;
	}

	public void clearHandled() {
		// Only keys that are currently pressed have handled cleared.
		if (isUpPressed()) {
			upKey.handled = false;
		}

		if (isDownPressed()) {
			downKey.handled = false;
		}

		if (isLeftPressed()) {
			leftKey.handled = false;
		}

		if (isRightPressed()) {
			rightKey.handled = false;
		}
	}

	public boolean isUpPressed() {
		// Pressed means a count of exactly 1. These methods need all four keys assigned, unlike
		// hasUnhandledPress, which skips null keys.
		return upKey.count == 1;
	}

	public boolean isDownPressed() {
		return downKey.count == 1;
	}

	public boolean isLeftPressed() {
		return leftKey.count == 1;
	}

	public boolean isRightPressed() {
		return rightKey.count == 1;
	}

	public int countPressed() {
		int i = 0;
		if (isUpPressed()) {
			i++;
		}
		if (isDownPressed()) {
			i++;
		}
		if (isLeftPressed()) {
			i++;
		}
		if (isRightPressed()) {
			i++;
		}
		return i;
	}

	public boolean hasManyPressed() {
		// True only with three or four keys pressed.
		return countPressed() > 2;
	}

	public Button getKey(int direction) {
		switch (direction) {
		case 1:
			return upKey;
		case 2:
			return downKey;
		case 3:
			return leftKey;
		case 4:
			return rightKey;
		default:
			return null;
		}
	}

	public boolean hasUnhandledPress() {
		if (upKey != null && upKey.count == 1 && !upKey.handled) {
			return true;
		}
		if (downKey != null && downKey.count == 1 && !downKey.handled) {
			return true;
		}
		if (leftKey != null && leftKey.count == 1 && !leftKey.handled) {
			return true;
		}
		if (rightKey != null && rightKey.count == 1 && !rightKey.handled) {
			return true;
		}
		return false;
	}
}
