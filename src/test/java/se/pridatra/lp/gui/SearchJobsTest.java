package se.pridatra.lp.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.lastRequest;

import java.util.ArrayList;
import java.util.List;

import navserver.NavServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.MenuItem;

/**
 * The searches, from the main menu of one start (key stored, GPS at Sea Point), against the places of
 * stubs/navserver/places.txt: what the user types, the screens reached, the hits shown and what the server was asked.
 */
public class SearchJobsTest {

	/** The GPS fix: Sea Point, so Sea Point Fuel is nearer than Bay Fuel (the stored default is nearer Bay Fuel). */
	static final int[] FIX = {-3391700, 1839000};

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startAt(FIX[0] / 100000.0 + " " + FIX[1] / 100000.0);
		// The directories and categories come with the favourites sync that a registration starts; the stored key
		// skipped it, so the favourites are opened once.
		MidletRunner.toMainMenu();
		MidletRunner.command(50);
		MidletRunner.waitFor(() -> Category.visible != null);
	}

	/** Each job begins on the main menu, with no dialog open. */
	@Before
	public void mainMenuFirst() throws Exception {
		MidletRunner.toMainMenu();
	}

	/** Opens the Find screen (36) and chooses the entry with this command, which must be on it. */
	static void find(int entry) throws Exception {
		MidletRunner.command(18);
		MidletRunner.waitForScreen(36);
		boolean shown = false;
		for (int i = 0; i < screen().getWidgetCount(); i++) {
			BaseWidget w = screen().getWidget(i);
			shown |= w instanceof MenuItem && ((MenuItem) w).commandId == entry;
		}
		assertTrue("entry " + entry + " on the Find screen", shown);
		MidletRunner.command(entry);
	}

	static TitledScreen screen() {
		return Lightpilot.activeScreen;
	}

	/** Taps the screen's n-th widget (an input field) and types the text into the text box it opens. */
	static void enter(int n, String text) {
		TitledScreen s = screen();
		BaseWidget w = s.getWidget(n);
		assertTrue(w instanceof InputField);
		MidletRunner.tap(w.left + w.width / 2, w.top + w.height / 2 - s.scrollOffset);
		MidletRunner.enterText(text);
		assertEquals(text, ((InputField) w).getText());
	}

	/** Waits for the list screen and returns the entries it shows, in their order; the selection stays. */
	static List<String> waitForList(int id) throws Exception {
		MidletRunner.waitForScreen(id);
		final ListWidget list = (ListWidget) screen().getWidget(0);
		final List<String> names = new ArrayList<String>();
		MidletRunner.onEventThread(() -> {
			int selected = list.getSelectedIndex();
			for (int i = 0; i < list.getCount(); i++) {
				list.setSelectedIndex(i);
				names.add(String.valueOf(list.getSelected()));
			}
			list.setSelectedIndex(selected);
		});
		return names;
	}

	/** FIRE on the selected entry of the list, then the details of that place. */
	static void openSelectedAndExpect(String title) throws Exception {
		MidletRunner.key(-5);
		expectDetails(title);
	}

	static void expectDetails(String title) throws Exception {
		MidletRunner.waitForScreen(6);
		assertEquals(title, screen().title);
	}

	@Test
	public void freeTextSearch() throws Exception {
		MidletRunner.command(18);
		MidletRunner.waitForScreen(36);
		enter(0, "Fuel");
		assertArrayEquals(new Object[] {"Sea Point Fuel", "Bay Fuel"}, waitForList(9).toArray());
		assertEquals("2 Fuel", screen().title);
		NavServer.Received r = lastRequest(7);
		assertEquals("Fuel", r.params.get("text"));
		assertArrayEquals(FIX, (int[]) r.params.get("position"));
		openSelectedAndExpect("Sea Point Fuel");
		MidletRunner.waitFor(() -> MidletRunner.screenText().contains("Description: Fuel and car wash")); // the footer

		// One hit opens it at once.
		MidletRunner.toMainMenu();
		MidletRunner.command(18);
		MidletRunner.waitForScreen(36);
		enter(0, "Grill");
		expectDetails("Harbour Grill");
	}

	@Test
	public void categorySearchNearMe() throws Exception {
		find(158);
		MidletRunner.waitForScreen(8);
		assertEquals("Search near me", screen().title);
		// Down from the search field, past its search button and Restaurants, to Fuel; FIRE searches it.
		for (int i = 0; i < 3; i++) {
			MidletRunner.key(-2);
		}
		assertEquals("Fuel", ((MenuItem) screen().getFocusedWidget()).text);
		MidletRunner.key(-5);
		assertArrayEquals(new Object[] {"Sea Point Fuel", "Bay Fuel"}, waitForList(9).toArray());
		NavServer.Received r = lastRequest(7);
		assertEquals(20, r.params.get("category"));
		assertEquals(1, r.params.get("limit"));
		assertArrayEquals(FIX, (int[]) r.params.get("position"));
		openSelectedAndExpect("Sea Point Fuel");
	}

	@Test
	public void addressSearch() throws Exception {
		find(49);
		MidletRunner.waitForScreen(1);
		enter(1, "Kloof Street");
		enter(2, "Gardens");
		MidletRunner.command(18);
		// Sorted by name; the server's first hit stays selected.
		assertArrayEquals(new Object[] {"Kloof Street 12, Gardens", "Kloof Street 40, Gardens"}, waitForList(9).toArray());
		NavServer.Received r = lastRequest(1);
		assertEquals("Kloof Street", r.params.get("street"));
		assertEquals("Gardens", r.params.get("area"));
		assertEquals("zaf", r.params.get("country"));
		openSelectedAndExpect("Kloof Street 40, Gardens");

		// The area of the place shown is offered in the city field next time.
		MidletRunner.toMainMenu();
		find(49);
		MidletRunner.waitForScreen(1);
		ListWidget cities = ((InputField) screen().getWidget(2)).list;
		boolean offered = false;
		for (int i = 0; i < cities.getCount(); i++) {
			cities.setSelectedIndex(i);
			offered |= "Gardens".equals(cities.getSelected());
		}
		assertTrue(offered);
	}

	@Test
	public void personAndCompanySearch() throws Exception {
		find(51);
		MidletRunner.waitForScreen(11);
		assertEquals("Find a person", screen().title);
		enter(0, "Berg");
		MidletRunner.command(18);
		expectDetails("Anna Berg");
		assertEquals(0, lastRequest(3).params.get("kind"));

		// A company in two areas: the areas to choose from first, then the one chosen.
		MidletRunner.toMainMenu();
		find(52);
		MidletRunner.waitForScreen(11);
		assertEquals("Find a company", screen().title);
		enter(0, "Fuel");
		MidletRunner.command(18);
		assertArrayEquals(new Object[] {"Cape Town", "Sea Point"}, waitForList(12).toArray());
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		expectDetails("Sea Point Fuel");
		NavServer.Received r = lastRequest(3);
		assertEquals("Fuel", r.params.get("what"));
		assertEquals("Sea Point", r.params.get("extra"));
	}

	@Test
	public void placeSearch() throws Exception {
		find(48);
		MidletRunner.waitForScreen(37);
		enter(0, "Fuel");
		MidletRunner.command(18);
		assertArrayEquals(new Object[] {"Buitengracht Street 5, Cape Town", "Main Road 200, Sea Point"},
				waitForList(9).toArray());
		assertEquals("Fuel", lastRequest(8).params.get("to"));
		openSelectedAndExpect("Buitengracht Street 5, Cape Town");
	}

	/** Command 18 at "My current position", answering OK when asked whether the GPS fix is recent enough. */
	static void searchHere() throws Exception {
		MidletRunner.command(18);
		if (StringTable.strings[421].equals(MidletRunner.dialogText())) {
			MidletRunner.key(-6);
		}
	}

	/** Searches at "My current position": the GPS fix in degrees, places of every country, the nearest first. */
	@Test
	public void searchesAtMyCurrentPosition() throws Exception {
		String here = "__myCurrentLocation,-33.917,18.39";
		find(49);
		MidletRunner.waitForScreen(1);
		enter(1, "Main Road");
		enter(2, StringTable.strings[64]);
		searchHere();
		waitForList(9);
		assertEquals(here, lastRequest(1).params.get("area"));
		openSelectedAndExpect("Main Road 200, Sea Point");

		MidletRunner.toMainMenu();
		find(51);
		MidletRunner.waitForScreen(11);
		enter(0, "a");
		enter(1, StringTable.strings[64]);
		searchHere();
		assertArrayEquals(new Object[] {"Johan Smit", "Anna Berg"}, waitForList(9).toArray());
		assertEquals(here, lastRequest(3).params.get("where"));

		MidletRunner.toMainMenu();
		find(48);
		MidletRunner.waitForScreen(37);
		enter(0, "Fuel");
		enter(2, StringTable.strings[64]);
		searchHere();
		waitForList(9);
		assertEquals(here, lastRequest(8).params.get("from"));
		openSelectedAndExpect("Main Road 200, Sea Point");
	}

	@Test
	public void fromEntryChosenInTheOpenListIsKept() throws Exception {
		find(48);
		MidletRunner.waitForScreen(37);
		final InputField from = (InputField) screen().getWidget(2);
		MidletRunner.onEventThread(() -> screen().setFocus(from));
		MidletRunner.key(-4); // RIGHT opens the from entries
		MidletRunner.waitFor(() -> screen().focusedWidget instanceof ListWidget);
		MidletRunner.onEventThread(() -> ((ListWidget) screen().focusedWidget).setSelectedIndex(1));
		// Search while the list is open only closes it, keeping the entry chosen there.
		MidletRunner.command(18);
		assertEquals(StringTable.strings[64], from.getText());
	}

	@Test
	public void intersectionSearch() throws Exception {
		find(139);
		MidletRunner.waitForScreen(35);
		enter(0, "LONG STREET");
		enter(1, "ADDERLEY STREET");
		MidletRunner.command(18);
		expectDetails("Map point");
		assertEquals("LONG STREET", lastRequest(9).params.get("description"));
		// The point shown is the server's: half-way between Long Street 88 and Adderley Street 49. Its details request
		// is told by its name (the place the test before opened may send its own later).
		assertArrayEquals(new int[] {(-3392490 - 3392600) / 2, (1842410 + 1842000) / 2},
				(int[]) MidletRunner.waitForRequest(23, "name", "Map point").params.get("location"));
	}
}
