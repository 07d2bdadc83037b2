/*
 * Groups route sections as legs with a one-byte mode.
 */
package se.pridatra.lp.route;

public class RouteSectionSet {
	private byte mode;
	private RouteSection[] legs;
        
	public RouteSectionSet(RouteSection[] legs, byte mode) {
		this.legs = legs;
		this.mode = mode;
	}
}
