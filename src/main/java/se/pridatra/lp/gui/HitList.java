package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TransportDeparture;

/**
 * Candidates collected around a map position, keeping track of the nearest one.
 */
public class HitList extends Vector {
    /** Selected route, if any */
    RouteRenderer route;

    /** Selected area, if any */
    TransportDeparture nearestArea;

    /** Location of the nearest candidate */
    GeoPoint nearestPoint;

    /** Offset subtracted from the projected position of the nearest candidate */
    int nearestIndex;

    /**
     * Starts at the largest float so the first candidate always becomes the nearest; only a
     * strictly smaller distance replaces it, so ties keep the earlier one.
     */
    private float nearestDistance = Float.MAX_VALUE;

    /** Test whether this point is nearer than the current nearest. */
    private void considerCandidate(GeoPoint point, int icon, float distance){
        if (distance < this.nearestDistance) {
            this.nearestPoint = point;
            this.nearestIndex = icon;
            this.nearestDistance = distance;
        }
    }

    /** Create a result object for the current candidates. */
    public RoutePopup createOverlay(TiledMapFrame map, ClipState clip){
        // A route wins over an area, which wins over listed candidates; with none of them the
        // result is null.
        RoutePopup result;
        if (this.route != null) {
            map.computeViewRect(this.route, clip);
            result = new RoutePopup(this.route, clip.x, clip.y);
        } else if (this.nearestArea != null) {
            map.computeViewRect(this.nearestArea.location, clip);
            result = new RoutePopup(this.nearestArea, clip.x, clip.y);
        } else if (this.size() > 0){
            map.computeViewRect(this.nearestPoint, clip);
            // Anchors store 0 here, so their popup sits at the projected point itself.
            clip.y -= this.nearestIndex;
            result = new RoutePopup(this, map.canSelect(), clip.x, clip.y);
        } else {
            result = null;
        }
        return result;
    }

    public void setRoute(RouteRenderer renderer){
        this.route = renderer;
    }

    public void addHitAt(TrafficMessage message, GeoPoint location, int distance){
        this.addElement(message);
        // The int distance is widened to float for the comparison.
        this.considerCandidate(location, 0, distance);
        message.index = distance;
    }

    public void addHit(PlaceEntry2 place, int distance){
        this.addElement(place);
        this.considerCandidate(place.location, place.getIconIndex(), distance);
        place.rank = distance;
    }

    public boolean hasSelection(){
        return this.size() > 0 || this.route != null || this.nearestArea != null;
    }

    public void sort(){
        AppUtil.sortByComparator(this, 2);
    }
}
