/*
 * Edits routing and display preferences: a route type choice, a two-entry mode choice and a column
 * of checkboxes. onItemChanged copies current Settings values into the widgets, and commands 0 or
 * 8 write them back, save and leave the screen. If the route type changed while a route is active,
 * a dialog offers command 600, which recalculates the route with the same waypoints and pops back
 * to a stop state. layout stacks the widgets vertically, reserving a heading before the second
 * group and a fixed note at the bottom.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.InputField;

/**
 * Route settings dialog
 */
public class RouteSettingsScreen extends TitledScreen {

    private InputField routeTypeChoice;
    private InputField modeChoice;
    private CheckBox avoidHighways;
    private CheckBox avoidTolls;
    private CheckBox avoidFerries;
    private CheckBox avoidUnpaved;
    private CheckBox fastMode;
    private CheckBox showRoute;
    private CheckBox reloadOnChange;
    private CheckBox extraOption;
    private CheckBox voiceGuidance;

    /**
     * Rebuilt on each layout and drawn below the last widget at contentHeight.
     */
    private TextPanel trafficNote;

    /**
     * Y of the heading above the second checkbox group, or -1 when layout reserved none.
     */
    private int timeLabelY = -1;

    /**
     * Y where the note is drawn; separate from super.contentHeight, which also covers the note and
     * gives the scroll extent.
     */
    private int contentHeight;

    public RouteSettingsScreen(MainCanvas sc) {
        super(sc, 12, 31);

        scrollable = true;

        routeTypeChoice = new InputField(this, StringTable.strings[17], true);
        Vector v1 = new Vector();
        v1.addElement(Route.typeName(0));
        v1.addElement(Route.typeName(1));
        v1.addElement(Route.typeName(2));
        v1.addElement(Route.typeName(3));
        v1.addElement(Route.typeName(4));
        v1.addElement(Route.typeName(5));
        routeTypeChoice.setItems(v1, 0, (short) 1);
        addWidget(routeTypeChoice);

        modeChoice = new InputField(this, StringTable.strings[552], true);
        Vector v2 = new Vector();
        v2.addElement(StringTable.strings[553]);
        v2.addElement(StringTable.strings[554]);
        modeChoice.setItems(v2, Settings.useMetric ? 1 : 0, (short) 1);
        addWidget(modeChoice);

        avoidHighways = new CheckBox(this, StringTable.strings[562], true);
        addWidget(avoidHighways);

        avoidTolls = new CheckBox(this, StringTable.strings[566], true);
        addWidget(avoidTolls);

        avoidFerries = new CheckBox(this, StringTable.strings[567], true);
        addWidget(avoidFerries);

        avoidUnpaved = new CheckBox(this, StringTable.strings[564], true);
        addWidget(avoidUnpaved);

        fastMode = new CheckBox(this, StringTable.strings[568], true);
        addWidget(fastMode);

        showRoute = new CheckBox(this, StringTable.strings[563], true);
        addWidget(showRoute);

        reloadOnChange = new CheckBox(this, StringTable.strings[239], true);
        addWidget(reloadOnChange);

        voiceGuidance = new CheckBox(this, StringTable.strings[569], true);
        addWidget(voiceGuidance);
        
        showMessage(StringTable.strings[148]);
        setTitleOnly(StringTable.strings[545]);
    }

    /**
     * 5200 when fastMode is checked, else 5100; stored in Settings.tileScale and compared with
     * 5200 when loading.
     */
    private int getRouteMode() {
        return fastMode.isChecked() ? 5200 : 5100;
    }

    /**
     * Scans typeName(i) for i from -1 to 9 and returns the first index whose name equals the
     * selected value; with no match it returns 0.
     */
    private int getSelectedRouteIndex() {
        String selectedRoute = (String) routeTypeChoice.getValue();
        int i = -1;
        for (; i < 10; i++) {
            String routeName = Route.typeName(i);

            if (routeName.equals(selectedRoute)) {
                // Found the index matching this name
                return i;
            }
        }

        return 0;
    }

    @Override
    public void onItemChanged(int index) {

    	// Checkbox to setting mapping used here and when saving: avoidHighways/showSpeed,
    	// avoidUnpaved/showScale, avoidTolls/autoZoom, avoidFerries/keepScreenOn,
    	// showRoute/showTrail, reloadOnChange/showGrid, voiceGuidance/showLabels.
    	avoidHighways.setChecked(Settings.showSpeed);

        if (avoidUnpaved != null) {
            avoidUnpaved.setChecked(Settings.showScale);
        }
    	
        if (extraOption != null) {
            extraOption.setChecked(Settings.showRoutes);
        }

        if (avoidTolls != null) {
            avoidTolls.setChecked(Settings.autoZoom);
	    }

        if (avoidFerries != null) {
        	avoidFerries.setChecked(Settings.keepScreenOn);
	    }

        showRoute.setChecked(Settings.showTrail);

        if (reloadOnChange != null) {
        	reloadOnChange.setChecked(Settings.showGrid);
        }
        
        if (voiceGuidance != null) {
        	voiceGuidance.setChecked(Settings.showLabels);
	    }
        
        fastMode.setChecked(Settings.tileScale == 5200);

        // Selects the list entry whose text equals the stored type's name, or entry 0 if none
        // matches.
        String selectedRoute = Route.typeName(Settings.sortOrder);

        // Check each item in the list
        int routeIndex = 0;
        int l = routeTypeChoice.list.getCount();
        for (int i = 0; i < l; i++) {

            if (routeTypeChoice.list.getItem(i).equals(selectedRoute)) {
                routeIndex = i; // found the index
                break;
            }
        }

        routeTypeChoice.selectIndex(routeIndex);
        
		// Entry 1 of the mode choice stands for useMetric true.
		modeChoice.selectIndex(Settings.useMetric ? 1 : 0);
    }

    
    
    @Override
    public void onCommand(short c, Object arg) {
        switch (c) {
            case 0:
            case 8: {

                // The first back press only drops focus from a widget; nothing is saved until the
                // next one.
                if (focusedWidget != null) {
                    focusedWidget = null;
                    requestRepaint(false);
                    return;
                }

                int index = getSelectedRouteIndex();

                boolean routeChanged = Settings.sortOrder != index; 
                
                // Type 2 needs sound: it is switched on and saved, and the dialog is given this
                // screen with command 8, the id this branch handles, so the other fields are not
                // stored on this pass.
                if (index == 2 && !Settings.soundEnabled) {
                    // sound must be enabled

                    Settings.soundEnabled = true;
                    Lightpilot.saveSettings();

                    AlertDialog cs = new AlertDialog(StringTable.strings[5], 
                    							  StringTable.strings[380], 
                    							  StringTable.strings[152], 
                    							  StringTable.strings[158], 
                    							  this, 
                    							  (short) 8,
                                                  (short) 7,
                                                  (short) 7,
                                                  null);

                    Lightpilot.showDialog(cs);

                    break;
                }

                Settings.sortOrder = index;
                Settings.showSpeed = avoidHighways.isChecked();
                Settings.useMetric = modeChoice.getSelectedIndex() == 1;
                
                if (avoidUnpaved != null) {
                    Settings.showScale = avoidUnpaved.isChecked();
                }

                if (extraOption != null) {
                	Settings.showRoutes = extraOption.isChecked();
                }

                if (avoidTolls != null) {
                	boolean b = avoidTolls.isChecked();
                    // lastCheckTime is reset only when autoZoom actually changes.
                    if (Settings.autoZoom != b) {
                    	Settings.autoZoom = b;
                    	Lightpilot.gpsTracker.lastCheckTime = 0L;
                    }
                }

                if (avoidFerries != null) {
                	Settings.keepScreenOn = avoidFerries.isChecked();
                }

                // The map on navigation screen 4 is refreshed only when showGrid changes.
                if (reloadOnChange != null && Settings.showGrid != reloadOnChange.isChecked()) {
                	Settings.showGrid = reloadOnChange.isChecked();
                    // refresh the navigation map
                    NavigationScreen ns = (NavigationScreen) Lightpilot.getScreen(4);
                    ns.refreshMap();
                }

                if (voiceGuidance != null) {
                	Settings.showLabels = voiceGuidance.isChecked();
                }
                
                Settings.showTrail = showRoute.isChecked();
                Settings.tileScale = getRouteMode();

                Lightpilot.saveSettings();

                // This screen is left before the recalculate prompt, which is given the new
                // current screen.
                Lightpilot.popNavigation();
                if (routeChanged) {

                    // The prompt appears only with an active route, a type other than -1 and no
                    // reroute in progress; confirming sends command 600.
                    if (Lightpilot.navigator.hasRoute() && Settings.sortOrder != -1 && !Lightpilot.navigator.isRerouting()) {
                        AlertDialog c2 = new AlertDialog(StringTable.strings[147],
                                                         StringTable.strings[422], 
                                                         StringTable.strings[150],
                                                         StringTable.strings[151],
                                                         this, 
                                                         (short) 600, 
                                                         (short) -1,
                                                         (short) -1,
                                                         Lightpilot.currentScreen);

                        Lightpilot.showDialog(c2);
                    }

                }

                break;
            }

            case 1: {
                requestRepaint(false);
                break;
            }

            case 22: {
            	processKey(8, false);
                break;
            }

            case 600:
                if (Lightpilot.navigator.hasRoute()) {
                    Route route = Lightpilot.navigator.getRoute();
                    // Recalculates with the same destination, waypoints and options and the new type, so
                    // the changed settings affect the new route.
                    Lightpilot.navigator.startNavigation(route.getWaypoints(), 
                    						 Settings.sortOrder,
                    						 true, 
                    						 route.name, 
                    						 route.reversed);

                    // pop screens until one of the stop states is returned
                    int a;
                    // Pops repeatedly until popNavigation returns 0, 4 or 3.
                    do {
                        a = Lightpilot.popNavigation();
                    } while (!(a == 0 || a == 4 || a == 3));
                }

                break;

            default:
                super.onCommand(c, arg);
                break;
        }
    }

    @Override
    public boolean processKey(int key, boolean ctrl) {
        return super.processKey(key, ctrl);
    }

    
    
    @Override
    public void paintContent(Graphics g) {

        // Heading and note are drawn at layout positions shifted by scrollOffset, before the
        // widgets are painted.
        if (timeLabelY != -1) {
            AppUtil.drawTitleBar(g, StringTable.strings[549] + ":", 0, timeLabelY - scrollOffset, getWidth());
        }
        
        if (trafficNote != null) {
        	g.setColor(Theme.activePalette[3]);
        	trafficNote.drawItems(g, 8, contentHeight - scrollOffset);
        }
        
        super.paintContent(g);

    }

    @Override
    public boolean layout() {

        // Widgets span the width less an 8-pixel margin on each side.
        int width = getWidth() - (2 * 8);
        int r = contentTop + 8;

        timeLabelY = -1;

        // showRoute is hidden on compact screens and then skipped both for layout and the heading
        // check.
        showRoute.visible = !NavigationScreen.isCompactScreen();

        r += Screen.bodyFont.lineHeight;
        
        routeTypeChoice.setBounds(8, r, width, Screen.fieldHeight);
        // After the type field comes room for one line of body text plus 7 pixels before the mode
        // field.
        r += Screen.fieldHeight + Screen.bodyFont.lineHeight + 3 + 4;

        modeChoice.setBounds(8, r, width, Screen.fieldHeight);
        r += Screen.fieldHeight +8;
        
        avoidHighways.setBounds(8, r, width, avoidHighways.height);
        r += avoidHighways.height + 1;

        if (avoidTolls != null) {
            avoidTolls.setBounds(8, r, width, avoidTolls.height);
            r += avoidTolls.height + 1;
        }

        if (avoidFerries != null) {
            avoidFerries.setBounds(8, r, width, avoidFerries.height);
            r += avoidFerries.height + 1;
        }

        // Space and the heading are reserved only when at least one second-group widget will be
        // placed.
        if (avoidUnpaved != null || fastMode != null || extraOption != null || showRoute.visible || reloadOnChange != null || voiceGuidance != null) {
            r += 4;
            timeLabelY = r;
            r += AppUtil.getTitleBarHeight() + 4;
        }

        if (avoidUnpaved != null) {
            avoidUnpaved.setBounds(8, r, width, avoidUnpaved.height);
            r += avoidUnpaved.height + 1;
        }

        if (fastMode != null) {
            fastMode.setBounds(8, r, width, fastMode.height);
            r += fastMode.height + 1;
        }

        if (extraOption != null) {
            extraOption.setBounds(8, r, width, extraOption.height);
            r += extraOption.height + 1;
        }

        if (showRoute.visible) {
            showRoute.setBounds(8, r, width, showRoute.height);
            r += showRoute.height + 1;
        }

        if (reloadOnChange != null) {
            reloadOnChange.setBounds(8, r, width, reloadOnChange.height);
            r += reloadOnChange.height + 1;
        }

        if (voiceGuidance != null) {
            voiceGuidance.setBounds(8, r, width, voiceGuidance.height);
            r += voiceGuidance.height + 1;
        }
       
        trafficNote = new TextPanel("Please note that traffic information requires an additional subscription.", Screen.bodyFont, 
        		getWidth() - 2 * 8);
        
        contentHeight = r + 8;

        // Scroll extent adds the note height and margins, e.g. r 300 and note height 40 give
        // contentHeight 308 and a total of 308 + 48 - 1 + 8 = 363.
        super.contentHeight = contentHeight + (trafficNote.computeHeight() + 8) - 1 + 8;
         
        return true;
    }

}
