/*
 * A focusable check box that draws a state icon beside a caption and flips its checked flag on
 * action 8, then reports the change to the screen as command 40. A tap goes through onEvent, which
 * takes focus and, for event types 2 and 3, runs the same handleAction path that keys use.
 * setBounds rebuilds the caption's TextPanel through setCaption whenever the width passed in
 * differs from the current width, so the height computed for wrapped text follows the layout.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;

public class CheckBox extends BaseWidget {

	private String caption;
	private boolean checked = false;
	private short position = -1;
	private TextPanel textBlock; 
	/**
	 * When true, setCaption lays the caption out as wrapping text and may grow the height;
	 * otherwise the caption is a single label.
	 */
	private boolean wrapText = false;
	
	public CheckBox(Screen screen, String caption, boolean w) {
		super(screen);
		this.caption = caption;
		this.wrapText = w;
	}
	
	@Override
	public void onEvent(int x, int y, int type) {
		// Captured before setFocus, so a tap that focuses the box but does not toggle it still
		// causes one repaint.
		boolean wasFocused = focused;
		if (!focused) {
			screen.setFocus(this);
		}
		if (type == 0) {

			AppUtil.noOp();
		}
		if (type == 3 || type == 2) {
			handleAction(8, false);
		} else if (!wasFocused) {
			requestRepaint();
		} 		
	}

    @Override
    public void setBounds(int x, int y, int w, int h) {
    	// Compared against the old width before it is overwritten; the box is then placed at left
    	// 0 across the full screen width at the given y.
    	boolean change = w != width;
    	left = 0;
    	top = y;
    	width = screen.getWidth();
    	if (change) {
    		setCaption(caption);
    	}
    }
    
    public void setCaption(String caption) {
    	this.caption = caption;
		FontHelper font = Screen.bodyFont;
		int fh = font.lineHeight;
		// Height is at least 24 so the 16-pixel icon fits; the text width leaves 16 for the icon,
		// 4 for the gap and 16 for margins, e.g. a 240-wide box gives the panel 204.
		height = Math.max(24, fh);
		textBlock = new TextPanel(font, width - 16 - 4 - 16);
		if (caption != null) {
			if (wrapText) {
				textBlock.addLine(caption);
				// The height changes only when the caption wraps to more than one line, becoming
				// the top inset plus the panel's full height; a single line keeps the minimum
				// height.
				int h = (height - fh) / 2 + 1;
				if (textBlock.getItemCount() > 1) {
					height = h + textBlock.computeHeight();
				}
			} else {
				textBlock.addLabel(caption);
			}
		}
    }
    
	
	@Override
	public void paint(Graphics g, int x, int y) {
		boolean selected = (focused && screen.isActive() && (screen.isFocusVisible() || highlighted));
		FontHelper font = textBlock.font;
		int h = Math.max(24, font.lineHeight);
		// Centres the 16-pixel icon in the first line's box: with h 24, wt is y + 4.
		int wt = y + (h - 16) / 2;
		
		String icon;
		if (selected && checked) {
			icon = "/wiCheckboxCheckedSelected.png";
		} else if (selected) {
			icon = "/wiCheckboxSelected.png";
		} else if (checked) {
			icon = "/wiCheckboxChecked.png";
		} else {
			icon = "/wiCheckbox.png";
		}
		int xi, xt;
		// In right-to-left languages the icon moves to the right edge and the text starts at the
		// left margin.
		if (Settings.getLanguage().rightToLeft) {
			xi = x + width - 8 - 16;
			xt = x + 8;
		} else {
			xi = x + 8; 
			xt = x + 8 + 16 + 4;
		}
		g.setColor(Theme.activePalette[3]);
		
		// The selected state fills the background and replaces the text colour set just above.
		if (selected) {
			AppUtil.drawPaletteBox(g, x, y, width, height, 69, 70);
			g.setColor(Theme.activePalette[47]);
		}
		g.drawImage(AppUtil.loadImage(icon), xi, wt, 0);
		textBlock.drawItems(g, xt, y + 1 + (h - font.lineHeight) / 2);
	}    
	
	/**
	 * Sets the state without repainting or sending command 40, unlike handleAction.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	@Override
	public boolean handleAction(int action, boolean repeated) {
		if (action == 8) {
			checked = !checked;
			requestRepaint();
			screen.onCommand((short)40, null);
			return true;
		}
		return false;
	}

	public boolean isChecked() {
		return checked;
	}
}
