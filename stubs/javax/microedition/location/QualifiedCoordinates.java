// Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates (not served by
// MicroEmulator 2.0.4). Only the getters the project calls; the spec's superclass Coordinates is
// left out.
package javax.microedition.location;

public class QualifiedCoordinates {

	private final double latitude;
	private final double longitude;
	private final float altitude;
	private final float horizontalAccuracy;

	QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.horizontalAccuracy = horizontalAccuracy;
	}

	/** Decimal degrees, north positive. */
	public double getLatitude() {
		return latitude;
	}

	/** Decimal degrees, east positive. */
	public double getLongitude() {
		return longitude;
	}

	/** Metres above sea level, or NaN when unknown. */
	public float getAltitude() {
		return altitude;
	}

	/** Metres, or NaN when unknown. */
	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}
