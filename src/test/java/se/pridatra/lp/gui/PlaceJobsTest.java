package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.favourite;
import static se.pridatra.lightpilot.MidletRunner.requests;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.CommandServer;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.MenuItem2;

/** Place details and actions, and weather blocks, from the program's start. */
public class PlaceJobsTest {

	/** The GPS fix of the test: the weather place of the server's data file. */
	static final String HERE = "-3392490;1842410";

	@BeforeClass
	public static void startProgram() throws Exception {
		MidletRunner.startAt("-33.9249 18.4241 0 0");
	}

	/**
	 * Another application asks the program to show a place (local command server, command 2): the program opens the
	 * details and shows the place on the map; back leads to the details, once they have their extras.
	 */
	static void showPlace(final String command) throws Exception {
		new Thread(() -> CommandServer.executeCommand(command)).start();
		MidletRunner.waitFor(() -> Lightpilot.currentType() == 3 && MidletRunner.dialog() instanceof RoutePopup);
		assertEquals("details below the map", 6, Lightpilot.getPreviousScreen());
		MidletRunner.command(0);
		MidletRunner.command(0);
		MidletRunner.waitForScreen(6);
		waitForExtras();
	}

	/**
	 * Waits until the extras request (23) that opening the details sent is answered and the page rebuilt with the
	 * answer (the rebuild drops the focus). The page clears the pending request on the event thread, where it then
	 * rebuilds, so a call there after that runs once the rebuild is done.
	 */
	static void waitForExtras() throws Exception {
		final java.lang.reflect.Field pending = DetailScreen.class.getDeclaredField("pendingDialog");
		pending.setAccessible(true);
		MidletRunner.waitFor(() -> pending.get(Lightpilot.getScreen(6)) == null);
		MidletRunner.onEventThread(() -> {});
	}

	@Test
	public void placeDetailsAndActions() throws Exception {
		showPlace("2;-3390360;1842070;Harbour Grill;http://127.0.0.1/harbour;+27215550101;Seafood at the waterfront;zaf;Cape Town;8001;Dock Road");
		String page = MidletRunner.screenText();
		assertTrue(page, page.startsWith("Harbour Grill"));
		assertTrue(page, page.contains("Seafood at the waterfront"));
		assertEquals("+27215550101", MidletRunner.buttonText(142));
		assertEquals("http://127.0.0.1/harbour", MidletRunner.buttonText(25));

		// call and web address go to the phone; FIRE on the focused call row calls
		MidletRunner.platformRequests();
		for (final BaseWidget w : MidletRunner.widgets()) {
			if (w instanceof MenuItem2 && ((MenuItem2) w).commandId == 142) {
				MidletRunner.onEventThread(() -> Lightpilot.activeScreen.setFocus(w));
			}
		}
		MidletRunner.key(-5);
		MidletRunner.waitForPlatformRequest("tel:+27215550101");
		MidletRunner.command(25);
		MidletRunner.waitForPlatformRequest("http://127.0.0.1/harbour");

		// map
		MidletRunner.command(3);
		MidletRunner.waitForScreen(3);
		MidletRunner.command(0);
		MidletRunner.command(0);
		MidletRunner.waitForScreen(6);

		// refresh: the server's news about the place
		assertTrue(MidletRunner.menuCommands().contains(55));
		MidletRunner.command(55);
		MidletRunner.waitFor(() -> String.valueOf(MidletRunner.dialogText()).contains("Nearest place: Harbour Grill"));
		MidletRunner.command(0);

		// save: the editor, then a favourite; the page now offers edit and delete instead of save
		assertTrue(MidletRunner.menuCommands().contains(8));
		MidletRunner.command(8);
		MidletRunner.waitForScreen(7);
		MidletRunner.command(8);
		MidletRunner.waitForScreen(6);
		assertEquals("The place was added to your favourites.", MidletRunner.dialogText());
		MidletRunner.command(0);
		assertNotNull(favourite("Harbour Grill"));
		assertFalse(MidletRunner.menuCommands().contains(8));
		assertTrue(MidletRunner.menuCommands().contains(94));

		// delete, after the question: FIRE on its focused "No" keeps the place, "Yes" deletes it
		MidletRunner.command(12);
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		assertNull(MidletRunner.dialog());
		assertNotNull(favourite("Harbour Grill"));
		MidletRunner.command(12);
		assertEquals("Delete Harbour Grill?", MidletRunner.dialogText());
		MidletRunner.command(6);
		assertNull(favourite("Harbour Grill"));
		assertEquals("The place was deleted.", MidletRunner.dialogText());
		assertTrue(Lightpilot.currentType() != 6);
		MidletRunner.command(0);
	}

	@Test
	public void weatherBlocks() throws Exception {
		showPlace("2;" + HERE + ";Kloof Nek;;;;zaf;Cape Town;8001;Kloof Street");
		// the weather image of the details page arrives with the details (request 23), with its button
		MidletRunner.waitFor(() -> MidletRunner.buttonText(110) != null);
		assertEquals("Weather details", MidletRunner.buttonText(110));
		assertTrue(MidletRunner.screenText().contains("Weather"));

		int before = requests(31).size();
		MidletRunner.command(110);
		MidletRunner.waitForScreen(22);
		MidletRunner.waitFor(() -> MidletRunner.screenText().contains("Swell 1.5 m"));
		assertEquals(before + 1, requests(31).size());
		String page = MidletRunner.screenText();
		assertTrue(page, page.contains("Sunny, 24 degrees"));
		// each block has its image
		java.lang.reflect.Field f = PoiDetailScreen.class.getDeclaredField("blocks");
		f.setAccessible(true);
		java.util.Vector blocks = (java.util.Vector) f.get(Lightpilot.activeScreen);
		assertEquals(2, blocks.size());
		for (int i = 0; i < blocks.size(); i++) {
			assertNotNull(((LabelledIcon) blocks.elementAt(i)).getIcon());
		}
		MidletRunner.command(0);
		MidletRunner.waitForScreen(6);
	}

	@Test
	public void weatherWithNothingNear() throws Exception {
		// "Weather here" on the map around a place far from every information line: the server's text, the page is left
		new Thread(() -> CommandServer.executeCommand("2;-3450000;1950000;Far Farm;;;;zaf;;;")).start();
		MidletRunner.waitFor(() -> Lightpilot.currentType() == 3 && MidletRunner.dialog() instanceof RoutePopup);
		MidletRunner.command(0);
		MidletRunner.command(110);
		MidletRunner.waitFor(() -> "No weather or information within 50 km of this place.".equals(MidletRunner.dialogText()));
		assertEquals(3, Lightpilot.currentType());
		MidletRunner.command(0);
	}
}
