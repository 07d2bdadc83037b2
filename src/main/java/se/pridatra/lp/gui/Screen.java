/*
 * Serves as the base for screens. It holds a fixed-capacity array of widgets with one focused
 * index, a vertical scroll offset over contentHeight, the pending soft-key texts and commands, and
 * a pointer drag tracker. Key input enters processKey, which may first wake the static interactive
 * state, then offers the key to focusedWidget and to the focused widget, and otherwise falls to
 * handleMenuCommand for focus movement and soft keys. Pointer input enters handlePointer, which
 * scrolls on drags and forwards taps to the widget under the point. Fonts and metrics are static
 * and shared by every screen and are set by refreshLayout; the interactive flag is also static.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.InputField;

public abstract class Screen implements ResponseHandler {
    public static int wheelStep;
    public static int boxPaddingMedium;
    public static int scrollbarWidth;
    public static FontHelper titleFont;
    public static int boxPaddingLarge;
    public static int lineSpacing;
    public static FontHelper mainFont;
    public static int iconSize;
    public static FontHelper labelFont;
    public static FontHelper smallFont;
    public static FontHelper bodyFont;
    public static FontHelper largeFont;
    public static int marginSize;
    /**
     * A squared pixel distance that a pointer must exceed before a press becomes a drag; 25 means
     * 5 px until updateDragThreshold runs.
     */
    public static int dragThreshold = 25;
    public static int lineSpacingDefault = 0;
    /**
     * When true, pointer use leaves interactive set, so the focus stays visible.
     */
    public static boolean alwaysInteractive = true;
    /**
     * Shared by all screens. resetInteractive clears it after pointer use when alwaysInteractive
     * is off, which hides the focus through isFocusVisible, until handleBackPressed or activate
     * sets it again.
     */
    private static boolean interactive = true;
    public static boolean keyRepeatEnabled = false;
    public static int buttonHeight;
    public static int fieldHeight;
    /**
     * Set when the key-shortcut hints of menu rows are not shown.
     */
    public static boolean hideArrows = false;
    /**
     * The soft key drawn highlighted: 0 none, 1 left, 2 right, 3 centre.
     */
    public static int softKeyState = 0;
    public BaseWidget pressedWidget = null;
    /**
     * Sized once by the constructor; addWidget never grows it, so adding more widgets than the
     * capacity throws ArrayIndexOutOfBoundsException.
     */
    private BaseWidget[] widgetArray = null;
    /**
     * The widget highlighted under the pointer, kept by setActiveWidget.
     */
    private BaseWidget activeWidget = null;
    private int widgetCount = 0;
    /**
     * -1 means no widget has focus.
     */
    private int focusIndex = -1;
    public int originX = 0;
    public int originY = 0;
    public int width = 0;
    public int height = 0;
    public String title = null;
    public boolean dismissible = true;
    /**
     * Space above the widgets, subtracted by scrollToWidget and by the scrollbar of screens that
     * are not BaseScreen.
     */
    public int contentTop = 0;
    public int topInset = 0;
    public int paddingRight = 0;
    private boolean wrapping = false;
    String leftSoftKeyText = null;
    short leftSoftKeyId = 0;
    String middleSoftKeyText = null;
    short middleSoftKeyId = 0;
    String rightSoftKeyText = null;
    short rightSoftKeyId = 0;
    short leftSoftKeyCommand = 0;
    short rightSoftKeyCommand = 0;
    public int layoutType = 0;
    public int scrollOffset = 0;
    /**
     * -1 when not known; scrolling below the last widget and drawing the scrollbar need it larger
     * than the visible height.
     */
    public int contentHeight = -1;
    /**
     * Pointer dragging and the scroll steps in moveFocusUp run only when this is set.
     */
    public boolean scrollable = false;
    public MenuCommand[] menuCommands = null;
    /**
     * When set, processKey offers keys to this widget before the focused one, and the scrollbar of
     * screens that are not BaseScreen is not drawn.
     */
    public BaseWidget focusedWidget = null;
    /**
     * Set by activate when given a delay and cleared by command 175; while set, isActive is true
     * and handleBackPressed passes keys through.
     */
    public boolean showReturn = false;
    /**
     * The pointer position of the last press or scroll step, or -1 when no pointer is down.
     */
    private int dragLastX = -1;
    private int dragLastY = -1;
    private boolean dragActive = false;

    public static void updateDragThreshold() {
        Displayable displayable = Lightpilot.getCanvas();
        // Example: a 240 x 320 canvas gives step 21 and a threshold of 441, which is a 21 px move.
        int step = Math.max(displayable.getHeight(), displayable.getWidth()) / 15;
        dragThreshold = step * step;
    }

    /**
     * Creates the shared fonts and sets the metrics built on them, then the drag threshold and the
     * dialog title height. Needs the canvas, and runs before any screen is built and again after
     * every size change.
     */
    public static void refreshLayout() {
        titleFont = new FontHelper(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0, 0);
        bodyFont = new FontHelper(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0, 0);
        mainFont = new FontHelper(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 2, 1);
        labelFont = new FontHelper(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, 0, 0);
        smallFont = new FontHelper(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0, 0);
        largeFont = new FontHelper(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE, 0, 0);
        scrollbarWidth = 5;
        boxPaddingMedium = 4;
        marginSize = 8;
        iconSize = 28;
        buttonHeight = bodyFont.lineHeight + 12;
        fieldHeight = bodyFont.lineHeight + 12;
        updateDragThreshold();
        BaseScreen.updateTitleHeight();
    }

    protected Screen(int capacity) {
        widgetArray = new BaseWidget[capacity];
    }

    private void scrollToWidget(BaseWidget widget, boolean alignTop, boolean alignBottom) {
        if (scrollable) {
            // The top is the widget top minus its padding and contentTop, never below 0, and the
            // bottom includes the gap after the widget. Example: visible height 180, widget top
            // 190, height 30 and gap 2 give bottom 222, so aligning to the bottom sets
            // scrollOffset to 42. The bottom check wins when both alignments are allowed.
            int top = Math.max(0, widget.top - widget.getPadding() - contentTop);
            int bottom = widget.top + widget.height + widget.getGap();
            if (height - topInset < bottom && scrollOffset < bottom - (height - topInset) && alignBottom) {
                scrollOffset = bottom - (height - topInset);
            } else if (scrollOffset > top && alignTop) {
                scrollOffset = top;
            }
        }
    }

    public static void resetInteractive() {
        // Pointer use hides the focus only when screens are not forced interactive.
        if (interactive && !alwaysInteractive) {
            interactive = false;
        }
    }

    public String getHint() {
        return null;
    }

    public boolean handleBackPressed() {
        boolean handled;
        // While showReturn is set, a key wakes the state but still passes through.
        if (showReturn) {
            interactive = true;
            handled = false;
        } else if (!interactive) {
            interactive = true;
            BaseWidget focused = getFocusedWidget();
            if (focused != null && focused instanceof InputField) {
                handled = false;
            } else {
                Lightpilot.getCanvas().setRepaintMode(false, false);
                handled = true;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    protected int getWidgetCount() {
        return widgetCount;
    }

    protected void clearWidgets() {
        widgetCount = 0;
        focusIndex = -1;
    }

    protected BaseWidget getWidget(int index) {
        return widgetArray[index];
    }

    public void moveFocusUp() {
        if (hasFocusableWidget()) {
            int index = focusIndex;
            // Searches backward for an enabled widget. At the start, with nothing focused, no
            // wrapping and no scrolling, nothing happens; with wrapping the search continues from
            // the last widget; otherwise it stops on the current index.
            do {
                if (--index < 0) {
                    if (focusIndex == -1 && !wrapping && !scrollable) {
                        return;
                    }
                    if (wrapping) {
                        index = widgetCount - 1;
                    } else {
                        index = focusIndex;
                    }
                }
            } while (index != focusIndex && !widgetArray[index].isEnabled());
            boolean alignBottom;
            boolean alignTop;
            if (scrollable) {
                // The scroll step is two body-font lines.
                int step = bodyFont.lineHeight * 2;
                // With no earlier enabled widget, the content scrolls up a step while the focus
                // stays, snapping to 0 under 4 px; for example, offset 30 and step 28 leave 2,
                // which snaps to 0. Only at the top with wrapping does focus move to the last
                // widget.
                if (index >= focusIndex) {
                    if (scrollOffset > 0 || !wrapping) {
                        scrollOffset = Math.max(scrollOffset - step, 0);
                        if (scrollOffset < 4) {
                            scrollOffset = 0;
                        }
                        requestRepaint(this instanceof BaseScreen);
                        return;
                    }
                    // wrapped around to the last widget: show the end of the content
                    if (contentHeight > 0) {
                        // Having wrapped to the last widget, the view jumps to the end of the
                        // content.
                        scrollOffset = Math.max(0, contentHeight - (height - topInset));
                        alignBottom = true;
                        alignTop = false;
                    } else {
                        alignBottom = true;
                        alignTop = false;
                    }
                } else {
                    BaseWidget widget = widgetArray[index];
                    int widgetY = widget.top;
                    // If the earlier widget lies entirely more than a step above the view, the
                    // content scrolls one step first and the focus stays.
                    if (widget.height + widgetY < scrollOffset - step) {
                        scrollOffset -= step;
                        requestRepaint(this instanceof BaseScreen);
                        return;
                    }
                    alignBottom = false;
                    alignTop = true;
                }
            } else {
                alignBottom = false;
                alignTop = true;
            }
            if (focusIndex != index) {
                if (focusIndex != -1) {
                    widgetArray[focusIndex].unfocus();
                }
                focusIndex = index;
            }
            // Upward moves call focus with 1, downward moves with 2 and direct selection with 0.
            widgetArray[focusIndex].focus(1);
            scrollToWidget(widgetArray[focusIndex], alignTop, alignBottom);
            requestRepaint(this instanceof BaseScreen);
            return;
        }
        // Without an enabled widget, up only scrolls two lines, snapping to 0.
        if (scrollOffset > 0) {
            scrollOffset -= bodyFont.lineHeight * 2;
            if (scrollOffset < 4) {
                scrollOffset = 0;
            }
            requestRepaint(this instanceof BaseScreen);
        }
    }

    public void moveFocusDown() {
        if (hasFocusableWidget()) {
            int index = focusIndex;
            // Searches forward. Reaching the end with nothing focused does nothing; wrapping
            // restarts at 0; otherwise the search stops on the current index.
            do {
                index++;
                if (index == widgetCount) {
                    if (focusIndex == -1) {
                        return;
                    }
                    if (wrapping) {
                        index = 0;
                    } else {
                        index = focusIndex;
                    }
                }
            } while (index != focusIndex && !widgetArray[index].isEnabled());
            // With no later enabled widget, any content below is scrolled in a step at a time,
            // snapping to the maximum within 4 px; only then does wrapping reset the scroll to the
            // top.
            if (index <= focusIndex && scrollable) {
                if (contentHeight != -1) {
                    int maxOffset = contentHeight - (height - topInset);
                    if (scrollOffset < maxOffset) {
                        scrollOffset = Math.min(scrollOffset + bodyFont.lineHeight * 2, maxOffset);
                        if (maxOffset - scrollOffset < 4) {
                            scrollOffset = maxOffset;
                        }
                        requestRepaint(this instanceof BaseScreen);
                        return;
                    }
                }
                if (wrapping) {
                    scrollOffset = 0;
                }
            }
            // Moving forward, the step is two lines, or the distance between the two widgets' tops
            // when that is under four lines. If the target's bottom would still lie below the view
            // after that step, only the content scrolls. Example: visible 180, target top 300 and
            // height 20 give 140, and offset 0 plus step 28 is below 140, so the offset becomes 28
            // and the focus stays.
            if (index >= focusIndex) {
                BaseWidget widget = widgetArray[index];
                int step = bodyFont.lineHeight * 2;
                if (focusIndex != -1) {
                    int distance = widget.top - widgetArray[focusIndex].top;
                    if (distance < step * 2) {
                        step = distance;
                    }
                }
                int widgetY = widget.top;
                int overflow = widget.height + widgetY - (height - topInset);
                int offset = step + scrollOffset;
                if (offset < overflow) {
                    scrollOffset = offset;
                    requestRepaint(this instanceof BaseScreen);
                    return;
                }
            }
            if (focusIndex != -1) {
                widgetArray[focusIndex].unfocus();
            }
            focusIndex = index;
            widgetArray[focusIndex].focus(2);
            scrollToWidget(widgetArray[focusIndex], false, true);
            requestRepaint(this instanceof BaseScreen);
            return;
        }
        // Without an enabled widget, down scrolls only when contentHeight is known.
        if (contentHeight > 0) {
            int maxOffset = contentHeight - (height - topInset);
            if (scrollOffset < maxOffset) {
                scrollOffset = Math.min(scrollOffset + bodyFont.lineHeight * 2, maxOffset);
                if (maxOffset - scrollOffset < 4) {
                    scrollOffset = maxOffset;
                }
                requestRepaint(this instanceof BaseScreen);
            }
        }
    }

    public void selectFirstFocusable() {
        for (int i = 0; i < widgetCount; i++) {
            if (widgetArray[i].isEnabled()) {
                setFocusIndex(i);
                break;
            }
        }
    }

    public void onLayoutChanged() {
    }

    /**
     * Takes the index without a range check, and -1 clears the focus; the new focus is scrolled
     * into view against either edge.
     */
    public void setFocusIndex(int index) {
        if (focusIndex != -1) {
            widgetArray[focusIndex].unfocus();
        }
        focusIndex = index;
        if (focusIndex != -1) {
            widgetArray[focusIndex].focus(0);
            scrollToWidget(widgetArray[focusIndex], true, true);
        }
    }

    public BaseWidget getFocusedWidget() {
        return focusIndex != -1 ? widgetArray[focusIndex] : null;
    }

    public int getSelectedIndex() {
        return focusIndex;
    }

    public void setFocus(BaseWidget widget) {
        for (int i = 0; i < widgetCount; i++) {
            if (widget == widgetArray[i]) {
                setFocusIndex(i);
                break;
            }
        }
    }

    public int addWidget(BaseWidget widget) {
        widgetArray[widgetCount++] = widget;
        // The first enabled widget added takes the focus, so screens start with one without
        // calling selectFirstFocusable.
        if (focusIndex == -1 && widget.isEnabled()) {
            setFocusIndex(widgetCount - 1);
        }
        return widgetCount - 1;
    }

    public void activate(int delay) {
        // Resets interactive to alwaysInteractive. A positive delay schedules command 175 for this
        // screen through uiHelper, and onCommand then ends the showReturn state.
        interactive = alwaysInteractive;
        if (delay > 0) {
            showReturn = true;
            Lightpilot.uiHelper.schedule(delay, (short) 175, this);
        }
    }

    public boolean handleMenuCommand(int key, boolean repeated) {
        switch (key) {
            // Keys 1 and 6 move the focus up and down, then call onLayoutChanged.
            case 1:
                moveFocusUp();
                onLayoutChanged();
                break;
            case 6:
                moveFocusDown();
                onLayoutChanged();
                break;
            // Key 268435203 opens the command menu only when the right soft key carries 66,
            // 268435204 runs the left soft key's command, and 268435205 runs command 0. Each acts
            // once per press and returns false, while every other key returns true.
            case 268435203:
                if (!repeated && rightSoftKeyCommand == 66) {
                    createMenu();
                }
                return false;
            case 268435204:
                if (!repeated) {
                    onCommand(leftSoftKeyCommand, null);
                }
                return false;
            case 268435205:
                if (!repeated) {
                    onCommand((short) 0, null);
                }
                return false;
            default:
                break;
        }
        return true;
    }

    public final int getScreenHeight() {
        return height - topInset - contentTop;
    }

    public void paintContent(Graphics graphics) {
        for (int i = 0; i < widgetCount; i++) {
            BaseWidget widget = widgetArray[i];
            // Widgets are drawn shifted up by scrollOffset, and hidden or disabled ones are
            // skipped.
            if (widget.visible && widget.enabled) {
                widget.paint(graphics, originX + widget.left, originY + widget.top - scrollOffset);
            }
        }
        // A scrollbar appears only when the content is taller than the visible height.
        if (contentHeight > height - topInset) {
            if (this instanceof BaseScreen) {
                int top;
                if (title != null) {
                    top = BaseScreen.titleHeight;
                } else {
                    top = 0;
                }
                // The thumb height is the track squared over the content, and its position is
                // proportional to the offset. Example: height 200 with no title gives track 197,
                // and content 400 becomes 397, so the thumb is 97 and offset 100 places it at 49.
                int trackHeight = height - top - 3;
                int contentHeight = this.contentHeight - top - 3;
                int thumbHeight = trackHeight * trackHeight / contentHeight;
                int thumbPos = scrollOffset * trackHeight / contentHeight;
                int barX = originX;
                // The bar sits at the right edge, inside paddingRight, or at the left edge for
                // right-to-left languages.
                if (!Settings.getLanguage().rightToLeft) {
                    barX += getWidth() - scrollbarWidth - 1;
                }
                // Each screen kind passes its own four palette indices.
                if (this instanceof MenuScreen2) {
                    AppUtil.drawFramedPanel(graphics, top + originY + 2, trackHeight, barX, thumbPos, thumbHeight, 63, 64, 65, 66);
                } else if (this instanceof FormScreen) {
                    AppUtil.drawFramedPanel(graphics, top + originY + 2, trackHeight, barX, thumbPos, thumbHeight, 267, 268, 269, 270);
                } else {
                    AppUtil.drawFramedPanel(graphics, top + originY + 2, trackHeight, barX, thumbPos, thumbHeight, 20, 21, 22, 23);
                }
            } else if (Lightpilot.currentScreen == null && focusedWidget == null) {
                int trackHeight = height - contentTop - 2 - topInset;
                int contentHeight = this.contentHeight - contentTop - 2;
                int thumbHeight = trackHeight * trackHeight / contentHeight;
                int thumbPos = scrollOffset * trackHeight / contentHeight;
                int left = originX;
                int barX = !Settings.getLanguage().rightToLeft ? left + (getWidth() - scrollbarWidth - 1) : left;
                AppUtil.drawFramedPanel(graphics, originY + contentTop + 1, trackHeight, barX, thumbPos, thumbHeight, 80, 81, 82, 83);
            }
        }
    }

    public void paintOverlay(Graphics graphics) {
    }

    // type 0 = press, 1 = move, 2 = release
    public void handlePointer(int x, int y, int type) {
        resetInteractive();
        // A press records the start point and clears any drag.
        if (type == 0) {
            dragLastX = x;
            dragLastY = y;
            dragActive = false;
        } else if (type == 1) {
            // Distances are compared squared against dragThreshold, and once the threshold is
            // exceeded the drag lasts until release.
            int deltaYSq = (y - dragLastY) * (y - dragLastY);
            int distanceSq = (x - dragLastX) * (x - dragLastX) + deltaYSq;
            dragActive = dragActive || distanceSq > dragThreshold;
            if (!dragActive) {
                return;
            }
            // Vertical moves of 2 px or more scroll the content by the finger's movement, clamped
            // between 0 and the content minus the visible height; moving from y 200 to 180 adds
            // 20. The last point updates only on such moves.
            if (deltaYSq > 1) {
                if (scrollable && contentHeight > height - topInset) {
                    int offset = scrollOffset + (dragLastY - y);
                    int maxOffset = contentHeight - (height - topInset);
                    if (offset < 0) {
                        offset = 0;
                    } else if (offset > maxOffset) {
                        offset = maxOffset;
                    }
                    if (scrollOffset != offset) {
                        scrollOffset = offset;
                        requestRepaint(this instanceof BaseScreen);
                    }
                }
                dragLastX = x;
                dragLastY = y;
            }
        } else if (type == 2) {
            // A release that jumps vertically past the threshold from the last point also counts
            // as a drag, and a drag release only clears the highlight without reaching any widget.
            if (!dragActive && (y - dragLastY) * (y - dragLastY) > dragThreshold) {
                dragActive = true;
            }
            boolean wasDragging = dragActive;
            dragActive = false;
            dragLastX = -1;
            dragLastY = -1;
            setActiveWidget((BaseWidget) null);
            if (wasDragging) {
                return;
            }
        } else if (type == 3) {
            dragActive = false;
            setActiveWidget((BaseWidget) null);
        }
        // The pointer y is turned into a content coordinate.
        int contentY = scrollOffset + y;
        if (type == 0 || type == 3) {
            pressedWidget = null;
        }
        int index = 0;
        while (true) {
            if (index >= widgetCount) {
                if (type == 2) {
                    pressedWidget = null;
                }
                break;
            }
            BaseWidget widget = widgetArray[index];
            if (widget.contains(x, contentY)) {
                if (type == 0 || type == 3) {
                    pressedWidget = widget;
                }
                // A press, or a move without a drag, highlights the widget that was hit; a
                // release, a drag move or type 3 clears the highlight.
                boolean changed = type != 0 && (type != 1 || dragActive)
                        ? setActiveWidget((BaseWidget) null)
                        : setActiveWidget(widget);
                if (dragActive && type == 2) {
                    dragLastX = -1;
                    dragLastY = -1;
                    dragActive = false;
                } else {
                    // The widget gets coordinates relative to its own top-left corner.
                    widget.onEvent(x - widget.left, contentY - widget.top, type);
                }
                if (changed) {
                    requestRepaint(this instanceof BaseScreen);
                }
                break;
            }
            // Each widget that was not hit clears any highlight on the way.
            if (activeWidget != null ? setActiveWidget((BaseWidget) null) : false) {
                requestRepaint(this instanceof BaseScreen);
            }
            index++;
        }
    }

    /**
     * Returns whether the highlight changed, so callers repaint only then.
     */
    public boolean setActiveWidget(BaseWidget widget) {
        boolean changed;
        if (widget != activeWidget) {
            if (activeWidget != null) {
                activeWidget.highlighted = false;
            }
            activeWidget = widget;
            if (activeWidget != null) {
                activeWidget.highlighted = true;
            }
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Left key shows the text with command 0, and the right key gets string 172 with command 22.
     */
    void showMessage(String text) {
        showMessage(text, (short) 0);
    }

    /**
     * The right key's arguments come first here, but they still land on the right key.
     */
    void showDialog(String rightText, short rightCommand, String leftText, short leftCommand) {
        setMessage(leftText, leftCommand, rightText, rightCommand);
    }

    void showMessage(String text, boolean unused) {
        // Right key becomes string 156 with command 18 instead.
        setMessage(text, (short) 0, StringTable.strings[156], (short) 18);
    }

    void showMessage(String text, short command) {
        setMessage(text, command, StringTable.strings[172], (short) 22);
    }

    /**
     * The texts and commands of the left and right keys are stored, and the middle key is cleared.
     */
    void setMessage(String leftText, short leftCommand, String rightText, short rightCommand) {
        middleSoftKeyId = -1;
        middleSoftKeyText = null;
        leftSoftKeyText = leftText;
        rightSoftKeyText = rightText;
        rightSoftKeyCommand = rightCommand;
        leftSoftKeyCommand = leftCommand;
    }

    /**
     * Only the right key is set, and the left key is cleared with -1.
     */
    void showError(String text, short command) {
        setMessage(null, (short) -1, text, command);
    }

    public final int getWidth() {
        return width - paddingRight;
    }

    public final int getMaxScroll() {
        // The smaller of the width and the height, each reduced by paddingRight.
        return Math.min(width - paddingRight, height - paddingRight);
    }

    public boolean processKey(int key, boolean repeated) {
        // Navigation and select keys first pass through the wake-up check.
        if ((key == 1 || key == 6 || key == 5 || key == 8) && handleBackPressed()) {
            return true;
        } else if (focusedWidget != null && focusedWidget.handleAction(key, repeated)
                || focusIndex != -1 && widgetArray[focusIndex].visible && widgetArray[focusIndex].handleAction(key, repeated)) {
            return true;
        } else {
            return handleMenuCommand(key, repeated);
        }
    }

    @Override
    public void onCommand(short command, Object data) {
        switch (command) {
            case 24:
                // The data is dialled as a tel: request, and failures are logged.
                if (data != null) {
                    try {
                        Lightpilot.instance.platformRequest("tel:" + (String) data);
                    } catch (Throwable e) {
                        Lightpilot.logError("Call", e);
                    }
                }
                break;
            case 25:
                if (data != null) {
                    AppUtil.openUrl((String) data);
                }
                break;
            case 91:
                if (data != null) {
                    // Data for command 91 is a TrafficMessage shown on its detail screen.
                    DetailScreen.showPoi((TrafficMessage) data, true);
                }
                break;
            case 175:
                showReturn = false;
                requestRepaint(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(Request request, int status, int command, Object data) {
        // Results are forwarded to Lightpilot.handleCommand with their command and data.
        Lightpilot.handleCommand(command, data);
    }

    public boolean canClose() {
        return true;
    }

    public boolean hasFocusableWidget() {
        for (int i = 0; i < widgetCount; i++) {
            if (widgetArray[i].isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void resetClip(Graphics graphics) {
        Displayable displayable = Lightpilot.getCanvas();
        graphics.setClip(0, 0, displayable.getWidth(), displayable.getHeight());
    }

    public void requestRepaint(boolean flag) {
        Lightpilot.getCanvas().setRepaintMode(flag, false);
    }

    @Override
    public void onStatus(Request request, int status, Object data) {
    }

    public void onKeyUp(int value) {
    }

    public Vector getMenuItems() {
        // Copies the non-null commands in order, giving an empty vector when there are none.
        Vector items = new Vector();
        if (menuCommands != null) {
            for (int i = 0; i < menuCommands.length; i++) {
                MenuCommand command = menuCommands[i];
                if (command != null) {
                    items.addElement(command);
                }
            }
        }
        return items;
    }

    public FormScreen createMenu() {
        Vector items = getMenuItems();
        if (this instanceof TitledScreen) {
            // Every page menu offers Dial a number (93), which FormScreen answers with the number prompt.
            items.addElement(new MenuCommand(StringTable.strings[58], (short) 93));
            int size = items.size();
            if (size > 0 && items.elementAt(size - 1).equals("sep")) {
                items.removeElementAt(items.size() - 1);
            }
        }
        FormScreen menu = null;
        // An empty list opens nothing and returns null; otherwise a bottom menu owned by this
        // screen, focused on its first row, is shown as a dialog.
        if (items.size() > 0) {
            menu = new FormScreen(this, items, 0, -1, -1, false);
            Lightpilot.showDialog(menu);
        }
        return menu;
    }

    public BaseWidget getOverlayWidget() {
        return null;
    }

    public boolean isActive() {
        return interactive || showReturn;
    }

    public boolean isFocusVisible() {
        return interactive;
    }

    public boolean isWrapping() {
        return wrapping;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public boolean handleBack() {
        BaseWidget overlay = getOverlayWidget();
        boolean closed;
        // The overlay gets key 268435206, timerMillis is reset to 0 and a repaint is requested,
        // and the back press counts as handled.
        if (overlay != null) {
            overlay.handleAction(268435206, false);
            Lightpilot.timerMillis = 0L;
            requestRepaint(false);
            closed = true;
        } else {
            closed = false;
        }
        return closed;
    }
}
