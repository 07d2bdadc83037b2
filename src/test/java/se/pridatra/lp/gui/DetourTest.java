package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Airspace;
import se.pridatra.lp.util.GeoPoint;

/** A detour around a traffic message, offered on the map, is taken and navigated. */
public class DetourTest {

	@BeforeClass
	public static void start() throws Exception {
		// Near the "Queue" traffic message 502 of places.txt.
		MidletRunner.startAt("-33.9110 18.4085");
	}

	@Test
	public void detourIsTaken() throws Exception {
		// Drive to a point of the map: the pop-up of my position closes, a tap opens the point's pop-up, the next its details.
		MidletRunner.command(3);
		MidletRunner.waitForScreen(3);
		MidletRunner.tap(200, 60);
		MidletRunner.tap(200, 60);
		assertTrue(MidletRunner.dialog() instanceof RoutePopup);
		MidletRunner.tap(200, 60);
		MidletRunner.waitForScreen(6);
		MidletRunner.command(2);
		MidletRunner.waitForScreen(4);

		// The queue ahead raises a warning; "Show" opens the message and "Avoid" asks the server for a detour.
		waitForDialog(AlertDialog.class);
		MidletRunner.key(-6);
		MidletRunner.waitForScreen(6);
		MidletRunner.waitForTexts(Lightpilot.navigator.getRoute().graph.selected);
		MidletRunner.command(182);
		MidletRunner.waitForScreen(3);
		waitForDialog(RoutePopup.class);
		assertEquals("502", MidletRunner.lastRequest(22).params.get("ids"));
		assertTrue(MapScreen.isNavigating());

		// The pop-up's figures: what the detour adds, and an arrival that the guidance keeps after Start.
		java.lang.reflect.Field deviation = RoutePopup.class.getDeclaredField("deviation");
		deviation.setAccessible(true);
		Airspace detour = (Airspace) deviation.get(MidletRunner.dialog());
		assertTrue(detour.altitude > 0 && detour.radius > 0);
		final int arrival = Lightpilot.navigator.getRemainingTime() + detour.radius;

		// FIRE on the pop-up's "Start" takes the detour: the route the answer carried is navigated, around the queue.
		final Route before = Lightpilot.navigator.getRoute();
		final int length = before.totalLength + detour.altitude;
		assertTrue(closest(before) < 100);
		final int routes = MidletRunner.requests(5).size();
		final int traffic = MidletRunner.requests(24).size();
		MidletRunner.key(-5);
		MidletRunner.waitForScreen(4);
		MidletRunner.waitFor(() -> Lightpilot.navigator.getRoute() != before);
		assertTrue(Lightpilot.navigator.isNavigating());
		assertEquals(routes, MidletRunner.requests(5).size());
		assertTrue(closest(Lightpilot.navigator.getRoute()) > 100);
		assertEquals(length, Lightpilot.navigator.getRoute().totalLength, 20);
		assertEquals(arrival, Lightpilot.navigator.getRemainingTime(), 10);
		// The traffic along the new route leaves the avoided queue out: its warning does not come back.
		MidletRunner.waitForRequest(24, traffic);
		Thread.sleep(2000);
		assertFalse(MidletRunner.dialog() instanceof AlertDialog);
	}

	/** Metres from the queue to the nearest node of the route. */
	static int closest(Route r) {
		GeoPoint queue = new GeoPoint(-3391000, 1841000);
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < r.getNodeCount(); i++) {
			best = Math.min(best, r.getNode(i).distanceToPoint(queue));
		}
		return best;
	}

	static void waitForDialog(final Class<?> type) throws Exception {
		MidletRunner.waitFor(() -> type.isInstance(MidletRunner.dialog()));
	}
}
