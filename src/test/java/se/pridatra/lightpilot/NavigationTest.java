package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.lastRequest;
import static se.pridatra.lightpilot.MidletRunner.waitFor;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.SoundPlayer;
import se.pridatra.lp.util.TrackSet;

/**
 * "Drive there" on a place found by name, with the GPS replaying a drive to it: the route comes from the
 * server, the guidance screen shows the next maneuver and its distance, the position moves along the route, the
 * prompt for the destination is queued for the player, and arriving shows the trip summary.
 */
public class NavigationTest {

	/** 12 s standing 1 km south-east of Harbour Grill, then driving there at 40 m/s, then standing there. */
	@BeforeClass
	public static void start() throws Exception {
		List<String> track = new ArrayList<String>();
		double lat = -33.9100, lon = 18.4280, toLat = -33.9036, toLon = 18.4207;
		for (int i = 0; i < 12; i++) {
			track.add(lat + " " + lon);
		}
		for (int i = 1; i <= 24; i++) {
			track.add((lat + (toLat - lat) * i / 25) + " " + (lon + (toLon - lon) * i / 25) + " 40 317");
		}
		track.add(toLat + " " + toLon + " 0 317");
		// A jam half-way; "Road works" lies behind the start and "Queue" (502) past the destination
		MidletRunner.startAt(new String[] {"traffic|503|3|-33.9068|18.4244|Jam|Buitengracht|BG1|Slow traffic.|"},
				track.toArray(new String[0]));
	}

	/** The last prompt handed to the player, as clip ids. */
	static String lastPrompt() throws Exception {
		java.lang.reflect.Field data = SoundPlayer.class.getDeclaredField("pendingData");
		java.lang.reflect.Field length = SoundPlayer.class.getDeclaredField("pendingLength");
		data.setAccessible(true);
		length.setAccessible(true);
		byte[] b = (byte[]) data.get(Lightpilot.dataManager);
		return b == null ? "" : Arrays.toString(Arrays.copyOf(b, length.getInt(Lightpilot.dataManager)));
	}

	@Test
	public void driveThereWithPromptsUntilArrival() throws Exception {
		MidletRunner.openPlace("Grill");
		assertEquals("Harbour Grill", Lightpilot.activeScreen.title);
		command(2);
		waitForScreen(4);
		final Navigator navigator = Lightpilot.navigator;
		waitFor(() -> navigator.getMode() == 3);
		assertEquals(0, lastRequest(5).params.get("type"));
		assertEquals(1, lastRequest(5).params.get("waypoints"));
		// The jam ahead is warned of; its details stay open over the guidance until the arrival.
		waitFor(() -> MidletRunner.dialog() instanceof AlertDialog);
		command(6);
		waitForScreen(6);

		// Next: the arrival at Harbour Grill, about 1 km ahead.
		Route route = navigator.getRoute();
		assertEquals("Harbour Grill", route.title);
		assertSame(route.getFinalJunction(), RouteController.getManeuverRenderer());
		final int first = navigator.getDistance();
		assertEquals(route.totalLength - navigator.getRouteDistance(), first);
		assertTrue(first > 900 && first < 1100);

		// Driving: the matched position moves along the route and the distance shrinks with it.
		waitFor(() -> navigator.getRouteDistance() > 300, 30000);
		assertTrue(navigator.getDistance() < first - 300);

		// Within 700 m: "<n> metres to the destination" (clips number, 21 metres, 32 to the destination).
		waitFor(() -> lastPrompt().endsWith(", 21, 32]"), 30000);

		// The traffic along the route, refreshed when it expires, keeps each message at its distance from
		// the route's start, which the driven distance is compared with.
		final TrackSet traffic = route.graph;
		Map<Integer, Integer> starts = starts(traffic);
		assertEquals(1, starts.size());
		assertEquals(300, starts.get(503), 20);
		traffic.expiresAt = 0;
		waitFor(() -> route.graph != traffic);
		Map<Integer, Integer> refreshed = starts(route.graph);
		assertEquals(starts.keySet(), refreshed.keySet());
		for (Integer id : starts.keySet()) {
			assertEquals(starts.get(id), refreshed.get(id), 5);
		}

		// Arrival: the trip summary, over the guidance screen whatever was open; OK leads to the main menu.
		waitFor(() -> Lightpilot.currentType() == 17, 30000);
		assertEquals(StringTable.strings[53], Lightpilot.activeScreen.title);
		assertNull(MidletRunner.dialog());
		command(0);
		waitForScreen(0);
		assertEquals(-1, Lightpilot.getPreviousScreen());
		// The guidance ends: a new route can start.
		waitFor(() -> !navigator.hasRoute() && navigator.getMode() == 0);
	}

	/** Metres from the route's start to each traffic message, by id. */
	static Map<Integer, Integer> starts(TrackSet traffic) {
		Map<Integer, Integer> starts = new HashMap<Integer, Integer>();
		for (int i = 0; i < traffic.size(); i++) {
			starts.put(traffic.get(i).id, traffic.get(i).startTime);
		}
		return starts;
	}
}
