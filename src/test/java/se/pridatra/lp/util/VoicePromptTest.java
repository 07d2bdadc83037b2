package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteBytes;
import se.pridatra.lp.route.RouteRenderer;

/**
 * The English prompts as VoicePrompt queues them for the player: clip ids for "in", the distance, the unit, the
 * action, "then" before a second action; a spoken distance goes out even while a clip plays, a bare event does not.
 */
public class VoicePromptTest {

	/** Keeps what would go to the player. */
	static class Queue extends VoicePrompt {
		final List<String> sent = new ArrayList<String>();
		boolean busy;

		protected void sendBytes(byte[] buffer, int count) {
			sent.add(Arrays.toString(Arrays.copyOf(buffer, count)));
		}

		public boolean isBusy() {
			return busy;
		}
	}

	static RouteRenderer turnRight, keepLeft, destination;

	@BeforeClass
	public static void englishAndARoute() throws Exception {
		VoicePrompt.create(); // the phone's language, English here
		int lat = -3391000, lon = 1842000;
		Vector<PlaceEntry2> waypoints = new Vector<PlaceEntry2>();
		waypoints.addElement(new PlaceEntry2((byte) 3, "Destination", null, new GeoPoint(lat + 3000, lon)));
		Route route = new RouteBytes("Destination", 1, 4, 4, 4)
				.stop(lat, lon, "", 50, 40, null, -1, 0, 2)
				.stop(lat + 1000, lon, "Long Street", 50, 4, null, -1, 2, 2)
				.stop(lat + 2000, lon + 1000, "Main Road", 50, 16, null, -1, 1, 2)
				.stop(lat + 3000, lon, "Destination", 50, 44, null, 0, 0, 2)
				.read(waypoints, 0);
		turnRight = route.getJunction(1);
		keepLeft = route.getJunction(2);
		destination = route.getJunction(3);
	}

	@Test
	public void distancesActionsAndThen() {
		Queue q = new Queue();
		q.playDistanceTurn(turnRight, 400, keepLeft);
		q.playDistance(turnRight, 60);
		q.playDistance(turnRight, 20);
		q.playDistance(destination, 1000);
		q.playDistance(destination, 1400);
		// in 400 metres turn right, then keep left / in 50 ... / in 30 ... / 1 kilometre to the destination / 1.5 ...
		assertEquals(Arrays.asList("[23, 7, 21, 24, 28, 33, 26, 27]", "[23, 1, 21, 24, 28]", "[23, 0, 21, 24, 28]",
				"[10, 22, 32]", "[11, 22, 32]"), q.sent);
	}

	@Test
	public void aBusyPlayerSkipsEventsButNotDistances() {
		Queue q = new Queue();
		q.busy = true;
		q.playEvent(keepLeft);
		q.playTurns(turnRight, keepLeft);
		q.playDistance(keepLeft, 150);
		q.busy = false;
		q.playEvent(destination);
		// in 150 metres keep left / you have reached your destination
		assertEquals(Arrays.asList("[23, 4, 21, 26, 27]", "[36]"), q.sent);
	}
}
