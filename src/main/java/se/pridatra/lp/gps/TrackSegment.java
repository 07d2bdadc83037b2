package se.pridatra.lp.gps;

import java.util.Vector;

/**
 * One piece of the trip track: float[]{lat, lon} points and the type GpsTracker.writeTrack sends
 * with it.
 */
class TrackSegment extends Vector {
	byte type;
}
