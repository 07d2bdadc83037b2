/*
 * Shows a pick list on a titled screen, filled from one of three sources: a route's items
 * (showRoute, showRouteFrom), a track set (showTrack) or a place entry's option list
 * (showChoices). Each fill method clears the list, adds the items, sets the selection and calls
 * layout. onCommand then acts on the selection according to the screen's style index. It can hand
 * a place to a return screen, start a request, open details or page through results. Paging
 * requests name this screen as listener, so their results return through onStatus and refill the
 * list. Screen 9 also has previous and next buttons, which layout enables and sizes from the
 * current page number and page count.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.PlaceEntry;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.util.TextImageItem;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.TextWidget;

public class ItemSelectScreen extends TitledScreen {

    /**
     * The list's current source, set by showRoute, showRouteFrom and showChoices; the paging and
     * style 12 paths cast it back to PlaceEntry.
     */
    private Route routeSet;
    /**
     * Set only by showTrack; it decides the style 18 menu, the soft key text and whether leaving
     * asks first.
     */
    private TrackSet trackSet;
    private ListWidget itemList;
    /**
     * Both paging buttons exist only when the screen id is 9 and stay null otherwise, which is why
     * layout and processKey check for null.
     */
    private TextWidget prevButton;
    private TextWidget nextButton;
    /**
     * Set by showRouteFrom; on style 10 it receives the chosen place before navigation pops back.
     */
    private TitledScreen returnScreen;

    public ItemSelectScreen(MainCanvas canvas, int screenId) {
        super(canvas, 4, screenId);
        routeSet = null;
        trackSet = null;
        itemList = null;
        prevButton = null;
        nextButton = null;
        returnScreen = null;
        // Screen 18 starts with the single message; other screens also get a second soft key bound
        // to command 66.
        if (screenId == 18)
            showMessage(StringTable.strings[148]);
        else
            setMessage(StringTable.strings[148], (short) 0, StringTable.strings[154], (short) 66);
        setWrapping(true);
        // Screens 26 and 27 use fixed literal titles instead of StringTable entries.
        if (screenId == 26 || screenId == 27)
            title = screenId == 26 ? "S\u00e9lectionnez une th\u00e9matique" : "S\u00e9lectionnez une activit\u00e9";
        itemList = ListWidget.create(this);
        addWidget(itemList);
        if (screenId == 9) {
            // Unless Screen.hideArrows is set, the labels carry the "[1]" and "[3]" hints that
            // match key codes 49 and 51 in processKey; the buttons send 117 and 118 to onCommand.
            prevButton = new TextWidget(this, new StringBuffer().append(Screen.hideArrows ? "" : "[1] ").append(StringTable.strings[230]).toString(), (short) 117);
            nextButton = new TextWidget(this, new StringBuffer().append(StringTable.strings[229]).append(Screen.hideArrows ? "" : " [3]").toString(), (short) 118);
            addWidget(prevButton);
            addWidget(nextButton);
        }
    }

    /**
     * Maps 34 to 1, 35 to 0, 187 to 4 and any other value to 3. onCommand calls it only with 34,
     * 35 or 187.
     */
    private int mapKeyToMode(int command) {
        int mode;
        switch (command) {
            case 34:
                mode = 1;
                break;

            default:
                mode = 3;
                break;

            case 35:
                mode = 0;
                break;

            case 187:
                mode = 4;
                break;
        }
        return mode;
    }

    /**
     * Gives null when nothing is selected or the selection is not a PlaceEntry2, so callers have
     * to check before use.
     */
    private PlaceEntry2 selectedItem() {
        Object value = itemList.getSelected();
        return value instanceof PlaceEntry2 ? (PlaceEntry2) value : null;
    }

    /**
     * A route takes precedence over a track set; with neither, the title is set to null.
     */
    private void updateTitle() {
        String text = null;
        if (routeSet != null)
            text = routeSet.toString();
        else if (trackSet != null)
            text = trackSet.toString();
        setTitleOnly(text);
    }

    @Override
    public Vector getMenuItems() {
        Vector commands = new Vector();
        // Style 9 with a route offers a map entry when the route has bounds, save and share
        // entries while the focus is visible, and then the option items.
        if (styleIndex == 9 && routeSet != null) {
            PlaceEntry2 selected = (PlaceEntry2) itemList.getSelected();
            boolean saveable = isFocusVisible();
            if (routeSet != null && routeSet.getBounds() != null)
                commands.addElement(new MenuCommand(StringTable.strings[139], (short) 3));
            if (saveable) {
                selected.addSaveItem(commands);
                selected.addShareItem(commands);
            }

            boolean expandable;
            // A route that is not a PlaceEntry always counts as expandable.
            if (routeSet instanceof PlaceEntry)
                expandable = ((PlaceEntry) routeSet).expandable;
            else
                expandable = true;
            if (expandable)
                AppUtil.addOptionItems(commands, routeSet.mode, routeSet.fixed);
        } else if (styleIndex != 12 && styleIndex != 10 && styleIndex != 26 && styleIndex != 27 && styleIndex == 18 && trackSet != null && trackSet.hasSelected()) {
            commands.addElement(new MenuCommand(StringTable.strings[250], (short) 182));
            commands.addElement(new MenuCommand(StringTable.strings[158], (short) 105));
        }
        return commands;
    }

    @Override
    public void onItemChanged(int index) {
        // On style 18 the second soft key (command 66) appears only while a track is selected.
        if (styleIndex == 18 && trackSet != null)
            if (trackSet.hasSelected())
                setMessage(StringTable.strings[148], (short) 0, StringTable.strings[154], (short) 66);
            else
                showMessage(StringTable.strings[148]);
    }

    @Override
    public void onStatus(Request request, int status, Object result) {
        // The result is taken to be a PlaceEntry, such as a page fetched by the 117 and 118
        // requests. It refills the list under the same item id, then the progress dialog that
        // createAlert opened is closed.
        showRoute((PlaceEntry) result, getItemId());
        Lightpilot.closeCurrentDialog();
    }

    public void showTrack(TrackSet tracks) {
        trackSet = tracks;
        updateTitle();
        itemList.clear();
        for (int index = 0; index < tracks.size(); index++)
            itemList.addItem(tracks.get(index));

        itemList.setSelectedIndex(0);
        layout();
    }

    public void showRoute(Route route, int itemId) {
        setItemId(itemId);
        routeSet = route;
        updateTitle();
        itemList.clear();
        // Type-ahead is on only in mode 0. Unlike showRouteFrom, topIndex starts at 1.
        itemList.typeAhead = route.mode == 0;
        itemList.topIndex = 1;
        int selectedIndex = 0;
        // The item that is the same object as route.current gets preselected; if none matches, the
        // first item does.
        for (int index = 0; index < route.getCount(); index++) {
            PlaceEntry2 item = route.getItem(index);
            itemList.addItem(item);
            if (route.current == item)
                selectedIndex = index;
        }

        itemList.setSelectedIndex(selectedIndex);
        layout();
    }

    /**
     * Unlike showRoute, this does not call updateTitle: the picker's own title is set, then laid out.
     */
    public void showRouteFrom(Route route, TitledScreen screen) {
        // The item id is left unchanged; the selection is delivered to screen on style 10 instead.
        routeSet = route;
        returnScreen = screen;
        itemList.clear();
        itemList.topIndex = 0;
        itemList.typeAhead = true;
        for (int index = 0; index < routeSet.getCount(); index++)
            itemList.addItem(routeSet.getItem(index));

        itemList.setSelectedIndex(0);
        setTitleOnly(StringTable.strings[503]);
        layout();
    }

    public void showChoices(PlaceEntry entry) {
        // Storing the entry as the route lets the style 12 choice cast it back and build a request
        // from it.
        routeSet = entry;
        TextImageItem options[] = entry.options;
        itemList.clear();
        for (int index = 0; index < options.length; index++)
            itemList.addItem(options[index]);

        itemList.setSelectedIndex(0);
        title = entry.subtitle;
        setTitle(title, null);
        // The title sets the top inset that the list starts below.
        layout();
        // When the current type is 12, the canvas title is also set, but only if the entry has a
        // subtitle.
        if (Lightpilot.currentType() == 12 && title != null)
            AppUtil.setCanvasTitle(owner, title);
        // The second soft key sends command 22, which onCommand treats as choosing the selected
        // option.
        setMessage(StringTable.strings[148], (short) 0, StringTable.strings[172], (short) 22);
    }

    @Override
    public void onCommand(short command, Object arg) {
        PlaceEntry2 selected = selectedItem();
        switch (command) {
            case 34:
            case 35:
            case 187:
                int mode = mapKeyToMode(command);
                // The projection setting is saved only for routes that are not fixed; the route
                // itself changes mode either way.
                if (!routeSet.fixed) {
                    Settings.projection = mode;
                    Lightpilot.saveSettings();
                }
                routeSet.setMode(mode);
                itemList.typeAhead = routeSet.mode == 0;
                showRoute(routeSet, getItemId());
                updateTitle();
                requestRepaint(false);
                break;

            // These commands go to the selected place; when the selection is not a PlaceEntry2
            // they are dropped.
            case 13:
            case 180:
            case 148:
            case 8:
            case 179:
                if (selected != null)
                    selected.onCommand(command, null);
                break;

            case 1:
            case 22:
                // When another widget has focus, the command becomes key 8 so that widget handles
                // it.
                if (getFocusedWidget() == itemList) {
                    if (styleIndex == 9)
                        selected.onChoice(styleIndex, getItemId(), false, null);
                    else if (styleIndex == 12) {
                        PlaceEntry place = (PlaceEntry) routeSet;
                        TextImageItem choice = (TextImageItem) itemList.getSelected();
                        // Style 12 builds a new PlaceEntry from the current entry and the chosen
                        // option's hint and sends it with screen 11 as listener, under an alert
                        // that uses string 261.
                        Request request = Request.create(new PlaceEntry(place, choice.hint), 0, Lightpilot.getScreen(11));
                        Lightpilot.createAlert(StringTable.strings[261], request);
                    } else if (styleIndex == 10) {
                        // If the return screen is none of these three types, navigation still pops
                        // without handing anything over.
                        if (returnScreen instanceof JourneyPage)
                            ((JourneyPage) returnScreen).showJourney(selected);
                        else if (returnScreen instanceof JourneyFormPage)
                            ((JourneyFormPage) returnScreen).setLocation(selected);
                        else if (returnScreen instanceof ShareForm)
                            ((ShareForm) returnScreen).setDestination(selected);
                        Lightpilot.popNavigation();
                    } else if (styleIndex != 26 && styleIndex != 27)
                        DetailScreen.showPoi((TrafficMessage) itemList.getSelected(), false);
                } else {
                    processKey(8, false);
                }
                break;

            case 105:
                Lightpilot.popNavigation();
                break;

            case 0:
                // Leaving with tracks selected asks first. The dialog answers with 182, which
                // asks for the detour around them, or 105, which pops.
                if (trackSet != null && trackSet.hasSelected())
                    Lightpilot.showDialog(new AlertDialog(StringTable.strings[251], StringTable.strings[442], StringTable.strings[150], StringTable.strings[151], this, (short) 182, (short) 105, (short) 105, null));
                else
                    Lightpilot.popNavigation();
                break;

            case 3:
                // Style 9 passes the route to the map screen only when it has bounds; other styles
                // fit the map to the track set's bounds.
                if (styleIndex == 9) {
                    if (routeSet.getBounds() != null)
                        ((MapScreen) Lightpilot.getScreen(3)).setRouteList(routeSet);
                } else {
                    ((MapScreen) Lightpilot.getScreen(3)).fitBounds(trackSet.getBounds(), null);
                }
                break;

            case 182:
                trackSet.requestData();
                break;

            // Command 39 is absorbed here so that it never reaches super.onCommand.
            case 39:
                break;

            case 117:
            case 118:
                PlaceEntry currentPage = (PlaceEntry) routeSet;
                // 118 requests the page after currentPage.pageNumber and 117 the one before it,
                // so from page 3 they fetch 4 and 2.
                Request pageRequest = Request.create(currentPage, currentPage.pageNumber + (command != 118 ? -1 : 1), this);
                Lightpilot.createAlert(StringTable.strings[261], pageRequest);
                break;

            default:
                super.onCommand(command, arg);
                break;
        }
    }

    @Override
    public boolean processKey(int keyCode, boolean repeated) {
        int key;
        // With no focused widget, raw codes 5 and 2 become 51 and 49, so they page the same way as
        // codes 51 and 49.
        if (focusedWidget == null) {
            key = AppUtil.identity(keyCode);
            if (keyCode == 5)
                key = 51;
            else if (keyCode == 2)
                key = 49;
        } else {
            key = keyCode;
        }
        boolean handled;
        // Paging and the extras key act only on the first press and not on repeats, and they
        // return false even though they acted.
        if (!repeated && key == 51 && nextButton != null && nextButton.enabled) {
            onCommand((short) 118, null);
            handled = false;
        } else if (!repeated && key == 49 && prevButton != null && prevButton.enabled) {
            onCommand((short) 117, null);
            handled = false;
        } else if (!repeated && keyCode == 268435207) {
            PlaceEntry2 selected = selectedItem();
            if (selected != null && selected.extras != null)
                selected.onCommand((short) 142, null);
            handled = false;
        } else {
            handled = super.processKey(keyCode, repeated);
        }
        return handled;
    }

    @Override
    public boolean layout() {
        int width = getWidth();
        int top = contentTop + 1;
        // For example, a height of 320 with contentTop 40 and topInset 20 gives top 41 and a list
        // height of 320 - 41 - 1 - 20 = 258.
        int listHeight = (height - top) - 1 - topInset;
        int buttonTop = (height - topInset - Screen.buttonHeight) - 4;
        itemList.showBottomLine = false;
        if (prevButton != null) {
            prevButton.enabled = false;
            nextButton.enabled = false;
            if (routeSet instanceof PlaceEntry) {
                PlaceEntry page = (PlaceEntry) routeSet;
                // For example, page 1 of 3
                // enables only next, and page 3 of 3 enables only prev.
                int pageNumber = page.pageNumber;
                int pageCount = page.pageCount;
                prevButton.enabled = pageNumber > 1;
                nextButton.enabled = pageCount > pageNumber;
                // With a width of 240, each button is (240 - 16) / 2 = 112 wide, prev sits at x 4
                // and next at 240 - 4 - 112 = 124. The list then loses buttonHeight + 8 pixels,
                // plus one more for its bottom line.
                if (prevButton.enabled || nextButton.enabled) {
                    int buttonWidth = (width - 16) / 2;
                    prevButton.setBounds(4, buttonTop, buttonWidth, Screen.buttonHeight);
                    nextButton.setBounds((width - 4) - buttonWidth, buttonTop, buttonWidth, Screen.buttonHeight);
                    listHeight -= Screen.buttonHeight + 8;
                    if (!itemList.showBottomLine) {
                        itemList.showBottomLine = true;
                        listHeight--;
                    }
                }
            }
        }
        itemList.setBounds(0, top, width, listHeight);
        return true;
    }
}
