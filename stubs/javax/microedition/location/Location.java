// Stand-in for JSR-179 javax.microedition.location.Location (not served by MicroEmulator 2.0.4).
// Only the members the project calls, plus a package constructor the track replay uses.
package javax.microedition.location;

public class Location {

	private final boolean valid;
	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final float course;

	/** An invalid location without coordinates (subclasses such as InvalidLocation use it). */
	protected Location() {
		this(false, null, Float.NaN, Float.NaN);
	}

	/** A valid fix; speed in m/s and course in degrees clockwise from north, NaN when unknown. */
	Location(QualifiedCoordinates coordinates, float speed, float course) {
		this(true, coordinates, speed, course);
	}

	private Location(boolean valid, QualifiedCoordinates coordinates, float speed, float course) {
		this.valid = valid;
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
	}

	public boolean isValid() {
		return valid;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	/** A replayed track carries no extra info (no NMEA sentences), so this is always null. */
	public String getExtraInfo(String mimetype) {
		return null;
	}
}
