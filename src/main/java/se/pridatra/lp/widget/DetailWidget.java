/*
 * A button row that shows a label, a caption and a value, with columns sized from the widest time
 * and distance sample strings. Its layout state is static and shared by every instance: initFonts
 * must run before computeLabelWidth or paint. computeLabelWidth can switch all rows to compact
 * mode, where an icon replaces the label text.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class DetailWidget extends TextWidget {
	private static FontHelper smallFont;
	private static FontHelper labelFont;
	private static String longTimeText = "60 min";
	private static String longDistanceText = "9999 km";
	private static boolean compact = false;
	private static int labelWidth = -1;
	
	public String value;
	public String caption;
	private String shortLabel;
	
	public DetailWidget(Screen s, String text, String mkey, short cmd) {
		super(s, text, cmd);
		this.shortLabel = mkey;
	}

	public static int computeLabelWidth(int width, String text, boolean first) {
		if (first) {
			int metricsWidth = smallFont.getTextWidth(longTimeText) + 40 + smallFont.getTextWidth(longDistanceText);
			// Checked only for the first row, and once compact is set it stays set until initFonts
			// resets it. For width 200, metrics of 150 and a label 80 wide, 230 exceeds 200 and
			// compact is switched on.
			if (!compact && metricsWidth + labelFont.getTextWidth(text) > width) {
				compact = true;
				// labelWidth starts at the button height from initFonts and is only raised here,
				// to at least 28.
				labelWidth = Math.max(labelWidth, 28);
			}
		}
		return labelWidth;
	}
	
	public static void initFonts() {
		labelWidth = Screen.buttonHeight;
		compact = false;
		labelFont = Screen.labelFont;
		smallFont = Screen.smallFont;
	}
	
	public void setValues(String caption, String value) {
		this.caption = caption;
		this.value = value;
	}
	
	@Override
	public void paint(Graphics g, int x, int y) {
		boolean doHighlight = focused && screen.isActive() && (screen.isFocusVisible() || highlighted);
		AppUtil.drawButton(g, doHighlight, x, y, width, height);
	
		int textX;
		int captionX;
		int valueX;
		
		// in compact mode an icon replaces the text label
		if (compact) {
			AppUtil.drawIcon(g, x + 8, y + height/2, shortLabel, Graphics.LEFT | Graphics.VCENTER);
		}
		
		if (text != null) {
			value = value==null?"":value;
			caption = caption==null?"":caption;
			int dy = 1 + (height-labelFont.lineHeight)/2;
			
			// Right-to-left puts the label at the right edge and the value at the left; otherwise
			// the value is right-aligned 8 pixels in from the edge and the caption starts left of
			// room reserved for both sample strings.
			if (Settings.getLanguage().rightToLeft) {
				textX = x + width - 8 - labelFont.getTextWidth(text);
				captionX = x + 8 + 16 + smallFont.getTextWidth(longTimeText);
				valueX = x + 8;
			} else {
				valueX = x + width - 8 - smallFont.getTextWidth(value);
				captionX = x + width - 8 - 16 - smallFont.getTextWidth(longTimeText) - smallFont.getTextWidth(longDistanceText);
				textX = x + 8;
			}
			
			if (doHighlight) {
				if (!compact) {
					labelFont.drawTextAligned(g, text, false, textX, y+dy, 32, 31);
				}
				smallFont.drawTextAligned(g, caption, false, captionX, y+dy, 32, 31);
				smallFont.drawTextAligned(g, value, false, valueX, y+dy, 32, 31);
			} else {
				if (!compact) {
					labelFont.drawTextAligned(g, text, false, textX, y+dy, 27, 26);
				}
				smallFont.drawTextAligned(g, caption, false, captionX, y+dy, 27, 26);
				smallFont.drawTextAligned(g, value, false, valueX, y+dy, 27, 26);				
			}
		}
	}
}
