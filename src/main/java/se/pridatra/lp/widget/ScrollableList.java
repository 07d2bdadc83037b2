/*
 * Shows a TextPanel's text in a clipped area that scrolls vertically by touch drag or by up/down
 * actions, with a scrollbar while focus is visible. Nothing is painted until setModel sets
 * contentHeight (text height plus 16 px padding) and keeps or resets scrollOffset. When the
 * content doesn't overflow, or a release isn't consumed as a drag, a release or click sends
 * commandId to the screen if it is set.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;

public class ScrollableList extends BaseWidget {
	private TextPanel model = null;
	public int contentHeight = 0;
	public int scrollOffset = 0;
	public short commandId = -1;
	/**
	 * Each up or down action scrolls by one small-font line.
	 */
	private int step = Screen.smallFont.lineHeight;
	public boolean scrollable = false;
	
	int lastX = -1;
	int lastY = -1;
	boolean dragging = false;
	
	public ScrollableList(Screen screen) {
		super(screen);
	}
	
	// type: 0 pressed, 1 dragged, 2 released, 3 clicked
	@Override
	public void onEvent(int x, int y, int type) {
		boolean consumed = false;
		// Touch scrolling happens only while the content is taller than the widget.
		if(contentHeight > this.height) {
			if(type == 0) {
				this.lastX = x;
				this.lastY = y;
				this.dragging = false;
				consumed = true;
			}
			else if(type == 1) {
				int delta = (this.lastY - y);
				// Only vertical movement counts, and its square is compared with
				// Screen.dragThreshold, so that threshold is on a squared-pixel scale.
				int dist = delta * delta;
				if(!this.dragging && dist > Screen.dragThreshold) {
					this.dragging = true;
				}
				// While dragging, the content moves by the finger delta, clamped to
				// 0..contentHeight-height; going from lastY 200 to y 180 adds 20 to the offset.
				if(this.dragging && dist > 1) {
					if(y != this.lastY) {
						int offset = this.scrollOffset + delta;
						int max = this.contentHeight - this.height;
						if(offset < 0) {
							offset = 0;
						}
						else if(offset > max) {
							offset = max;
						}
						if(this.scrollOffset != offset) {
							this.scrollOffset = offset;
							requestRepaint();
						}
					}
					// lastY only updates while dragging, so before the threshold the distance
					// keeps growing from the press point.
					this.lastX = x;
					this.lastY = y;
				}
				consumed = true;
			}
			else if(type == 2) {
				// A release that moved past the threshold counts as a drag even without earlier
				// drag events; a drag release is consumed, and any other release falls through to
				// fire the command.
				if(!this.dragging && (y - this.lastY)*(y - this.lastY) > Screen.dragThreshold) {
					this.dragging = true;
				}
				consumed = this.dragging;
				this.dragging = false;
				this.lastX = -1;
				this.lastY = -1;
			}
			else {
				// Clicks on scrollable content are always consumed, so here only a release that
				// isn't a drag fires commandId.
				consumed = true;
			}
			if(consumed) {
				return;
			}
		}
		if(this.commandId != -1 && (type == 3 || type == 2)) {
			screen.onCommand(this.commandId, null);
		}
		else {
			super.onEvent(x, y, type);
		}
	}
	
	@Override
	public void paint(Graphics g, int x, int y) {
		if(this.model != null) {
			if(contentHeight > this.height && screen.isFocusVisible()) {
				int bheight = (height - 1);
				// For example, height 101, content 400 and offset 100 give a thumb 25 long at 25.
				int barHeight = (bheight * bheight) / contentHeight;
				int bar = (scrollOffset * bheight) / contentHeight;
				int rx = x;
				if(!Settings.getLanguage().rightToLeft) {
					rx = x + width - Screen.scrollbarWidth - 1;
				}
				if(this.screen instanceof BaseScreen) {
					AppUtil.drawFramedPanel(g, y, bheight, rx, bar, barHeight, 20, 21, 22, 23);
				}
				else {
					AppUtil.drawFramedPanel(g, y, bheight, rx, bar, barHeight, 80, 81, 82, 83);
				}
			}
			g.setColor(Theme.activePalette[this.screen instanceof BaseScreen ? 10 : 3]);
			g.setClip(x, y, width, height);
			// The 8 px inset on each side matches the 16 px padding added in setModel.
			model.paintScrolled(g, x + 8, y + 8, scrollOffset, height);
			Displayable c = Lightpilot.getCanvas();
			g.setClip(0, 0, c.getWidth(), c.getHeight());
		}
	}
	
	public void setModel(TextPanel model, boolean keepPosition) {
		this.model = model;
		contentHeight = model.computeHeight()+16;
		// Keeping the position clamps the old offset into 0..contentHeight-height, which gives 0
		// when the content is shorter than the widget.
		scrollOffset = keepPosition ? Math.max(0, Math.min(scrollOffset, contentHeight - height)) : 0;
		if(contentHeight > height) {
			scrollable = true;
		}
	}
	
	@Override
	public boolean handleAction(int action, boolean hasRequested) {
		int maxOffset;
		switch (action) {
		case 1: // up
			if(model != null && contentHeight > height && scrollOffset > 0) {
				scrollOffset = Math.max(0, scrollOffset - step);
				// Near the top, a remaining offset under half a step snaps to 0; the down case
				// snaps to maxOffset the same way.
				if(scrollOffset < step/2) {
					scrollOffset = 0;
				}
				screen.requestRepaint(this.screen instanceof BaseScreen);
				return true;
			}
			break;
		case 6: // down
			maxOffset = contentHeight - height;
			if(model != null && contentHeight > height && scrollOffset < maxOffset) {
				scrollOffset = Math.min(scrollOffset + step, maxOffset);
				if((maxOffset - scrollOffset) < step/2) {
					scrollOffset = maxOffset;
				}
				screen.requestRepaint(this.screen instanceof BaseScreen);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		// The widget reports itself enabled only while it is enabled and its content overflows.
		return enabled && contentHeight > height;
	}
	public void releaseModel() {
		// The panel is disposed before being dropped, and paint draws nothing until setModel is
		// called again.
		if(this.model != null) this.model.dispose();
		this.model = null;
	}
}
