/*
 * Builds a search form with two text fields, a category picker and a submit button, and turns what
 * the user enters into a place search request. open() fetches the shared screen instance, stores
 * the direction and flags, and navigates to it. onItemChanged then fills the picker from
 * Category.getLinked and runs command 75. Command 75 copies the chosen category's primary or
 * secondary link into symbol and relabels the fields from it. Submitting goes through command 18
 * and then 162, which checks the fields and sends a PlaceEntry request; onStatus sends the reply
 * to a choice screen, an error message or the result list.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.MapSymbol;
import se.pridatra.lp.util.PlaceEntry;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.TextWidget;

/**
 * Search form with two text fields and a category picker.
 */
public class JourneyFormPage extends TitledScreen implements Runnable {
	/**
	 * Link of the selected category, picked according to flags. It supplies the field texts and
	 * hints, the type code sent with requests, and the title overrides. It stays null until a
	 * category has been applied.
	 */
	private MapSymbol symbol = null;
	/** The soft-key highlight when last painted. */
	private int menuState;
	private InputField fromField = null;
	private InputField toField = null;
	private InputField savedPlaceField = null;
	/**
	 * 0 selects primary links and titles, and any other value selects secondary ones. It holds -1
	 * until open() sets it.
	 */
	private int flags = -1;
	private TextWidget submitButton = null;
	private boolean busy = false;

	public JourneyFormPage(MainCanvas canvas) {
		super(canvas, 7, 11);
		scrollable = true;
		fromField = InputField.create(this, StringTable.strings[482], true, InputField.MODE_TEXT);
		// Only the multi-tap implementation gets automatic spacing; other InputField kinds are
		// used as created.
		if (fromField instanceof MultiTapTextField) {
			((MultiTapTextField) fromField).autoSpace = true;
		}
		addWidget(fromField);
		toField = InputField.create(this, StringTable.strings[482], true, InputField.MODE_TEXT);
		addWidget(toField);
		// The picker starts disabled; onItemChanged enables it only when more than one linked
		// category exists.
		savedPlaceField = new InputField(this, StringTable.strings[0], true);
		savedPlaceField.enabled = false;
		addWidget(savedPlaceField);
		submitButton = new TextWidget(this, StringTable.strings[156], (short) 18);
		addWidget(submitButton);
		showMessage(StringTable.strings[148], false);
	}

	public static boolean isConnected()
	{
		return Category.hasPrimaryLinks;
	}

	/**
	 * Opens the form with the given direction and flags.
	 */
	public static void open(int direction, int flags)
	{
		// Reuses the registered screen instance, so flags and the item id persist until the next
		// call to open().
		JourneyFormPage page = (JourneyFormPage)Lightpilot.getScreen(11);
		page.setItemId(direction);
		page.flags = flags;
		Lightpilot.navigateTo(11, false);
		// When there are no visible categories, FavouritesScreen.isReady() is called and its
		// return value is ignored.
		if(Category.visible == null)
			FavouritesScreen.isReady();
	}
	
	/**
	 * Returns true both for null and for text containing neither '*' nor '?'. For example, "Main
	 * St" passes and "Ma*" fails.
	 */
	private boolean hasNoWildcards(String fromLocation)
	{
		return (fromLocation != null) ? 
			(fromLocation.indexOf("*") == -1 && fromLocation.indexOf("?") == -1) 
			: true;
	}

	/**
	 * Rebuilds the second field's drop-down: an empty entry, then the current-location entry
	 * (strings[64]), then the selected category's sub-items. It does nothing unless the picker
	 * holds a Category, so any earlier list stays in place.
	 */
	private void fillLocations()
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
			toField.setItems(items, -1, (short)1);
		}
		
	}

	
	public static boolean isRefreshing() {
		return Category.hasSecondaryLinks;
	}

	@Override
	public String getHint()
	{
		// The picker value is cast to Category directly, so it must hold a Category or null.
		Object value = savedPlaceField.getValue();
		return (value == null) ? null : ((Category)value).key;
	}
	
	
	@Override
	public Vector getMenuItems() 
	{
		Vector cmds = new Vector();
		// Send and clear, plus the time entry when the symbol enables it, are offered only after a
		// category has enabled the first field. Before that, the only entry is command 24, which
		// places a call.
		if(fromField.enabled)
		{
			cmds.addElement(new MenuCommand(StringTable.strings[156], (short)18));
			cmds.addElement(new MenuCommand(StringTable.strings[157], (short)19));
			if(symbol.enabled)
				cmds.addElement(new MenuCommand(StringTable.strings[188], (short)43));
		}
		else
			cmds.addElement(new MenuCommand(StringTable.strings[173], (short)24));

		return cmds;
	}

	@Override
	public void onItemChanged(int key) 
	{
		fillLocations();
		Vector items = Category.getLinked(flags == 0);

		if(items != null)
		{
			int selected = 0;
			// Keeps the last category whose key equals Settings.serverPath and defaults to index
			// 0. For example, keys [a, b, a] with serverPath "a" give index 2.
			for(int i = 0; i < items.size(); ++i)
				selected = ((Category)items.elementAt(i)).key.equals(Settings.serverPath) ? i : selected; 

			// With a single category there is nothing to choose, so the picker stays disabled and
			// layout hides it.
			savedPlaceField.enabled = items.size() > 1;
			savedPlaceField.setItems(items, selected, (short)26);
		}
		// Applies the selected category straight away, so symbol and the field labels are set
		// before focus and layout. On the first opening, symbol would otherwise stay null.
		onCommand((short)75, null);
		// A key of 0 also clears both fields through command 19.
		if(key == 0)
			onCommand((short)19, null);
		// Falls back to the picker while no category has been applied and the text fields are
		// disabled.
		setFocus(fromField.enabled ? fromField : savedPlaceField);
	}

	@Override
	public void paintTitle(Graphics g, int offset, int order, int key, Image icon)
	{
		if(symbol != null)
		{
			// A -1 in the symbol keeps the caller's value. sortKey overrides both offset and
			// order, so sortKey 3 paints with offset 3 and order 3.
			super.paintTitle(
					g, 
					(symbol.sortKey == -1) ? offset : symbol.sortKey, 
					(symbol.sortKey == -1) ? order : symbol.sortKey,
					(symbol.order == -1) ? key : symbol.order,
					(symbol.icon != null) ? symbol.icon : icon);

			// Draws the icon just above the content area; commands 26 and 75 grow contentTop by
			// its height plus 4 to make room.
			if(symbol.selectedIcon != null)
				g.drawImage(symbol.selectedIcon, 8, (contentTop-4), Graphics.LEFT|Graphics.BOTTOM);
		}
		else
			super.paintTitle(g, offset, order, key, icon);
	}

	/**
	 * Handles the response to a search request. 
	 */
	@Override
	public void onStatus(Request request, int error, Object arg) {

		// arg must be a PlaceEntry; request and error are not read.
		PlaceEntry entry = (PlaceEntry)arg;

		int count = entry.getCount();

		// Adopts the first result's kind when it differs, so later screens see the kind of the
		// actual matches.
		if(count > 0 && entry.getItem(0).kind != entry.kind)
			entry.kind = entry.getItem(0).kind;

		// There are three outcomes: server-offered options go to choice screen 12, no results show
		// a message chosen by kind (0 or other), and anything else goes to screen 9.
		if(entry.options != null)
		{
			ItemSelectScreen screen = (ItemSelectScreen)Lightpilot.getScreen(12); 
			screen.showChoices(entry);
			if(entry.info != null)
			{
				Lightpilot.showMessage(StringTable.strings[5], entry.info, null);
				Lightpilot.navigateTo(12, false);
			}
			else
				Lightpilot.navigateTo(12, true);
		}
		else if(count == 0)
			Lightpilot.showMessage(
					StringTable.strings[5],
					(entry.kind == 0) ?
							StringTable.strings[377] : StringTable.strings[376],
							null);
		else
		{
			ItemSelectScreen screen = (ItemSelectScreen)Lightpilot.getScreen(9);
			screen.showRoute(entry, getItemId());
			// Shortcut to best match			
			if(count == 1)
			{
				// A single match is chosen directly instead of showing the list, although
				// showRoute has already loaded it into screen 9.
				entry.getItem(0).onChoice(styleIndex, getItemId(), false, null);
				if(entry.info != null)
					Lightpilot.showMessage(StringTable.strings[5], entry.info, null);
			}
			else
			{
				if(entry.info != null)
				{
					Lightpilot.showMessage(StringTable.strings[5], entry.info, null);
					Lightpilot.navigateTo(9, false);
				}
				else
					Lightpilot.navigateTo(9, true);
			}
		}
	}

	public void setLocation(PlaceEntry2 entry)
	{
		fromField.setValue(entry.extras);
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
			// Reached either from command 18 directly or through the AlertDialog created there
			// with command 162.
			String street = ((Category)savedPlaceField.getValue()).key;
			String fromLocation = fromField.getText().trim();
			String toLocation = toField.getText().trim();
			// Only the second field is checked for wildcards.
			boolean valid = hasNoWildcards(toLocation);

			// Compares the raw text, not the trimmed copy. The current-location entry becomes a
			// marker string with the GPS latitude and longitude, such as
			// "__myCurrentLocation,59.3,18.0", and always counts as valid.
			if(toField.getText().equals(StringTable.strings[64]))
			{
				toLocation = "__myCurrentLocation,"+Lightpilot.gpsTracker.currentPosition.lat+","+Lightpilot.gpsTracker.currentPosition.lon;
				valid = true;
			}

			// Rewrites a leading "+46" as "0", so "+46812345" becomes "0812345".
			if(fromLocation.startsWith("+46"))
				fromLocation = "0" + fromLocation.substring(3);

			// An empty first field is reported before any wildcard error.
			if(fromLocation.length() == 0)
				Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[351], null);
			else if(!valid)
				Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[378], null);
			else
			{				
				// flags and the symbol's type code go into the request; flags also picks the alert
				// text.
				Request request = Request.create(new PlaceEntry(street, fromLocation, toLocation, flags, symbol.typeCode), 0, this);
				Lightpilot.createAlert((flags == 0) ? StringTable.strings[265] : StringTable.strings[266], request);
			}
			break;
		case 43:
			// Opens a time-entry dialog bound to the first field.
			Lightpilot.showInputDialog(
					fromField,
					(short)43,
					(short)43,
					StringTable.strings[188],
					InputField.MODE_TIME_BASE,
					20,
					StringTable.strings[152],
					null,
					"");
			break;
		case 134:
			// Re-runs onItemChanged with key 1, which refreshes the picker and the fields without
			// clearing the text.
			onItemChanged(1);
			requestRepaint(false);
			break;
		case 135:
			Lightpilot.popNavigation();
			break;
		case 26:  // The category picker changed
		case 75:
			{
				// 26 fires when the picker changes and 75 comes from onItemChanged. Both apply the
				// selected category, but only 26 repaints.
				boolean primary = flags == 0; 
				Object value = savedPlaceField.getValue();
				if(value != null && value instanceof Category)
				{
					Category cat = (Category)savedPlaceField.getValue();
					// flags 0 picks the primary link; any other value picks the secondary one.
					symbol = cat == null ? null : (primary ? cat.primaryLink : cat.secondaryLink);
					if(!Settings.serverPath.equals(cat.key)) // only store a changed selection
					{
						Settings.serverPath = cat.key;
						Lightpilot.saveSettings();
					}
					// Field texts and hints come from the symbol. A non-null hint adds one line
					// below its field in layout.
					fromField.enabled = true;
					fromField.text = symbol.hint;
					fromField.hint = symbol.text;
					toField.enabled = true;
					toField.text = symbol.title;
					toField.hint = symbol.subtitle;
					// Repopulates the second field's list and selects its first, empty entry.
					fillLocations();
					toField.selectIndex(0);
				}
				if(flags == 0)
					setTitleOnly(StringTable.strings[114]);
				else
					setTitleOnly(StringTable.strings[113]);
				// Makes room for the icon drawn in paintTitle by raising contentTop before layout
				// positions the fields from it.
				if(symbol != null && symbol.selectedIcon != null)
				{
					contentTop += (symbol.selectedIcon.getHeight()+4);
				}

				layout();
				if(command == 26)
					requestRepaint(false);
			}
			break;
		case 19:
			fromField.setValue("");
			toField.setValue("");
			requestRepaint(false);
			break;
		case 18:
			{
				// The first press only closes an open drop-down of the picker or the second field.
				if(savedPlaceField.closePopup() || toField.closePopup())
					break;

				// Ask before sending the current position when the GPS fix is not recent.
				if(toField.getText().equals(StringTable.strings[64]) && 
						!AppUtil.isGpsRecent())
				{
					Lightpilot.showDialog(
							new AlertDialog(
									StringTable.strings[5], StringTable.strings[421], 
									StringTable.strings[152], StringTable.strings[158],  
									this, (short)162, (short)7, (short)7, null));
					break;
				}
			}
			onCommand((short)162, arg);
			break;
		case 24:
			// Asks the platform to dial a fixed number; any exception is logged rather than shown.
			try
			{
				Lightpilot.instance.platformRequest("tel:5550100");
			}
			catch(Exception e)
			{
				Lightpilot.logError("call", e);
			}

			break;
		default:
			super.onCommand(command, arg);
			break;
		}
	}

	@Override
	public void paintContent(Graphics g)
	{
		// Draw the logo centred below the category picker while the second field is hidden.
		int midX = getWidth() / 2;
		if(!(toField.enabled))
		{
			// y is in screen space, so scrollOffset is subtracted. The image is loaded on every
			// paint.
			int y = savedPlaceField.top + savedPlaceField.height + 4 - scrollOffset;
			Image icon = AppUtil.loadImage("/telegate.png");
			g.drawImage(icon, midX, y, Graphics.TOP|Graphics.HCENTER);
		}

		// Records the soft-key state seen at this paint.
		menuState = Screen.softKeyState;

		super.paintContent(g);
	}


	@Override
	public boolean layout()
	{
		// Holds the full width, not half of it.
		int midX = getWidth(); 
		int y = contentTop + 8 + Screen.labelFont.lineHeight;
		savedPlaceField.visible = savedPlaceField.enabled;
		
		// Each text field advances y by the field height, one small-font line and 4, plus another
		// small line when it has a hint. With fieldHeight 20 and a small line of 10, a hinted
		// field advances 44.
		fromField.setBounds(8, y, midX-16, Screen.fieldHeight);
		y += Screen.fieldHeight+Screen.smallFont.lineHeight+4;
		if(fromField.hint != null)
			y += Screen.smallFont.lineHeight;
		
		toField.setBounds(8, y, midX-16, Screen.fieldHeight);
		y += Screen.fieldHeight+Screen.smallFont.lineHeight+4;
		if(toField.hint != null)
			y += Screen.smallFont.lineHeight;
		if(savedPlaceField.enabled)
		{
			savedPlaceField.setBounds(8, y, midX-16, Screen.fieldHeight);
			y += Screen.fieldHeight+4;
		}

		if(submitButton != null)
		{
			int width = submitButton.fitWidth(midX/3);
			y += 4;
			// The button is placed at least 40 pixels above the bottom, or lower if the fields
			// reach further. With height 300, button height 30 and inset 20, y is at least 210.
			y = Math.max(height-Screen.buttonHeight-40-topInset, y);
			submitButton.setBounds((midX-width)/2, y, width, Screen.buttonHeight);
			y += Screen.buttonHeight+8;
		}

		contentHeight = y;
		// Scrolling is enabled only when the content is taller than the visible height below
		// topInset.
		scrollable = contentHeight > height-topInset;

		// Until a directory is chosen there is no symbol, so no menu can be built: no success is reported.
		return symbol != null;
	}


	/**
	 * Does nothing.
	 */
	@Override
	public void run() 
	{
	}
}
