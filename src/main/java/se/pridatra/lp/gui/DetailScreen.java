/*
 * Shows a details page for a list of items that are either place entries or traffic messages, with
 * an "i / n" chooser for stepping between them when there is more than one. The static show
 * methods fill the shared screen instance returned by Lightpilot.getScreen(6) and then navigate to
 * it. selectItem rebuilds everything for the chosen item: it empties the widget list, builds a
 * text panel plus positioned widgets, and relayout re-adds them below the title band. Missing data
 * is requested asynchronously, and onStatus and onResult store the answers and call selectItem
 * again, so the page is rebuilt rather than patched. needsReload and pendingDialog keep a rebuild
 * from starting another details request while one is pending.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.LocalSearchItem;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.DetailItem;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ReviewRating;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.DetailWidget;
import se.pridatra.lp.widget.DetailsItem;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.TextWidget;

/**
 * Screen slot 6. The widgets built for an item are stacked in one scrolling area under a title
 * band that paintTitle draws.
 */
public class DetailScreen extends TitledScreen
{
	/**
	 * Items being shown. Any element that is not a PlaceEntry2 is cast to TrafficMessage, so no
	 * other types may be put here.
	 */
	private Vector items;
	/**
	 * Mode 0 adds the distance line. Modes 0 and 2 add the coordinate footer. Mode 2 also draws a
	 * waypoint marker in the title and asks for confirmation before command 12.
	 */
	private int mode;
	/**
	 * Set when a weather image arrives. buildItemPanel drops the image once it is older than one
	 * hour.
	 */
	private long imageLoadedTime;
	/**
	 * Location the cached weather image belongs to. The image is discarded when the shown item
	 * lies more than 5000 away from it, in the units of distanceToPoint.
	 */
	private GeoPoint imageLocation;
	private Image image;
	/**
	 * Location of the item whose route values were last received. If the next item lies more than
	 * 20 away, the cached route texts are cleared.
	 */
	private GeoPoint lastPosition = null;
	/**
	 * Allows one round of data requests per item selection. It is cleared as soon as a request is
	 * made.
	 */
	private boolean needsReload;
	/**
	 * The texts from here to extraText are filled from a status 23 answer and cleared by
	 * clearCache.
	 */
	private String headerText = null;
	private String headerSubtext = null;
	private String footerText = null;
	private String footerSubtext = null;
	private String extraText = null;
	private int currentIndex;
	/**
	 * Screen type recorded by selectItem. It is passed to buildMenu, and bodyWidget lays out in a
	 * different way when it equals 3.
	 */
	private int route;
	/**
	 * flagB, flagC and routeIndex are only passed on to RouteRenderer.drawWaypoint in mode 2.
	 */
	private boolean flagB = true;
	private boolean flagC = false;
	private int routeIndex = 0;
	private TextPanel titleText;
	private TextPanel contentLayout;
	
	private int textPadding = 8;
	
	/**
	 * Widgets for the current item, positioned relative to the top of the content panel. relayout
	 * shifts them to screen coordinates.
	 */
	private Vector widgets = new Vector();
	
	private ChoiceWidget listWidget = new ChoiceWidget(this, null);
	private DetailsItem bodyWidget;
	private DetailWidget carButton;
	private DetailWidget pedestrianButton;
	private DetailWidget publicTransportButton;
	
	/**
	 * Details request in flight. While it is non-null no new request starts, and addAddress shows
	 * a loading text.
	 */
	private Request pendingDialog;

	public DetailScreen(MainCanvas canvas)
	{
		// The route, address and body widgets are created once and reused for every item, so their
		// values persist until clearCache resets them.
		super(canvas, 17, 6);
		
		listWidget.active = false;
		addWidget(listWidget);
		setFocusIndex(-1);
		bodyWidget = new DetailsItem(this, (short)3);
		carButton = new DetailWidget(this, null, "car_22x22", (short)2);
		pedestrianButton = new DetailWidget(this, null, "iPedestrian_22x22", (short)140);
		publicTransportButton = new DetailWidget(this, null, "ptPublicTransport_22x22", (short)170);	
	}
	
	private void relayout()
	{
		// The offset is added to each widget's top in place. Each build sets fresh bounds first,
		// so relayout must run exactly once per build, or the widgets would be shifted twice.
		clearWidgets();
		addWidget(listWidget);
		setFocusIndex(-1);
		for (int i = 0; i < widgets.size(); i++) {
			BaseWidget w = (BaseWidget)widgets.elementAt(i);
			// The extra 8 matches the content offset that paintContent uses when it draws
			// contentLayout.
			w.top += contentTop + 8;
			w.unfocus();
			addWidget(w);
			if (w instanceof MenuItem) {
				((MenuItem)w).iconTile = false;
			}
		}
	}

	private TextPanel buildPoiPanel(TrafficMessage poi)
	{
		int w = getWidth();
		
		layoutType = 0;
		// The right command depends on the menu size: none for 0 entries, the single command's
		// label and id for 1, and the menu opener 0x42 for more. getMenuItems builds entries only
		// for PlaceEntry2 items.
		Vector menu = getMenuItems();
		int size = menu.size();
		if (size == 0) {
			setMessage(StringTable.strings[148], (short)0, null, (short)-1);
		}
		else if (size == 1) {
			MenuCommand cmd = (MenuCommand)menu.elementAt(0);
			setMessage(StringTable.strings[148], (short)0, cmd.getLabel(), cmd.commandId);
		}
		else {
			setMessage(StringTable.strings[148], (short)0, StringTable.strings[154], (short)0x42);
		}
		
		TextPanel layout = new TextPanel(Screen.bodyFont, getWidth() - 16);
		
		layoutTitle(poi.toString(), null);

		// A null description means the message text has not been loaded yet. The else branch shows
		// a loading line instead.
		if (poi.description != null) {
			if (poi.colorIndex != -1) {
				layout.addPrice(poi.colorIndex);
			}
			if (poi.startTime >= 0 || Lightpilot.gpsTracker.isActive() || poi.segment != null) {
				layout.addGap(4);
				layout.addInfoItem(poi, Screen.bodyFont, 8);
			}
			if (poi.routable) {
				// Toggle button with command 0xb6 (182), which onCommand flips. It is centred and
				// placed 8 below the current panel height, and space is reserved so later text
				// flows under it.
				TextWidget star = new TextWidget(this, StringTable.strings[poi.highlighted ? 252 : 251], (short)0xb6);
				int sw = star.fitWidth(w / 3);
				star.setBounds((w - sw) / 2, layout.computeHeight() + 8, sw, Screen.buttonHeight);
				widgets.addElement(star);
				layout.addSpace(Screen.buttonHeight + 8);
			}
			layout.addGap(8);
			String heading = StringTable.strings[643];
			layout.addParagraph(heading, false);
			if (poi.footnote != null) {
				// The layout returns the body height used for both the bounds and the reserved
				// space.
				int bodyHeight = bodyWidget.layout(poi.footnote, w, (route != 3));
				bodyWidget.setBounds(0, layout.computeHeight(), w, bodyHeight);
				widgets.addElement(bodyWidget);
				layout.addSpace(bodyHeight);
			}
			String text = poi.description;
			if (text != null && text.length() > 0) {
				layout.addSpace(8);
				layout.addParagraph(StringTable.strings[644], true);
				layout.addIndentedLine(text, 8);
			}
			
			// Origin and destination end up in the caption block that addHeaderText pushes toward
			// the bottom of the screen.
			String caption = poi.origin;
			String subcaption = null;
			String bearing = poi.destination;
			if (bearing != null) {
				subcaption = StringTable.strings[59] + ": " + bearing;
			}
			addHeaderText(layout, caption, subcaption);
		}
		else {
			layout.addLine(StringTable.strings[261] + "...");
			// needsReload makes the request happen once per selection. updateItem later fills the
			// text and closes this alert.
			if (needsReload) {
				needsReload = false;
				Request req = Request.requestPois(items, this);
				Lightpilot.createAlert(StringTable.strings[261], req);
			}
		}
		
		return layout;
	}

	public static void show(Vector items, boolean backNavigation, int mode, int itemId)
	{
		show(items, backNavigation, mode, itemId, false, false, 0);
	}
	
	public static void show(Vector items, boolean backNavigation, int mode, int itemId, boolean routeMode, boolean flagC, int routeIndex)
	{
		// All callers share one screen object, so every field set here replaces the state of the
		// previous showing.
		DetailScreen screen = (DetailScreen)Lightpilot.getScreen(6);
		screen.items = items;
		screen.needsReload = true;
		// The chooser is only used for two or more items. isActive and layoutTitle also depend on
		// this flag.
		screen.listWidget.enabled = (items.size() > 1);
		screen.listWidget.visible = screen.listWidget.enabled;
		screen.mode = mode;
		screen.lastPosition = null;
		screen.flagB = routeMode;
		screen.flagC = flagC;
		screen.routeIndex = routeIndex;
		screen.clearCache();
		// itemId is applied only when it equals 2. Other values leave the screen's item id as it
		// was.
		if (itemId == 2) {
			screen.setItemId(itemId);
		}
		
		Vector list = new Vector();
		// Labels are "1 / 3", "2 / 3" and "3 / 3" for three items.
		for (int i = 0; i < items.size(); i++) {
			StringBuffer buf = new StringBuffer();
			buf.append("").append(i + 1).append(" / ").append(items.size());
			list.addElement(buf.toString());
		}
		screen.listWidget.setItems(list);
		screen.listWidget.setSelectedIndex(0);
		Lightpilot.navigateTo(6, backNavigation);
	}

	public static void showPoi(TrafficMessage poi, boolean backNavigation)
	{
		Vector v = new Vector();
		v.addElement(poi);
		show(v, backNavigation, 0, 0);
	}
	
	/**
	 * Each non-null line adds one label-font line height. The gap is height minus the panel
	 * height, minus h, minus 16, with a minimum of 8. Example: height 300, panel 200 and two
	 * 15-pixel lines give 300-200-30-16 = 54. A panel of 280 would give -26, so 8 is used instead.
	 */
	private void addHeaderText(TextPanel layout, String caption, String subcaption)
	{
		int h = 0;
		if (caption != null) {
			h += Screen.labelFont.lineHeight;
		}
		if (subcaption != null) {
			h += Screen.labelFont.lineHeight;
		}
		if (h != 0) {
			int gap = height - layout.computeHeight() - h - 16;
			layout.addSpace(gap <= 8 ? 8 : gap);
			if (caption != null) {
				int tw = Screen.labelFont.getTextWidth(caption);
				// The panel is drawn at x 8, so subtracting 8 centres the text on the screen
				// rather than on the panel.
				layout.layoutText(caption, Screen.labelFont, Theme.activePalette[6], (getWidth() - tw) / 2 - 8);
			}
			if (subcaption != null) {
				int tw = Screen.labelFont.getTextWidth(subcaption);
				layout.layoutText(subcaption, Screen.labelFont, Theme.activePalette[6], (getWidth() - tw) / 2 - 8);
			}
		}
	}
	
	private void buildItemPanel(PlaceEntry2 item)
	{
		// Blocks in 500 ms steps until the GPS tracker exists and has a current position, because
		// the distance computed below dereferences it.
		while (Lightpilot.gpsTracker == null || Lightpilot.gpsTracker.currentPosition == null) {
			try {
				Thread.sleep(500L);
			}
			catch (InterruptedException e) {
				// ignore.
			}
		}
		
		long now = System.currentTimeMillis();
		LocalSearchItem localSearchResult;
		if (item instanceof LocalSearchItem) {
			localSearchResult = (LocalSearchItem)item;
		}
		else {
			localSearchResult = null;
		}
		Address addr = item.details;
		GeoPoint pos = item.location;
		String extras = item.extras; // This is the list of phone numbers
		String url = item.url;
		Route route = Lightpilot.navigator.getRoute();
		boolean isWaypoint = (route != null && route.containsWaypoint(item));
		boolean isCurrentWaypoint = (item.kind == 9);
		// Stays -1 when the item has no location, which makes both the distance > 100 and distance
		// > 10 checks fail.
		int distance = -1;
		if (pos != null) {
			distance = Lightpilot.gpsTracker.currentPosition.distanceToPoint(pos);
		}
		
		// If the image is too old or if the location has changed too much, then force a reload.
		if ( (now > imageLoadedTime + 60 * 60 * 1000L) || (imageLocation != null && pos != null && imageLocation.distanceToPoint(pos) > 5000) ) {
			image = null;
			imageLocation = null;
		}
		if (lastPosition != null && pos != null && lastPosition.distanceToPoint(pos) > 20) {
			clearCache();
		}
		
		// The icon has a time parameter. Invalidate if the icon is too old.
		if (item.icon != null && item.index > 0) {
			long time = now / 1000;
			if (time > item.index) {
				item.icon = null;
			}
		}

		if (!item.read) {
			// The read flag is persisted immediately by saving the favourites list.
			item.read = true;
			((FavouritesScreen)Lightpilot.getScreen(2)).saveList(false, false);
		}
		boolean needsThumb = (item.serial != 0 && item.icon == null);
		boolean needsFlag = (localSearchResult != null && localSearchResult.state != 0);
		boolean needsDetails = (item instanceof DetailItem && item.state != 0);
		boolean needsAddress = (item.details == null && pos != null && item.isHidden("address"));
		boolean needsRouteButtons = (Lightpilot.gpsTracker.isActive() && distance > 100 && !Lightpilot.navigator.isNavigating() && item.isHidden("routeButtons"));
		boolean needsWeather = (pos != null && image == null && item.isHidden("weather"));
		
		// A request is made only if some data is missing, this selection has not requested yet,
		// and no request is pending.
		if ( (needsThumb || needsFlag || needsDetails || needsAddress || needsRouteButtons || needsWeather) && needsReload && pendingDialog == null) {
			needsReload = false;
			int windowHeight = getScreenHeight() - 16;
			// Example: with a screen height of 320, a DetailItem whose parent id is not 12 gets
			// 320*2/5 = 128 instead of 304.
			if (item instanceof DetailItem && ((DetailItem)item).getParentId() != 12) {
				windowHeight = getScreenHeight() * 2 / 5;
			}
			
			GeoPoint searchPosition = item.getBaseLocation();
			if (searchPosition == null && Lightpilot.gpsTracker.isActive()) {
				searchPosition = Lightpilot.gpsTracker.currentPosition;
			}
			// The search position is passed only when route buttons are needed. Otherwise null is
			// sent.
			pendingDialog = Request.requestDetails(item, windowHeight, needsRouteButtons ? searchPosition : null, Settings.session, needsFlag, needsDetails, (item.location != null && item.details == null), needsWeather, getScreenHeight() - 16, Screen.bodyFont.lineHeight, Theme.activePalette[3], this);
		}

		contentLayout = new TextPanel(Screen.bodyFont, getWidth() - 16);
		contentLayout.linkHandler = this;
		
		setSubtitle(item);
		
		// Caption and key are shown in a message once, then nulled so later rebuilds of the same
		// item do not show them again.
		if (item.caption != null || item.key != null) {
			StringBuffer buf = new StringBuffer();
			if (item.caption != null) {
				buf.append(AppUtil.formatTemplate(402, item.caption));
				if (item.key != null) {
					buf.append(":\n\n");
				}
				item.caption = null;
			}
			if (item.key != null) {
				buf.append(item.key);
				item.key = null;
			}
			Lightpilot.showMessage(StringTable.strings[5], buf.toString(), null);
		}

		if (item.location != null && mode == 0 && Lightpilot.gpsTracker.isActive() && !isWaypoint && !isCurrentWaypoint) {
			contentLayout.addGap(8);
			contentLayout.addItemDistance(item);
		}

		//
		// Build the header and action widgets
		//
		
		Vector hiddenWidgets = item.getHiddenWidgets();
		// The order of the item's hidden-widget list decides the order on the page. Each add
		// method appends at the panel's current height.
		for (int i = 0, n = hiddenWidgets.size(); i < n; i++) {
			String widget = (String)hiddenWidgets.elementAt(i);
			
			// Route buttons additionally need a location, a non-waypoint item and a distance over
			// 10.
			if (widget.equals("routeButtons") && (item.location != null) && (!isWaypoint) && (!isCurrentWaypoint) && distance > 10) {
				addRouteButtons(needsRouteButtons);
			}
			else if (widget.equals("review")) {
				addReview(item);
			}
			else if (widget.equals("image")) {
				addImage(item);
			}
			else if (widget.equals("info")) {
				addInfo(item, textPadding);
			}
			else if (widget.equals("address")) {
				addAddress(addr);
			}
			else if (widget.equals("weather")) {
				addWeather(item, textPadding);
			}
			else if (widget.equals("footer")) {
				addAddressLine(item, textPadding, pos);
			}
			else if (widget.equals("contact")) {
				addContactButtons(item, extras, url);
			}
		}

		layoutType = 0;
		// Only the 0x42 menu opener or no right command is used here, depending on whether
		// buildMenu returns entries.
		if (item.buildMenu(styleIndex, this.route, this).size() > 0) {
			setMessage(StringTable.strings[148], (short)0, StringTable.strings[154], (short)0x42);
		}
		else {
			setMessage(StringTable.strings[148], (short)0, null, (short)-1);
		}
	}

	private void addInfo(PlaceEntry2 item, int margin)
	{
		if (item.snippet != null) {
			contentLayout.addGap(8);
			// The heading is skipped for HTML snippets.
			if (!item.isHtml()) {
				contentLayout.addParagraph(StringTable.strings[626], true);
			}
			contentLayout.addIndentedLine(item.snippet, margin);
		}
	}

	private void addAddressLine(PlaceEntry2 item, int margin, GeoPoint location)
	{
		String line = null;
		// In other modes line stays null, so only the subtitle line reaches addHeaderText.
		if (mode == 0 || mode == 2) {
			contentLayout.addGap(8);
			if (location == null) {
				// Only an expanded DetailItem in state 0 triggers an address request and a loading
				// text. Any other item without a location gets the plain text of entry 469.
				if (item instanceof DetailItem && ((DetailItem)item).expanded && item.state ==  0) {
					line = StringTable.strings[270] + "...";
					Request.requestAddress(item.details, true, item, this);
				}
				else {
					line = StringTable.strings[469];
				}
			}
			else {
				// Example output: the formatted latitude, a comma and a space, then the formatted
				// longitude.
				line = location.formatLat() + ", " + location.formatLon(); 
			}
		}
		String subHeader = item.getSubtitle();
		if (subHeader != null) {
			subHeader = StringTable.strings[59] + ": " + subHeader;
		}
		addHeaderText(contentLayout, line, subHeader);
	}

	private void addContactButtons(PlaceEntry2 item, String extras, String url)
	{
		int w = getWidth();

		if (extras != null || url != null) {
			contentLayout.addGap(8);
			contentLayout.addParagraph(StringTable.strings[625], false);
			if (extras != null) {
				// Numbers are separated by ';'. At most five get call buttons, with commands 142
				// to 146, which onCommand forwards to the item.
				Tokenizer tokens = new Tokenizer(item.extras, ';');
				int n = tokens.countTokens();
				if (n > 5) n = 5; // Only 5 numbers are shown
				for (int i = 0; i < n; i++) {
					BaseWidget button = new MenuItem(this, "call_28x28", tokens.nextToken(), null, (short)(142 + i), 5);
					int bh = MenuItem.widthForStyle(5);
					button.setBounds(0, contentLayout.computeHeight(), w, bh);
					widgets.addElement(button);
					contentLayout.addSpace(bh);
				}
			}
			if (url != null) {
				// The URL button uses command 0x19 and shows the URL itself as its label.
				BaseWidget button = new MenuItem(this, "openUrl_28x28", url, null, (short)0x19, 5);
				int bh = MenuItem.widthForStyle(5);
				button.setBounds(0, contentLayout.computeHeight(), w, bh);
				widgets.addElement(button);
				contentLayout.addSpace(bh);
			}
			((MenuItem)widgets.elementAt(widgets.size() - 1)).focusable = false;
		}
	}

	public static void showItem(PlaceEntry2 item, boolean backNavigation, int mode, int itemId)
	{
		Vector v = new Vector();
		v.addElement(item);
		show(v, backNavigation, mode, itemId);
		// onShown runs only after the screen has been filled and navigation has started.
		item.onShown();
	}

	public static void showItem(PlaceEntry2 item, boolean backNavigation, int mode, int itemId, boolean routeMode, boolean flagC, int routeIndex)
	{
		Vector v = new Vector();
		v.addElement(item);
		show(v, backNavigation, mode, itemId, routeMode, flagC, routeIndex);
		item.onShown();
	}

	private void addAddress(Address addr)
	{
		int w = getWidth();

		String heading = StringTable.strings[39];
		// The leading space is only added when something already precedes the heading.
		if (contentLayout.computeHeight() > 0) {
			contentLayout.addSpace(8);
		}
		contentLayout.addParagraph(heading, false);
		StringBuffer buf = new StringBuffer();
		if (addr != null) {
			Category category = Category.findByKey(addr.key);
			String text = addr.title;
			if (text.length() > 0) {
				buf.append(text).append("\n");
			}
			text = addr.fallback;
			// The fallback is shown in parentheses unless it is empty, equals the street or is
			// "-".
			if (!text.equals("") && !text.equals(addr.street) && !text.equals("-")) {
				buf.append("(").append(text).append(")").append("\n");
			}
			text = addr.street;
			// Flagged categories order the street before the number, giving "Main 12", while
			// others give "12 Main". trim removes the space when either part is empty.
			if ( (category != null && category.flagged) ) {
				text = new StringBuffer().append(text).append(" ").append(addr.number).toString().trim();
			}
			else {
				text = new StringBuffer().append(addr.number).append(" ").append(text).toString().trim();
			}
			if (text.length() > 0) {
				buf.append(text).append("\n");
			}
			// The area is skipped for special categories and when it repeats the street.
			if ( (category == null || !category.special) && (text = addr.area).length() > 0 && !text.equals(addr.street)) {
				buf.append(text).append("\n");
			}
			if (category != null) {
				buf.append(category.name).append("\n");
			}
			else if (addr.key != null && addr.key.length() > 0) {
				buf.append(addr.key).append("\n");
			}
			// Every line was appended with a trailing newline, and this drops the final one.
			if (buf.length() > 1) {
				buf.setLength(buf.length() - 1);
			}
		}
		else {
			// Without an address, a loading text is shown while a request is pending. Otherwise
			// the text of entry 375 is shown.
			if (pendingDialog != null) {
				buf.append(StringTable.strings[263]).append("...");
			}
			else {
				buf.append(StringTable.strings[375]);
			}
		}

		int bh = bodyWidget.layout(buf.toString(), w, (route != 3));
		bodyWidget.setBounds(0, contentLayout.computeHeight(), w, bh);
		widgets.addElement(bodyWidget);
		contentLayout.addSpace(bh);
	}
	
	private void layoutTitle(String title, String subtitle)
	{
		int w = getWidth();
		
		this.title = title;
		this.subtitle = subtitle;
		// The wrap width leaves 36 pixels on the right for the item icon that paintTitle draws.
		titleText = new TextPanel(this.title, Screen.titleFont, w - 24 - 12);
		// The title band is at least 26 high. A 20-pixel title gives 26, and a 40-pixel title
		// gives 44. contentTop then grows by the subtitle line and the chooser.
		contentTop = Math.max(titleText.computeHeight() + 4, 26) + 0;
		
		if (this.subtitle != null) {	
			contentTop += Screen.bodyFont.lineHeight + 3;
		}
		if (listWidget.enabled) {
			// The chooser is half the screen width, centred, and sits directly under the title and
			// subtitle.
			listWidget.setBounds(w / 4, contentTop, w / 2, Screen.fieldHeight);
			contentTop += listWidget.height + 4;
		}
	}

	private void addReview(PlaceEntry2 item)
	{
		ReviewRating reviews = item.getReviewRating();
		if (reviews != null) {
			contentLayout.addGap(4);
			contentLayout.addReviews(reviews);
		}
	}

	private void addWeather(PlaceEntry2 item, int margin)
	{
		// Shown only once a weather image has been received through onStatus.
		if (image != null && item.location != null) {
			int w = getWidth();
			contentLayout.addGap(8);
			contentLayout.addParagraph(StringTable.strings[457], true);
			contentLayout.addImage(image, 1);
			contentLayout.addSpace(image.getHeight() + 4);
			// Command 110 opens PoiDetailScreen for the item.
			TextWidget button = new TextWidget(this, StringTable.strings[254], (short)110);
			int bw = button.fitWidth(w / 3);
			button.setBounds((w - bw) / 2, contentLayout.computeHeight() + 4, bw, Screen.buttonHeight);
			widgets.addElement(button);
			contentLayout.addSpace(Screen.buttonHeight + 4);
		}
	}
	
	private void selectItem(int index, boolean onScreen)
	{
		// subtitle is reset because setSubtitle only sets it for kinds 4, 5 and 6.
		subtitle = null;
		Object item = items.elementAt(index);
		// When the user is already on this screen, the previous screen is recorded. Otherwise the
		// current one is recorded.
		route = onScreen ? Lightpilot.getPreviousScreen() : Lightpilot.currentType();
		widgets.removeAllElements();
		currentIndex = index;
		scrollOffset = 0;
		if (item instanceof PlaceEntry2) {
			buildItemPanel((PlaceEntry2)item);
		}
		else {
			contentLayout = buildPoiPanel((TrafficMessage)item);
		}
		relayout();
		// The total scroll height is the title band, the panel and a 16-pixel bottom margin.
		contentHeight = contentTop + contentLayout.computeHeight() + 16;
		scrollable = true;
	}

	public static void replaceItem(PlaceEntry2 item)
	{
		DetailScreen screen = (DetailScreen)Lightpilot.getScreen(6);
		// The new item takes the place of the one being shown, which is then rebuilt.
		screen.items.setElementAt(item, screen.currentIndex);
		screen.selectItem(screen.currentIndex, false);
	}
	
	private void addRouteButtons(boolean isNew)
	{
		contentLayout.addGap(8);
		
		int w = getWidth();
		Navigator navigation = Lightpilot.navigator;
		
		int buttonHeight = Screen.buttonHeight;
		int cw = w - 16;
		int y = contentLayout.computeHeight();
		
		int ch;
		
		// Fonts must be initialised before computeLabelWidth measures the labels.
		DetailWidget.initFonts();
		
		// While navigating, only one button is shown, with command 0x96 (150). Its label depends
		// on isTracking.
		if (navigation.isNavigating()) {
			carButton.setText(StringTable.strings[navigation.isTracking() ? 146 : 145]);
			carButton.setCommandId((short)0x96);
			ch = DetailWidget.computeLabelWidth(cw, carButton.getText(), isNew);
			carButton.setBounds(8, y, cw, ch);
			widgets.addElement(carButton);
			y += ch + 4;
		}
		else {
			carButton.setText(StringTable.strings[143]);
			carButton.setCommandId((short)2);
			ch = DetailWidget.computeLabelWidth(cw, carButton.getText(), isNew);
	
			pedestrianButton.setText(StringTable.strings[144]);
			pedestrianButton.setCommandId((short)140);
			ch = DetailWidget.computeLabelWidth(cw, pedestrianButton.getText(), isNew);
			
			// Both buttons use the same height ch. Example: start y 100 and ch 40 put the car at
			// 100 and the pedestrian at 144, and y ends at 188.
			carButton.setBounds(8, y, cw, ch);
			widgets.addElement(carButton);
			y += ch + 4;
			pedestrianButton.setBounds(8, y, cw, ch);
			widgets.addElement(pedestrianButton);
			y += ch + 4;
		}
		
		// Reserves exactly the height the buttons cover, so later panel text flows below them.
		contentLayout.addSpace(y - contentLayout.computeHeight());
	}
	
	private void addImage(PlaceEntry2 item)
	{
		if (item.icon != null) {
			contentLayout.addGap(4);
			contentLayout.addImage(item.icon, 4);
			contentLayout.addSpace(item.icon.getHeight());
		}
	}
	
	private void setSubtitle(PlaceEntry2 item)
	{
		// Kind 4 shows the item's folder, while kinds 6 and 5 show fixed texts. Other kinds have
		// no subtitle.
		if (item.kind == 4) {
			this.subtitle = item.folder;
		}
		else if (item.kind == 6) {
			this.subtitle = StringTable.strings[531];
		}
		else if (item.kind == 5) {
			this.subtitle = StringTable.strings[533];
		}
		
		layoutTitle(item.getName(), this.subtitle);
	}

	/**
	 * Clears the route texts and button values, so values computed for another location are not
	 * shown for the new item.
	 */
	private void clearCache()
	{
		headerText = null;
		headerSubtext = null;
		footerText = null;
		footerSubtext = null;
		extraText = null;

		carButton.setValues(null, null);
		pedestrianButton.setValues(null, null);
		publicTransportButton.setValues(null, null);
	}

	@Override
	public Vector getMenuItems()
	{
		// Traffic messages get an empty menu, so buildPoiPanel ends up with no right command for
		// them.
		Object item = items.elementAt(currentIndex);
		if (item instanceof PlaceEntry2) {
			return ((PlaceEntry2)item).buildMenu(styleIndex, route, this);
		}
		else {
			return new Vector();
		}
	}
	
	@Override
	public void onItemChanged(int itemId)
	{
	}

	@Override
	public void handlePointer(int x, int y, int action)
	{
		// For taps inside the chooser, scrollOffset is subtracted from y before normal dispatch.
		// paintTitle draws the chooser at its unscrolled bounds.
		if (listWidget.enabled && listWidget.contains(x, y)) {
			y -= scrollOffset;
		}
		super.handlePointer(x, y, action);
	}

	
	public void updateItem(int id, String description, String footnote, boolean refresh) {
		// Only the first traffic message with a matching id is updated.
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof TrafficMessage) {
				TrafficMessage poi = (TrafficMessage)item;
				if (poi.id == id) {
					poi.description = description;
					poi.footnote = footnote;
					break;
				}
			}
		}
		// When refreshing, the page is rebuilt and the loading alert opened in buildPoiPanel is
		// closed.
		if (refresh) {
			selectItem(currentIndex, true);
			Lightpilot.closeCurrentDialog();
		}
	}
	
	@Override
	public void paintTitle(Graphics g, int colorTop, int colorBottom, int textColor, Image closeIcon)
	{
		// The band covers contentTop, so it includes the subtitle and the chooser.
		int h = contentTop - 0;
		int th = titleText.computeHeight();
		// Same title band height as in layoutTitle. The title is centred vertically in it, and the
		// icon is drawn at its middle on the right edge.
		int y = Math.max(th + 4, 26);
		int w = getWidth();
		
		if (colorTop == colorBottom) {
			g.setColor(colorTop);
			g.fillRect(0, 0, w, h);
		}
		else {
			AppUtil.fillVerticalGradient(g, 0, 0, w, h, colorTop, colorBottom);
		}
		// A fading strip is tiled directly under the band.
		AppUtil.drawTiledImage(g, "/titleFading.png", 0, 0 + h, w, 0);
		
		g.setColor(textColor);
		
		// Example: a 20-pixel title in a 26-pixel band is drawn at y (26-20)/2+1 = 4.
		titleText.drawItems(g, 4, (y - th) / 2 + 1);

		// Item icon or route flag
		Object item = items.elementAt(currentIndex);
		// The icon is anchored at the right edge, 4 pixels in, at the vertical middle of the title
		// band.
		int iconY = 0 + (y / 2);
		int x = w - 4;
		if (item instanceof PlaceEntry2) {
			if (mode == 2) {
				RouteRenderer.drawWaypoint(g, x, iconY, !flagB, flagC, routeIndex, 10);
			}
			else {
				((PlaceEntry2)item).paint(g, x, iconY, 10);
			}
		}
		else {
			((TrafficMessage)item).paint(g, x, iconY, 10);
		}

		if (subtitle != null) {
			if (Settings.getLanguage().rightToLeft) {
				// For right-to-left languages the subtitle is aligned to the right edge.
				Screen.bodyFont.drawPlainText(g, subtitle, w - 4 - Screen.bodyFont.getTextWidth(subtitle), 0 + y);
			}
			else {
				Screen.bodyFont.drawPlainText(g, subtitle, 4, 0 + y);
			}
		}
		if (listWidget.enabled) {
			listWidget.paint(g, listWidget.left, listWidget.top);
		}
	}

	@Override
	public void onResult(Request req, int status, int subStatus, Object data)
	{
		// Status 1 collapses an expanded DetailItem and rebuilds the page.
		if (status == 1) {
			PlaceEntry2 item = (PlaceEntry2)items.elementAt(currentIndex);
			if (item instanceof DetailItem) {
				((DetailItem)item).expanded = false;
			}
			selectItem(currentIndex, true);
		}
		else {
			// A finished details request clears pendingDialog. Unless subStatus is 70, the result
			// ends here with a repaint and is not passed to the superclass.
			if (status == 23) {
				pendingDialog = null;
				if (subStatus != 70) {
					requestRepaint(false);
					return;
				}
			}
			super.onResult(req, status, subStatus, data);
		}
	}
	
	@Override
	public void onStatus(Request req, int status, Object addedData)
	{
		if (status == 4) {
			Lightpilot.showMessage(StringTable.strings[193], (String)addedData, null);
		}
		else if (status == 25) {
			Vector flagged = (Vector)addedData;
			if (flagged.size() > 0) {
				((FavouritesScreen)Lightpilot.getScreen(2)).addAll(flagged);
				show((Vector)addedData, false, mode, 0);
			}
			else if (Lightpilot.isAlertShown()) {
				Lightpilot.closeCurrentDialog();
			}
		}
		else if (status == 1) {
			Object[] params = (Object[])addedData;
			// The first item of the returned route provides the location, which is copied into the
			// DetailItem that asked for it.
			PlaceEntry2 newItem = ((se.pridatra.lp.util.Route)params[0]).getItem(0);
			DetailItem current = (DetailItem)params[1];
			
			GeoPoint position = newItem.location;
			PlaceEntry2 cur = (PlaceEntry2)items.elementAt(currentIndex);
			
			current.expanded = false;
			current.location = position;
			// The page is only rebuilt if the updated item is still the one being shown.
			if (current == cur) {
				selectItem(currentIndex, true);
				cur.onShown();
			}
		}
		else if (status == 23) {
			Object[] params = (Object[])addedData;
			PlaceEntry2 selected = (PlaceEntry2)params[0];
			
			// Answers for an item that is no longer shown are discarded, but pendingDialog is
			// still cleared below.
			if (selected == items.elementAt(currentIndex)) {
				// A six-element answer carries the route texts for the car and pedestrian buttons.
				// A two-element answer carries weather image bytes.
				if (params.length > 2) {
					headerText = (String)params[1];
					headerSubtext = (String)params[2];
					footerText = (String)params[3];
					footerSubtext = (String)params[4];
					extraText = (String)params[5];
					lastPosition = selected.location;
					carButton.setValues(headerText, headerSubtext);
					pedestrianButton.setValues(footerText, footerSubtext);
				}
				else {
					// Weather image
					byte[] imageData = (byte[])params[1];
					if (imageData != null) {
						image = Image.createImage(imageData, 0, imageData.length);
						imageLocation = selected.location;
						imageLoadedTime = System.currentTimeMillis();
					}
				}
			}
			pendingDialog = null;

			// The rebuild resets the scroll and focus, so both are saved and restored. Focus is
			// only restored if that index still exists.
			int scrollTop = scrollOffset;
			int oldItemId = getItemId();
			selectItem(currentIndex, true);
			if (oldItemId < getWidgetCount()) {
				setFocusIndex(oldItemId);
			}
			scrollOffset = scrollTop;

			requestRepaint(false);
		}
	}

	@Override
	public void onCommand(short cmd, Object source)
	{
		if (cmd == 0) {
			Lightpilot.popNavigation();
		}
		else if (cmd == 39) {
			// needsReload is set only when the selection really changed, so reselecting the same
			// item does not send new requests.
			int newIndex = listWidget.getSelectedIndex();
			if (currentIndex != newIndex) {
				needsReload = true;
			}
			selectItem(newIndex, (Lightpilot.currentType() == 6));
		}
		else {
			Object item = items.elementAt(currentIndex);
			if (item instanceof PlaceEntry2) {
				PlaceEntry2 detailItem = (PlaceEntry2)item;
				switch (cmd) {
				case 2:
				case 3:
				case 8:
				case 20:
				case 25:
				case 94:
				case 140:
				case 142:
				case 143:
				case 144:
				case 145:
				case 146:
				case 148:
				case 150:
				case 170:
				case 179:
				case 180:
					detailItem.onCommand(cmd, source);
					break;
				case 12:
					if (mode == 2) {
						// In mode 2 a confirmation dialog is shown first. It reports back to this
						// screen with command 0x26.
						Lightpilot.showDialog(new AlertDialog(StringTable.strings[160], AppUtil.formatTemplate(432, detailItem.getName()), StringTable.strings[150], StringTable.strings[151], this, (short)0x26, (short)-1, (short)-1, null));
						break;
					}
					detailItem.onCommand(cmd, null);
					break;
				case 18:
					JourneyPage.open(-1, detailItem.details);
					break;
				case 22:
					processKey(8, false);
					break;
				case 23:
					// The item's location becomes the GPS position. The cache is cleared and
					// needsReload set so route data is requested again for the new position.
					Lightpilot.gpsTracker.setPosition(new GpsPoint(detailItem.location.lat, detailItem.location.lon, 0), 4);
					clearCache();
					needsReload = true;
					selectItem(currentIndex, true);
					// The message closes itself after 5000 ms.
					Lightpilot.showMessage(StringTable.strings[167], StringTable.strings[501], null).setTimeout(5000L);
					break;
				case 38:
					RouteEditorScreen.addPoint(detailItem);
					Lightpilot.popNavigation();
					break;
				case 55:
					Request request = Request.requestUpdate(detailItem.location, this);
					Lightpilot.createAlert(StringTable.strings[261], request);
					break;
				case 110:
					PoiDetailScreen.showFor(detailItem);
					break;
				case 159:
					Lightpilot.popNavigation();
					break;
				default:
					super.onCommand(cmd, item);
				}
			} else {
				TrafficMessage poi = (TrafficMessage)item;
				switch (cmd) {
				case 3:
					((MapScreen)Lightpilot.getScreen(3)).showPoi(poi);
					break;
				case 22:
					processKey(8, false);
					break;
				case 182:
					// Turning the highlight on stays on this page and asks the owner for data,
					// unless the previous screen is 18. Every other case goes back.
					poi.highlighted = !poi.highlighted;
					if (poi.highlighted && (Lightpilot.getPreviousScreen() != 18)) {
						poi.owner.requestData();
						break;
					}
					Lightpilot.popNavigation();
					break;
				default:
					super.onCommand(cmd, item);
				}
			}
		}
	}

	public int addTextRow(TextPanel layout, String caption, String id)
	{
		int w = getWidth();
		
		// The button is centred and placed from contentLayout's current height. The returned
		// value, Screen.buttonHeight + 4, is the space the caller must reserve.
		TextWidget widget = new TextWidget(this, caption, (short)0x19, id);
		int ww = widget.fitWidth(w / 3);
		widget.setBounds((w - ww) / 2, contentLayout.computeHeight() + 4, ww, Screen.buttonHeight);
		widgets.addElement(widget);
		return Screen.buttonHeight + 4;
	}

	@Override
	public boolean processKey(int key, boolean repeat)
	{
		PlaceEntry2 item;
		Object object = items.elementAt(currentIndex);
		if (object instanceof PlaceEntry2) {
			item = (PlaceEntry2)object;
		}
		else {
			item = null;
		}
		
		boolean retVal = true;
		switch (key) {
		case 2:
		case 5:
			// Keys 2 and 5 step the chooser. The page is rebuilt only if the selection moved.
			if (listWidget.enabled) {
				listWidget.handleAction(key, repeat);
				if (listWidget.getSelectedIndex() != currentIndex) {
					needsReload = true;
					selectItem(listWidget.getSelectedIndex(), true);
					requestRepaint(false);
				}
			}
			break;
		case 268435206:
			// This key runs command 12 only for items of kinds 4, 5 and 6.
			if (item != null && (item.kind == 4 || item.kind == 5 || item.kind == 6)) {
				item.onCommand((short)12, null);
			}
			break;
		case 268435207:
			// This key runs the call command of the first number, and only when the item has phone
			// numbers.
			if (item != null && item.extras != null) {
				item.onCommand((short)142, null);
			}
			break;
		default:
			retVal = super.processKey(key, repeat);
		}
		return retVal;
	}

	@Override
	public void paintContent(Graphics g)
	{
		g.setColor(Theme.activePalette[3]);
		// The panel is drawn with the same offsets that relayout gave the widgets, so text and
		// widgets scroll together.
		contentLayout.drawItems(g, 8, contentTop + 8 - scrollOffset);
		super.paintContent(g);
	}
	
	@Override
	public boolean canClose()
	{
		return isActive();
	}
	
	@Override
	public boolean isActive()
	{
		// A page with no widgets and no chooser always counts as active. Otherwise the superclass
		// decides.
		return (widgets.size() == 0 && !listWidget.enabled) ? true : super.isActive();
	}
	
	public int getMode()
	{
		return mode;
	}

	@Override
	public boolean layout()
	{
		// Rebuilds the current item only while its index is valid for the list. Otherwise only the
		// title band is laid out again.
		if (items != null && (currentIndex < items.size())) {
			selectItem(currentIndex, true);
		}
		else {
			layoutTitle(title, subtitle);
		}
		// Before the first show there is no item, so no menu can be built: no success is reported.
		return items != null;
	}
}
