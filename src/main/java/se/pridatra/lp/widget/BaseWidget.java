/*
 * Common base for on-screen widgets: it holds public bounds and state flags, answers hit tests
 * from those bounds, and gives default hooks for commands, key actions and pointer events that do
 * nothing and report nothing handled. Subclasses draw themselves in paint and ask their owning
 * screen for repaints.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.Screen;

public abstract class BaseWidget {
	public int width;
	public int height;
	public int left;
	public int top;
	
	protected Screen screen = null;
	protected boolean focused = false;
	public boolean highlighted = false;
	public boolean enabled = true;
	public boolean visible = true;
	
	public BaseWidget(Screen s) {
		this.screen = s;
	}
	
	public int getSpacing() { return 2; }
	public int getPadding() { return 8; }
	public int getGap() { return 8; }
	
	public void unfocus() { focused = false; }
	/**
	 * The action argument is not used here.
	 */
	public void focus(int action) { focused = true; }
	public boolean isEnabled() { return enabled; }
	
	public boolean contains(int x, int y) {
		// Both edges are inclusive. Disabled or hidden widgets never take hits, and this reads the
		// fields, not isEnabled().
		return enabled && visible && (x >= left && x <= left+width && y >= top && y <= top+height);
	}
	
	public void onCommand(short cmd, Object obj) { }
	public boolean handleAction(int action, boolean initial) { return false; }
	
	/**
	 * Drawn at the position the caller passes, which is given separately from the stored left and
	 * top.
	 */
	public abstract void paint(Graphics g, int left, int top);
	
	public void setBounds(int boundsLeft, int boundsTop, int boundsWidth, int boundsHeight) {
		this.left = boundsLeft;
		this.top = boundsTop;
		this.width = boundsWidth;
		this.height = boundsHeight;
	}
	
	public void onEvent(int x, int y, int state) { }
	
	public void requestRepaint() {
		screen.requestRepaint(screen instanceof BaseScreen);
	}
}
