package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.waitFor;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.gui.WaitScreen;
import se.pridatra.lp.util.GpsPoint;

/**
 * Without a GPS receiver, navigation starts from the last known position after two questions, and the
 * navigation menu's "Simulate driving" moves the position along the route.
 */
public class DriveSimulationTest {

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startWithKey();
	}

	@Test
	public void simulatedDriveAlongTheRoute() throws Exception {
		MidletRunner.openPlace("Bay Fuel");
		command(2);
		// Not a GPS position: start anyway? Then the wait for a fix, which Continue skips.
		assertTrue(dialog() instanceof AlertDialog);
		command(6);
		assertTrue(dialog() instanceof WaitScreen);
		command(130);
		waitForScreen(4);
		final Navigator navigator = Lightpilot.navigator;
		waitFor(() -> navigator.hasRoute() && dialog() == null);
		assertEquals(2, navigator.getMode());
		// Before the first match the banner tells how the route starts (Bay Fuel lies east of the saved position).
		assertEquals("Head east on the road", navigator.getActionText());
		final int length = navigator.getDistanceText();

		command(16);
		waitFor(() -> navigator.getRouteDistance() > 50, 15000);
		GpsPoint p = Lightpilot.gpsTracker.currentPosition;
		assertEquals(3, p.state);
		assertEquals(navigator.getSpeed() * 10, p.speed);
		assertEquals(3, navigator.getMode());
		// The simulated position lies on the route: the navigator snaps it onto itself, and what is left shrinks by
		// what was driven. Compared between two of the drive's steps (500 ms apart), while nothing moves.
		waitFor(() -> {
			GpsPoint now = Lightpilot.gpsTracker.currentPosition;
			boolean matched = navigator.getGpsPoint().distanceToPoint(now) <= 2
					&& Math.abs(length - navigator.getRouteDistance() - navigator.getDistanceText()) <= 20;
			return matched && now == Lightpilot.gpsTracker.currentPosition;
		});
	}
}
