// Stand-in for JSR-179 javax.microedition.location.Orientation (not served by MicroEmulator
// 2.0.4). The desktop has no compass: getOrientation() returns null, as the spec allows when no
// orientation is available.
package javax.microedition.location;

public class Orientation {

	private final float compassAzimuth;

	private Orientation(float compassAzimuth) {
		this.compassAzimuth = compassAzimuth;
	}

	public static Orientation getOrientation() {
		return null;
	}

	public float getCompassAzimuth() {
		return compassAzimuth;
	}
}
