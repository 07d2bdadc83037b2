package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.favourite;

import java.util.Vector;

import org.junit.Test;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.KeyValuePair;
import se.pridatra.lp.util.PlaceEntry2;

/** Places kept with the settings are offered at the start; yes files them as favourites, once. */
public class PoiImportTest {

	@Test
	public void placesKeptWithTheSettingsBecomeFavourites() throws Exception {
		MidletRunner.prepare();
		MidletRunner.storeKey(true);
		// Settings as an older version left them, before the server's countries came: accepted terms, one place of
		// interest and a recent text message recipient.
		MidletRunner.beforeStart(() -> {
			Settings.initLanguages();
			Settings.showWaypoints = true;
			Settings.pois = new Vector();
			Settings.pois.addElement(new PlaceEntry2((byte) 3, "Old Harbour", null, new GeoPoint(-3390360, 1842070)));
			Settings.addRecent(new KeyValuePair("Johan Smit", "+27825550109"));
			Lightpilot.saveRecord(1, Settings.saveSettings(), true);
			Settings.recentItems.removeAllElements(); // the program has only what it reads back
		});
		MidletRunner.start();
		MidletRunner.waitFor(() -> dialog() != null);
		assertEquals("Old Harbour", MidletRunner.dialogText());

		MidletRunner.key(-6);
		assertNull(Settings.pois);
		assertNotNull(favourite("Old Harbour"));
		MidletRunner.restart(PoiImportTest.class, "notAskedAgain");
	}

	/** Second start, in a child JVM: the place stays a favourite and nothing is asked; the recipient is kept. */
	public static void notAskedAgain() {
		assertEquals("[Johan Smit]", Settings.recentItems.toString());
		assertNull(Settings.pois);
		assertNull(dialog());
		assertNotNull(favourite("Old Harbour"));
	}
}
