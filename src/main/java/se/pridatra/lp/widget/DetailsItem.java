/*
 * Draws a block of wrapped small-font text with an optional map icon beside it. layout must run
 * before paint: it fixes the width, builds the text panel and stores the height that paint draws
 * into.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;

public class DetailsItem extends TextWidget {
	private TextPanel detailsText;
	
	public DetailsItem(Screen s, short cmd) {
		super(s, "", cmd);
	}
	
	private int computeHeight() {
		int px = 0;
		int py = 4;
		int h = detailsText.computeHeight();
		// With the icon shown the row is at least the icon's 28 pixels tall; for 20 pixels of text
		// that gives 28 + 4 + 4 = 36.
		if (interactive) {
			h = Math.max(h, 28);
			h += 4;
		}
		h += 4;
		return h;
	}
	
	public int layout(String text, int width, boolean includeMap) {
		this.width = width;
		this.interactive = includeMap;
		// Four 8-pixel margins come off the width, and 36 more for the icon and its gap when the
		// map is included.
		int textWidth = this.width - (8*4);
		if (includeMap) {
			textWidth -= 28 + 8;
		}
		
		detailsText = new TextPanel(Screen.smallFont, textWidth);
		detailsText.addLine(text);
		height = computeHeight();
		return height;
	}
	
	@Override
	public void paint(Graphics g, int x, int y) {
		int px = 8*2;
		int py = y + 4;
		boolean doHighlight = focused && screen.isActive() && (screen.isFocusVisible() || highlighted);
		int textX;
		
		if (Settings.getLanguage().rightToLeft) {
			textX = x + px;
		} else {
			// Left-to-right text starts after the icon, 24 + 28 = 52 pixels in, or 16 pixels in
			// without it.
			textX = x + (interactive?(8*3)+28:8*2);
		}
		
		if (doHighlight) {
			AppUtil.drawPaletteBox(g, x, y, width, height, 44, 45);
			g.setColor(Theme.activePalette[47]);
		} else {
			g.setColor(Theme.activePalette[46]);
		}
		
		if (interactive) {
			if (Settings.getLanguage().rightToLeft) {
				AppUtil.drawSelectableIcon(g, x-8*2-28+width, py, "detailsMap_28x28", doHighlight, 0);
			} else {
				AppUtil.drawSelectableIcon(g, x+px, py, "detailsMap_28x28", doHighlight, 0);
			}
		}
	
		if (Settings.getLanguage().rightToLeft) {
			detailsText.drawItems(g, textX, py);
		} else {
			detailsText.drawItems(g, textX, py);
		}
	}
}
