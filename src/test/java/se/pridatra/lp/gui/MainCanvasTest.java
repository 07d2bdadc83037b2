package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.canvas;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.tap;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.widget.MenuItem2;

/** How the canvas hands keys and taps to a dialog, a page and the soft-key bar. */
public class MainCanvasTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		MidletRunner.startWithKey();
		// the soft-key touch areas exist once the canvas has painted its bar
		MidletRunner.waitFor(() -> canvas().leftKeyArea != null && canvas().rightKeyArea != null);
	}

	@Test
	public void hashKeyOpensVolumeSliderWhichTakesTheArrowKeys() throws Exception {
		waitForScreen(0);
		MenuItem2 focused = (MenuItem2) Lightpilot.activeScreen.getFocusedWidget();
		Settings.brightness = 50;
		key('#');
		assertTrue(dialog() instanceof SplashScreen);
		assertEquals(StringTable.strings[550], dialog().title);
		key(-4); // right: louder
		key(-4);
		key(-2); // down: softer
		key(-25); // volume down key
		assertEquals(50, Settings.brightness);
		key(-1);
		assertEquals(60, Settings.brightness);
		// the page under the dialog got none of the keys
		assertSame(focused, Lightpilot.activeScreen.getFocusedWidget());
		MidletRunner.waitForNoDialog(); // the slider closes itself after a few seconds
	}

	@Test
	public void arrowsGoToTheFocusedTileBeforeThePage() throws Exception {
		waitForScreen(0);
		Object first = Lightpilot.activeScreen.getFocusedWidget();
		key(-4); // right
		assertNotSame(first, Lightpilot.activeScreen.getFocusedWidget());
		key(-3); // left
		assertSame(first, Lightpilot.activeScreen.getFocusedWidget());
	}

	@Test
	public void softKeyBarTapsSendTheCommandsOfTheirLabels() throws Exception {
		waitForScreen(0);
		// left "Exit" on the main menu asks; with the question open the bar is the dialog's: right "No"
		tap(20, 310);
		assertEquals(StringTable.strings[30], dialog().title);
		tap(220, 310);
		assertNull(dialog());
		// right "Menu" opens the page menu; the centre "Select" opens the focused tile, as fire would
		tap(220, 310);
		assertTrue(dialog() instanceof FormScreen);
		MidletRunner.command(0);
		tap(120, 310);
		waitForScreen(36);
		tap(20, 310);
		waitForScreen(0);
	}
}
