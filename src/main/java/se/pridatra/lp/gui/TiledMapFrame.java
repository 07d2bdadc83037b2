/*
 * Shows a raster map built from square tiles in a Mercator pixel space, where scale2 is pixels per
 * degree of longitude and centerX/centerY are the view centre in those pixels, with y growing
 * north. Keys, drags and GPS following move a target position; paintContent copies the target into
 * the centre, draws the cached tiles at the current scale with their overlays and asks
 * Request.fetchTiles for any that are missing. onStatus hands delivered tiles over through
 * pendingTiles, and the next paint moves them into cachedTiles, which trimCache then bounds. lock
 * guards the centre and target, which input code changes while painting reads them. findNearby
 * hit-tests routes, landmarks and the GPS marker in view pixels to build the popups that clicks
 * open or activate, and the show methods set a state number and fit the view to bounds through
 * panRadius and moveTo.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Airspace;
import se.pridatra.lp.util.MapTile;
import se.pridatra.lp.util.MapTypeInfo;
import se.pridatra.lp.util.RouteSegment;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.TextPanel;

public class TiledMapFrame extends MapScreen {

	/**
	 * When set, a paint may issue a new tile request while one is still running, and loadPending
	 * tracks the request it issued.
	 */
	boolean ownsLoad;

	/**
	 * Set to ownsLoad on every tile fetch and cleared under this object's monitor when the fetch
	 * ends; paintContent treats it like a non-null pendingRequest.
	 */
	boolean loadPending;

	/**
	 * The outstanding tile fetch; onStatus only accepts tiles from this exact request, so clearing
	 * it makes late tiles from the old one get ignored.
	 */
	private Request pendingRequest;

	/**
	 * Tiles delivered by onStatus, waiting for the next paint to move them into cachedTiles.
	 */
	private Vector pendingTiles = new Vector();

	/**
	 * Tiles at any scale; paintContent draws only those whose scale equals scale2.
	 */
	private Vector cachedTiles = new Vector();

	/**
	 * Bound kept by trimCache; 20 until updateCacheSize derives it from the first delivered tile.
	 */
	private int maxCachedTiles = 20;

	/**
	 * When set, and pointer and navigation are enabled, the cursor image is drawn at the view
	 * centre.
	 */
	private boolean autoCenter = true;

	private PlaceEntry2 selectedLandmark;

	private Airspace selectedGroup;

	/**
	 * Pixel step for key panning: one more per repeated key press, up to 15, and back to 1
	 * otherwise.
	 */
	private int keyRepeatCount = 1;

	public int viewHeight;

	public int viewWidth;

	/**
	 * Compared directly with squared pixel distances (dx*dx + dy*dy) throughout, not with plain
	 * distances.
	 */
	private int hitRadius;

	private boolean keyIdle = true;

	/**
	 * Set when a tile request is cancelled, so onResult drops that request's completion for task
	 * type 1003.
	 */
	private boolean cancelPending;

	/**
	 * While set, paintContent issues no new tile request; onResult sets it when a tile request
	 * ends, and view changes clear it.
	 */
	private boolean redrawPending;

	private String copyrightText;

	/**
	 * Last notice text shown, so onStatus does not show the same notice twice unless its duration
	 * is -1.
	 */
	private String lastMapName;

	private String linkUrl;

	private MapTypeInfo[] zoomLevels;

	/**
	 * Position nearest the view centre from the last paint's hit list, or the place passed to
	 * showPlace; levelFor uses it as the zoom anchor when mapView is null.
	 */
	private GeoPoint fallbackPosition;

	/**
	 * Nearest index from the last hit list, passed to moveTo as the vertical offset when the scale
	 * changes.
	 */
	private int cursorOffset;

	/**
	 * Duration of the last paint in milliseconds; handlePointer and processKey widen their timing
	 * windows by it.
	 */
	private int clickTimeoutMs = 10;

	/**
	 * Last vertical direction key seen inside the key repeat window.
	 */
	private int lastKey;

	/**
	 * Last horizontal direction key seen inside the key repeat window.
	 */
	private int lastRepeatKey;

	/**
	 * False until the first moveTo; until then paintContent draws only the grid, and onCommand
	 * handles only commands 0 and 189.
	 */
	private boolean mapReady;

	/**
	 * Settings.homeAltitude stores this value times 100, for example 1024 for 10.24.
	 */
	private float scale2;

	private int centerX;

	private int centerY;

	/**
	 * Guards centerX, centerY, targetX and targetY between the input handlers and paintContent.
	 */
	private Object lock = new Object();

	/**
	 * Where the next paint puts the view centre, in map pixels at scale2.
	 */
	private int targetX;

	private int targetY;

	/**
	 * True while key or drag panning is in progress; key up, pointer release, onItemChanged and
	 * the 184 timer clear it.
	 */
	private boolean panActive;

	/**
	 * Keeps GPS following from overwriting the target, and makes paint skip layer fetches, while
	 * the user pans.
	 */
	private boolean followBlocked;

	/**
	 * Set by the 184 timer; the next paint outside preview mode clears panActive and
	 * followBlocked.
	 */
	private boolean resetPending;

	/**
	 * processKey calls since the last paint; paintContent resets it to zero.
	 */
	private int keyPressCount;

	private RoutePopup activeOverlay;

	/**
	 * Overlay layer from Request.fetchLayer; its weight holds the scale it was fetched for.
	 */
	private TrackSet routeImage;

	/**
	 * Time of the last layer fetch; zero lets the next check fetch at once.
	 */
	private long lastFetchMs;

	private Request searchTask;

	/**
	 * Time of the last key or item change input, used for the key repeat window and the idle check
	 * in refreshRouteImage.
	 */
	private long lastInputMs;

	private Route pendingRoute;

	/**
	 * Reused box for projected positions; distanceSqToPoint and the hit tests overwrite it.
	 */
	private ClipState scratchBox = new ClipState();

	/**
	 * Holds the GPS marker position in view pixels during findNearby.
	 */
	private ClipState cursorBox = new ClipState();

	/**
	 * Passed to HitList.createOverlay when a click opens a popup.
	 */
	private ClipState clickBox = new ClipState();

	/**
	 * Replaced by drawZoomButtons on every paint that shows the buttons, in screen coordinates.
	 */
	public Rect zoomInButton;

	public Rect zoomOutButton;

	/**
	 * Set on a press that hits neither a zoom button nor the open popup; still set on release, it
	 * makes the release a click.
	 */
	private boolean dragStarted;

	/**
	 * Press position; set to -1000 once the pointer leaves the hit radius, so every later move in
	 * the same drag counts as a drag.
	 */
	private int pressX;

	private int pressY;

	/**
	 * Last pointer position already applied to the target.
	 */
	private int lastX;

	private int lastY;

	/**
	 * Sent with the next tile request and cleared when that request reports back.
	 */
	private String labelText;

	private boolean dragging;

	/**
	 * Time the last drag move was applied; moves arriving sooner than clickTimeoutMs + 200 ms
	 * after it are deferred.
	 */
	private long lastClickMs;

	/**
	 * Position of a deferred drag move, replayed by finishPendingClick.
	 */
	private int pendingX;

	private int pendingY;

	public TiledMapFrame(MainCanvas host) {
		// A stored homeAltitude of zero picks a starting scale: 4194304 (scale 41943.04) with a
		// GPS fix, else 1024 (scale 10.24).
		super(host, 3);
		visible = false;
		MapScreen.speedFactor = 256.0F;
		if (Settings.homeAltitude == 0) {
			if (Lightpilot.gpsTracker.hasFix()) {
				Settings.homeAltitude = 4194304;
			}
			else {
				Settings.homeAltitude = 1024;
			}
		}
		// 1024 gives 10.24, which isZoomedIn and the layer checks do not count as zoomed in, since
		// they need a scale above 10.24.
		scale2 = Settings.homeAltitude / 100.0F;
		initDefaults();
		setZoomLevel(Settings.mapType);
	}

	/**
	 * The favourites layer is shown only when Settings.roundCorners is set and state is not 4, 5
	 * or 6.
	 */
	private boolean isInteractiveMode() {
		return Settings.roundCorners && state != 4
				&& state != 5 && state != 6;
	}

	/**
	 * routeImage counts only above scale 10.24, outside states 4 to 6, and when it was fetched for
	 * the current scale.
	 */
	private boolean isRouteImageCurrent() {
		return scale2 > 10.24F
				&& state != 4 && state != 5
				&& state != 6 && routeImage != null
				&& routeImage.weight == scale2;
	}

	/**
	 * Scale used while following the GPS: MapScreen.maxDistance below speed 150, 2097152 below
	 * 350, 524288 below 700 and 262144 from 700 up; no valid fix counts as speed 0. Speed 400 thus
	 * gives 524288, and paint switches to it only when it is below scale2.
	 */
	private float computeMinScale() {
		float performanceImpact = MapScreen.maxDistance;
		GpsPoint gps = Lightpilot.gpsTracker.currentPosition;
		int speed = gps.isValidFix() ? gps.speed : 0;
		if (speed >= 150) {
			performanceImpact = speed < 350 ? 2097152.0F
					: speed < 700 ? 524288.0F
					: 262144.0F;
		}
		return performanceImpact;
	}

	/**
	 * Sorts cachedTiles with AppUtil.sortByComparator and disposes the ones that sort last until
	 * maxCachedTiles remain; with 25 tiles and a limit of 20, k is 5 and the last five go. At or
	 * below the limit, k is not positive and nothing is removed.
	 */
	private void trimCache() {
		int i = 0;
		AppUtil.sortByComparator(cachedTiles, 0);
		int j = cachedTiles.size();
		for (int k = j - maxCachedTiles; i < k; i++) {
			j--;
			((MapTile) cachedTiles.elementAt(j)).dispose();
			cachedTiles.removeElementAt(j);
		}

	}

	/**
	 * Does nothing when no tile request is outstanding.
	 */
	private void cancelPendingRequest() {
		if (pendingRequest != null) {
			cancelPending = true;
			pendingRequest.cancel();
			pendingRequest = null;
		}
	}

	/**
	 * The background landmark layer shows only when Settings.showRoutes is on, the layer exists,
	 * the scale is above 10.24 and state is outside 4 to 6.
	 */
	private boolean hasTileLayer() {
		return Settings.showRoutes && Navigator.backgroundLandmarks != null
				&& scale2 > 10.24F
				&& state != 4 && state != 5
				&& state != 6;
	}

	/**
	 * Does nothing when no popup is open.
	 */
	private void closeOverlay() {
		if (activeOverlay != null) {
			// Only the overlay itself is closed, not a dialog that replaced it (the zoom slider).
			if (Lightpilot.currentScreen == activeOverlay) Lightpilot.closeCurrentDialog();
			activeOverlay.dispose();
			activeOverlay = null;
		}
	}

	private GeoPoint getCenterPosition() {
		return panPosition(viewWidth / 2, viewHeight / 2);
	}

	private void initDefaults() {
	}

	/**
	 * lastClickMs of zero makes the throttle check in handlePointer fail, so the replayed move
	 * (type 1) is applied; contentTop is added back because handlePointer takes screen
	 * coordinates.
	 */
	private void finishPendingClick() {
		lastClickMs = 0L;
		handlePointer(pendingX, pendingY + contentTop, 1);
	}

	/**
	 * Cases in order: y 0 gives 1, y 1 gives x, x 0 gives 0, x 1 gives 1, a whole y uses mem, a
	 * positive x uses exp(y·ln x), and anything else gives NaN. pow(10, 2) reaches mem and returns
	 * 100.
	 */
	public static float pow(float x, float y) {
		return y != 0.0 ? y != 1.0 ? x != 0.0 ? x != 1.0 ? (float) Math.floor(y) == y ? mem(x, y)
				: x > 0.0F ? (float) AppUtil.exp(y * AppUtil.naturalLog(x))
						: (0.0F / 0.0F)
						: 1.0F
				: 0.0F
				: x
				: 1.0F;
	}

	// Power with a whole-number exponent
	static float mem(float base, float exponent) {
		// Multiplies |n| - 1 times onto base, then inverts for a negative exponent: mem(2, -3)
		// gives 8 and returns 0.125.
		long n = (long) exponent;
		int negative = exponent < 0 ? 1 : 0;
		float result = base;
		for (long i = 1; i < (negative != 0 ? -n : n); i++) {
			result *= base;
		}
		return negative != 0 ? 1.0F / result
				: result;
	}

	/**
	 * Squared distance from (i, j) to the box position, or 100000 when the box is not visible, so
	 * an off-screen point matches only if hitRadius exceeds that.
	 */
	private int distanceSqToRect(int i, int j, ClipState rectBounds) {
		int dist2 = 100000;
		if (rectBounds.isVisible()) {
			dist2 = (i - rectBounds.x) * (i - rectBounds.x) +
					(j - rectBounds.y) * (j - rectBounds.y);
		}
		return dist2;
	}

	/**
	 * Projects the point into scratchBox first, overwriting what was there.
	 */
	private int distanceSqToPoint(int i, int j, GeoPoint point) {
		int dist2 = 100000;
		computeViewRect(point, scratchBox);
		if (scratchBox.isVisible()) {
			dist2 = (i - scratchBox.x) * (i - scratchBox.x) +
					(j - scratchBox.y) * (j - scratchBox.y);
		}
		return dist2;
	}

	/**
	 * Collects everything within hitRadius of view point (x, y) into a sorted HitList, layer by
	 * layer, with contains checks keeping an object that is in several layers only once. With a
	 * non-null g it also draws the selected landmark and the GPS marker, which paint relies on.
	 * createIfEmpty adds a plain place at the touched position when nothing matched.
	 */
	private HitList findNearby(int x, int y, Graphics g,
						 boolean createIfEmpty) {
		HitList hitList = new HitList();
		Route activeRoute = Lightpilot.navigator.getRoute();

		// Bounds of the visible view, used to skip layer objects that are off screen.
		GeoBounds panBounds = new GeoBounds();
		panBounds.includePoint(panPosition(0, 0));
		panBounds.includePoint(panPosition(viewWidth, viewHeight));

		// Route layer and route image
		if (activeRoute != null && activeRoute.graph != null) {
			// In state 4 only highlighted route objects count, and for point objects only the
			// first point.
			addHitsFromLayer(
					g, panBounds,
					activeRoute.graph,
					state == 4, true, hitList, x,
					y);
		}
		if (isRouteImageCurrent()) {
			addHitsFromLayer(g, panBounds, routeImage,
					false, false, hitList, x, y);
		}

		// Listed landmarks
		if (isTilesVisible() && routeList != null) {
			for (int i = 0; i < routeList.getCount(); i++) {
				PlaceEntry2 landmark = routeList.getItem(i);
				GeoPoint position = landmark.location;
				if (position != null) {
					// Landmarks are measured from y shifted by the value getIconIndex returns,
					// unlike waypoints and the GPS marker.
					int dist = distanceSqToPoint(x, landmark.getIconIndex() + y,
							position);
					if (dist < hitRadius) {
						hitList.addHit(landmark, dist);
					}
				}
			}
		}
		// Favourite landmarks
		if (isInteractiveMode()) {
			DestinationStore landmarkStore = FavouritesScreen.getStore();
			for (int j = 0; j < landmarkStore.size(); j++) {
				PlaceEntry2 landmark = landmarkStore.itemAt(j);
				GeoPoint position = landmark.location;
				if (position != null) {
					int dist = distanceSqToPoint(x, landmark.getIconIndex() + y,
							position);
					if (dist < hitRadius && !hitList.contains(landmark)) {
						hitList.addHit(landmark, dist);
					}
				}
			}

		}
		if (hasTileLayer()) {
			se.pridatra.lp.util.Route bgLandmarks = Navigator.backgroundLandmarks;
			for (int k = 0; k < bgLandmarks.getCount(); k++) {
				PlaceEntry2 busStop = bgLandmarks.getItem(k);
				GeoPoint position = busStop.location;
				if (position != null) {
					int dist = distanceSqToPoint(x, busStop.getIconIndex() + y,
							position);
					if (dist < hitRadius && !hitList.contains(busStop)) {
						hitList.addHit(busStop, dist);
					}
				}
			}

		}
		if (selectedLandmark != null) {
			computeViewRect(
					selectedLandmark.location, scratchBox);
			if (g != null && scratchBox.isVisible()) {
				scratchBox.y += contentTop;
				selectedLandmark.drawAt(g, scratchBox);
				scratchBox.y -= contentTop;
			}
			int dist = distanceSqToRect(x, selectedLandmark.getIconIndex() + y,
					scratchBox);
			if (dist < hitRadius && !hitList.contains(selectedLandmark)) {
				hitList.addHit(selectedLandmark, dist);
			}
		}

		if (activeRoute != null) {
			int waypointCount = activeRoute.getWaypoints().size();

			for (int i = 0; i < waypointCount; i++) {
				RoutePoint routePoint = activeRoute.getLinkManeuver(i);
				int dist = distanceSqToPoint(x, y, routePoint);
				if (dist < hitRadius) {
					PlaceEntry2 wpWrapper = activeRoute.getLinkManeuver(i).waypoint;
					if (!hitList.contains(wpWrapper)) {
						hitList.addHit(wpWrapper, dist);
					}
				}
			}

			// Junctions are only tried when nothing else matched; the first and last are skipped,
			// and the nearest under hitRadius becomes the hit list's route.
			if (hitList.isEmpty()) {
				int junctionCount = activeRoute.getJunctionCount();
				int smallestDist = hitRadius;
				for (int j = 1; j < junctionCount - 1; j++) {
					RouteRenderer waypoint = activeRoute.getJunction(j);
					int dist = distanceSqToPoint(x, y, waypoint);
					if (dist < smallestDist) {
						hitList.setRoute(waypoint);
						smallestDist = dist;
					}
				}

			}
		}
		if (Lightpilot.gpsTracker.hasFix()) {
			GpsPoint position = Lightpilot.gpsTracker.currentPosition;

			computeViewRect(position, cursorBox);
			int dist = distanceSqToRect(x, y, cursorBox);
			if (dist < hitRadius) {
				hitList.addHit(PlaceEntry2.createCar(), dist);
			}
			if (g != null && cursorBox.isVisible()) {
				int i = -1;
				// Course is shown only with an active route or a fast fix; -1 is passed otherwise.
				if (activeRoute != null || position.isFast()) {
					i = position.course;
				}
				drawOverlayStrip(g, i, cursorBox.x, contentTop + cursorBox.y);
			}
		}
		if (hitList.size() == 0 && createIfEmpty) {
			GeoPoint centerPosition = panPosition(x, y);
			hitList.addHit(
					new PlaceEntry2((byte) 3,
							StringTable.strings[33],
							null,
							centerPosition), 0);
		}
		hitList.sort();
		return hitList;
	}

	/**
	 * Picks a round bar length near 50 pixels; mapScale is pixels per metre. f is the metres that
	 * 50 pixels cover, f1 the metres per unit, and lengths of 750 short units or more switch to km
	 * or miles. The exponent is log10 taken as ln/2.302585, and the mantissa is rounded to 1, 2, 5
	 * or 10. With mapScale 0.1 metric: f is 500 m, magnitude 100, mantissa 5, length 500, bar 50
	 * px. The int cast rounds exponents toward zero, so values under one keep magnitude 1.
	 */
	private static void drawScaleBar(Graphics g, int x, int y, float mapScale, boolean imperial) {
		String unit;

		float f = 50F / mapScale;
		float f1;
		if (imperial) {
			f1 = 0.9144F;
		}
		else {
			f1 = 1.0F;
		}
		if (f / f1 < 750F) {
			unit = imperial ? " yds" : " m";
		}
		else {
			unit = imperial ? " mi" : " km";
			f1 = imperial ? 1609.344F
					: 1000F;
		}
		f /= f1;
		int magnitude = (int) pow(10F,
				(int) ((float) AppUtil.naturalLog(f) / 2.302585F));
		float mantissa = f / magnitude;
		int length;
		if (mantissa < 1.5F) {
			length = magnitude * 1;
		}
		else if (mantissa < 3.5F) {
			length = magnitude * 2;
		}
		else if (mantissa < 7.5F) {
			length = magnitude * 5;
		}
		else {
			length = magnitude * 10;
		}
		int rawLength = (int) (f1 * length * mapScale); // Length of scale bar in pixels
		String labelText = Integer.toString(length) + unit;

		// Bar and label are drawn from x 4, and y is the label's line; the label starts 4 pixels
		// right of the bar's end.
		g.setColor(0);
		g.drawRect(
				4,
				Screen.bodyFont.lineHeight / 2 + y - 4,
				rawLength, 4);

		Screen.bodyFont.drawTextAligned(g, labelText, false, rawLength + 4 + 4,
				y, 162, 161);
	}


	/**
	 * Draws a vehiclemarker with direction arrow.
	 * @param g the Graphics object to draw with
	 * @param direkt the direction of the vehicle (in degrees,
	 *        clockwise)
	 * @param x the horizontal center of the marker (pixels in the graphics object)
	 * @param y the vertical center of the marker (pixels in the graphics object)
	 */
	private final void drawOverlayStrip(Graphics g, int direkt, int x,
										int y) {
		// Marker size is one fifteenth of the smaller view side, for example 16 px for 240 by 300.
		AppUtil.drawVehicleMarker(g, direkt, x, y, Math.min(viewWidth, viewHeight) / 15,
				Lightpilot.navigator.isTracking(),
				false);
	}

	/**
	 * Area objects are never hits: when they meet the view bounds and g is given, their icon is
	 * drawn in a boxed corner. Vehicle objects are tested as line segments in map distance, and
	 * the rest as points in view pixels.
	 */
	private void addHitsFromLayer(Graphics g,
			GeoBounds mapBounds,
			TrackSet overlay, boolean highlightedOnly, boolean firstPointOnly, HitList hitList,
			int x, int y) {
		GeoPoint pos = panPosition(x, y);
		for (int i = 0; i < overlay.size(); i++) {
			TrafficMessage geoObj = overlay.get(i);
			if (highlightedOnly && !geoObj.highlighted) {
				continue;
			}
			if (geoObj.isAreaType()) {
				if (mapBounds.intersects(geoObj.bounds)) {
					if (g != null) {
						int extX = 5, extY = contentTop + 5, extW = 30, extH = 28;
						g.setColor(16777215);
						g.fillRect(extX, extY, extW, extH);
						g.setColor(0);
						g.drawRect(extX, extY, extW, extH);

						//-- Draw image
						int pinX = 20;
						int pinY = contentTop + 5 + 14;
						geoObj.paint(g, pinX, pinY, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			else {
				if (geoObj.isVehicleType()) {
					boolean first = true;

					// Pixels per metre at the touched latitude, at the preview scale when
					// previewing; the hit radius is turned into metres and squared into target2
					// for the segment distance test.
					float scaleY = (flagged ? scale
							: scale2)
							/ AppUtil.cosDegAbs(pos.lat)
							/ 111240F;
					float maxDist2Target = AppUtil.sqrtFloat(hitRadius, 10)
							/ scaleY;
					float target2 = (int) (maxDist2Target * maxDist2Target);
					RouteSegment[] vp = geoObj.segments;
					// The first segment within range stops the search for this object; the inner
					// break alone would only end the current segment list.
					for (int l = 0; l < vp.length && first; l++) {
						GeoPoint[] waypoints = vp[l].points;
						for (int m = 1; m < waypoints.length; m++) {
							GeoPoint startPoint = waypoints[m];
							GeoPoint endPoint = waypoints[m - 1];
							int dpin = pos.segmentDistance(startPoint, endPoint);
							if (dpin <= target2 && !hitList.contains(geoObj)) {

								hitList.addHitAt(geoObj, pos.interpolate(
										startPoint, endPoint),
										dpin);
								first = false;
								break;
							}
						}

					}

				}
				else {
					GeoPoint points[] = geoObj.points;
					int limit = firstPointOnly ? Math
							.min(1, points.length) : points.length;
					for (int m = 0; m < limit; m++) {
						GeoPoint landmark = points[m];
						if (mapBounds.contains(landmark)) {
							computeViewRect(landmark,
									scratchBox);
							// firstPointOnly stops after the first matching point.
							if (isNear(scratchBox, 0, x, y) && !hitList.contains(geoObj)) {
								hitList.addHitAt(geoObj, landmark,
										distanceSqToRect(x, y,
												scratchBox));
								if (firstPointOnly) {
									break;
								}
							}
						}
					}

				}
			}
		}

	}

	/**
	 * Shows the popup as a dialog and records it so closeOverlay can dispose it; an earlier popup
	 * is not closed here.
	 */
	private void setOverlay(RoutePopup overlay) {
		activeOverlay = overlay;
		if (overlay != null) {
			Lightpilot.showDialog(overlay);
		}
	}

	/**
	 * Like computeViewRect, but at the preview scale and centred on mapView, which must be set.
	 */
	private void computePreviewRect(ClipState box, GeoPoint loc) {
		box.reset();
		int viewX = scaleCoord(mapView.lon, scale);
		int viewY = latitudeToPixels(mapView.lat, scale);
		int mapXCoord = scaleCoord(loc.lon, scale);
		int mapYCoord = latitudeToPixels(loc.lat, scale);
		box.setX(mapXCoord - viewX + viewWidth / 2, viewWidth);
		box.setY(viewY - mapYCoord + viewHeight / 2, viewHeight);
	}

	/**
	 * Stores scale times 100 and the centre in Settings, and sets centre and target together so no
	 * scroll is seen. A positive offsetY moves the centre north, so the position shows that many
	 * pixels below the middle. A scale change closes a dismissable popup.
	 */
	private void moveTo(GeoPoint position, float newScale, int offsetY) {
		Settings.homeAltitude = (int) (100.0F * newScale);
		Settings.homeX = position.getLatMicro();
		Settings.homeY = position.getLonMicro();
		if (scale2 != newScale && activeOverlay != null && activeOverlay.dismissable) {
			closeOverlay();
		}
		synchronized (lock) {
			scale2 = newScale;
			centerX = scaleCoord(position.lon, scale2);
			centerY = clampPan(latitudeToPixels(position.lat, scale2)) + offsetY;
			targetX = centerX;
			targetY = centerY;
			mapReady = true;
		}
		requestRepaint(false);
	}

	/**
	 * Fetches a new layer only when zoomed in, Settings.colorKey is non-zero, skipFetch is false,
	 * and the current image has the wrong scale or filter, is stale or no longer covers the view.
	 * A colorKey of zero drops the image instead.
	 */
	private void refreshRouteImage(GeoBounds visibleBounds, boolean skipFetch) {
		if (isZoomedIn()) {
			if (Settings.colorKey != 0) {
				if ((routeImage == null || routeImage.weight != scale2
						|| !routeImage.filterBy(Settings.colorKey)
						|| !routeImage.isFresh()
						|| !routeImage.getBounds().containsBounds(visibleBounds)) && !skipFetch) {
					long currentTimeMillis = System.currentTimeMillis();
					// No fetch after 300000 ms (five minutes) without input, and at most one per
					// TrackSet.minExpiryMillis.
					boolean idle = currentTimeMillis - lastInputMs > 300000L;
					// The fetch box reaches half a view beyond every edge: for 240 by 300 it spans
					// pixels -120,-150 to 360,450 of the view, twice its width and height.
					if ((lastFetchMs == 0L || currentTimeMillis - lastFetchMs > TrackSet.minExpiryMillis) && !idle) {
						lastFetchMs = currentTimeMillis;
						GeoBounds fetchBounds = new GeoBounds();
						fetchBounds.includePoint(panPosition(-viewWidth / 2, -viewHeight / 2));
						fetchBounds.includePoint(panPosition(viewWidth * 3 / 2, viewHeight * 3 / 2));
						// Layer scale is divided by the cosine of the centre latitude, as for the
						// pixels per metre figure in paint.
						float layerScale = scale2 / AppUtil.cosDegAbs(visibleBounds.getCenter().lat);
						searchTask = Request.fetchLayer(new TrackSet(fetchBounds, scale2, Settings.colorKey),
								fetchBounds, layerScale, null, -1, this);
					}
				}
			}
			else if (routeImage != null) {
				routeImage.clear();
				routeImage = null;
			}
		}
	}

	/**
	 * Stores the follow flag in Settings; turning it on closes any popup and, with a GPS fix,
	 * opens a popup at the view centre that cannot be dismissed.
	 */
	private void setFollowMode(boolean follow, boolean forced) {
		if (Settings.homeSet != follow) {
			Settings.homeSet = follow;
		}
		if (follow) {
			new Vector().addElement(selectedLandmark);
			closeOverlay();
			if (Lightpilot.gpsTracker.hasFix()) {
				RoutePopup overlay = new RoutePopup(viewWidth / 2, viewHeight / 2);
				overlay.dismissable = false;
				setOverlay(overlay);
			}
		}
	}

	private boolean handleButtonPress(int x, int y, boolean press) {
		// y is relative to the content area while the button rectangles are in screen coordinates.
		int screenY = contentTop + y;
		boolean hit;
		// With press false this only reports whether a button is under the pointer. The zoom-in
		// button sends KEY_NUM3, which processKey turns into command 64, and the zoom-out button
		// sends KEY_NUM1, which becomes command 63.
		if (zoomInButton.contains(x, screenY)) {
			if (press) {
				AppUtil.playClick();
				processKey(Canvas.KEY_NUM3, false);
				requestRepaint(false);
			}
			hit = true;
		}
		else if (zoomOutButton.contains(x, screenY)) {
			if (press) {
				AppUtil.playClick();
				processKey(Canvas.KEY_NUM1, false);
				requestRepaint(false);
			}
			hit = true;
		}
		else {
			hit = false;
		}
		return hit;
	}

	// MicroEmulator's Graphics.drawRGB neither clips nor translates (it throws for pixels off the screen, where
	// a phone clips them); an image made of the same pixels is drawn and clipped like any other.
	private static void drawRGB(Graphics g, int[] rgb, int x, int y, int w, int h, boolean alpha) {
		g.drawImage(Image.createRGBImage(rgb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Squared distance from (x, y) to the box, with offsetY moved from the box's y; true when
	 * under hitRadius.
	 */
	private boolean isNear(ClipState box, int offsetY, int x, int y) {
		int dx = box.x - x;
		int dy = box.y - y - offsetY;
		return dx * dx + dy * dy < hitRadius;
	}

	// Steps the current scale by factors of two towards the wanted one
	private float panRadius(float wantedScale) {
		float result = scale2;
		// Within 5 percent the scale stays. Otherwise it doubles until at least the wanted scale,
		// then halves until at most it, so 10.24 wanting 50 goes 20.48, 40.96, 81.92, then back to
		// 40.96.
		if (scaleDifferencePercent(wantedScale, scale2) < 5) {
			result = scale2;
		}
		else {
			for (; result < wantedScale; result *= 2.0F) {
			}
			for (; result > wantedScale; result /= 2.0F) {
			}
		}
		return result;
	}

	// Inverse Mercator: view pixel to geographic position
	private GeoPoint panPosition(int x, int y) {
		// Screen y grows down and map y grows north, hence the opposite signs for x and y.
		int mapX = centerX + x - viewWidth / 2;
		int mapY = centerY - y + viewHeight / 2;
		float lon = mapX / scale2;
		// Latitude is 2·atan(e^(mapY/scale2 in radians)) - π/2, the inverse of latitudeToPixels;
		// mapY 0 gives atan 1 = π/4 and latitude 0.
		float lat = (float) Math.toDegrees(AppUtil.arcTan((double) (float) AppUtil.exp(Math.toRadians(mapY)
				/ scale2)) * 2.0 - 1.5707963267948966);
		return new GeoPoint(lat, lon);
	}

	/**
	 * A hit on the open popup activates it when selection is allowed and closes it. Otherwise,
	 * with open set, an open popup is closed. Otherwise a popup is built from the hits at (x, y):
	 * open shows it, while a non-opening call with selection allowed activates it at once. hitTest
	 * gets radius -1 when selection is not allowed.
	 */
	private void handleClick(int x, int y, boolean open) {
		if (isPointerEnabled()) {
			boolean select = canSelect();
			if (activeOverlay != null && activeOverlay.hitTest(x, y, select ? hitRadius : -1)) {
				if (select) {
					activeOverlay.activate(state);
					closeOverlay();
					requestRepaint(false);
				}
			}
			else if (activeOverlay != null && open) {
				closeOverlay();
				requestRepaint(false);
			}
			else {
				RoutePopup overlay = findNearby(x, y, null, canSelect()).createOverlay(this, clickBox);
				if (open) {
					setOverlay(overlay);
					requestRepaint(false);
				}
				else if (select) {
					overlay.activate(state);
				}
			}
		}
	}

	// Mercator projection of a latitude
	private int latitudeToPixels(float latitude, float mapScale) {
		double toRadians = Math.toRadians(latitude);
		// ln((1 + sin φ)/cos φ) in degrees times the scale; latitude 0 gives 0, and latitude 80
		// gives about 139.6 × scale.
		return (int) (Math.toDegrees(AppUtil.naturalLog((1.0 + Math.sin(toRadians)) / Math.cos(toRadians))) * mapScale);
	}

	/**
	 * Cancels any 184 timer before scheduling a new one 2000 ms ahead, so only the last pan
	 * restarts the countdown.
	 */
	private void scheduleRedraw(boolean autoCenter) {
		redrawPending = false;
		this.autoCenter = autoCenter;
		panActive = true;
		followBlocked = true;
		resetPending = false;
		Lightpilot.uiHelper.cancel(this, (short) 184);
		Lightpilot.uiHelper.schedule(2000L, (short) 184, this);
	}

	/**
	 * Returns whether centre and target were equal before this step, meaning the pan starts from
	 * rest; returns false and moves nothing when the map is not navigable.
	 */
	private boolean panBy(int dx, int dy) {
		boolean unchanged;
		if (!isNavigable()) {
			unchanged = false;
		}
		else {
			setFollowMode(false, false);
			unchanged = targetX == centerX && targetY == centerY;
			// In preview mode the step doubles once per power of two between the preview scale and
			// scale2, so with scale 10 and scale2 40 it is four times the key step.
			if (flagged) {
				for (float previewScale = scale; previewScale < scale2; previewScale *= 2.0F) {
					dx *= 2;
					dy *= 2;
				}
				scheduleRedraw(false);
			}
			else {
				scheduleRedraw(true);
			}
			synchronized (lock) {
				targetX = dx + targetX;
				targetY = clampPan(dy + targetY);
			}
		}
		return unchanged;
	}

	/**
	 * Truncates toward zero.
	 */
	private int scaleCoord(float value, float mapScale) {
		return (int) (value * mapScale);
	}

	/**
	 * Rounds toward negative infinity for a positive divisor: floorDiv(-1, 256) is (-1 - 255)/256
	 * = -1, and floorDiv(-256, 256) is -511/256 = -1.
	 */
	private int floorDiv(int value, int divisor) {
		return (value < 0 ? value - (divisor - 1) : value) / divisor;
	}

	/**
	 * Loads both images on each call and places them 22 pixels plus their height above the zoom
	 * bar. Each rectangle is 4 pixels wider than the image, and the zoom-out one starts at x 0 to
	 * cover the left margin. Returns the buttons' top y.
	 */
	private int drawZoomButtons(Graphics g) {
		Image zoomIn = AppUtil.loadImage("/zoomIn.png");
		Image zoomOut = AppUtil.loadImage("/zoomOut.png");
		int width = zoomIn.getWidth();
		int height = zoomIn.getHeight();
		int top = this.height - topInset - MapZoomScreen.getBarHeight() - 10 - 12 - height;
		int right = viewWidth - width - 4;
		g.drawImage(zoomIn, right, top, 0);
		g.drawImage(zoomOut, 4, top, 0);
		zoomOutButton = new Rect(0, top, width + 4, height);
		zoomInButton = new Rect(right, top, width + 4, height);
		return top;
	}

	/**
	 * Checkerboard of 8 pixel squares anchored to map pixels, so it scrolls with the map; in
	 * preview the centre is halved once per doubling between the two scales.
	 */
	private void drawGrid(Graphics g) {
		g.setColor(15987699);
		g.fillRect(0, contentTop, viewWidth, viewHeight);
		g.setColor(0xe0e0e0);
		int hspacing = 8;
		int vspacing = 8;
		int centerx = centerX;
		int centery = centerY;

		if (flagged) {
			for (float pretendedMapScale = scale; pretendedMapScale < scale2; pretendedMapScale *= 2) {
				centerx /= 2;
				centery /= 2;
			}

		}
		int left = centerx - viewWidth / 2;
		int top = centery - viewHeight / 2;

		int column = left / hspacing;
		int firstRow = top / vspacing;
		int yOffs = top - firstRow * vspacing - vspacing;
		for (int x = column * hspacing - left
				- hspacing; x < viewWidth; x += hspacing) {
			int row = firstRow;
			for (int y = yOffs; y < viewHeight; y += vspacing) {
				if ((column + row) % 2 == 0) {
					g.fillRect(x, contentTop + y, hspacing, vspacing);
				}
				row++;
			}

			column++;
		}

	}

	/**
	 * Twice the tiles that cover the view plus one extra row and column on each side: 240 by 320
	 * with 256 pixel tiles gives (1+2)·(0+2)·2 = 12.
	 */
	private void updateCacheSize(int tileSize) {
		maxCachedTiles = (viewHeight / tileSize + 2)
				* (viewWidth / tileSize + 2) * 2;
	}

	/**
	 * Keys "tx,ty" of every tile the view touches; with centre x 1000, width 240 and 256 pixel
	 * tiles, the x range 880 to 1120 gives columns 3 and 4.
	 */
	private Vector listTileKeys(int tileSize) {
		Vector keys = new Vector();

		int minX = centerX - viewWidth / 2;
		int maxX = centerX + viewWidth / 2;
		int minY = centerY - viewHeight / 2;
		int maxY = centerY + viewHeight / 2;
		minX = floorDiv(minX, tileSize);
		maxX = floorDiv(maxX, tileSize);
		minY = floorDiv(minY, tileSize);
		maxY = floorDiv(maxY, tileSize);
		for (int tx = minX; tx <= maxX; tx++) {
			for (int ty = minY; ty <= maxY; ty++) {
				keys.addElement("" + tx + "," + ty);
			}
		}

		return keys;
	}

	private boolean isZoomedIn() {
		return scale2 > 10.24F
				&& state != 4 && state != 5
				&& state != 6;
	}

	/**
	 * Keeps a map y within the Mercator y of 80 degrees either side; at scale 10.24 the limit is
	 * about 1429.
	 */
	private int clampPan(int dy) {
		int limit = latitudeToPixels(80.0F, scale2);
		if (Math.abs(dy) < limit) {
			return dy;
		}
		return dy <= 0 ? -limit : limit;
	}

	/**
	 * Returns the first level whose kind matches, or null when none matches or none has been
	 * delivered yet.
	 */
	private MapTypeInfo findZoomLevel(int type) {
		if (zoomLevels != null) {
			for (int i = 0; i < zoomLevels.length; i++) {
				MapTypeInfo zi = zoomLevels[i];
				if (zi.kind == type) {
					return zoomLevels[i];
				}
			}

		}
		return null;
	}

	/**
	 * A changed map type clears the tile caches, repaints and saves settings; maxDistance and
	 * speedFactor are reapplied from the matching level even when the type is unchanged.
	 */
	private void setZoomLevel(int mapType) {
		if (Settings.mapType != mapType) {
			redrawPending = false;
			Settings.mapType = mapType;
			refreshMap();
			Lightpilot.saveSettings();
		}
		MapTypeInfo zoomInfo = findZoomLevel(Settings.mapType);
		if (zoomInfo != null) {
			MapScreen.maxDistance = zoomInfo.x;
			MapScreen.speedFactor = zoomInfo.y;
		}
	}

	private boolean isTilesVisible() {
		return enabled && state != 4 && state != 5
				&& state != 6;
	}

	/**
	 * Always returns false, after running the superclass check.
	 */
	@Override
	public boolean canClose() {
		super.canClose();
		return false;
	}

	public void refreshMap() {
		clearCaches();
		requestRepaint(false);
	}

	/**
	 * Centres on the GPS position at the current scale whether or not there is a fix; the fixed
	 * centre popup appears only with a fix, not following and not moving fast.
	 */
	public void restoreView() {
		state = 0;
		moveTo(Lightpilot.gpsTracker.currentPosition, getScale(),
				0);
		setFollowMode(Settings.homeSet, false);
		if (Lightpilot.gpsTracker.hasFix() && !Settings.homeSet && !Lightpilot.gpsTracker.currentPosition.isFast()) {
			RoutePopup overlay = new RoutePopup(
						viewWidth / 2, viewHeight / 2);
			overlay.dismissable = false;
			setOverlay(overlay);
		}
	}

	public boolean isMapReady() {
		return mapReady;
	}

	/**
	 * Clears every selection and popup; the view is restored only when no moveTo has happened yet.
	 */
	@Override
	public void activate() {
		state = 0;
		selectedGroup = null;
		selectedLandmark = null;
		routeList = null;
		pendingRoute = null;
		closeOverlay();

		Lightpilot.navigateTo(3, false);

		if (!isMapReady()) {
			restoreView();
		}
	}

	/**
	 * Tiles in both lists are disposed before the lists are emptied.
	 */
	public void clearCaches() {
		// Cancelling clears pendingRequest, so a late tile no longer matches and onStatus
		// drops it.
		cancelPendingRequest();
		int i = cachedTiles.size();
		for (int j = 0; j < i; j++) {
			((MapTile) cachedTiles.elementAt(j)).dispose();
		}

		cachedTiles.removeAllElements();
		i = pendingTiles.size();
		for (int k = 0; k < i; k++) {
			((MapTile) pendingTiles.elementAt(k)).dispose();
		}

		pendingTiles.removeAllElements();
	}

	/**
	 * While following, the larger of the speed-based scale and the current one; otherwise
	 * MapScreen.maxDistance.
	 */
	@Override
	public float getMaxDistance() {
		return Settings.homeSet ? Math.max(computeMinScale(),
				scale2) : MapScreen.maxDistance;
	}

	@Override
	public float getScale() {
		return scale2;
	}

	@Override
	public Vector getMenuItems() {
		Vector menu = new Vector();
		if (state != 3) {
			menu.addElement(new MenuCommand(StringTable.strings[116],
					(short) 20, Theme.placeholderQ));
			menu.addElement(new MenuCommand(StringTable.strings[136],
					(short) 50, Theme.placeholderQ));
		}
		menu.addElement(new MenuCommand(StringTable.strings[201],
				(short) 503, Theme.placeholderQ,
				"0"));
		menu.addElement(new MenuCommand(StringTable.strings[227],
				(short) 110, Theme.placeholderQ));
		menu.addElement(new MenuCommand(StringTable.strings[543], (short) 128,
				"settingsMap_40x40"));
		if (Settings.mapType == 1) {
			menu.addElement(new MenuCommand(
					"Om terr\u00e4ngkartan",
					(short) 131));
			menu.addElement(new MenuCommand("Teckenf\u00f6rklaring",
					(short) 122));
		}
		return menu;
	}

	/**
	 * Zoom anchor: mapView first, then fallbackPosition, then the view centre.
	 */
	@Override
	public GeoPoint levelFor(float newMapScale) {
		return mapView == null ? fallbackPosition != null ? fallbackPosition
				: getCenterPosition() : mapView;
	}

	@Override
	public void onItemChanged(int eventType) {
		// Resets all panning, preview and follow-blocking flags, and closes a popup unless it is
		// persistent.
		lastInputMs = System.currentTimeMillis();
		keyIdle = true;
		flagged = false;
		panActive = false;
		followBlocked = false;
		redrawPending = false;
		autoCenter = false;
		if (activeOverlay != null && !activeOverlay.isPersistent()) {
			closeOverlay();
		}
		Lightpilot.setNavState(0, 2);
		// State 4 and states 5 and 6 also reset the map type to 0; the other states get layout
		// type 2 with a menu command.
		if (state == 4) {
			setMessage(StringTable.strings[158], (short) 0,
					StringTable.strings[248],
					(short) 182);
			setZoomLevel(0);
			layoutType = 0;
		}
		else if (state != 5 && state != 6) {
			setMessage(StringTable.strings[148], (short) 0,
					StringTable.strings[154], (short) 66);
			layoutType = 2;
		}
		else {
			setMessage(StringTable.strings[148], (short) 0,
					null, (short) -1);
			setZoomLevel(0);
			layoutType = 0;
		}
	}

	@Override
	public void handlePointer(int x, int y, int touchType) {
		// Only touches inside the map area are handled here; y becomes relative to the content
		// area.
		if (y > contentTop && y < viewHeight + contentTop) {
			if (isNavigable() || isPointerEnabled()) {
				y -= contentTop;
				// Touch types 0 and 3 press, 1 moves and 2 releases.
				if (touchType == 0 || touchType == 3) {
					dragStarted = false;
					if (touchType == 3 || touchType == 0) {
						// A press on a zoom button acts at once and is not tracked as a drag.
						if (handleButtonPress(x, y, true)) {
							return;
						}

						if (activeOverlay == null || !activeOverlay.hitTest(x, y, hitRadius)) {
							dragStarted = true;
							autoCenter = false;
							requestRepaint(false);
						}
					}
					pressX = lastX = x;
					pressY = lastY = y;
					dragging = true;
				}
				else if (touchType == 1 && dragging && !handleButtonPress(x, y, false)) {
					long currentTime = System.currentTimeMillis();
					// A move counts as a drag only once its squared distance from the press
					// exceeds hitRadius.
					if ((pressX - x)
							* (pressX - x)
							+ (pressY - y)
							* (pressY - y) > hitRadius) {
						pressX = -1000;
						pressY = -1000;
						boolean needsRestart = dragStarted;
						dragStarted = false;
						// Inside the throttle window the move is stored and replayed by command
						// 164 after clickTimeoutMs; the first move of a drag is always applied at
						// once.
						if (!needsRestart
								&& lastClickMs + clickTimeoutMs + 200 >= currentTime) {
							pendingX = x;
							pendingY = y;
							Lightpilot.uiHelper
									.schedule(clickTimeoutMs,
											(short) 164,
											this);

						}
						else {
							lastClickMs = currentTime;
							// When previewing a lower scale, moves are multiplied by the scale
							// ratio, for example 4 for 10.24 against 40.96.
							int factor = flagged && scale < scale2 ? (int) (scale2 / scale)
									: 1;
							// Dragging right moves the target left, so the map follows the finger.
							targetX += (lastX - x) * factor;
							targetY = clampPan(targetY
									- factor * (lastY - y));
							lastX = x;
							lastY = y;
							scheduleRedraw(false);
							setFollowMode(false,
									false);
							requestRepaint(false);
							Lightpilot.uiHelper
									.cancel(
											this,
											(short) 164);
						}
					}
				}
				else if (touchType == 2 && dragging) {
					dragging = false;
					// Ends a drag by applying the last movement; a release without a drag is a
					// click.
					if (panActive) {
						targetX += lastX - x;
						targetY = clampPan(targetY - (lastY - y));
						lastX = x;
						lastY = y;
						panActive = false;
						requestRepaint(false);
					}
					else if (dragStarted || activeOverlay != null
							&& activeOverlay.hitTest(x, y, hitRadius)) {
						dragStarted = false;
						handleClick(x, y, true);
					}
				}
			}
		}
		else {
			super.handlePointer(x, y, touchType);
		}
	}

	@Override
	public void onResult(Request task, int reason,
								  int taskType, Object result) {
		// Reason 32 ends the tile request; reason 10 ends the layer fetch. Every result except a
		// cancelled 1003 is still passed to Lightpilot.handleCommand.
		if (reason == 32) {
			pendingRequest = null;
			if (ownsLoad) {
				synchronized (this) { loadPending = false; }
			}
			if (cancelPending && taskType == 1003) {
				//-- Ignore incomplete requests that were explicitly cancelled
				cancelPending = false;
				return;
			}
			redrawPending = true;
			// Blocks further tile requests until a view change clears redrawPending.
			setFollowMode(false, false);
		} else if (reason == 10) {
			searchTask = null;
		}
		Lightpilot.handleCommand(taskType, result);
	}

	@Override
	public void onStatus(Request task, int reason,
							 Object result) {
		// Results from any request other than the current one are dropped.
		if (reason == 32 && task == pendingRequest) {
			labelText = null;
			lastFetchMs = 0L;
			// A null result ends the request without a tile.
			if (result == null) {
				pendingRequest = null;
				if (ownsLoad) {
					synchronized (this) { loadPending = false; }
				}
				requestRepaint(false);
			}
			else {
				Object resultArray[] = (Object[]) result;
				int newZoom = ((Integer) resultArray[0])
						.intValue();
				boolean tiled = ((Boolean) resultArray[1])
						.booleanValue();
				copyrightText = (String) resultArray[2];
				int duration = ((Integer) resultArray[3])
						.intValue();
				String dialogTitle = (String) resultArray[4];
				String dialogText = (String) resultArray[5];
				String dialogOkButton = (String) resultArray[6];
				String dialogLinkText = (String) resultArray[7];
				String dialogLinkUrl = (String) resultArray[8];
				MapTypeInfo zoomLevelInfo[] = (MapTypeInfo[]) resultArray[9];
				float givenTileScale = ((Float) resultArray[10])
						.floatValue();
				MapTile tile = (MapTile) resultArray[11];
				zoomLevels = zoomLevelInfo;
				updateCacheSize(tile.getTileSize());
				// A response whose second flag is false turns following off.
				if (Settings.homeSet && !tiled) {
					setFollowMode(false, true);
				}
				// The tile's scale is adopted when the loader was asked for the current scale, or
				// before the map is ready.
				if (tile.scale != scale2
						&& (scale2 == givenTileScale || !isMapReady())) {
					scale2 = tile.scale;

					Settings.homeAltitude = (int) (scale2 * 100F);
				}
				setZoomLevel(newZoom);
				// A notice shows when its text differs from the last one or its duration is -1; a
				// positive duration closes it after that many seconds.
				if (dialogText != null
						&& (!dialogText.equals(lastMapName) || duration == -1)) {
					lastMapName = dialogText;
					BaseScreen feedBack;
					if (dialogLinkText != null) {
						feedBack = new AlertDialog(
								dialogTitle, dialogText,
								dialogOkButton, dialogLinkText, this,
								(short) -1, (short) 45,
								(short) -1,
								null);
						linkUrl = dialogLinkUrl;
					}
					else {
						feedBack = new CommandScreen(
								dialogTitle, dialogText, null);
					}
					if (duration > 0) {
						feedBack.setTimeout((long) (duration * 1000));
					}
					Lightpilot.showDialog(feedBack);
				}
				// The tile is drawn on the next paint, which moves it into the cache.
				pendingTiles.addElement(tile);
				requestRepaint(false);
				Thread.yield();
			}
		}
		else if (reason == 2) {
			Lightpilot.closeCurrentDialog();
		} else if (reason == 10) {
			routeImage = (TrackSet) result;
			lastFetchMs = 0L;
			searchTask = null;
			requestRepaint(false);
		}
	}

	@Override
	public void showRoute(Route activeRoute) {
		selectedLandmark = null;
		selectedGroup = null;
		routeList = activeRoute.tracker;
		state = 3;
		redrawPending = false;
		pendingRoute = null;
		setFollowMode(false, true);
		closeOverlay();
		enabled = false;
		Settings.showRoutes = false;
		Lightpilot.navigateTo(3, false);
		GeoBounds mapBounds = activeRoute
				.buildPath(Lightpilot.navigator.getRouteIndex());
		moveTo(mapBounds.getCenter(), panRadius(
				mapBounds.fitScale(viewWidth, viewHeight, 1.2F, 22700F)),
				0);
	}

	@Override
	public void showPoi(TrafficMessage overlayItem) {
		state = 5;
		Lightpilot.navigateTo(3, false);
		redrawPending = false;
		setFollowMode(false, true);
		selectedLandmark = null;
		selectedGroup = null;
		pendingRoute = null;
		GeoBounds mapBounds = overlayItem.getBounds();
		float fittedScale = mapBounds.fitScale(viewWidth,
				viewHeight, 1.2F, 22700F);
		float panRadius = panRadius(fittedScale);
		moveTo(mapBounds.getCenter(), panRadius, 0);

	}

	@Override
	public void showAirspace(Airspace group) {
		state = 4;
		Lightpilot.navigateTo(3, false);
		redrawPending = false;
		setFollowMode(false, true);
		selectedLandmark = null;
		selectedGroup = group;
		pendingRoute = null;
		int overlayHeight = RoutePopup.getPanelHeight();

		int heightC = overlayHeight;
		float edgeMargin = viewWidth > viewHeight ? 1.15F
				: 1.05F;

		GeoBounds mapBounds = group.bounds;
		float fittedScale = mapBounds.fitScale(viewWidth,
				viewHeight - heightC, edgeMargin, 22700F);
		float panRadius = panRadius(fittedScale);
		// Half the panel height moves the bounds away from the popup: positive for style 1,
		// negative for the other styles.
		int oy = overlayHeight / 2;
		if (group.style != 1) {
			oy *= -1;
		}

		moveTo(mapBounds.getCenter(), panRadius, oy);
		// The popup gets the view y of the bounds edge chosen by style, and the anchor's view
		// position.
		float anchorLat = group.style != 1 ? mapBounds.minX
				: mapBounds.maxX;
		computeViewRect(
				new GeoPoint(anchorLat, 0.0F), scratchBox);
		int boundY = scratchBox.y;
		computeViewRect(group.anchor, scratchBox);
		int anchorX = scratchBox.x;
		int anchorY = scratchBox.y;
		RoutePopup overlay = new RoutePopup
				(group, anchorX, anchorY, boundY);
		setOverlay(overlay);
	}

	@Override
	public void setRouteList(se.pridatra.lp.util.Route tileLayer) {
		routeList = tileLayer;
		enabled = true;
		redrawPending = false;
		selectedGroup = null;
		pendingRoute = null;
		state = 2;
		Lightpilot.navigateTo(3, false);
		setFollowMode(false, true);
		GeoBounds mapBounds = tileLayer.getBounds();

		float fittedScale = mapBounds.fitScale(viewWidth,
				viewHeight, 1.2F, 22700F);
		float panRadius = panRadius(fittedScale);
		moveTo(mapBounds.getCenter(), panRadius, 0);
	}

	/**
	 * Projects a position into view pixels at scale2 around the current centre, passing the view
	 * size along with each coordinate.
	 */
	void computeViewRect(GeoPoint loc, ClipState box) {
		box.reset();

		int mapXCoord = scaleCoord(loc.lon,
				scale2);
		int mapYCoord = latitudeToPixels(loc.lat, scale2);

		box.setX((mapXCoord - centerX) + viewWidth / 2, viewWidth);
		box.setY((centerY - mapYCoord) + viewHeight / 2,
				viewHeight);
	}

	@Override
	public void fitBounds(GeoBounds mapBounds, PlaceEntry2 loc) {
		state = 1;
		Lightpilot.navigateTo(3, false);
		redrawPending = false;
		setFollowMode(false, true);
		selectedLandmark = loc;
		selectedGroup = null;
		pendingRoute = null;
		float fittedScale = mapBounds.fitScale(viewWidth,
				viewHeight, 1.2F, 22700F);
		float panRadius = panRadius(fittedScale);
		moveTo(mapBounds.getCenter(), panRadius, 0);
	}

	@Override
	public void removePlace(PlaceEntry2 landmark) {
		if (landmark == selectedLandmark) {
			selectedLandmark = null;
		}
	}

	/**
	 * With shouldZoom the scale becomes at least 10485.76, and the offset from getIconIndex is
	 * passed to moveTo; the fixed popup opens either way.
	 */
	@Override
	public void showPlace(PlaceEntry2 landmark,
			boolean shouldZoom) {
		selectedLandmark = landmark;
		selectedGroup = null;
		state = 1;
		fallbackPosition = landmark.location;
		pendingRoute = null;
		setFollowMode(false, true);
		if (landmark.label != null) {
			labelText = landmark.label;
		}
		if (shouldZoom) {
			Lightpilot.navigateTo(3, false);
			moveTo(landmark.location, Math.max(10485.76F,
					scale2), landmark.getIconIndex());
		}
		Vector overlayItems = new Vector();
		overlayItems.addElement(landmark);
		closeOverlay();
		RoutePopup overlay = new RoutePopup(overlayItems,
				true, viewWidth / 2, viewHeight / 2);
		overlay.dismissable = false;
		setOverlay(overlay);

	}

	@Override
	public void onCommand(short command, Object tag) {
		// Before the map is ready only command 3 goes through the switch, and commands 0 and 189
		// just leave the screen.
		if (command == 3 || isMapReady()) {
			switch (command) {
				case 0:
				case 189:
					// Don't quit the application while closing overlays
					if (activeOverlay != null && selectedGroup == null) {
						closeOverlay();
						break;
					}
					// In state 4 leaving clears the route graph and goes to screen 4; a failure in
					// clearing is ignored.
					if (state == 4) {
						try {
							Lightpilot.navigator.getRoute().graph.clear();
						}
						catch (Exception e) {
							/* ignore */
						}
						Lightpilot.navigateTo(4, false);
						break;
					}
					Lightpilot.popNavigation();
					break;

				case 20:
					SearchScreen
						.openQueryAt(
								3,
								0,
								new PlaceEntry2(
										(byte) 3,
										StringTable.strings[33],
										null,
										getCenterPosition()),
								StringTable.strings[116]);
					break;

				case 22:
					// When the cursor is hidden, the first press only shows it; the next one
					// clicks the view centre.
					if (canSelect()) {
						if (!autoCenter && (activeOverlay == null || activeOverlay.dismissable)) {
							scheduleRedraw(true);
							requestRepaint(false);
							break;
						}
						handleClick(viewWidth / 2, viewHeight / 2,
								true);
					}
					break;

				case 41:
					lastInputMs = System.currentTimeMillis();
					Lightpilot.navigateTo(32, true);
					break;

				case 45:
					SubscriptionListScreen.showSubscription(linkUrl);
					break;

				case 50:
					FavouritesScreen.showFor(3);
					break;

				case 63: {
					if (isNavigable()) {
						// Outside preview mode the preview starts at the current scale with no
						// preview anchor.
						if (!flagged) {
							scale = scale2;
							mapView = null;
						}
						MapZoomScreen zoomScreen = new MapZoomScreen(
								this, false);
						zoomScreen.zoomIn();
						Lightpilot.showDialog(zoomScreen);
					}
					break;
				}

				case 64: {
					if (isNavigable()) {
						if (!flagged) {
							scale = scale2;
							mapView = null;
						}
						MapZoomScreen zoomScreen = new MapZoomScreen(
								this, false);
						zoomScreen.zoomOut();
						Lightpilot.showDialog(zoomScreen);
					}
					break;
				}

				case 66:
					createMenu();
					break;

				case 70:
					setFollowMode(false, true);
					break;

				case 110:
					PoiDetailScreen
							.showFor(new PlaceEntry2(
									(byte) 3,
									StringTable.strings[33],
									null,
									getCenterPosition()));
					break;

				case 157:
					setFollowMode(true, true);
					break;

				// Replays a drag move deferred by handlePointer.
				case 164:
					finishPendingClick();
					break;

				// Uses selectedGroup, which is set by showAirspace.
				case 182:
					if (selectedGroup.route != null) {
						Lightpilot.navigator.startRoute(
								selectedGroup.route, false);
					}
					else {
						Lightpilot.navigator.startRoute(null, true);
					}
					Lightpilot.navigateTo(4, false);
					break;

				// The 2000 ms timer from scheduleRedraw ran out.
				case 184:
					resetPending = true;
					if (!flagged) {
						panActive = false;
						followBlocked = false;
					}
					requestRepaint(false);
					break;

				case 503:
					if (Lightpilot.gpsTracker.hasFix()) {
						moveTo(Lightpilot.gpsTracker.currentPosition,
								scale2, 0);
						setFollowMode(true, true);
						break;
					}
					Lightpilot.showMessage(StringTable.strings[5],
							StringTable.strings[436], null);
					break;

				case 603: {
					Navigator currentNavigator = Lightpilot.navigator;
					if (currentNavigator != null
							&& currentNavigator.getMode() != 0
							&& currentNavigator.getMode() != 1) {
						showRoute(currentNavigator.getRoute());
					}
					break;
				}

				// Commands 1000 to 1003 select map types 0 to 3.
				case 1000:
				case 1001:
				case 1002:
				case 1003:
					setZoomLevel(command - 1000);
					break;

				default:
					super.onCommand(command, tag);
					break;
			}
		}
		else if (command == 0 || command == 189) {
			Lightpilot.popNavigation();
		}
	}

	@Override
	public void shutdown() {
		// Stores the view centre and scale for the next start; errors are logged and not passed
		// on.
		try {
			GeoPoint location = getCenterPosition();

			Settings.homeAltitude = (int) (scale2 * 100F);
			Settings.homeX = location.getLatMicro();
			Settings.homeY = location.getLonMicro();

		}
		catch (Throwable t) {
			Lightpilot.logError("TiledMapFrame.shutdown", t);
		}
	}

	/**
	 * Percentage difference between the AppUtil.sqrtFloat values of the two scales, relative to
	 * the smaller one.
	 */
	public int scaleDifferencePercent(float scaleA, float scaleB) {
		float mx = AppUtil.sqrtFloat(scaleA, 12);
		float my = AppUtil.sqrtFloat(scaleB, 12);
		return (int) (100F * Math.abs(mx - my) / Math.min(mx, my));
	}

	@Override
	public void onKeyUp(int suspendType) {
		if (panActive) {
			panActive = false;
			requestRepaint(false);
		}
	}

	@Override
	public boolean processKey(int keyCode, boolean singleClick) {
		// The fifth call since the last paint returns false without handling the key.
		if (++keyPressCount == 5) {
			Lightpilot.logMessage("handleKeyPress bailout");
			return false;
		}
		boolean keyRepeatWorkaround = Lightpilot.keyRepeatWorkaround;
		// Inside the repeat window (last paint time plus 1000 ms), a repeat of the same vertical
		// key, a repeat of the same horizontal key, or any other key counts as a repeat. The first
		// key of a new direction on an axis is only recorded.
		if (System.currentTimeMillis() - lastInputMs < clickTimeoutMs + 1000) {
			if (keyCode != Canvas.DOWN && keyCode != Canvas.UP || keyCode == lastKey) {
				if (keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT || keyCode == lastRepeatKey) {
					singleClick = true;
				}
				else {
					lastRepeatKey = keyCode;
				}
			}
			else {
				lastKey = keyCode;
			}
		}
		if (singleClick) { keyIdle = false; }
		keyRepeatCount = singleClick ? Math.min(
				keyRepeatCount + 1,
				15) : 1;
		int repeatCount = keyRepeatCount;
		boolean panned = false;
		lastInputMs = System.currentTimeMillis();
		// Extra key codes below are handled like the named directions or the back command.
		int action = AppUtil.identity(keyCode);
		switch (action) {
			case Canvas.UP:
			case 268435201:
				panned = panBy(0, repeatCount);
				break;

			case Canvas.LEFT:
				panned = panBy(-repeatCount, 0);
				break;

			case Canvas.RIGHT:
				panned = panBy(repeatCount, 0);
				break;

			case Canvas.DOWN:
			case 268435202:
				panned = panBy(0, -repeatCount);
				break;

			case Canvas.FIRE:
				onCommand((short) 22, null);
				return false;

			case Canvas.KEY_NUM0:
				onCommand((short) 503, null);
				return false;

			case Canvas.KEY_NUM1:
				onCommand((short) 63, null);
				return false;

			case Canvas.KEY_NUM3:
				onCommand((short) 64, null);
				return false;

			case 268435203:
				return super.processKey(action, singleClick);

			case 268435204:
			case 268435205:
				onCommand((short) 0, null);
				return false;

			default:
				return true;
		}
		// When panning started from rest, the canvas repaint mode is switched.
		if (panned) {
			Lightpilot.getCanvas().setRepaintMode(false, true);
		}
		return true;
	}

	@Override
	public void setScaleAndCenter(float newScale) {
		// Changes of 5 percent or less only end preview mode.
		if (scaleDifferencePercent(getScale(), newScale) > 5) {
			GeoPoint cursorPos = levelFor(newScale);
			if (followBlocked) {
				setFollowMode(false, true);
			}
			// Tiles still loading are for the old scale, so their request is cancelled before
			// moving.
			cancelPendingRequest();
			flagged = false;
			moveTo(cursorPos, newScale, cursorOffset);
			redrawPending = false;
		}
		flagged = false;
	}

	@Override
	public synchronized void paintContent(Graphics g) {
		long renderStartMs = System.currentTimeMillis();
		boolean isGpsAvailable = Lightpilot.gpsTracker.hasFix();
		boolean navigable = isNavigable();
		boolean pointerEnabled = isPointerEnabled();
		int yOffs = contentTop;
		keyPressCount = 0;

		//-- Move tiles delivered by the loader into the cache
		if (mapReady) {
			// Pending tiles stay queued until the map is ready; until then only the grid is drawn.
			for (int i = pendingTiles.size() - 1; i >= 0; i--) {
				cachedTiles.addElement(pendingTiles
											   .elementAt(i));
				pendingTiles.removeElementAt(i);
			}

		}
		else {
			drawGrid(g);
			return;
		}
		GpsPoint gpsPosition = Lightpilot.gpsTracker.currentPosition;
		Route activeRoute = Lightpilot.navigator.getRoute();
		// -1 hides the direction without a route or when moving slowly.
		int gpsDirection = activeRoute == null && !gpsPosition.isFast() ? -1
				: gpsPosition.course;
		int doScroll = 0;
		synchronized (lock) {
			// While following and not panning, the target jumps to the GPS position; the centre
			// takes the target directly, and doScroll records whether it moved.
			if (isGpsAvailable && Settings.homeSet && !followBlocked) {
				targetX = scaleCoord(gpsPosition.lon, scale2);
				targetY = latitudeToPixels(gpsPosition.lat, scale2);
			}
			if (centerX != targetX || centerY != targetY) {
				doScroll = 1;
			}
			centerX = targetX;
			centerY = targetY;
		}
		GeoBounds mapBounds = new GeoBounds();
		mapBounds.includePoint(panPosition(0, 0));
		mapBounds.includePoint(panPosition(viewWidth, viewHeight));

		GeoPoint centerPanPosition = panPosition(viewWidth / 2, viewHeight / 2);
		// A centre past ±180 degrees is wrapped by 360, so 181 becomes -179; moveTo requests the
		// repaint that draws it.
		if (Math.abs(centerPanPosition.lon) > 180.0F) {
			if (centerPanPosition.lon > 180.0F) {
				centerPanPosition.lon -= 360.0F;
			}
			else {
				centerPanPosition.lon += 360.0F;
			}
			moveTo(centerPanPosition, scale2, 0);
			return;
		}
		// A popup closes once expired, or when the map moved unless it is persistent while
		// following.
		if (activeOverlay != null
				&& (activeOverlay.isExpired()
				|| doScroll != 0
				&& (!Settings.homeSet || !activeOverlay.isPersistent()))) {
			closeOverlay();
		}
		if (flagged) {
			autoCenter = false;
			if (doScroll != 0) {
				// In preview mode the preview anchor follows the centre while scrolling.
				mapView = getCenterPosition();
			}
		}
		else if (resetPending) {
			panActive = false;
			followBlocked = false;
		}
		if (state == 3 && activeRoute != null) {
			routeList = activeRoute.tracker;
		}
		g.setClip(0, yOffs, viewWidth, viewHeight);

		drawGrid(g);
		// 1 when the preview scale is within 5 percent of the current one; the full tile path is
		// then used.
		int showMarker = scaleDifferencePercent(getScale(), scale) < 5 ? 1 : 0;
		int timeNow = (int) (System.currentTimeMillis() / 1000L);
		int labelOffsetY = contentTop + 4;
		// Pixels per metre at the centre latitude, for the scale bar.
		float mapK = (flagged ? scale : scale2)
				/ AppUtil.cosDegAbs(centerPanPosition.lat)
				/ 111240F;
		HitList textBox;
		// Zooming out in preview: each cached tile at the current scale is shrunk to the preview
		// size, for example 256 × 0.25 + 1 = 65 pixels.
		if (flagged && !(scale >= scale2) && showMarker == 0) {
			if (cachedTiles.size() > 0) {
				int mapScaleFactor = ((MapTile) cachedTiles
						.elementAt(0)).getTileSize();
				int w = (int) (1.0F + mapScaleFactor * scale / scale2);
				int h = (int) (mapScaleFactor * scale / scale2 + 1.0F);
				for (int i = 0; i < cachedTiles.size(); i++) {
					MapTile mapTile = (MapTile) cachedTiles
							.elementAt(i);
					if (mapTile.scale == scale2) {
						computePreviewRect(scratchBox, mapTile.getCenter());
						int iconX = scratchBox.x;
						int iconY = scratchBox.y;
						Image tileImage = mapTile.image;
						int sourceImageHeight = tileImage.getHeight();
						int sourceImageWidth = tileImage.getWidth();
						int screenX = iconX - w / 2;
						int screenY = yOffs + iconY - h / 2;
						int buffer[] = VectorMapDisplay
								.obtainIntBuffer(sourceImageHeight * sourceImageWidth);
						if (buffer != null) {
							if (screenX > -w
									&& screenY > yOffs - h) {
								tileImage.getRGB(buffer, 0,
										sourceImageWidth, 0, 0, sourceImageWidth,
										sourceImageHeight);
								// Shrink the tile to the preview size in place
								int dstIndex = 0;
								for (int dstY = 0; dstY < h; dstY++) {
									int srcIndex = dstY * sourceImageHeight / h * sourceImageWidth;
									int srcColumn = -1;
									for (int dstX = 0; dstX < w; dstX++) {
										srcColumn += sourceImageWidth;
										buffer[dstIndex] = buffer[srcColumn / w
												+ srcIndex];
										dstIndex++;
									}

								}

								drawRGB(g, buffer,
										screenX, screenY, w, h,
										false);
							}
						}
						else {
							// Without a buffer, a green rectangle marks the tile's place.
							g.setColor(0x00ff00);
							g.fillRect(screenX, screenY, w, h);
						}
						if (!ownsLoad) { mapTile.lastUsed = timeNow; }
					}
				}
			}

			if (isGpsAvailable) {
				computePreviewRect(scratchBox, gpsPosition);
				drawOverlayStrip(g, gpsDirection, scratchBox.x, scratchBox.y
						+ yOffs);
			}

			if (isNavigable()) {
				drawZoomButtons(g);
			}

			drawScaleBar(g, viewHeight + yOffs, labelOffsetY,
					mapK, Settings.isGpsAvailable());

			textBox = null;
		}
		else {
			int tileSize = 0;
			// 1 while a tile request or load is outstanding.
			int requestActive = pendingRequest == null && !loadPending ? 0 : 1;
			boolean found = false;
			Vector toLoad = null;
			// toLoad starts as every visible key; each visible tile at the current scale removes
			// its key and is drawn. A second tile with a key already removed is skipped. A tile
			// whose renderOverlays returns false puts its key back so it is requested again.
			for (int i = 0; i < cachedTiles.size(); i++) {
				MapTile mapTile = (MapTile) cachedTiles
						.elementAt(i);
				if (mapTile.scale == scale2) {
					if (toLoad == null) {
						tileSize = mapTile.getTileSize();
						toLoad = listTileKeys(tileSize);
					}
					String key = "" + mapTile.tileX + "," + mapTile.tileY;
					if (!toLoad.removeElement(key)) { continue; }
					int screenX = mapTile.tileX * tileSize
							- centerX + viewWidth / 2;
					int screenY = centerY - mapTile.tileY * tileSize
							+ viewHeight / 2;
					boolean changed = mapTile
							.renderOverlays(activeRoute, Theme.activePalette[153], selectedGroup,
									Theme.activePalette[202],
									isTilesVisible() ? routeList : null,
									isInteractiveMode() ? FavouritesScreen.getStore() : null,
									hasTileLayer() ? Navigator.backgroundLandmarks : null,
									isRouteImageCurrent() ? routeImage : null,
									state == 4);
					g.drawImage(mapTile.image, screenX, yOffs + screenY,
							Graphics.BOTTOM | Graphics.LEFT);
					mapTile.lastUsed = timeNow;
					// Any grayscale tile drawn triggers a layer refresh below.
					found = mapTile.grayscale | found;
					if (!changed) {
						toLoad.addElement(key);
					}

				}
			}

			//-- Request the tiles that are still missing
			if ((requestActive == 0 || ownsLoad)
					&& !redrawPending && !flagged && Lightpilot.canConnect()) {
				if (requestActive == 0
						&& (toLoad == null || toLoad.size() != 0)
						&& Settings.homeSet) {
					//-- While following the GPS, switch to the speed-dependent scale
					float minScale = computeMinScale();
					if (minScale < scale2) {
						setScaleAndCenter(minScale);
						requestRepaint(false);
						return;
					}
				}
				// toLoad is null when no cached tile has the current scale, and then the whole
				// view is requested.
				if (toLoad == null || toLoad.size() > 0) {
					pendingRequest = Request
							.fetchTiles(
							getCenterPosition(), scale2, viewWidth,
							viewHeight, toLoad, Settings.homeSet,
									gpsPosition.speed, labelText, this);
					loadPending = ownsLoad;
				}
			}
			if (pendingRequest == null && !loadPending) {
				if (found) {
					refreshRouteImage(mapBounds, followBlocked);
				}
				else if (routeImage != null) {
					routeImage.clear();
					routeImage = null;
				}
			}
			if (pendingRequest == null && !loadPending && searchTask == null
					&& copyrightText != null) {
				String suffix = "\u00a9" + copyrightText;
				int suffixWidth = Screen.bodyFont.getTextWidth(suffix);
				Screen.bodyFont.drawTextAligned(g, suffix, false, viewWidth - 4
						- suffixWidth, contentTop + viewHeight
						- Screen.bodyFont.lineHeight, 162, 161);
			}
			// Draws the selected landmark and GPS marker and gives the hits at the centre for the
			// cursor image and the next zoom anchor.
			textBox = findNearby(viewWidth / 2, viewHeight / 2, g, false);
			//-- Draw the preview frame of the new zoom level
			if (flagged && showMarker == 0) {
				int zw = (int) (viewWidth / (scale / scale2));
				int zh = (int) (viewHeight / (scale / scale2));
				computeViewRect(mapView, scratchBox);
				g.setColor(Theme.activePalette[216]);
				g.drawRect(
						scratchBox.x - zw / 2,
						scratchBox.y + yOffs - zh / 2,
						zw, zh);
				g.drawRect(scratchBox.x - zw / 2 - 1,
						scratchBox.y + yOffs - zh / 2 - 1,
						zw + 2, zh + 2);
			}
			int south = contentTop + viewHeight - Screen.bodyFont.lineHeight - 4;
			if (isNavigable()) {
				int buttonTop = drawZoomButtons(g) - 4;
			}
			if (isGpsAvailable && Settings.homeSet && !flagged) {
			}
			drawScaleBar(g, viewHeight + yOffs, labelOffsetY,
					mapK, Settings.isGpsAvailable());

			// The marked cursor image is used when the centre has a selection.
			if (autoCenter && navigable && pointerEnabled) {
				int cx = viewWidth / 2;
				int cy = viewHeight / 2;
				Image img = AppUtil
						.loadImage(textBox.hasSelection() ? "/mapCursorMarked.png"
								: "/mapCursor.png");
				g.drawImage(img,
							 cx,
							 cy + yOffs,
							 Graphics.VCENTER | Graphics.HCENTER);
			}
			// The layer progress line shows only when no tile load is outstanding; otherwise the
			// tile loading line takes its place.
			if (pendingRequest == null && !loadPending) {
				if (searchTask != null) {
					TextPanel panel = new TextPanel(StringTable.strings[271]
							+ "...", Screen.bodyFont, viewWidth - 16);
					int sysTime = contentTop + viewHeight
							- panel.computeHeight();
					for (int i = 0; i < panel.getItemCount(); i++) {
						Screen.bodyFont.drawTextAligned(
								g,
								panel.getItem(i).toString(),
								true,
								viewWidth / 2, sysTime,
								162, 161);
						sysTime = Screen.bodyFont.lineHeight + sysTime;
					}

				}
			}
			else {
				Screen.bodyFont.drawTextAligned(
						g,
						StringTable.strings[262] + "...",
						true,
						viewWidth / 2, contentTop
								+ viewHeight
								- Screen.bodyFont.lineHeight, 162, 161);
			}
		}
		// Without a hit list (preview mode) the anchor is cleared and the offset reset to zero.
		fallbackPosition = textBox != null ? textBox.nearestPoint : null;
		cursorOffset = textBox != null ? textBox.nearestIndex : 0;
		g.setClip(0, 0, width, height);
		// The cache is trimmed only after this frame has drawn its tiles.
		trimCache();
		super.paintContent(g);
		//-- Remember how long the frame took to render
		clickTimeoutMs = (int) (System.currentTimeMillis() - renderStartMs);
		// Each paint sleeps 20 ms unless the device model is -1.
		if (Lightpilot.deviceModel != -1) {
			try {
				Thread.yield();
				Thread.sleep(20L);
			}
			catch (Exception exception) {}
		}
	}

	@Override
	public boolean layout() {
		// The map fills the height below contentTop minus topInset and the full width.
		viewHeight = height - contentTop
			- topInset;
		viewWidth = width;
		hitRadius = getTouchRadius();
		// A new size closes the popup; an airspace view is fitted again and its popup rebuilt.
		closeOverlay();
		if (selectedGroup != null) { showAirspace(selectedGroup); }
		return true;
	}

}
