/*
 * Represents one traffic message parsed from a binary stream, drawn as a map icon, as a menu row
 * with an optional label bubble, or as a box above a point showing the remaining route distance.
 * Its start and end values are measured against the navigator's route distance and formatted as
 * distances. The type byte selects the icon and the name. The location type selects which of
 * bounds, points or vehicle segments is filled. Rows are ordered through score and count, which
 * compare the index field.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Renderable;

public class TrafficMessage implements Renderable, Scorer, Countable {
    /**
     * Filled lazily by getBounds from points or vehicle segments and never cleared, so later
     * changes to those arrays are not reflected.
     */
    private GeoBounds boundsCache = null;
    /**
     * When present, it adds a label bubble under the icon and raises topHeight. drawLabel reads
     * its flags, start and length fields as border, fill and text colours.
     */
    public Segment segment = null;
    /**
     * Draws the whole bubble in the border colour, then fills it inset by gap on every side, then
     * centres the text horizontally 2*gap below the top. With a 12-pixel font, gap is 2, the
     * height is 16 and the inner fill is w-4 by 12.
     */
    public void drawLabel(Graphics g, int x, int y, FontHelper font) {
        if (segment == null) return;
        int w = getBubbleWidth(font);
        int h = getRowHeight(font);
        int gap = getScale(font);
        int borderCol = segment.flags;
        int shadowCol = segment.start;
        int color = segment.length;
        String label = segment.name;
        int tw = font.getTextWidth(label);
        g.setColor(borderCol);
        g.fillRect(x, y, w, h);
        g.setColor(shadowCol);
        g.fillRect(x + gap, y + gap, w - gap * 2, h - gap * 2);
        g.setColor(color);
        font.drawPlainText(g, label, x + (w - tw) / 2, y + gap * 2);
    }
    public int extentA = 0;
    public TrackSet owner = null;
    public String code = null;
    public boolean flagged = false;
    public boolean highlighted = false;
    public boolean alerted = false;
    public String description = null;
    public String footnote = null;
    /**
     * The 26 pixels cover the 22-pixel icon plus 4 pixels. A segment label adds a small-font row
     * plus 4, so a 10-pixel small font gives 26 + 12 + 4 = 42.
     */
    private int topHeight() {
        return segment != null ? 26 + (getRowHeight(Screen.smallFont) + 4) : 26;
    }
    public long flashStart = 0L;
    /**
     * Shifting binds tighter than the bitwise and, so this tests bit number type of mask. Type 3
     * passes when mask contains 8.
     */
    public boolean matchesMask(int mask) {
        return (1 << type & mask) > 0;
    }
    public int extentB = 0;
    /**
     * Leaves room for one title line and two body lines with 8 pixels of padding, which matches
     * the three text lines paintItem draws.
     */
    private int minHeight() {
        return Screen.titleFont.lineHeight + 4
                + 4 + Screen.bodyFont.lineHeight * 2;
    }
    public boolean routable = false;
    public int index = -1;
    @Override
    public int score(Object item, int mode) {
        // In mode 2 the result is the difference of the two indexes, which orders items by
        // ascending index; every other mode returns 0. The item must be Countable.
        return mode == 2 ? count() - ((Countable) item).count() : 0;
    }
    public RouteSegment segments[] = null;
    @Override
    public void paint(Graphics g, int x, int y, int frame) {
        String icon = typeIconName(type);
        AppUtil.drawIcon(g, x, y, icon, frame);
        if (avoided) AppUtil.drawIcon(g, x, y, "trafficAvoided", frame);
    }
    public GeoPoint points[] = null;
    public char locationType = 'P';
    @Override
    public void paintItem(MenuList menu, Graphics g, boolean sel,
                          int x, int y, int w, int h) {
        // The strip margin is 4 pixels only when the owner has marks. The icon column is at least
        // 24 pixels wide.
        int leftMarginWidth = 0;
        if (owner.hasMarks) leftMarginWidth = 4;
        FontHelper titleFont = Screen.titleFont;
        FontHelper smallFont = Screen.smallFont;
        int headerHeight = Math.max(22, titleFont.lineHeight) + 4;
        int iconWidth = getBubbleWidth(smallFont);
        int iconHeight = getRowHeight(smallFont);
        int iconGap = Math.max(iconWidth, 24);
        int archorX;
        int contentX;
        int labelX;
        int textRight;
        int stripX;
        // Everything left of the text is reserved: margin, 4, icon column, 4. With marks and a
        // 24-pixel icon column this is 36.
        int contentWidth = leftMarginWidth + 4 + iconGap + 4;
        // Right-to-left layouts mirror the same offsets from the right edge. textRight is then the
        // point where text ends, while in left-to-right layouts it is where text starts.
        if (Settings.getLanguage().rightToLeft) {
            archorX = x + w - leftMarginWidth - 4 - iconGap / 2;
            contentX = archorX - iconWidth / 2;
            labelX = archorX - 12;
            textRight = x + w - contentWidth;
            stripX = w + x - leftMarginWidth;
        } else {
            // In the 36-pixel example the icon column is centred at x + 20, the bubble starts half
            // its width left of that, and the icon is drawn 12 to the left.
            archorX = x + leftMarginWidth + 4 + iconGap / 2;
            contentX = archorX - iconWidth / 2;
            labelX = archorX - 12;
            textRight = x + contentWidth;
            stripX = x;
        }
        int textX;
        int textY = y + 4;
        if (owner.hasMarks) {
            // An unknown colour index gives -1, and then no strip is drawn.
            int stripColor = typeColor(colorIndex);
            if (stripColor != -1) {
                g.setColor(stripColor);
                g.fillRect(stripX, y + 1, leftMarginWidth, h - 1);
            }
        }
        // When the icon and label column is taller than the three text lines, the text is moved
        // down by the difference.
        if (topHeight() > minHeight())
            textY += topHeight() - minHeight();
        // getStyle returns 0 in this class, so the else branch supplies the title colour here.
        if (getStyle() == 1) {
            g.setColor(Theme.activePalette[sel ? 78 : 72]);
        } else
            g.setColor(Theme.activePalette[sel ? 73 : 71]);
        String name = toString();
        int bodyWidth = w - contentWidth;
        if (name != null) {
            if (Settings.getLanguage().rightToLeft) {
                textX = textRight - titleFont.getTextWidth(name);
                titleFont.drawPlainText(g, name, textX, textY);
            } else {
                textX = textRight;
                titleFont.drawPlainText(g, name, textX, textY);
            }
        }
        textY += titleFont.lineHeight + 2;
        g.setColor(Theme.activePalette[sel ? 74 : 71]);
        // Only the first line of the truncated origin is shown, so any text after a newline is cut
        // off.
        name = Screen.bodyFont.truncateText(origin, bodyWidth);
        int breakPos = name.indexOf("\n");
        if (breakPos > -1)
            name = name.substring(0, breakPos);
        if (Settings.getLanguage().rightToLeft) {
            textX = textRight - Screen.bodyFont.getTextWidth(name);
            Screen.bodyFont.drawPlainText(g, name, textX, textY);
        } else {
            textX = textRight;
            Screen.bodyFont.drawPlainText(g, name, textX, textY);
        }
        textY += Screen.bodyFont.lineHeight;
        // The third line shows the same start and end range that getTimeRange returns.
        name = Screen.bodyFont.truncateText(getTimeRange(), bodyWidth);
        if (Settings.getLanguage().rightToLeft) {
            textX = textRight - Screen.bodyFont.getTextWidth(name);
            Screen.bodyFont.drawPlainText(g, name, textX, textY);
        } else {
            textX = textRight;
            Screen.bodyFont.drawPlainText(g, name, textX, textY);
        }
        int labelY = 0;
        int iconY;
        // With a label, the bubble sits one gap above the last text line and the icon 26 pixels
        // above the bubble. Without one, the icon is centred in the row height, and drawLabel
        // returns at once, so a labelY of 0 is harmless.
        if (segment != null) {
            labelY = textY - getGap(smallFont);
            iconY = labelY - 4 - 22;
        } else iconY = y + (getHeight() - 22) / 2;
        paint(g, labelX, iconY, 20);
        drawLabel(g, contentX, labelY, smallFont);
    }
    public String origin = null;
    public byte type = 0;
    /**
     * Draws a framed box whose bottom edge is at y, showing the message icon when isLogo is set
     * and the remaining distance to startTime, clamped at 0. It returns the box area. With a null
     * message only the empty frame is drawn.
     */
    public static Rect drawTraffic(Graphics g, int x, int y, int minWidth,
                                  TrafficMessage msg, int padding, boolean isLogo) {
        Navigator n = Lightpilot.navigator;
        int timeLeft = msg != null ? msg.startTime - n.getRouteDistance() : 0;
        String timeStr = msg != null ? AppUtil.formatDistanceFull(timeLeft <= 0 ? 0 : timeLeft, false, true) : null;
        int timeTextWidth = msg != null ? AppUtil.textWidth(timeStr, 1) : 0;
        int timeHeight = AppUtil.getImageHeight(1);
        // With a 16-pixel text image, ikonSize is 22 and cH is 22 + 4 + 24 + 4 + 2 = 56, so the
        // box spans y - 56 to y.
        int ikonSize = Math.max(22, timeHeight);
        timeTextWidth += 8;
        // The box is at least minWidth wide and is widened to fit the time text plus 9 pixels.
        int cW = Math.max(minWidth, timeTextWidth + 1);
        int cH = ikonSize + 4 + 24 + 4 + 2;
        int cY = y - cH;
        int yPos = cY + 4 + 1;
        String bgImg = Theme.useNightPalette ? "/trafficCorner_n.png" : "/trafficCorner.png";
        AppUtil.drawImageFramedBox(g, x, cY, cW, cH, cH / 2, 1,
                140, 142, 142, bgImg);
        if (msg != null) {
            if (isLogo) msg.paint(g, x + (cW - 22) / 2, yPos, 0);
            int textY = yPos + 28;
            AppUtil.drawImageText(g, timeStr, x + 4, textY + (ikonSize - timeHeight) / 2,
                    1, false);
        }
        return new Rect(x, cY, cW, cH);
    }
    /**
     * Gives room for three wide characters, measured with both "888" and "E88", plus two gaps on
     * each side.
     */
    public static int getBubbleWidth(FontHelper font) {
        return Math.max(font.getTextWidth("888"), font.getTextWidth("E88"))
                + getScale(font) * 4;
    }
    /**
     * One text line plus a gap above and below. A 12-pixel font gives 16.
     */
    public static int getRowHeight(FontHelper font) {
        return font.lineHeight + getScale(font) * 2;
    }
    public byte colorIndex = -1;
    /**
     * Fonts taller than 11 pixels get a 2-pixel unit, and smaller ones get 1.
     */
    public static int getScale(FontHelper font) {
        return font.lineHeight > 11 ? 2 : 1;
    }
    /**
     * Only types 1 to 3 have a label here; any other type gives an empty string. The instance
     * method of the same name uses different table entries and covers more types.
     */
    public static String getTypeLabel(int type) {
        String out = "";
        switch (type) {
            case 1:
                out = StringTable.strings[651];
                break;
            case 2:
                out = StringTable.strings[650];
                break;
            case 3:
                out = StringTable.strings[649];
                break;
        }
        return out;
    }
    /**
     * Returns -1 for indexes other than 1 to 3, including the default -1, and paintItem reads that
     * as no strip.
     */
    public static int typeColor(int colorIndex) {
        switch (colorIndex) {
            case 1:
                return Theme.activePalette[86];
            case 2:
                return Theme.activePalette[85];
            case 3:
                return Theme.activePalette[84];
        }
        return -1;
    }
    public String label = null;
    public Image getIcon() {
        return AppUtil.loadImage("/" + typeIconName(type) + ".png");
    }
    public static int getGap(FontHelper font) {
        return getScale(font) * 2;
    }
    /**
     * For 6 seconds after flashStart this alternates by whole seconds: 2.5 s gives second 2, true,
     * and 3.4 s gives second 3, false. After that it stays true.
     */
    public boolean isUrgent() {
        long now = System.currentTimeMillis();
        if (flashStart + 6000 > now) {
            long sec = (now - flashStart) / 1000;
            return sec % 2 == 0;
        } else return true;
    }
    public int id = 0;
    public int endTime = -1;
    public int startTime = -1;
    public static String typeIconName(int type) {
        String out;
        switch (type) {
            case 1:
                out = "trafficRoadWork";
                break;
            case 2:
                out = "trafficAccident";
                break;
            case 3:
                out = "trafficQueue";
                break;
            case 4:
                out = "trafficRoadCondition";
                break;
            case 5:
                out = "trafficAnimal";
                break;
            case 6:
                out = "trafficLight";
                break;
            case 7:
                out = "trafficSpeedControl";
                break;
            case 9:
                out = "trafficQueue";
                break;
            default:
                out = "trafficOther";
                break;
        }
        return out;
    }
    @Override
    public int getStyle() {
        return 0;
    }
    public String destination = null;
    public GeoBounds bounds = null;
    /**
     * The stream holds, in order: id; origin and destination when readNames is set; type; one
     * skipped byte; label; expiry; colour index; code; routable flag; segment name and its data;
     * one skipped byte; the alerts; the start value and extents when readSegments is set; then a
     * location type and its data. Request.bytesRead gets fixed amounts added along the way.
     */
    public TrafficMessage(TrackSet owner, DataInputStream in,
                          StreamStringCodec codec, long baseTime,
                          boolean readNames, boolean readSegments) throws IOException {
        this.owner = owner;
        id = in.readInt();
        if (readNames) {
            origin = codec.readShortString(in);
            destination = codec.readShortString(in);
        }
        type = (byte) in.read();
        in.read();
        label = codec.readByteString(in);
        expiresAt = in.readInt();
        // Zero means no expiry. Otherwise the seconds are scaled on the long field, so no int
        // overflow occurs: 3600 with baseTime B becomes B + 3,600,000 ms.
        if (expiresAt != 0) {
            expiresAt *= 1000;
            expiresAt += baseTime;
        }
        colorIndex = in.readByte();
        code = codec.readByteString(in);
        routable = in.readBoolean();
        String segmentName = codec.readByteString(in);
        if (segmentName != null)
            segment = new Segment(this, segmentName, in);
        in.read();
        int rawAlerts = in.read();
        // Each alert is one byte and one int, read only to be skipped, which adds 5 bytes each.
        for (int n = 0; n < rawAlerts; n++) {
            in.read();
            in.readInt();
            Request.bytesRead += 5;
        }
        if (readSegments) {
            startTime = in.readInt();
            // The stored shorts are in units of 100. With startTime 5000 and a short of 12,
            // endTime is 6200.
            endTime = startTime + in.readShort() * 100;
            extentA = in.readShort() * 100;
            extentB = in.readShort() * 100;
        }
        locationType = (char) in.readByte();
        Request.bytesRead += 12;
        // 'A' stores four ints as bounds, 'P' one point with a level byte, 'L' an unsigned count
        // and that many points, and 'V' vehicle segments followed by optional nodes. Any other
        // letter is logged and leaves bounds, points and segments null.
        switch (locationType) {
            case 'A':
                int minX = in.readInt();
                int minY = in.readInt();
                int maxX = in.readInt();
                int maxY = in.readInt();
                bounds = new GeoBounds(minX, minY, maxX, maxY);
                Request.bytesRead += 16;
                break;
            case 'P':
                // The array is typed GeoPoint but filled with LevelItem objects, which the
                // language allows only because LevelItem is a GeoPoint.
                points = new LevelItem[1];
                int lat = in.readInt();
                int lon = in.readInt();
                byte li = in.readByte();
                points[0] = new LevelItem(lat, lon, li);
                Request.bytesRead += 9;
                break;
            case 'L':
                // read returns 0 to 255, so a line has at most 255 points. At end of stream it
                // returns -1, and the array size becomes negative.
                int count = in.read();
                points = new LevelItem[count];
                for (int n = 0; n < count; n++) {
                    lat = in.readInt();
                    lon = in.readInt();
                    li = in.readByte();
                    points[n] = new LevelItem(lat, lon, li);
                }
                Request.bytesRead += 1 + count * 9;
                break;
            case 'V':
                int segments = in.readShort();
                this.segments = new RouteSegment[segments];
                for (int n = 0; n < segments; n++) {
                    RouteSegment seg = new RouteSegment();
                    this.segments[n] = seg;
                    seg.startIndex = in.readInt();
                    // The end index is a single unsigned byte.
                    seg.endIndex = in.read();
                    int count2 = in.readShort();
                    seg.points = new GeoPoint[count2];
                    // The first point is read even when count2 is 0, so each segment needs at
                    // least one point.
                    lat = in.readInt();
                    lon = in.readInt();
                    seg.points[0] = new GeoPoint(lat, lon);
                    // Following points are stored as deltas
                    for (int i = 1; i < count2; i++) {
                        // Deltas accumulate on the previous point's integer coordinates, so each
                        // point depends on every earlier one in the segment.
                        lat += Route.readVarInt(in);
                        lon += Route.readVarInt(in);
                        seg.points[i] = new GeoPoint(lat, lon);
                    }
                    Request.bytesRead += 2 + count2 * 9;
                }
                // When there are no nodes, points stays null and getAnchorPoint falls back to the
                // first point of the first segment.
                int nodes = in.readShort();
                Request.bytesRead += 2;
                if (nodes > 0) {
                    points = new GeoPoint[nodes];
                    for (int n = 0; n < nodes; n++) {
                        lat = in.readInt();
                        lon = in.readInt();
                        points[n] = new GeoPoint(lat, lon);
                        Request.bytesRead += 8;
                    }
                }
                break;
            default:
                Lightpilot.logError("Wrong location type in TrafficMessage contructor:" + locationType, null);
                break;
        }
    }
    /**
     * Returns null when there is no expiry. Within 2 days it names the time alone for the same
     * weekday, or uses a second template for the next weekday. Otherwise it gives a date, asking
     * for a short form when fewer than 5 days are left.
     */
    public String getDateLabel() {
        if (expiresAt == 0) return null;
        Date expireDate = new Date(expiresAt);
        Calendar cal = Calendar.getInstance();
        if (cal == null) return "";
        cal.setTime(expireDate);
        // Integer division rounds toward zero, so 30 hours ahead gives 1 and a past expiry gives 0
        // or less; both take the near branch.
        int daysLeft = (int) ((expiresAt - System.currentTimeMillis()) / 86400000L);
        if (daysLeft < 2) {
            Calendar today = Calendar.getInstance();
            int currentDay = cal.get(Calendar.DAY_OF_WEEK);
            int todayDay = today.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so Saturday + 1 is 8. The
            // explicit Saturday-to-Sunday test covers that wrap.
            if (todayDay == currentDay)
                return AppUtil.formatTemplate(637,
                        AppUtil.formatTime(cal));
            else if (todayDay + 1 == currentDay || todayDay == Calendar.SATURDAY && currentDay == Calendar.SUNDAY)
                return AppUtil.formatTemplate(638,
                        AppUtil.formatTime(cal));
        }
        return AppUtil.formatTemplate(637,
                AppUtil.formatDate(cal, daysLeft < 5));
    }
    @Override
    public boolean isSelectable() {
        return false;
    }
    @Override
    public String toString() {
        // paintItem draws this as the row title, falling back to the type name when the stream
        // gave no label.
        return label != null ? label : getTypeLabel();
    }
    @Override
    public boolean equals(Object o) {
        // Two messages are equal when their ids match, whatever their other fields hold.
        return (o instanceof TrafficMessage) ? ((TrafficMessage) o).id == id : false;
    }
    @Override
    public String getLabel() {
        return null;
    }
    @Override
    public int getWidth() {
        return 2;
    }
    @Override
    public int getHeight() {
        // paintItem uses this to centre the icon vertically when there is no label.
        return Math.max(minHeight(), topHeight());
    }
    public boolean isExpired() {
        // An expiry of 0 never expires.
        return expiresAt != 0 && expiresAt <= System.currentTimeMillis();
    }
    public boolean isVehicleType() {
        return locationType == 'V';
    }
    /**
     * For 6 seconds after flashStart this returns the millisecond within the current second,
     * mapped to 1 to 1000 so that it is never 0: 2350 ms gives 350 and 2000 ms gives 1000.
     * Afterwards it returns 0.
     */
    public long getTimeMillis() {
        long now = System.currentTimeMillis();
        long offset = 0;
        if (flashStart + 6000 > now) {
            offset = (now - flashStart) % 1000;
            if (offset < 1) offset += 1000;
        }
        return offset;
    }
    public boolean isAreaType() {
        return locationType == 'A';
    }
    public GeoPoint getAnchorPoint() {
        // Area messages fill only bounds, so points is null for them; getDescription skips area
        // messages before calling this.
        return isVehicleType() ? segments[0].points[0] : points[0];
    }
    public long expiresAt = 0L;
    /**
     * ListEntry.getText puts a prefix before this text only when it is non-empty.
     */
    public String getDescription() {
        String result = "";
        if (startTime >= 0) {
            // Timed messages describe their time window; untimed ones give the distance from the
            // GPS position, or an empty string without a fix or for area messages.
            return getTimeRange();
        } else {
            if (Lightpilot.gpsTracker.hasFix() && !isAreaType()) {
                GeoPoint t = getAnchorPoint();
                int dist = t.distanceToPoint(Lightpilot.gpsTracker.currentPosition);
                result = AppUtil.formatDistanceUnit(dist, false);
            }
        }
        return result;
    }
    @Override
    public int count() {
        // Returns the index, which defaults to -1, and score subtracts these values.
        return index;
    }
    /**
     * Types 1 to 7 and 9 each have their own entry, and every other type, including 8, takes the
     * default.
     */
    public String getTypeLabel() {
        String out;
        switch (type) {
            case 1:
                out = StringTable.strings[628];
                break;
            case 2:
                out = StringTable.strings[629];
                break;
            case 3:
                out = StringTable.strings[630];
                break;
            case 4:
                out = StringTable.strings[631];
                break;
            case 5:
                out = StringTable.strings[632];
                break;
            case 6:
                out = StringTable.strings[633];
                break;
            case 7:
                out = StringTable.strings[634];
                break;
            case 9:
                out = StringTable.strings[635];
                break;
            default:
                out = StringTable.strings[636];
                break;
        }
        return out;
    }
    @Override
    public String getTitle() {
        return getTimeRange();
    }
    public String getCode() {
        return code;
    }
    public boolean avoided = false;
    /**
     * The start and end values are compared with the navigator's route distance. Once the end is
     * passed, or when the fields were not read and stay -1, the result is "-". With start 5000,
     * end 6200 and route distance 4000, it formats 1000 and 2200, joined by " - " unless both
     * format to the same text.
     */
    public String getTimeRange() {
        Navigator n = Lightpilot.navigator;
        if (!n.hasValidPosition()) return "-";
        int offset = n.getRouteDistance();
        int distance = startTime - offset;
        int etaSeconds = endTime - offset;
        String result = "-";
        if (etaSeconds > 0) {
            result = AppUtil.formatDistanceFull(distance < 0 ? 0 : distance, false, true);
            if (startTime != endTime) {
                String eta = AppUtil.formatDistanceFull(etaSeconds, false, true);
                if (!eta.equals(result)) result += " - " + eta;
            }
        }
        return result;
    }
    /**
     * Streamed area bounds come first. Otherwise a box is grown over every vehicle-segment point,
     * or over every point, and cached.
     */
    public GeoBounds getBounds() {
        if (bounds != null) return bounds;
        if (boundsCache != null) return boundsCache;
        GeoBounds area = new GeoBounds();
        int n;
        if (isVehicleType()) {
            for (n = 0; n < segments.length; n++) {
                GeoPoint[] segPoints = segments[n].points;
                for (int i = 0; i < segPoints.length; i++)
                    area.includePoint(segPoints[i]);
            }
        } else {
            for (n = 0; n < points.length; n++)
                area.includePoint(points[n]);
        }
        boundsCache = area;
        return boundsCache;
    }
}
