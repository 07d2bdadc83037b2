package se.pridatra.lp.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;

/** The route answer as Route.readFrom reads it: point deltas, distances, stop times, waypoint links, signs. */
public class RouteTest {

	static final int LAT = -3391000, LON = 1842000;

	static Vector<PlaceEntry2> waypoints() {
		Vector<PlaceEntry2> v = new Vector<PlaceEntry2>();
		v.addElement(new PlaceEntry2((byte) 3, "Via", null, new GeoPoint(LAT + 1000, LON - 200)));
		v.addElement(new PlaceEntry2((byte) 3, "Destination", null, new GeoPoint(LAT + 2000, LON)));
		return v;
	}

	/** Start with two points after it, a street change, a via point (sign N1, 30 km/h on) and the destination. */
	static RouteBytes route(int viaWaypoint) throws IOException {
		return new RouteBytes("Destination", 2, 3, 4, 7)
				.stop(LAT, LON, "", 50, 40, null, -1, 0, 2, 5, -3, 300, -300)
				.stop(LAT + 500, LON - 100, "Dock Road", 50, 52, null, -1, 0, 0)
				.stop(LAT + 1000, LON - 200, "Via", 30, 44, "N1", viaWaypoint, 2, 2, 100, 50)
				.stop(LAT + 2000, LON, "Destination", 30, 44, null, 1, 0, 2);
	}

	static void assertAt(int lat, int lon, GeoPoint p) {
		GeoPoint expected = new GeoPoint(lat, lon);
		assertEquals(expected.lat, p.lat, 0f);
		assertEquals(expected.lon, p.lon, 0f);
	}

	@Test
	public void stopsPointsAndWaypointsAreJoined() throws IOException {
		Vector<PlaceEntry2> waypoints = waypoints();
		Route route = route(0).read(waypoints, 0);

		assertEquals(7, route.getNodeCount());
		assertEquals(4, route.getStopCount());
		assertEquals(3, route.getJunctionCount());
		// Points accumulate their deltas from the stop before them, one- and two-byte ones alike.
		assertAt(LAT + 5, LON - 3, route.getNode(1));
		assertAt(LAT + 305, LON - 303, route.getNode(2));
		assertAt(LAT + 1100, LON - 150, route.getNode(5));

		int along = 0;
		for (int i = 1; i < route.getNodeCount(); i++) {
			along += route.getNode(i - 1).distanceToPoint(route.getNode(i));
			assertEquals(along, route.getNode(i).distance);
		}
		assertEquals(along, route.totalLength);

		// Times at the road speed of the stop each stretch starts from: 50 km/h, then 30 km/h after the via point.
		RouteManeuver street = route.getManeuver(1), via = route.getManeuver(2), dest = route.getManeuver(3);
		assertFalse(street instanceof RouteRenderer);
		assertEquals("Dock Road", street.text);
		int t1 = street.distance * 36 / 500;
		int t2 = t1 + (via.distance - street.distance) * 36 / 500;
		assertEquals(t1, street.estimatedTime);
		assertEquals(t2, via.estimatedTime);
		assertEquals(t2 + (dest.distance - via.distance) * 36 / 300, dest.estimatedTime);
		assertEquals(dest.estimatedTime, route.totalDuration);

		// The via point is junction 1, turning right into the next leg, and linked to its waypoint.
		RouteRenderer junction = route.getJunction(1);
		assertSame(via, junction);
		assertEquals(44, junction.getEventClass());
		assertEquals(2, junction.getSide());
		assertSame(waypoints.elementAt(0), junction.waypoint);
		assertEquals(2, route.indexOfJunction(1));
		assertSame(dest, route.getFinalJunction());

		// Its sign also stands on the plain street change before it, for the rest of 2000 m.
		assertSame(via.signs, street.signs);
		assertEquals(2000 - (via.distance - street.distance), street.signRange);
		assertNull(route.getManeuver(0).signs);

		// Passing the via point leaves the destination as the next waypoint.
		assertSame(via, route.getWaypointNode(0));
		route.advanceWaypoint(waypoints.elementAt(0));
		assertEquals(1, route.getRemainingCount());
		assertSame(dest, route.getWaypointNode(0));
		assertSame(waypoints.elementAt(1), route.getLastWaypoint());
	}

	@Test
	public void brokenAnswersAreRefused() throws IOException {
		try {
			new RouteBytes("Empty", 0, 0, 0, 1).read(waypoints(), 0);
			fail("a route without stops");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("header"));
		}
		try {
			route(2).read(waypoints(), 0);
			fail("a stop for a third waypoint of two");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("waypoint"));
		}
	}
}
