package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.dialog;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import se.pridatra.lp.gui.DestinationStore;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;

/** Job 43: places kept with the settings are offered at the start; yes files them as favourites, once. */
public class PoiImportTest {

	/** Settings as an older version left them: accepted terms and one place of interest. */
	public static final class SettingsWithPlaces extends MIDlet {
		protected void startApp() {
			try {
				Settings.initLanguages();
				Settings.showWaypoints = true;
				Settings.pois = new Vector();
				Settings.pois.addElement(new PlaceEntry2((byte) 3, "Old Harbour", null, new GeoPoint(-3390360, 1842070)));
				Lightpilot.saveRecord(1, Settings.saveSettings(), true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			notifyDestroyed();
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	private static boolean isFavourite(String name) {
		DestinationStore store = FavouritesScreen.getStore();
		for (int i = 0; i < store.size(); i++) {
			if (name.equals(store.itemAt(i).getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void placesKeptWithTheSettingsBecomeFavourites() throws Exception {
		MidletRunner.prepare();
		MidletRunner.storeKey(true);
		MidletRunner.runMidlet(SettingsWithPlaces.class);
		MidletRunner.start();
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null;
			}
		}, 10000);
		assertEquals("Old Harbour", MidletRunner.dialogText());

		MidletRunner.key(-6);
		assertNull(Settings.pois);
		assertTrue(isFavourite("Old Harbour"));
		MidletRunner.restart(PoiImportTest.class, "notAskedAgain");
	}

	/** Second start, in a child JVM: the place stays a favourite and nothing is asked. */
	public static void notAskedAgain() {
		assertNull(Settings.pois);
		assertNull(dialog());
		assertTrue(isFavourite("Old Harbour"));
	}
}
