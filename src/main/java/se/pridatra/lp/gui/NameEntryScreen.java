/*
 * Collects a description and a name for a place in two input fields, with a save button below
 * them. Save trims both texts and refuses to go on if either is empty. Otherwise it sends a
 * request with this screen as listener. onStatus turns the resulting GeoPoint into a new
 * PlaceEntry2 and passes it on through onChoice, using the item id that openForIndex stored.
 * Layout stacks the fields and the button and makes the screen scroll only when they do not fit.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.TextWidget;

public class NameEntryScreen extends TitledScreen {

    private InputField nameField = null;
    /** Height of the widget focused when last painted. */
    private int focusHeight;
    private InputField descriptionField = null;
    private TextWidget saveButton;

    public NameEntryScreen(MainCanvas canvas) {
        // Registered as screen 35, the id that openForIndex looks up.
        super(canvas, 7, 35);
        scrollable = true;
        String nameLabel = StringTable.strings[7];
        // The description field is added first, so it is focus index 0 and is laid out at the top.
        descriptionField = InputField.create(this, StringTable.strings[6], true, InputField.MODE_UPPERCASE);
        descriptionField.hint = StringTable.strings[496];
        addWidget(descriptionField);
        nameField = InputField.create(this, nameLabel, true, InputField.MODE_UPPERCASE);
        nameField.hint = StringTable.strings[497];
        addWidget(nameField);
        saveButton = new TextWidget(this, StringTable.strings[156], (short) 18);
        addWidget(saveButton);
        showMessage(StringTable.strings[148], false);
        setTitleOnly(StringTable.strings[115]);
        setFocusIndex(0);
    }

    /**
     * The item id is stored before navigating so that onStatus can pass it to onChoice later.
     */
    public static void openForIndex(int itemId) {
        Lightpilot.getScreen(35).setItemId(itemId);
        Lightpilot.navigateTo(35, true);
    }

    @Override
    public void onItemChanged(int index) {
        // Each item change moves focus to the description field; index 0 also clears both fields
        // through command 19.
        setFocus(descriptionField);
        if (index == 0)
            onCommand((short) 19, null);
    }

    @Override
    public void onStatus(Request request, int status, Object result) {
        // The result is cast to GeoPoint, and the new entry gets the default name from string 33,
        // which WaypointListItem.attachTrack later replaces with an address name.
        PlaceEntry2 entry = new PlaceEntry2((byte) 3, StringTable.strings[33], null, (GeoPoint) result);
        entry.onChoice(styleIndex, getItemId(), false, null);
    }

    @Override
    public void onCommand(short command, Object arg) {
        switch (command) {
            case 0:
                // The first back press only drops focus; after that, navigation pops only if
                // handleBack returns false.
                if (focusedWidget != null) {
                    focusedWidget = null;
                    requestRepaint(false);
                } else if (!handleBack()) {
                    Lightpilot.popNavigation();
                }
                break;

            case 19:
                nameField.setValue("");
                descriptionField.setValue("");
                requestRepaint(false);
                break;

            case 18:
                String name = nameField.getText().trim();
                String description = descriptionField.getText().trim();
                // Text made only of spaces counts as empty, so the message is shown and no request
                // is made.
                if (name.length() == 0 || description.length() == 0) {
                    Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[379], null);
                    return;
                }
                Request request = Request.create(name, description, this);
                Lightpilot.createAlert(StringTable.strings[270], request);
                break;
        }
    }

    @Override
    public void paintContent(Graphics g) {
        // getFocusedWidget() is dereferenced here without a check.
        focusHeight = getFocusedWidget().height;
        super.paintContent(g);
    }

    @Override
    public boolean layout() {
        int width = getWidth();
        int fieldWidth = width - 16;
        // For example, with contentTop 30 and a label line height of 14, the description field
        // goes at y 52.
        int y = (contentTop + Screen.labelFont.lineHeight) + 8;
        descriptionField.setBounds(8, y, fieldWidth, Screen.fieldHeight);
        // Below each field the code leaves room for a label line, a body line and 4 pixels, plus 3
        // more between the two fields.
        y += Screen.fieldHeight + Screen.labelFont.lineHeight + Screen.bodyFont.lineHeight + 4 + 3;
        nameField.setBounds(8, y, fieldWidth, Screen.fieldHeight);
        y += Screen.fieldHeight + Screen.labelFont.lineHeight + Screen.bodyFont.lineHeight + 4;
        if (saveButton != null) {
            int buttonWidth = saveButton.fitWidth(width / 3);
            // The button sits 40 pixels above the bottom of the visible area unless the fields
            // reach lower, in which case it follows them.
            int buttonTop = Math.max((height - topInset - Screen.buttonHeight) - 40, y);
            saveButton.setBounds((width - buttonWidth) / 2, buttonTop, buttonWidth, Screen.buttonHeight);
            y = saveButton.top + saveButton.height + 8;
        }
        contentHeight = y;
        // The screen scrolls only when the content is taller than the height left below topInset.
        scrollable = contentHeight > height - topInset;
        return true;
    }
}
