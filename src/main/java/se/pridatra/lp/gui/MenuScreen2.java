/*
 * Popup menu dialog that stacks a MenuItem for each MenuCommand in the vector and scrolls once the
 * stack exceeds getMaxHeight. Item commands reach onCommand, which cancels any pending request,
 * closes the menu and dispatches: 0 and 189 reset CommandServer, 124 replays action 8, and the
 * rest go to the response handler. Sub-menus open as new auto-closing MenuScreen2 instances with
 * this menu as parent. A key whose character equals an item's arrowText focuses and triggers that
 * item.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.CommandServer;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.MenuItem2;

public class MenuScreen2 extends BaseScreen
{
    private ResponseHandler responseHandler = null;
    /**
     * Separator offsets ended by -1; paintContent draws entries up to the first -1, and layout
     * writes -1 into the first slot.
     */
    private int[] separatorYs = new int[3];
    /**
     * This private flag hides BaseScreen's public autoClose, which stays false for menus.
     */
    private boolean autoClose = false;
    private Vector menuItems = null;
    public Request pendingRequest = null;

    public MenuScreen2(ResponseHandler handler, String title, Vector menuItems, int selectIndex, boolean autoClose)
    {
        // Widget slots are sized by every entry in the vector, separators included.
        super(menuItems.size(), title);
        parent = Lightpilot.currentScreen;
        responseHandler = handler;
        this.autoClose = autoClose;
        layoutType = 2;
        backgroundColor = Theme.activePalette[49];

        this.menuItems = menuItems;
        layout();

        if (selectIndex != 0)
            setFocusIndex(selectIndex);

        // When the menu is already active the message shows at once; otherwise it is stored with
        // setMessage.
        if (isActive())
            showMessage(StringTable.strings[148]);
        else
            setMessage(StringTable.strings[148], (short) 0, null, (short)-1);
    }

    private void addItem(MenuCommand item)
    {
        int h;
        int w = width;
        // The size for style 3 is used as each item's height.
        h = MenuItem.widthForStyle(3);
        MenuItem c = new MenuItem(this, "action_28x28", item.getLabel(), item.hint, item.commandId, item.enabled, item.subItems, item.depth, Theme.placeholderQ, 3);
        c.setBounds(1, height, w, h);
        addWidget(c);
        // Each item starts at the current height and then adds its height plus a 1-pixel gap; with
        // 30-pixel items the next one starts 31 pixels lower.
        addSpace(h + 1);
    }

    public void openSubMenu(Vector items, int index, String title, MenuItem2 handler)
    {
        // The sub-menu takes its title from the handler's text and always auto-closes; setting
        // this menu as parent makes closing it return here.
        MenuScreen2 screen = new MenuScreen2(responseHandler, handler.text, items, index, true);
        screen.parent = this;
        Lightpilot.showDialog(screen);
    }

    @Override
    public void paintContent(Graphics g)
    {
        for (int i = 0; separatorYs[i] != -1; i++)
        {
            // Separators move with the scroll offset, lines below the panel are skipped, and the
            // right end stops short of the scrollbar when scrolling is on.
            int yy = originY + separatorYs[i] - scrollOffset;
            if (yy < originY + height)
            {
                g.setColor(Theme.activePalette[62]);
                g.drawLine(originX + 6, yy, originX + width - 6 - (scrollable ? (scrollbarWidth + 2) : 0), yy);
            }
        }
    }

    @Override
    public void onCommand(short command, Object cmd)
    {
        // Command 69 only repaints; the menu stays open and any pending request keeps running.
        if (command == 69)
            requestRepaint(true);
        else
        {
            if (pendingRequest != null)
            {
                pendingRequest.cancel();
                pendingRequest = null;
            }
            // For every other command the menu is closed before dispatch, so the handler runs with
            // it gone.
            Lightpilot.closeCurrentDialog();
            switch (command)
            {
                case 0:
                case 189:
                    CommandServer.reset();
                    break;

                case 124:
                    processKey(8, false);
                    break;

                default:
                    responseHandler.onCommand(command, null);
            }
        }
    }

    @Override
    public boolean processKey(int action, boolean pressed)
    {
        // With autoClose, action 2 cancels the request and closes through command 0, which resets
        // CommandServer; without it, action 2 is swallowed.
        if (autoClose && action == 2)
        {
            if (pendingRequest != null)
            {
                pendingRequest.cancel();
                pendingRequest = null;
            }
            onCommand((short) 0, null);
            return true;
        }
        if (action == 5)
        {
            // Action 5 is turned into action 8 only when the focused item has sub-items.
            if (((MenuItem2)getFocusedWidget()).subItems != null)
                return super.processKey(8, pressed);
            return false;
        }
        if (action == 2)
            return false;
        return super.processKey(action, pressed);
    }

    @Override
    public boolean handleMenuCommand(int keyCode, boolean pressed)
    {
        // Releasing this key acts like action 8 on the focused item.
        if (keyCode == 268435203 && pressed == false)
        {
            processKey(8, false);
            return false;
        }
        else
        {
            // The key code becomes a one-character string, and each item whose arrowText matches
            // is focused and triggered; the key is then still passed to the superclass.
            String key = "" + (char)AppUtil.identity(keyCode);

            for (int i = 0; i < getWidgetCount(); i++)
            {
                MenuItem2 item = (MenuItem2)getWidget(i);
                if (key.equals(item.arrowText))
                {
                    // A matching item is focused before its action runs.
                    setFocus(item);
                    item.handleAction(8, false);
                }
            }
            return super.handleMenuCommand(keyCode, pressed);
        }
    }

    @Override
    public boolean layout()
    {
        int selectIndex = getSelectedIndex();
        // The selection is remembered first, because clearing and rebuilding the items would
        // otherwise lose it.
        clearWidgets();
        width = getContentWidth();
        height = titleHeight + 8;
        // Items start at titleHeight + 1.
        height -= 7;
        for (int i = 0; i < menuItems.size(); i++)
        {
            Object o = menuItems.elementAt(i);
            if (o instanceof MenuCommand)
                addItem((MenuCommand)o);
            else if (o.equals("sep"))
            {
            }
        }
        separatorYs[0] = -1;
        // Drops the 1-pixel gap after the last item.
        height--;

        int max = BaseScreen.getMaxHeight();
        // Example: title 21 and twelve 30-pixel items give 21+12*31-1 = 392; with a maximum of
        // 300, contentHeight becomes 392, height 300, and scrolling is switched on.
        if (height > max)
        {
            contentHeight = height;
            height = max;
            scrollable = true;
        }
        if (selectIndex != -1)
            setFocusIndex(selectIndex);
        return true;
    }
}
