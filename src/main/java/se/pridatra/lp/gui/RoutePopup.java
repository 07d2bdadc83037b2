package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.Airspace;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.util.TransportDeparture;
import se.pridatra.lp.widget.Renderable;
import se.pridatra.lp.widget.TextWidget;

public class RoutePopup extends BaseScreen {

    private int centerX;                       // X anchor in screen space
    private int centerY;                       // Y anchor in screen space

    private Vector items;                      // items shown in this popup
    private boolean hasHeader;                 // should the popup offer a close button or close row
    private RouteRenderer routeItem;        // a route to show in this popup
    private TransportDeparture marker;    // a marker/departure to show in this popup
    private Airspace deviation;  // a deviation to show in this pop, along with buttons
    private Rect bounds;                // location/size on screen when rendered

    private Request session;             // Active network session (receiving place details)
    private boolean showIcons = true;    // Don't show icons for items that are still loading
    private long openTime;               // Time when an open item will close automatically

    private TextWidget closeButton;     // First button of the popup
    private TextWidget okButton;        // Second button, used by deviation popups

    private int anchorY;     // Y position for a deviation that should appear directly above or below
    private int anchorSide;  // Popup will appear above or below (0/1), like deviation.style

    public boolean dismissable = true;

    /**
     * Create a popup for the default item that closes automatically.
     * @param anchorX center X param screen coord
     * @param anchorY center Y param screen coord
     */
    public RoutePopup(int anchorX, int anchorY) {
        super(1, null);
        centerX = anchorX;
        centerY = anchorY;
        // Closes on its own 5000 ms after creation.
        openTime = System.currentTimeMillis() + 5000;
        hasHeader = true;
        if (hasHeader) {
            closeButton = new TextWidget(this, StringTable.strings[255], (short) 13);
            addWidget(closeButton);
        }
    }

    /**
     * Create a popup list with the given items, starting in the (centerX, centerY).
     * @param items the content i.e. list of items
     * @param header true if this popup should show a close button
     * @param anchorX center X param screen coord
     * @param anchorY center Y param screen coord
     */
    public RoutePopup(Vector items, boolean header, int anchorX, int anchorY) {
        super(1, null);
        this.items = items;
        this.hasHeader = header;
        centerX = anchorX;
        centerY = anchorY;

        // A single entry with this name needs its details requested first
        if (items.size() == 1) {
            Object single = items.elementAt(0);
            if (single instanceof PlaceEntry2) {
                PlaceEntry2 entry = (PlaceEntry2) single;
                // Only an entry with this name triggers a detail request. Icons stay hidden for
                // this popup, and the session is kept for onCommand.
                if (StringTable.strings[33].equals(entry.getName())) {
                    // Hide icons while the details are loading
                    showIcons = false;
                    session = Request.requestDetails(entry.location, entry);
                }
            }
        }

        if (header) {
            closeButton = new TextWidget(this, StringTable.strings[255], (short) 13);
            addWidget(closeButton);
        }
    }

    /**
     * Create a popup that displays route information.
     * @param route the route item to display
     * @param anchorX center X param screen coord
     * @param anchorY center Y param screen coord
     */
    public RoutePopup(RouteRenderer route, int anchorX, int anchorY) {
        super(1, null);
        routeItem = route;
        centerX = anchorX;
        centerY = anchorY;
    }

    /**
     * Create a popup that displays information about a marker/departure.
     * @param marker the marker/departure item to display
     * @param anchorX center X param screen coord
     * @param anchorY center Y param screen coord
     */
    public RoutePopup(TransportDeparture marker, int anchorX, int anchorY) {
        super(1, null);
        this.marker = marker;
        centerX = anchorX;
        centerY = anchorY;
    }

    /**
     * Create a popup that displays info for a deviation.
     * @param dev the deviation to display
     * @param anchorX center X param screen coord
     * @param anchorY center Y param screen coord
     * @param anchorYPos Y position for a deviation that should appear directly above or below
     */
    public RoutePopup(Airspace dev, int anchorX, int anchorY, int anchorYPos) {
        super(2, null);
        deviation = dev;
        centerX = anchorX;
        centerY = anchorY;
        this.anchorY = anchorYPos;
        anchorSide = dev.style;

        // isLarge always returns true, so deviation popups always get both buttons. That routes
        // key events to this popup's widgets.
        if (isLarge()) {
            closeButton = new TextWidget(this, StringTable.strings[215], (short) 182);
            closeButton.active = true;
            addWidget(closeButton);
            okButton = new TextWidget(this, StringTable.strings[158], (short) 0);
            okButton.leftActionEnabled = true;
            addWidget(okButton);
        }
    }

    /**
     * Get the popup size used for adjusting the Y position so that
     * the popup does not clip
     * @return the size
     */
    public static int getPanelHeight() {
        // This is a vertical size: a header line, three text lines and 32 px of padding, plus a
        // button row because isLarge is true. A header of 16 and text of 14 give 90 plus the
        // button row.
        int width = Screen.titleFont.lineHeight + Screen.bodyFont.lineHeight * 3 + 8 + 2 + 22;
        return isLarge() ? width + (Screen.buttonHeight + 4) : width;
    }

    private static boolean isLarge() {
        return true;
    }

    private TiledMapFrame getMapView() {
        return (TiledMapFrame) Lightpilot.getScreen(3);
    }

    /**
     * Show a simple rect with a list of items at any location
     */
    private int drawItems(Graphics g, Vector items, int centerX, int centerY, int yOffset,
                          int screenWidth, int screenHeight) {
        // If no items were specified, use the default item
        if (items == null) {
            items = new Vector();
            items.addElement(PlaceEntry2.createCar());
        }

        // For example, a 240 px screen allows 180 px of text per row.
        int maxItemWidth = (screenWidth * 3) / 4;    // Text is truncated to 3/4 of the screen width

        // First find out the width we need using the available font
        int lineHeight = Screen.bodyFont.lineHeight;
        // Rows are at least 24 px so the 22 px icons fit.
        int rowHeight = Math.max(lineHeight, 24);
        int textWidth = 0;
        int itemCount = items.size();
        int rowCount = 0;
        int specialRows = 0;    // number of special rows, like the close row or ellipsis

        Vector rows = new Vector();
        FontHelper font = Screen.bodyFont;
        for (int i = 0; i < itemCount; i++) {

            // More than 4 items: show the first 3 and an ellipsis
            if (i == 3 && itemCount > 4) {
                String ellipsis = "...";
                rowCount++;
                rows.addElement(ellipsis);
                specialRows++;
                break;
            }

            String item = items.elementAt(i).toString();

            // While the details of a single entry are loading, show a lookup text
            if (i == 0 && itemCount == 1 && session != null && !session.isFinished()) {
                Object obj = items.elementAt(0);
                if (obj instanceof PlaceEntry2 && ((PlaceEntry2) obj).details==null) {
                    item = StringTable.strings[263] + "...";
                }
            }

            item = font.truncateText(item, maxItemWidth);
            textWidth = Math.max(textWidth, font.getTextWidth(item));
            rowCount++;
            rows.addElement(item);
        }
        // A close row is drawn as text only when a header is wanted and no closeButton widget
        // exists.
        if (hasHeader && closeButton == null) {
            String item = Screen.labelFont.truncateText(StringTable.strings[255], maxItemWidth);
            textWidth = Math.max(textWidth, Screen.labelFont.getTextWidth(item));
            rowCount++;
            rows.addElement(item);
            specialRows++;
        }

        int popupWidth = textWidth + 8;
        if (showIcons) {
            // 22 px icon plus a 4 px gap, matching the textLeft shift below.
            popupWidth += 22 + 4;
        }

        drawFrame(g, Screen.labelFont.lineHeight * specialRows + rowHeight * (rowCount - specialRows) + 4,
                popupWidth, yOffset, screenWidth, screenHeight);

        int x = bounds.left;
        int y = bounds.top + yOffset;

        int textLeft = x + 4;
        if (showIcons) {
            textLeft += 4 + 22;
        }

        g.setColor(Theme.activePalette[198]);
        y += 4;
        for (int i = 0; i < rows.size(); i++) {
            // Special rows (ellipsis, close row) are always appended after the item rows, so the
            // last specialRows rows are special. For example, 5 rows with 2 special gives i > 2,
            // so rows 3 and 4.
            boolean rowIsSpecial = (i > rows.size() - 1 - specialRows);
            int itemHeight = rowIsSpecial ? lineHeight : rowHeight;

            // Draw the item's icon
            if (showIcons && i < items.size() && !rowIsSpecial) {
                ((Renderable) items.elementAt(i)).paint(g, x + 4, y + (itemHeight / 2) - 2,
                        Graphics.VCENTER | Graphics.LEFT);
            }

            if (rowIsSpecial) {
                Screen.labelFont.drawPlainText(g, (String) rows.elementAt(i), textLeft, y);
                y += Screen.labelFont.lineHeight;
            }
            else {
                font.drawPlainText(g, (String) rows.elementAt(i), textLeft,
                        y + (itemHeight - lineHeight) / 2);
                y += rowHeight;
            }
        }
        return 2;
    }

    /**
     * Show a route with its icon and description
     */
    private int drawRoute(Graphics g, RouteRenderer route, int centerX, int centerY, int yOffset,
                          int screenWidth, int screenHeight) {

        Route routeObj = Lightpilot.navigator.getRoute();
        String destName = route.getInstruction();
        String desc = route.getDetail(routeObj);

        // First find all pieces to include in the description
        int pad = 4 + 2;
        int iconSize = 40 + 12;

        // Try not to overflow too much...
        int maxWidth = (screenWidth < 240) ? screenWidth - 2*4 : screenWidth*4/5;
        // Reserve room for the 52 px icon frame and three paddings. A 320 px screen gives 256 - 64
        // = 192; a 200 px screen gives 192 - 64 = 128.
        maxWidth -= iconSize + 4 * 3;
        TextPanel description = new TextPanel(Screen.bodyFont, maxWidth);

        description.addLine(destName);
        if (desc != null) {
            description.addSpace(4);
            description.addLine(desc);
        }

        int width = description.getContentHeight() + 4 + iconSize + 12;
        int height = Math.max(description.computeHeight() + 2, 4 + iconSize) + 4;

        drawFrame(g, height, width, yOffset, screenWidth, screenHeight);
        int x = bounds.left;
        int y = bounds.top + yOffset;

        AppUtil.drawCornerFrame(g, x + 4, y + 4, iconSize, iconSize, 1, 128, 127,
                "/smallPictogramCorner.png");

        // Draw the icon
        route.drawPictogram(g, x + 4 + pad, y + 4 + iconSize / 2, true, Theme.activePalette[127]);

        g.setColor(Theme.activePalette[198]);
        description.drawItems(g, x + 8 + iconSize, y + 1 + 4);

        return 2;
    }

    /**
     * Show a departure with its icon and details
     */
    private int drawMarker(Graphics g, TransportDeparture departure, int centerX, int centerY, int yOffset,
                           int screenWidth, int screenHeight) {

        // Try not to overflow too much...
        int maxWidth = (screenWidth < 240) ? screenWidth - 2*4 : screenWidth*4/5;
        // Reserve the 22 px marker icon and three paddings.
        TextPanel s = new TextPanel(Screen.bodyFont, maxWidth - 22 - 4 * 3);

        s.addLine(departure.destination);
        s.addLine(departure.lineName);
        s.addLine(departure.formatDeparture());
        if (departure.note != null) {
            s.addLine(departure.note);
        }

        int width = s.getContentHeight() + 22 + 4 * 3;
        int height = Math.max(s.computeHeight(), 22) + 8 + 2;
        drawFrame(g, height, width, yOffset, screenWidth, screenHeight);
        int x = bounds.left;
        int y = bounds.top + yOffset;

        // Draw the marker
        departure.paint(g, x + 4, y + 4, 0);

        g.setColor(Theme.activePalette[198]);
        s.drawItems(g, x + 8 + 22, y + 1 + 4);

        return 2;
    }

    /**
     * Show a deviation with the duration and altitude change
     */
    private int drawDeviation(Graphics g, Airspace dev, int centerX, int centerY, int yOffset,
                              int screenWidth, int screenHeight) {

        // Try not to overflow too much...
        int maxWidth = (screenWidth < 240) ? screenWidth - 2*4 : screenWidth*4/5;

        // Must manually compute where the first column ends, which is where the second starts
        String[] items = new String[]{
            StringTable.strings[18],
            StringTable.strings[36],
            StringTable.strings[25]};
        int neededWidth = measureMax(items, Screen.bodyFont);

        // The sign column starts 12 px past the widest label, and the value column starts just
        // after a "+". A widest label of 60 puts the sign at 72 and the value at 72 plus the width
        // of "+".
        int keyWidth = neededWidth + 8 + 4;
        int modifierWidth = keyWidth + Screen.bodyFont.getTextWidth("+");


        Navigator navigator = Lightpilot.navigator;
        TextPanel s = new TextPanel(Screen.bodyFont, maxWidth - 2 * 4);

        // The header depends on whether the deviation has a label
        if (dev.label != null) {
            s.addTextWithFont(StringTable.strings[646] + ":", Screen.titleFont);
        }
        else {
            s.addTextWithFont(StringTable.strings[647] + ":", Screen.titleFont);
        }

        s.addStyledText(StringTable.strings[18] + ":", Screen.bodyFont, 4, false);
        // The sign is drawn in its own column and the value as an absolute number, so values line
        // up.
        s.addStyledText(dev.radius < 0 ? "-" : "+", Screen.bodyFont, keyWidth, false);
        s.addStyledText(AppUtil.formatDuration(Math.abs(dev.radius), false, 1), Screen.bodyFont, modifierWidth, true);
        s.addStyledText(StringTable.strings[36] + ":", Screen.bodyFont, 4, false);
        s.addStyledText(dev.altitude < 0 ? "-" : "+", Screen.bodyFont, keyWidth, false);
        s.addStyledText(AppUtil.formatDistanceUnit(Math.abs(dev.altitude), false), Screen.bodyFont, modifierWidth, true);
        s.addStyledText(StringTable.strings[25] + ":", Screen.bodyFont, 4, false);
        // Unlike the rows above, this value is the signed sum of the navigator offset and the
        // deviation, with no separate sign column.
        s.addStyledText(AppUtil.formatClockOffset(navigator.getRemainingTime() + dev.radius), Screen.bodyFont, modifierWidth, true);

        int width = s.getContentHeight() + 2 + 8;
        int height = s.computeHeight() + 2 + 4;
        drawFrame(g, height, width, yOffset, screenWidth, screenHeight);
        int x = bounds.left;
        int y = bounds.top + yOffset;

        g.setColor(Theme.activePalette[198]);
        s.drawItems(g, x + 4 + 1, y + 1 + 4);

        return 2;
    }

    private int measureMax(String[] items, FontHelper font) {
        int neededWidth = 0;
        for (int i = 0; i < items.length; i++) {
            int thisWidth = font.getTextWidth(items[i]);
            if (thisWidth > neededWidth) {
                neededWidth = thisWidth;
            }
        }
        return neededWidth;
    }

    /**
     * Private helper method that renders the popup window background, centered at the given
     * X/Y with the given screen limits.
     *
     * @param g the graphics object to draw on
     * @param popupHeight height that is needed
     * @param popupWidth width that is needed
     * @param yOffset a yOffset (mainly for animations)
     * @param screenWidth the width of the screen
     * @param screenHeight the height of the screen
     */
    private void drawFrame(Graphics g, int popupHeight, int popupWidth, int yOffset,
                           int screenWidth, int screenHeight) {

        if (closeButton != null || okButton != null) {
            popupHeight += Screen.buttonHeight + 4;
            // okButton is created only in the deviation constructor, which also creates
            // closeButton, so closeButton is non-null here. Each button gets (width - 16) / 2. At
            // width 100 both are 42 wide, at x 4 and x 54, leaving 8 between them.
            if (okButton != null) {
                // Add padding between buttons
                popupWidth = Math.max(popupWidth, 2 * Math.max(
                        closeButton.fitWidth(0), okButton.fitWidth(0)) + 16);
                int buttonWidth = (popupWidth - 16) / 2;
                // Button bounds are relative to the popup origin. render adds originX/originY when
                // painting them.
                closeButton.setBounds(4, popupHeight - Screen.buttonHeight - 4,
                        buttonWidth, Screen.buttonHeight);
                okButton.setBounds(popupWidth - buttonWidth - 4,
                        popupHeight - Screen.buttonHeight - 4,
                        buttonWidth, Screen.buttonHeight);
            }
            else {
                popupWidth = Math.max(popupWidth, closeButton.fitWidth(0) + 8);
                int buttonWidth = closeButton.fitWidth(0);
                closeButton.setBounds((popupWidth - buttonWidth) / 2, popupHeight - Screen.buttonHeight - 4,
                        buttonWidth, Screen.buttonHeight);
            }
        }

        // First adjust x to fit within the screen limits
        int popupX = Math.min(Math.max(4, centerX - popupWidth / 2), screenWidth - popupWidth - 4);

        // Place the popup above the selected point
        int popupY = (centerY - popupHeight - 22);

        // Special case, check if we are near the top or bottom of the screen, i.e.
        // in which case we put the popup below
        boolean below = false;
        // anchorY of 0 means "no anchor", so even a deviation anchored at exactly 0 uses the
        // centerY placement below. anchorSide 1 puts the popup above the anchor; any other value
        // puts it below.
        if (anchorY != 0) {
            // Deviation popup: place above/below anchor as appropriate
            if (anchorSide == 1) {
                popupY = (anchorY - popupHeight - 22);
            }
            else {
                popupY = (anchorY + 22);
                below = true;
            }
        }
        else if (popupY < 1) {
            if (popupY < screenHeight / 2) {
                popupY = Math.min(centerY + 22, screenHeight - popupHeight - 1);
                below = true;
            }
            else {
                popupY = 1;
            }
        }

        // Compensate for drawing offset
        popupY += yOffset;
        originX = popupX;
        originY = popupY;
        this.width = popupWidth;
        this.height = popupHeight;

        // The pointer meets the top edge when below, and the bottom row (height - 1) when above.
        int bubbleTipY = below ? popupY : popupY + popupHeight -1;
        // The pointer base stays at least 11 px from either popup corner, so its 6 px half-width
        // never reaches the rounded corners.
        int bubbleX = Math.min(popupX + popupWidth - 11, Math.max(popupX + 11, centerX - 10));
        int centerYScroll = centerY+yOffset;

        AppUtil.drawCornerFrame(g, popupX, popupY, popupWidth, popupHeight, 1, 199, 197, "/mapCorner.png");

        // Update the bounds of this popup
        bounds = new Rect(popupX, popupY - yOffset, popupWidth, popupHeight);

        // Draw the pointer if the anchor is outside the popup
        if (centerYScroll < popupY || centerYScroll > popupY + popupHeight) {
            g.setColor(Theme.activePalette[197]);

            if (below) {
                g.fillTriangle(centerX, centerYScroll,
                                   bubbleX - 6, bubbleTipY + 1,
                                   bubbleX + 6, bubbleTipY + 1);
            } else {
                g.fillTriangle(centerX, centerYScroll,
                                   bubbleX - 6, bubbleTipY,
                                   bubbleX + 6, bubbleTipY);
            }

            // Only the two slanted sides are outlined, so the base merges into the frame edge.
            g.setColor(Theme.activePalette[199]);
            g.drawLine(centerX, centerYScroll, bubbleX - 6, bubbleTipY);
            g.drawLine(centerX, centerYScroll, bubbleX + 6, bubbleTipY);
        }
    }

    public void dispose() {
        if (session != null) session.cancel();
    }

    /**
     * Test for empty content
     * @return true if contents if empty
     */
    public boolean isPersistent() {
        // Only items and routeItem are checked.
        return items == null && routeItem == null;
    }

    /**
     * Test whether this popup needs to close automatically.
     * @return true if it should close
     */
    public boolean isExpired() {
        // openTime 0 means the popup never times out. Only the default-item constructor sets a
        // deadline.
        return openTime != 0 && openTime < System.currentTimeMillis();
    }

    /**
     * Check whether this popup has a second button.
     *
     * @return true if the second button exists
     */
    public boolean hasOkButton() {
        return okButton != null;
    }

    @Override
    public Vector getMenuItems() {
        // Closes this popup before handing back the map's items.
        Lightpilot.closeCurrentDialog();
        return getMapView().getMenuItems();
    }

    @Override
    public void handlePointer(int x, int y, int state) {
        // Relay pointer events to this screen iff they happen in this popup
        if (contains(x, y)) {
            // Coordinates are made popup-relative for the widgets. If the popup is still the
            // current screen afterwards, the map also gets the untranslated event.
            super.handlePointer(x - originX, y - originY, state);
            // Still the active screen: let the map handle the event too
            if (Lightpilot.currentScreen == this) {
                getMapView().handlePointer(x, y, state);
            }
        } else {
            getMapView().handlePointer(x, y, state);
        }
    }

    @Override
    public void onCommand(short message, Object arg) {

        // Send all messages to the map
        getMapView().onCommand(message, arg);
    }

    @Override
    public boolean processKey(int keyCode, boolean captureWanted) {
        // Only popups with a second button handle keys themselves; all others pass keys to the
        // map.
        if (hasOkButton()) {
            return super.processKey(keyCode, captureWanted);
        } else {
            return getMapView().processKey(keyCode, captureWanted);
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        if (hasOkButton()) {
            super.onKeyUp(keyCode);
        } else {
            getMapView().onKeyUp(keyCode);
        }
    }

    /**
     * Check whether or not a given screen point is on top of this item.
     *
     * @param x the X param screen coord
     * @param y the Y param screen coord
     * @param deadzone the deadzone for small items
     * @return true if the given screen position matches this object
     */
    public boolean hitTest(int x, int y, int deadzone) {

        if (bounds != null && bounds.contains(x, y)) {
            return true;
        }

        // Otherwise just check if inside the dead zone
        int xDiff = centerX - x;
        int yDiff = centerY - y;
        // deadzone is compared with the squared distance, so it is a squared radius. A deadzone of
        // 400 accepts points within 20 px of the anchor.
        return xDiff * xDiff + yDiff * yDiff < deadzone;
    }

    @Override
    public void paint(Graphics g) {
        // The popup needs screen type 3 as its map. On any other screen it closes instead of
        // drawing.
        if (Lightpilot.currentType() != 3) {
            Lightpilot.closeCurrentDialog();
            return;
        }
        TiledMapFrame map = getMapView();

        int width = map.viewWidth;
        int height = map.viewHeight;
        int yOffset = map.contentTop;


        // Only one kind of content is drawn, in this order: route, marker, deviation, then items.
        if (routeItem != null) {
            drawRoute(g, routeItem, centerX, centerY, yOffset, width, height);
        }
        else if (marker != null) {
            drawMarker(g, marker, centerX, centerY, yOffset, width, height);
        }
        else if (deviation != null) {
            drawDeviation(g, deviation, centerX, centerY, yOffset, width, height);
        }
        else {
            drawItems(g, items, centerX, centerY, yOffset, width, height);
        }

        if (closeButton != null) {
            // Button positions follow the screen's scroll offset.
            closeButton.paint(g, originX + closeButton.left, originY + closeButton.top - scrollOffset);
        }
        if (okButton != null) {
            okButton.paint(g, originX + okButton.left, originY + okButton.top - scrollOffset);
        }
    }

    /**
     * Handles a command for the shown items; route popups ignore it.
     * @param action the id of the action to perform
     */
    public void activate(int action) {
        if (routeItem != null) {
            // Ignore for route popups
            return;
        }

        int mode = 0;
        // Action 3 selects mode 4; every other action uses mode 0.
        if (action == 3) {
            mode = 4;
        }

        if (items != null) {
            if (items.size() == 1 && items.elementAt(0) instanceof PlaceEntry2) {
                PlaceEntry2 entry = (PlaceEntry2) items.elementAt(0);
                // The session is handed to the entry and then dropped, so dispose no longer
                // cancels it.
                entry.onChoice(3, mode, false, session);
                session = null;
            } else {
                DetailScreen.show(items, false, 0, mode);
            }
        } else {
            // The popup without items shows the default item
            PlaceEntry2.createCar().onChoice(3, mode, false, session);
        }
    }

    @Override
    public boolean isModal() {
        return true;
    }
}
