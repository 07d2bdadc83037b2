/*
 * Draws a textured button with a two-stroke chevron for a CalendarWidget, with the tip at the
 * bottom or top depending on pointingUp. A pending flag set through setPending makes the next
 * paint clear it and ask the owner's screen for one more repaint.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.AppUtil;

class ArrowButton {
	private boolean pointingUp;
	private final CalendarWidget owner;
	private boolean pending;
	
	public ArrowButton(CalendarWidget owner, boolean pointingUp) {
		this.owner = owner;
		this.pointingUp = pointingUp;
		this.pending = false;
	}
	public void paint(Graphics g, int x, int y, int width, int height) {
		int cornerSize = height / 2;
		
		AppUtil.drawTexturedBox(g, x, y, width, height, cornerSize, 2, 77, 74, 74, "/normalButtonCorner.png");
		g.setColor(Theme.activePalette[77]);
		// Each stroke runs from a quarter-width point to the horizontal centre; with height 40 and
		// pointingUp, the ends sit at y+10 and the tip at y+30.
		g.drawLine(x + width/4, y + (pointingUp ? height/4 : height - height/4), x + width/2, y + (pointingUp ? (height-height/4) : height/4));
		g.drawLine(x + width - width/4, y + (pointingUp ? height/4 : height - height/4), x + width/2, y + (pointingUp ? (height-height/4) : height/4));
		// Clearing the flag before the request limits each setPending(true) to a single extra
		// repaint.
		if(pending) {
			pending = false;
			owner.screen.requestRepaint(false);
		}
	}
	public void setPending(boolean pending) {
		this.pending = pending;
		
	}
}
