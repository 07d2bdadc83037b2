package se.pridatra.lp.gui.m3d;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.VectorMapDisplay;
import se.pridatra.lp.map.MapCallout;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.map.RouteLine;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteGeometry;
import se.pridatra.lp.route.RouteManeuver;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;

/**
 * Perspective map view that renders map tiles, the route and map items
 * around the vehicle position.
 *
 * <p>Maintains a camera model (position, target, basis vectors), projects
 * points to screen coordinates via perspective division (zoom / depth) and
 * clips geometry against the near plane and the screen bounds.
 */
public class Vehicle3dView extends VectorMapDisplay {
    /** Near clipping plane distance in view space. */
    private float nearPlane;

    // ---- Screen center and perspective parameters ----

    /** x-coordinate of the view horizontal center in pixels. */
    private float halfWidth;

    /** y-coordinate of the view vertical center in pixels. */
    private float halfHeight;

    /** Ratio of half-width to half-height, used to clip the horizontal frustum. */
    private float aspectRatio;

    /** Current rendering color from the active palette. */
    private int currentColor;

    /** Geographic position of the vehicle. */
    private GeoPoint position = new GeoPoint();

    /** Heading of the vehicle in radians. */
    private float headingRad;

    /** Vector of {@link SceneObject} collected for the current frame. */
    private Vector items = null;

    /** Number of labels ahead of the vehicle in the current frame. */
    private int itemCount;

    /** View scale derived from the vehicle speed. */
    private float scale;

    /** Longitude scale factor at the current latitude. */
    private float scaleFactor = 1;

    /** Longitude of the vehicle multiplied by {@link #scaleFactor}. */
    private float scaledY;

    /** Latitude of the vehicle position. */
    private float worldX;

    /** Additional pitch offset applied to the camera angle. */
    private float pitchOffset;

    // ---- Extents of the visible area ----

    /** Forward extent of the visible area, multiplied by the scale. */
    private float frontLength = 0;

    /** Sideways extent of the visible area ahead, multiplied by the scale. */
    private float frontWidth = 0;

    /** Backward extent of the visible area, multiplied by the scale. */
    private float rearLength = 0;

    /** Sideways extent of the visible area behind, multiplied by the scale. */
    private float rearWidth = 0;

    // ---- Camera vectors (view space basis and eye position) ----

    /** Camera position in world space. */
    private Vector3 camera = new Vector3();

    /** Point on the ground the camera looks at. */
    private Vector3 target = new Vector3();

    /** Helper vector used to derive the right vector. */
    private Vector3 direction = new Vector3();

    /** Perspective scale factor. */
    private float zoom = 1.15F;

    /** Camera pitch angle in radians. */
    private float cameraPitch = 0.69F;

    /** Sine of the camera pitch. */
    public float cosTilt;

    /** View-space x axis in world space. */
    private Vector3 right = new Vector3();

    /** View-space y axis (viewing direction) in world space. */
    private Vector3 up = new Vector3();

    /** View-space z axis in world space. */
    private Vector3 forward = new Vector3();

    // ---- Working buffers for perspective projection ----

    /** Point in view space for clipping. */
    private Vector3 cameraSpace = new Vector3();

    /** Second point in view space for clipping. */
    private Vector3 targetSpace = new Vector3();

    /** Perspective-divided intermediate point during clipping. */
    private Vector3 clipA = new Vector3();

    /** Second perspective-divided intermediate point during clipping. */
    private Vector3 clipB = new Vector3();

    /** First screen projection buffer. */
    private ClipState screenA = new ClipState();

    /** Second screen projection buffer. */
    private ClipState screenB = new ClipState();

    /** Final projected screen point buffer. */
    private ClipState projected = new ClipState();

    /** Three view-space vertices for triangle clipping. */
    private Vector3[] vertexBuffer = new Vector3[] { new Vector3(), new Vector3(), new Vector3() };

    /** Near-plane visibility flags for the triangle vertices. */
    private boolean[] vertexVisible = new boolean[3];

    /**
     * Computes the view scale from the vehicle speed; fixed when zoomed in.
     */
    private float smoothingFactor(float distance) {
        float s;
        if (zoomed) {
            s = 0.0027f;
        } else {
            // Grows with the argument and reaches the 0.0015 cap at 1250; for example, 500 gives
            // 0.0012.
            s = 0.001f + 4e-07f * distance;
            if (s > 0.0015f) s = 0.0015f;
        }
        return s;
    }

    /**
     * Projects a geographic position to screen coordinates if it is
     * in front of the camera near plane.
     *
     * @param pos the geographic position to project
     * @return projected screen coordinates ({@code projected} state), or {@code null}
     *         if the point is behind the camera
     * @see #projectVisible(Vector3)
     */
    private ClipState projectPosition(GeoPoint pos) {
        toViewSpace(pos, cameraSpace);
        return projectVisible(cameraSpace);
    }

    /**
     * Transforms a world-space point to view-space coordinates.
     */
    private void transformPoint(float lat, float lon, Vector3 out) {
        // Points arrive as (lat, lon): x is scaled longitude, y is latitude, and the ground is at
        // z = 0. out.y is the depth along the viewing direction, while x and z become the screen
        // axes. This must match toViewSpace.
        float wx = scaleFactor * lon - camera.x;
        float wy = lat - camera.y;
        float wz = 0f - camera.z;
        out.x = right.x * wx + right.y * wy + right.z * wz;
        out.y = up.x * wx + up.y * wy + up.z * wz;
        out.z = forward.x * wx + forward.y * wy + forward.z * wz;
    }

    /** Draws the vehicle marker at the vehicle's projected screen position. */
    private void drawVehicle(Graphics g) {
        ClipState projected = projectPosition(position);
        if (Lightpilot.navigator.isTracking()) {
            AppUtil.drawVehicleMarker(g, -1, projected.x, projected.y, -1, true, false);
        } else {
            g.drawImage(AppUtil.loadImage(Settings.showGrid ? Theme.useNightPalette ? "/vehicle3d_n.png" : "/vehicle3d.png" : Theme.useNightPalette ? "/vehicle2d_n.png" : "/vehicle2d.png"), projected.x, projected.y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Draws all collected map items in two passes: first overlays,
     * then the items themselves. */
    private void drawMapItems(Graphics g, Vector items, int maxCallouts) {
        int count = items.size();
        // The first maxCallouts-2 callouts (mode 5) in list order are drawn only when highlighted.
        // Once that budget is spent, later callouts are drawn unconditionally. With maxCallouts 5,
        // three callouts are filtered; with 2 or less, none are.
        int remaining = maxCallouts - 2;
        int idx = 0;
        while (idx < count) {
            SceneObject item = (SceneObject) items.elementAt(idx);
            if (item.mode == 5 && remaining > 0) {
                --remaining;
                MapCallout cb = (MapCallout) item.target;
                if (cb.highlighted) item.drawOverlay(g, this, colorOffset);
            } else {
                item.drawOverlay(g, this, colorOffset);
            }
            ++idx;
        }
        // The second pass restarts the budget so the same callouts are skipped for items as for
        // overlays. All overlays are drawn before any item, so no overlay covers an item.
        idx = 0;
        remaining = maxCallouts - 2;
        while (idx < count) {
            SceneObject item = (SceneObject) items.elementAt(idx);
            if (item.mode == 5 && remaining > 0) {
                --remaining;
                MapCallout cb = (MapCallout) item.target;
                if (cb.highlighted) item.drawItem(g, this, colorOffset);
            } else {
                item.drawItem(g, this, colorOffset);
            }
            ++idx;
        }
    }

    /** Fills the open shapes of a tile and collects its nearby callouts
     * into the items Vector. */
    private void collectTileItems(Graphics g, MapTile tile, Vector items, boolean hideDistant) {
        short len = tile.count;
        int labelDist = 200;
        // The label radius is 200, halved to 100 while tracking, since renderMap passes
        // isTracking.
        if (hideDistant) labelDist = 100;
        // Index 0 of a tile is not visited here or in drawRoadLines; only drawAreaFills reads it.
        int idx = 1;
        if (len <= 0) idx = 0;
        while (idx < len) {
            Object vo = tile.objects[idx];
            if (vo instanceof RouteLine) {
                RouteLine way = (RouteLine) vo;
                float[] coords = way.points;
                // Every object that is not a RouteLine is cast to MapCallout. Closed lines are
                // left to drawRoadLines; an open line's body is filled here, on top of the outline
                // drawRoadLines drew earlier.
                if (!way.closed) {
                    currentColor = Theme.activePalette[way.getStartMarkerId() + colorOffset];
                    g.setColor(currentColor);
                    fillPolygon(g, coords, coords.length / 2);
                }
            } else if (Settings.showLabels) {
                MapCallout cb = (MapCallout) vo;
                if (cb.distanceToPoint(position) < labelDist) {
                    items.addElement(new SceneObject(5, cb, cb));
                }
            }
            ++idx;
        }
    }

    /** Draws inline junction pictograms for upcoming
     * maneuvers near the current navigation position. */
    private void drawInlinePictogram(Graphics g, Route route) {
        try {
            Navigator nav = Lightpilot.navigator;
            int screenType = nav.getMode();
            int distToWaypoint = nav.getRouteDistance();
            if ((screenType != 4 && screenType != 3 && screenType != 2)) return;
            int stopIdx = nav.getCurrentIndex();
            int endIdx = stopIdx + 4;
            int maxIdx = route.getJunctionCount() - 1;
            if (endIdx > maxIdx) endIdx = maxIdx;
            int offset = route.getOffset();
            // Within 50 of the previous maneuver, that maneuver is kept in the window so its
            // pictogram stays while the vehicle passes it.
            if (stopIdx > 1) {
                RouteManeuver maneuver = route.getJunction(stopIdx - 1);
                if (distToWaypoint - maneuver.distance < 50) stopIdx--;
            }
            int startIdx = stopIdx;
            // Iterating from the far end draws nearer junctions last, over farther ones.
            for (int i = endIdx - 1; i >= startIdx; --i) {
                RouteRenderer rj = route.getJunction(i);
                if (rj.routeOffset <= offset && isNearAhead(distToWaypoint, rj)) {
                    if (rj.geometry != null) {
                        RouteGeometry pictogram = (RouteGeometry) rj.geometry.elementAt(0);
                        g.setColor(Theme.activePalette[168 + colorOffset]);
                        int pi = 0;
                        while (pi < pictogram.paths.length) {
                            float[] polyCoords = pictogram.paths[pi];
                            fillPolygon(g, polyCoords, polyCoords.length / 2);
                            ++pi;
                        }
                        g.setColor(Theme.activePalette[169 + colorOffset]);
                        drawPolyline(g, pictogram.coordinates, pictogram.coordinates.length / 2);
                    }
                }
            }
        } catch (final Exception e) {
            // A failure here is logged and not rethrown, so renderMap still draws the items and
            // the vehicle.
            Lightpilot.logError("drawInlinePictogram", e);
        }
    }

    /** Draws the part of the active route near the vehicle position. */
    private void drawRoute(Graphics g, Route route, int junctionIdx) {
        currentColor = Theme.activePalette[153 + colorOffset];
        if (g != null) g.setColor(currentColor);
        int size = junctionIdx;
        int i = junctionIdx;
        while (i < route.getNodeCount()) {
            RoutePoint gc = route.getNode(i);
            // The forward end is the first node whose squared distance exceeds 1e6 (1000 units),
            // or the last node.
            if (position.squaredDistanceToPoint(gc) > 1e6f) {
                size = i;
                break;
            }
            size = i;
            ++i;
        }
        int start = junctionIdx;
        i = junctionIdx;
        while (i >= 0) {
            RoutePoint gc = route.getNode(i);
            // The backward end is the first node beyond 2.5e6 (about 1581 units), or node 0, so
            // the route reaches farther behind than ahead.
            if (position.squaredDistanceToPoint(gc) > 2.5e6f) {
                start = i;
                break;
            }
            start = i;
            --i;
        }
        RouteLine.strokePath(route.nodes, start, size, 0.000018f, this, g);
        drawInlinePictogram(g, route);
    }

    /** Draws a dotted line from the vehicle position to the given maneuver. */
    private void drawCenterLine(Graphics g, RouteManeuver target) {
        g.setColor(Theme.activePalette[195]);
        toViewSpace(position, cameraSpace);
        toViewSpace(target, targetSpace);
        // Depth is clipped to the near plane before dividing, because a zero or negative depth
        // would blow up or mirror the point. Screen bounds are clipped afterwards, in projected
        // units.
        if (!clipToNearPlane(cameraSpace, targetSpace)) return;
        perspectiveDivideRaw(cameraSpace, clipA);
        perspectiveDivideRaw(targetSpace, clipB);
        if (!clipToFrustum(clipA, clipB)) return;
        // Both endpoints already lie inside [-aspectRatio, aspectRatio] x [-1, 1], so the
        // unclamped mapping stays on screen.
        toScreen(clipA, screenA);
        toScreen(clipB, screenB);
        int dy = screenB.y - screenA.y;
        int dx = screenB.x - screenA.x;
        int len2 = dy * dy + dx * dx;
        // len serves as the segment length in pixels: a 2x2 dot is placed every 6 pixels along it,
        // and a zero-length segment draws nothing.
        float len = AppUtil.sqrtFloat(len2, 12);
        int pos = 0;
        while (pos < len) {
            int rx = AppUtil.roundToInt(pos * dx / len);
            int ry = AppUtil.roundToInt(pos * dy / len);
            g.fillRect(screenA.x + rx, screenA.y + ry, 2, 2);
            pos += 6;
        }
    }

    /**
     * Performs perspective division on a point, with the depth clamped to a
     * small positive minimum.
     *
     * @param point the point in view space
     * @param out   the output buffer for the perspective-projected point
     */
    private void perspectiveDivide(Vector3 point, Vector3 out) {
        // Depth is clamped instead of clipped, so drawPolyline, which does no near-plane clipping,
        // never divides by zero. A point at or behind the camera gets the factor 1.1 / 0.00001 =
        // 110000 with the zoom set in setBounds.
        float p = zoom / (point.y < 0.00001f ? 0.00001f : point.y);
        out.x = p * point.x;
        out.y = point.y;
        out.z = p * point.z;
    }

    /** Projects the point where the segment v1-v2 crosses the near plane to the screen. */
    private void intersectNearPlane(Vector3 v1, Vector3 v2, ClipState result) {
        // r is the fraction from v1 to v2 at which depth equals nearPlane; callers pass one
        // endpoint on each side, so the denominator is not zero. Depths 0.00001 and 0.00005 with
        // the near plane at 0.00002 give r = 0.25. This overwrites clipA and clipB.
        float r = (nearPlane - v1.y) / (v2.y - v1.y);
        clipA.x = v1.x + r * (v2.x - v1.x);
        clipA.z = v1.z + r * (v2.z - v1.z);
        clipA.y = nearPlane;
        perspectiveDivideRaw(clipA, clipB);
        projectToScreen(clipB, result);
    }

    /** Maps a perspective-projected point to screen coordinates without clamping. */
    private void toScreen(Vector3 pp, ClipState pc) {
        // Both axes use halfHeight, so a projected unit covers the same pixels in x and y, and x
        // spans [-aspectRatio, aspectRatio]. In a 240x320 view, x = 0.75 maps to column 0, x =
        // -0.75 to 240, and z = 1 to the top row.
        pc.x = (int)(halfWidth - halfHeight * pp.x);
        pc.y = (int)(halfHeight - halfHeight * pp.z);
    }

    /**
     * Computes the cross product of two 3D vectors: {@code out = u x v}.
     *
     * @param u  the first vector
     * @param v  the second vector
     * @param out the output buffer for the cross product
     */
    private void crossProduct(Vector3 u, Vector3 v, Vector3 out) {
        // out must not be u or v, because each component is written while later components still
        // read the inputs.
        out.x = u.y * v.z - u.z * v.y;
        out.y = u.z * v.x - u.x * v.z;
        out.z = u.x * v.y - u.y * v.x;
    }

    /**
     * Transforms a geographic position to the camera's view space.
     *
     * @param pos the geographic position to transform
     * @param out the output buffer for the view-space coordinates
     */
    private void toViewSpace(GeoPoint pos, Vector3 out) {
        float wx = pos.lon * scaleFactor;
        float wy = pos.lat;
        float wx2 = wx - camera.x;
        float wy2 = wy - camera.y;
        float wz = 0f - camera.z;
        out.x = right.x * wx2 + right.y * wy2 + right.z * wz;
        out.y = up.x * wx2 + up.y * wy2 + up.z * wz;
        out.z = forward.x * wx2 + forward.y * wy2 + forward.z * wz;
    }

    /**
     * Tests whether an object is close enough ahead of the vehicle.
     *
     * @param pathDistance the vehicle's current path distance
     * @param object       the route object with a distance property
     * @return {@code true} if the object is at most 750 ahead
     */
    private boolean isNearAhead(int pathDistance, RoutePoint object) {
        // Only the forward limit is tested: objects already passed give a negative difference and
        // also count as near.
        return object.distance - pathDistance <= 750;
    }

    /**
     * Maps a perspective-projected point to screen coordinates, clamped to
     * the view size.
     *
     * @param pp the perspective-projected point
     * @param pc the output buffer for the projected screen position
     */
    private void projectToScreen(Vector3 pp, ClipState pc) {
        pc.reset();
        float px = halfWidth - halfHeight * pp.x;
        float py = halfHeight - halfHeight * pp.z;
        pc.setX((int) px, width);
        pc.setY((int) py, height);
    }

    /** Fills the leading closed shapes of style 10 in a tile. Returns true
     * if any triangle was drawn. */
    private boolean drawAreaFills(Graphics g, MapTile tile) {
        short len = tile.count;
        boolean anyDrawn = false;
        for (int i = 0; i < len; ++i) {
            Object vo = tile.objects[i];
            // Stops at the first object that is not a closed style 10 RouteLine, so only a leading
            // run is filled. Returns false also when every fill lies behind the near plane.
            if (!(vo instanceof RouteLine)) break;
            RouteLine p = (RouteLine) vo;
            if (p.style != 10) break;
            if (!p.closed) break;
            float[] coords = p.points;
            currentColor = Theme.activePalette[148 + colorOffset];
            if (g != null) g.setColor(currentColor);
            if (fillPolygon(g, coords, coords.length / 2)) anyDrawn = true;
        }
        return anyDrawn;
    }

    /** Clips a line segment to the near plane. Returns true if any part
     * of the line lies in front of the near plane. */
    private boolean clipToNearPlane(Vector3 point1, Vector3 point2) {
        // Returns false when both ends are at or behind the near plane. Otherwise the endpoint
        // behind it is moved onto the plane in place, so the caller's vectors change.
        if (point1.y > nearPlane || point2.y > nearPlane) {
            if ((point1.y < nearPlane && point2.y > nearPlane) || (point1.y > nearPlane && point2.y < nearPlane)) {
                float r = (nearPlane - point1.y) / (point2.y - point1.y);
                if (point1.y < nearPlane) {
                    point1.x = point1.x + r * (point2.x - point1.x);
                    point1.z = point1.z + r * (point2.z - point1.z);
                    point1.y = nearPlane;
                } else {
                    point2.x = point1.x + r * (point2.x - point1.x);
                    point2.z = point1.z + r * (point2.z - point1.z);
                    point2.y = nearPlane;
                }
            }
            return true;
        }
        return false;
    }

    /** Computes the set of map tiles covering the currently visible area
     * based on the vehicle position, heading and the visible extents. */
    private MapTile[] getVisibleTiles() {
        float sinHeading = AppUtil.sinRad(headingRad);
        float cosHeading = AppUtil.cosRad(headingRad);
        float lat = position.lat;
        float lon = position.lon;
        float frontL = frontLength * scale;
        float frontW = frontWidth * scale;
        float rearL = rearLength * scale;
        float rearW = rearWidth * scale;
        GeoBounds bbox = new GeoBounds();
        // These are the corners of the visible trapezoid: two at frontL ahead and frontW to each
        // side, two at rearL behind and rearW to each side. Heading 0 points along increasing
        // longitude, as in updateCamera. Longitude offsets are divided by scaleFactor to undo the
        // scaling of x. With scale 0.0018 the front corners lie 0.0126 ahead and 0.009 to each
        // side.
        bbox.include(sinHeading * frontL + lat - cosHeading * frontW,
                (cosHeading * frontL + sinHeading * frontW) / scaleFactor + lon);
        bbox.include(sinHeading * frontL + lat + frontW * cosHeading,
                (cosHeading * frontL - sinHeading * frontW) / scaleFactor + lon);
        bbox.include(lat - sinHeading * rearL - rearW * cosHeading,
                (-cosHeading * rearL + sinHeading * rearW) / scaleFactor + lon);
        bbox.include(lat - sinHeading * rearL + rearW * cosHeading,
                lon + (-cosHeading * rearL - sinHeading * rearW) / scaleFactor);
        return Lightpilot.navigator.tilesFor(position, bbox);
    }

    /** Fills the closed shapes (other than style 10) and the outlines of
     * the open shapes of a tile. */
    private void drawRoadLines(Graphics g, MapTile tile) {
        short len = tile.count;
        int idx = 1;
        if (len <= 0) idx = 0;
        while (idx < len) {
            Object vo = tile.objects[idx];
            if (vo instanceof RouteLine) {
                RouteLine p = (RouteLine) vo;
                if (p.closed) {
                    if (p.style != 10) {
                        float[] coords = p.points;
                        currentColor = Theme.activePalette[p.getIconIndex() + colorOffset];
                        g.setColor(currentColor);
                        fillPolygon(g, coords, coords.length / 2);
                    }
                } else {
                    // Open lines get only their left outline here; their body is filled later in
                    // collectTileItems.
                    float[] leftEdge = p.leftOutline;
                    currentColor = Theme.activePalette[p.getEndMarkerId() + colorOffset];
                    g.setColor(currentColor);
                    fillPolygon(g, leftEdge, leftEdge.length / 2);
                }
            }
            ++idx;
        }
    }

    /**
     * Clips a line segment to the horizontal and vertical bounds of the view.
     *
     * @param a first perspective-projected endpoint
     * @param b second perspective-projected endpoint
     * @return {@code true} if the line segment intersects the view
     */
    private boolean clipToFrustum(Vector3 a, Vector3 b) {
        // Both points must already be perspective-divided. Segments wholly beyond one side are
        // rejected. Crossing endpoints are moved in place onto the limit, first in x against plus
        // or minus aspectRatio, then in z against plus or minus 1.
        float limit = aspectRatio;
        if (a.x >= limit && b.x >= limit) return false;
        if (a.x <= -limit && b.x <= -limit) return false;
        if ((a.x > limit && b.x < limit) || (a.x < limit && b.x > limit)) {
            float r = (limit - a.x) / (b.x - a.x);
            if (a.x < limit) {
                b.z = a.z + r * (b.z - a.z);
                b.x = limit;
            } else {
                a.z = a.z + r * (b.z - a.z);
                a.x = limit;
            }
        }
        if ((a.x < -limit && b.x > -limit) || (a.x > -limit && b.x < -limit)) {
            float r = (-limit - a.x) / (b.x - a.x);
            if (a.x > -limit) {
                b.z = a.z + r * (b.z - a.z);
                b.x = -limit;
            } else {
                a.z = a.z + r * (b.z - a.z);
                a.x = -limit;
            }
        }

        limit = 1.0f;
        if (a.z >= limit && b.z >= limit) return false;
        if (a.z <= -limit && b.z <= -limit) return false;

        if ((a.z > limit && b.z < limit) || (a.z < limit && b.z > limit)) {
            float r = (limit - a.z) / (b.z - a.z);
            if (a.z < limit) {
                b.x = a.x + r * (b.x - a.x);
                b.z = limit;
            } else {
                a.x = a.x + r * (b.x - a.x);
                a.z = limit;
            }
        }
        if ((a.z < -limit && b.z > -limit) || (a.z > -limit && b.z < -limit)) {
            float r = (-limit - a.z) / (b.z - a.z);
            if (a.z > -limit) {
                b.x = a.x + r * (b.x - a.x);
                b.z = -limit;
            } else {
                a.x = a.x + r * (b.x - a.x);
                a.z = -limit;
            }
        }
        return true;
    }

    /** Computes the camera position and basis vectors (right, up, forward) from
     * the current heading, pitch and scale. */
    private void updateCamera() {
        float cosHeading = AppUtil.cosRad(headingRad);
        float sinHeading = AppUtil.sinRad(headingRad);
        float cosPitch = AppUtil.cosRad(cameraPitch);
        // The camera sits at height scale*sin(pitch) and is moved back along the heading by
        // height*tan(pi/2 - (pitchOffset + pitch)). With the grid on (pitch 0.7, offset 0.4) that
        // is about 0.64*scale high and 0.33*scale behind the vehicle. With pitch near pi/2 the
        // tangent is about tan(-0.4) = -0.42, so the camera ends up about 0.42*scale ahead of the
        // vehicle, looking straight down.
        float tanPitch = AppUtil.tanRad(1.57075f - (pitchOffset + cameraPitch));
        camera.z = scale * AppUtil.sinRad(cameraPitch);
        camera.x = scaledY - camera.z * tanPitch * cosHeading;
        camera.y = worldX - tanPitch * camera.z * sinHeading;
        target.x = camera.x + scale * cosPitch * cosHeading;
        target.y = camera.y + scale * cosPitch * sinHeading;
        target.z = 0f;
        direction.x = cosHeading;
        direction.y = sinHeading;
        direction.z = cosPitch;
        // up is the unit viewing direction from camera to target. It must be normalized before the
        // cross products, and forward is built from the normalized right, which keeps the basis
        // orthonormal.
        up.x = target.x - camera.x;
        up.y = target.y - camera.y;
        up.z = target.z - camera.z;
        up.normalize();
        crossProduct(direction, up, right);
        right.normalize();
        crossProduct(up, right, forward);
    }

    /**
     * Performs perspective division on a point using its depth (y-coordinate)
     * without clamping to a minimum value.
     *
     * @param pp the point in view space
     * @param pc the output buffer for the perspective-projected point
     */
    private void perspectiveDivideRaw(Vector3 pp, Vector3 pc) {
        // There is no clamp here, so callers must first check that depth is above nearPlane, as
        // projectVisible and fillPolygon do.
        float p = zoom / pp.y;
        pc.x = p * pp.x;
        pc.y = pp.y;
        pc.z = p * pp.z;
    }

    /** Collects all visible map items (junction markers, the destination, trip points,
     * traffic icons) near the current position and adds them to the items
     * Vector. Also transforms all items to view space, sorts them and counts
     * the labels ahead of the vehicle. */
    public int collectVisibleItems(Vector items) {
        int pathDistance = Lightpilot.navigator.getRouteDistance();
        Navigator nav = Lightpilot.navigator;
        Route route = nav.getRoute();
        if (route != null) {
            int step = nav.getMode();
            boolean tracking = nav.isTracking();
            if (step == 4 || step == 3 || step == 2) {
                int junctionCount = route.getStopCount();
                int currentIdx = nav.getStopIndex();
                // At most seven stops from the current index are checked, and none at or past
                // index count-1. The scan ends at the first stop that is not within 750 ahead.
                int endIdx = currentIdx + 7;
                if (endIdx > junctionCount -1) endIdx =  junctionCount -1;
                boolean selectedNext = false;
                for (int i = currentIdx; i < endIdx; ++i) {
                    RouteManeuver stop = route.getManeuver(i);
                    if (!isNearAhead(pathDistance, stop)) break;
                    if (stop.waypoint != null) {
                        items.addElement(new SceneObject(1, stop, null));
                        if (stop.linkIndex >= route.getOffset()) selectedNext = true;
                    } else if (stop instanceof RouteRenderer && !tracking && !selectedNext) {
                    }
                }
                RouteRenderer finalStop = route.getFinalJunction();
                if (isNearAhead(pathDistance, finalStop)) {
                    items.addElement(new SceneObject(0, route.getFinalJunction(), null));
                }
            } else if (step == 5) {
                if (isNearAhead(pathDistance, route.getFinalJunction())) {
                    items.addElement(new SceneObject(0, route.getFinalJunction(), null));
                }
            }
            if (route.tracker != null) {
                se.pridatra.lp.util.Route list = route.tracker;
                Hashtable xref = new Hashtable();
                for (int i = 0; i < list.getCount(); ++i) {
                    PlaceEntry2 entry = list.getItem(i);
                    if (entry.location.distanceToPoint(position) < 750) {
                        // Tracker entries are merged by location: only the first entry at a given
                        // location gets a SceneObject, which relies on the location's equals and
                        // hashCode. Entries of overrideRoute are not merged this way.
                        SceneObject key = (SceneObject) xref.get(entry.location);
                        if (key == null) {
                            SceneObject obj = new SceneObject(3, entry.location, entry);
                            items.addElement(obj);
                            xref.put(entry.location, obj);
                        }
                    }
                }
            }
            if (Navigator.overrideRoute != null) {
                se.pridatra.lp.util.Route list = Navigator.overrideRoute;
                for (int i = 0; i < list.getCount(); ++i) {
                    PlaceEntry2 entry = list.getItem(i);
                    if (entry.location.distanceToPoint(position) < 750) {
                        items.addElement(new SceneObject(3, entry.location, entry));
                    }
                }
            }
            TrackSet graph = route.graph;
            if (graph != null) {
                for (int i = 0; i < graph.size(); ++i) {
                    TrafficMessage entry = graph.get(i);
                    GeoPoint[] entryPositions = entry.points;
                    if (!entry.isExpired() && entryPositions != null) {
                        // Every position of a non-expired message within 750 adds its own item, so
                        // one message can produce several icons.
                        for (int j = 0; j < entryPositions.length; ++j) {
                            if (entryPositions[j].distanceToPoint(position) < 750) {
                                items.addElement(new SceneObject(4, entryPositions[j], entry));
                            }
                        }
                    }
                }
            }
        }
        toViewSpace(position, cameraSpace);
        int maxCallouts = items.size();
        float originY = cameraSpace.y;
        int labelsInView = 0;
        int idx = 0;
        while (idx < maxCallouts) {
            SceneObject so = (SceneObject) items.elementAt(idx);
            // Each SceneObject receives its own view-space coordinates, including the callouts
            // collectTileItems added earlier. Callouts (mode 5) deeper than the vehicle's own
            // depth are counted as labels ahead. drawMapItems later uses that count as its callout
            // budget.
            toViewSpace(so.location, so);
            if (so.mode == 5 && so.y > originY) labelsInView++;
            ++idx;
        }
        AppUtil.sortByComparator(items, 0);
        return labelsInView;
    }

    @Override
    public Vector findItemsNear(int x, int y) {
        GeoPoint tripPosition = null;
        Route route = Lightpilot.navigator.getRoute();
        // Returns null with no route, no tracker list or no collected frame, and also when no trip
        // point lies within 20 pixels.
        if (route == null || route.tracker == null || items == null) {
            return null;
        }
        int size = items.size();
        int closestDist = 400;
        Vector foundPoints = null;
        int i = 0;
        while (i < size) {
            SceneObject item = (SceneObject) items.elementAt(i);
            if (item.mode == 3) {
                // item still holds the view-space coordinates set by the last collectVisibleItems
                // call.
                ClipState proj = projectVisible(item);
                if (proj != null && proj.isVisible()) {
                    // This is a squared pixel distance, so 400 means within 20 pixels. The closest
                    // location wins, and further entries at that same location join its list.
                    int dist = (proj.x - x) * (proj.x - x) + (proj.y - y) * (proj.y - y);
                    PlaceEntry2 entry = (PlaceEntry2) item.target;
                    if (dist < closestDist) {
                        closestDist = dist;
                        foundPoints = new Vector();
                        foundPoints.addElement(entry);
                        tripPosition = entry.location;
                    } else if (entry.location.equals(tripPosition)) {
                        foundPoints.addElement(entry);
                    }
                }
            }
            ++i;
        }
        return foundPoints;
    }

    /**
     * Projects a view-space point to the screen using perspective division.
     *
     * @param pp the view-space point
     * @return projected screen coordinates ({@code projected} state), or {@code null}
     *         if the point is behind the camera near plane
     */
    public ClipState projectVisible(Vector3 pp) {
        // The returned object is the shared projected field. The next projection overwrites it, so
        // read x and y first.
        if (pp.y > nearPlane) {
            perspectiveDivideRaw(pp, clipA);
            projectToScreen(clipA, projected);
            return projected;
        }
        return null;
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // This replaces the initial zoom of 1.15.
        zoom = 1.1f;
        nearPlane = 0.00002f;
        halfWidth = w / 2f;
        halfHeight = h / 2f;
        aspectRatio = halfWidth / halfHeight;
        // Extents are in units of scale, so the area reaches 7*scale ahead but only 0.31*scale
        // behind.
        frontLength = 7.0f;
        frontWidth = 5.0f;
        rearLength = 0.31f;
        rearWidth = 0.78f;
    }

    @Override
    public void renderMap(Graphics g, GpsPoint gp) {
        int stage = 0;
        try {
            position.copyFrom(gp);
            // Converts degrees to radians (pi/180). A single addition of about 2*pi maps headings
            // down to -360 degrees into the range 0 to 2*pi.
            headingRad = 0.017452778f * gp.course;
            if (headingRad < 0) headingRad += 6.283f;
            // At speed 1000 the factor is 0.0014, giving a scale of about 0.000933; zoomed in, the
            // scale is 0.0027*80/120 = 0.0018.
            scale = smoothingFactor((float) gp.speed) * 80.0f / 120.0f;
            scaleFactor = AppUtil.cosDegAbs(position.lat);
            // x is longitude times scaleFactor, the same mapping toViewSpace and transformPoint
            // apply to every point.
            scaledY = scaleFactor * position.lon;
            worldX = position.lat;
            pitchOffset = 0.4f;
            // With the grid on, the camera is tilted 0.7 rad; otherwise the pitch is about pi/2,
            // looking straight down.
            if (Settings.showGrid) cameraPitch = 0.7f; else cameraPitch = 1.570795f;
            cosTilt = AppUtil.sinRad(cameraPitch);
            lat = position.lat;
            lon = position.lon;
            // stage records how far the frame got, and the error log includes it.
            stage = 1;
            updateCamera();
            Navigator navigator = Lightpilot.navigator;
            Route r = navigator.getRoute();
            boolean isTracking = navigator.isTracking();
            stage = 2;
            MapTile[] tiles = getVisibleTiles();
            stage = 3;
            Vector items = new Vector();
            g.setColor(Theme.activePalette[149 + colorOffset]);
            g.fillRect(0, 0, width, height);
            int tilesTotal = 0;
            // The tile array ends at its first null, so tilesFor must leave a null after the last
            // tile; a completely filled array would be indexed past its end.
            while (tiles[tilesTotal] != null) {
                boolean isolated = false;
                // A tile whose leading area fills draw nothing, including a tile that has none, is
                // nulled here. Every later pass then skips it, so its roads and labels are not
                // drawn either.
                if (!isolated && !drawAreaFills(g, tiles[tilesTotal])) tiles[tilesTotal] = null;
                tilesTotal++;
            }
            stage = 4;
            // Each layer is finished for all tiles before the next one starts: area fills, then
            // closed shapes and road outlines, then open road bodies and labels. A later layer
            // therefore covers an earlier one even across tile borders.
            int ti = 0;
            while (ti < tilesTotal) {
                if (tiles[ti] != null) drawRoadLines(g, tiles[ti]);
                ti++;
            }
            ti = 0;
            while (ti < tilesTotal) {
                if (tiles[ti] != null) collectTileItems(g, tiles[ti], items, isTracking);
                ti++;
            }
            stage = 5;
            if (r != null) drawRoute(g, r, navigator.getRouteIndex());
            stage = 6;
            if (navigator.isTracking()) drawCenterLine(g, r.getWaypointNode(0));
            itemCount = collectVisibleItems(items);
            // The field is replaced only after collection completes, so findItemsNear sees a full
            // list from the last frame.
            this.items = items;
            stage = 7;
            drawMapItems(g, this.items, itemCount);
            stage = 8;
            drawVehicle(g);
        } catch (Throwable t) {
            Lightpilot.logError("VM3dD.paintDisplay " + stage, t);
        }
    }

    /**
     * Draws a closed polyline through the given points, projected with
     * perspective division.
     *
     * @param g       the graphics context for drawing
     * @param points  the polyline vertices as (lat, lon) pairs
     * @param count   the number of points in the polyline
     */
    public void drawPolyline(Graphics g, float[] points, int count) {
        ClipState ca = screenA;
        ClipState cc = screenB;
        int pi = 0;
        int ci = 0;
        // The loop runs count + 1 times and returns to the first pair at the end, which closes the
        // outline. The two screen buffers are swapped so the previous point is kept.
        while (ci <= count) {
            if (ci == count) pi = 0;
            float lat = points[pi++];
            float lon = points[pi++];
            transformPoint(lat, lon, cameraSpace);
            perspectiveDivide(cameraSpace, clipA);
            projectToScreen(clipA, cc);
            if (ci > 0) {
                g.drawLine(ca.x, ca.y, cc.x, cc.y);
            }
            ++ci;
            ClipState temp = ca;
            ca = cc;
            cc = temp;
        }
    }

    /**
     * Fills a triangle strip defined by a series of points. Triangles are
     * clipped against the near plane before they are rendered.
     *
     * @param g       the graphics context for triangle fills
     * @param points  the strip vertices as (lat, lon) pairs
     * @param count   the number of points in the strip
     * @return {@code true} if any triangle was rendered
     */
    public boolean fillPolygon(Graphics g, float[] points, int count) {
        int idx = 0;
        int pi = 0;
        boolean anyVisible = false;
        int dup = 0;
        ClipState prev = null;
        while (idx < count) {
            // The strip reuses three slots in rotation. From the third vertex on, each new vertex
            // replaces the oldest slot and forms a triangle with the two before it, so vertices
            // 0..4 give triangles (0,1,2), (3,1,2) and (3,4,2).
            int vertexSlot = idx % 3;
            ClipState cc = trianglePoints[vertexSlot];
            Vector3 vc = vertexBuffer[vertexSlot];
            float lat = points[pi++];
            float lon = points[pi++];
            transformPoint(lat, lon, vc);
            // A vertex at or behind the near plane is not projected, so its slot in trianglePoints
            // keeps the screen point it held before. The visibility flag, not the slot, decides
            // whether that point may be used.
            vertexVisible[vertexSlot] = vc.y > nearPlane;
            if (vertexVisible[vertexSlot]) {
                perspectiveDivideRaw(vc, clipA);
                projectToScreen(clipA, cc);
            }
            if (idx >= 2) {
                int visibleCount = (vertexVisible[0] ? 1 : 0) + (vertexVisible[1] ? 1 : 0) + (vertexVisible[2] ? 1 : 0);
                if (visibleCount == 3) {
                    // A fully visible triangle is drawn only while dup stays below 3. dup counts
                    // triangles since the edge from the previous vertex to the newest last had a
                    // visible part, or since the last clipped triangle. A fully hidden triangle
                    // sets dup to 3, so no fully visible triangle is drawn until one of those
                    // resets happens.
                    if (cc.isVisibleWith(prev)) dup = 0; else dup++;
                    if (dup < 3) {
                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                                trianglePoints[1].x, trianglePoints[1].y,
                                trianglePoints[2].x, trianglePoints[2].y);
                        anyVisible = true;
                    }
                } else if (visibleCount == 0) {
                    dup = 3;
                } else if (visibleCount == 1) {
                    // With one vertex in front, the two hidden corners are replaced by the points
                    // where their edges to the visible vertex cross the near plane, which leaves a
                    // smaller triangle.
                    if (vertexVisible[0]) {
                        intersectNearPlane(vertexBuffer[0], vertexBuffer[1], trianglePoints[1]);
                        intersectNearPlane(vertexBuffer[0], vertexBuffer[2], trianglePoints[2]);
                    } else if (vertexVisible[1]) {
                        intersectNearPlane(vertexBuffer[0], vertexBuffer[1], trianglePoints[0]);
                        intersectNearPlane(vertexBuffer[1], vertexBuffer[2], trianglePoints[2]);
                    } else if (vertexVisible[2]) {
                        intersectNearPlane(vertexBuffer[2], vertexBuffer[0], trianglePoints[0]);
                        intersectNearPlane(vertexBuffer[2], vertexBuffer[1], trianglePoints[1]);
                    }
                    g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                            trianglePoints[1].x, trianglePoints[1].y,
                            trianglePoints[2].x, trianglePoints[2].y);
                    anyVisible = true;
                    dup = 0;
                } else if (visibleCount == 2) {
                    // With two vertices in front, the visible part is a quadrilateral drawn as two
                    // triangles. The first puts the crossing toward one visible neighbour into the
                    // hidden slot. The second uses the crossing toward the other neighbour, held
                    // in screenA.
                    if (!vertexVisible[0]) {
                        intersectNearPlane(vertexBuffer[0], vertexBuffer[1], trianglePoints[0]);
                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                                trianglePoints[1].x, trianglePoints[1].y,
                                trianglePoints[2].x, trianglePoints[2].y);
                        // intersectNearPlane writes only screen points, so vertexBuffer still
                        // holds the original hidden vertex for this second crossing.
                        intersectNearPlane(vertexBuffer[0], vertexBuffer[2], screenA);
                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                                screenA.x, screenA.y,
                                trianglePoints[2].x, trianglePoints[2].y);
                    } else if (!vertexVisible[1]) {
                        intersectNearPlane(vertexBuffer[1], vertexBuffer[2], trianglePoints[1]);
                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                                trianglePoints[1].x, trianglePoints[1].y,
                                trianglePoints[2].x, trianglePoints[2].y);
                        intersectNearPlane(vertexBuffer[1], vertexBuffer[0], screenA);
                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                                trianglePoints[1].x, trianglePoints[1].y,
                                screenA.x, screenA.y);
                    } else if (!vertexVisible[2]) {
                        intersectNearPlane(vertexBuffer[2], vertexBuffer[1], trianglePoints[2]);
                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                                trianglePoints[1].x, trianglePoints[1].y,
                                trianglePoints[2].x, trianglePoints[2].y);
                        intersectNearPlane(vertexBuffer[2], vertexBuffer[0], screenA);
                        g.fillTriangle(trianglePoints[0].x, trianglePoints[0].y,
                                screenA.x, screenA.y,
                                trianglePoints[2].x, trianglePoints[2].y);
                    }
                    dup = 0;
                }
            }
            ++idx;
            prev = cc;
        }
        return anyVisible;
    }
}
