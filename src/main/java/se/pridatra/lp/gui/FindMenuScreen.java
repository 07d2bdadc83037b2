/*
 * Builds the find menu: a search field followed by a grid of menu items whose set depends on
 * connection state and on whether a target screen id has been supplied. onItemChanged rebuilds the
 * widgets on every call and keeps focus on the item with the same command id, while layout places
 * the field and starts the grid below the field band. Typed text is searched directly. Menu
 * commands clear the field and are forwarded to the screen whose id is held in favouriteCount,
 * which showFavourites sets before navigating to screen 36.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.GridLayout;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MenuItem;

/** Menu screen with search options for findings places.
 *  Includes a search field and a menu with additional
 *  options for how to find places. */
public class FindMenuScreen extends TitledScreen {
    // Text Field
    private InputField searchField=null;

    // Button Menu
    private GridLayout menuItems=new GridLayout(false);

    // Screen that receives the menu commands
    private int favouriteCount=0;

    /** Constructor. Creates the screen. */
    public FindMenuScreen(MainCanvas owner) {
        super(owner,10,36);
        autoLayout=true;
        setWrapping(true);
        setTitleOnly(StringTable.strings[156]);
        showMessage(StringTable.strings[148]);

        // The field is created once and re-added on every rebuild, so its text survives until one
        // of the clearing paths below runs.
        searchField=InputField.create(this,StringTable.strings[156],false,InputField.MODE_TEXT);
        searchField.hint=StringTable.strings[727];
        searchField.active=true;
        searchField.hintIndex=18;
    }

    /** Shows this screen.
     * @param aId the screen that receives the menu commands
     */
    public static void showFavourites(int aId) {
        ((FindMenuScreen)Lightpilot.getScreen(36)).favouriteCount=aId;
        // The id is stored before navigating because both the favourites item and the forwarding
        // in onCommand read favouriteCount.
        Lightpilot.navigateTo(36,true);
    }

    @Override
    public void onItemChanged(int previousIndex) {
        // Remember the selected menu item
        BaseWidget w=getFocusedWidget();
        MenuItem selectedItem=null;
        if (w!=null&&w instanceof MenuItem) {
            selectedItem=(MenuItem)w;
        }
        // -1 stands for "no menu item focused"; no item built here uses it, so nothing is
        // refocused in that case.
        short cmd=selectedItem==null?(short)-1:selectedItem.commandId;

        // Clear GUI
        menuItems.clear();
        // Both the grid and the widget list are emptied so repeated calls never add the same items
        // twice.
        clearWidgets();

        // Search Field
        addWidget(searchField);
        // The suffix button uses command 18, the id onCommand handles as "search the entered
        // text".
        searchField.attachSuffix(this,(short)18,"find_22x22");

        // Find nearby
        menuItems.addItem(new MenuItem(this,"findNearby_40x40",StringTable.strings[122],null,(short)158,2));
        // Find person
        if (JourneyFormPage.isConnected()) {
            // Person and company items depend on the two JourneyFormPage checks, so the grid holds
            // four to seven items.
            menuItems.addItem(new MenuItem(this,"findPerson_40x40",StringTable.strings[128],null,(short)51,2));
        }
        // Find company
        if (JourneyFormPage.isRefreshing()) {
            menuItems.addItem(new MenuItem(this,"findCompany_40x40",StringTable.strings[127],null,(short)52,2));
        }
        // Find address
        menuItems.addItem(new MenuItem(this,"findAddress_40x40",StringTable.strings[119],null,(short)49,2));
        // Find intersection
        menuItems.addItem(new MenuItem(this,"findIntersection_40x40",StringTable.strings[120],null,(short)139,2));
        // Find by map
        menuItems.addItem(new MenuItem(this,"findPosition_40x40",StringTable.strings[129],null,(short)48,2));
        // Favourites
        if (favouriteCount!=0) {
            // Zero hides this item; any other value is the id of the screen that receives
            // forwarded commands.
            menuItems.addItem(new MenuItem(this,"favourites_96x96",StringTable.strings[136],null,(short)50,2));
        }

        // Refocusing matches the saved command id, not the position, so focus stays on the same
        // function when optional items come and go.
        layout();
        menuItems.paintAll(this);
        for (int n=0;n<menuItems.getCount();n++) {
            MenuItem mi=menuItems.getItem(n);
            if (mi.commandId==cmd) {
                setFocus(mi);
            }
        }

        // Clear the search text
        if (previousIndex==0&&searchField!=null) {
            // Only a change away from index 0 clears the text.
            searchField.setValue("");
        }
    }

    @Override
    public void onCommand(short aId,Object aData) {
        switch (aId) {
            case 0:
                if (!handleBack()) {
                    Lightpilot.popNavigation();
                }
                break;
            case 18:
                // Search for the entered text
                String text=searchField.getText().trim();
                // Trimming first means input made only of spaces counts as empty and shows a
                // message instead of sending a request.
                if (text.length()<1) {
                    Lightpilot.showMessage(StringTable.strings[440],StringTable.strings[441],null);
                } else {
                    // Perform search
                    Request r=Request.search(text,Lightpilot.gpsTracker.currentPosition,Lightpilot.getScreen(8));
                    // Results are delivered to screen 8; the alert text is string 269 with the
                    // search text filled into its placeholder.
                    Lightpilot.createAlert(AppUtil.fillPlaceholder(StringTable.strings[269],text),r);
                }
                break;

            case 22:
                // Command 22 is treated as a press of key code 8.
                processKey(8,false);
                break;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 139:
            case 158:
            case 181:
                // These commands clear the search text and then fall through to default with no
                // break, so they are forwarded as well.
                if (searchField!=null) {
                    searchField.setValue("");
                }
            default:
                // Forward to the target screen
                Lightpilot.getScreen(favouriteCount).onCommand(aId,null);
                break;
            // Although listed after default, 69 and 175 still match by value; they go to the base
            // class and are not forwarded.
            case 69:
            case 175:
                super.onCommand(aId,aData);
                break;
        }
    }

    @Override
    public void paintContent(Graphics g) {
        // Height of the search field band
        int maxHeight=Screen.fieldHeight+8+4+Screen.bodyFont.lineHeight-scrollOffset;
        // The band shrinks as the content scrolls; e.g. field height 30 and line height 16 give
        // 58, and at scroll offset 60 the result is -2, so no shade is drawn.
        if (maxHeight>0) {
            tilePopupShade(g,0,contentTop,getWidth(),maxHeight);
        }

        // Menu Buttons
        super.paintContent(g);

        // Update the back/close button
        if (getSelectedIndex()==0) {
            // The extra true argument is passed only while index 0 is selected.
            showMessage(StringTable.strings[148],true);
        } else {
            showMessage(StringTable.strings[148]);
        }
    }

    @Override
    public boolean layout() {
        // Same band height as in paintContent but without the scroll offset; the grid is laid out
        // from it and its return becomes contentHeight.
        int maxHeight=Screen.fieldHeight+8+4+Screen.bodyFont.lineHeight;

        // Search field
        searchField.setBounds(8,contentTop+8,getWidth()-16,Screen.fieldHeight);

        // Menu
        if (menuItems.getCount()>0) {
            // Whichever item ends up first after the optional ones are filtered gets the separator
            // from the search band.
            menuItems.getItem(0).separatorAbove=true;
        }
        contentHeight=menuItems.layout(this,maxHeight);
        return true;
    }
}
