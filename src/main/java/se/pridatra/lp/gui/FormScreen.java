/*
 * Builds and runs a pop-up command menu. The constructor sizes it from the MenuCommand entries,
 * stacks one MenuItem2 row per command, and turns on scrolling when the rows are taller than the
 * canvas allows. paintContent places the box again on every paint, either at the bottom left or
 * clamped around an anchor point. A nested FormScreen held in submenu gets pointer and key input
 * before this menu and is painted above it. Chosen commands return through onCommand, which
 * usually leaves the menu first and then handles the command itself, passes 200 to 229 to screen
 * 19, or hands it to the owner.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MenuItem2;

public class FormScreen extends BaseScreen {
    /**
     * Receives every command this menu does not handle itself, and is passed on as the owner of
     * any submenu.
     */
    private ResponseHandler owner = null;
    /**
     * Content y offsets of separator lines, read by paintOverlay up to the first -1 entry; the
     * constructor sets only the first entry, to -1.
     */
    private int[] separatorOffsets = new int[3];
    /**
     * -1 means no anchor, so the box sits at the bottom of the active screen; otherwise
     * paintContent centres the box on this y and clamps it.
     */
    private int anchorY = -1;
    /**
     * -1 means the box starts at x 0; otherwise it starts here, pulled left as needed to stay
     * inside the parent width.
     */
    private int anchorX = -1;
    /**
     * The open nested menu, or null; while it is set, it takes input first and canClose refuses.
     */
    private FormScreen submenu = null;

    public FormScreen(ResponseHandler owner, Vector items, int focus, int anchorX, int anchorY, boolean unused) {
        super(items.size(), null);
        addSpace(-2);
        // Only a menu without a horizontal anchor, such as the one from createMenu, records the
        // current dialog as parent, so onCommand can show that dialog again instead of closing the
        // current one.
        if (anchorX == -1) {
            parent = Lightpilot.currentScreen;
        }
        this.owner = owner;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        layoutType = 2;
        backgroundColor = Theme.activePalette[259];
        // paintContent fills the menu at the place it computes; the base fill would use the old one.
        showBackground = false;
        autoClose = false;
        Screen parent = Lightpilot.activeScreen;
        // The start width is the smaller of half the usable height and a third of the width of the
        // active screen, and each command can only widen it. Example: height 320, topInset 20 and
        // width 240 give min(150, 80) = 80.
        this.width = Math.min((parent.height - 0 - parent.topInset) / 2, parent.getWidth() / 3);
        int arrowWidth = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof MenuCommand) {
                MenuCommand command = (MenuCommand) item;
                this.width = Math.max(this.width, MenuItem2.measureEntry(command));
                arrowWidth = Math.max(arrowWidth, MenuItem2.measureArrow(command));
            }
        }
        int itemsWidth = this.width;
        // Two extra pixels separate the widest shortcut hint from the labels.
        arrowWidth += 2;
        this.width = itemsWidth + arrowWidth;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof MenuCommand) {
                addItem((MenuCommand) item);
            } else if (item.equals("sep")) {
                // separators take no row
            }
        }
        // With the first entry at -1, paintOverlay stops before drawing any separator line.
        separatorOffsets[0] = -1;
        addSpace(-1);
        // The height left for the box is the canvas height minus 2 and minus the active screen's
        // top inset.
        int maxHeight = Lightpilot.getCanvas().getHeight() - 2 - 0 - Lightpilot.activeScreen.topInset;
        // When the box is too tall, the full stacked height is kept as contentHeight for scrolling
        // and the scrollbar, the box is clamped, and the width grows by the scrollbar plus one
        // pixel. Example: canvas 320 and inset 20 give 298, so rows totalling 400 give
        // contentHeight 400 and height 298.
        if (height > maxHeight) {
            contentHeight = height;
            height = maxHeight;
            scrollable = true;
            this.width += scrollbarWidth + 1;
        }
        // A box wider than the active screen narrows every row by the excess and takes the screen
        // width; for example, 250 on a 240-wide screen narrows each row by 10.
        int excess = this.width - parent.getWidth();
        if (excess > 0) {
            for (int i = 0; i < getWidgetCount(); i++) {
                ((MenuItem2) getWidget(i)).width -= excess;
            }
            this.width = parent.getWidth();
        }
        // A bottom menu on a screen with right padding is moved to the right edge, one pixel in.
        if (anchorX == -1 && parent.paddingRight > 0) {
            this.anchorX = parent.getWidth() - this.width - 1;
        }
        // While the screen state is active, string 148 goes on the left key and the right key is
        // set through showMessage; otherwise only the left key is set and the right key is
        // cleared.
        if (isActive()) {
            showMessage(StringTable.strings[148]);
        } else {
            setMessage(StringTable.strings[148], (short) 0, null, (short) -1);
        }
        // addWidget has already focused the first enabled row, so only a non-zero index needs
        // setting.
        if (focus != 0) {
            setFocusIndex(focus);
        }
    }

    private void addItem(MenuCommand command) {
        // Rows use the width as it stands during construction, labels plus hints, less one pixel
        // for the frame.
        int itemWidth = width - 1 - 0;
        int rowHeight = MenuItem2.rowHeight();
        MenuItem2 item = new MenuItem2(this, command.iconName, command.getLabel(), command.hint, command.commandId,
                command.enabled, command.subItems, command.depth, Theme.menuItemStyle);
        // Only commands marked modified show a radio state.
        if (command.modified) {
            item.setRadio(command.selected);
        }
        // Each row is placed at the menu's current height and followed by rowHeight + 1 of space,
        // which leaves one pixel between rows.
        item.setBounds(0, height, itemWidth, rowHeight);
        addWidget(item);
        addSpace(rowHeight + 1);
    }

    @Override
    public void handlePointer(int x, int y, int type) {
        // Events inside an open submenu go to it alone.
        if (submenu != null) {
            if (submenu.contains(x, y)) {
                submenu.handlePointer(x, y, type);
                return;
            }
            // A release (type 2) outside the submenu closes only the submenu; the same event then
            // goes on to this menu.
            if (type == 2) {
                submenu = null;
                requestRepaint(false);
            }
        }
        // Inside the box, coordinates are made relative to its origin before the base hit test; a
        // release outside the box closes the dialog.
        if (contains(x, y)) {
            super.handlePointer(x - originX, y - originY, type);
        } else if (type == 2) {
            Lightpilot.closeCurrentDialog();
        }
    }

    public void openSubMenu(Vector items, int focus, String title, MenuItem2 item) {
        // The submenu is anchored 10 px left of this menu's right edge and vertically at the
        // on-screen centre of the chosen row. Example: originY 100, row top 40, row height 20 and
        // scroll 0 give anchorY 150.
        submenu = new FormScreen(owner, items, focus, originX + width - 10, originY + (item.top - scrollOffset + item.height / 2), false);
        requestRepaint(true);
    }

    @Override
    public void paintOverlay(Graphics graphics) {
        for (int i = 0; separatorOffsets[i] != -1; i++) {
            int lineY = originY + separatorOffsets[i] - scrollOffset;
            // A line is drawn only strictly inside the box's vertical span, with 6 px side margins
            // and room for a scrollbar.
            if (lineY < originY + height && lineY > originY) {
                graphics.setColor(Theme.activePalette[266]);
                graphics.drawLine(originX + 6, lineY, originX + width - 6 - (scrollable ? Screen.scrollbarWidth + 2 : 0), lineY);
            }
        }
    }

    @Override
    public void onCommand(short command, Object data) {
        // Command 69 only repaints, and the menu stays open.
        if (command == 69) {
            requestRepaint(true);
        } else {
            // Every other command except 124 first leaves the menu: the recorded parent dialog is
            // shown again, or the current dialog is closed when there is none. Dispatch follows.
            if (command != 124) {
                if (parent != null) {
                    Lightpilot.showDialog(parent);
                } else {
                    Lightpilot.closeCurrentDialog();
                }
            }
            // Commands 200 to 229 go on as a block to screen 19.
            if (command >= 200 && command < 230) {
                Lightpilot.getScreen(19).onCommand(command, null);
            } else {
                switch (command) {
                    // 0 and 189 do nothing beyond dismissing the menu.
                    case 0:
                    case 189:
                        break;
                    case 30:
                        Lightpilot.navigateTo(5, false);
                        break;
                    case 31:
                        SettingsMenu.selectForMode(Lightpilot.currentType());
                        break;
                    case 36:
                        Lightpilot.showAbout();
                        break;
                    case 37:
                        Lightpilot.getScreen(0).onCommand((short) 37, null);
                        break;
                    case 86:
                        Lightpilot.showMessage(StringTable.strings[209], StringTable.strings[426], null);
                        GpsTracker.startTrip(false);
                        break;
                    case 87:
                        SettingsScreen.openWithTracking(false, true);
                        Lightpilot.getScreen(21).onCommand((short) 87, null);
                        break;
                    case 93:
                        Lightpilot.showInputDialog((MainMenuScreen) Lightpilot.getScreen(0), (short) 24, (short) 24,
                                StringTable.strings[188], InputField.MODE_TIME_BASE, 20, StringTable.strings[173], null, "");
                        break;
                    case 97:
                        Lightpilot.gpsTracker.provider.setMode(1);
                        break;
                    case 98:
                        Lightpilot.gpsTracker.provider.setMode(2);
                        break;
                    case 108:
                        MainMenuScreen2.open();
                        break;
                    // 124 skipped the dismissal above and is replayed as key 8 through processKey,
                    // so the focused row acts.
                    case 124:
                        processKey(8, false);
                        break;
                    case 125:
                        Lightpilot.navigateTo(30, true);
                        break;
                    case 126:
                        Lightpilot.navigateTo(31, true);
                        break;
                    case 128:
                        Lightpilot.navigateTo(32, true);
                        break;
                    case 153:
                        SettingsScreen.openWithTracking(false, true);
                        break;
                    default:
                        // Commands not known here reach the owner, the screen that built the menu.
                        owner.onCommand(command, null);
                        break;
                }
            }
        }
    }

    @Override
    public boolean processKey(int key, boolean repeated) {
        if (submenu == null && key == 2) {
        }
        boolean handled;
        // With a submenu open, key 8 runs the submenu's focused row through this menu's onCommand,
        // so dismissal and dispatch happen as for a top-level choice. Keys 268435204 and 268435205
        // close only the submenu, once per press, and other keys go to the submenu.
        if (submenu != null) {
            switch (key) {
                case 2:
                    handled = false;
                    break;
                case 8:
                    onCommand(((MenuItem2) submenu.getFocusedWidget()).commandId, null);
                    handled = false;
                    break;
                case 268435203:
                    onCommand((short) 0, null);
                    handled = false;
                    break;
                case 268435204:
                case 268435205:
                    if (!repeated) {
                        submenu = null;
                        requestRepaint(false);
                    }
                    handled = false;
                    break;
                default:
                    handled = submenu.processKey(key, repeated);
                    break;
            }
        } else if (key == 268435203) {
            onCommand((short) 0, null);
            handled = false;
        } else {
            handled = key == 2 ? false : super.processKey(key, repeated);
        }
        return handled;
    }

    @Override
    public boolean handleMenuCommand(int key, boolean repeated) {
        boolean handled;
        // A first press of 268435203 acts on the focused row, as key 8 does.
        if (key == 268435203 && !repeated) {
            processKey(8, false);
            handled = false;
        } else {
            // The key is turned into a character. Items whose shortcut equals it are focused and
            // triggered, and then base handling still runs.
            String shortcut = "" + (char) AppUtil.identity(key);
            for (int i = 0; i < getWidgetCount(); i++) {
                MenuItem2 item = (MenuItem2) getWidget(i);
                if (shortcut.equals(item.arrowText)) {
                    setFocus(item);
                    item.handleAction(8, false);
                }
            }
            handled = super.handleMenuCommand(key, repeated);
        }
        return handled;
    }

    @Override
    public void paintContent(Graphics graphics) {
        Screen parent = Lightpilot.activeScreen;
        // The horizontal place is recomputed on every paint: x 0 without an anchor, otherwise
        // anchorX but at most the parent width minus the menu width minus 1.
        originX = anchorX == -1 ? 0 : Math.min(anchorX, parent.getWidth() - width - 1);
        // The default vertical place puts the box at the bottom of the active screen, measured
        // from its top inset.
        originY = parent.height - height - parent.topInset;
        // With anchorY, the box is centred on it and kept between 4 and maxY. Example: parent
        // height 320, inset 20 and box height 100 give maxY 196, so anchorY 280 gives origin 230,
        // which is clamped to 196.
        if (anchorY != -1) {
            int maxY = parent.height - parent.topInset - height - 4;
            originY = anchorY - height / 2;
            if (originY > maxY) {
                originY = maxY;
            } else if (originY < 4) {
                originY = 4;
            }
        }
        graphics.setColor(Theme.activePalette[259]);
        graphics.fillRect(originX, originY, width, height);
        graphics.setColor(Theme.activePalette[265]);
        // Anchored menus get a full frame, while a bottom menu at x 0 gets only its top and right
        // edges.
        if (anchorX != -1) {
            graphics.drawRect(originX - 1, originY, width + 1, height);
        } else {
            graphics.drawLine(originX, originY, originX + width, originY);
            graphics.drawLine(originX + width, originY, originX + width, originY + height - 1);
        }
        // Rows are painted after the fill and frame so they appear on top.
        super.paintContent(graphics);
    }

    /**
     * An open submenu is drawn last, above this menu's rows.
     */
    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        if (submenu != null) {
            submenu.originX = originX + 8;
            submenu.paint(graphics);
        }
    }

    @Override
    public boolean canClose() {
        // A menu with an open submenu refuses to close.
        return submenu == null;
    }
}
