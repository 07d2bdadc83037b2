/*
 * A 24-by-24 button that draws the standard button frame and, when one is given, an icon centred
 * inside it; the command and input handling come from TextWidget.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class TextButton extends TextWidget {

	private String icon;
	
	public TextButton(Screen screen, String text, short commandId, String icon) {
		super(screen, text, commandId);
		this.icon = icon;
		
		width = 24;
		height = 24;
	}
	
	@Override
	public int fitWidth(int availWidth) {
		// Never narrower than its own height, so the button stays at least square.
		return Math.max(availWidth, height);
	}
	
	@Override
	public void paint(Graphics g, int x, int y) {
		boolean highlight = (focused && screen.isActive() && (screen.isFocusVisible() || highlighted));
		AppUtil.drawButton(g, highlight, x, y, width, height);
		if (icon != null) {
			AppUtil.drawIcon(g, x + (width - 22) / 2, y + 1 + (height - 22) / 2, icon, 20);
		}
	}
	
}
