// Stand-in for JSR-179 javax.microedition.location.LocationProvider (not served by MicroEmulator
// 2.0.4), plus the Android fork's openAndroidGpsSettings(). getInstance() gives a provider that
// replays a GPS track file named by the system property lightpilot.gps.track (format in
// TrackReplayProvider); without the property or file there is no provider (null).
package javax.microedition.location;

public abstract class LocationProvider {

	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	/** System property naming the track file that the provider replays. */
	public static final String TRACK_PROPERTY = "lightpilot.gps.track";

	protected LocationProvider() {
	}

	/**
	 * The criteria are not looked at. Returns null when the property is unset or names no file;
	 * a line that cannot be read as a fix throws IllegalArgumentException.
	 */
	public static LocationProvider getInstance(Criteria criteria) {
		String path = System.getProperty(TRACK_PROPERTY);
		if (path == null || !new java.io.File(path).isFile()) {
			return null;
		}
		return TrackReplayProvider.load(path);
	}

	/**
	 * interval in seconds between updates (-1 = the default of 1 s, 0 = no location updates);
	 * timeout and maxAge are not used. A null listener stops the updates.
	 */
	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

	public abstract void reset();

	/** The fork opened the phone's GPS settings here; the desktop has none, so nothing happens. */
	public void openAndroidGpsSettings() {
	}
}
