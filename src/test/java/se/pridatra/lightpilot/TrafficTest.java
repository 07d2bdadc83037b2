package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.waitFor;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.gui.RoutePopup;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.widget.ListWidget;

/**
 * The traffic messages of the route. Standing 200 m from the "Queue" (502) of places.txt, a route to Harbour
 * Grill warns at once with the traffic chime; the warning shows the message, and the navigation menu lists them all.
 */
public class TrafficTest {

	@BeforeClass
	public static void start() throws Exception {
		// A jam further along the route, too far ahead to be warned of at the start
		MidletRunner.startAt(new String[] {"traffic|504|3|-33.9058|18.4170|Jam|Somerset Road|SR1|Slow traffic.|"},
				"-33.9110 18.4085");
	}

	@Test
	public void warnedListedAndShown() throws Exception {
		MidletRunner.openPlace("Grill");
		command(2);
		waitForScreen(4);

		// The warning: chime (clip 55) and a dialog whose "Show" opens the message.
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals(StringTable.strings[627], dialog().title);
		assertEquals("[55]", NavigationTest.lastPrompt());
		final TrackSet traffic = Lightpilot.navigator.getRoute().graph;
		waitFor(() -> traffic.selected != null); // set at the end of the pass that showed the warning
		assertEquals("Queue", traffic.selected.toString());
		command(6);
		waitForScreen(6);
		assertEquals("Queue", Lightpilot.activeScreen.title);
		MidletRunner.waitForTexts(traffic.selected);
		command(0);
		waitForScreen(4);

		// The list from the navigation menu, one row a message; FIRE opens the first.
		command(91);
		waitForScreen(18);
		ListWidget list = (ListWidget) MidletRunner.widgets().get(0);
		assertEquals(traffic.size(), list.getCount());
		assertFalse(MidletRunner.menuCommands().contains(182));
		MidletRunner.key(-5);
		waitForScreen(6);
		assertEquals(traffic.get(0).toString(), Lightpilot.activeScreen.title);

		// From the list: each message's Avoid marks it and returns; "Avoid the selected" then asks for one
		// detour around the marked ones.
		MidletRunner.waitForTexts(traffic.get(0));
		command(182);
		waitForScreen(18);
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		waitForScreen(6);
		MidletRunner.waitForTexts(traffic.get(1));
		command(182);
		waitForScreen(18);
		assertTrue(MidletRunner.menuCommands().contains(182));
		String ids = traffic.get(0).id + "," + traffic.get(1).id;
		command(182);
		waitFor(() -> dialog() instanceof RoutePopup);
		assertEquals(ids, MidletRunner.lastRequest(22).params.get("ids"));
	}
}
