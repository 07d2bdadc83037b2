/*
 * Implements one menu row made of a text, an optional radio image, and a trailing hint string or
 * submenu arrow. Touch events and key actions both end in handleAction. When subItems is set, it
 * opens the submenu on the owning FormScreen or MenuScreen2; otherwise it passes commandId to the
 * screen's onCommand. When the focused row's text is wider than the space left, paint clips it and
 * slides it by scrollDelay, which also reschedules a 100 ms timer with id 69 on the screen. focus
 * restarts that marquee clock.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.FormScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MenuScreen2;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class MenuItem2 extends BaseWidget {
	public boolean commandEnabled = true;
	public boolean actionable = true;
	private long shownAt = 0;
	private boolean hasRadio = false;
	private boolean checked = false;
	public boolean separatorAbove = false;
	public boolean focusable = true;
	public String label, text, arrowText;
	public short commandId;
	public Vector subItems; // submenu
	public int subIndex; // submenu selected index
	public String subTitle; // submenu title
	
	public MenuItem2(Screen parent, String label, String text, String arrowText, short commandId, boolean enabled, Vector subItems, int subIndex, String subTitle){
		super(parent);
		this.label = label;
		this.text = text;
		this.arrowText = arrowText;
		this.commandId = commandId;
		this.commandEnabled = enabled;
		this.subItems = subItems;
		this.subIndex = subIndex;
		this.subTitle = subTitle;
		// A submenu with no explicit hint gets the ">" marker, which measureText and paint treat
		// as the arrow image rather than as text.
		if(arrowText == null && subItems != null) {
			this.arrowText = ">";
		}
	}
	private int measureText(String t) {
		if(t == null) {
			return 0;
		}
		else if(t.equals(">")) {
			return AppUtil.loadImage("/menuArrowSide.png").getWidth();
		}
		else {
			return Screen.smallFont.getTextWidth(t);
		}
	}
	/**
	 * Returns 18 px of fixed padding plus the label width in the main font, plus 16 when the
	 * command is marked modified; for example, a 60 px label gives 78, or 94 if modified.
	 */
	public static int measureEntry(MenuCommand cmd) {
		String txt = cmd.getLabel();

		int w = 2 + 8 + 8 + Screen.mainFont.getTextWidth(txt);
		if (cmd.modified) {
			w += 16;
		}
		return w;
	}
	public static int measureArrow(MenuCommand cmd) {
		// A submenu always measures as ">" and overrides any hint; with no hint and no submenu the
		// result is 0, otherwise the text width plus 8.
		String txt = cmd.subItems != null ? ">" : cmd.hint;
		return txt != null ? Screen.mainFont.getTextWidth(txt) + 8 : 0;
	}
	public static int rowHeight() {
		// For example, lineHeight 16 gives (16+8)*3/2 = 36.
		return (Screen.mainFont.lineHeight + 4 + 4) * 3 / 2;
	}
	// type: 0 pressed, 1 dragged, 2 released, 3 clicked
	@Override
	public void onEvent(int x, int y, int type) {
		// Disabled commands ignore every event, and drag events (type 1) never change focus or
		// fire.
		if(!this.commandEnabled || type == 1) return;
		boolean hadFocus = focused;
		if(!focused){
			this.screen.setFocus(this);
		}
		
		if(type == 0) {
			AppUtil.noOp();
		}
		// Release and click both go through handleAction as the fire action 8; the row repaints
		// itself only when the screen isn't showing a focus cursor.
		if(type == 3 || type == 2) {
			handleAction(8, false);
			if(!screen.isFocusVisible()) requestRepaint();
		}
		else if(!hadFocus){
			requestRepaint();
		}
	}
	@Override
	public void paint(Graphics g, int x, int y) {
		// The row is highlighted only when it has focus and either touch highlight or a visible
		// focus cursor is active.
		boolean selected = this.focused && (this.highlighted || screen.isFocusVisible());
		int fix = 8;
		
		// With Screen.hideArrows set, a text hint is cleared from the field itself, so it stays
		// gone; a ">" submenu marker is kept.
		if(Screen.hideArrows && !">".equals(this.arrowText)) {
			this.arrowText = null;
		}
		
		if(selected) {
			AppUtil.drawPaletteBox(g, x, y, width, height, 261, 262);
			g.setColor(Theme.activePalette[263]);
		}
		else{
			g.setColor(Theme.activePalette[260]);
		}
		
		FontHelper mainFont = Screen.mainFont;
		FontHelper suffixFont = Screen.smallFont;
		
		int aw = measureText(arrowText);
		// Text width is what remains after the 8 px left inset, a 2 px right margin, the hint plus
		// an 8 px gap, and 8 more when selected; with width 200, hint 20 and selected, that is
		// 200-8-2-28-8 = 154.
		int tw = width - fix - 2 - (aw == 0 ? 0 : aw + 8) - (selected ? 8 : 0);
		int x2 = x + fix, y2 = y + 1 + (height - mainFont.lineHeight) / 2;
		int textSize = mainFont.getTextWidth(text);
		if(hasRadio) {
			String wiRadio = "/wiRadio.png";
			if(selected && checked) {
				wiRadio = "/wiRadioCheckedSelected.png";
			}
			else if(selected){
				wiRadio = "/wiRadioSelected.png";
			}
			else if(checked) {
				wiRadio = "/wiRadioChecked.png";
			}
			Image img = AppUtil.loadImage(wiRadio);
			g.drawImage(img, x + 8, y + height/2, Graphics.LEFT | Graphics.VCENTER);
			// The radio image takes 16 px plus an 8 px gap, subtracted from the text width and
			// added to the text start.
			tw -= 8 + 16;
			x2 += 16 + 8;
		}
		// Unselected rows, and text that fits, are truncated and drawn in place; only selected
		// text that is too long scrolls.
		if(!selected || textSize <= tw) {
			if(Settings.getLanguage().rightToLeft) {
				String shown = mainFont.truncateText(text, tw);
				// Right-to-left layouts right-align the truncated text against a 10 px right
				// margin.
				mainFont.drawPlainText(g, shown, x + width - 8 - 2 - mainFont.getTextWidth(shown), y2);
			}
			else {
				mainFont.drawPlainText(g, mainFont.truncateText(text, tw), x2, y2);
			}
		}
		else {
			// The clip covers the text area plus the 8 px gap, so the sliding text stops short of
			// the hint.
			g.setClip(x2, y, tw + 8 - 1, height);
			if(Settings.getLanguage().rightToLeft) {
				mainFont.drawPlainText(g, text, x + width - 8 - 2 - textSize + scrollDelay(textSize, tw), y2);
			}
			else {
				mainFont.drawPlainText(g, text, x2 - scrollDelay(textSize, tw), y2);
			}
			screen.resetClip(g);
		}

		if(">".equals(arrowText)) {
			Image img = AppUtil.loadImage(selected ? "/menuArrowSide_selected.png" : "/menuArrowSide.png");
			if(Settings.getLanguage().rightToLeft) {
				g.drawImage(img, x + 4, y + height/2, Graphics.LEFT | Graphics.VCENTER);
			}
			else {
				g.drawImage(img, x + width - 4, y + height/2, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
		else if(arrowText != null){
			// p is the offset from the left edge in RTL layouts, or the hint width plus 4 measured
			// from the right edge otherwise.
			int p, a;
			if(Settings.getLanguage().rightToLeft) {
				p = 4;
				a = x + p;
			}
			else {
				p = 4 + aw;
				a = x + width - p;
			}
			suffixFont.drawPlainText(g, arrowText, a, (mainFont.lineHeight - suffixFont.lineHeight) / 2 + y2);
		}

		// draw separator above
		g.setColor(Theme.activePalette[266]);
		// The separator sits 1 px above the row top; the bottom line at y+height is drawn on every
		// row.
		if(this.separatorAbove) {
			g.drawLine(x, y - 1, x + this.width, y - 1);
		}
		// draw lines
		g.drawLine(x, y + height, x + this.width, y + height);
	}
	public void setRadio(boolean b) {
		// Either argument turns the radio image on; nothing here turns it off again.
		hasRadio = true;
		checked = b;
	}
	@Override
	public boolean handleAction(int action, boolean hasRequested) {
		boolean result = false;
		// first check for a submenu (8 is fire)
		if(subItems != null && action == 8 && enabled && commandEnabled) {
			result = true;
			if(screen instanceof FormScreen) {
				((FormScreen)screen).openSubMenu(subItems, subIndex, subTitle, this);
			}
			else {
				((MenuScreen2)screen).openSubMenu(subItems, subIndex, subTitle, this);
			}
		}
		// check if fire or right (5)
		else if((action == 5 && actionable || action == 8) && enabled && commandEnabled ) {
			// Action 5 on an actionable row passes the check but returns false, so the action is
			// left unconsumed.
			if(action == 5) result = false;
			else{
				result = true;
				screen.onCommand(commandId, null);
			}
		}
		return result;
	}
	/**
	 * Returns the marquee offset in pixels; worldRadius is the full text width passed by paint.
	 * Each cycle is 1500 ms at rest, 30 ms per pixel of overflow, then 1500 ms held at the end.
	 * For example, text 250 wide in 200 gives an overflow of 50 and a 4500 ms cycle, and at 2100
	 * ms the offset is (2100-1500)/30 = 20.
	 */
	protected int scrollDelay(int worldRadius, int width) {
		int overflow = worldRadius - width;
		int movSpeed = 30;

		int delay = 1500;
		int cycleLength = overflow * movSpeed + delay + delay;
		int timer = (int) (System.currentTimeMillis() - shownAt) % cycleLength;
		int result = 0;
		if(timer > delay) {
			result = Math.min((timer - delay) / movSpeed, overflow);
		}
		
		// Cancelling before scheduling keeps a single pending 100 ms tick with id 69 on the screen
		// while a marquee is drawn.
		Lightpilot.uiHelper.cancel(screen, (short) 69);
		Lightpilot.uiHelper.schedule(100L, (short) 69, screen);
		
		return result;
	}
	@Override
	public void focus(int dir) {
		// Restarting the clock makes the marquee begin with its initial pause.
		this.shownAt = System.currentTimeMillis();
		super.focus(dir);
	}
	@Override
	public int getGap() {
		return 0;
	}
}
