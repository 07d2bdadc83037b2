/*
 * A one-line picker that shows the selected entry of its list, with chevrons for stepping back and
 * forward and an optional title above it. Taps and key actions both end in handleAction, which
 * moves the selection through the list base class and then asks for a repaint. A chevron is drawn
 * only when the selected index leaves room to step that way.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class ChoiceWidget extends ListWidget2 {
	private String title = null;
	public boolean active = true;
	
	public ChoiceWidget(Screen screen, String title) {
		super(screen);
		this.title = title;
	}
	
	@Override
	public void onEvent(int x, int y, int state) {
		// Touching the widget moves focus to it before the step is applied.
		if (!focused) screen.setFocus(this);
		
		switch(state) {
		case 2:
		case 3:
			// For width 100, an x of 30 is below 50 and becomes action 2, a step back; an x of 60
			// becomes 5, a step forward.
			boolean prevSelected = (x < width/2);
			// 2 = left, 5 = right
			int evtAction = prevSelected?2:5;
			handleAction(evtAction, false);
			break;
		case 0:
			AppUtil.noOp();
			break;
		}
	}
	
	@Override
	public void paint(Graphics g, int x, int y) {
		FontHelper labelFont = Screen.labelFont;
		Object selected = this.getSelected();
		
		int my = y + height/2;
		Image chevron = AppUtil.loadImage("/arrowSide.png");
		boolean bPrevious = getSelectedIndex()>0;
		boolean bNext = getSelectedIndex()<getCount()-1;
		boolean bHighlight = focused && screen.isActive() && (highlighted || screen.isFocusVisible());
		
		if (bHighlight) {
			AppUtil.drawTexturedBox(g, x-1, y-1, width+2, height+2, (height+2)/2, 2, 119, 116, 117, "/selectedChoiceCorner.png");
			g.setColor(Theme.activePalette[118]);
		} else {
			AppUtil.drawTexturedBox(g, x, y, width, height, height/2, 1, 115, 112, 113, "/normalChoiceCorner.png");
			g.setColor(Theme.activePalette[114]);
		}
		
		if (selected != null) {
			labelFont.drawText(g, selected.toString(), x + width/2, y + 2 + (height-labelFont.lineHeight)/2);
		}
		
		if (bPrevious) {
			g.drawRegion(chevron, 0, 0, chevron.getWidth(), chevron.getHeight(), Sprite.TRANS_MIRROR, x+8, my, Graphics.LEFT|Graphics.VCENTER);
		}
		
		if (bNext) {
			g.drawImage(chevron, x + width - 8, my, Graphics.RIGHT|Graphics.VCENTER);
		}

		if (title != null) {
			g.setColor(Theme.activePalette[101]);
			
			int ty = y - Screen.smallFont.lineHeight;
			Screen.smallFont.drawPlainText(g, title, x + width - Screen.smallFont.getTextWidth(title), ty);
		}
	}
	
	@Override
	public boolean handleAction(int action, boolean initial) {
		if (action == 5) {
			next();
		} else if (action == 2) {
			previous();
		} else if (action == 8) { 
			// cycle
			int count = getCount();
			if (count > 0) {
				int selected = getSelectedIndex();
				if (selected < count-1) {
					setSelectedIndex(selected+1);
				} else {
					setSelectedIndex(0);
				}
			}
		} else {
			return false;
		}
		
		// Reached for every recognised action, even when next() or previous() was already at an
		// end and changed nothing.
		requestRepaint();
		
		return true;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled && active;
	}
}
