package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.ServiceEntry;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.GridLayout;
import se.pridatra.lp.widget.MenuItem;

/**
 * The menu screen lists application functions and the available services.
 */
public class MainMenuScreen2 extends TitledScreen {

	/**
	 * Position captured by open(). getSession() uses it only while this menu is the active screen.
	 */
	private static GpsPoint currentSession = null;

	private Vector visibleItems = null;

	/**
	 * True only when open() ran while screen type 0 was current. It adds the fixed items and also
	 * lists selectable service entries.
	 */
	private static boolean showAdvanced = false;
	
	private ServiceEntry selectedItem = null;
	private int highlightY = -1;

	public static Vector items = null;

	/** Opens the menu and keeps the current position for its requests. */
	public static void open() {
		// The position is taken before navigating, so requests from the menu use where the user
		// was when it opened.
		currentSession = Lightpilot.gpsTracker.currentPosition;
		showAdvanced = Lightpilot.currentType() == 0;
		Lightpilot.navigateTo(19, true);

		FavouritesScreen.isReady();
	}

	/**
	 * Sets the available services.
	 * @param data List of ServiceEntry objects.
	 */
	public static void setItems(Vector data) {
		items = data;

		// The menu is rebuilt at once only when it is the current screen. Otherwise onItemChanged
		// runs on its next layout.
		if (Lightpilot.currentType() == 19) {
			Lightpilot.closeCurrentDialog();
			Lightpilot.getScreen(19).onItemChanged(0);
		}
	}

	/**
	 * Chooses a service item to execute.
	 * @param selected Selected entry.
	 */
	public static void select(ServiceEntry selected) {
		// Screen 19 must be this class, and selected must not be null.
		MainMenuScreen2 screen = (MainMenuScreen2) Lightpilot.getScreen(19);
		screen.selectedItem = selected;
		short type = selected.type;

		// Entries without a URL, and these types, run at once. The rest first show a dialog whose
		// command 6 runs executeSelected.
		if (selected.url == null || type == 4 || type == 6
				|| type == 7 || type == 8	|| type == 12) {
			screen.executeSelected();
		} else {
			Lightpilot.showDialog(new AlertDialog(selected.description, selected.url, selected.phone,
					selected.group, screen, (short) 6, (short) 7, (short) 7, null));
		}
	}

	/**
	 * Retrieves an action menu entry.
	 * @param type Action to find.
	 * @return Menu entry for the specified action or null if not found.
	 */
	public static ServiceEntry findItem(int type) {
		// A null list counts as empty, and the first entry with the type wins.
		int count = items == null ? 0 : items.size();

		for (int i = 0; i < count; i++) {
			ServiceEntry item = (ServiceEntry) items.elementAt(i);

			if (item.type == type) {
				return item;
			}
		}

		return null;
	}

	/** Constructs a new MainMenuScreen2 object. */
	public MainMenuScreen2(MainCanvas canvas) {
		super(canvas, 30, 19);
		setTitleOnly(StringTable.strings[225]);
		autoLayout = true;
		scrollable = true;
		showMessage(StringTable.strings[148]);
	}

	/**
	 * Retrieves the position used for service requests: the one kept when
	 * the menu was opened while the menu is active, else the current one.
	 * @return The position to use.
	 */
	private GpsPoint getSession() {
		return (Lightpilot.activeScreen == this) ? currentSession : Lightpilot.gpsTracker.currentPosition;
	}

	private void dismiss() {
		// Pops only when this menu is the active screen, so calls made from elsewhere leave
		// navigation alone.
		if (Lightpilot.activeScreen == this) {
			Lightpilot.popNavigation();
		}
	}

	/**
	 * Called to show the service option selected by user.
	 */
	private void executeSelected() {
		// selectedItem is set by select() before any call here. Types not listed do nothing.
		switch (selectedItem.type) {
		case 1:
		case 11:
			// The request is made before dismiss(), while getSession() still returns the position
			// kept at open().
			Request request = Request.create(selectedItem, getSession(), this);
			dismiss();
			Lightpilot.createAlert(StringTable.strings[261], request);
			break;

		case 2:
			dismiss();
			AppUtil.dialNumber(selectedItem.note);
			break;

		case 3:
			dismiss();
			AppUtil.openUrl(selectedItem.note);
			break;

		// Unlike the other leaving types, type 4 does not dismiss the menu first.
		case 4:
			PositionReportScreen screen = (PositionReportScreen) Lightpilot
					.getScreen(20);
			screen.message = selectedItem.url;
			Lightpilot.navigateTo(20, true);
			break;

		case 5:
			PlaceEntry2 place = new PlaceEntry2();
			place.location = getSession();
			place.setName(StringTable.strings[357]);
			ServerEditScreen.showEditor(place, selectedItem.description,
					1);
			break;

		case 6:
			SettingsScreen settingsScreen = (SettingsScreen) Lightpilot.getScreen(21);
			settingsScreen.name = selectedItem.url;
			settingsScreen.description = selectedItem.description;
			SettingsScreen.openWithTracking(false, false);
			break;

		case 9:
			SearchQuery query = new SearchQuery();
			query.position = getSession();
			// title must hold a decimal integer, or parseInt throws NumberFormatException.
			query.offset = Integer.parseInt(selectedItem.title);
			query.limit = 1;
			// request is the variable declared under case 1. All cases share one scope, so moving
			// that declaration breaks this line.
			request = Request.search(query, Lightpilot.getScreen(8));
			Lightpilot.createAlert(StringTable.strings[261], request);
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds the menu items.
	 * @param id Identifier of the item.
	 */
	@Override
	public void onItemChanged(int id) {
		visibleItems = items;
		highlightY = -1;

		GridLayout layout = new GridLayout(false);

		// preserve focus across refresh
		BaseWidget focus = getFocusedWidget();
		// Zero never matches a service id, since those start at 200, so nothing is refocused when
		// no MenuItem had focus.
		short focusId = (short) 0;

		if (focus != null && (focus instanceof MenuItem)) {
			focusId = ((MenuItem) focus).commandId;
		}

		clearWidgets();

		if (showAdvanced) {
			layout.addItem(new MenuItem(this, "settings_40x40", StringTable.strings[181], null,
					(short) 31, 2));
			layout.addItem(new MenuItem(this, "mySubscription_40x40", StringTable.strings[232], null,
					(short) 45, 2));

			layout.addItem(new MenuItem(this, "about_40x40", StringTable.strings[186], null,
					(short) 36, 2));
		}

		if (showAdvanced && Settings.tileWidth > 0) {
			layout.addItem(new MenuItem(this, "services_40x40", StringTable.strings[187],
					null, (short) 42, 2));
		}

		if (visibleItems != null) {
			MenuItem fc = null;
			int oi = 1;

			for (int i = 0; i < visibleItems.size(); ++i) {
				ServiceEntry item = (ServiceEntry) visibleItems.elementAt(i);

				// Without advanced mode, only non-selectable entries are listed. Up to ten of them
				// get digit shortcuts 1 to 9, then 0; an eleventh gets none.
				if (showAdvanced || !item.selectable) {
					// digit shortcuts 1..9 and 0 for the first ten entries
					String shortcut = null;
					if (!item.selectable && oi <= 10) {
						shortcut = Integer.toString(oi == 10 ? 0 : oi);
						oi++;
					}
					// The id uses the index in visibleItems, not the position in the layout, so
					// onCommand maps it back with command - 200. Entry 3 gets id 203 even if
					// earlier entries are hidden.
					short id2 = (short) (200 + i);
					MenuItem mi = new MenuItem(this, item.getIconName(),
							item.description, shortcut, id2, 2);
					layout.addItem(mi);

					if (id2 == focusId) {
						fc = mi;
					}
				}
			}

			layout.paintAll(this);
			contentHeight = layout.layout(this, 0);

			if (fc != null) {
				setFocus(fc);
			}
		} else {
			layout.paintAll(this);
			contentHeight = layout.layout(this, 0);
		}
	}

	/**
	 * Processes the results of a service request.
	 * @param request Service request the result is assigned to.
	 * @param status Request completion status.
	 * @param response Returned data.
	 */
	@Override
	public void onStatus(Request request, int status, Object response) {
		// response must be a String array of at least seven fields. A null field skips its step,
		// and status is not checked.
		String[] fields = (String[]) response;
		String title = fields[0];
		String message = fields[1];
		String phoneNumber = fields[2];
		String serviceData = fields[3];
		String query = fields[4];
		String url = fields[5];
		String callback = fields[6];

		if (message != null) {
			Lightpilot.showMessage(title, message, null);
		} else {
			Lightpilot.closeCurrentDialog();
		}

		if (phoneNumber != null) {
			AppUtil.dialNumber(phoneNumber);
		}

		if (serviceData != null) {
			AppUtil.sendToServer(serviceData, query, -1);
		}

		if (url != null)
			AppUtil.openUrl(url);

		if ("syncAfterInvisible".equals(callback)) {
			hiddenSince = 0;
			lastCheckTime = 0;
			// Resets both markers to 0 and starts polling with command 11 every second.
			Lightpilot.uiHelper.schedule(1000L, (short) 11, this);
		}
	}

	/**
	 * Processes keyboard events.
	 * @param keyCode Key identifier.
	 * @param longTap true if the user holds the key.
	 */
	@Override
	public boolean processKey(int keyCode, boolean longTap) {
		int digit = AppUtil.identity(keyCode);

		if (digit >= '0' && digit <= '9') {
			String shortcut = Integer.toString(digit - '0');

			for (int i = 0; i < getWidgetCount(); ++i) {
				// Every item is cast to MenuItem, so the screen must hold only MenuItems.
				if (shortcut.equals(((MenuItem) getWidget(i)).arrowText)) {
					setFocusIndex(i);
					processKey(8, false);
					return false;
				}
			}
		}

		return super.processKey(digit, longTap);
	}

	/**
	 * Handles a command issued to the screen.
	 * @param command Command identifier.
	 * @param source Receiving dialog, if applicable.
	 */
	@Override
	public void onCommand(short command, Object source) {
		int ordinalValue;

		switch (command) {
		case 0:
			Lightpilot.popNavigation();
			break;

			
		case 6:
			executeSelected();
			break;
			
			
		case 7:
		case 135:
			break;

		case 69:
		case 175:
			super.onCommand(command, source);
			break;
		
		case 42:
			AppUtil.openUrl(Settings.serverQuery);
			break;

		case 11:
			// Polling waits for the canvas to be hidden, then shown again for more than 3000 ms.
			// If it is hidden at 5000 and shown at 9000, the sync fires on the first poll after
			// 12000.
			long now = System.currentTimeMillis();

			if (Lightpilot.getCanvas().isShown()) {
				if (hiddenSince != 0 && lastCheckTime == 0) {
					lastCheckTime = now;
				} else if (lastCheckTime != 0 && now - lastCheckTime > 3000) {
					FavouritesScreen screen = (FavouritesScreen) Lightpilot.getScreen(2);
					screen.requestData(true, false);
					hiddenSince = lastCheckTime = -1;
					Lightpilot.logMessage("service sync");
				}
			} else if (hiddenSince == 0) {
				hiddenSince = now;
			}

			// keep polling until the sync has been triggered
			if (hiddenSince != -1) {
				// Cancelling first keeps only one pending timer for command 11.
				Lightpilot.uiHelper.cancel(this, (short) 11);
				Lightpilot.uiHelper.schedule(1000L, (short) 11, this);
			}
			break;

		case 22:
			processKey(8, false);
			break;

		case 36:
		// Fixed menu items are handled by screen 0.
		case 31:
		case 45:
			Lightpilot.getScreen(0).onCommand(command, source);
			break;
		case 134:
			onItemChanged(0);
			requestRepaint(false);
			break;
		default:
			// Any other command is taken as a service id. visibleItems must be non-null and
			// command - 200 in range, or elementAt throws.
			ordinalValue = command - 200;
			select((ServiceEntry) visibleItems.elementAt(ordinalValue));
			break;
		}
	}

	/**
	 * -1 means no polling is running, and 0 means the moment has not yet been recorded.
	 */
	private long lastCheckTime = -1, hiddenSince = -1;

	@Override
	public void paintContent(Graphics g) {
		if (highlightY != -1) {
			g.setColor(0);
			g.drawLine(originX + 5, originY + highlightY - scrollOffset, originX + getWidth() - 5,
					originY + highlightY - scrollOffset);
		}

		super.paintContent(g);
	}
	
	/** Lays out the view. */
	@Override
	public boolean layout() {
		// Every layout rebuilds the menu from the current items.
		onItemChanged(0);
		return true;
	}
}
