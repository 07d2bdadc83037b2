/*
 * Lays out and paints one row of the route list built by Route: an optional distance title,
 * optional road signs, wrapped instruction text, an optional detail line and, when a RouteRenderer
 * is given, a framed 40-pixel pictogram at the left. The constructor computes height from the same
 * spacing paint uses, and Route sums these heights into row offsets for scrolling, so both must
 * change together.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.gui.TruncatedLabel;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;

class RouteEntry {
	private final Route route;
	public String title = null;
	public TextPanel text = null;
	public String detail = null;
	public int index = -1;
	public RouteRenderer waypoint = null;
	public TruncatedLabel signs = null;
	public int height = 0;
	public int offset = 0;
	public int padding = 6;
	
	public RouteEntry(Route route, String title, String text, String detail, RouteRenderer walker, String[] signs, int index) {
		this.route = route;
		// Text width is the list width minus 4 on each side and the scrollbar, and minus another
		// 56 (two paddings, the 40 pictogram and 4) when a pictogram is shown.
		int width = Route.getCachedKey(this.route) - (4 * 2) - Screen.scrollbarWidth;
		width -= walker == null ? 0 : (padding * 2) + 40 + 4;
		
		this.title = title;
		this.text = new TextPanel(text, Screen.bodyFont, width);
		this.detail = detail;
		this.index = index;
		this.waypoint = walker;
		
		height = 0;
		
		if (title != null) {
			height += Screen.titleFont.lineHeight + 4;
		}
		else {
			height += 4;
		}
		
		if (signs != null) {
			this.signs = new TruncatedLabel();
			this.signs.setTexts(signs, width, 2);
			height += this.signs.height + 4;
		}
		
		height += this.text.computeHeight() + 4;
		
		if (detail != null) {
			height += Screen.bodyFont.lineHeight + 4;
		}
		
		height -= 4;
		
		if (walker != null) {
			// A pictogram row is at least 52 before margins: text 30 with no title, signs or
			// detail gives 34, raised to 52, then 61 after the 9 for margins and separator.
			height = Math.max((padding * 2) + 40, height);
		}
		
		height += (4 * 2) + 1;
	}
	
	public void paint(Graphics g, int y, boolean selected, boolean edge) {
		int x = 4;
		x += waypoint == null ? 0 : (padding * 2) + 40 + 4;
		
		int fg = Theme.activePalette[selected ? 47 : 3];
		
		g.setColor(fg);
		
		if (selected) {
			AppUtil.drawPaletteBox(g, 0, y, Route.getCachedKey(route), height,
				44, 45);
			g.setColor(fg);
		}
		
		int top = y;
		y += 4;
		
		if (waypoint != null) {
			AppUtil.drawCornerFrame(g, 4, y, (padding * 2) + 40, 40 + (padding * 2),
				1, 128,
				127, "/smallPictogramCorner.png");
			waypoint.drawPictogram(g, 4 + padding, y + 40 / 2 + padding, true, Theme.activePalette[127]);
			g.setColor(fg);
		}
		
		if (title != null) {
			Screen.titleFont.drawPlainText(g, title, x, y);
			y += Screen.titleFont.lineHeight + 4;
		}
		else {
			y += 4;
		}
		
		if (signs != null) {
			signs.paint(g, x + signs.width / 2, y - 2);
			y += signs.height + 4;
			g.setColor(fg);
		}
		
		int drawHeight = text.drawItems(g, x, y);
		y += drawHeight + 4;
		
		if (detail != null) {
			Screen.bodyFont.drawPlainText(g, detail, x, y);
			y += Screen.bodyFont.lineHeight + 4;
		}
		
		if (waypoint != null) {
			// Matches the constructor's minimum so the separator lands at the row's bottom.
			y = Math.max(y, top + 4 + 4 + 40 + (padding * 2));
		}
		
		if (edge) {
			g.setColor(Theme.activePalette[62]);
			g.drawLine(0, y, Route.getCachedKey(route), y);
		}
	}
}
