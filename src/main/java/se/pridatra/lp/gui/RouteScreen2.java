/*
 * Presents a route-search form with destination, via and origin text fields, an optional list of
 * saved categories and a submit button, and turns the input into a route request. Picking a
 * category in the list switches Settings.serverHost, records it in history and refills the origin
 * field's choices with an empty entry, a current-location entry and the category's sub-items.
 * Submitting checks GPS freshness when the origin is current location, then sends a request
 * through Request.create. The response arrives in onStatus, which either applies a single result
 * directly or hands the results to the item selection screen. The saved list's enabled flag drives
 * both its visibility and the layout, so refreshSavedList re-runs layout whenever that flag flips.
 */
package se.pridatra.lp.gui;

import static se.pridatra.lightpilot.StringTable.strings;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.TextWidget;

public class RouteScreen2 extends TitledScreen {

    private InputField fromField;
    /** The palette when last painted. */
    private int[] theme;
    private InputField toField;
    private InputField viaField;
    private InputField savedList;
    /**
     * Stays true until the first refreshSavedList call, so that call is the only one that fills
     * the origin choices; later refills come from onItemChanged and command 26.
     */
    private boolean firstRun = true;
    private TextWidget submitButton;
    
    public RouteScreen2(MainCanvas host) {
        super(host, 7, 37);
        scrollable = true;
        
        // Widgets are added in the same top-to-bottom order that layout places them: destination,
        // via, origin, saved list, then the button.
        toField = InputField.create(this, strings[492], true, InputField.MODE_TEXT);
        toField.hint = strings[494];
        addWidget(toField);
        
        viaField = InputField.create(this, strings[493], true, InputField.MODE_TEXT);
        viaField.hint = strings[495];
        addWidget(viaField);
        
        fromField = InputField.create(this, strings[487], true, InputField.MODE_TEXT);
        fromField.hint = strings[489];
        addWidget(fromField);
        
        savedList = new InputField(this, strings[0], true);
        addWidget(savedList);
        
        // command 18 submits the route search
        submitButton = new TextWidget(this, strings[156], (short) 18);
    	addWidget(submitButton);
    	
        showMessage(strings[148], false);
        setTitleOnly(strings[108]);
        
        setFocusIndex(0);
    }

    /**
     * The item id is set on screen 37 before navigating to it, so the id is already in place when
     * that screen is shown.
     */
    public static void showPage(int page) {
        Lightpilot.getScreen(37).setItemId(page);
        Lightpilot.navigateTo(37, true);
    }

    private void refreshSavedList() {
        // The enabled flag is sampled before repopulating because populateList may change it, and
        // layout reads it to decide whether the list is shown and takes space.
        boolean wasEnabled = savedList.enabled;
        Category.populateList(savedList);
        if (wasEnabled != savedList.enabled) {
        	layout();
        }
        if (firstRun) {
            fillFromList();
            firstRun = false;
        }
    }
    
    private void fillFromList() {
        Object item = savedList.getValue();
        if (item != null && item instanceof Category) {
            Category category = (Category) item;
            Enumeration en = category.subItems.elements();

            // an empty entry and "current location" come before the saved items
            Vector items = new Vector();
            items.addElement("");
            items.addElement(strings[64]);
            while (en.hasMoreElements()) {
                items.addElement(en.nextElement());
            }
            
            // Command 166 makes a pick report back through onCommand case 166; index 0 is the
            // empty entry and index 1 is current location.
            fromField.setItems(items, -1, (short) 166);
        }
    }

    @Override
    public String getHint() {
        // There is no hint unless the list's value is a Category.
        Object item = savedList.getValue();
        if (!(item instanceof Category)) {
            return null;
        }
        Category category = (Category) item;
        return category.key;
    }

    @Override
    public Vector getMenuItems() {
        Vector result = new Vector();
        result.addElement(new MenuCommand(strings[156],
                (short) 18));
        result.addElement(new MenuCommand(strings[157],
                (short) 19));
        return result;
    }

    @Override
    public void onItemChanged(int id) {
    	// The saved list is repopulated only when Category.visible is set or the favourites screen
    	// is not ready yet.
    	if (Category.visible != null || !FavouritesScreen.isReady()) {
    		refreshSavedList();
    	}
        // Item id 0 clears all three text fields through the clear command before the origin
        // choices are rebuilt.
        if (id == 0) {
            onCommand((short) 19, null);
        }
        fillFromList();
    }

    @Override
    public void onStatus(Request sender, int tag, Object response) {
        Route route = (Route) response;
        boolean goBack = true;
        // A nonzero flags value or a source text shows a message and stops the next screen from
        // being pushed with back navigation, but the results below are still processed.
        if (route.flags != 0) {
            String message = strings[355];
            Lightpilot.showMessage(strings[5], message, null);
            goBack = false;
        } else if (route.source != null) {
            Lightpilot.showMessage(strings[5], route.source,
                    null);
            goBack = false;
        }

        // With exactly one match the entry is chosen directly with this screen's style and item
        // id; any other count, including zero, goes to selection screen 9.
        if (route.getCount() == 1) {
            PlaceEntry2 entry = route.getItem(0);
            entry.onChoice(styleIndex, getItemId(), false, null);
        } else {
            ItemSelectScreen itemScreen;
            itemScreen = (ItemSelectScreen) Lightpilot.getScreen(9);
            itemScreen.showRoute(route, getItemId());
            Lightpilot.navigateTo(9, goBack);
        }
    }

    @Override
    public void onCommand(short command, Object data) {
        switch (command) {
        case 0: // soft key
            // The soft key first drops focus from a widget; only a press with nothing focused goes
            // back, and the navigation stack is popped only when handleBack does not consume it.
            if (focusedWidget != null) {
            	focusedWidget = null;
            	requestRepaint(false);
            } else if (!handleBack()){
            	Lightpilot.popNavigation();
            }
            break;
        case 18: // submit
            // A press that closes an open popup is consumed; the || short-circuits, so if the
            // saved list's popup was open the origin field's popup is left alone.
            if (savedList.closePopup() || fromField.closePopup()) {
                break;
            }
            // Using current location without a recent GPS fix opens a dialog that is given this
            // screen and command 162 instead of sending at once.
            if (fromField.getText().equals(strings[64]) && !AppUtil.isGpsRecent()) {
            	Lightpilot.showDialog(new AlertDialog(strings[5], 
            			      strings[421], strings[152], strings[158], this, (short) 162, (short) 7, (short) 7, null));
            } else {
            	onCommand((short) 162, data);
            }
            break;
        case 19: // clear
            fromField.setValue("");
            toField.setValue("");
            viaField.setValue("");
            requestRepaint(false);
            break;
        case 26: // saved list selection changed
            // The category key serves as the server host; it is stored only when it differs, and
            // history, the list and settings are then updated together.
            String serverName = ((Category) savedList.getValue()).key;
            if (!serverName.equals(Settings.serverHost)) {
                Settings.serverHost = serverName;
                Category.addHistory(serverName);
                refreshSavedList();
                Lightpilot.saveSettings();
                requestRepaint(false);
            }
            fillFromList();
            // Selecting index 0 resets the origin to the empty entry after its choices are
            // rebuilt.
            fromField.selectIndex(0);
            requestRepaint(false);
            break;
        case 134:
            refreshSavedList();
            requestRepaint(false);
            break;
        case 135:
            Lightpilot.popNavigation();
            break;
        case 162: // send the route request, with or without a GPS fix
        	String host = Settings.serverHost;
            String fromText = fromField.getText().trim();
            String toText = toField.getText().trim();
            String viaText = viaField.getText().trim();
            // Example: with the position at lat 59.3 and lon 18.06 the origin becomes
            // "__myCurrentLocation,59.3,18.06", and host becomes null for this request instead of
            // the saved server host.
            if (fromText.equals(strings[64])) {
                fromText = "__myCurrentLocation," +
                            Lightpilot.gpsTracker.currentPosition.lat + "," + 
                            Lightpilot.gpsTracker.currentPosition.lon;
                host = null;
            }
            // An empty destination after trimming sends nothing and shows a message instead;
            // origin and via may be empty.
            if (toText.length() > 0) {
                Request request = Request.create(host, fromText,
                        toText, viaText, this);
                Lightpilot.createAlert(strings[264], request);
            } else {
                Lightpilot.showMessage(strings[5],
                        strings[348], null);
            }
            break;
        case 166: // from field item picked
            // Index 0 is the empty entry, so only a real choice (current location or a saved item)
            // moves focus on to the destination field.
            if (fromField.getSelectedIndex() >= 1) {
                setFocus(toField);
            }
            break;
        default:
            super.onCommand(command, data);
            break;
        }
    }

    @Override
    public void paintContent(Graphics g) {
        // The palette is captured on each paint, before the superclass draws.
        theme = se.pridatra.lightpilot.Theme.activePalette;
        super.paintContent(g);
    }

    @Override
    public boolean layout() {
        int width = getWidth();
        // An 8-pixel margin on each side leaves width minus 16 for every field.
        int w = width - 16;
        savedList.visible = savedList.enabled;

        int y = contentTop + Screen.bodyFont.lineHeight + 8;
        toField.setBounds(8, y, w, Screen.fieldHeight);

        // Each step leaves room for a field, a label line, a body line and 4 pixels; with
        // fieldHeight 20, body 12 and label 10 that is 46, so via starts 46 pixels below
        // destination.
        y += (Screen.fieldHeight + Screen.bodyFont.lineHeight + Screen.labelFont.lineHeight + 4);
        viaField.setBounds(8, y, w, Screen.fieldHeight);

        y += (Screen.fieldHeight + Screen.labelFont.lineHeight + Screen.bodyFont.lineHeight + 4);
        fromField.setBounds(8, y, w, Screen.fieldHeight);

        y += (Screen.fieldHeight + Screen.bodyFont.lineHeight + Screen.labelFont.lineHeight + 4);
        
        // A disabled saved list is hidden by the visibility line above and takes no vertical
        // space.
        if (savedList.enabled) {
        	savedList.setBounds(8, y, w, Screen.fieldHeight);
            y = Screen.fieldHeight + Screen.bodyFont.lineHeight + 4 + y;
        }

        // the button sits near the bottom, but never above the fields
        if (submitButton != null) {
        	int bw = submitButton.fitWidth(width / 3);
        	// Example: height 300, topInset 20 and buttonHeight 24 give 216, which is used unless
        	// the fields already end lower.
        	int by = Math.max(height - topInset - Screen.buttonHeight - 40, y);
        	submitButton.setBounds((width - bw) / 2, by, bw, Screen.buttonHeight);
        	y = submitButton.top + Screen.buttonHeight + 8;
        }
        
        contentHeight = y;
        // Scrolling is enabled only when the content, including 8 pixels below the button, is
        // taller than the area below the top inset.
        scrollable = (contentHeight > height - topInset);
        return true;
    }

}
