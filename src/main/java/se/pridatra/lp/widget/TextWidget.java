/*
 * A text button that sends its commandId with commandData to the screen when activated. A tap in
 * onEvent takes focus and, for event types 2 and 3, goes through handleAction just as keys do.
 * Setting interactive to false turns both into no-ops and makes isEnabled report false.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class TextWidget extends BaseWidget {

	public String text;
	public short commandId;
	public Object commandData;
	/**
	 * active and leftActionEnabled let actions 5 and 2 forward menu commands 6 and 1 to the
	 * screen.
	 */
	public boolean active = false, leftActionEnabled = false;
	protected boolean interactive = true;
	
	public TextWidget(Screen screen, String text, short commandId, Object data) {
		super(screen);
		this.text = text;
		this.commandId = commandId;
		this.commandData = data;
	}
	
	public TextWidget(Screen screen, String text, short commandId) {
		super(screen);
		this.text = text;
		this.commandId = commandId;
	}
	
	public int fitWidth(int availWidth) {
		FontHelper f = Screen.bodyFont;
		
		String txt = getText();
		// At least the available width, widened to the text plus 16 pixels of padding.
		return Math.max(availWidth, f.getTextWidth(txt) + 16);
	}
	
	@Override
	public void onEvent(int x, int y, int type) {
		if (interactive) {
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
	}

	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public void paint(Graphics g, int x, int y) {
		boolean highlight = (focused && screen.isActive() && (screen.isFocusVisible() || highlighted));
		AppUtil.drawButton(g, highlight, x, y, width, height);
		if (text != null) {
			FontHelper font = Screen.bodyFont;
			// Text is truncated to the width less 2 and centred horizontally.
			String s = font.truncateText(text, width - 2);
			int xx = x + (width - font.getTextWidth(s)) / 2;
			int yy = y + 1 + (height - font.lineHeight) / 2; 
			
			if (highlight) {
				font.drawTextAligned(g, s, false, xx, yy, 32, 31);
			} else {
				font.drawTextAligned(g, s, false, xx, yy, 27, 26);
			}
		}
	}
	
	public void setCommandId(short id) {
		commandId = id;
	}

	@Override
	public boolean handleAction(int action, boolean repeated) {
		if (interactive) {
			// Action 8 fires the command only when the widget is enabled and the action is not a
			// repeat; otherwise it falls through to the other checks.
			if (action == 8 && enabled && !repeated) {
				screen.onCommand(commandId, commandData);
				return true;
			} else if (action == 2 && leftActionEnabled) {
				screen.handleMenuCommand(1, repeated);
				return true;
			} else if (action == 5 && active) {
				screen.handleMenuCommand(6, repeated);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled && interactive;
	}
	
	public String getText() {
		return text;
	}
}
