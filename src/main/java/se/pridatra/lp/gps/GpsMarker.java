/*
 * An empty type; InvalidLocation's two-argument constructor takes one but ignores it.
 */
package se.pridatra.lp.gps;

class GpsMarker {
}
