/*
 * A route planning form with timeField, a destination field, an origin field, a saved-place picker
 * and a submit button. open() fetches the shared screen, optionally pre-fills it from an Address
 * through showTrip, and navigates to it. onItemChanged syncs the picker with Category and rebuilds
 * the origin drop-down. Submitting goes through command 18 and then 162 into startJourney, which
 * assembles an Address and sends it with Request.requestAddress. onStatus either resolves a single
 * result, completing any pending action stored by startJourney, or shows the list screen; the
 * picker's key is kept in Settings.serverHost.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.TextWidget;

public class JourneyPage extends TitledScreen implements Runnable {

	private InputField timeField;
	/** The soft-key highlight when last painted. */
	private int menuState;
	private InputField destinationField;
	private InputField originField;

	private InputField extraField;
	private InputField savedPlaceField;
	private TextWidget submitButton;

	private boolean busy = false;
	/**
	 * Starts true and is cleared once the first syncSavedPlace has filled the origin list.
	 */
	private boolean needsRefresh = true;
	/**
	 * The action to run on pendingJourney when exactly one result arrives: 1 and 2 send it
	 * commands 2 and 3, 3 adds it to favourites, and 0 does nothing.
	 */
	private int pendingAction = 0;
	/**
	 * The journey passed to startJourney; onStatus copies the resolved details and location into
	 * it.
	 */
	private PlaceEntry2 pendingJourney = null;
	
	public JourneyPage(MainCanvas canvas)
	{	
		super(canvas, 7, 1);
		scrollable = true;

		timeField = InputField.create(this, StringTable.strings[3], true, InputField.MODE_TEXT);
		timeField.hint = StringTable.strings[491];
		addWidget(timeField);

		destinationField = InputField.create(this, StringTable.strings[488], true, InputField.MODE_TEXT);
		destinationField.hint = StringTable.strings[490];
		addWidget(destinationField);

		originField = InputField.create(this, StringTable.strings[487], true, InputField.MODE_TEXT);
		originField.hint = StringTable.strings[489];
		addWidget(originField);

		savedPlaceField = new InputField(this, StringTable.strings[0], true);
		addWidget(savedPlaceField);

		submitButton = new TextWidget(this, StringTable.strings[156], (short)18);
		addWidget(submitButton);

		showMessage(StringTable.strings[148], false);
		setTitleOnly(StringTable.strings[107]);
	}
	

	public static void open(int direction, Address location)
	{
		JourneyPage page = (JourneyPage)Lightpilot.getScreen(1);
		// showTrip runs before navigation, so the fields are already filled when the screen
		// appears.
		if(location != null)
			page.showTrip(location);
		page.setItemId(direction);
		// A given address is shown, not cleared on arrival.
		Lightpilot.navigateTo(1, true, (location != null) ? 1 : 0);
	}

	/**
	 * Refreshes the picker from Category and lays out again only when its enabled state flipped,
	 * because layout hides a disabled picker.
	 */
	private void syncSavedPlace()
	{
		boolean changed = savedPlaceField.enabled;
		Category.populateList(savedPlaceField);
		if(changed != savedPlaceField.enabled)
			layout();

		// fillPlaceList runs here only the first time.
		if(needsRefresh)
		{
			fillPlaceList();
			needsRefresh = false;
		}
	}

	/**
	 * Builds the origin drop-down: an empty entry, the current-location entry, then the selected
	 * category's sub-items. It does nothing unless the picker holds a Category.
	 */
	private void fillPlaceList()
	{
		Object val = savedPlaceField.getValue();
		if(val != null && val instanceof Category)
		{
			Enumeration subs = ((Category)val).subItems.elements();
			Vector items = new Vector();
			items.addElement("");
			items.addElement(StringTable.strings[64]);
			while(subs.hasMoreElements())
				items.addElement(subs.nextElement());
			originField.setItems(items, -1, (short)166);
 		}
	}

	@Override
	public String getHint()
	{
		Object value = savedPlaceField.getValue();
		// Checks the type before casting and returns null for any value that is not a Category.
		return (value != null && value instanceof Category) ? 
				((Category)value).key : null;
	}

	@Override
	public Vector getMenuItems() 
	{
		Vector cmds = new Vector();
		cmds.addElement(new MenuCommand(StringTable.strings[156], (short)18));
		cmds.addElement(new MenuCommand(StringTable.strings[157], (short)19));
		return cmds;
	}

	@Override
	public void onItemChanged(int triggerKey) {
		// Syncs when visible categories exist or FavouritesScreen.isReady() returns false. The
		// first category disables timeField, which triggers a layout.
		if(Category.visible != null || !FavouritesScreen.isReady())
		{
			syncSavedPlace();
			if(isChanged(timeField))
				layout();
		}
		fillPlaceList();

		// A triggerKey of 0 clears every field and focuses the first focusable widget.
		if(triggerKey == 0)
		{
			onCommand((short)19, (Object)null);
			selectFirstFocusable();
		}
		requestRepaint(false);
	}

	/**
	 * Handles the response to a route planning request. 
	 */
	@Override
	public void onStatus(Request request, int error, Object arg) {

		// arg must be an Object[] whose first element is the Route.
		Object[] pair = (Object[])arg;

		Route route = (Route)pair[0];
		boolean exactItem = true;

		// Non-zero route flags or a source message are shown as notices; either one also passes
		// false to navigateTo.
		if(route.flags != 0)
		{
			String msg = StringTable.strings[355];
			Lightpilot.showMessage(StringTable.strings[5], msg, null);
			exactItem = false;
		}
		else if(route.source != null)
		{
			Lightpilot.showMessage(StringTable.strings[5], route.source, null);
			exactItem = false;
		} 
		
		// With exactly one result, a pending journey takes over its details and location, and the
		// stored action runs before the item itself is chosen.
		if(route.getCount() == 1)
		{
			PlaceEntry2 item = route.getItem(0);
			if(pendingAction != 0 && pendingJourney != null)
			{
				pendingJourney.details = item.details;
				pendingJourney.location = item.location;
				PlaceEntry2 place = pendingJourney;
				if(pendingAction == 1)
					place.onCommand((short)2, null);
				else if(pendingAction == 2)
					place.onCommand((short)3, null);
				else if(pendingAction == 3)
				{
					FavouritesScreen favs = (FavouritesScreen)Lightpilot.getScreen(2);
					favs.addDestination(place);
				}
			}
			route.getItem(0).onChoice(styleIndex, getItemId(), false, null);
		}
		else 
		{
			// Zero results and several results both go to list screen 9.
			ItemSelectScreen screen = (ItemSelectScreen)Lightpilot.getScreen(9);
			screen.showRoute(route, getItemId());
			Lightpilot.navigateTo(9, exactItem);
		}
	}


	public void showJourney(PlaceEntry2 item)
	{
		Address address = item.details;
		// The origin takes the first non-null of area, fallback and extra, or an empty string; the
		// destination takes street or an empty string.
		String area = (address.area != null) ? address.area : 
			(address.fallback != null) ? address.fallback : 
				(address.extra != null) ? address.extra : "";

		originField.setValue(area);
		destinationField.setValue((address.street != null) ? address.street: "");
	}

	public void startJourney(PlaceEntry2 journey, int action)
	{
		this.pendingJourney = journey;

		this.pendingAction = action;
		// A journey's details are sent unchanged. With null, or with a journey that has no
		// details, an Address is built from the fields.
		Address destination = (journey == null) ? null : journey.details;
		boolean myLocation = false;

		if(destination == null)
		{
			destination = new Address();
			String area = originField.getText();
			if(area.equals(StringTable.strings[64]))
			{
				// The current-location entry becomes a GPS marker and skips isValid; any other
				// origin takes Settings.serverHost as its key.
				area = "__myCurrentLocation,"+Lightpilot.gpsTracker.currentPosition.lat+","+Lightpilot.gpsTracker.currentPosition.lon;
				myLocation = true;
			}
			else
				destination.key = Settings.serverHost;
			destination.area = area;
			destination.street = destinationField.getText().trim();
			// The timeField text is sent as the address number.
			destination.number = timeField.getText().trim();
		}

		// Area plus street must be non-empty; the marker string always satisfies this.
		if((myLocation ? true : destination.isValid()) &&
			(destination.area + destination.street).length() > 0)
		{
			Request request = Request.requestAddress(destination, false, null, this);
			Lightpilot.createAlert(StringTable.strings[263], request);
		}
		else
			Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[348], null);
	}

	public void showTrip(Address address)
	{
		// A non-empty key becomes the stored saved place, and settings are saved.
		if(address.key != null && address.key.length() > 0)
		{
			Settings.serverHost = address.key;
			Lightpilot.saveSettings();
		}

		String start = address.area;
		// extra replaces area only when it is longer than 3 characters.
		if(address.extra != null && address.extra.length() > 3)
			start = address.extra;
		else if(start == null)
			start = "";
		originField.setValue(start);

		String stop = address.street;
		String time = address.number;
		// Appends the number after a space, so street "Main" and number "12" give "Main 12", and a
		// null street with number "12" gives " 12".
		stop = ((stop == null) ? "" : stop) + (time != null ? " "+time : "");

		destinationField.setValue(stop);
	}

	@Override
	public void onCommand(short command, Object arg)
	{
		switch(command)
		{

		case 0 : // Navigate back, closing the drop-down if open.
			if(focusedWidget != null)
			{
				focusedWidget = null; requestRepaint(false);
			}
			else if(!handleBack())
				Lightpilot.popNavigation();
			break;
		case 162:
			startJourney(null, 0);
			break;

		case 166: 
			// Move focus to the destination field once an origin is picked
			if(originField.getSelectedIndex() >= 1)
				setFocus(destinationField);
			break;

		case 19:
			originField.setValue("");
			destinationField.setValue("");
			timeField.setValue("");
			if(extraField != null)
				extraField.setValue("");
			requestRepaint(false);
			break;
		case 18:
			// The first press only closes an open picker or origin drop-down. A GPS fix that is
			// not recent asks for confirmation, and confirming leads to 162.
			if(savedPlaceField.closePopup() || originField.closePopup())
				break;

			// Ask before sending the current position when the GPS fix is not recent.
			if(originField.getText().equals(StringTable.strings[64]) && 
					!AppUtil.isGpsRecent())
			{
				Lightpilot.showDialog(
						new AlertDialog(
								StringTable.strings[5], StringTable.strings[421], 
								StringTable.strings[152], StringTable.strings[158],  
								this, (short)162, (short)7, (short)7, null));
				break;
			}

			onCommand((short)162, arg);
			break;
		case 134: // Return
			syncSavedPlace();
			requestRepaint(false);
			break;
		case 135:
			Lightpilot.popNavigation();
			break;
			
		case 26: // User changed saved place index
			// Only a changed key updates Settings.serverHost, the history and the saved settings;
			// the origin list is rebuilt either way.
			String placeName = ((Category)savedPlaceField.getValue()).key;
			if(!placeName.equals(Settings.serverHost))
			{
				Settings.serverHost = placeName;
				Category.addHistory(placeName);
				syncSavedPlace();
				Lightpilot.saveSettings();
				requestRepaint(false);
			}
			fillPlaceList();
			requestRepaint(false);
			break;
		
		default:
			super.onCommand(command, arg);
		}
	}
	
	/**
	 * Disables the field whenever the picker holds a Category and returns true only when this
	 * flips it from enabled to disabled, so callers lay out once. It never re-enables the field.
	 */
	public boolean isChanged(InputField field)
	{
		if(field != null && savedPlaceField != null)
		{
			Object value = savedPlaceField.getValue();
			if(value instanceof Category)
			{
				Category category = (Category)value;
				boolean old = field.enabled;
				field.enabled = false;
				return (old != field.enabled);
			}
		}
		return false;
	}
	
	@Override
	public void paintContent(Graphics g)
	{
		// Checked on every paint so that the layout adjusts the first time a category appears.
		if(isChanged(timeField))
			layout();
		menuState = Screen.softKeyState;
		super.paintContent(g);
	}
	
	@Override
	public boolean layout()
	{
		int midX = getWidth();
		// Each text field advances y by the field height, a label line, a small line and 4. With
		// fieldHeight 20, a label line of 12 and a small line of 10, that is 46 per field.
		int y = contentTop + Screen.labelFont.lineHeight+8;

		int width = midX-16;
		// timeField and the picker take no space while they are disabled.
		timeField.visible = timeField.enabled;
		savedPlaceField.visible = savedPlaceField.enabled;
		if(timeField.enabled)
		{
			timeField.setBounds(8, y, width, Screen.fieldHeight);
			y += Screen.fieldHeight + Screen.labelFont.lineHeight + Screen.smallFont.lineHeight+4;
		}
		destinationField.setBounds(8, y, width, Screen.fieldHeight);
		y += Screen.fieldHeight + Screen.labelFont.lineHeight + Screen.smallFont.lineHeight+4;

		originField.setBounds(8, y, width, Screen.fieldHeight);
		y += Screen.fieldHeight + Screen.labelFont.lineHeight + Screen.smallFont.lineHeight+4;
		
		if(savedPlaceField.enabled)
		{
			savedPlaceField.setBounds(8, y, width, Screen.fieldHeight);
			y += Screen.fieldHeight + Screen.labelFont.lineHeight + 4;
		}
		
		if(submitButton != null)
		{
			int endX = submitButton.fitWidth(midX/3);
			// The button stays at least 40 pixels above the bottom unless the fields reach lower.
			y = Math.max(height-topInset-Screen.buttonHeight-40, y);
			submitButton.setBounds((midX-endX)/2, y, endX, Screen.buttonHeight);
			y = submitButton.top+Screen.buttonHeight+8;
		}

		contentHeight = y;
		scrollable = contentHeight > height-topInset;
		
		// Always reports success, whether or not a category has been chosen.
		return true;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void run()
	{
	}
}
