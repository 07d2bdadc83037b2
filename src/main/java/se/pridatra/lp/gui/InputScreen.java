/*
 * Full-width text-entry dialog with a labelled multi-tap field and a ">>" button beside it. Enter
 * in the field and the button both issue command 15 to this screen; onCommand then closes the
 * dialog, passes the text to the listener under commandId, or under altCommandId for 189, and
 * clears the widgets. The null title leaves out the title bar, and the label is drawn above the
 * field instead.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Theme;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.TextWidget;

/**
 * A screen for editing text.
 */
public class InputScreen extends BaseScreen
{
    private TextWidget nextButton;
    private MultiTapTextField inputField;
    private String label = null;
    public boolean closeOnBack = true;

    private ActionListener listener;
    private short commandId;
    private short altCommandId;

    /**
     * The field's starting text comes from the text argument, and title becomes the label drawn
     * above the field.
     */
    public InputScreen(ActionListener listener, short commandId, short altCommandId, String title, int fieldMode, int maxLength, String value, String emptyValue, String text)
    {
        super(4, null);
        // The screen current at construction is kept so that onCommand can return to it.
        parent = Lightpilot.currentScreen;
        this.listener = listener;
        this.commandId = commandId;
        label = title;

        this.altCommandId = altCommandId;
        createFields(this, fieldMode, text);
        layout();
        layoutButtons();
    }

    private void createFields(Screen screen, int mode, String value)
    {
        inputField = new MultiTapTextField(screen, null, false, mode);
        // A null value starts the field empty.
        inputField.setValue(value == null ? "" : value);
        // Pressing enter in the field follows the same path as the ">>" button.
        inputField.enterCommand = 15;
        inputField.allowEmpty = false;
        if (commandId == 191)
            nextButton = new TextWidget(this, ">>", (short) 15);
        else
            nextButton = new TextWidget(this, ">>", (short) 15);

        addWidget(inputField);
        addWidget(nextButton);
        layoutButtons();
    }

    @Override
    public void paintContent(Graphics g)
    {
        g.setColor(Theme.activePalette[10]);
        // The label sits one title line above the field's top edge.
        titleFont.drawPlainText(g, label + ":", inputField.left, originY + inputField.top - titleFont.lineHeight);
    }

    /**
     * The dialog is closed first, so the listener runs after this screen has gone. Commands other
     * than 15 and 189 close without notifying the listener.
     */
    @Override
    public void onCommand(short command, Object cmd)
    {
        if (parent != null)
            Lightpilot.showDialog(parent);
        else
            Lightpilot.closeCurrentDialog();

        switch (command)
        {
            case 15:
                listener.onCommand(commandId, inputField.getText());
                break;
            case 189:
                listener.onCommand(altCommandId, inputField.getText());
                break;
        }
        clearWidgets();
    }

    @Override
    public boolean processKey(int keyCode, boolean isDown)
    {
        // Either of these two key codes closes without notifying the listener, the second only
        // while closeOnBack is set; both return false.
        if (keyCode == 268435204)
        {
            onCommand((short) 7, null);
            return false;
        }
        else if (keyCode == 268435205)
        {
            if (closeOnBack)
                onCommand((short) 0, null);
            return false;
        }
        else
            return super.processKey(keyCode, isDown);
    }

    @Override
    public void paint(Graphics g)
    {
        // Each paint pins the screen to the top-left corner at full canvas width, overriding any
        // setLocation.
        originY = 0;
        originX = 0;
        width = Lightpilot.getCanvas().getWidth();
        super.paint(g);
    }

    @Override
    public boolean layout()
    {
        int screenWidth = Lightpilot.getCanvas().getWidth();
        int yy = 0;

        // On a 240-pixel canvas with 20-pixel fields the input is 224-40-4 = 180 wide at x 8, and
        // the button is 40 wide at x 192, leaving an 8-pixel right margin.
        int maxWidth = screenWidth - 16;
        int buttonWidth;
        buttonWidth = fieldHeight * 2;

        yy = contentTop + titleFont.lineHeight + 8;

        // With the field disabled, the height covers only the label area.
        if (inputField.enabled)
        {
            inputField.setBounds(8, yy, maxWidth - buttonWidth - 4, fieldHeight);
            nextButton.setBounds(inputField.left + inputField.width + 4, yy, buttonWidth, fieldHeight);
            yy += fieldHeight + 8;
        }

        height = yy;
        return true;
    }
}
