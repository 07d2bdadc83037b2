package se.pridatra.lightpilot;

import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.RouteEditorScreen;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteManeuver;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;

/**
 * Route guidance. It asks the server for the route, matches every published position to it, keeps
 * the guidance state and drives the prompts, traffic alerts and the navigation screen (4).
 *
 * Modes: 0 idle, 1 calculating, 2 route known but not reached yet, 3 following it, 4 off the route,
 * 5 arrived.
 */
public class Navigator implements ResponseHandler {
	/**
	 * Extra place layers the navigation and map views draw when set.
	 */
	public static se.pridatra.lp.util.Route trafficRoute = null;
	public static se.pridatra.lp.util.Route overrideRoute = null;
	public static se.pridatra.lp.util.Route backgroundLandmarks = null;
	
	public boolean paused = false;
	public boolean showDetails = false;
	
	private Route route = null;
	private int mode = 0;
	private boolean active = false;
	private boolean rerouting = false;
	
	private int routeIndex = 1;
	private int distanceLeft = 0;
	private int routeDistance = 0;
	private int currentIndex = 1;
	private int stopIndex = 1;
	private GpsPoint onRoute = null;
	
	private int offRouteDistance = 0;
	private int nearestIndex = 1;
	private int direction = -1000;
	
	private Request routeRequest = null;
	private Request trafficRequest = null;
	private Route trafficFor = null;
	
	private Request tileRequest = null;
	private GeoBounds tileArea = null;
	private MapTile[] tiles = null;
	private long tileRetry = 0;
	
	private State state = new State();
	
	/**
	 * Waypoint times for the route editor: when each waypoint was reached, and when it was due.
	 */
	public class State {
		public Hashtable visitTimes = new Hashtable();
		public Hashtable scheduledTimes = new Hashtable();
		
		/**
		 * Waypoints already passed.
		 */
		public int getCount() {
			return route != null ? route.getOffset() : 0;
		}
	}
	
	public Route getRoute() {
		return route;
	}
	
	public boolean hasRoute() {
		return route != null;
	}
	
	public int getMode() {
		return mode;
	}
	
	public State getState() {
		return state;
	}
	
	public boolean isNavigating() {
		return active && route != null;
	}
	
	/**
	 * True while a new route is being calculated for the one that is shown.
	 */
	public boolean isRerouting() {
		return rerouting;
	}
	
	/**
	 * Walking routes (type 7) show the pedestrian marker.
	 */
	public boolean isTracking() {
		return route != null && route.isRoundTrip();
	}
	
	/**
	 * The next route node ahead.
	 */
	public int getRouteIndex() {
		return routeIndex;
	}
	
	/**
	 * Metres to the next route node.
	 */
	public int getDistanceLeft() {
		return distanceLeft;
	}
	
	/**
	 * Metres travelled along the route.
	 */
	public int getRouteDistance() {
		return routeDistance;
	}
	
	/**
	 * Index of the next junction.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	/**
	 * Index of the next stop.
	 */
	public int getStopIndex() {
		return stopIndex;
	}
	
	public boolean hasValidPosition() {
		return onRoute != null;
	}
	
	/**
	 * The position on the route while it is followed, otherwise the GPS position.
	 */
	public GpsPoint getGpsPoint() {
		GpsPoint p = onRoute;
		return p != null ? p : Lightpilot.gpsTracker.currentPosition;
	}
	
	/**
	 * Speed of the road being driven, in km/h.
	 */
	public int getSpeed() {
		Route r = route;
		return r != null ? getStopAt(r, routeIndex).weight : 0;
	}
	
	/**
	 * The stop whose road the route node lies on.
	 */
	private RouteManeuver getStopAt(Route r, int node) {
		return r.getManeuver(Math.max(0, r.getNode(node).segment - 1));
	}
	
	public RouteRenderer getNextTarget() {
		Route r = route;
		return r != null && currentIndex < r.getJunctionCount() ? r.getJunction(currentIndex) : null;
	}
	
	/**
	 * The junction after the next one.
	 */
	public RouteRenderer getCandidate() {
		Route r = route;
		return r != null && currentIndex + 1 < r.getJunctionCount() ? r.getJunction(currentIndex + 1) : null;
	}
	
	public RouteManeuver getManeuver() {
		Route r = route;
		return r != null ? r.getManeuver(stopIndex) : null;
	}
	
	/**
	 * The signs of the next stop once it is within their range.
	 */
	public String[] getSigns() {
		RouteManeuver m = getManeuver();
		return m != null && m.signs != null && m.distance - routeDistance <= m.signRange ? m.signs : null;
	}
	
	/**
	 * The street being driven while the route is followed, otherwise null (getActionText names it).
	 */
	public String getStreetName() {
		Route r = route;
		if (r == null) {
			return null;
		}
		if (mode == 3) {
			return getStopAt(r, routeIndex).text;
		}
		return null;
	}
	
	/**
	 * How the route goes on where it is nearest, as the turn list's first line says it ("Head north on Dock Road");
	 * the guidance screen shows it before the first match.
	 */
	public String getActionText() {
		Route r = route;
		if (r == null) {
			return "";
		}
		String street = getStopAt(r, nearestIndex).text;
		return AppUtil.formatTemplate(r.isRoundTrip() ? 329 : 327, AppUtil.compassDirection(r.getNode(nearestIndex - 1)
				.rawBearingTo(r.getNode(nearestIndex))), street == null || street.length() == 0 ? StringTable.strings[330] : street);
	}
	
	/**
	 * Direction to the route relative to the heading, in degrees to the right, or -1000 when the
	 * heading is not known.
	 */
	public int getDirectionIndex() {
		return direction;
	}
	
	/**
	 * Metres to the next junction, or to the route while off it.
	 */
	public int getDistance() {
		if (mode == 2 || mode == 4) {
			return offRouteDistance;
		}
		RouteRenderer next = getNextTarget();
		return next != null ? Math.max(0, next.distance - routeDistance) : 0;
	}
	
	/**
	 * Metres to the destination.
	 */
	public int getDistanceText() {
		Route r = route;
		if (r == null) {
			return 0;
		}
		return Math.max(0, r.totalLength - routeDistance) + (mode == 2 || mode == 4 ? offRouteDistance : 0);
	}
	
	/**
	 * Metres along the route to waypoint index (negative once passed).
	 */
	public int distanceToIndex(int index) {
		Route r = route;
		return r != null ? r.getNode(r.getLinkNode(index)).distance - routeDistance : 0;
	}
	
	/**
	 * Seconds from the route start to the given distance along it, at the stops' road speeds.
	 */
	private int timeAt(Route r, int distance) {
		int count = r.getStopCount();
		RouteManeuver stop = r.getManeuver(0);
		for (int i = 1; i < count; i++) {
			RouteManeuver next = r.getManeuver(i);
			if (next.distance > distance) {
				break;
			}
			stop = next;
		}
		return stop.estimatedTime + Math.max(0, distance - stop.distance) * 36 / (stop.weight * 10);
	}
	
	/**
	 * Seconds to the destination, with the traffic delays ahead.
	 */
	public int getRemainingTime() {
		Route r = route;
		if (r == null) {
			return 0;
		}
		return Math.max(0, r.totalDuration - timeAt(r, routeDistance)) + r.remainingDistance(routeIndex, distanceLeft);
	}
	
	/**
	 * Seconds to the selected traffic message.
	 */
	public int getSecondsAway() {
		Route r = route;
		TrafficMessage msg = r != null ? r.getRouteData() : null;
		if (msg == null || msg.startTime < 0) {
			return 0;
		}
		return Math.max(0, timeAt(r, msg.startTime) - timeAt(r, routeDistance));
	}
	
	/**
	 * Identifies the trip to the server: the route's identity, which changes with each waypoint
	 * passed and with its traffic.
	 */
	public int getAssignedUid() {
		Route r = route;
		return r != null ? r.hashCode() : 0;
	}
	
	/**
	 * The vector map tiles that meet bounds, ending with a null. Missing ground around position is
	 * requested and shows from a later frame on.
	 */
	public MapTile[] tilesFor(GeoPoint position, GeoBounds bounds) {
		if (tileRequest == null && (tileArea == null || !tileArea.containsBounds(bounds))
				&& System.currentTimeMillis() > tileRetry) {
			GeoBounds area = new GeoBounds();
			area.includeBounds(bounds);
			area.includePoint(position);
			area.expandByMeters(2000);
			tileArea = area;
			tileRequest = Request.vectorTiles(area, this);
		}
		
		MapTile[] cached = tiles;
		Vector found = new Vector();
		for (int i = 0; cached != null && i < cached.length; i++) {
			if (cached[i] != null && cached[i].bounds != null && cached[i].bounds.intersects(bounds)) {
				found.addElement(cached[i]);
			}
		}
		MapTile[] result = new MapTile[found.size() + 1];
		found.copyInto(result);
		return result;
	}
	
	/**
	 * Asks the server for a route through the waypoints. The route shown stays until the new one
	 * arrives (the route editor reads it meanwhile); a recalculation also keeps the passed waypoints.
	 */
	public void startNavigation(Vector waypoints, int type, boolean recalculate, String name, boolean reversed) {
		Route old = route;
		recalculate = recalculate && old != null;
		if (!recalculate) {
			state.visitTimes.clear();
			state.scheduledTimes.clear();
			mode = 1;
		}
		
		cancelRouteRequest();
		
		Route next = new Route(waypoints, type, recalculate ? old.getOffset() : 0, name, reversed,
			recalculate ? old.attributes : null, recalculate ? old.extras : null);
		rerouting = recalculate;
		routeRequest = Request.route(next, Lightpilot.gpsTracker.currentPosition, this);
		if (!recalculate) {
			Lightpilot.createAlert(StringTable.strings[276], routeRequest);
		}
	}
	
	/**
	 * Navigates a route the server calculated elsewhere (a detour the map offered) in place of the
	 * current one, as a recalculation of it; null calculates the current route again.
	 */
	public void startRoute(Route next, boolean reversed) {
		Route r = route;
		if (next != null) {
			cancelRouteRequest();
			rerouting = r != null;
			routeReceived(next);
		} else if (r != null) {
			startNavigation(r.getWaypoints(), r.type, true, null, reversed);
		}
	}
	
	/**
	 * Inactive ends the guidance and drops the route.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			cancelRouteRequest();
			Route old = route;
			route = null;
			mode = 0;
			rerouting = false;
			onRoute = null;
			trafficFor = null;
			Lightpilot.gpsTracker.clearRoute();
			RouteEditorScreen.clearRoute();
			if (old != null) {
				old.release();
			}
		}
	}
	
	/**
	 * Drops the route request in progress; its answer is no longer awaited.
	 */
	private void cancelRouteRequest() {
		Request previous = routeRequest;
		routeRequest = null;
		if (previous != null) {
			previous.cancel();
		}
	}
	
	private synchronized void routeReceived(Route next) {
		Route old = route;
		boolean recalculated = rerouting;
		route = next;
		rerouting = false;
		active = true;
		mode = 2;
		routeIndex = 1;
		distanceLeft = next.getNodeCount() > 1 ? next.getNode(1).distance : 0;
		routeDistance = 0;
		// 0, so that the first match moves it on and resets the prompts
		currentIndex = 0;
		stopIndex = 1;
		nearestIndex = 1;
		onRoute = null;
		
		long now = System.currentTimeMillis();
		for (int i = 0; i < next.getRemainingCount(); i++) {
			state.scheduledTimes.put(next.getWaypoint(i), new Long(now + next.getWaypointNode(i).estimatedTime * 1000L));
		}
		if (!recalculated) {
			GpsTracker.startStats();
		}
		if (old != null) {
			old.release();
		}
		requestTraffic(next);
		
		if (!recalculated) {
			// Closes the progress dialog too; a route from the editor goes back to the guidance
			// screen already on the stack
			if (Lightpilot.isInNavStack(4)) {
				Lightpilot.closeCurrentDialog();
				Lightpilot.popNavTo(4);
			}
			else {
				Lightpilot.navigateTo(4, true);
			}
			RouteEditorScreen.clearRoute();
		}
		else if (old != null && old.type != next.type) {
			// The editor plans with the route's type, which a recalculation changed
			RouteEditorScreen.clearRoute();
		}
		updatePosition(Lightpilot.gpsTracker.currentPosition);
	}
	
	private void requestTraffic(Route r) {
		trafficFor = r;
		// From the route's start, as the messages' distances count from there (routeDistance)
		trafficRequest = Request.traffic(new TrackSet(r.type, Settings.colorKey), r.getNode(0), r, this);
	}
	
	/**
	 * Matches a published position to the route and moves the guidance on.
	 */
	public synchronized void updatePosition(GpsPoint pos) {
		Route r = route;
		if (r == null || mode < 2 || pos == null) {
			return;
		}
		
		if (mode != 5 && pos.isValidFix()) {
			match(r, pos);
		}
		
		if (mode == 3 || mode == 4 || mode == 2) {
			RouteController.updateNavigation();
		}
		
		// Traffic ahead is warned of until arrival
		if (r.graph != null && mode != 5) {
			r.graph.prune(routeDistance);
		}
		if (trafficRequest == null && r.graph != null && System.currentTimeMillis() > r.graph.expiresAt) {
			requestTraffic(r);
		}
		
		((NavigationScreen) Lightpilot.getScreen(4)).updateMap(false);
	}
	
	private void match(Route r, GpsPoint pos) {
		int count = r.getNodeCount();
		if (count < 2) {
			arrive(r);
			return;
		}
		
		// Following the route only the stretch around the last match is searched, otherwise all of it
		int from = mode == 3 ? Math.max(1, routeIndex - 2) : 1;
		int to = mode == 3 ? Math.min(count - 1, routeIndex + 40) : count - 1;
		int best = from;
		int bestSq = Integer.MAX_VALUE;
		for (int i = from; i <= to; i++) {
			int sq = pos.segmentDistance(r.getNode(i - 1), r.getNode(i));
			if (sq < bestSq) {
				bestSq = sq;
				best = i;
			}
		}
		
		RoutePoint a = r.getNode(best - 1);
		RoutePoint b = r.getNode(best);
		GeoPoint near = pos.interpolate(a, b);
		nearestIndex = best;
		int limit = Math.max(50, pos.accuracy);
		
		if (bestSq > limit * limit) {
			offRouteDistance = pos.distanceToPoint(near);
			direction = pos.course == -1 ? -1000 : -pos.signedDifference(pos.bearingTo(near));
			onRoute = null;
			if (mode == 3) {
				mode = 4;
				((NavigationScreen) Lightpilot.getScreen(4)).handleNavCommand(4);
				if (Settings.showAltitude && !rerouting) {
					startNavigation(r.getWaypoints(), r.type, true, r.name, r.reversed);
				}
			}
			return;
		}
		
		if (mode == 4) {
			((NavigationScreen) Lightpilot.getScreen(4)).handleNavCommand(3);
		}
		mode = 3;
		offRouteDistance = 0;
		routeIndex = best;
		distanceLeft = near.distanceToPoint(b);
		routeDistance = b.distance - distanceLeft;
		
		GpsPoint p = new GpsPoint(near.lat, near.lon, a.bearingTo(b));
		p.speed = pos.speed;
		p.state = pos.state;
		p.timestamp = pos.timestamp;
		onRoute = p;
		
		int junctions = r.getJunctionCount();
		int j = currentIndex;
		while (j < junctions - 1 && r.getJunction(j).distance <= routeDistance) {
			j++;
		}
		int stops = r.getStopCount();
		while (stopIndex < stops - 1 && r.getManeuver(stopIndex).distance <= routeDistance) {
			stopIndex++;
		}
		if (j != currentIndex) {
			currentIndex = j;
			RouteController.onEvent(3);
		}
		
		Long now = new Long(System.currentTimeMillis());
		while (r.getRemainingCount() > 1 && r.getWaypointNode(0).distance <= routeDistance + 20) {
			PlaceEntry2 waypoint = r.getWaypoint(0);
			state.visitTimes.put(waypoint, now);
			r.advanceWaypoint(waypoint);
		}
		
		if (routeDistance >= r.totalLength - 20) {
			arrive(r);
		}
	}
	
	private void arrive(Route r) {
		mode = 5;
		if (r.getRemainingCount() > 0) {
			state.visitTimes.put(r.getLastWaypoint(), new Long(System.currentTimeMillis()));
		}
		// The summary opens over the guidance screen: the pages and the dialog open over it belong to the route
		Lightpilot.closeCurrentDialog();
		Lightpilot.popNavTo(4);
		((NavigationScreen) Lightpilot.getScreen(4)).handleNavCommand(5);
		// The summary has read the route: the guidance ends, as with Stop navigation
		setActive(false);
	}
	
	@Override
	public void onResult(Request request, int kind, int code, Object data) {
		if (request == routeRequest) {
			routeRequest = null;
			if (rerouting) {
				rerouting = false;
			}
			else {
				setActive(false);
			}
			Lightpilot.handleCommand(code, data);
		}
		else if (request == trafficRequest) {
			trafficRequest = null;
		}
		else if (request == tileRequest) {
			tileRequest = null;
			tileArea = null;
			tileRetry = System.currentTimeMillis() + 30000;
		}
	}
	
	@Override
	public void onStatus(Request request, int kind, Object payload) {
		if (request == routeRequest) {
			routeRequest = null;
			routeReceived((Route) payload);
		}
		else if (request == trafficRequest) {
			trafficRequest = null;
			if (trafficFor == route && route != null) {
				route.graph = (TrackSet) payload;
			}
		}
		else if (request == tileRequest) {
			tileRequest = null;
			tiles = (MapTile[]) payload;
		}
	}
	
	@Override
	public void onCommand(short command, Object object) {
	}
}
