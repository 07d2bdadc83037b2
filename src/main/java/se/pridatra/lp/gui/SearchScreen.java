/*
 * Lets the user pick a search category and text, then issues a search request and handles the
 * returned route. openQueryWith configures the shared screen 8 with an item id, mode, place, title
 * and starting category, rebuilds its widgets, lays it out and navigates there. setSearchType
 * rebuilds the widget list: mode selector, search field, then one MenuItem per category allowed by
 * the current mode. Selecting a category either descends into its children or runs the search
 * chain 18, then 162, which builds a SearchQuery and sends it with this screen as handler.
 * onStatus then opens a single hit directly, lists several on screen 9, or closes the dialog.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MenuItem;

public class SearchScreen extends TitledScreen {
	// position the list starts at
	private int contentHeight;

	// index of the first category item
	private int firstVisible;
	private InputField modeSelector;
	private InputField searchField;
	/**
	 * Mode 0, 1 or 2 selects which category flag filters the list and how command 162 fills the
	 * query.
	 */
	private int searchMode;
	private SearchCategory searchType;
	private String title;
	private PlaceEntry2 target;

	public SearchScreen(MainCanvas canvas) {
		super(canvas, 100, 8);
		scrollable = true;
		modeSelector = new InputField(this, StringTable.strings[0], true);
		searchField = InputField.create(this, StringTable.strings[482], false, InputField.MODE_TEXT);
		searchField.hintIndex = 18;
	}

	/**
	 * When preserveButton is true, the category that was open before regains focus if it shows up
	 * in the new list, for example when going back from a subcategory to the top level.
	 */
	private void setSearchType(SearchCategory searchType,boolean preserveButton) {
		SearchCategory previousSearchType;		
		if(preserveButton) {
			previousSearchType = this.searchType;
		} else {
			previousSearchType = null;
		}
		this.searchType = searchType;
		// All widgets are removed, so the selector and the search field must be added again on
		// every rebuild.
		clearWidgets();
		
		if(searchType == null) {
			setTitleOnly(title);
		} else {
			setTitleOnly(searchType.toString());
		}
		// The mode selector is filled with categories only in mode 2.
		if (searchMode == 2)
			Category.populateList(modeSelector);
		addWidget(modeSelector);
		addWidget(searchField);
		firstVisible = 2;
		searchField.attachSuffix(this,(short)18,"find_22x22");
		firstVisible = 3;
		SearchCategory[] tmp;
		
		// A null type lists the top-level categories; otherwise the children of the current
		// category are listed.
		if(searchType == null) {
			tmp = SearchCategory.categories;
		} else {
			tmp = searchType.children;
		}
		if(tmp != null) {
			for (int i = 0; i < tmp.length; ++i) {
				SearchCategory category = tmp[i];
				// The default category is never listed; selectedType falls back to it at the top
				// level.
				if (category == SearchCategory.defaultCategory) {
					continue;
				}
				// Each mode admits categories by one flag: mode 0 needs isLocal, mode 1 isPriority
				// and mode 2 isDefault.
				if ((category.isLocal && searchMode == 0)
						|| (category.isDefault && searchMode == 2)
						|| (category.isPriority && searchMode == 1))
				{
					MenuItem item = new MenuItem(this, category);
					addWidget(item);
					if (category == previousSearchType)
					{
						setFocus(item);						
					}
				}
			}
		}
	}

	/**
	 * Gives the category of a focused MenuItem; with focus elsewhere, it gives the open category,
	 * or the default category at the top level.
	 */
	private SearchCategory selectedType() {
		BaseWidget selected = getFocusedWidget();
		if (selected instanceof MenuItem)
			return ((MenuItem) selected).searchResult;
		return searchType == null ? SearchCategory.defaultCategory : searchType;
	}

	private String originName() {
		// The target place name when a target is set, otherwise the source name of the current GPS
		// position.
		return (target != null) ? target.getName() : Lightpilot.gpsTracker.currentPosition.getSourceName();
	}

	/**
	 * Sends a search with limit 2 and the current route index without showing the search screen;
	 * its results go to screen 8's onStatus.
	 */
	public static void openQuery(int source, int type, String query) {
		((SearchScreen) Lightpilot.getScreen(8)).setItemId(source);
		SearchQuery searchQuery = new SearchQuery();
		searchQuery.offset = type;
		searchQuery.limit = 2;
		searchQuery.type = Lightpilot.navigator
				.getRouteIndex();
		Lightpilot.createAlert(query, Request.search(searchQuery,
				Lightpilot.getScreen(8)));
	}

	public static void openQueryAt(int source, int type,
			PlaceEntry2 place, String query)
	{
		// A null category opens the screen at the top level.
		openQueryWith(source, type, place, query, null);
	}

	public static void openQueryWith(int source, int mode,
			PlaceEntry2 place, String title, SearchCategory type)
	{
		SearchScreen screen = (SearchScreen) Lightpilot.getScreen(8);
		screen.setItemId(source);
		screen.setMode(mode, place);
		screen.title = title;
		screen.setSearchType(type,false);		
		// Layout must follow setSearchType so the new rows get their bounds.
		screen.layout();
		Lightpilot.navigateTo(8, false);
		FavouritesScreen.isReady();
	}

	@Override
	public Vector getMenuItems() {
		Vector commands = new Vector();
		commands.addElement(new MenuCommand(StringTable.strings[156], (short) 18));
		commands.addElement(new MenuCommand(StringTable.strings[157], (short) 19));
		return commands;
	}

	private String buildLabel(int searchType, SearchCategory category, String originName) {
		// The destination is the typed text for the default category, otherwise the category's own
		// name.
		String destName = (category == SearchCategory.defaultCategory) ? searchField.getText()
				: category.toString();
		// The searchType argument receives query.limit: limit 2 uses template 267 with the
		// destination only, any other limit uses template 268 with destination and origin.
		if (searchType == 2)
			return AppUtil.formatTemplate(267, destName);
		return AppUtil.formatTemplate(268, destName, originName);
	}

	@Override
	public void onItemChanged(int index) {
		if (index == 0) {
			searchField.setValue("");
		}
	}

	public void setMode(int mode, PlaceEntry2 place) {
		searchMode = mode;
		target = place;
		scrollOffset = 0;
		// Only mode 2 enables the selector and shows the search field's label; scrolling is reset
		// and focus goes to the field.
		modeSelector.enabled = searchMode == 2;
		searchField.showLabel = modeSelector.enabled;
		setFocus(searchField);
		layout();
	}

	@Override
	public void onStatus(Request request, int status, Object object) {
		// The object is cast to a Route; a non-null route.source is shown as a message, with
		// #destName replaced by the origin name.
		Route route = (Route) object;
		int count = route.getCount();
		String message = route.source;
		if (message != null) {
			message = AppUtil.formatTemplatePlaceholder(message, "#destName", originName());
			Lightpilot.showMessage(StringTable.strings[5], message, null);
		}
		// The route is handed to screen 9 whenever it has hits, even when the single hit is opened
		// directly.
		if (count > 0) {
			((ItemSelectScreen) Lightpilot.getScreen(9))
					.showRoute(route, getItemId());
			if (count == 1) {
				// exactly one hit; open it directly
				Lightpilot.closeCurrentDialog();
				route.getItem(0).onChoice(
						styleIndex,
						getItemId(),
						false,
						null);
			} else {
				// several hits; present them on the list
				// screen
				Lightpilot.navigateTo(9, (message == null));
			}
		} else if (message == null) {
			// no hits and no message; close it
			Lightpilot.closeCurrentDialog();
		}
	}

	@Override
	public void onCommand(short cmd, Object param) {
		switch (cmd) {
		case 26:
			// The selector's index is stored in Settings.tileSpacing.
			Settings.tileSpacing = modeSelector.getSelectedIndex();
			break;
		case 134:
			// Rebuilds the list for the same category, keeping focus on the previously focused
			// category row.
			setSearchType(searchType,true);
			layout();
			break;
		case 0:
			// Back works in steps: first it clears focus, then it tries handleBack, then it
			// returns to the top level inside a category (unless the current type is 19), and
			// finally it pops navigation.
			if (focusedWidget != null)
			{
				focusedWidget = null;
				requestRepaint(false);
			}
			else if(!handleBack()) {
				if(searchType != null && Lightpilot.currentType() != 19) {
					setSearchType(null,true);
					layout();
					activate(500);
					requestRepaint(false);
				} else {
					Lightpilot.popNavigation();
				}
			}
			break;

		case 135:
			Lightpilot.popNavigation();
			break;

		case 1: {
			// open the selected category, or search in it if it has no children
			SearchCategory type = selectedType();
			if (type.children != null) {
				setSearchType(type,true);
				layout();
				requestRepaint(false);
			} else {
				onCommand((short) 18, null);
			}
			break;
		}

		case 18:
			// The search runs at once in mode 2, with a target, or with active GPS; otherwise a
			// dialog asks first, sending 162 on confirm and 7 on cancel.
			if ((searchMode == 2) || (target != null) || Lightpilot.gpsTracker.isActive()) {
				onCommand((short) 162, param);
			} else {
				AlertDialog dialog = new AlertDialog(
						StringTable.strings[5],
						StringTable.strings[421],
						StringTable.strings[152],
						StringTable.strings[158], this,
						(short) 162, (short) 7, (short) 7, null);
				Lightpilot.showDialog(dialog);
			}
			break;

		case 162: {
			SearchQuery query = new SearchQuery();
			SearchCategory type = selectedType();
			// The category code goes into offset; the typed text is used only for a hidden
			// category while the field is enabled.
			query.offset = type.code;
			if (searchField.enabled && type.isHidden) {
				query.text = searchField.getText();
			}
			String originName;
			// Mode 0 uses limit 1 and a position from the target or GPS, mode 1 uses limit 2 and
			// the route index, and mode 2 uses limit 4 and the selected category key as prefix.
			switch (searchMode) {
			case 0:
				query.limit = 1;
				if (target == null) {
					query.position = Lightpilot.gpsTracker.currentPosition;
					originName = Lightpilot.gpsTracker.currentPosition.getSourceName();
				} else {
					query.item = target;
					query.position = target.location;
					originName = target.getName();
				}
				break;
			case 1:
				query.limit = 2;
				query.type = Lightpilot.navigator.getRouteIndex();
				originName = StringTable.strings[484];
				break;
			case 2:
				Category category = (Category) modeSelector.getValue();
				String tmpName = category.key;
				query.limit = 4;
				query.prefix = tmpName;
				originName = category.name;
				break;
			default:
				originName = null;
				break;
			}
			// Settings are saved before the query is checked, so they persist even when the search
			// is refused.
			Lightpilot.saveSettings();
			// A query that is not simple shows an error message and sends no request.
			if (!query.isSimple()) {
				Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[350], null);
				break;
			}
			Request next = Request.search(query, this);
			Lightpilot.createAlert(buildLabel(query.limit, type, originName),
					next);
			break;
		}

		default:
			super.onCommand(cmd, param);
		}
	}

	@Override
	public void paintContent(Graphics g) {
		// fill the area between the header and the list
		int point = (contentHeight - scrollOffset);
		if (point > contentTop) {
			tilePopupShade(g, 0, contentTop, getWidth(),
					(point - contentTop));
		}
		// choose the menu key depending on the focused widget
		BaseWidget selected = getFocusedWidget();
		// A category row with children uses the one-argument message form, leaves and the search
		// field pass true, and the selector passes false.
		if (selected instanceof MenuItem) {
			if (selectedType().children != null) {
				showMessage(StringTable.strings[148]);
			} else {
				showMessage(StringTable.strings[148], true);
			}
		} else if (selected == modeSelector) {
			showMessage(StringTable.strings[148], false);
		} else {
			showMessage(StringTable.strings[148], true);
		}
		super.paintContent(g);
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean layout() {
		int screenWidth = getWidth();
		int fieldWidth = screenWidth - 16;
		int top = (contentTop + 8);
		// The selector is visible only in mode 2, where setMode enables it.
		modeSelector.visible = modeSelector.enabled;

		if (modeSelector.enabled) {
			// A label line sits above the selector; below it come the field height, another label
			// line and 7 px.
			top += Screen.labelFont.lineHeight;
			modeSelector.setBounds(8, top, fieldWidth,
					(Screen.fieldHeight));
			top += (Screen.fieldHeight + (Screen.labelFont.lineHeight + (4 + 3)));
		}

		searchField.setBounds(8, top, fieldWidth,
				(Screen.fieldHeight));
		searchField.marked = !modeSelector.enabled;
		top += (Screen.fieldHeight + 8);

		// store top for optional scrolling purposes
		contentHeight = top;
		int rowHeight = MenuItem.widthForStyle(4);
		int menuItems = getWidgetCount();
		// The first category row gets a separator line above it.
		if ((menuItems > firstVisible)
				&& (getWidget(firstVisible) instanceof MenuItem)) {
			MenuItem item = (MenuItem) getWidget(firstVisible);
			item.separatorAbove = true;
		}

		for (int i = firstVisible; i < menuItems; ++i) {
			// Each row spans the full width; for example, top 100 with three rows of 30 ends at
			// 190.
			getWidget(i).setBounds(0, top, screenWidth,
					rowHeight);
			top += rowHeight;
		}
		// store total height
		super.contentHeight = top;

		// determine if content is more than what fits the display; if so,
		// allow scrolling
		scrollable = (super.contentHeight > (height - topInset));
		setFocus(getFocusedWidget());

		return true;
	}
}
