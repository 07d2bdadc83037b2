package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.MenuItem2;

/** The settings hub (29) and its pages, each saved when left (route settings: NavigationSettingsTest). */
public class SettingsTest {

	private static final int DOWN = -2, FIRE = -5, BACK = -7;

	@BeforeClass
	public static void startProgram() throws Exception {
		MidletRunner.startWithKey();
	}

	/** Every test begins on the main menu. */
	@Before
	public void toMainMenu() throws Exception {
		MidletRunner.toMainMenu();
	}

	/** Opens the hub (main menu command 31) and moves down to the item with this command. */
	private static void toHubItem(int itemCommand) throws Exception {
		command(31);
		waitForScreen(29);
		for (int i = 0; i < 5 && focusedCommand() != itemCommand; i++) {
			key(DOWN);
		}
		assertEquals(itemCommand, focusedCommand());
	}

	/** Opens a settings page from the hub with the fire key. */
	private static void openPage(int itemCommand, int screenId) throws Exception {
		toHubItem(itemCommand);
		key(FIRE);
		waitForScreen(screenId);
	}

	private static short focusedCommand() {
		return ((MenuItem2) Lightpilot.activeScreen.getFocusedWidget()).commandId;
	}

	@Test
	public void generalSettingsAreSavedAndKept() throws Exception {
		assertTrue(Settings.showNames);
		openPage(125, 30);
		// the 12-hour clock box (checked here), the imperial map scale and voice box, then the units selector: open
		// it, pick the second entry
		key(FIRE);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(BACK);
		waitForScreen(29);
		generalKept();
		MidletRunner.restart(SettingsTest.class, "generalKept");
	}

	/** Also at the second start, from the record store: imperial units, the 12-hour clock, a metric map scale and voice. */
	public static void generalKept() {
		assertFalse(Settings.showNames);
		Calendar evening = Calendar.getInstance();
		evening.set(Calendar.HOUR_OF_DAY, 20);
		evening.set(Calendar.MINUTE, 12);
		assertEquals("8:12 pm", AppUtil.formatTime(evening));
		assertFalse(Settings.isGpsAvailable());
	}

	@Test
	public void mapSettingsTrafficJamBoxIsSaved() throws Exception {
		assertEquals(0x200, Settings.colorKey & 0x200);
		openPage(128, 32);
		key(FIRE);
		key(BACK);
		waitForScreen(29);
		assertEquals(0xFDFD, Settings.colorKey);
	}

	@Test
	public void speedAlertSoundIsSaved() throws Exception {
		assertTrue(Settings.showTracks);
		openPage(127, 33);
		key(FIRE);
		key(BACK);
		waitForScreen(29);
		assertFalse(Settings.showTracks);
	}
}
