package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.favourite;

import java.util.Vector;

import org.junit.Test;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;

/** Places kept with the settings are offered at the start; yes files them as favourites, once. */
public class PoiImportTest {

	@Test
	public void placesKeptWithTheSettingsBecomeFavourites() throws Exception {
		MidletRunner.prepare();
		MidletRunner.storeKey(true);
		// Settings as an older version left them: accepted terms and one place of interest.
		MidletRunner.beforeStart(() -> {
			Settings.initLanguages();
			Settings.showWaypoints = true;
			Settings.pois = new Vector();
			Settings.pois.addElement(new PlaceEntry2((byte) 3, "Old Harbour", null, new GeoPoint(-3390360, 1842070)));
			Lightpilot.saveRecord(1, Settings.saveSettings(), true);
		});
		MidletRunner.start();
		MidletRunner.waitFor(() -> dialog() != null);
		assertEquals("Old Harbour", MidletRunner.dialogText());

		MidletRunner.key(-6);
		assertNull(Settings.pois);
		assertNotNull(favourite("Old Harbour"));
		MidletRunner.restart(PoiImportTest.class, "notAskedAgain");
	}

	/** Second start, in a child JVM: the place stays a favourite and nothing is asked. */
	public static void notAskedAgain() {
		assertNull(Settings.pois);
		assertNull(dialog());
		assertNotNull(favourite("Old Harbour"));
	}
}
