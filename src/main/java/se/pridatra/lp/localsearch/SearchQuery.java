/*
 * Holds the parameters of one search. isSimple returns false when the text contains '*' or '?' or
 * exceeds 30 characters.
 */
package se.pridatra.lp.localsearch;

import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;

public class SearchQuery {
	public int limit = -1;
	public int offset = 0;
	public String text = null;
	public PlaceEntry2 item = null;
	public int sortKey = -1;
	public String label = null;
	public GeoPoint position = null;
	public int type = 0;

	public String prefix = null;
	public String suffix = null;

	public boolean isSimple() {
		// A null text counts as simple.
		if (text != null) {
			if (text.indexOf("*") != -1 || text.indexOf("?") != -1
					|| text.length() > 30) {
				return false;
			}
		}
		return true;
	}
}
