// Stand-in for JSR-179 javax.microedition.location.LocationListener (not served by MicroEmulator
// 2.0.4), with the two callbacks of the spec.
package javax.microedition.location;

public interface LocationListener {

	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
