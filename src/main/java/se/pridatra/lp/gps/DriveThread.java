/*
 * Simulates driving along the navigator's route on its own thread: every 500 ms it subtracts the
 * distance covered at the navigator's speed, advances through the route nodes and hands an
 * interpolated point to GpsTracker.processPosition. Once the route ends or is cleared, it
 * publishes a stopped position and the loop ends.
 */
package se.pridatra.lp.gps;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;

class DriveThread extends Thread {
	private final GpsTracker tracker;
	private volatile Route route;
	private volatile boolean running;
	private int routeIndex;
	private float distanceLeft;
		
	public DriveThread(GpsTracker tracker) {
		this.tracker = tracker;
		this.route = null;
		this.running = false;
		this.routeIndex = 0;
		this.distanceLeft = 0;
		Navigator navigator = Lightpilot.navigator;
		this.route = navigator.getRoute();
		this.routeIndex = navigator.getRouteIndex();
		// Index 0 is moved to 1 because each segment is read as the nodes routeIndex-1 to
		// routeIndex.
		if (this.routeIndex == 0) {
			// Set at next
			routeIndex = 1;
		}
		this.running = true;
		this.distanceLeft = navigator.getDistanceLeft();				
		start();
	}
	
	/**
	 * With clear true only the route is dropped, so one stopped position is still published;
	 * otherwise the loop just exits.
	 */
	public synchronized void cancelRoute(boolean clear) {
		this.route = null;	
		if (!clear) {
			this.running = false;
			
		}
	}
	
	
	public boolean isRunning() {
		return this.running;
	}
	
	
	public void run() {
		
		Route myRoute;
		
		
		while (this.running) {
			try {
				// The route is read once per pass, so a concurrent cancel cannot swap it mid-step.
				myRoute = this.route;
				long time;
				
				GpsPoint pos;
				
				if (myRoute != null) {
					pos = null;
					// Length of the current route segment
					int pathlength = 0;

					// Distance driven in 500 ms
					int speed = Lightpilot.navigator.getSpeed();
					// Each pass covers speed*5/36; for example, speed 36 takes 5 off distanceLeft.
					this.distanceLeft -= 500 * 10f * speed / 36f / 1000f;
					
					// A negative remainder carries the overshoot into the next segment by adding
					// that segment's length.
					while (true) {
						pathlength = myRoute.getNode(routeIndex).distance
						- myRoute.getNode(routeIndex - 1).distance;
						if (!(this.distanceLeft < 0)) {
							break;
						}
						
						this.routeIndex++;
						// Past the last node, the point parks there and the route is dropped, so
						// the next pass publishes a stopped position and ends.
						if (this.routeIndex == myRoute.getNodeCount()) {
							// Stop at the last point
							GeoPoint prev2 = myRoute.getNode(routeIndex - 2);
							GeoPoint prev = myRoute.getNode(routeIndex - 1);
							pos = new GpsPoint();
							pos.lon = prev.lon;
							pos.lat = prev.lat;
							pos.speed = 0;
							pos.course = prev2.bearingTo(prev);
							pos.state = 3;
							
							this.route = null;
							myRoute = null;
							break;
							
						} else {
							this.distanceLeft = myRoute.getNode(routeIndex).distance
							- myRoute.getNode(routeIndex - 1).distance
							+ this.distanceLeft;
						}
					}
	
					
	
					if (myRoute != null) {
						
						// Guards the division below against zero-length segments.
						if (pathlength == 0) {
							pathlength = 1;
						}
						// This is the fraction of the segment driven: a segment of length 100 with
						// 25 left gives 0.75 of the way from prev toward next.
						float distanceDriven = pathlength - this.distanceLeft;
						distanceDriven /= pathlength;
						
						GeoPoint prev = myRoute.getNode(routeIndex - 1);
						GeoPoint next = myRoute.getNode(routeIndex);
						pos = new GpsPoint();
						pos.lat = prev.lat + (next.lat - prev.lat)
						* distanceDriven;
						pos.lon = prev.lon + (next.lon - prev.lon)
						* distanceDriven;
						
						pos.course = prev.bearingTo(next);
						pos.speed = speed * 10;
						pos.state = 3;
						
					}   
					
					time = System.currentTimeMillis();
					this.tracker.processPosition(pos);
				} else {
					
					time = System.currentTimeMillis();
					this.tracker.currentPosition.state = 2;
					this.tracker.currentPosition.timestamp = time;
					this.tracker.currentPosition.speed = 0;
					
					this.tracker.processPosition(this.tracker.currentPosition);
					this.running = false;
				}
				if (this.running) {
					// Waiting until 500 ms after the time taken before processing keeps a steady
					// period, and the notify from stopTracking can wake it early.
					time += 500;
					try {
	
						long depth = time - System.currentTimeMillis();
						if (depth > 0) {
							synchronized (this) {
								this.wait(depth);
							}
						}
					} catch (InterruptedException e) {}
				}
			} catch (NullPointerException e) {	
				Lightpilot.logMessage("Reset drivethread");
				// Reset it
				Navigator navigator = Lightpilot.navigator;
				synchronized (this) {
					// If still running, the route state is reloaded from the navigator before a
					// one-second pause.
					if (this.running) {
						this.route = navigator.getRoute();
						this.routeIndex = navigator.getRouteIndex();
						if (this.routeIndex == 0) {
							// Set at next
							this.routeIndex = 1;
						}
						this.distanceLeft = navigator.getDistanceLeft();
					}
				}
				
				try {
					synchronized (this) {
						wait(1000);
					}
				} catch (Exception e2) {
				}
			}
			catch (Throwable e) {
				
				Lightpilot.logError("Drivethread", e);  
				// Dropping the route makes the next pass publish a stopped position and end.
				this.route = null;
			}
		}
		this.running = false;
		this.route = null; 
		this.tracker.currentPosition.state = 2;
		this.tracker.currentPosition.speed = 0;
		
	}
	
}
