// Stand-in for JSR-179 javax.microedition.location.Criteria (the Location API is not served by
// MicroEmulator 2.0.4). Only the no-arg constructor is used; the track replay ignores criteria.
package javax.microedition.location;

public class Criteria {

	public Criteria() {
	}
}
