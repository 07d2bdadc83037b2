package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.lastRequest;
import static se.pridatra.lightpilot.MidletRunner.requests;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.widget.MenuItem2;

/** While navigating: route settings with the recalculation offer, and night colours. */
public class NavigationSettingsTest {

	/** Navigates to a place found by name; every test begins on the navigation screen (4). */
	@BeforeClass
	public static void navigate() throws Exception {
		MidletRunner.startAt("-33.9200 18.4200");
		MidletRunner.openPlace("Harbour");
		command(2);
		waitForNavigation();
	}

	private static void waitForNavigation() throws Exception {
		MidletRunner.waitFor(() -> Lightpilot.currentType() == 4 && dialog() == null, 20000);
	}

	@Test
	public void routeSettingsAreSavedAndRecalculationIsOffered() throws Exception {
		final int routes = requests(5).size();
		command(31); // settings from the navigation menu: the hub preselects the route settings
		waitForScreen(29);
		assertEquals(126, ((MenuItem2) Lightpilot.activeScreen.getFocusedWidget()).commandId);
		key(-5);
		waitForScreen(31);
		key(-5); // route type list: the next type
		key(-2);
		key(-5);
		key(-2);
		key(-2);
		key(-5); // avoid motorways
		key(-7);
		assertEquals(1, Settings.sortOrder);
		assertTrue(Settings.showSpeed);
		assertEquals(StringTable.strings[147], dialog().title);
		key(-6); // yes: calculate the route again, of the new type
		MidletRunner.waitFor(() -> requests(5).size() > routes);
		waitForNavigation();
		assertEquals(1, lastRequest(5).params.get("type"));
		assertEquals(true, lastRequest(5).params.get("avoidMotorways"));
	}

	@Test
	public void navigationMenuAndPhoneCommandSwitchNightColours() throws Exception {
		assertSame(Theme.dayPalette, Theme.activePalette);
		key(-6); // the navigation menu; entry 5: night colours
		assertTrue(dialog() instanceof MenuScreen2);
		key('5');
		assertTrue(Settings.darkMode);
		assertSame(Theme.nightPalette, Theme.activePalette);
		MidletRunner.restart(NavigationSettingsTest.class, "nightKept");

		// the phone's own command switches back
		MidletRunner.onEventThread(() -> MidletRunner.canvas().commandAction(
				new Command(StringTable.strings[197], Command.SCREEN, 1), MidletRunner.canvas()));
		assertFalse(Settings.darkMode);
		assertSame(Theme.dayPalette, Theme.activePalette);
	}

	/** Second start: night colours are still chosen. */
	public static void nightKept() {
		assertTrue(Settings.darkMode);
	}
}
