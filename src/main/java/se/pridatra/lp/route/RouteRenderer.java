package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.StreamStringCodec;

/**
 * A stop where the driver has to act: every stop type but 52. The type is the event class (4 turn,
 * 8 bear, 12 exit the motorway, 16 keep, 20/24 bear/keep to an exit, 28 U-turn, 32 roundabout,
 * 36 lane, 40/48 start, 44 destination, 56 ferry). Also draws the route pictograms and the
 * waypoint and junction markers.
 *
 * After the common stop record such a stop carries: byte side (1 left, 2 right, 0 none), byte
 * exitNumber (roundabout exit or lane, from 1), byte exitCount (lanes), byte flags (1 motorway,
 * 2 spoken, 4 spoken even right after the distance prompt), ubyte n, then n junction outlines,
 * each a short point count followed by a RouteGeometry starting at the stop.
 */
public class RouteRenderer extends RouteManeuver {
	public int exitNumber = 0;
	public int exitCount = 0;
	/**
	 * RouteGeometry outlines of the junction in degrees, or null.
	 */
	public Vector geometry = null;
	
	private int type = 52;
	private int side = 0;
	private int flags = 0;
	
	private static RouteRenderer streetPictogram = null;
	
	RouteRenderer(int lat, int lon, String street, int turn, int weight, int exit, String[] signs, int stop,
		int junctionIndex, int linkStart, PlaceEntry2 junction, int type, StreamStringCodec codec,
		DataInputStream in) throws IOException
	{
		super(lat, lon, street, turn, weight, exit, signs, stop, junctionIndex, linkStart, junction);
		
		this.type = type;
		side = in.readByte();
		exitNumber = in.readByte();
		exitCount = in.readByte();
		flags = in.readByte();
		
		int count = in.read();
		if (count < 0) {
			throw new IOException("Invalid junction outline count");
		}
		if (count > 0) {
			geometry = new Vector();
			for (int i = 0; i < count; i++) {
				geometry.addElement(new RouteGeometry(lat, lon, in.readShort(), in));
			}
		}
		
		Request.bytesRead += 5;
	}
	
	private RouteRenderer() {
		super(0, 0, "", 0, 0, 0, null, 0, 0, 0, null);
	}
	
	/**
	 * The plain "continue on a new street" pictogram of the itinerary list.
	 */
	public static RouteRenderer getStreetPictogram() {
		if (streetPictogram == null) {
			streetPictogram = new RouteRenderer();
		}
		return streetPictogram;
	}
	
	public int getEventClass() {
		return type;
	}
	
	/**
	 * 2 is right, 1 left, 0 neither.
	 */
	public int getSide() {
		return side;
	}
	
	public boolean isMotorway() {
		return (flags & 1) != 0;
	}
	
	/**
	 * True when the stop is announced at all.
	 */
	public boolean isRoutable() {
		return (flags & 2) != 0;
	}
	
	/**
	 * True when the stop is announced again on arrival even after its distance prompt.
	 */
	public boolean isPriority() {
		return (flags & 4) != 0;
	}
	
	/**
	 * Strings 304-321 are the actions by event class and side; 324 joins an action and a street.
	 */
	public String getInstruction() {
		boolean right = side == 2;
		int index;
		String arg = Integer.toString(exitNumber);
		switch (type) {
			case 4:		index = right ? 305 : 304; break;
			case 8:		index = right ? 307 : 306; break;
			case 12:	index = 308; break;
			case 16:	index = right ? 310 : 309; break;
			case 20:	index = right ? 312 : 311; break;
			case 24:	index = right ? 314 : 313; break;
			case 28:	index = 315; break;
			case 32:	index = 316; break;
			case 36:	index = right ? 318 : 317; break;
			case 44:	index = 319; arg = waypoint != null ? waypoint.getName() : text; break;
			case 56:	index = 320; break;
			default:	index = 321; break;
		}
		String action = AppUtil.formatTemplate(index, arg);
		if (type == 44 || text == null || text.length() == 0) {
			return action;
		}
		return AppUtil.formatTemplate(324, action, text);
	}
	
	/**
	 * The distance on to the next junction, as the itinerary's start entry words it, or null for
	 * the last one.
	 */
	public String getDetail(Route route) {
		int next = sequence + 1;
		if (next >= route.getJunctionCount()) {
			return null;
		}
		String length = AppUtil.formatDistance(route.getJunction(next).distance - distance);
		return AppUtil.formatTemplate(route.isRoundTrip() ? 328 : 326, length) + ".";
	}
	
	/**
	 * Turn angle of the outgoing leg in degrees, negative to the left.
	 */
	private int getAngle() {
		int angle;
		switch (type) {
			case 4:		angle = 90; break;
			case 8:
			case 12:
			case 20:	angle = 45; break;
			case 16:
			case 24:
			case 36:	angle = 20; break;
			default:	angle = 0; break;
		}
		return side == 2 ? angle : side == 1 ? -angle : 0;
	}
	
	/**
	 * Draws the pictogram in a box of 40 (large) or 24 pixels whose left edge is x and whose middle
	 * is y. Background is the colour under it, used to cut the strokes apart.
	 */
	public void drawPictogram(Graphics g, int x, int y, boolean large, int background) {
		int size = large ? 40 : 24;
		int cx = x + size / 2;
		int top = y - size / 2;
		int base = top + size - size / 10;
		int knot = top + size * 9 / 20;
		int leg = size * 7 / 20;
		int fg = Theme.activePalette[128];
		
		g.setColor(fg);
		switch (type) {
			case 28: {
				// U-turn: up, over the top and back down on the left
				int r = size / 6;
				drawStroke(g, cx + r, base, cx + r, knot);
				g.drawArc(cx - r, knot - r, 2 * r, 2 * r, 0, 180);
				g.drawArc(cx - r - 1, knot - r - 1, 2 * r + 2, 2 * r + 2, 0, 180);
				drawArrow(g, cx - r, knot, cx - r, knot + leg, size);
				break;
			}
			case 32: {
				// Roundabout: ring with the exit leg; exit 1 leaves to the right, 2 straight on
				int r = size / 6;
				int cy = knot;
				drawStroke(g, cx, base, cx, cy + r);
				g.fillArc(cx - r - 2, cy - r - 2, 2 * r + 4, 2 * r + 4, 0, 360);
				g.setColor(background);
				g.fillArc(cx - r + 1, cy - r + 1, 2 * r - 2, 2 * r - 2, 0, 360);
				g.setColor(fg);
				int angle = 180 - 90 * Math.max(1, exitNumber);
				int sx = cx + (int) (AppUtil.sinDeg(angle) * (r + 2));
				int sy = cy - (int) (AppUtil.cosDeg(angle) * (r + 2));
				drawArrow(g, sx, sy, cx + (int) (AppUtil.sinDeg(angle) * leg),
					cy - (int) (AppUtil.cosDeg(angle) * leg), size);
				break;
			}
			case 44: {
				// Destination: a chequered flag
				int w = size * 2 / 5;
				int h = size / 4;
				drawStroke(g, cx - w / 2, base, cx - w / 2, top + size / 10);
				for (int i = 0; i < 4; i++) {
					g.setColor(((i + i / 2) & 1) == 0 ? fg : background);
					g.fillRect(cx - w / 2 + 1 + (i & 1) * w / 2, top + size / 10 + (i / 2) * h / 2, w / 2, h / 2);
				}
				g.setColor(fg);
				g.drawRect(cx - w / 2 + 1, top + size / 10, w, h);
				break;
			}
			default: {
				int angle = getAngle();
				drawStroke(g, cx, base, cx, knot);
				drawArrow(g, cx, knot, cx + (int) (AppUtil.sinDeg(angle) * leg),
					knot - (int) (AppUtil.cosDeg(angle) * leg), size);
				if (type == 40 || type == 48) {
					g.fillArc(cx - 3, base - 3, 7, 7, 0, 360);
				}
				else if (type == 56) {
					g.drawArc(cx - size / 3, base - 4, size / 3, 6, 0, 180);
					g.drawArc(cx, base - 4, size / 3, 6, 180, 180);
				}
				break;
			}
		}
	}
	
	private static void drawStroke(Graphics g, int x1, int y1, int x2, int y2) {
		for (int d = -1; d <= 1; d++) {
			g.drawLine(x1 + d, y1, x2 + d, y2);
			g.drawLine(x1, y1 + d, x2, y2 + d);
		}
	}
	
	/**
	 * A stroke from (x1, y1) to (x2, y2) ending in a head.
	 */
	private static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int size) {
		drawStroke(g, x1, y1, x2, y2);
		int dx = x2 - x1;
		int dy = y2 - y1;
		int len = Math.max(1, Math.abs(dx) + Math.abs(dy));
		int h = size / 6;
		// Unit direction scaled to the head size, and its normal
		int ux = dx * h / len;
		int uy = dy * h / len;
		g.fillTriangle(x2 + ux, y2 + uy, x2 - uy, y2 + ux, x2 + uy, y2 - ux);
	}
	
	/**
	 * Width of the guidance column for the label: the pictogram, the label and never narrower than
	 * it was (offset), so the column does not jump while a distance counts down.
	 */
	public static int measureRouteLabel(String label, int offset) {
		int width = 40 + 8;
		if (label != null) {
			width = Math.max(width, Screen.smallFont.getTextWidth(label) + 8);
		}
		return Math.max(width, offset);
	}
	
	/**
	 * Height of a small row, the "then" maneuver.
	 */
	public static int getLineHeight() {
		return 24 + 8;
	}
	
	/**
	 * Draws the guidance column at (x, y): this maneuver's pictogram and the label under it. Returns
	 * the column width to keep for the next frame and the height used.
	 */
	public int[] drawRouteItems(Graphics g, int x, int y, int w, boolean small, String label, int offset) {
		int size = small ? 24 : 40;
		int width = measureRouteLabel(label, offset);
		int height = drawColumn(g, x, y, width, size, label);
		drawPictogram(g, x + (width - size) / 2, y + 4 + size / 2, !small, Theme.activePalette[224]);
		return new int[] {width, height};
	}
	
	/**
	 * Draws the guidance column with an arrow turned by element degrees from straight ahead
	 * (positive to the right) and the label under it.
	 */
	public static void drawRouteLabel(Graphics g, int x, int y, int w, int element, String label, int offset) {
		int width = measureRouteLabel(label, offset);
		drawColumn(g, x, y, width, 40, label);
		
		int cx = x + width / 2;
		int cy = y + 4 + 20;
		g.setColor(Theme.activePalette[128]);
		drawArrow(g, cx - (int) (AppUtil.sinDeg(element) * 14), cy + (int) (AppUtil.cosDeg(element) * 14),
			cx + (int) (AppUtil.sinDeg(element) * 14), cy - (int) (AppUtil.cosDeg(element) * 14), 40);
	}
	
	/**
	 * The background of a guidance column width wide at (x, y) with room for a symbol of size
	 * pixels, and the label under the symbol. Returns the height.
	 */
	private static int drawColumn(Graphics g, int x, int y, int width, int size, String label) {
		int height = size + 8;
		if (label != null) {
			height += Screen.smallFont.lineHeight + 2;
		}
		
		g.setColor(Theme.activePalette[224]);
		g.fillRect(x, y, width, height);
		if (label != null) {
			g.setColor(Theme.activePalette[223]);
			Screen.smallFont.drawText(g, label, x + width / 2, y + size + 6);
		}
		return height;
	}
	
	/**
	 * Waypoint flag on the map at the projected point: numbered by index (from 0), chequered for the
	 * destination (notLast false), grey once passed.
	 */
	public static void drawManeuver(Graphics g, ClipState point, boolean notLast, boolean passed, int index) {
		int x = point.x;
		int y = point.y;
		int h = Screen.smallFont.lineHeight + 2;
		int top = y - 12 - h;
		
		g.setColor(Theme.activePalette[3]);
		g.drawLine(x, y, x, top);
		g.drawLine(x + 1, y, x + 1, top);
		
		if (notLast) {
			String number = Integer.toString(index + 1);
			int w = Math.max(12, Screen.smallFont.getTextWidth(number) + 4);
			g.setColor(Theme.activePalette[passed ? 62 : 127]);
			g.fillRect(x + 2, top, w, h);
			g.setColor(Theme.activePalette[3]);
			g.drawRect(x + 2, top, w, h);
			Screen.smallFont.drawText(g, number, x + 2 + w / 2, top + 1);
		}
		else {
			int cell = h / 2;
			for (int i = 0; i < 6; i++) {
				g.setColor(((i % 3 + i / 3) & 1) == 0 ? Theme.activePalette[3] : Theme.activePalette[passed ? 62 : 127]);
				g.fillRect(x + 2 + (i % 3) * cell, top + (i / 3) * cell, cell, cell);
			}
		}
	}
	
	/**
	 * Marker of a junction that has no waypoint.
	 */
	public static void drawJunction(Graphics g, ClipState point) {
		g.setColor(Theme.activePalette[127]);
		g.fillArc(point.x - 3, point.y - 3, 7, 7, 0, 360);
		g.setColor(Theme.activePalette[3]);
		g.drawArc(point.x - 3, point.y - 3, 7, 7, 0, 360);
	}
	
	/**
	 * A 22 pixel waypoint badge placed at (x, y) by a Graphics anchor: the number index + 1, filled
	 * when marked (visited or scheduled), with a tail when the route goes on (arrow).
	 */
	public static void drawWaypoint(Graphics g, int x, int y, boolean arrow, boolean marked, int index, int anchor) {
		int left = (anchor & Graphics.HCENTER) != 0 ? x - 11 : (anchor & Graphics.RIGHT) != 0 ? x - 22 : x;
		int top = (anchor & Graphics.VCENTER) != 0 ? y - 11 : (anchor & Graphics.BOTTOM) != 0 ? y - 22 : y;
		
		if (arrow) {
			g.setColor(Theme.activePalette[3]);
			g.fillTriangle(left + 7, top + 17, left + 15, top + 17, left + 11, top + 22);
		}
		g.setColor(Theme.activePalette[marked ? 39 : 127]);
		g.fillArc(left + 2, top, 18, 18, 0, 360);
		g.setColor(Theme.activePalette[3]);
		g.drawArc(left + 2, top, 18, 18, 0, 360);
		Screen.smallFont.drawText(g, Integer.toString(index + 1), left + 11, top + 9 - Screen.smallFont.lineHeight / 2);
	}
}
