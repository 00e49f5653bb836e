import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Leaving the program from the main menu; it ends the program, so it has a class (and a JVM) of
 * its own.
 */
public class ExitTest {

	@Test
	public void exitAsksAndEndsWithProgressSaved() throws Exception {
		MainScreen hub = Phone.toMainMenu();
		GameConfig.saveSlots[0] = new byte[] { 1, 2, 3 };
		MainScreen.board[3][2] = 10;
		// The right soft key asks first; "no", the default, goes back.
		Phone.soft(false);
		assertEquals(26, hub.currentState);
		Phone.press(Phone.FIRE);
		Phone.frames(3);
		assertEquals(2, hub.currentState);
		// The exit item, then "yes".
		while (hub.cursor != 4) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(26, hub.currentState);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameConfig.currentState == 21;
			}
		});

		// The save holds the slots and the progress: load it as the next start does.
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		int number = GameConfig.playerNumber;
		GameConfig.saveSlots = null;
		MainScreen.board[3][2] = 0;
		GameStateManager manager = new GameStateManager(null, null, 176, 176);
		manager.load(new DataInputStream(new ByteArrayInputStream(saved)));
		assertEquals(number, GameConfig.playerNumber);
		assertEquals(3, GameConfig.saveSlots[0].length);
		assertNull(GameConfig.saveSlots[1]);
		new MainScreen(Phone.canvas).reset();
		assertEquals(10, MainScreen.board[3][2]);
	}
}
