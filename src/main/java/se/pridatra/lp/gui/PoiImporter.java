package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.PlaceEntry2;

/**
 * Files the points of interest that the settings hold as favourites.
 */
public class PoiImporter {

	/**
	 * Adds a favourite copy of every place, in the given folder unless it is null, and lets the
	 * favourites screen send the change to the server.
	 */
	public static void importPois(Vector pois, String folder) {
		if (pois == null) {
			return;
		}
		Vector favourites = new Vector(pois.size());
		for (int i = 0; i < pois.size(); i++) {
			PlaceEntry2 favourite = new PlaceEntry2((PlaceEntry2) pois.elementAt(i), (byte) 4);
			if (folder != null) {
				favourite.folder = folder;
			}
			favourites.addElement(favourite);
		}
		((FavouritesScreen) Lightpilot.getScreen(2)).addAll(favourites);
	}
}
