package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.lastRequest;
import static se.pridatra.lightpilot.MidletRunner.requests;
import static se.pridatra.lightpilot.MidletRunner.waitFor;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.gui.MenuScreen2;
import se.pridatra.lp.gui.RouteEditorScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.widget.ListWidget;

/**
 * On a route to Harbour Grill, the GPS standing 1.3 km north-east of it (far from the traffic messages):
 * inspect the route, change its type, add a via point, stop navigating.
 */
public class ActiveRouteTest {

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startAt("-33.8950 18.4300");
	}

	/** Every job begins guiding on a new route to Harbour Grill, from the main menu or the guidance screen. */
	@Before
	public void driveToHarbourGrill() throws Exception {
		if (dialog() != null || (Lightpilot.currentType() != 0 && Lightpilot.currentType() != 4)) {
			// What a failed job left open
			Lightpilot.closeCurrentDialog();
			Lightpilot.navigateRoot(0);
			MidletRunner.toMainMenu(); // closes the server's messages that entering the main menu showed
		}
		final Route before = Lightpilot.navigator.getRoute();
		MidletRunner.openPlace("Grill");
		command(2);
		waitForGuidance(before);
		assertEquals(1, Lightpilot.navigator.getRoute().getWaypoints().size());
	}

	static void waitForGuidance(final Route before) throws Exception {
		waitFor(() -> {
			Route r = Lightpilot.navigator.getRoute();
			return r != null && r != before && Lightpilot.navigator.getMode() == 3 && Lightpilot.currentType() == 4
					&& dialog() == null;
		});
	}

	static Object param(int kind, String name) {
		return lastRequest(kind).params.get(name);
	}

	@Test
	public void inspectTheRoute() throws Exception {
		final Route route = Lightpilot.navigator.getRoute();

		// The turn list: the start, then the arrival at its distance.
		command(604);
		waitForScreen(38);
		assertEquals(StringTable.strings[588], Lightpilot.activeScreen.title);
		// The turn list builds the items on the event thread; read them there too.
		final Vector[] built = new Vector[1];
		MidletRunner.onEventThread(() -> built[0] = route.buildItems(Lightpilot.activeScreen.getWidth()));
		Vector items = built[0];
		assertEquals(2, items.size());
		java.lang.reflect.Field title = items.lastElement().getClass().getField("title");
		title.setAccessible(true);
		assertEquals(AppUtil.formatDistance(route.totalLength) + ":", title.get(items.lastElement()));
		command(0);
		waitForScreen(4);

		// The whole route on the map: its images are asked for around the route.
		int maps = requests(32).size();
		command(603);
		waitForScreen(3);
		int[] center = (int[]) MidletRunner.waitForRequest(32, maps).params.get("center");
		GeoBounds bounds = route.buildPath(0);
		assertTrue(bounds.contains(new GeoPoint(center[0], center[1])));
		command(0);
		waitForScreen(4);

		// The destination's details.
		command(13);
		waitForScreen(6);
		assertEquals("Harbour Grill", Lightpilot.activeScreen.title);
		command(0);
		waitForScreen(4);
	}

	@Test
	public void changeTheRouteType() throws Exception {
		final Route before = Lightpilot.navigator.getRoute();
		command(612);
		waitForGuidance(before);
		assertEquals(2, Lightpilot.navigator.getRoute().type);
		assertEquals(2, param(5, "type"));

		// On foot: a walking route, with the pedestrian marker.
		final Route car = Lightpilot.navigator.getRoute();
		command(616);
		waitForGuidance(car);
		assertEquals(7, param(5, "type"));
		assertTrue(Lightpilot.navigator.isTracking());
	}

	@Test
	public void addAViaPoint() throws Exception {
		// The editor, once opened, plans with the route's type after a change to on foot.
		command(149);
		waitForScreen(39);
		command(0);
		waitForScreen(4);
		final Route car = Lightpilot.navigator.getRoute();
		command(616);
		waitForGuidance(car);
		command(149);
		waitForScreen(39);
		final ListWidget list = (ListWidget) MidletRunner.widgets().get(0);
		assertEquals(1, list.getCount());

		// Search from the editor: Bay Fuel, added as a via point.
		command(18);
		assertTrue(dialog() instanceof MenuScreen2);
		command(158);
		waitForScreen(8);
		MidletRunner.typeInto("Bay Fuel"); // confirming the text searches
		waitForScreen(6);
		assertEquals("Bay Fuel", Lightpilot.activeScreen.title);
		command(150);
		assertTrue(dialog() instanceof AlertDialog);
		command(6);

		// Back in the editor: Bay Fuel first, then Harbour Grill, each with the server's estimate.
		waitForScreen(39);
		assertEquals(2, list.getCount());
		assertEquals("Bay Fuel", list.getItem(0).toString());
		assertEquals("Harbour Grill", list.getItem(1).toString());
		waitFor(() -> estimate(list.getItem(0)) > 0 && estimate(list.getItem(1)) > 0);
		assertEquals(2, param(15, "waypoints"));
		assertEquals(7, param(15, "type"));

		// Calculate: the route through both is navigated.
		final Route before = Lightpilot.navigator.getRoute();
		command(2);
		waitForGuidance(before);
		assertEquals(2, param(5, "waypoints"));
		assertEquals(7, param(5, "type"));
		assertEquals("Bay Fuel", Lightpilot.navigator.getRoute().getWaypoint(0).getName());
		assertSame(Lightpilot.navigator.getRoute().getJunction(1), RouteController.getManeuverRenderer());

		// A new route: the editor lists its places, not the old route's.
		final Route via = Lightpilot.navigator.getRoute();
		MidletRunner.openPlace("Grill");
		command(2);
		waitForGuidance(via);
		command(149);
		waitForScreen(39);
		assertEquals(1, list.getCount());
		command(0);
		waitForScreen(4);
	}

	/** The distance the server estimated for a waypoint of the editor's list, -1 before its answer. */
	static int estimate(Object item) throws Exception {
		java.lang.reflect.Field f = item.getClass().getField("distance");
		f.setAccessible(true);
		return f.getInt(item);
	}

	@Test
	public void stopNavigating() throws Exception {
		command(149);
		waitForScreen(39);
		command(0);
		waitForScreen(4);
		command(32);
		assertEquals(StringTable.strings[177], dialog().title);
		command(6);
		waitForScreen(0);
		// The question closed first: the messages the server queued show on entering the main menu
		assertEquals("Welcome to the test server.", MidletRunner.dialogText());
		MidletRunner.toMainMenu();
		assertFalse(Lightpilot.navigator.hasRoute());
		assertEquals(0, Lightpilot.navigator.getMode());
		// The route editor let go of the route's places.
		assertEquals(0, RouteEditorScreen.getWaypointCount());
	}
}
