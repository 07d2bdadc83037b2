/*
 * Shows a summary after a route ends: elapsed time, distance and, except in German, average and
 * maximum gap values from GpsTracker. startRoute captures these values into static fields and then
 * navigates, so the screen can render them when it is shown later. onItemChanged rebuilds a
 * TextPanel through paintContent(null) and lays out a scrolling list above a single centred
 * button. Back keys and any unhandled command return either to the root screen or to the previous
 * screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ScrollableList;
import se.pridatra.lp.widget.TextWidget;

/**
 * Route summary screen.
 */
public class RouteInfoScreen extends TitledScreen {

	
	/**
	 * True when the summary was opened from the map, which makes back go to root screen 0.
	 */
	private static boolean fromMap;

	/**
	 * The values shown are statics set by startRoute before the screen is displayed; -1 for
	 * averageSpeed and 0 for descent hide their rows.
	 */
	private static int averageSpeed;
	private static int descent;
	private static int distanceLeft;
    private static int duration;	

    private static String routeName;
	private static boolean startFromGps;
    private static PlaceEntry2 route;

    private ScrollableList infoWidget = null;
    /**
     * False for the German language code, set once in the constructor; it hides both extra rows
     * and their label widths from column sizing.
     */
    private boolean showExtraRows = true; // toggle row visibility
    private FontHelper labelFont = Screen.bodyFont;
    private TextWidget actionButton = null;
	
    public RouteInfoScreen(MainCanvas sc) {
        super(sc, 2, 17);
        
        dismissible = false;
        
        infoWidget = new ScrollableList(this);
        addWidget(infoWidget);

        // the extra rows are not shown for German
        showExtraRows = !Settings.getLanguageCode().equals("de");
        
        actionButton = new TextWidget(this, StringTable.strings[152], (short) 0);
        addWidget(actionButton);

        setTitleOnly("");
        showError(StringTable.strings[152], (short) 0);
    }

    /**
     * Snapshots route and tracker values, ends the trip when logging and autoConnect are both on,
     * then picks where to go next.
     */
    public static void startRoute(boolean fromGps, boolean fromMapScreen) {
    	RouteInfoScreen.startFromGps = fromGps;
    	RouteInfoScreen.fromMap = fromMapScreen;
    	
    	Route calculatedRoute = Lightpilot.navigator.getRoute();
    	route = Lightpilot.navigator.getRoute().getLastWaypoint();
    	
    	averageSpeed = GpsTracker.getAverageGap();
    	descent = GpsTracker.maxInterval;
    	
    	routeName = Route.typeName(calculatedRoute.type);
    	duration = GpsTracker.getSecondsSinceStart();
    	distanceLeft = calculatedRoute.totalLength;

    	// When not started from GPS the remaining distance is the total route length minus the
    	// navigator's route distance, e.g. 12000 - 4500 = 7500.
    	if (!fromGps) {
    		distanceLeft -= Lightpilot.navigator.getRouteDistance();
    	}
    	
    	// The flag is read before endTrip, so the branch below uses the value from before the trip
    	// ends.
    	boolean logEnabled = Settings.logEnabled;
    	if (Settings.logEnabled && Settings.autoConnect) {
    		GpsTracker.endTrip();
    	}
    	    	    	
    	// With logging on, settings screen 21 gets the last waypoint's title as default text and
    	// opens with tracking.
    	if (logEnabled) {
    		SettingsScreen settingsScreen = (SettingsScreen) Lightpilot.getScreen(21);
    		settingsScreen.updateDefaultText(route.getTitle());
    		SettingsScreen.openWithTracking(true, false);
    	} else if (fromGps) {
    		Lightpilot.navigateTo(17, false);
    	} else {
    		Lightpilot.navigateRoot(0);
    	}
    }
    
    /**
     * Offers command 87 when logging is on, otherwise command 88 only if some distance was
     * tracked; otherwise the list is empty.
     */
    @Override
    public Vector getMenuItems() {
    	Vector v3 = new Vector();
    	
    	if (Settings.logEnabled) {
    		v3.addElement(new MenuCommand(StringTable.strings[210], (short) 87));
    	} else if (GpsTracker.getDistance() > 0) {
    		v3.addElement(new MenuCommand(StringTable.strings[213], (short) 88));
    	}
    	
    	return v3;
    }
    
	@Override
	public void onItemChanged(int index) {
        title = startFromGps ? StringTable.strings[53] : StringTable.strings[177];
        // A null Graphics makes paintContent only rebuild the list model.
        paintContent(null); // rebuild the content without painting
        layout();
	}

    @Override
    public boolean processKey(int key, boolean ctrl) {
        switch (key) {
        
        // Keys 8 and 48 both go back; if the screen reached after one pop has type 5 it is popped
        // too.
        case 8:
        case 48:
        	if (fromMap) {
        		Lightpilot.navigateRoot(0);
        	} else {
	            Lightpilot.popNavigation();
	            if (Lightpilot.currentType() == 5) {
	            	Lightpilot.popNavigation();
	            }
        	}

        	// Returns false so the back key is consumed here.
        	return false;
        }

        return super.processKey(key, ctrl);
    }


    @Override
    public void paintContent(Graphics g) {
        int w = getWidth();

        // The category width test only affects indent.
        boolean canShowCategory = labelFont.getTextWidth(StringTable.strings[17] + ":") + Screen.bodyFont.getTextWidth(routeName) < (w - 8);
        int indent = canShowCategory ? Math.max(labelFont.getTextWidth(StringTable.strings[17]), 0) : 0;
        // Label column width is the widest label measured; the value column starts 16 pixels after
        // the widest label, e.g. widths 40, 55 and 50 give vx = 71.
        indent = Math.max(labelFont.getTextWidth(StringTable.strings[18]), indent);
        indent = Math.max(labelFont.getTextWidth(StringTable.strings[19]), indent);

        // value column
        int vx = Math.max(labelFont.getTextWidth(StringTable.strings[8]), indent);
        if (showExtraRows) {
            vx = Math.max(labelFont.getTextWidth(StringTable.strings[42]), vx);
            vx = Math.max(labelFont.getTextWidth(StringTable.strings[28]), vx);
        }
        vx += 16;

        // render content
        TextPanel c = new TextPanel(Screen.bodyFont, w - 2 * 8);
        
        if (startFromGps) {
            c.layoutText(StringTable.strings[322], Screen.titleFont, 
            		Theme.activePalette[4], 0 );
            c.addSpace(4);
        }
        
        // time
        c.addStyledText(StringTable.strings[18] + ":", labelFont, 8, false);
        c.addStyledText(AppUtil.formatDuration(duration, false, 2), Screen.bodyFont, vx, true);

        // distance
        c.addStyledText(StringTable.strings[19] + ":", labelFont, 8, false);
        c.addStyledText(AppUtil.formatDistanceUnit(distanceLeft, false), Screen.bodyFont, vx, true);

        if (showExtraRows) {

            // The section heading strings[26] is added once, before whichever extra row appears
            // first.
            boolean needSpacer = true;
            if (averageSpeed > -1) {

                if (needSpacer) {
                    c.addSpace(4);
                    c.layoutText(StringTable.strings[26] + ":", Screen.titleFont, 
                    		Theme.activePalette[4], 0 );
                    needSpacer = false;
                }

                c.addStyledText(StringTable.strings[42] + ":", labelFont, 8, false);
                c.addStyledText(AppUtil.formatSpeedDecimal(averageSpeed, true, true), Screen.bodyFont, vx, true);
            }

            if (descent > 0) {
                if (needSpacer) {
                    c.addSpace(4);
                    c.layoutText(StringTable.strings[26] + ":", Screen.titleFont, 
                    		Theme.activePalette[4], 0 );
                    needSpacer = false;
                }

                c.addStyledText(StringTable.strings[28] + ":", labelFont, 8, false);
                c.addStyledText(AppUtil.formatSpeedDecimal(descent, true, true), Screen.bodyFont, vx, true);
            }

        }

        boolean logEnabled = Settings.logEnabled;
        // Extra GPS info is appended when logging is on or a start time is set.
        if (logEnabled || Settings.startTime != 0L) {
            GpsInfoScreen.drawInfo(c);
        }

        infoWidget.setModel(c, false);

        // Only draws when called with real Graphics; the model is updated either way.
        if (g != null) {
        	super.paintContent(g);
        }
    }

  
    
    @Override
    public void onCommand(short id, Object result) {
        switch (id) {
            case 7:
                break;
            // Command 88 opens settings with tracking; 87 ends the trip first, and 7 is ignored.
            case 88: {
        		SettingsScreen.openWithTracking(false, true);
                break;
            }
            case 87: {
            	GpsTracker.endTrip();
        		SettingsScreen.openWithTracking(false, true);
                break;
            }
            default: {
                // Any other command acts like the back key.
                processKey(8, false);
                break;
            }
        }
    }

    @Override
    public boolean layout() {

        int mHeight = height - topInset;
        int w = getWidth();
        
        
        // The button gets at most a third of the width and sits 8 pixels above the bottom,
        // centred; the list ends 4 pixels above it.
        if (actionButton != null) {
            int bs = actionButton.fitWidth(w/3);
            // Example: height 320, topInset 20 and buttonHeight 30 give mHeight 300, bp 262, and
            // the list height becomes 258 - contentTop.
            int bp = mHeight - (Screen.buttonHeight + 8);

            actionButton.setBounds((w - bs) / 2, bp, bs, Screen.buttonHeight);
            
            mHeight = bp - 4;
        }

        infoWidget.setBounds(0, contentTop, w, mHeight - contentTop);
        return true;
    }

	
	
}
