/*
 * Shows a scrollable settings screen of check boxes. Three of them map to bits of
 * Settings.colorKey, and the others to Settings.roundCorners, Settings.showNorthArrow and the map
 * screen's enabled flag. onItemChanged loads the stored values into the boxes and decides which
 * optional boxes are enabled. layout then stacks the enabled boxes and places a wrapped note below
 * them. Command 0 or 8 first clears focus; if nothing has focus, it writes the boxes back, saves
 * only if something changed, and leaves the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;

public class TrafficOptionsScreen extends TitledScreen
{
    private TextPanel trafficNote;
    private MapScreen mapView;
    private CheckBox trafficCheckBox, gpsCheckBox, radarCheckBox, extraCheckBox, tmcCheckBox, tollCheckBox;
    private int wy;

    public TrafficOptionsScreen(MainCanvas cvs)
    {
        super(cvs, 11, 0x20);

        scrollable = true;
        mapView = (MapScreen)Lightpilot.getScreen(3);
        trafficCheckBox = new CheckBox(this, StringTable.strings[635], false);
        addWidget(trafficCheckBox);

        gpsCheckBox = new CheckBox(this, StringTable.strings[627], false);
        addWidget(gpsCheckBox);

        radarCheckBox = new CheckBox(this, StringTable.strings[628], false);
        addWidget(radarCheckBox);

        extraCheckBox = new CheckBox(this, StringTable.strings[136], false);
        addWidget(extraCheckBox);

        tmcCheckBox = new CheckBox(this, "", false);
        addWidget(tmcCheckBox);

        tollCheckBox = new CheckBox(this, StringTable.strings[63], false);
        addWidget(tollCheckBox);

        showMessage(StringTable.strings[148]);
        setTitleOnly(StringTable.strings[543]);
    }

    /**
     * Compares every box with its stored value. It must run before onCommand writes the values
     * back, because afterwards they would always match.
     */
    private boolean isDirty()
    {
        int flags = buildFlags();
        boolean dirty = (Settings.colorKey != flags);

        if (tmcCheckBox != null)
            dirty |= mapView.enabled != tmcCheckBox.isChecked();

        if (tollCheckBox != null)
            dirty |= Settings.showNorthArrow != tollCheckBox.isChecked();

        if (extraCheckBox != null)
            dirty |= Settings.roundCorners != extraCheckBox.isChecked();

        return dirty;
    }

    // packs the check boxes into the settings bit mask
    private int buildFlags()
    {
        int flags = 0;

        if (gpsCheckBox.isChecked())
            flags |= 0xFDFD;

        if (radarCheckBox.isChecked())
            flags |= 2;

        if (trafficCheckBox.isChecked())
            flags |= 0x200;

        return flags;
    }

    @Override
    public void onItemChanged(int item)
    {
        // Reloads every box from the stored settings, which discards any unsaved edits.
        gpsCheckBox.setChecked((Settings.colorKey & 0xFDFD) != 0);
        radarCheckBox.setChecked((Settings.colorKey & 2) != 0);
        trafficCheckBox.setChecked((Settings.colorKey & 0x200) != 0);

        if (extraCheckBox != null)
            extraCheckBox.setChecked(Settings.roundCorners);

        // The box is enabled and given the route list's label as its caption only when that list
        // has at least one entry. Otherwise it shows the stored value but stays disabled.
        tmcCheckBox.enabled = false;
        tmcCheckBox.setChecked(mapView.enabled);
        Route alt = mapView.routeList;

        if (alt != null && alt.getCount() > 0)
        {
            tmcCheckBox.setCaption(alt.getLabel());
            tmcCheckBox.enabled = true;
        }

        // Enabled only while the navigator has a route; the stored value is shown either way.
        tollCheckBox.enabled = false;
        tollCheckBox.setChecked(Settings.showNorthArrow);

        if (Lightpilot.navigator.getRoute() != null)
            tollCheckBox.enabled = true;

        // Must run last, because layout places only the boxes that are enabled at this point.
        layout();
    }

    @Override
    public void onCommand(short cmd, Object param)
    {
        switch (cmd)
        {
        case 0:
        case 8:

            // The first back press only drops focus from the current widget. A second press, with
            // nothing focused, saves and leaves.
            if (focusedWidget != null)
            {
                focusedWidget = null;
                requestRepaint(false);
            }
            else
            {
                boolean dirty = isDirty();
                int flags = buildFlags();

                if (Settings.colorKey != flags)
                    Settings.colorKey = flags;

                // The enabled flag is copied from the box on every exit, even when it is
                // unchanged.
                if (tmcCheckBox != null)
                    mapView.enabled = tmcCheckBox.isChecked();

                if (tollCheckBox != null && Settings.showNorthArrow != tollCheckBox.isChecked())
                    Settings.showNorthArrow = tollCheckBox.isChecked();

                if (extraCheckBox != null && Settings.roundCorners != extraCheckBox.isChecked())
                    Settings.roundCorners = extraCheckBox.isChecked();

                // Saved only when isDirty found a difference before the writes above.
                if (dirty)
                    Lightpilot.saveSettings();

                Lightpilot.popNavigation();
            }
            break;

        case 1:
            requestRepaint(false);
            break;

        case 22:
            // Treated as a back key press through the base screen's key handling.
            processKey(8, false);
            break;
        }
    }

    @Override
    public boolean processKey(int keyCode, boolean repeated)
    {
        return super.processKey(keyCode, repeated);
    }

    @Override
    public void paintContent(Graphics gc)
    {
        super.paintContent(gc);

        if (trafficNote != null)
        {
            gc.setColor(Theme.activePalette[3]);
            // The note is drawn at its laid-out position minus scrollOffset, so it scrolls
            // together with the widgets.
            trafficNote.drawItems(gc, 8, wy - scrollOffset);
        }
    }

    @Override
    public boolean layout()
    {
        // Each box is placed 8 px from the left edge, with a width 12 px less than the client
        // width, and consecutive boxes are 1 px apart.
        int clientWidth = getWidth(),
            ly = contentTop + 8,
            w = (clientWidth - (8 + 4));

        trafficCheckBox.setBounds(8, ly, w, Screen.fieldHeight);
        ly += (trafficCheckBox.height + 1);
        gpsCheckBox.setBounds(8, ly, w, Screen.fieldHeight);
        ly += (gpsCheckBox.height + 1);
        radarCheckBox.setBounds(8, ly, w, Screen.fieldHeight);
        ly += (radarCheckBox.height + 1);

        if (extraCheckBox != null)
        {
            extraCheckBox.setBounds(8, ly, w, Screen.fieldHeight);
            ly += (extraCheckBox.height + 1);
        }

        // Disabled boxes get no bounds and take no vertical space in the layout.
        if (tmcCheckBox.enabled)
        {
            tmcCheckBox.setBounds(8, ly, w, Screen.fieldHeight);
            ly += (tmcCheckBox.height + 1);
        }

        if (tollCheckBox.enabled)
        {
            tollCheckBox.setBounds(8, ly, w, Screen.fieldHeight);
            ly += (tollCheckBox.height + 1);
        }

        trafficNote = new TextPanel("Please note that traffic information requires an additional subscription.", Screen.smallFont, clientWidth - 16);
        wy = ly + 8;
        // contentHeight adds an 8 px margin after the note. Scrolling is turned on only when that
        // height exceeds the visible height below topInset.
        contentHeight = wy + (trafficNote.computeHeight() + 8);
        scrollable = contentHeight > height - topInset;
        return true;
    }
}
