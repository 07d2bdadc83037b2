package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.command;
import static se.pridatra.lightpilot.MidletRunner.dialogText;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.requests;
import static se.pridatra.lightpilot.MidletRunner.waitFor;
import static se.pridatra.lightpilot.MidletRunner.waitForDialog;
import static se.pridatra.lightpilot.MidletRunner.waitForRequest;
import static se.pridatra.lightpilot.MidletRunner.waitForScreen;

import java.util.ArrayList;
import java.util.List;

import navserver.NavServer;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.widget.MenuItem2;

/**
 * From the main menu behind the licence gate, with the GPS going north along Long Street,
 * Cape Town (places.txt): the services menu the server defines, subscriptions and codes, the trip logbook and
 * position reports.
 */
public class ServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		// 2 m a second north from Mountain View Cafe; Long Street has no other place within 300 m.
		String[] track = new String[600];
		for (int i = 0; i < track.length; i++) {
			track[i] = (-33.9249 + i * 0.000018) + " 18.4241 2 0";
		}
		MidletRunner.startAt(track);
	}

	/** '*' on the main menu opens the services menu; the first time it waits for the server's services (kind 18). */
	private static MainMenuScreen2 services() throws Exception {
		MidletRunner.toMainMenu();
		key('*');
		waitForScreen(19);
		MidletRunner.waitForSync();
		return (MainMenuScreen2) Lightpilot.activeScreen;
	}

	@Test
	public void servicesMenuActsOnEachServiceType() throws Exception {
		MainMenuScreen2 menu = services();
		assertEquals(1, requests(18).size());
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getWidgetCount(); i++) {
			labels.add(((MenuItem2) menu.getWidget(i)).text);
		}
		assertEquals("[" + StringTable.strings[181] + ", " + StringTable.strings[232] + ", " + StringTable.strings[186]
				+ ", Services page, Nearest place, Restaurants near me, Save my position, Trip logbook, Position reports, Call the test desk, Help page]",
				labels.toString());
		MidletRunner.platformRequests();

		// 1: a server request at the position kept when the menu opened, though the GPS has moved on; the answer is
		// shown.
		java.lang.reflect.Field kept = MainMenuScreen2.class.getDeclaredField("currentSession");
		kept.setAccessible(true);
		final int opened = ((GpsPoint) kept.get(null)).getLatMicro();
		waitFor(() -> Lightpilot.gpsTracker.currentPosition.getLatMicro() - opened > 8, 20000);
		key('1');
		NavServer.Received service = waitForRequest(17, 0);
		assertEquals(1, service.params.get("type"));
		assertEquals(opened, ((int[]) service.params.get("position"))[0], 2);
		waitForDialog("Nearest place");
		assertTrue(dialogText(), dialogText().startsWith("Mountain View Cafe, Long Street 88, Cape Town"));

		// 9: a category search at the position: the restaurants.
		services();
		key('2');
		NavServer.Received search = waitForRequest(7, "category", 10);
		assertEquals(10, search.params.get("category"));
		waitFor(() -> Lightpilot.currentType() == 6 || Lightpilot.currentType() == 9);
		// 5 (save my position), 6 (trip logbook) and 4 (position reports): FavouritesTest and the tests below.

		// 2: a call; 3 (no shortcut: only in the full menu): a web page.
		services();
		key('6');
		assertEquals("tel:+27215550100", MidletRunner.waitForPlatformRequest("tel:"));
		services();
		command(206);
		assertEquals("http://127.0.0.1/help", MidletRunner.waitForPlatformRequest("http:"));
	}

	@Test
	public void tripLogIsStartedStoppedAndSent() throws Exception {
		services();
		key('4');
		waitForScreen(21);
		// Trip number and note in the phone's editor, then Start.
		key(-2);
		key(-5);
		MidletRunner.enterText("4711");
		key(-2);
		key(-5);
		MidletRunner.enterText("Long Street");
		command(86);
		assertTrue(Settings.logEnabled);
		final long start = Settings.startTime;
		waitFor(() -> se.pridatra.lp.gps.GpsTracker.getDistance() > 4, 15000);

		// Stop, confirm sending: the trip report reaches the server, the log is reset.
		command(87);
		waitForDialog(StringTable.strings[155]);
		key(-6);
		NavServer.Received trip = waitForRequest(13, "trip", 4711);
		assertEquals(4711, trip.params.get("trip"));
		assertEquals("Long Street", trip.params.get("text"));
		assertEquals(start, trip.params.get("start"));
		assertTrue((Long) trip.params.get("end") > start);
		assertTrue((Integer) trip.params.get("trackPoints") >= 1);
		waitForDialog(StringTable.strings[155]);
		assertEquals(StringTable.strings[407], dialogText());
		assertEquals(0, Settings.startTime);
		assertEquals(19, Lightpilot.currentType());
	}

	/**
	 * With the trip log running, Stop navigating opens it over the ended guidance; leaving it
	 * (Back, or its Stop with the report sent) leads to the main menu, from where a new drive is guided.
	 */
	@Test
	public void tripLogAfterStopNavigatingLeadsToTheMainMenu() throws Exception {
		services();
		key('4');
		waitForScreen(21);
		command(86);
		stopNavigatingToTheMuseum();
		command(0);
		waitForScreen(0);
		assertEquals(-1, Lightpilot.getPreviousScreen());
		MidletRunner.toMainMenu(); // the server's messages
		stopNavigatingToTheMuseum();
		waitFor(() -> Settings.lastX != 0); // a point logged: the report has something to send
		command(87);
		waitForDialog(StringTable.strings[155]);
		key(-6);
		waitForScreen(0);
		assertEquals(-1, Lightpilot.getPreviousScreen());
	}

	/** Drive there to City Museum, then Stop navigating, Yes: the running trip log opens. */
	private static void stopNavigatingToTheMuseum() throws Exception {
		MidletRunner.openPlace("Museum");
		command(2);
		waitFor(() -> Lightpilot.navigator.hasRoute() && Lightpilot.currentType() == 4 && MidletRunner.dialog() == null);
		command(32);
		command(6);
		waitForScreen(21);
	}

	@Test
	public void positionIsReportedAtTheInterval() throws Exception {
		services();
		key('5');
		waitForScreen(20);
		assertEquals("Your position is sent to the test server at the chosen interval.", ((PositionReportScreen) Lightpilot.activeScreen).message);
		// Every 30 s, PIN 4321; the server's answer to the first report sets 3 s (reportPos|3).
		NavServer.queueCommand("reportPos|3", null);
		key(-5);
		key(-2);
		key(-5);
		key(-2);
		key(-5);
		MidletRunner.enterText("4321");
		command(8);
		assertEquals(30000L, Settings.deadline);
		assertEquals(19, Lightpilot.currentType());

		int count = requests(11).size();
		NavServer.Received first = waitForRequest(11, count);
		assertEquals("4321", first.params.get("pin"));
		int[] pos = (int[]) ((List<?>) first.params.get("positions")).get(0);
		assertEquals(Lightpilot.gpsTracker.currentPosition.getLatMicro(), pos[0], 20);
		waitForRequest(11, count + 1);
		long second = System.currentTimeMillis();
		waitForRequest(11, count + 2);
		assertEquals(3000L, Settings.deadline);
		assertTrue(System.currentTimeMillis() - second > 2000);

		// reportPos|0 switches the reports off.
		NavServer.queueCommand("reportPos|0", null);
		waitFor(() -> Settings.deadline == Long.MAX_VALUE);
	}

	@Test
	public void subscriptionCodesAndPurchasesAreRefused() throws Exception {
		services();
		command(45);
		waitForScreen(15);
		final SubscriptionListScreen screen = (SubscriptionListScreen) Lightpilot.activeScreen;
		waitFor(() -> screen.getWidgetCount() == 3);
		assertEquals(1, requests(16).size());
		assertEquals("Enter a code", ((MenuItem2) screen.getWidget(1)).text);

		// A code: its offer asks first, then the phone's editor takes the code; the server refuses it.
		command(201);
		waitForDialog("Code");
		key(-6);
		MidletRunner.enterText("12345");
		assertEquals("12345", waitForRequest(19, 0).params.get("code"));
		waitForDialog(StringTable.strings[5]);
		assertEquals(StringTable.strings[372], dialogText());
		key(-6);

		// A purchase: the offer's request goes to the server, which refuses it too.
		command(202);
		waitForDialog("One year");
		key(-6);
		assertEquals("YEAR", waitForRequest(19, 1).params.get("code"));
		waitForDialog(StringTable.strings[5]);
		assertEquals(StringTable.strings[372], dialogText());
		assertEquals(15, Lightpilot.currentType());
	}
}
