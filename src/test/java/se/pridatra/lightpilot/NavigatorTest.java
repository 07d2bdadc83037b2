package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.requests;
import static se.pridatra.lightpilot.MidletRunner.waitFor;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.util.GpsPoint;

/**
 * The rules guidance rests on, with fixes handed to the navigator as the GPS tracker publishes them: a fix is matched
 * onto the route (snapped, with the distance along it), and a fix away from it is off the route and the route is
 * calculated again from there.
 */
public class NavigatorTest {

	/** Without a GPS receiver: navigation to Bay Fuel from the last known position (start anyway, skip the wait). */
	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startWithKey();
		MidletRunner.openPlace("Bay Fuel");
		command(2);
		command(6);
		command(130);
		waitForScreen(4);
		waitFor(() -> Lightpilot.navigator.hasRoute() && dialog() == null);
	}

	static void fix(float lat, float lon, int course) {
		GpsPoint p = new GpsPoint(lat, lon, course);
		p.speed = 500;
		p.accuracy = 10;
		// As the tracker's processFix ends: the fix becomes the current position and is published.
		Lightpilot.gpsTracker.currentPosition = p;
		Lightpilot.publishPosition(p);
	}

	@Test
	public void matchedAndOffRoute() throws Exception {
		final Route route = Lightpilot.navigator.getRoute();
		int n = route.getNodeCount() / 2;
		RoutePoint a = route.getNode(n - 1), b = route.getNode(n);

		// A fix a quarter along the stretch a-b, 15 m to its side: on the route.
		float lat = a.lat + (b.lat - a.lat) / 4, lon = a.lon + (b.lon - a.lon) / 4;
		fix(lat + 0.000135f, lon, a.bearingTo(b));
		assertEquals(3, Lightpilot.navigator.getMode());
		assertEquals(n, Lightpilot.navigator.getRouteIndex());
		int toB = a.distanceToPoint(b) * 3 / 4;
		assertEquals(toB, Lightpilot.navigator.getDistanceLeft(), 3);
		assertEquals(b.distance - Lightpilot.navigator.getDistanceLeft(), Lightpilot.navigator.getRouteDistance());
		assertEquals(route.totalLength - Lightpilot.navigator.getRouteDistance(), Lightpilot.navigator.getDistanceText());
		GpsPoint snapped = Lightpilot.navigator.getGpsPoint();
		assertEquals(0, snapped.segmentDistance(a, b), 1);
		assertEquals(a.bearingTo(b), snapped.course);

		// 300 m to the side: off the route, and a new route is asked for from there.
		final int routes = requests(5).size();
		fix(lat + 0.0027f, lon, a.bearingTo(b));
		waitFor(() -> Lightpilot.navigator.getRoute() != route && !Lightpilot.navigator.isRerouting()
				&& Lightpilot.navigator.hasRoute());
		assertEquals(routes + 1, requests(5).size());
		int[] from = (int[]) requests(5).get(routes).params.get("from");
		assertEquals(new GpsPoint(lat + 0.0027f, lon, 0).getLatMicro(), from[0], 1);
	}
}
