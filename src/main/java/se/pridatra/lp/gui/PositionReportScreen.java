package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.TextWidget;

/** Screen for configuring position reporting.
 *  The screen shows a choice of reporting interval,
 *  a PIN code field and a save button.
 */
public class PositionReportScreen extends TitledScreen {
    // Time interval choice
    private InputField intervalChoice;

    // PIN code input field
    private InputField pinField;

    // Save button
    private TextWidget saveButton;

    /**
     * Rebuilt from message on every layout() call, so layout() must run before the first
     * paintContent().
     */
    private TextPanel infoText;

    // The selected time interval for position reporting
    private int intervalIndex=0;

    // Description text shown at the top of the screen
    public String message=null;

    /** Constructor. Creates the form components. */
    public PositionReportScreen(MainCanvas owner) {
        super(owner,4,20);
        autoLayout=true;

        // Time interval choice
        intervalChoice=new InputField(this,StringTable.strings[622],true);
        addWidget(intervalChoice);

        // Pin code field
        pinField=InputField.create(this,StringTable.strings[621],true,InputField.MODE_NUMBER);
        // Only a MultiTapTextField has acceptsInput; any other field type returned by create() is
        // left as it is.
        if (pinField instanceof MultiTapTextField) {
            ((MultiTapTextField)pinField).acceptsInput=false;
        }
        addWidget(pinField);

        // Button
        saveButton=new TextWidget(this,StringTable.strings[155],(short)8);
        addWidget(saveButton);

        setTitleOnly(StringTable.strings[620]);
        // Index 0 is the interval choice, because widgets are indexed in the order they were
        // added.
        setFocusIndex(0);
    }

    /**
     * Maps the chosen index to Settings.deadline. Each value falls inside the band that
     * onItemChanged maps back to the same index: 30000 is below 45000 (index 1), 60000 is below
     * 120000 (index 2), 300000 is below 600000 (index 3), 900000 is below 3600000 (index 4), and
     * Long.MAX_VALUE gives index 0.
     */
    private void saveSettings() {
        boolean pinCodeChanged=false;
        String newPin=pinField.getText().trim();

        switch (intervalChoice.getSelectedIndex()) {
            case 0:
                Settings.deadline=Long.MAX_VALUE;
                if (!newPin.equals(Settings.theme)) {
                    pinCodeChanged=true;
                }
                break;
            case 1:
                Settings.deadline=30000L;
                break;
            case 2:
                Settings.deadline=60000L;
                break;
            case 3:
                Settings.deadline=300000L;
                break;
            case 4:
                Settings.deadline=900000L;
                break;
            // Any other index leaves the deadline unchanged, but the PIN is still stored.
            default:
                break;
        }

        Settings.theme=newPin;

        // Save settings
        Lightpilot.saveSettings();

        // The request's status comes back to onStatus, which closes the alert opened here.
        if (pinCodeChanged) {
            Request r=Request.submit((Vector)null,this);
            Lightpilot.createAlert(StringTable.strings[261],r);
        }
    }

    /** Verifies if any settings have been changed. Used when warning
     *  before leaving the screen without saving.
     * @return true if settings have been changed; false otherwise
     */
    private boolean hasPendingChanges() {
        // While Settings.theme is null, any text counts as a change, because equals(null) is
        // false.
        return intervalIndex!=intervalChoice.getSelectedIndex() || !pinField.getText().trim().equals(Settings.theme);
    }

    @Override
    public void onItemChanged(int aIndex) {
        // The first threshold above the stored value picks the entry. For example, 60000 gives
        // index 2, and Long.MAX_VALUE or anything from 3600000 up stays at index 0.
        long intervalInSeconds=Settings.deadline;

        // Update the interval choice combo-box
        Vector intervalItems=new Vector();
        intervalItems.addElement(StringTable.strings[623]);
        intervalItems.addElement("30 "+StringTable.strings[22]); //NON-NLS
        intervalItems.addElement("1 "+StringTable.strings[21]); //NON-NLS
        intervalItems.addElement("5 "+StringTable.strings[21]); //NON-NLS
        intervalItems.addElement("15 "+StringTable.strings[21]); //NON-NLS
        // Kept as the baseline that hasPendingChanges compares the current selection against.
        intervalIndex=0;
        if (intervalInSeconds<45000) {
            intervalIndex=1;
        } else if (intervalInSeconds<120000) {
            intervalIndex=2;
        } else if (intervalInSeconds<600000) {
            intervalIndex=3;
        } else if (intervalInSeconds<3600000) {
            intervalIndex=4;
        }
        intervalChoice.setItems(intervalItems,intervalIndex,(short)1);

        // Update the pin code field
        pinField.setValue(Settings.theme==null?"0000":Settings.theme);

        // The items and text have changed, so bounds and contentHeight must be recomputed.
        layout();
    }

    @Override
    public void onStatus(Request aRequest,int aCode,Object aInfo) {
        Lightpilot.closeCurrentDialog();
    }

    @Override
    public void onCommand(short aId,Object aData) {
        switch (aId) {
            case 0:
                // Back first closes an open dialog. Otherwise it leaves, asking for confirmation
                // when there are unsaved changes.
                if (focusedWidget!=null) {
                    focusedWidget=null;
                    requestRepaint(false);
                } else if (!handleBack()) {
                    if (hasPendingChanges()) {
                        // Confirming sends command 105, which leaves without saving.
                        Lightpilot.showDialog(new AlertDialog(StringTable.strings[5],
                                StringTable.strings[408],StringTable.strings[150],StringTable.strings[151],
                                this,(short)105,(short)-1,(short)-1,null));
                    } else {
                        Lightpilot.popNavigation();
                    }
                }
                break;

            // Command 8 is the save button's id, set in the constructor.
            case 8:
                if (focusedWidget!=null) {
                    focusedWidget=null;
                    requestRepaint(false);
                } else {
                    saveSettings();
                    Lightpilot.popNavigation();
                }
                break;

            case 105:
                Lightpilot.popNavigation();
                break;

            default:
                break;
        }
    }

    @Override
    public void paintContent(Graphics g) {
        g.setColor(Theme.activePalette[3]);

        // Draw the description text
        infoText.drawItems(g,4,contentTop+4-scrollOffset);

        // Paint the interval and PIN field and the Save button
        super.paintContent(g);
    }

    @Override
    public boolean layout() {
        int fw=getWidth();

        final int STD_MARGIN=8;
        final int TEXT_MARGIN=4;
        // The first content row starts one body line below the top margin.
        int y=contentTop+STD_MARGIN+Screen.bodyFont.lineHeight;

        // Format the description text
        infoText=new TextPanel(message==null?"":message,Screen.bodyFont,fw-STD_MARGIN);
        y+=infoText.computeHeight()+TEXT_MARGIN;

        final int HALF_MARGIN=8;

        // Interval choice
        intervalChoice.setBounds(HALF_MARGIN,y,fw-2*HALF_MARGIN,Screen.fieldHeight);
        // The interval field height plus caption text plus margins
        y+=Screen.fieldHeight+Screen.bodyFont.lineHeight+TEXT_MARGIN+3;

        // PIN code field
        pinField.setBounds(HALF_MARGIN,y,fw-2*HALF_MARGIN,Screen.fieldHeight);
        y+=Screen.fieldHeight+TEXT_MARGIN;

        int buttonWidth=saveButton.fitWidth(fw/3);
        // The button sits 5*STD_MARGIN above the screen bottom unless the fields reach lower. For
        // example, with screenHeight 320 and buttonHeight 30, y is at least 250.
        y=Math.max(height-Screen.buttonHeight-5*STD_MARGIN,y);

        // Save Button
        saveButton.setBounds((fw-buttonWidth)/2,y,buttonWidth,Screen.buttonHeight);
        y+=Screen.buttonHeight+STD_MARGIN;

        // The button bottom plus one margin becomes the scrollable height.
        contentHeight=y;
        return true;
    }
}
