/*
 * Holds one value and shows it either as a text field or as a combo box, which the user changes
 * through a dropdown list, a calendar popup or an input dialog. The constructor picks the variant
 * from the mode: popup mode attaches a CalendarWidget, and time mode fills a list with 48
 * half-hour slots and preselects the one nearest the current time. onEvent and handleAction turn
 * touches and keys into openList, which lays out the list or popup and gives it the screen focus,
 * or into showMessage, which opens the input dialog. The two onCommand overloads take the result
 * back into value and notify the screen. paint draws the frame, value, arrow, label and hint from
 * the shared value, list and mode fields.
 */
package se.pridatra.lp.widget;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class InputField extends BaseWidget implements ActionListener {
    /**
     * The class compares mode against these with ==, never as a bit mask, so a field is in exactly
     * one of these modes.
     */
    public static int MODE_TEXT = 1 << 20;
    public static int MODE_UPPERCASE = 1 << 21;
    public static int MODE_NUMBER = 1 << 19;
    public static int MODE_PHONE = 2;
    public static int MODE_TIME_BASE = 3;
    public static int MODE_POPUP = 4;
    public static int MODE_TIME = 5;
    public static int MODE_PASSWORD = 6;

    /**
     * Holds a String for text and time fields, a list item after a selection, or the
     * CalendarWidget itself in popup mode; it starts as an empty string because getText calls
     * toString on it.
     */
    protected Object value = "";
    public String text = null, hint = null;
    public boolean showLabel = false;

    public ListWidget list = null;
    public CalendarWidget popup = null;

    /**
     * Command forwarded to the screen once a list item is chosen; setItems replaces it.
     */
    private short pendingAction = 1;

    /**
     * True gives the combo look, and activation opens the list; false gives a text field, where
     * activation opens the input dialog.
     */
    protected boolean isCombo = false;
    protected int mode = MODE_TEXT;
    public short hintIndex = -1;

    public int labelColor = -1, hintColor = -1;

    public boolean marked = false, active = true;

    /**
     * Combo constructor: mode stays MODE_TEXT, and no list exists until setItems creates one.
     */
    public InputField(Screen screen, String text, boolean showLabel) {
        super(screen);
        this.text = text;
        this.isCombo = true;
        this.showLabel = showLabel;
    }

    public InputField(Screen screen, String text, boolean showLabel, int mode) {
        super(screen);
        this.text = text;
        this.isCombo = false;
        this.showLabel = showLabel;
        this.mode = mode;

        if (mode == MODE_POPUP) {
            isCombo = true;
            popup = new CalendarWidget(screen, this);
            // The calendar itself becomes the value, so paint and getText show its toString.
            setValue(popup);
        } else if (mode == MODE_TIME) {
            isCombo = false;

            list = new ListWidget(screen);
            list.setOwner(this);

            // closest is the smallest distance in milliseconds found so far, and idx is the list
            // index of that slot.
            int closest = Integer.MAX_VALUE;
            long diff = 0;
            int idx = 0;
            Date d = null;

            // then is reused for every slot and only hour, AM/PM and minute change, so it keeps
            // today's date and the seconds of now.
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();

            // pre-select the half hour closest to the current time
            Vector values = new Vector(48);
            // With this setting on, the labels use 12-hour form, otherwise 24-hour form; either
            // way 48 slots are added in time order (2 + 22 + 2 + 22 or 24 × 2).
            if (Settings.isTrackingInfoShown()) {
                //12:00AM -> 12:30AM
                for (int i = 0; i < 60; i += 30) {
                    values.addElement("12:" + twoDigits(i) + "AM");
                    // HOUR 0 with AM is midnight, which the label shows as 12.
                    then.set(Calendar.HOUR, 0);
                    then.set(Calendar.AM_PM, Calendar.AM);
                    then.set(Calendar.MINUTE, i);

                    d = then.getTime();
                    diff = d.getTime() - now.getTime().getTime();
                    // Example: at 10:14 the 10:00 slot is 840000 ms away and 10:30 is 960000 ms
                    // away, so 10:00 is kept; on a tie the strict < keeps the earlier slot.
                    if (Math.abs((int) diff) < closest) {
                        idx = values.size() - 1;
                        closest = Math.abs((int) diff);
                    }
                }

                //1:00 -> 11:30
                for (int i = 1; i < 12; i++) {
                    for (int j = 0; j < 60; j += 30) {
                        values.addElement(twoDigits(i) + ":" + twoDigits(j) + "AM");

                        then.set(Calendar.HOUR, i);
                        then.set(Calendar.AM_PM, Calendar.AM);
                        then.set(Calendar.MINUTE, j);

                        d = then.getTime();
                        diff = d.getTime() - now.getTime().getTime();
                        if (Math.abs((int) diff) < closest) {
                            idx = values.size() - 1;
                            closest = Math.abs((int) diff);
                        }
                    }
                }

                //12:00 ->12:30
                for (int i = 0; i < 60; i += 30) {
                    values.addElement("12:" + twoDigits(i) + "PM");
                    // HOUR 0 with PM is noon, labelled 12PM.
                    then.set(Calendar.HOUR, 0);
                    then.set(Calendar.AM_PM, Calendar.PM);
                    then.set(Calendar.MINUTE, i);

                    d = then.getTime();
                    diff = d.getTime() - now.getTime().getTime();
                    if (Math.abs((int) diff) < closest) {
                        idx = values.size() - 1;
                        closest = Math.abs((int) diff);
                    }
                }

                //1:00 -> 11:30
                for (int i = 1; i < 12; i++) {
                    for (int j = 0; j < 60; j += 30) {
                        values.addElement(twoDigits(i) + ":" + twoDigits(j) + "PM");

                        then.set(Calendar.HOUR, i);
                        then.set(Calendar.AM_PM, Calendar.PM);
                        then.set(Calendar.MINUTE, j);

                        d = then.getTime();
                        diff = d.getTime() - now.getTime().getTime();
                        if (Math.abs((int) diff) < closest) {
                            idx = values.size() - 1;
                            closest = Math.abs((int) diff);
                        }
                    }
                }
            } else {
                //00:00 -> 23:30
                for (int i = 0; i < 24; i++) {
                    for (int j = 0; j < 60; j += 30) {
                        values.addElement(twoDigits(i) + ":" + twoDigits(j));

                        // HOUR_OF_DAY takes 0..23 directly, so AM/PM need not be set.
                        then.set(Calendar.HOUR_OF_DAY, i);
                        then.set(Calendar.MINUTE, j);

                        d = then.getTime();
                        diff = d.getTime() - now.getTime().getTime();
                        if (Math.abs((int) diff) < closest) {
                            idx = values.size() - 1;
                            closest = Math.abs((int) diff);
                        }
                    }
                }
            }

            // The items go in with index 0 and action 1, and then selectIndex moves both the
            // selection and value to the nearest slot.
            this.setItems(values, 0, (short) 1);

            selectIndex(idx);
        }
    }

    /**
     * Returns a MultiTapTextField when getDeviceType reports 1, and otherwise a plain InputField
     * built from the same arguments.
     */
    public static InputField create(Screen screen, String text, boolean showLabel, int mode) {
		InputField field = null;
		if(getDeviceType() == 1){
			field = new MultiTapTextField(screen, text, showLabel, mode);
		}
		if(field == null){
			field = new InputField(screen, text, showLabel, mode);
		}
		return field;
	}
    
    /**
     * Gives one asterisk per character, so the masked text keeps its length; an empty string stays
     * empty.
     */
    private String maskText(String text) {
        int l = text.length();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l; i++) {
            b.append('*');
        }
        return b.toString();
    }

    /**
     * Splits on any character found in delims and drops empty tokens, so "12::30" yields [12, 30]
     * and ":" yields an empty vector.
     */
    private static Vector splitTokens(String text, String delims) {
        Vector tokens = new Vector();
        String token = "";

        for (int i = 0; i < text.length(); i++) {
            boolean append = true;
            for (int j = 0; j < delims.length(); j++) {
                if (text.charAt(i) == delims.charAt(j)) {
                    append = false;
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    token = "";
                }
            }
            if (append) {
                token += text.charAt(i);
            }
        }

        if (token.length() > 0) {
            tokens.addElement(token);
        }

        return tokens;
    }

    private void showMessage(String text) {
        int theme = getDeviceType();

        // 191 is used when a suffix button is attached, otherwise 190; onCommand(short, String)
        // forwards an extra screen command only for 191.
        short suffixCmd = (suffix != null ? (short) 191 : (short) 190);

        if (screen instanceof BaseScreen) {
            if (theme == 2) {
                theme = 0;
            }
        }

        // The field itself is passed as the listener, with its label as the dialog title, its
        // mode, and the given text as the starting contents.
        Lightpilot.showInputDialog(this, suffixCmd, (short) 190, this.text, this.mode,
                                   160, StringTable.strings[152], null, text);
    }

    /**
     * Pads 0..9 with a leading zero: 7 gives "07" and 12 gives "12".
     */
    public static String twoDigits(int i) {
        return (i < 10 ? "0" + i + "" : i + "");
    }

    public static int getDeviceType() {
		if (Integer.parseInt(System.getProperty("android.sdk")) >= 3
				&& Lightpilot.platform.indexOf("G1") <= 0
				&& Lightpilot.platform.indexOf("Dev Phone 1") <= 0
				&& Lightpilot.platform.indexOf("X10") > 0) {
			// no separate device type for these models
		}

        // Returns 1 only when "U20i" appears after the first character of the platform string,
        // since a match at index 0 fails the > 0 test; every other platform gets 0.
        return Lightpilot.platform.indexOf("U20i") > 0 ? 1 : 0;
    }

    public int getSpacing() {
        // Two pixels of spacing only when the list has something to choose between.
        if ( (list != null && list.getCount() > 1)) {
            return 2;
        } else {
            return 0;
        }
    }

    public void onEvent(int x, int y, int type) {
        // Reads focus before setFocus changes it, so a later branch can tell whether this touch is
        // the one that brought the focus.
        boolean focused = this.focused;
        if (!this.focused) {
            screen.setFocus(this);
        }

        if (type == 0) {
            AppUtil.noOp();
        }
        // Types 2 and 3 activate the field. On a text field that has list items, a touch in the
        // right-hand zone three arrow-image widths wide opens the list; a touch anywhere else, or
        // any touch on a combo, acts as action 8.
        if (type == 3 || type == 2) {
            if (!isCombo) {
                int aw = 3 * getArrowImage().getWidth();
                if (x > width - aw && (list != null && list.getCount() > 0)) {
                    openList();
                } else {
                    handleAction(8, false);
                }
            } else {
                handleAction(8, false);
            }
        } else {
            // Other event types only repaint, and only when this touch just brought the focus.
            if (!focused) {
                requestRepaint();
            }
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;

        // The suffix button takes its fitted width plus a 4 px gap from the field; for example
        // w=200 and mw=40 leaves the field 156 wide, with the button at x+160.
        if (suffix != null) {
            int mw = suffix.fitWidth(h);
            this.width -= mw + 4;

            suffix.setBounds(width + x + 4, y, mw, h);
        }
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setItems(Vector v, int startIndex, int index, short action, boolean extg, int sort) {
        // Sets up the list first, then copies the start index and type-ahead flag onto it; sort is
        // stored in list.topIndex.
        this.setItems(v, index, action);
        list.setStartIndex(startIndex);
        list.typeAhead = extg;
        list.topIndex = sort;
    }

    /**
     * Sets the items of the list, selects the given index and sets the
     * command dispatched when an item is chosen.
     * @param      items the items to be used in the combo
     */
    public void setItems(Vector items, int index, short action) {
        // The list is created on first use, so a combo built without items still gets one here.
        if (list == null) {
            list = new ListWidget(screen);
            list.setOwner(this);
        }
        pendingAction = action;

        list.setItems(items);

        // With -1 the first row is selected in the list but value is left unchanged.
        if (index != -1) {
            list.setSelectedIndex(index);
            value = list.getSelected();
        } else {
            list.setSelectedIndex(0);
        }
    }

    /**
     * Paints the combo box to the given graphics context
     */
    public void paint(final Graphics g, int x, int y) {
        int iw = width - 2;
        // The highlight needs both focus and an active screen. When focus is not visible, the hint
        // is always shown and the highlight also needs highlighted.
        boolean selected = focused && screen.isActive();

        boolean showHint;
        if (!screen.isFocusVisible()) {
            showHint = true;
            if (!highlighted) {
                selected = false;
            }
        } else {
            showHint = selected;
        }

        // plain grey background when the combo has nothing to choose from
        boolean part = isCombo && (list == null || list.getCount() <= 1);

        // the numbers below are indices into Theme.activePalette
        if (isCombo) {
            if (selected) {
                // When selected, the box grows by one pixel on every side, with a corner radius of
                // half its height.
                AppUtil.drawTexturedBox(g, x - 1, y - 1, width + 2, height + 2, (height + 2) / 2, 2,
                                        119, 116, 117,
                                        "/selectedChoiceCorner.png");
                g.setColor(Theme.activePalette[118]);
            } else {
                AppUtil.drawTexturedBox(g, x, y, width, height, height / 2, 1,
                                        115, 112, 113,
                                        "/normalChoiceCorner.png");
                g.setColor(Theme.activePalette[114]);
            }
        } else {
            int fgColor, strokeColor, bgColor;

            if (selected) {
                fgColor = 106;
                strokeColor = 105;
                bgColor = 107;
            } else {
                fgColor = 100;
                strokeColor = 99;
                bgColor = 103;
            }

            if (part) {
                g.setColor(0xCCCCCC);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
            } else {
                // Corner size is a sixth of the height; for example, a 30 px field gets 5.
                int c = height / 6;
                AppUtil.drawShadedFrame(g, x, y, width, height, c, bgColor, strokeColor);
            }

            if (selected) {
                g.setColor(Theme.activePalette[108]);
                g.drawRect(x, y, width - 1, height - 1);

                // A second rectangle one pixel further out makes a two-pixel selection border.
                g.drawRect(x - 1, y - 1, width + 1, height + 1);
            } else if (Theme.activePalette[104] != -1) {
                g.setColor(Theme.activePalette[104]);
                g.drawRect(x, y, width - 1, height - 1);
            }

            g.setColor(Theme.activePalette[fgColor]);
        }

        int offsetright = getArrowWidth();

        // getArrowWidth gives 6, so the text starts 7 px in and gets width - 13 px before any
        // arrow is subtracted.
        int xtext = x + offsetright + 1,
                wtext = width - (offsetright * 2) - 1;

        // Centres one body-font line vertically, then moves it 2 px down.
        int yimg = y + 2 + (height - Screen.bodyFont.lineHeight) / 2;

        String s = (value == null ? null : value.toString());

        if (mode == MODE_PASSWORD && s != null) {
            s = maskText(s);
        }

        // Clips to the box so that long or masked text cannot draw past the frame.
        g.setClip(x, y, iw, height);
        if (s == null) {
            s = "";
        }

        // An arrow is drawn only when the list offers a choice or the calendar popup is available,
        // and it takes its width plus 2 px from the text area.
        if ( (list != null && list.getCount() > 1) || mode == MODE_POPUP) {
            int h = height / 2 + y;

            Image i = getArrowImage();

            if (Settings.getLanguage().rightToLeft) {
                g.drawImage(i, x + offsetright, h, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(i, this.width + x - offsetright, h, Graphics.TOP | Graphics.RIGHT);
            }

            wtext -= (i.getWidth() + 2);
        }

        FontHelper gFont = null;

        // The two bracketed placeholder strings are drawn in the label font so they look different
        // from real values.
        if (isCombo && (s.equals("<" + StringTable.strings[23] + ">") || s.equals("<" + StringTable.strings[24] + ">"))) {
            gFont = Screen.labelFont;
        } else {
            gFont = Screen.bodyFont;
        }

        // Truncated to the space left beside the arrow, so the text never reaches it.
        s = gFont.truncateText(s, wtext);
        if (Settings.getLanguage().rightToLeft) {
            // In right-to-left layouts the text is right-aligned to end offsetright + 1 px from
            // the right edge.
            gFont.drawPlainText(g, s, width + x - offsetright - 1 - gFont.getTextWidth(s),
                                yimg);
        } else {
            gFont.drawPlainText(g, s, xtext, yimg);
        }

        Displayable cv = Lightpilot.getCanvas();
        // The clip is reset to the whole canvas because the label above and the hint below lie
        // outside the field box.
        g.setClip(0, 0, cv.getWidth(), cv.getHeight());

        if (showLabel) {
            // -1 means the palette's default label colour.
            int labelCol = (labelColor != -1 ? labelColor : Theme.activePalette[101]);
            g.setColor(labelCol);

            if (Settings.getLanguage().rightToLeft) {
                Screen.labelFont.drawPlainText(g, text, this.width + x -
                                              Screen.labelFont.getTextWidth(text),
                                              y - Screen.labelFont.lineHeight);
            } else {
                // The label sits one line above the field top; getPadding reserves that space.
                Screen.labelFont.drawPlainText(g, text, x, y - Screen.labelFont.lineHeight);
            }
        }

        if (hint != null && showHint) {
            int hintCol = (hintColor != -1 ? hintColor : Theme.activePalette[102]);
            g.setColor(hintCol);

            if (Settings.getLanguage().rightToLeft) {
                Screen.smallFont.drawPlainText(g, hint, this.width + x - Screen.smallFont.getTextWidth(hint),
                                               y + height + 2);
            } else {
                // The hint sits 2 px below the field; getGap reserves that space.
                Screen.smallFont.drawPlainText(g, hint, x, y + height + 2);
            }
        }
    }

    protected Image getArrowImage() {
        return AppUtil.loadImage(isCombo ? "/arrowDownCombobox.png" :
                                 "/arrowDownTextField.png");
    }

    // optional button placed after the field
    protected TextButton suffix = null;

    /**
     * Adds the button to the screen as a widget of its own; setBounds positions only a suffix that
     * is already attached.
     */
    public void attachSuffix(Screen screen, short command, String label) {
        suffix = new TextButton(screen, null, command, label);
        screen.addWidget(suffix);
    }

    /**
     * Called when an onCommand event occurs
     */
    public void onCommand(short command, Object target) {
        // Command 1 copies the list selection into value and clears the screen focus so the list
        // stops taking input. Only after that is pendingAction forwarded, so the screen's handler
        // sees the new value.
        if (command == 1) {
            Object v = list.getSelected();
            setValue(v);

            screen.focusedWidget = null;
            screen.requestRepaint(false);
            AppUtil.noOpCanvas(Lightpilot.getCanvas());

            screen.onCommand(pendingAction, null);
        }
    }

    /**
     * In time mode the typed text is checked and rewritten into the display format before it is
     * stored; other modes store it as typed. An invalid time selects slot 0 and returns without
     * the repaint or the follow-up command.
     */
    public void onCommand(short command, String target) {
        String text = target;

        if (getMode() == InputField.MODE_TIME) {
            // Example: " 9.30 PM" becomes "9.30" with pm set.
            target = target.trim();
            target = target.toLowerCase();

            boolean am = false;
            boolean pm = false;
            if (target.endsWith("am")) {
                target = target.substring(0, target.length() - 2);
                am = true;
            } else if (target.endsWith("pm")) {
                target = target.substring(0, target.length() - 2);
                pm = true;
            }

            // Either ':' or '.' separates hours from minutes.
            Vector tokens = splitTokens(target, ":.");
            if (tokens.size() != 2) {
                this.selectIndex(0);
                return;
            } else {
                try {
                    int h = Integer.parseInt((String) tokens.elementAt(0));
                    int m = Integer.parseInt((String) tokens.elementAt(1));

                    if (!am && !pm) {
                        //se till att tiden befinner sig i intervallet 0..2359
                        if (h > 23 || m > 59) {
                            this.selectIndex(0);
                            return;
                        }

                        if (Settings.isTrackingInfoShown()) {
                            // Examples in 12-hour form: 0:15 gives 12:15AM, 9:05 gives 09:05AM,
                            // 14:30 gives 02:30PM, 12:00 gives 12:00PM.
                            if (h == 0) {
                                text = ("12:" + twoDigits(m) + "AM");
                            } else if (h < 12) {
                                text = twoDigits(h) + ":" + twoDigits(m) + "AM";
                            } else {
                                text = twoDigits(h > 12 ? h - 12 : h) + ":" + twoDigits(m) + "PM";
                            }
                        } else {
                            text = twoDigits(h) + ":" + twoDigits(m);
                        }
                    } else {
                        //se till att tiden befinner sig i intervallet 01:00-12:59
                        if (h < 1 || h > 12 || m > 59) {
                            this.selectIndex(0);
                            return;
                        }

                        if (Settings.isTrackingInfoShown()) {
                            text = twoDigits(h) + ":" + twoDigits(m);
                            if (am) {
                                text += "AM";
                            } else if (pm) {
                                text += "PM";
                            }
                        } else {
                            // 12am becomes 0, 12pm stays 12, and other pm hours add 12; for
                            // example, 9:30pm gives 21:30.
                            int hr = (am && h == 12 ? 0 : (pm && h != 12 ? h + 12 : h));
                            text = twoDigits(hr) + ":" + twoDigits(m);
                        }
                    }
                } catch (Exception e) {
                    // Reached when a token is not a number, such as "ab:30".
                    this.selectIndex(0);
                    return;
                }
            }
        }

        setValue(text);

        screen.requestRepaint(false);

        // Only command 191, which showMessage uses when a suffix is attached, triggers screen
        // command 18.
        if (command == (short) 191) {
            screen.onCommand((short) 18, null);
        }
    }

    /**
     * Gets called when action has been invoked by the user
     * @return     true if the event was consumed
     */
    public boolean handleAction(int e, boolean inField) {
        boolean consumed = true;
        // Non-null when the key maps to a digit string, which then starts the dialog with that
        // text.
        String dm = AppUtil.digitMarker(e);

        if (e == 8) {
            // On a combo, action 8 opens the list only when it holds more than one item, or opens
            // it when there is no list yet; a one-item list still counts the action as consumed.
            if (isCombo) {
                if (list != null) {
                    if (list.getCount() > 1) {
                        openList();
                    }
                } else {
                    openList();
                }
            } else {
                AppUtil.noOp();
                showMessage(getText());
            }
        } else if (e == 5 && (list != null && list.getCount() > 1 && !isCombo)) {
            openList();
        } else if (dm != null && !isCombo) {
            // Focus is cleared before the dialog opens, and the digit that was typed is added to
            // the text so it is kept.
            screen.focusedWidget = null;
            showMessage(getText() + dm);
        } else {
            consumed = false;

            // On a text field the action value 268435206 empties the value and counts as consumed;
            // any other unhandled action returns false.
            if (e == 268435206 && !isCombo) {
                setValue("");
                screen.requestRepaint(false);
                consumed = true;
            }
        }

        return consumed;
    }

    /**
     * Checks if the combo box is currently enabled or disabled.
     *
     * @return      true whether or not the item is enabled
     */
    public boolean isEnabled() {
        // A combo counts as enabled only with two or more items or in popup mode; a text field
        // needs only the enabled flag.
        return enabled && (!isCombo || (list != null && list.getCount() >= 2) || mode == MODE_POPUP);
    }

    public String getText() {
        // toString lets list items and the calendar give their display text.
        return value.toString();
    }

    public void selectIndex(int index) {
        // Needs a list to exist; the item becomes both the list selection and value, so paint
        // shows it.
        Object o = list.getItem(index);
        list.setSelectedIndex(index);
        value = o;
    }

    protected void layoutPopup() {
        Screen screen = Lightpilot.activeScreen;

        // Uses the active screen's height below its top inset, and turns the field top into a
        // screen position by subtracting the scroll offset.
        int height = screen.height - screen.topInset;
        int top = this.top - this.screen.scrollOffset;
        int xBase = left,
                yBase = top;
        int popupWidth = popup.getPreferredWidth(),
                popupHeight = popup.getPreferredHeight();

        if (this.screen instanceof BaseScreen) {
            BaseScreen s = (BaseScreen) this.screen;
            xBase += s.originX;
            yBase += s.originY;
        }

        // If the popup does not fit below the field top, it moves up so its bottom is 2 px above
        // the usable height; if it is also taller than height - 4, it shrinks to that and starts
        // at y=2. Example: height 300, field top 250, popup 120 gives yBase 178.
        if (popupHeight > height - (this.top - this.screen.scrollOffset)) {
            if (popupHeight > (height - 0 - (2 * 2))) {
                popupHeight = height - 0 - (2 * 2);
                yBase = 2;
            } else {
                yBase = (height) - popupHeight - 2;
            }
        }

        popup.setBounds(xBase, yBase, popupWidth, popupHeight);

        // Focus moves to the popup, so the next input goes to it.
        this.screen.focusedWidget = popup;
        this.screen.requestRepaint(false);
    }

    /**
     * Layouts the list of items!
     */
    protected void layoutList() {
        Screen screen = Lightpilot.activeScreen;

        int width = screen.width;
        int height = screen.height - screen.topInset;
        int top = this.top - this.screen.scrollOffset;
        int xBase = left,
                yBase = top;
        int listWidth = this.width,
                listHeight = list.getTotalHeight();
        // Set when the list height is clamped, and passed to measureWidth.
        boolean adjusted = false;

        if (this.screen instanceof BaseScreen) {
            BaseScreen s = (BaseScreen) this.screen;
            xBase += s.originX;
            yBase += s.originY;
        }

        //apply bounds on vertical axis
        if (listHeight > height - (this.top - this.screen.scrollOffset)) {
            if (listHeight > (height - 0 - (2 * 2))) {
                listHeight = height - 0 - (2 * 2);
                yBase = 0 + 2;
                adjusted = true;
            } else {
                yBase = (height) - listHeight - 2;
            }
        }

        //apply bounds on horizontal axis
        int prefWidth = list.measureWidth((adjusted));
        // A list wider than the field stays at left if it fits up to the screen edge, otherwise it
        // is right-aligned to the screen or, if wider than the screen, clamped to it at x=0. A
        // narrower list is widened to the field. Example: screen 240, left 100, width 180 gives
        // xBase 60.
        if (prefWidth > listWidth) {
            if (prefWidth > width - left) {
                if (prefWidth > width) {
                    prefWidth = width;
                    xBase = 0;
                } else {
                    xBase = width - prefWidth;
                }
            }
        } else {
            prefWidth = listWidth;
        }

        list.setBounds(xBase, yBase, prefWidth, listHeight);

        // The current value is selected in the list, so reopening highlights it; if that leaves no
        // selection (-1), the first row is selected below.
        if (value != null) {
            list.select(value);
        } else {
            list.setSelectedIndex(list.getSelectedIndex());
        }

        if (list.getSelectedIndex() == -1) {
            list.setSelectedIndex(0);
        }

        // Focus moves to the list, so the next input goes to it.
        this.screen.focusedWidget = list;
        this.screen.requestRepaint(false);
    }

    protected void openList() {
        // Popup mode opens the calendar; every other mode opens the list.
        if (mode == MODE_POPUP) {
            layoutPopup();
        } else {
            layoutList();
        }
    }

    public int getPadding() {
        // Adds one label line when the label is shown, plus 8 px in every case.
        return (showLabel ? Screen.labelFont.lineHeight : 0) + 8;
    }

    public int getGap() {
        // Adds one small-font line when a hint exists, plus 8 px in every case.
        return (hint != null ? Screen.smallFont.lineHeight : 0) + 8;
    }

    public int getMode() {
        return mode;
    }

    public boolean closePopup() {
        // Only an open list is closed here: its current selection is committed as if chosen, and
        // the method returns true. Otherwise, including while the calendar has focus, it returns
        // false.
        if (this.list != null && this.screen.focusedWidget == this.list) {
            onCommand( (short) 1, (Object) null);
            return true;
        }
        return false;
    }

    public int getSelectedIndex() {
        // Returns 0 when no list exists.
        return (list != null ? list.getSelectedIndex() : 0);
    }

    public boolean isCombo() {
        return isCombo;
    }

    public Object getValue() {
        return value;
    }

    protected int getArrowWidth() {
        int offsetright = 4;

        // Always 6 (4 × 3 / 2).
        return offsetright * 3 / 2;
    }

}
