package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.favourite;
import static se.pridatra.lightpilot.MidletRunner.lastRequest;
import static se.pridatra.lightpilot.MidletRunner.requests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import navserver.NavServer;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.widget.ListWidget;

/** Favourites (folders, open, map, rename, delete, sync, kept after a restart) and saving / editing one. */
public class FavouritesTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		MidletRunner.startAt("-33.9249 18.4241 0 0");
	}

	/** Opens the list from the main menu and waits for the sync that opening it starts: a later sync is counted after it. */
	static void openFavourites() throws Exception {
		MidletRunner.toMainMenu();
		MidletRunner.command(50);
		MidletRunner.waitForScreen(2);
		MidletRunner.waitForSync();
	}

	/** Main menu, services, "Save position" (service type 5): the editor with my position, saved with this name. */
	static void savePosition(String name, String newFolder) throws Exception {
		MidletRunner.toMainMenu();
		MidletRunner.openServices();
		MidletRunner.key('3');
		MidletRunner.waitForScreen(7);
		for (int i = 0; i < 8; i++) {
			MidletRunner.key(-1);
		}
		MidletRunner.key(-5);
		MidletRunner.enterText(name);
		if (newFolder != null) {
			MidletRunner.key(-2);
			MidletRunner.key(-5);
			MidletRunner.key(-1);
			MidletRunner.key(-5);
			MidletRunner.key(-5);
			MidletRunner.enterText(newFolder);
		}
		MidletRunner.command(8);
		MidletRunner.waitForScreen(19);
		assertEquals("The place was saved.", MidletRunner.dialogText());
		MidletRunner.command(0);
	}

	static ListWidget list() throws Exception {
		java.lang.reflect.Field f = FavouritesScreen.class.getDeclaredField("list");
		f.setAccessible(true);
		return (ListWidget) f.get(Lightpilot.activeScreen);
	}

	/** The rows of the favourites page on top, as it shows them. */
	static List<String> rows() throws Exception {
		ListWidget list = list();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(String.valueOf(list.getItem(i)));
		}
		return rows;
	}

	/** Moves the selection with the down key until the row is selected. */
	static void select(String row) throws Exception {
		for (int i = 0; i < 20 && !row.equals(String.valueOf(list().getSelected())); i++) {
			MidletRunner.key(-2);
		}
		assertEquals(row, String.valueOf(list().getSelected()));
	}

	@Test
	public void saveAndEditFavourite() throws Exception {
		savePosition("Office", "Work");
		PlaceEntry2 office = favourite("Office");
		assertNotNull(office);
		assertEquals("Work", office.folder);
		assertEquals(4, office.kind);
		assertEquals(-3392490, office.location.getLatMicro());

		// edit it from its folder: a phone number
		openFavourites();
		select("Work");
		MidletRunner.command(1);
		MidletRunner.waitForScreen(40);
		select("Office");
		MidletRunner.command(94);
		MidletRunner.waitForScreen(7);
		assertEquals("Edit", Lightpilot.activeScreen.title);
		for (int i = 0; i < 8; i++) {
			MidletRunner.key(-1);
		}
		MidletRunner.key(-2);
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		final int syncs = requests(18).size();
		MidletRunner.enterText("+27215550199");
		MidletRunner.command(8);
		MidletRunner.waitForScreen(40);
		assertEquals("The place was updated.", MidletRunner.dialogText());
		assertEquals("+27215550199", favourite("Office").extras);
		// the change goes to the server
		MidletRunner.waitFor(() -> requests(18).size() > syncs);
		assertEquals(1, lastRequest(18).params.get("changed"));
	}

	@Test
	public void favouritesKeptAfterRestart() throws Exception {
		savePosition("Harbour", "Trips");
		savePosition("Beach", null);
		openFavourites();
		assertTrue(rows().containsAll(Arrays.asList("Trips", "Beach")));
		// opening the list syncs it: the new places go to the server, which marks them in sync
		MidletRunner.waitFor(() -> favourite("Harbour").time == 0 && favourite("Beach").time == 0);

		// a folder opens on its own page
		select("Trips");
		MidletRunner.command(1);
		MidletRunner.waitForScreen(40);
		assertEquals("Trips", Lightpilot.activeScreen.title);
		assertEquals(Arrays.asList("Harbour"), rows());
		MidletRunner.command(0);
		MidletRunner.waitForScreen(2);

		// rename the folder
		select("Trips");
		assertTrue(MidletRunner.menuCommands().contains(9));
		MidletRunner.command(9);
		MidletRunner.enterText("Journeys");
		assertTrue(rows().contains("Journeys"));
		assertFalse(rows().contains("Trips"));
		assertEquals("Journeys", favourite("Harbour").folder);

		// the places of the page on the map
		select("Beach");
		assertTrue(MidletRunner.menuCommands().contains(3));
		MidletRunner.command(3);
		MidletRunner.waitForScreen(3);
		MidletRunner.command(0);
		MidletRunner.waitForScreen(2);

		// delete a place, after the question
		select("Beach");
		assertTrue(MidletRunner.menuCommands().contains(12));
		final int syncs = requests(18).size();
		MidletRunner.command(12);
		assertEquals("Delete Beach?", MidletRunner.dialogText());
		MidletRunner.command(6);
		assertEquals("The place was deleted.", MidletRunner.dialogText());
		MidletRunner.command(0);
		assertFalse(rows().contains("Beach"));
		assertNull(favourite("Beach"));
		// the list is synced: the renamed place and the deletion go to the server
		MidletRunner.waitFor(() -> requests(18).size() > syncs);
		assertTrue(String.valueOf(NavServer.received()), ((Integer) lastRequest(18).params.get("changed")).intValue() >= 2);

		MidletRunner.restart(FavouritesTest.class, "afterRestart");
	}

	/** Runs in the second start of the program. */
	public static void afterRestart() throws Exception {
		assertEquals("Journeys", favourite("Harbour").folder);
		assertNull(favourite("Beach"));
		openFavourites();
		assertTrue(rows().contains("Journeys"));
	}
}
