/*
 * Shows the navigator's route as a scrollable list drawn by the Route itself. Keys 1 and 6 ask the
 * route for the previous or next scroll offset and then repaint. Key 8 is reported as unhandled so
 * the caller can act on it, and other keys go to the base screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.route.Route;

/**
 * Screen for route
 */
public class RouteScreen extends TitledScreen {

	private Navigator navigator = null;

	public RouteScreen(MainCanvas parent) {
		super(parent, 1, 38);
		title = StringTable.strings[588];
		scrollable = true;
		navigator = Lightpilot.navigator;
		selectedIndex = 0;
		setTitleOnly(StringTable.strings[588]);
		setMessage(StringTable.strings[148], (short) 0, null, (short) -1);
	}

	/**
	 * @return The route of the navigator
	 */
	private Route getRoute() {
		return navigator.getRoute();
	}

	@Override
	public void onCommand(short command, Object arg) {
		switch (command) {
		case 0:
			Lightpilot.popNavigation();
			break;
		}
	}

	@Override
	public boolean processKey(int code, boolean isRepeat) {
		boolean handled = true;
		switch (code) {
		case 1:
			scrollOffset = getRoute().scrollPrevious(scrollOffset);
			requestRepaint(false);
			break;
		case 6:
			scrollOffset = getRoute().scrollNext(scrollOffset);
			requestRepaint(false);
			break;
		case 8:
			handled = false;
			break;
		default:
			handled = super.processKey(code, isRepeat);
			break;
		}
		return handled;
	}

	@Override
	public void paintContent(Graphics g) {
		int w = getWidth();
		int[] area = getRoute().paintItems(g, scrollOffset, 0, contentTop, w, height
				- (contentTop + topInset));
		// paintItems returns the offset it actually used and the height it drew. Storing them
		// keeps the next scroll step in line with what is on screen and gives the base class the
		// content height for scrolling.
		scrollOffset = area[0];
		contentHeight = contentTop + area[1];
		super.paintContent(g);
	}

	@Override
	public boolean layout() {
		return true;
	}
}
