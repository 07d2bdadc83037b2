/*
 * Decides when to speak navigation prompts, keeping its state in static fields between calls;
 * navigator must be set before any method runs. updateNavigation warns once when the GPS state
 * turns to 2 and, in mode 3, checks three distance windows in priority order, pre-warning, turn,
 * lane, and plays at most one prompt per call. The flags approaching, arrived and routeActive stop
 * each kind from repeating until updateState clears them; updateState also picks activeRoute,
 * which turns single prompts into combined ones.
 */
package se.pridatra.lightpilot;

import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.VoicePrompt;

public class RouteController {
	public static Navigator navigator = null;
	
	private static boolean routeActive = false;
	private static boolean arrived = false;
	private static boolean approaching = false;
	private static String currentRouteName = null;
	/**
	 * GPS state seen on the previous call; starting at 2 means a state of 2 at startup raises no
	 * warning.
	 */
	private static int warningLevel = 2;
	
	/**
	 * Returns reachedDistance minus length times d if below 700 and its tenfold is at most 1000
	 * plus 45 per ten speed units, else -1. E.g. speed 500 (d 10), reached 400, length 5: 350 <
	 * 700 but 3500 > 3250, so -1.
	 */
	private static int checkTurnDistance(int reachedDistance, int speed, int d, RouteRenderer nextRoute) {
		int nextLength = Lightpilot.dataManager.getLength(nextRoute,true,false);
		int distance2 = reachedDistance - (activeRoute != null ? Lightpilot.dataManager.getLength(activeRoute,false,true) : nextLength) * d;
		int speed_decameters = speed / 10;
		if (distance2 < 700) {
			if (distance2 * 10 > 1000 + speed_decameters * 45) 
				distance2 = -1;
		} else {
			distance2 = -1;
		}

		return distance2;
	}	
		  
	/**
	 * After scaling by 1094/1000 the value must fall in 1760 to 1859 when
	 * Settings.isGpsAvailable(), otherwise in 1000 to 1099 or 1500 to 1599. E.g. 1650 becomes 1805
	 * and passes with GPS but fails without.
	 */
	private static int checkLaneDistance(int reachedDistance, int d, RouteRenderer nextRoute) {
		int distance2 = reachedDistance - Lightpilot.dataManager.getLength(nextRoute,true,false) * d;
		
		if (Settings.isGpsAvailable()) {
			int yards = 1094*distance2/1000;
			if (yards < 1760 || yards >= 1860) 
				distance2 = -1;			
		}
		else {
			if ((distance2 < 1500 || distance2 >= 1600) &&
			    (distance2 < 1000 || distance2 >= 1100)) {
				distance2 = -1;
			}
		}
		
		return distance2;
	}
	
	private static RouteRenderer activeRoute = null;
	public static RouteRenderer getFollowingRenderer() {
		return activeRoute != null && arrived ? activeRoute : null;
	}	
	
	public static void onEvent(int event) {
		switch (event) {
		// Event 3 calls updateState(0, 1), which takes the clearing branch.
		case 3:
			updateState(0,1);
			break;
		}
	}	
	
	/**
	 * More dropped legs than reached sets both flags, silencing pre-warning and turn prompts;
	 * otherwise they clear and routeActive is set when the maneuver before the current junction
	 * weighs under 71, silencing the lane prompt. Rerouting sets arrived and routeActive in either
	 * case.
	 */
	public static void updateState(int droppedLegs, int legsReached) {
		if (droppedLegs > legsReached) {
			arrived = true;
			approaching = true;
		} else {
			arrived = false;
			approaching = false;
			int index = navigator.getCurrentIndex();
			Route route = navigator.getRoute();
			routeActive = route.getManeuver(route.indexOfJunction(index)-1).weight < 71;
		}
		
		if (navigator.isRerouting()) {
			arrived = true;
			routeActive = true;
		}
		
		activeRoute = null;
		RouteRenderer candidate = navigator.getCandidate();
		if (candidate != null) {
			if (isNearTarget(candidate, navigator.getSpeed())) {
				activeRoute = candidate;
			}
		}
	}
    
	/**
	 * True if the speed is below the threshold for the kind of road; never while rerouting.
	 */
	private static boolean isNearTarget(RouteRenderer renderer, int speed) {
		if (navigator.isRerouting()) {
			return false;
		}
		if (renderer != null) {
			if (renderer.isMotorway()) {
				return speed < 200;
			} else if (renderer.getEventClass() == 32) {
				return speed < 150; 
			}
		}
		return speed < 80;
	}
	
	/**
	 * Keeps distances under 100 whose tenfold is at most 100 plus 4 per ten speed units, halved
	 * while rerouting, else -1. E.g. speed 500 allows up to 30, or 15 when rerouting.
	 */
	private static int checkPreWarning(int reachedDistance, int speed, int d, RouteRenderer nextRoute) {
		int nextLength = Lightpilot.dataManager.getLength(nextRoute,false,false);
		int distance2 = reachedDistance - (activeRoute != null ? Lightpilot.dataManager.getLength(activeRoute,false,true) : nextLength) * d;
		int speed_decameters = speed / 10;
		if (distance2 < 100) {
			int allowedDistance = 100 + speed_decameters * 4;
			if (navigator.isRerouting()) {
				allowedDistance = allowedDistance / 2;
			}			
			if (distance2 * 10 > allowedDistance) { 
				distance2 = -1;
			}
		} else {
			distance2 = -1;
		}

		return distance2;
	}
	
	/**
	 * The navigator's own point while it follows a target with a valid position,
	 * otherwise the current GPS position.
	 */ 
	public static GpsPoint getMapSource() {
		if (navigator.getMode() == 3 && !navigator.paused && navigator.hasValidPosition()) {
			return navigator.getGpsPoint();
		} 
		return Lightpilot.gpsTracker.currentPosition;
	}
	
	public static void updateNavigation() {
		GpsPoint currentGpsPoint = Lightpilot.gpsTracker.currentPosition;
		
		int mode = navigator.getMode();
		boolean paused = navigator.paused;
		VoicePrompt dataManager = Lightpilot.dataManager;
		
		// Warns only on a change to state 2 from a state other than 3, and only in modes 2, 3 or
		// 4; the message stays 10 seconds.
		if (warningLevel != currentGpsPoint.state) {
			if (currentGpsPoint.state == 2 && warningLevel != 3) {
				if (mode == 4 || mode == 2 ||
						mode == 3) {
				    dataManager.sendCommand((byte)48, (byte)0);
					Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[606], null).setTimeout(10000L);
				}
			}
			warningLevel = currentGpsPoint.state;
		}
		
		if (mode != 4) {
			if (mode == 3) {
				int distance = navigator.getDistance();
				RouteRenderer nextRoute = navigator.getNextTarget();
				// remainingDistance holds the position's speed here; d is speed*20/1000, e.g. 10
				// at 500.
				int remainingDistance = currentGpsPoint.speed;
				int d = 20 * remainingDistance/1000;
				int prewarning = checkPreWarning(distance, remainingDistance, d, nextRoute);
				int distanceToTurn = checkTurnDistance(distance, remainingDistance, d, nextRoute);
				int distanceToLane = checkLaneDistance(distance, d, nextRoute);

				// A pre-warning wins over a turn prompt, which wins over a lane prompt; each sets
				// its flags even when nothing is played, e.g. while paused.
				if (prewarning != -1) {
					if (!approaching) {
						if (nextRoute != null && nextRoute.getEventClass() != 44 && nextRoute.isRoutable() && !paused) {
							// With an activeRoute not of class 44 both maneuvers are announced
							// together.
							if (activeRoute != null && activeRoute.getEventClass() != 44) {
								dataManager.playTurns(nextRoute, activeRoute);
							} else {
                                RouteRenderer renderer = nextRoute;
                                if (renderer.isPriority() || !arrived) {
                                	dataManager.playEvent(renderer);
                                }
							}
						}
						routeActive = true;
						approaching = true;
						arrived = true;
					}
				} else if (distanceToTurn != -1 && !arrived) {
					if (nextRoute.isRoutable() && !paused) {	
						if (activeRoute != null && activeRoute.getEventClass() != 44) {
							dataManager.playDistanceTurn(nextRoute, distanceToTurn, activeRoute);
						} else {					
							dataManager.playDistance(nextRoute, distanceToTurn);
						}
					}
					routeActive = true;
					arrived = true;
				} else if (distanceToLane != -1 && !routeActive) {
					routeActive = true;
					if (nextRoute.isRoutable() && !paused) {
						dataManager.playDistance(nextRoute, distanceToLane);
					}
				}
			}
		}
	}
	
    public static String getOverlayText() {
        GpsTracker gpsTracker = Lightpilot.gpsTracker;
        // First match wins: paused, stable fix, state 4, state 3; otherwise no overlay.
        if (navigator.paused)
            return StringTable.strings[592];
        if (gpsTracker.isStable())
            return StringTable.strings[590];
        if (gpsTracker.currentPosition.state == 4)
            return StringTable.strings[591];
        if (gpsTracker.currentPosition.state == 3)
            return StringTable.strings[593];
        return null;
    }
	
	/**
	 * The next target, or null while rerouting.
	 */
    public static RouteRenderer getManeuverRenderer() {
        return !navigator.isRerouting() ? navigator.getNextTarget() : null;
    }	
    
}
