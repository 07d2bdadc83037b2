/*
 * Represents one waypoint row in the route editor's menu list. The constructor looks in the
 * navigator state for a visit time or a scheduled time for the waypoint. paint draws the waypoint
 * marker with its index, and getTitle shows either that time or a distance. getStyle and
 * loadVisitTime both treat indexes at or beyond the state count as outside the remaining route.
 */
package se.pridatra.lp.gui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Renderable;

class WaypointListItem implements Renderable {

    private final RouteEditorScreen owner;
    private PlaceEntry2 waypoint;
    /**
     * Both are -1 until a caller sets them; getTitle uses the stored distance only once both have
     * been set.
     */
    public int distance;
    public int speed;
    public int waypointIndex;
    private boolean arrowHidden;
    private boolean distanceMode;
    private boolean noFlagOverlay;
    private Calendar visitTime;
    private boolean scheduledVisit;
    private boolean visitedToday;
    private boolean inactive;

    /**
     * Every field is first reset to a default and then overwritten; loadVisitTime runs last
     * because it needs the waypoint and its index.
     */
    private WaypointListItem(RouteEditorScreen owner, PlaceEntry2 waypoint, int index,
                             boolean hidden, boolean noFlag, boolean inactive) {
        this.owner = owner;
        this.waypoint = null;
        this.distance = -1;
        this.speed = -1;
        this.waypointIndex = -1;
        this.arrowHidden = false;
        this.distanceMode = true;
        this.noFlagOverlay = true;
        this.visitTime = null;
        this.scheduledVisit = false;
        this.visitedToday = false;
        this.inactive = false;
        this.waypoint = waypoint;
        this.waypointIndex = index;
        this.arrowHidden = hidden;
        this.noFlagOverlay = noFlag;
        this.inactive = inactive;
        loadVisitTime();
    }

    /**
     * The marker argument is not used.
     */
    WaypointListItem(RouteEditorScreen owner, PlaceEntry2 waypoint, int index,
                     boolean hidden, boolean noFlag, boolean inactive, MarkerClass marker) {
        this(owner, waypoint, index, hidden, noFlag, inactive);
    }

    static boolean isVisitedToday(WaypointListItem item) {
        return item.visitedToday;
    }

    static boolean isScheduledVisit(WaypointListItem item) {
        return item.scheduledVisit;
    }

    static PlaceEntry2 getWaypoint(WaypointListItem item) {
        return item.waypoint;
    }

    // Looks up whether a not yet passed waypoint has a visit or a scheduled time
    private void loadVisitTime() {
        // Only indexes below the state count are looked up. A visit time wins over a scheduled
        // time, and both are stored as Long millisecond values.
        if (waypointIndex < Lightpilot.navigator.getState().getCount()) {
            if (Lightpilot.navigator.getState().visitTimes.containsKey(waypoint)) {
                visitTime = Calendar.getInstance();
                visitTime.setTime(new Date(((Long) Lightpilot.navigator.getState().visitTimes.get(waypoint)).longValue()));
                visitedToday = true;
            } else if (Lightpilot.navigator.getState().scheduledTimes.containsKey(waypoint)) {
                visitTime = Calendar.getInstance();
                visitTime.setTime(new Date(((Long) Lightpilot.navigator.getState().scheduledTimes.get(waypoint)).longValue()));
                scheduledVisit = true;
            }
        }
    }

    @Override
    public void paint(Graphics g, int x, int y, int w) {
        // The marker gets an arrow unless the row hides it, and is flagged when the waypoint has a
        // visit or a scheduled time.
        RouteRenderer.drawWaypoint(g, x, y, !arrowHidden, visitedToday || scheduledVisit, waypointIndex, w);
        if (!noFlagOverlay)
            AppUtil.drawIcon(g, x, y, "newFlagOverlay_22x22", w);
    }

    public void attachTrack(Address address) {
        // Details are filled only once; the name is replaced only while it is still the default
        // string 33.
        if (waypoint.details == null && address != null) {
            waypoint.details = address;
            if (StringTable.strings[33].equals(waypoint.getName()))
                waypoint.setName(address.getFullName());
        }
    }

    @Override
    public void paintItem(MenuList list, Graphics g, boolean selected, int x, int y, int w, int h) {
        list.paintItem(this, g, selected, true, x, y, w, h);
    }

    public void setDistanceMode(boolean distanceMode) {
        this.distanceMode = distanceMode;
    }

    @Override
    public boolean isSelectable() {
        return waypoint.isSelectable();
    }

    @Override
    public int getWidth() {
        // The width is 0; the row uses the width passed to paint.
        return 0;
    }

    @Override
    public int getHeight() {
        return MenuList.preferredHeight(true);
    }

    // Display visited and scheduled
    @Override
    public String getTitle() {
        String s;
        if (visitedToday) {
            s = AppUtil.formatTemplate(499, AppUtil.formatTime(visitTime));
        } else if (scheduledVisit) {
            s = AppUtil.formatTemplate(500, AppUtil.formatTime(visitTime));
        } else {
            s = new StringBuffer().append(StringTable.strings[19]).append(": ").toString();
            // With distance mode on and the row active, this shows the navigator's live distance
            // to the index as an absolute value. Otherwise, when distance and speed are both set,
            // it shows the stored distance followed by a space, and if not it shows "...".
            s = distanceMode && !inactive ? new StringBuffer().append(s).append(AppUtil.formatDistanceUnit(Math.abs(Lightpilot.navigator.distanceToIndex(waypointIndex)), false)).toString() : distance != -1 && speed != -1 ? new StringBuffer().append(s).append(AppUtil.formatDistanceUnit(distance, false)).append(" ").toString() : new StringBuffer().append(s).append("...").toString();
        }
        return s;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public int getStyle() {
        // Returns style 0 at or beyond the state count and 2 below it, the same bound that
        // loadVisitTime uses.
        return waypointIndex >= Lightpilot.navigator.getState().getCount() ? 0 : 2;
    }

    @Override
    public String toString() {
        return waypoint.toString();
    }


}
