/*
 * Shows an airspace's remarks above three action buttons and acts on the navigator's route. Each
 * command first returns to the screen that was current when this one was built, or closes the
 * dialog if there was none. Command 6 then restarts navigation on the route's waypoints, and 3
 * shows the airspace on the map screen (type 3). Commands 0, 7 and 189 set the route's current
 * waypoint to the airspace's limit.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Airspace;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.MenuItem;

/**
 * Screen with details and actions for an airspace.
 */
public class RouteSummaryScreen extends BaseScreen {

	private Airspace routeData = null;
	private MenuItem navigateButton = null;
	private MenuItem detailsButton = null;
	private MenuItem nextButton = null;

	public RouteSummaryScreen(Airspace airspace) {
		super(4, airspace.name);
		parent = Lightpilot.currentScreen;
		routeData = airspace;
		navigateButton = new MenuItem(this, "action_28x28",
				StringTable.strings[249], null, (short) 6, 3);
		navigateButton.highlighted = true;
		detailsButton = new MenuItem(this, "action_28x28",
				StringTable.strings[138], null, (short) 3, 3);
		nextButton = new MenuItem(this, "action_28x28", StringTable.strings[244], null, (short) 7, 3);
		layout();
	}

	@Override
	public void paint(Graphics g) {
		if (isActive()) {
			showMessage(StringTable.strings[244]);
		} else {
			setMessage(StringTable.strings[244], (short) 0,
					null, (short) -1);
		}

		if (Lightpilot.navigator.getRouteIndex() > routeData.limit - 2) {
		}
		super.paint(g);
	}

	@Override
	public void onCommand(short command, Object arg) {
		Route route = Lightpilot.navigator.getRoute();
		if (parent != null) {
			Lightpilot.showDialog(parent);
		} else {
			Lightpilot.closeCurrentDialog();
		}
		switch (command) {
		case 0:
		case 7:
		case 189:
			route.currentWaypoint = routeData.limit;
			break;
		case 3:
			((MapScreen) Lightpilot.getScreen(3))
					.showAirspace(routeData);
			break;
		case 6:
			Lightpilot.navigator.startNavigation(route.getWaypoints(),
					Settings.sortOrder, true, route.name, route.reversed);
			break;
		}
	}

	/**
	 * Layout buttons at bottom of screen
	 * 
	 * @return true
	 */
	@Override
	public boolean layout() {
		int x = 1;
		int w = width - 2;
		int h = MenuItem.widthForStyle(3);
		// Space reserved at the bottom: three button rows of h + 1 pixels, or two without
		// nextButton. With h = 28 that is 87, which leaves 84 pixels of it to the text.
		int y = ((nextButton == null) ? 2 : 3) * (h + 1);

		clearWidgets();
		String distance = routeData.formatAltitude();
		// Replaces #distance in the remarks with the airspace's formatAltitude text.
		String msg = AppUtil.formatTemplatePlaceholder(routeData.remarks, "#distance",
				distance);
		setText(msg, y - 3);

		// height shrinks by the reserved space, each button is placed at the new value, and one
		// more pixel is taken off at the end.
		height -= y;
		navigateButton.setBounds(x, height, w, h);
		addWidget(navigateButton);
		addSpace(h + 1);

		detailsButton.setBounds(x, height, w, h);
		addWidget(detailsButton);
		addSpace(h + 1);

		if (nextButton != null) {
			nextButton.setBounds(x, height, w, h);
			addWidget(nextButton);
			addSpace(h + 1);
		}
		height--;

		return true;
	}
}
