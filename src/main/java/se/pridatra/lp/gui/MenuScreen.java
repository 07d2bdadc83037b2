/*
 * Lists GPS sources in a ListWidget and hands the selected item to the GPS tracker. Choosing one
 * (command 1 or 22) shows a progress dialog and schedules message 30 back to this screen after
 * 5000 ms; message 30 closes any alert and leaves the screen. Command 18 comes from the alert
 * raised in onItemChanged. Once the tracker has a fix, it shows an alert and navigates to screen
 * 0.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.ListWidget;

/**
 * Screen for choosing a GPS source from a list.
 */
public class MenuScreen extends TitledScreen {

    private ListWidget menu = null;
    
    /**
     * Create the screen
     */
    public MenuScreen(MainCanvas parent) {
        super(parent, 2, 16);
        menu = ListWidget.create(this);
        addWidget(menu);
        setTitleOnly(StringTable.strings[31]);
    }

    @Override
    public Vector getMenuItems() {
        Vector list = new Vector();
        list.addElement(new MenuCommand(StringTable.strings[170], (short) 1));
        return list;
    }

    @Override
    public void onItemChanged(int index) {
        // The title depends on whether the tracker already has a provider name. The list is then
        // emptied, and an alert sends command 18 back to this screen.
        title = Lightpilot.gpsTracker.getProviderName() != null
            ? StringTable.strings[206]
            : StringTable.strings[205];
        menu.clear();

        Lightpilot.showDialog(new AlertDialog(title,
                AppUtil.formatTemplate(404,
                    StringTable.strings[4]), StringTable.strings[4],
                    StringTable.strings[158], this,
                    (short) 18, (short) 0, (short) 0, null));
    }

    @Override
    public void onCommand(short command, Object arg) {
        switch (command) {
        case 0:
            Lightpilot.popNavigation();
            break;
        case 1:
        case 22:
            ProgressScreen wait = new ProgressScreen(StringTable.strings[205], 
                    null, false, (short) -1, null);
            Lightpilot.showDialog(wait);
            // Case 30 runs five seconds later whether or not the dispatch below has produced a
            // fix.
            Lightpilot.uiHelper.schedule(5000L, (short) 30, this);
            Object item = menu.getSelected();
            Lightpilot.gpsTracker.dispatch(item);
            break;
        case 18:
            if (Lightpilot.gpsTracker.hasFix()) {
                Lightpilot.createAlert(StringTable.strings[273], 
                        (Request) null);
                Lightpilot.navigateTo(0, false);
                requestRepaint(false);
            }
            break;
        case 30:
            if (Lightpilot.isAlertShown()) {
                Lightpilot.closeCurrentDialog();
            }
            Lightpilot.popNavigation();
            break;
        }
    }

    @Override
    public boolean layout() {
        int top = contentTop + 1;
        // Fills the area from one pixel below contentTop to one pixel above the bottom inset.
        menu.setBounds(0, top, getWidth(), (height - topInset - top) - 1);
        return true;
    }
}
