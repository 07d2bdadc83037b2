/*
 * Draws a heading-up moving map around the vehicle into an off-screen image and copies that image
 * to the screen on paint. update stores the newest GPS fix and decides whether the buffered frame
 * is still valid. paint, or update when asked to draw, calls renderBuffer. renderBuffer runs
 * renderMap into the back image and swaps it in. renderMap takes center, heading and scale from
 * the fix and inverse-projects the screen corners to get a geographic box. It then culls and draws
 * tile shapes, the route, points of interest, traffic messages, maneuver markers and the vehicle,
 * each layer over the previous one. setBounds must create the images before any rendering.
 * findItemsNear and selectAt hit-test the points drawn in the last render.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.map.RouteLine;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteManeuver;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;

public class VectorMapDisplay {
        /**
         * Single int array shared by every instance through obtainIntBuffer; it only grows.
         */
        private static int rgbBuffer[] = null;
        /**
         * Bounds in the parent canvas.
         */
        public int x = 0, y = 0;
        /**
         * setBounds sets these and derives the vehicle center from them; project clips against
         * them.
         */
        public int width = 0, height = 0;

        /**
         * The center (on screen) of the vehicle.
         */
        private int centerX = 0, centerY = 0;
        /**
         * Vertical placement of the vehicle as a percentage of height, so more map shows ahead;
         * for h = 320 setBounds puts centerY at 224.
         */
        private int centerPerc = 70;

        /**
         * The position of the map display
         */
        protected float lat = 0.0f, lon = 0.0f;
        private int heading = 0;
        /**
         * sin 0 and cos 1 match heading 0 until the first renderMap with a route recomputes them.
         */
        private float sinHdg = 0.0f, cosHdg = 1.0f;

        /**
         * Zoom mode
         */
        public boolean zoomed = false;

        /**
         * renderMap sets this to 15 when zoomed, otherwise to a speed-dependent value between 28
         * and 60; a larger value gives a larger pixels-per-degree scale.
         */
        private int zoom = 70;

        /**
         * By the code, digScaleX turns a latitude difference into pixels and digScaleY a longitude
         * difference; both stay 0 until renderMap first runs with a route.
         */
        private float digScaleY = 0, digScaleX = 0;

        /**
         * Scratch points reused by each projection so drawing allocates no objects; every project
         * call overwrites the one it is given.
         */
        private ClipState cps1 = new ClipState();
        private ClipState cps2 = new ClipState();
        private ClipState cps3 = new ClipState();
        private ClipState cps4 = new ClipState();
        private GeoPoint corner = new GeoPoint();

        /**
         * drawPolygon cycles through the first three entries as a rolling triangle.
         */
        public ClipState[] trianglePoints = new ClipState[]{
                new ClipState(), new ClipState(), new ClipState(), new ClipState()
        };

        /**
         * Fix handed to renderMap by renderBuffer; it is stored by update.
         */
        private GpsPoint state = null;
        private boolean follow = false;

        /**
         * Double buffering: renderBuffer draws into backBuffer and then swaps, so buffer holds the
         * last finished frame that paint copies.
         */
        private Image buffer = null;
        /**
         * Null before setBounds or when its second allocation fails; renderBuffer then draws
         * directly into buffer without swapping.
         */
        private Image backBuffer = null;
        /**
         * Whether map rendering is currently in progress.
         */
        private boolean rendering = false;

        /**
         * True while buffer holds a frame that matches the current fix, zoom, size and palette;
         * cleared by invalidate, setBounds and update.
         */
        private boolean cached = false;
        /**
         * Set by paint when it first asks the GPS tracker to restart while no frame exists;
         * cleared by update, so the restart is requested at most once per update.
         */
        private boolean requested = false;

        /**
         * 0 or 22, from computeColorOffset, added to palette indexes to switch colour blocks.
         */
        protected int colorOffset = 0;

        private boolean renderingAllowed = false;
        /**
         * Dark-mode setting seen at the previous update; a change makes the cached frame stale.
         */
        private boolean laf = false;
        /**
         * Replaced on every render that has a route; holds only points that were in bounds and
         * visible, in drawing order.
         */
        private Vector shownPois = null;

        /**
         * Scales the offsets from the map center to pixels, rotates them by the heading and shifts
         * them to the vehicle point. Example at heading 0 with digScaleX 108000: a point 0.001
         * degrees of latitude above the center gives latDig -108, so x = centerX - 108 and y =
         * centerY. Width and height go to ClipState along with the coordinates; renderMap later
         * combines the flags this produces.
         */
        private void project(float glat, float glon, ClipState cps) {
                final float lonDig = (glon - lon) * digScaleY;
                final float latDig = (lat - glat) * digScaleX;

                final int x = (int) (lonDig * sinHdg + latDig * cosHdg) + centerX;
                final int y = (int) (latDig * sinHdg - lonDig * cosHdg) + centerY;

                cps.reset();
                cps.setX(x, width);
                cps.setY(y, height);
        }

        /**
         * Exact inverse of project: after removing the center offset, x·cos + y·sin recovers the
         * latitude pixel offset and x·sin − y·cos the longitude one. Dividing by the scales gives
         * degrees, so this only makes sense after renderMap has set nonzero scales.
         */
        private void invProject(int x1, int y1, GeoPoint tmpP) {
                x1 -= centerX;
                y1 -= centerY;

                final float calcX = x1 * sinHdg - y1 * cosHdg;
                final float calcY = y1 * sinHdg;

                final float tmpX = x1 * cosHdg + calcY;
                final float tmpY = calcX;

                tmpP.lat = lat - (tmpX) / digScaleX;
                tmpP.lon = lon + tmpY / digScaleY;
        }

        /**
         * Anchor 3 is HCENTER | VCENTER, so the image is centred on the given point.
         */
        private void drawVehicle(Graphics g, int vcenterX, int vcenterY) {
                if (Lightpilot.navigator.isTracking()) {
                        AppUtil.drawVehicleMarker(g, -1, vcenterX, vcenterY, -1, true, false);
                } else
                        g.drawImage(AppUtil.loadImage("/vehicle2d.png"), vcenterX, vcenterY, 3);
        }

        public static final void drawThickLine(Graphics g, int dim, ClipState _p1, ClipState _p2) {

                int x1 = _p1.x;
                int y1 = _p1.y;
                int x2 = _p2.x;
                int y2 = _p2.y;

                // dim below 2 draws a one-pixel line, and dim 2 draws four copies shifted by one
                // pixel. Larger widths are filled as a quadrilateral of two triangles, and a
                // zero-length segment then draws nothing.
                if (dim < 2)
                        g.drawLine(x1, y1, x2, y2);
                else if (dim == 2) {
                        g.drawLine(x1, y1, x2, y2);
                        g.drawLine(x1 + 1, y1, x2 + 1, y2);
                        g.drawLine(x1, y1 + 1, x2, y2 + 1);
                        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);

                } else {
                        final int lngX = x2 - x1;
                        final int lngY = y2 - y1;

                        if (lngX != 0 || lngY != 0) {
                                // Four times the squared segment length, so its root is twice the
                                // length and real becomes dim / (2·length); dx and dy are then
                                // perpendicular offsets of dim/2.
                                final int lng = lngX * 4 * lngX + lngY * 4 * lngY;

                                final float real = dim / AppUtil
                                                .sqrtFloat(lng, 10);

                                final int dx = (int) (lngY * real);
                                final int dy = (int) (lngX * real);

                                final int dx2 = dx / 2;
                                final int dy2 = dy / 2;

                                // Worked example, if sqrtFloat(400, 10) yields 20: from (0,0) to
                                // (10,0) with dim 4, dy = 2 and dy2 = 1. The corners become
                                // (-1,2), (11,-2), (-1,-2) and (11,2), a 4-pixel band stretched
                                // one pixel past each end.
                                final int x1d = x1 - dx - (dy2);
                                final int y1d = y1 + dy - (dx2);

                                final int x2d = x2 + dx + (dy2);
                                final int y2d = y2 - dy + (dx2);

                                final int x1ud = x1 + dx - (dy2);
                                final int y1ud = y1 - dy - (dx2);

                                final int x2ud = x2 - dx + (dy2);
                                final int y2ud = y2 + dy + (dx2);

                                //                              draw
                                g.fillTriangle(x1d, y1d, x2ud, y2ud, x2d, y2d);
                                g.fillTriangle(x1d, y1d, x2d, y2d, x1ud, y1ud);
                        }

                }

        }

        /**
         * Only RouteLine records are drawn; anything else is skipped. Adding colorOffset, which is
         * 0 or 22, selects the alternative palette block.
         */
        private void drawMapLayer(Graphics g, MapTile mapTile) {
                // Only the first count entries of objects are visited. Closed shapes take their
                // colour from getIconIndex and open ones from getStartMarkerId; both are filled
                // with drawPolygon.
                final int polygonsCount = mapTile.count;
                for (int i = 0; i < polygonsCount; i++) {
                        final Object record = mapTile.objects[i];

                        if (record instanceof RouteLine) {
                                final RouteLine polygon = (RouteLine) record;
                                final float pointsDig[] = polygon.points;

                                if (polygon.closed) {
                                        g.setColor(Theme.activePalette[polygon
                                                        .getIconIndex()
                                                        + colorOffset]);
                                        drawPolygon(g, pointsDig);

                                } else {
                                        g.setColor(Theme.activePalette[polygon
                                                        .getStartMarkerId()
                                                        + colorOffset]);
                                        drawPolygon(g, pointsDig);

                                }
                        }
                }
        }

        private void drawRoute(Graphics g, Route route, int start) {

                // Palette slot 153 plus the offset, so the route colour follows the same palette
                // switch as the background.
                g.setColor(Theme.activePalette[153 + colorOffset]);

                // Walks forward from the current route index, drawing each visible segment two
                // pixels wide. It stops after the first node that lies more than 400 pixels from
                // the vehicle on both axes; a node 450 right and 50 down does not stop it, but one
                // 450 right and 420 up does. An empty or one-node route skips the loop.
                for (int ix = start; ix < route
                                .getNodeCount() - 1; ix++) {
                        projectPosition(route.getNode(ix), cps1);
                        projectPosition(route.getNode(ix + 1), cps2);

                        if (cps1.isVisibleWith(cps2))
                                drawThickLine(g, 2, cps1, cps2);

                        int limX = cps2.x < centerX ? centerX - cps2.x
                                        : cps2.x - centerX;
                        int limY = cps2.y < centerY ? centerY - cps2.y
                                        : cps2.y - centerY;
                        if (limX > 400 && limY > 400)
                                break;
                }
                // Same walk backwards from the current index to node 0, with the same cut-off, so
                // the travelled part near the vehicle is drawn too.
                for (int ix = start; ix > 0; ix--) {
                        projectPosition(route.getNode(ix), cps1);
                        projectPosition(route.getNode(ix - 1), cps2);

                        if (cps1.isVisibleWith(cps2))
                                drawThickLine(g, 2, cps1, cps2);

                        int limX = cps2.x < centerX ? centerX - cps2.x
                                        : cps2.x - centerX;
                        int limY = cps2.y < centerY ? centerY - cps2.y
                                        : cps2.y - centerY;
                        if (limX > 400 && limY > 400)
                                break;
                }
        }

        private void drawCenterLine(Graphics g, RouteManeuver m1) {
                projectPosition(m1, cps2);

                // Slot 195 has no colorOffset added, so this colour does not change with the
                // palette.
                g.setColor(Theme.activePalette[195]);

                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(centerX, centerY, cps2.x, cps2.y);
                // Stroke style 0 is SOLID, which restores the default for the layers drawn after
                // this one.
                g.setStrokeStyle(0);
        }

        private void drawPolygon(Graphics g, float ptsDig[]) {
                // Points are interleaved latitude and longitude, so a trailing odd value is
                // ignored.
                final int count = ptsDig.length / 2;
                ClipState prev = null;
                int neighbours = 0;
                int id = 0;
                for (int i = 0; i < count; i++) {
                        final float glat = ptsDig[id++];
                        final float glon = ptsDig[id++];

                        // Each new point overwrites slot i % 3 and the three slots are filled as
                        // one triangle, which draws a triangle strip. Five points give the
                        // triangles (p0,p1,p2), (p3,p1,p2) and (p3,p4,p2).
                        final ClipState p = trianglePoints[i % 3];

                        project(glat, glon, p);

                        // neighbours counts consecutive segments that are not visible together.
                        // From the third such segment on, triangles are skipped until a visible
                        // pair resets the count.
                        if (i > 0) {
                                if (p.isVisibleWith(prev))
                                        neighbours = 0;
                                else
                                        neighbours++;

                                if (i >= 2 && neighbours < 3)
                                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y, trianglePoints[1].x,
                                                        trianglePoints[1].y, trianglePoints[2].x, trianglePoints[2].y);

                        }
                        prev = p;
                }
        }

        private void projectPosition(GeoPoint where, ClipState p) {
                project(where.lat, where.lon, p);
        }

        private boolean renderBuffer() {

                boolean result;
                // While another render is running and rendering is allowed, the last cached value
                // is returned and nothing is drawn.
                if (rendering && renderingAllowed)
                        result = cached;
                else {
                        synchronized (this) {

                                // Zoom and size are captured before drawing. If setBounds or
                                // toggleZoom change them during the render, the result is false
                                // and the frame counts as stale.
                                final boolean zoomInc = zoomed;
                                final int hInc = height;
                                final int wInc = width;

                                rendering = true;
                                // The offset is recomputed before drawing so that every layer of
                                // this frame uses the same palette block.
                                colorOffset = computeColorOffset();

                                final Graphics g = (backBuffer != null ? backBuffer : buffer)
                                                .getGraphics();
                                try {
                                        renderMap(g, state);
                                } catch (Throwable t) {
                                        Lightpilot.logError("Vectormap", t);
                                }
                                if (backBuffer != null) {
                                        Image tmp = buffer;
                                        buffer = backBuffer;
                                        backBuffer = tmp;
                                }

                                rendering = false;
                                result = zoomInc == zoomed
                                                && hInc == height
                                                && wInc == width;
                        }
                }
                return result;
        }

        /**
         * The array is reallocated only when it is shorter than si, to exactly si, and is never
         * shrunk or cleared. Calls with 100, 50 and 200 return a 100-slot array twice, then a new
         * 200-slot one. The old reference is dropped before allocating, and System.gc is called
         * after growth.
         */
        public static int[] obtainIntBuffer(int si) {
                if (rgbBuffer == null)
                        rgbBuffer = new int[si];
                else if (rgbBuffer.length < si) {
                        rgbBuffer = null;
                        rgbBuffer = new int[si];
                        System.gc();
                }

                return rgbBuffer;
        }

        /**
         * Positions come from the projection of the last render and are not shifted by x and y, so
         * the tap point must be relative to this display. Items that are not PlaceEntry2 are
         * skipped. Returns null rather than an empty Vector when nothing is hit.
         */
        public Vector findItemsNear(int xPos, int yPos) {
                Vector result = null;
                if (shownPois != null) {
                        int ip = 0, ps = shownPois.size();
                        for (; ip < ps; ip++) {
                                Object poi = shownPois.elementAt(ip);
                                if (!(poi instanceof PlaceEntry2))
                                        continue;
                                PlaceEntry2 poi1 = (PlaceEntry2) poi;

                                ClipState cp = new ClipState();
                                projectPosition(poi1.location, cp);

                                if (cp != null) {
                                        // The squared pixel distance must be under 35, about 5.9
                                        // pixels. A point at (100,100) is hit from (105,103), at
                                        // 34, but not from (106,100), at 36.
                                        final int ds = (cp.x - xPos) * (cp.x - xPos)
                                                        + (cp.y - yPos)
                                                        * (cp.y - yPos);
                                        if (ds < 35) {
                                                if (result == null)
                                                        result = new Vector();
                                                // contains drops a point listed twice, for example
                                                // one that is both a traffic item and a tracker
                                                // item.
                                                if (!result
                                                                .contains(poi1))
                                                        result
                                                                        .addElement(poi1);
                                        }
                                }

                        }
                }

                return result;
        }

        public void setBounds(int x1, int y1, int w, int h) {
                try {
                        synchronized (this) {
                                // Both references are cleared first. If creating an image fails,
                                // the catch logs it and buffer or backBuffer stays null instead of
                                // keeping the old size.
                                this.buffer = null;
                                this.backBuffer = null;

                                this.x = x1;
                                this.y = y1;

                                width = w;
                                height = h;
                                centerX = w / 2;
                                // For a 240×320 area the vehicle sits at (120, 224) inside the
                                // display.
                                centerY = centerPerc * h / 100;

                                buffer = Image.createImage(w, h);
                                backBuffer = Image.createImage(w, h);

                                // Forces the next paint or drawing update to re-render at the new
                                // size.
                                cached = false;
                        }
                } catch (Throwable t) {
                        Lightpilot.logError("VectorMapDisplay.setBounds", t);
                }
        }

        protected void renderMap(Graphics g, GpsPoint here) {

                final Navigator navi = Lightpilot.navigator;
                final Route route = navi.getRoute();

                //                      draw background
                g.setColor(Theme.activePalette[149 + colorOffset]);
                // The buffer is drawn at its own origin, so this fills from 0,0, unlike
                // fillBackground.
                g.fillRect(0, 0, width, height);

                // Without a route only the background is drawn, and the center, scale and
                // shownPois keep their previous values.
                if (route != null) {

                        // determine heading

                        heading = here.course;
                        // One addition of 360 brings a course such as -90 to 270.
                        if (heading < 0)
                                heading += 360;

                        // calculate lon/lat positions

                        lat = here.lat;
                        lon = here.lon;

                        sinHdg = AppUtil.sinDeg(heading);
                        cosHdg = AppUtil.cosDeg((float) heading);

                        // calculate zoom

                        if (zoomed) {
                                zoom = 15;
                        } else {
                                // Example: speed 300 gives 10, so 70 − 10 = 60. Speed 1500 gives
                                // 20, which is raised to 28. Speed 0 gives 70, which is capped at
                                // 60.
                                zoom = here.speed / 30;
                                zoom = Math.min(60, Math.max(28, 70 - zoom));
                        }

                        // Integer arithmetic before the float cast: zoom 60 gives 60·1500·120/100
                        // = 108000, and zoom 15 gives 27000. The longitude scale is then reduced
                        // by cosDegAbs of the latitude.
                        digScaleX = (float) ((zoom * 1500) * 120 / 100);
                        digScaleY = digScaleX * AppUtil.cosDegAbs(lat);

                        // calculate bounds of this

                        GeoBounds bounds = new GeoBounds();

                        // Inverse-projecting all four screen corners gives a box that still covers
                        // the whole rotated view.
                        invProject(0, 0, corner);
                        bounds.includePoint(corner);

                        invProject(width, 0, corner);
                        bounds.includePoint(corner);

                        invProject(0, height, corner);
                        bounds.includePoint(corner);

                        invProject(width, height, corner);
                        bounds.includePoint(corner);

                        // and based on the bounds draw each layer

                        MapTile tiles[] = navi.tilesFor(here, bounds);
                        int ip = 0;
                        // The tile array ends at its first null entry. Each tile is parsed before
                        // its bounds are read. minX and maxX go into project as latitude and minY
                        // and maxY as longitude.
                        for (; tiles[ip] != null; ip++) {
                                MapTile tile = tiles[ip];
                                tile.parse();

                                GeoBounds tb = tile.bounds;

                                project(tb.minX, tb.minY, cps1);
                                project(tb.minX, tb.maxY, cps2);
                                project(tb.maxX, tb.maxY, cps3);
                                project(tb.maxX, tb.minY, cps4);

                                // A bit shared by the flags of all four corners means the tile
                                // lies wholly on one off-screen side, so it is removed before
                                // drawing.
                                if ((cps1.flags & cps2.flags & cps3.flags & cps4.flags) != 0)
                                        tiles[ip] = null;
                        }
                        // Surviving tiles are drawn in array order, so later tiles paint over
                        // earlier ones, and the route is drawn after all of them.
                        for (int i = 0; i < ip; i++) {

                                if (tiles[i] != null) {
                                        drawMapLayer(g, tiles[i]);
                                }
                        }

                        // draw route

                        drawRoute(g, route, navi.getRouteIndex());

                        if (navi.isTracking()) {
                                drawCenterLine(g, route.getWaypointNode(0));
                        }

                        shownPois = new Vector();

                        // Traffic-route points are tested against the view box before projecting.
                        // Only points left visible after projection are painted and recorded in
                        // shownPois, which makes them selectable.
                        if (Navigator.trafficRoute != null) {
                                final se.pridatra.lp.util.Route trc = Navigator.trafficRoute;
                                GeoBounds area = trc.getBounds();

                                if (area.intersects(bounds)) {
                                        for (int i = 0; i < trc.getCount(); i++) {
                                                PlaceEntry2 poi = trc.getItem(i);

                                                if (bounds.contains(poi.location)) {
                                                        projectPosition(poi.location, cps1);

                                                        if (cps1.isVisible()) {
                                                                shownPois.addElement(poi);

                                                                poi.paint(g, cps1.x, cps1.y,
                                                                        Graphics.HCENTER | Graphics.VCENTER);

                                                        }

                                                }

                                        }
                                }

                        }

                        if (route.tracker != null) {

                                final se.pridatra.lp.util.Route trc = route.tracker;
                                GeoBounds area = trc.getBounds();

                                if (area != null && area.intersects(bounds)) {
                                        for (int i = 0; i < trc.getCount(); i++) {
                                                PlaceEntry2 poi = trc.getItem(i);
                                                if (bounds.contains(poi.location)) {
                                                        projectPosition(poi.location, cps1);

                                                        if (cps1.isVisible()) {
                                                                shownPois.addElement(poi);

                                                                poi.paint(g, cps1.x, cps1.y,
                                                                        Graphics.HCENTER | Graphics.VCENTER);

                                                        }

                                                }

                                        }
                                }

                        }

                        if (route.graph != null) {
                                TrackSet messages = route.graph;
                                // Expired messages and messages without points are skipped. Each
                                // point in view is painted separately, so one message can appear
                                // several times. None are added to shownPois, so they cannot be
                                // tapped.
                                for (int im = 0; im < messages.size(); im++) {
                                        TrafficMessage msg = messages.get(im);

                                        GeoPoint coordsMsg[] = msg.points;
                                        if (msg.isExpired() || coordsMsg == null)
                                                continue;

                                        for (int i = 0; i < coordsMsg.length; i++) {
                                                GeoPoint pointImp = coordsMsg[i];
                                                if (bounds.contains(pointImp)) {
                                                        projectPosition(pointImp, cps1);
                                                        if (cps1.isVisible())
                                                                msg.paint(g, cps1.x, cps1.y,
                                                                        Graphics.HCENTER | Graphics.VCENTER);
                                                }

                                        }
                                }
                        }

                        // draw maneuver markers

                        final int mode = navi.getMode();
                        final boolean markers = navi.isTracking();
                        boolean markersAvailable = false;

                        // Maneuver markers are drawn only in navigator modes 2, 3 and 4.
                        if ((mode == 4
                                        || mode == 3 || mode == 2)) {
                                markersAvailable = true;
                        }

                        if (markersAvailable) {
                                final int last = route.getStopCount();
                                final int first = navi.getStopIndex();

                                // Runs from the farthest maneuver toward the current stop, so
                                // nearer markers are painted on top.
                                for (int i = last - 2; i >= first; i--) {
                                        RouteManeuver m1 = route.getManeuver(i);
                                        projectPosition(m1, cps1);

                                        if (cps1.isVisible()) {

                                                if (m1.waypoint != null) {
                                                        int linkIndex = m1.linkIndex;

                                                        // fromW is false only when the link index is the
                                                        // last waypoint's index, for example 3 of four
                                                        // waypoints. toW is true while the link index is
                                                        // below the route offset.
                                                        boolean fromW = linkIndex != Lightpilot.navigator
                                                                        .getRoute().getWaypoints().size() - 1;
                                                        boolean toW = linkIndex < Lightpilot.navigator
                                                                        .getRoute().getOffset();

                                                        RouteRenderer.drawManeuver(g, cps1,
                                                                        fromW, toW, linkIndex);
                                                } else {
                                                        // Plain junctions are drawn only when not tracking.
                                                        if (!markers) {
                                                                RouteRenderer
                                                                                .drawJunction(
                                                                                                g, cps1);
                                                        }
                                                }
                                        }
                                }
                        }

                        // The vehicle is painted after the markers, so it stays on top of them.
                        // Only the final junction marker can cover it.
                        drawVehicle(g, centerX, centerY);

                        // The final junction marker is also shown in mode 5 and is drawn last.
                        if (mode == 5
                                        || markersAvailable) {
                                projectPosition(navi
                                                .getRoute().getFinalJunction(), cps1);
                                if (cps1.isVisible()) {
                                        RouteRenderer.drawManeuver(g, cps1,
                                                        false, false, -1);
                                }

                        }
                }
        }

        public void update(GpsPoint here, boolean doDraw, boolean f2) {

                if (renderingAllowed) {

                        // Only position is compared, not heading or speed, so a change in course
                        // alone keeps the cached frame.
                        boolean positionChanjed = here.lat != lat || here.lon != lon;

                        // The frame stays cached only when position, palette block and dark mode
                        // are all unchanged; rendering then waits for paint.
                        cached = cached && !positionChanjed
                                        && colorOffset == computeColorOffset()
                                        && laf == Settings.darkMode;
                        laf = Settings.darkMode;
                        state = here;
                        follow = f2;
                } else {
                        state = here;
                        follow = f2;
                        // Here the frame is rendered at once. Otherwise it is marked stale and
                        // paint shows the waiting message until a later update draws it.
                        if (doDraw) {
                                cached = renderBuffer();
                        } else {
                                cached = false;
                        }
                        // Clearing requested lets paint ask for a GPS restart again if no frame
                        // exists later.
                        requested = false;
                }
        }

        public void fillBackground(Graphics g) {
                // Uses the same slot as the map background but offset by the display position, for
                // use on the parent canvas.
                g.setColor(Theme.activePalette[149 + colorOffset]);
                g.fillRect(x, y, width, height);
        }

        public boolean selectAt(int _x, int _y) {
                Vector poisNearby = findItemsNear(_x, _y);
                boolean found = false;
                // True exactly when at least one PlaceEntry2 lies within the hit radius; the whole
                // list then goes to DetailScreen.
                if (poisNearby != null) {
                        DetailScreen.show(poisNearby, false, 0, 0);
                        found = true;
                }
                return found;
        }

        public boolean paint(Graphics g, GpsPoint here) {
                try {
                        if (renderingAllowed) {
                                // A stale frame is rendered synchronously before copying. Anchor 0
                                // places the buffer's top-left corner at x, y.
                                if (!cached) {
                                        cached = renderBuffer();
                                }
                                g.drawImage(buffer, x, y, 0);
                        } else {
                                // Without a cached frame, the GPS tracker is restarted once and a
                                // centred message is drawn on the background. False is returned to
                                // signal that no map was shown.
                                if (!cached) {
                                        if (!requested) {
                                                requested = true;
                                                Lightpilot.gpsTracker.restart();
                                        }
                                        fillBackground(g);
                                        Screen.bodyFont
                                                        .drawTextAligned(
                                                                        g,
                                                                        StringTable.strings[34],
                                                                        true,
                                                                        x + (width / 2),
                                                                        y + (height / 2),
                                                                        164,
                                                                        163);
                                        return false;
                                }
                                // With a cached frame this copies it without re-rendering; new
                                // frames here come only from update.
                                g.drawImage(buffer, x, y, 0);
                        }

                } catch (Throwable t) {
                        // Errors are logged and true is still returned.
                        Lightpilot.logError("MapDisplay.paint", t);
                }
                return true;
        }

        public void toggleZoom() {
                zoomed = !zoomed;
                // The new zoom takes effect at the next render, because renderMap reads zoomed
                // each time.
                invalidate();
        }

        public void invalidate() {
                cached = false;
        }

        public int computeColorOffset() {
                GpsTracker _gpsTracker = Lightpilot.gpsTracker;
                final byte qual = _gpsTracker.currentPosition.state;
                // The alternative block (22) is used when the position state is 4, or when it is 1
                // and the tracker is active. State 1 with an inactive tracker gives 0.
                boolean code = (qual == 1 && _gpsTracker.isActive()) || qual == 4;
                return code ? 22 : 0;
        }
}
