package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.waitFor;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.TextWidget;

/**
 * The GPS screen (5) from the settings, with the phone's own receiver replaying a fix: the source,
 * the fix, the receiver restart; the source choice, which only an external receiver offers.
 */
public class GpsInfoTest {

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startAt("-33.9200 18.4200 10 90");
		command(31);
		waitForScreen(29);
		command(30);
		waitForScreen(5);
	}

	static TextWidget button(int command) throws Exception {
		for (BaseWidget w : MidletRunner.widgets()) {
			if (w instanceof TextWidget && ((TextWidget) w).commandId == command) {
				return (TextWidget) w;
			}
		}
		throw new AssertionError("no button " + command);
	}

	@Test
	public void statusAndRestart() throws Exception {
		final GpsTracker gps = Lightpilot.gpsTracker;
		assertEquals(StringTable.strings[31], Lightpilot.activeScreen.title);
		assertEquals(StringTable.strings[56], gps.getProviderName());
		assertEquals(0, gps.currentPosition.state);
		assertEquals(-3392000, gps.currentPosition.getLatMicro(), 1);
		assertEquals(360, gps.currentPosition.speed);
		assertEquals(90, gps.currentPosition.headingFromNorth());

		// Restarting the receiver: fixes keep coming.
		assertEquals(StringTable.strings[587], button(1101).text);
		assertTrue(button(1101).enabled);
		command(1101);
		final long before = gps.currentPosition.timestamp;
		waitFor(() -> gps.currentPosition.timestamp > before && gps.hasFix());
	}

	@Test
	public void noDeviceChoiceForTheInternalReceiver() throws Exception {
		// The device button (18) leads to the device list (16); the phone's own receiver has no devices to list.
		assertFalse(Lightpilot.gpsTracker.isProviderReady());
		assertFalse(button(18).enabled);
	}
}
