/*
 * A Location whose isValid always reports false; it only keeps the driver it was built with.
 */
package se.pridatra.lp.gps;

import javax.microedition.location.Location;

class InvalidLocation extends Location {
	private final LocationGpsDriver driver;
	
	private InvalidLocation(LocationGpsDriver driver) {
		super();
		this.driver = driver;
	}
	
	/**
	 * The marker argument is ignored.
	 */
	InvalidLocation(LocationGpsDriver driver, GpsMarker marker) {		
		this(driver);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.location.Location#isValid()
	 */
	public boolean isValid() {		
		return false;
	}
	
}
