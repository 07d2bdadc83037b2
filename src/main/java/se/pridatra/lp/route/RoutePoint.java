/*
 * A route coordinate tagged with its stop segment and the cumulative distance Route fills in;
 * release is an override hook.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

public class RoutePoint extends GeoPoint {
	public short segment;
	public int distance;
	
	RoutePoint(int latitude, int longitude, int segment) {
		super(latitude, longitude);
		this.segment = (short)segment;
	}
	
	public void release() {
	}
}
