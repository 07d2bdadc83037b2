/*
 * Draws one point of the 3D vehicle view, and its mode picks what is drawn: route maneuvers (0,
 * 1), junctions (2), place entries (3), traffic messages (4) or map callouts (5). Both draw
 * methods first project the inherited coordinates through the view and draw nothing when that
 * projection is null or not visible. drawOverlay adds a second layer only for modes 3 and 5.
 */
package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.map.MapCallout;
import se.pridatra.lp.route.RouteManeuver;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Scorer;
import se.pridatra.lp.util.TrafficMessage;

public final class SceneObject
extends Vector3
implements Scorer {
	public GeoPoint location = null;
	public Object target = null;
	public int mode = 0;

	@Override
	public int score(Object target, int mode) {
		// Returns -1 when this object's y exceeds the other's and 1 otherwise, so equal y never
		// yields 0.
		return ((SceneObject) target).y - this.y < 0 ? -1 : 1;
	}

	public SceneObject(int mode, GeoPoint location, Object target) {
		this.mode = mode;
		this.location = location;
		this.target = target;
	}

	public void drawOverlay(Graphics g, Vehicle3dView view, int alt) {
		ClipState v;
		switch (mode) {
		case 3: {
			if ((v = view.projectVisible(this)) == null || !v.isVisible()) break;
			PlaceEntry2 d = (PlaceEntry2) target;
			// Place entries with y of 500 or more get no overlay, matching the cut in drawItem.
			if (this.y >= 500.0f) break;
			d.drawOverlay(g, v);
			break;
		}
		case 5: {
			if ((v = view.projectVisible(this)) == null || !v.isVisible()) break;
			MapCallout d2 = (MapCallout) target;
			d2.drawArrow(g, v.x, v.y);
			break;
		}
		}
	}

	public void drawItem(Graphics g, Vehicle3dView view, int alt) {
		ClipState v = view.projectVisible(this);
		if (v != null && v.isVisible()) {
			switch (mode) {
			case 0: {
				RouteRenderer.drawManeuver(g, v, false, false, -1);
				break;
			}
			case 3: {
				PlaceEntry2 d = (PlaceEntry2) target;
				if (this.y >= 500.0f) break;
				d.drawAt(g, v);
				break;
			}
			case 1: {
				RouteManeuver m = (RouteManeuver) location;
				int f = m.linkIndex;
				// The first flag is false only for the route's last waypoint; for example, with
				// five waypoints, linkIndex 4 gives false. The second flag is true when the index
				// lies before the route offset.
				RouteRenderer.drawManeuver(g, v, f != Lightpilot.navigator.getRoute().getWaypoints().size() - 1, f < Lightpilot.navigator.getRoute().getOffset(), f);
				break;
			}
			case 5: {
				MapCallout d2 = (MapCallout) target;
				// Marks the callout before its label is drawn.
				d2.highlighted = true;
				d2.drawLabel(g, v.x, v.y);
				break;
			}
			case 2: {
				RouteRenderer.drawJunction(g, v);
				break;
			}
			case 4: {
				TrafficMessage tm = (TrafficMessage) target;
				tm.paint(g, v.x, v.y, 3);
			}
			}
		}
	}
}
