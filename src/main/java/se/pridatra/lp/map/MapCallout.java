/*
 * Draws a map point's text as a box above the point with a pointer down to it. Both methods
 * compute the same box from the body font. With alignment 0 the box starts just left of the point,
 * with 1 it ends just right of it, and any other value centres it.
 */
package se.pridatra.lp.map;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.GeoPoint;

/** Text description for a map location */
public class MapCallout
extends GeoPoint {
	public boolean highlighted = false;
	public byte alignment;
	public String text;

	public MapCallout(int latitude, int longitude, byte alignment, String text) {
		super(latitude, longitude);
		this.alignment = alignment;
		this.text = text;
	}

	public void drawArrow(Graphics g, int px, int py) {
		FontHelper f = Screen.bodyFont;
		int width = f.getTextWidth(text);
		int h = f.lineHeight;
		int dy = 2;

		int width2 = width + 4 - 1;
		int dy2 = h + 2;
		// Example: text width 40 gives width2 43; with px 100 this yields sx 79 when centred, 96
		// for alignment 0 and 61 for alignment 1.
		int sx = px - width2 / 2;
		int sy = py - dy2 - 2 * 2;

		if (alignment == 0) {
			sx = px - 2 * 2;
		} else if (alignment == 1) {
			sx = px - width2 + 4;
		}

		int bh = dy2 + 4;
		// Integer division makes hypoHeight 2 and hypoHeight2 1.
		int hypoLen = bh * 6 / 10;
		int hypoHeight = 6 * 4 / 10;
		int hypoLen2 = bh * 3 / 10;
		int hypoHeight2 = 3 * 4 / 10;
		int dy3 = hypoLen + sy;
		int dy4 = dy2 + sy + hypoHeight;
		int dx3 = sx + width2 + hypoLen2;
		int dx4 = sx + hypoHeight2;

		g.setColor(7829367);
		g.fillTriangle(dx4, dy4, dx3, dy3, sx + hypoLen2, dy3);
		g.fillTriangle(dx4, dy4, dx3, dy3, sx + width2 + hypoHeight2, dy4);

		g.fillTriangle(px, py, px, dy4, px + dy + hypoHeight2, dy4);

	}

	public void drawLabel(Graphics g, int px, int py) {
		FontHelper f = Screen.bodyFont;
		int width = f.getTextWidth(text);
		int h = f.lineHeight;
		int dy = 2;
		int dx = 2 * 2;
		int boxWidth = width + 4 - 1;
		int height2 = h + dy;
		int sx = px - boxWidth / 2;
		// The box sits wholly above the point, leaving room for the 4-pixel pointer below it.
		int sy = py - height2 - dx;

		if (alignment == 0) {
			sx = px - 2 * 2;
		} else if (alignment == 1) {
			sx = px - boxWidth + 4;
		}

		g.setColor(Theme.activePalette[193]);
		g.fillRect(sx + 1, sy, boxWidth - 1, height2);

		g.setColor(Theme.activePalette[194]);
		g.drawLine(sx + 1, sy, sx + boxWidth - 1, sy);
		g.drawLine(sx, sy + 1, sx, sy + height2 - 1);
		g.drawLine(sx + boxWidth, sy + 1, sx + boxWidth, sy + height2 - 1);
		// The bottom edge stops at px - 3 so the pointer, which spans px - 2 to px + 2, breaks the
		// outline.
		g.drawLine(sx + 1, sy + height2, px - dy - 1, sy + height2);

		// bottom edge continues on the other side of the pointer
		int sx2 = px + dy + 1;
		g.drawLine(sx2, sy + height2, boxWidth + sx - 1, height2 + sy);

		g.setColor(Theme.activePalette[192]);
		f.drawPlainText(g, text, sx + dy, sy + dy + 1);

		g.setColor(Theme.activePalette[193]);
		// The pointer is filled in the box colour and outlined on its two slanted sides only, so
		// it joins the box seamlessly.
		g.fillTriangle(px, py, px + dy, py - dx, px - dy, py - dx);
		g.setColor(Theme.activePalette[194]);
		g.drawLine(px, py, px + dy, py - dx);
		g.drawLine(px, py, px - dy, py - dx);

	}
}
