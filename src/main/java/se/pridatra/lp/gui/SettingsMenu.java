/*
 * Shows settings categories as a grid of menu items, each bound to a command that onCommand turns
 * into navigation to a settings screen. The general and speed alert entries appear only when their
 * checks pass, so item positions vary. selectForMode stores a target command and then navigates
 * here. When the screen arrives, onItemChanged calls refresh, which focuses the grid item carrying
 * that command.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.widget.GridLayout;
import se.pridatra.lp.widget.MenuItem;

public class SettingsMenu extends TitledScreen {

    private GridLayout settingsItems;
    /**
     * Holds the command id that refresh should focus; -1 means none.
     */
    private int pendingTarget;

    public SettingsMenu(MainCanvas canvas) {
        super(canvas, 10, 29);
        settingsItems = new GridLayout(false);
        pendingTarget = -1;
        scrollable = true;
        setWrapping(true);
        // Because these entries are conditional, refresh finds its target by command id and not by
        // a fixed index.
        if (SettingsScreen2.validate()) {
            settingsItems.addItem(new MenuItem(this, "settingsGeneral_40x40", StringTable.strings[539], null, (short) 125, 2));
        }
        if (SpeedAlertScreen.isSupported()) {
            settingsItems.addItem(new MenuItem(this, "settingsSpeedAlert_40x40", StringTable.strings[541], null, (short) 127, 2));
        }
        settingsItems.addItem(new MenuItem(this, "settingsNavigation_40x40", StringTable.strings[540], null, (short) 126, 2));
        settingsItems.addItem(new MenuItem(this, "settingsMap_40x40", StringTable.strings[537], null, (short) 128, 2));
        settingsItems.addItem(new MenuItem(this, "settingsGps_40x40", StringTable.strings[538], null, (short) 30, 2));
        settingsItems.paintAll(this);
        showMessage(StringTable.strings[148]);
        setTitleOnly(StringTable.strings[181]);
    }

    /**
     * Mode 3 targets the map entry (128) and modes 4 and 13 the navigation entry (126); any other
     * mode gives -1, which leads to a plain refresh.
     */
    public static void selectForMode(int mode) {
        SettingsMenu menu = (SettingsMenu) Lightpilot.getScreen(29);
        int target = -1;
        switch (mode) {
            case 3:
                target = 128;
                break;

            case 4:
            case 13:
                target = 126;
                break;
        }
        // The target is stored before navigating so that the refresh on arrival sees it.
        menu.pendingTarget = target;
        Lightpilot.navigateTo(29, false);
    }

    @Override
    public void onCommand(short command, Object arg) {
        // Commands 125, 126, 127, 128, 30 and 167 open screens 30, 31, 33, 32, 5 and 34, in that
        // order.
        switch (command) {
            case 125:
                Lightpilot.navigateTo(30, true);
                break;

            case 126:
                Lightpilot.navigateTo(31, true);
                break;

            case 127:
                Lightpilot.navigateTo(33, true);
                break;

            case 128:
                Lightpilot.navigateTo(32, true);
                break;

            case 30:
                Lightpilot.navigateTo(5, true);
                break;

            case 167:
                Lightpilot.navigateTo(34, true);
                break;

            case 0:
                Lightpilot.popNavigation();
                break;

            // Command 22 is sent on as key 8, so the focused grid item acts.
            case 22:
                processKey(8, false);
                break;
            default:
                super.onCommand(command, arg);
                break;
        }
    }

    @Override
    public boolean layout() {
        contentHeight = settingsItems.layout(this, 0);
        return true;
    }

    /** Arrival: the refresh below applies the target selectForMode stored. */
    @Override
    public void onItemChanged(int item) {
        refresh();
    }

    @Override
    public void refresh() {
        // Nothing here resets the target, so every later refresh focuses the same item until
        // selectForMode stores a new one.
        if (pendingTarget != -1) {
            for (int index = 0; index < settingsItems.getCount(); index++) {
                // The loop does not stop at the first match, so if several items share the
                // command, the last one gets focus.
                if (settingsItems.getItem(index).commandId == pendingTarget) {
                    setFocusIndex(index);
                }
            }

        } else {
            super.refresh();
        }
    }
}
