import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the pause and the save data, driven through the phone's keys.
 */
public class StartTest {

	@Test
	public void startGoesFromTheLanguageMenuToTheMainMenu() throws Exception {
		Phone.start();
		assertEquals(2, GameConfig.availableLanguages.length);
		// Down picks the second language, French. A pause (a call) comes as the loading starts,
		// before the labels are read: the paused screen still draws, and its soft key resumes.
		Phone.press(Phone.DOWN);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		GameStateManager manager = Phone.manager();
		manager.onKey(5);
		manager.update();
		assertTrue(manager.loading);
		manager.render(Image.createImage(176, 208).getGraphics());
		Phone.soft(false);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameConfig.currentState == 0;
			}
		});
		assertEquals("fr", GameConfig.languageCode);
		assertEquals(152, GameConfig.labels.length);
		// A key skips a logo; the sound screen (state 1) follows the last one.
		while (GameConfig.currentState != 1) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.hub().currentState == 1;
			}
		});
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.hub().currentState == 2;
			}
		});

		// The platform pauses and restarts the MIDlet: the paused screen shows until its soft
		// key resumes.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(GameStateManager.paused);
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.hub().cursor);
		Phone.soft(false);
		assertFalse(GameStateManager.paused);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.hub().cursor);
		// The menu's own soft keys are back: the right one asks to exit; "no" returns.
		Phone.soft(false);
		assertEquals(26, Phone.hub().currentState);
		Phone.press(Phone.FIRE);
		Phone.frames(3);
		assertEquals(2, Phone.hub().currentState);
	}

	@Test
	public void saveDataRoundTripKeepsNullSlots() throws Exception {
		Phone.start();
		GameStateManager manager = Phone.manager();
		byte[][] slots = GameConfig.saveSlots;
		manager.initSaveData();
		assertTrue(GameConfig.playerNumber >= 0 && GameConfig.playerNumber < 99);
		GameConfig.saveSlots[4] = new byte[] { 9, 8 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		manager.save(new DataOutputStream(bytes));
		GameConfig.saveSlots = null;
		manager.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(9, GameConfig.saveSlots.length);
		assertNull(GameConfig.saveSlots[3]);
		assertEquals(8, GameConfig.saveSlots[4][1]);
		GameConfig.saveSlots = slots;
	}
}
