/*
 * Runs the turn-by-turn navigation screen: a map view plus a guidance area that shows the current
 * maneuver, traffic, the street-name bubble and trip figures, and that routes taps, keys and menu
 * choices to the navigator and other screens. layout() chooses between a wide layout (guidance
 * column right of the map) and a normal layout (panel below the map). It stores the geometry in
 * fields (guidanceX, guidanceLeft, guidanceTop, bottomY) that the paint methods and handlePointer
 * then read. Settings.gridStep switches the trip panel on or off, and each change is followed by
 * layout() and a repaint. Each paint clears and then refills touchArea and overlayArea, which taps
 * are hit-tested against.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.RouteController;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.gui.m3d.Vehicle3dView;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteManeuver;
import se.pridatra.lp.route.RouteRenderer;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.ServiceEntry;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;

public class NavigationScreen extends TitledScreen
{
   /**
    * Taken from Lightpilot.navigator in the constructor; route, mode, distance and maneuver data
    * for painting and commands all come from it.
    */
   private Navigator navigator = null;
   /**
    * Reused on every paint by drawRouteRow to lay out the sign lines when the navigator supplies
    * them.
    */
   private TruncatedLabel textBlock = new TruncatedLabel();
   /**
    * Created as a Vehicle3dView in the constructor and sized by layout(); its x, y, width and
    * height also drive tap hit-testing and label widths.
    */
   private VectorMapDisplay mapView = null;
   /**
    * Set by layout() from isCompactScreen(); true selects drawGuidanceBar for painting, the
    * sideways caret in paintOverlay and the key handling of keys 2 and 5.
    */
   private boolean guidanceMode = false;
   /**
    * In the normal layout, the y where the map ends and the separator and panel begin; in the wide
    * layout it is simply the screen height.
    */
   private int bottomY = 0;
   /**
    * In the wide layout, the x of the separator strip and so the map's width; it moves left to
    * guidanceLeft while the trip panel is shown.
    */
   private int guidanceX = 0;
   /**
    * Thickness in pixels of the shaded separator strip; 0 removes the strip, its caret and the
    * 2-pixel gap layout() leaves for it.
    */
   private int separatorHeight = 7;
   /**
    * Carried from one paint to the next: drawRouteItems returns an updated value in dims[0], which
    * is passed back on the next paint until resetOffset zeros it.
    */
   private int routeOffset = 0;
   /**
    * Holds the width of the last traffic box returned by drawTraffic and is passed back to it on
    * the next paint; 0 when no traffic message is shown.
    */
   private int lastMarkerY = 0;
   /**
    * Top of the info panel in the normal layout; set to the full height in the wide layout so the
    * y test in handlePointer passes for any tap.
    */
   private int guidanceTop = 0;
   /**
    * Left edge of the info column in the wide layout; set to the full width in the normal layout
    * so the x test in handlePointer passes for any tap.
    */
   private int guidanceLeft = 0;
   /**
    * Traffic box drawn during the last paint; handlePointer checks a tap against it before
    * anything else. Null when no traffic was drawn.
    */
   private Rect touchArea = null;
   /**
    * Street-name bubble drawn during the last paint; a tap inside it does not reach the map and
    * instead toggles the trip panel.
    */
   private Rect overlayArea = null;

   public NavigationScreen(MainCanvas canvas)
   {
      // The screen does not scroll, starts its content at the very top and stays hidden until
      // shown.
      super(canvas, 3, 4);
      scrollable = false;
      contentTop = 0;
      visible = false;
      navigator = Lightpilot.navigator;
      mapView = new Vehicle3dView();
      setMessage(StringTable.strings[178], (short) 0x20, StringTable.strings[154], (short) 0x42);
   }

   /**
    * Builds the three-entry submenu used as menu entry 2; its commands 0x25B, 0x95 and 0x25C reach
    * onCommand as 603 (show the route on the map screen), 149 (reset the route editor) and 604
    * (open screen 38).
    */
   private Vector buildFooterItems()
   {
      Vector items = new Vector();
      items.addElement(new MenuCommand(StringTable.strings[179],
         (short) 0x25B, Theme.iconDefault, Integer.toString(1)));
      items.addElement(new MenuCommand(StringTable.strings[243],
         (short) 0x95, Theme.iconRoute, Integer.toString(2)));
      items.addElement(new MenuCommand(StringTable.strings[180],
         (short) 0x25C, Theme.iconDetails, Integer.toString(3)));
      return items;
   }

   /**
    * Builds the resource path from the language code and the palette, so a language code "en" in
    * the night palette loads "/en_guidanceHeaders_n.png". The image is a strip of four equal
    * icons; callers take width / 4 as one tile.
    */
   private Image loadHeaderImage()
   {
      return AppUtil.loadImage("/"
         + Settings.getLanguage().languageCode
         + (Theme.useNightPalette ? "_guidanceHeaders_n.png" : "_guidanceHeaders.png"));
   }

   /**
    * Seven route-type choices whose commands 0x262 to 0x268 are 610 to 616; onCommand maps them to
    * types 0 to 5 and then 7, so type 6 has no entry.
    */
   private Vector buildNumberItems()
   {
      Vector items = new Vector();
      items.addElement(new MenuCommand(StringTable.strings[286],
         (short) 0x262, Theme.iconList, "1"));
      items.addElement(new MenuCommand(StringTable.strings[287],
         (short) 0x263, Theme.iconList, "2"));
      items.addElement(new MenuCommand(StringTable.strings[288],
         (short) 0x264, Theme.iconList, "3"));
      items.addElement(new MenuCommand(StringTable.strings[289],
         (short) 0x265, Theme.iconList, "4"));
      items.addElement(new MenuCommand(StringTable.strings[290],
         (short) 0x266, Theme.iconList, "5"));
      items.addElement(new MenuCommand(StringTable.strings[291],
         (short) 0x267, Theme.iconList, "6"));
      items.addElement(new MenuCommand(StringTable.strings[292],
         (short) 0x268, Theme.iconList, "7"));
      return items;
   }

   /**
    * True only when width exceeds twice the height: 400x180 gives 400 > 360 and so true, while
    * 320x240 gives false.
    */
   public static boolean isCompactScreen()
   {
      Screen screen = Lightpilot.activeScreen;
      return screen.width > screen.height * 2;
   }

   @Override
   public int getItemId()
   {
      return 0;
   }

   @Override
   public boolean canClose()
   {
      // The superclass result is discarded, so this screen always answers false.
      super.canClose();
      return false;
   }

   /**
    * Marks the map view invalid so it redraws on the next paint.
    */
   public void refreshMap()
   {
      mapView.invalidate();
   }

   /**
    * The menu is rebuilt on each opening, so its labels follow the current zoom, palette, details
    * and route state.
    */
   private void openMenu()
   {
      Lightpilot.showDialog(new MenuScreen2(this, StringTable.strings[153], getMenuItems(),
         0, false));
   }

   /**
    * Static menu for nearby searches. The first two entries change with tracking: while tracking
    * they send 0xA0 and 0xA1, otherwise 0x89 and 0x8A. The plain string "sep" placed between the
    * groups means the vector mixes Strings with MenuCommands. The last entry carries the subItems
    * of MenuCommand.createMenu(4) as its own submenu.
    */
   public static Vector buildSettingsItems()
   {
      Vector items = new Vector();
      Vector subItems = MenuCommand.createMenu(4).subItems;
      if (Lightpilot.navigator.isTracking()) {
         items.addElement(new MenuCommand(StringTable.strings[132], (short) 0xA0,
                 "findNearby_40x40", "1"));
         items.addElement(new MenuCommand(StringTable.strings[131],
                 (short) 0xA1, "findNearby_40x40", "2"));
      }
      else {
         items.addElement(new MenuCommand(StringTable.strings[130],
                 (short) 0x89, "findNearby_40x40", "1"));
         items.addElement(new MenuCommand(StringTable.strings[131],
                 (short) 0x8A, "findNearby_40x40", "2"));
      }
      items.addElement("sep");
      items.addElement(new MenuCommand(StringTable.strings[125],
         (short) 0x88, "findNearby_40x40", "3"));
      items.addElement(new MenuCommand(StringTable.strings[126],
         (short) 0x98, "findNearby_40x40", "4"));
      items.addElement(new MenuCommand(StringTable.strings[122],
         (short) 0x9E, "findNearby_40x40", "5"));
      items.addElement(new MenuCommand(StringTable.strings[238],
         (short) 13, Theme.iconDefault, "6", subItems, 0));
      return items;
   }

   /**
    * Entries 1 to 10 always appear in this order. The entry from MainMenuScreen2.findItem(11) and
    * the navigation entry are added only when present, and each takes the next free number.
    * processKey's number keys index this vector by position.
    */
   public Vector getMenuItems()
   {
      Vector items = new Vector();
      Navigator nav = Lightpilot.navigator;
      Route route = nav.getRoute();
      // Label texts are chosen to describe the state the command will switch to next.
      String zoomText = mapView.zoomed ? StringTable.strings[570] : StringTable.strings[571];
      String colorText = Theme.useNightPalette ? StringTable.strings[557]
         : StringTable.strings[556];
      GpsTracker gpsTracker = Lightpilot.gpsTracker;
      // Passed as the last argument of entry 9, so it follows whether the position state differs
      // from 3.
      boolean checkConnection = gpsTracker.currentPosition.state != 3;

      items.addElement(new MenuCommand(StringTable.strings[245], (short) 18, Theme.iconNearby, Integer.toString(1), buildSettingsItems(), 0));
      items.addElement(new MenuCommand(StringTable.strings[246], (short) 13, Theme.iconDefault, Integer.toString(2), buildFooterItems(), 0));
      // Command 0x5B is 91 (show the route's track); the last argument is true only when a route
      // with a graph exists.
      items.addElement(new MenuCommand(StringTable.strings[207],
         (short) 0x5B, Theme.iconTrack, Integer.toString(3),
         route != null && route.hasGraph()));
      // The preselected subitem is derived from the route type to match buildNumberItems, which
      // has no type 6: type 7 gives 7 - 1 = index 6 (the seventh entry), types 0 to 5 give their
      // own index, and with no route index 0 is used.
      items.addElement(new MenuCommand(StringTable.strings[147], (short) 0x258, Theme.iconList, Integer.toString(4), buildNumberItems(), route == null ? 0 : route.getType() >= 6 ? route.getType() - 1
         : route.getType()));
      items.addElement(new MenuCommand(colorText, (short) 0x5C, Theme.iconColorScheme, Integer.toString(5)));
      items.addElement(new MenuCommand(zoomText, (short) 0x43, Theme.iconDefault, Integer.toString(6)));
      items.addElement(new MenuCommand(StringTable.strings[443], (short) 0x99, Theme.iconDefault, Integer.toString(7)));
      // PlaceEntry2 adds its own entries here under number 8.
      PlaceEntry2.addMenu(items, Integer.toString(8));
      // With details shown the entry sends 0x25A (602, which hides them); otherwise it sends 0x259
      // (601, which shows them).
      if (nav.showDetails)
         items.addElement(new MenuCommand(StringTable.strings[176],
            (short) 0x25A, Theme.iconInstructions,
            Integer.toString(9), checkConnection));
      else
         items.addElement(new MenuCommand(StringTable.strings[175],
            (short) 0x259, Theme.iconMap,
            Integer.toString(9), checkConnection));

      items.addElement(new MenuCommand(StringTable.strings[181], (short) 0x1F, Theme.iconDefault, Integer.toString(10), true));
      // Numbering continues from 11 and goes up only if the optional service entry was added, so
      // the navigation entry gets 11 or 12.
      int nextIndex = 11;
      ServiceEntry entry = MainMenuScreen2.findItem(11);
      if (entry != null) {
         items.addElement(new MenuCommand(entry.title, (short) 0xAE, Theme.iconDefault, Integer.toString(nextIndex)));
         nextIndex++;
      }
      if (gpsTracker.isNavigating())
         items.addElement(new MenuCommand(StringTable.strings[163],
            (short) 0x10, Theme.iconList, Integer.toString(nextIndex), true));
      return items;
   }

   @Override
   public void onItemChanged(int index)
   {
      // Index 1 clears any selection on the route's graph.
      Route route = Lightpilot.navigator.getRoute();
      if ((route != null) && (index == 1) && (route.graph != null))
         route.graph.clearSelection();
      // Returned to after its guidance ended (the trip log opened over it): the main menu instead
      if (route == null)
         Lightpilot.navigateRoot(0);
   }

   @Override
   public void handlePointer(int x, int y, int type)
   {
      // AppUtil.noOp is called for type 0; only types 2 and 3 lead to any action.
      if (type == 0)
         AppUtil.noOp();

      // Hit areas are checked in this order: traffic box, then the map (outside the bubble and the
      // guidance area), then the rest, which toggles the panel.
      if ((type == 3) || (type == 2)) {
         // check traffic touch area first
         if ((touchArea != null) && touchArea.contains(x, y)) {
            onCommand((short) 0x5B, null);
         }
         else if ((x < guidanceLeft) && (y < guidanceTop) && ((overlayArea == null) || (!overlayArea.contains(x, y)))) {
            // Converts to map-local coordinates; if selectAt reports that nothing was picked, the
            // tap opens the menu. A tap in the region but outside the map bounds does nothing.
            boolean insideMap = (x >= mapView.x) && (y >= mapView.y)
               && (x <= mapView.x + mapView.width) && (y <= mapView.y + mapView.height);
            if (insideMap && !mapView.selectAt(x - mapView.x, y - mapView.y))
               openMenu();
         }
         else {
            // a tap on the guidance area toggles the info panel
            if (Settings.gridStep == 0)
               Settings.gridStep = 1;
            else
               Settings.gridStep = 0;
            // The panel's presence changes the map bounds, so the geometry is recomputed before
            // the repaint.
            layout();
            requestRepaint(false);
         }
      }
   }

   @Override
   public void onCommand(short command, Object item)
   {
      // Route and waypoints are read once, before the switch; commands that restart navigation
      // reuse the same waypoint list.
      Route route = navigator.getRoute();
      Vector waypoints = (route != null) ? route.getWaypoints() : null;

      switch (command) {
         case 0:
            // In navigator mode 5 the back command leaves at once; otherwise it goes through case
            // 32, which asks first.
            if (navigator.getMode() == 5) {
               Lightpilot.navigateRoot(0);
               break;
            }
            onCommand((short) 32, item);
            break;

         case 8:
            openMenu();
            break;

         case 13:
            if (route != null)
               DetailScreen.showItem(route.getLastWaypoint(), true, 2, 0);
            break;

         case 16:
            Lightpilot.gpsTracker.ensureDriveThread();
            break;

         case 31:
            // Passes the screen's styleIndex to SettingsMenu.
            SettingsMenu.selectForMode(styleIndex);
            break;

         // The confirmation dialog answers with command 0x71, which is 113 below.
         case 32:
            Lightpilot.showDialog(new AlertDialog(StringTable.strings[177],
               StringTable.strings[340], StringTable.strings[150],
               StringTable.strings[151], this, (short) 0x71, (short) -1, (short) -1, null));
            break;

         case 67:
            mapView.toggleZoom();
            requestRepaint(false);
            break;

         case 90: {
            ItemSelectScreen tripScreen = (ItemSelectScreen) Lightpilot.getScreen(9);
            if (route != null) {
               se.pridatra.lp.util.Route rt = route.tracker;
               // An empty or missing tracker shows a message instead; the trip screen is opened
               // only when points exist, after setting the tracker to mode 1.
               if ((rt != null) && (rt.getCount() > 0)) {
                  rt.setMode(1);
                  tripScreen.showRoute(rt, 0);
                  Lightpilot.navigateTo(9, true);
                  break;
               }
               Lightpilot.showMessage(StringTable.strings[208],
                  StringTable.strings[349], null);
            }
            break;
         }

         case 91:
            if (route != null) {
               TrackSet track = route.graph;
               if ((track != null) && (track.size() > 0)) {
                  ((ItemSelectScreen) Lightpilot.getScreen(18)).showTrack(track);
                  Lightpilot.navigateTo(18, true);
               }
            }
            break;

         // Switches the palette, repaints, and restarts the GPS tracker.
         case 92:
            Settings.toggleDarkMode();
            requestRepaint(false);
            Lightpilot.gpsTracker.restart();
            break;

         case 113:
            // With a route and a positive average gap the route is restarted; otherwise the app
            // returns to the root. Either way the navigator is deactivated afterwards.
            // The question closes first: the main menu shows the server's messages on entering.
            Lightpilot.closeCurrentDialog();
            if ((route != null) && (GpsTracker.getAverageGap() > 0)) {
               RouteInfoScreen.startRoute(false, true);
            }
            else {
               if (Settings.autoConnect && Settings.logEnabled)
                  GpsTracker.resetTrip();
               Lightpilot.navigateRoot(0);
            }
            navigator.setActive(false);
            break;

         case 148:
            ShareForm.showWithoutDestination(0);
            break;

         case 149:
            RouteEditorScreen.resetRoute(true);
            break;

         case 153:
            SettingsScreen.openWithTracking(false, true);
            break;

         case 158:
            SearchScreen.openQueryAt(0, 0, null, StringTable.strings[110]);
            break;

         case 174:
            MainMenuScreen2.select(MainMenuScreen2.findItem(11));
            break;

         case 179:
            ShareForm.showWithoutDestination(1);
            break;

         case 180:
            ShareForm.showWithoutDestination(2);
            break;

         // 600 restarts navigation with the route's current type; 610 to 616 below do the same
         // with the type picked from buildNumberItems, keeping waypoints, name and reversed flag.
         case 600:
            navigator.startNavigation(waypoints, route.type, true, route.name, route.reversed);
            break;

         case 601:
            navigator.showDetails = true;
            requestRepaint(false);
            break;

         case 602:
            navigator.showDetails = false;
            requestRepaint(false);
            break;

         case 603:
            ((MapScreen) Lightpilot.getScreen(3)).showRoute(route);
            break;

         case 604:
            Lightpilot.navigateTo(38, true);
            break;

         case 610:
            navigator.startNavigation(waypoints, 0, true, route.name, route.reversed);
            break;

         case 611:
            navigator.startNavigation(waypoints, 1, true, route.name, route.reversed);
            break;

         case 612:
            navigator.startNavigation(waypoints, 2, true, route.name, route.reversed);
            break;

         case 613:
            navigator.startNavigation(waypoints, 3, true, route.name, route.reversed);
            break;

         case 614:
            navigator.startNavigation(waypoints, 4, true, route.name, route.reversed);
            break;

         case 615:
            navigator.startNavigation(waypoints, 5, true, route.name, route.reversed);
            break;

         // The seventh type choice maps to type 7, matching the index arithmetic in getMenuItems.
         case 616:
            navigator.startNavigation(waypoints, 7, true, route.name, route.reversed);
            break;

         case 900:
            Lightpilot.navigateRoot(0);
            break;

         default:
            super.onCommand(command, item);
            break;
      }
   }

   @Override
   public boolean layout()
   {
      // Chosen on every layout, so rotation or a size change switches layouts on the next call.
      guidanceMode = isCompactScreen();
      int w = getWidth();

      if (guidanceMode) {
         Image headers = AppUtil.loadImage(Theme.useNightPalette ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
         // Example: width 400, paddingRight 0 and separatorHeight 7 give 400 - 0 - 9 = 391.
         guidanceX = w - paddingRight - (separatorHeight > 0 ? separatorHeight + 2 : 0);
         // The column is as wide as the larger of one icon tile and the sample time text in font
         // 1, plus 14 pixels. With a 50-pixel text that gives 391 - 64 = 327.
         guidanceLeft = guidanceX
            - (Math.max(headers.getWidth() / 4, AppUtil.textWidth("88:88 am", 1)) + 16 - 2);
         // With the panel on, the separator moves left to the column edge, narrowing the map.
         if (Settings.gridStep != 0)
            guidanceX = guidanceLeft;
         mapView.setBounds(0, contentTop, guidanceX, height - topInset - contentTop);
         bottomY = height;
         // Full height so every y passes the guidance test in handlePointer; the x test against
         // guidanceLeft separates map taps from column taps.
         guidanceTop = height;
      }
      else {
         Image headers = loadHeaderImage();
         // Map space ends above the bottom inset and the separator strip.
         bottomY = height - topInset - separatorHeight;
         // The panel's height is one header-icon row plus one line of image text, with 9 pixels of
         // padding.
         guidanceTop = bottomY - (headers.getHeight() + AppUtil.getImageHeight(1) + 4 + 4 + 1);
         // gridStep 1 ends the map at the panel top; gridStep 0 with a separator leaves 2 pixels;
         // other values keep the map down to the separator.
         if (Settings.gridStep == 1)
            bottomY = guidanceTop;
         else if ((Settings.gridStep == 0) && (separatorHeight > 0))
            bottomY -= 2;
         mapView.setBounds(0, contentTop, getWidth(), bottomY - contentTop);
         // Full width so every x passes the guidance test in handlePointer.
         guidanceLeft = w;
      }
      return true;
   }

   /**
    * Opens the menu dialog directly and returns null instead of a form.
    */
   @Override
   public FormScreen createMenu()
   {
      openMenu();
      return null;
   }

   @Override
   public boolean processKey(int key, boolean repeat)
   {
      // Dispatch works on the code returned by AppUtil.identity.
      int k = AppUtil.identity(key);
      switch (k) {
         // Turns the panel on; the key is reported as consumed even when the panel was already on.
         case 1:
            if (Settings.gridStep == 0) {
               Settings.gridStep++;
               layout();
               requestRepaint(false);
            }
            return true;

         // In the wide layout, turns the panel on; a repaint is requested whether or not anything
         // changed.
         case 2:
            if (guidanceMode && (Settings.gridStep == 0)) {
               Settings.gridStep = 1;
               layout();
               requestRepaint(false);
            }
            requestRepaint(false);
            break;

         case 5:
            // In the wide layout, turns the panel off.
            if (guidanceMode && (Settings.gridStep != 0)) {
               Settings.gridStep = 0;
               layout();
               requestRepaint(false);
            }
            break;

         case 6:
            // In the normal layout, steps gridStep down by one, so gridStep 1 turns the panel off.
            // Like case 1, it returns true.
            if ((Settings.gridStep > 0) && !guidanceMode) {
               Settings.gridStep--;
               layout();
               requestRepaint(false);
            }
            return true;

         case 8:
            openMenu();
            break;

         // The back command runs here, and the key still returns false.
         case 48:
            onCommand((short) 0, null);
            return false;

         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         // Key 49 gives index 0, so key 51 picks the third entry; an index past the end is
         // ignored, and an entry with subitems opens its submenu at its depth instead of running a
         // command.
         case 57: {
            // number keys pick the matching entry of the menu
            int index = k - 49;
            Vector menuItems = getMenuItems();
            if (index < menuItems.size()) {
               MenuCommand item = (MenuCommand) menuItems.elementAt(index);
               if (item.subItems != null) {
                  Lightpilot.showDialog(new MenuScreen2(this, item.getLabel(), item.subItems, item.depth, false));
                  break;
               }
               onCommand(item.commandId, null);
            }
            break;
         }

         // Only cases 1 and 6 return true; every other path, these included, returns false.
         case 268435203:
            openMenu();
            break;

         case 268435204:
         case 268435205:
            onCommand((short) 0, null);
            break;

         default:
            break;
      }

      return false;
   }

   public void updateMap(boolean scheduled)
   {
      // Map updates run only while navigating with type 4 current and with no modal screen on top.
      boolean enabled = navigator.isNavigating() && (Lightpilot.currentType() == 4);
      if ((Lightpilot.currentScreen != null) && Lightpilot.currentScreen.isModal())
         enabled = false;
      mapView.update(RouteController.getMapSource(), enabled, scheduled);
   }

   /**
    * Draws a full-width band from left to the map's right edge, one small-font line plus 3 pixels
    * tall, with a rule under it and the text centred between textLeft and the right limit. With a
    * line height of 14 the band is 17 pixels and the method returns 18, the height it used.
    */
   private int drawLabelRow(Graphics g, String text, int left)
   {
      int maxY = mapView.width;
      // Without right padding, the right text limit is pulled in by AppUtil.getDefaultIndex().
      int scrollbarHeight = mapView.width - ((paddingRight == 0) ? AppUtil.getDefaultIndex() : 0);
      int textLeft;
      if (left == 0)
         textLeft = AppUtil.getNoneIndex();
      else
         textLeft = left;
      int patternLimit = Screen.smallFont.lineHeight + 4 - 1;
      // Text is cut to the space between textLeft and the right limit, less 8 pixels.
      text = Screen.smallFont.truncateText(text, scrollbarHeight - textLeft - 8);

      g.setColor(Theme.activePalette[224]);
      g.fillRect(left, contentTop, maxY - left, patternLimit);

      g.setColor(Theme.activePalette[222]);
      g.drawLine(left, contentTop + patternLimit, maxY, contentTop + patternLimit);

      g.setColor(Theme.activePalette[223]);
      Screen.smallFont.drawText(g, text, (scrollbarHeight + textLeft) / 2, contentTop + 4 - 1);

      return patternLimit + 1;
   }

   /**
    * Draws the maneuver row from contentTop down and returns the y below what it drew. A sign
    * block is drawn when line1 is given; otherwise line0 becomes a label row. Then comes the
    * direction marker: either drawRouteLabel by element, or imageRenderer's items. The following
    * maneuver is drawn only if it ends above limit.
    */
   private int drawRouteRow(Graphics g, String line0, String[] line1, int element, RouteRenderer imageRenderer,
      String fallbackMarker, RouteRenderer markerRenderer, int limit)
   {
      int maxY = mapView.width - 8;
      // No marker space is measured when there is neither a renderer nor a direction element
      // (-1000).
      int markerHalf = (imageRenderer == null && element == -1000) ? 0
         : RouteRenderer.measureRouteLabel(fallbackMarker, routeOffset);

      int labelCenter = maxY - markerHalf;
      int textHeight = contentTop;
      int rowTop = contentTop;
      int textWidth = AppUtil.getZeroOffset();

      if (line1 != null) {
         // Screens 180 pixels tall or less get 1 for the sign block's last argument, taller ones
         // 2.
         int minY = (Lightpilot.activeScreen.height <= 180 ? 1 : 2);
         textBlock.setTexts(line1, labelCenter, minY);
         markerHalf += 4;
         textBlock.paint(g, labelCenter / 2 + markerHalf, textHeight);
         int blockBottom = textBlock.height + rowTop;
      }
      else if ((line0 != null) && (line0.length() > 0)) {
         // line0 shares the row with the marker only when it fits, there is a marker and the start
         // offset is not positive; otherwise it takes a full row and pushes the marker down.
         if ((Screen.smallFont.getPaddedWidth(line0) <= labelCenter) && (markerHalf != 0)
            && (textWidth <= 0)) {
            int labelBottom = drawLabelRow(g, line0, markerHalf) + rowTop;
         }
         else {
            textHeight += drawLabelRow(g, line0, 0);
         }
      }

      // Once the content has moved below y 0, the marker starts at horizontal offset 0.
      if (textHeight != 0)
         textWidth = 0;

      if ((imageRenderer == null) && (element != -1000)) {
         RouteRenderer.drawRouteLabel(g, 0, textHeight, textWidth, element, fallbackMarker, routeOffset);
      }
      else if (imageRenderer != null) {
         // dims[0] is the offset carried to the next paint and dims[1] the height drawn.
         int[] dims = imageRenderer.drawRouteItems(g, 0, textHeight, textWidth, false, fallbackMarker, routeOffset);
         routeOffset = dims[0];
         textHeight += dims[1];

         // the following maneuver is only drawn if it fits above the limit
         if ((markerRenderer != null) && (RouteRenderer.getLineHeight() + textHeight < limit)) {
            int markerTop = textHeight - 2;
            // Starts 2 pixels up to overlap the previous row slightly; the return is the bottom of
            // this second row.
            textHeight = markerRenderer.drawRouteItems(g, 0, markerTop, 0, true, null, 0)[1] + markerTop;
         }
      }

      return textHeight;
   }

   /**
    * Draws a 4-row, 7-pixel-wide triangle centred on (x, y). With the panel off (gridStep 0) the
    * apex is at the top; otherwise it flips and the apex is at the bottom.
    */
   private void drawCaretDown(Graphics g, int x, int y)
   {
      int horizontalOffset = 1;
      if (Settings.gridStep == 0) {
         g.drawLine(x, y - 1, x, y - 1);
         g.drawLine(x - horizontalOffset, y, x + horizontalOffset, y);
         g.drawLine(x - 2 * horizontalOffset, y + 1, x + 2 * horizontalOffset, y + 1);
         g.drawLine(x - 3 * horizontalOffset, y + 2, x + 3 * horizontalOffset, y + 2);
      }
      else {
         g.drawLine(x - 3 * horizontalOffset, y - 2, x + 3 * horizontalOffset, y - 2);
         g.drawLine(x - 2 * horizontalOffset, y - 1, x + 2 * horizontalOffset, y - 1);
         g.drawLine(x - horizontalOffset, y, x + horizontalOffset, y);
         g.drawLine(x, y + 1, x, y + 1);
      }
   }

   /**
    * Sideways counterpart of drawCaretDown: with gridStep 0 the apex points left, otherwise right,
    * each 7 pixels tall.
    */
   private void drawCaretUp(Graphics g, int x, int y)
   {
      int horizontalOffset = 1;
      if (Settings.gridStep == 0) {
         g.drawLine(x - 1, y, x - 1, y);
         g.drawLine(x, y - 1, x, y + 1);
         g.drawLine(x + horizontalOffset, y - 2, x + horizontalOffset, y + 2);
         g.drawLine(x + 2 * horizontalOffset, y - 3, x + 2 * horizontalOffset, y + 3);
      }
      else {
         g.drawLine(x - 2 * horizontalOffset, y - 3, x - 2 * horizontalOffset, y + 3);
         g.drawLine(x - horizontalOffset, y - 2, x - horizontalOffset, y + 2);
         g.drawLine(x, y - 1, x, y + 1);
         g.drawLine(x + horizontalOffset, y, x + horizontalOffset, y);
      }
   }

   // wide screens: map on the left, info column on the right
   private void drawGuidanceBar(Graphics g)
   {
      Route route = navigator.getRoute();
      GpsTracker gpsTracker = Lightpilot.gpsTracker;
      TrafficMessage traffic;
      String trailingLabel;
      int currentDistance;
      int currentGuidance;
      RouteManeuver nextManeuver;
      int w = getWidth();

      // Without a route only the map area is filled with the map's colour and nothing else is
      // drawn.
      if (route == null) {
         g.setColor(Theme.activePalette[mapView.computeColorOffset() + 149]);
         g.fillRect(0, contentTop, w, bottomY - contentTop);
         return;
      }

      currentDistance = navigator.getDistance();
      currentGuidance = navigator.getMode();
      nextManeuver = navigator.getManeuver();

      // Round trips get no trailing distance; the case 2/4 branch formats the distance itself when
      // this is null.
      if (route.isRoundTrip())
         trailingLabel = null;
      else
         trailingLabel = AppUtil.formatDistance(currentDistance);

      // The map is painted first so labels and boxes go on top; the result decides whether the
      // overlay text is drawn later.
      boolean showSelection = mapView.paint(g, null);

      int labelY = height - topInset;
      // Only in mode 3 with the compass setting on is the street bubble drawn at the bottom, and
      // labelY rises by its height so the traffic box sits above it.
      if ((currentGuidance == 3) && Settings.showCompass) {
         String compassLabel = navigator.getStreetName();
         if (compassLabel.length() > 0) {
            Rect rect = Screen.labelFont.drawLabelBubble(g, compassLabel, guidanceX / 2, labelY,
               true, guidanceX - 8);
            overlayArea = rect;

            labelY -= (rect != null) ? rect.height : 0;
         }
      }

      traffic = route.getRouteData();
      // Rounds to the nearest minute: 89 s gives 119 / 60 = 1 and 90 s gives 2.
      int minutesAway = (navigator.getSecondsAway() + 30) / 60;
      int limit;
      if (traffic != null) {
         boolean urgent = traffic.isUrgent();
         // In position state 2 any pending 0x45 callback is cancelled before a new one is
         // scheduled at the message time, so at most one stays queued from here.
         if (gpsTracker.currentPosition.state == 2) {
            long timeMillis = traffic.getTimeMillis();
            if (timeMillis > 0L) {
               Lightpilot.uiHelper.cancel(this, (short) 0x45);
               Lightpilot.uiHelper.schedule(timeMillis, (short) 0x45, this);
            }
         }
         // The traffic box sits 5 pixels above labelY; its rectangle becomes the tap area and its
         // top the limit for drawRouteRow.
         touchArea = TrafficMessage.drawTraffic(g, 0, labelY - 4 - 1, lastMarkerY, traffic, minutesAway, urgent);

         lastMarkerY = touchArea.width;
         limit = touchArea.top;
      }
      else {
         lastMarkerY = 0;
         // A value beyond any screen height, so the following maneuver is never cut.
         limit = 100000;
      }

      // Modes 0 and 1 return here, before the separator, the column and the overlay text are
      // drawn.
      switch (currentGuidance) {
         case 0:
         case 1:
            return;

         case 2:
         case 4: {
            GpsPoint location = gpsTracker.currentPosition;
            // Below 10 the arrow row is replaced by the action text, prefixed to the street name
            // when one exists.
            if (currentDistance < 10) {
               String action = AppUtil.capitalize(navigator.getActionText());
               String street = navigator.getStreetName();
               drawLabelRow(g, (street != null) ? action + ": " + street : action, 0);
               break;
            }
            int imageOffset = navigator.getDirectionIndex();
            String distanceText = (trailingLabel == null) ? AppUtil.formatDistance(currentDistance) : trailingLabel;
            drawRouteRow(g, StringTable.strings[589], null, imageOffset, null, distanceText, null, limit);
            break;
         }

         // Mode 3 shows the maneuver text, the sign lines and the following maneuver through the
         // controller's renderers; -1000 means no direction index.
         case 3: {
            RouteRenderer iconRenderer = RouteController.getManeuverRenderer();
            RouteRenderer arrowRenderer = RouteController.getFollowingRenderer();
            drawRouteRow(g, nextManeuver.text, navigator.getSigns(), -1000, iconRenderer, trailingLabel,
               arrowRenderer, limit);
            if (navigator.showDetails) {
               GpsPoint location = gpsTracker.currentPosition;
               break;
            }
            navigator.getGpsPoint();
            break;
         }

         default:
            break;
      }

      if (showSelection) {
         String overlayText = RouteController.getOverlayText();

         if (overlayText != null) {
            // The overlay text is centred horizontally in the map and vertically on its middle.
            int anchorY = contentTop + (mapView.height / 2);
            Screen.labelFont.drawTextAligned(g, overlayText,
               true, guidanceX / 2, anchorY, 164, 163);
         }
      }

      // Full-height shaded strip at guidanceX with a caret at mid-height showing which way a tap
      // moves it.
      if (separatorHeight > 0) {
         AppUtil.drawShadedDisc(g, guidanceX, 0, separatorHeight, height, Theme.activePalette[137], Theme.activePalette[136]);
         g.setColor(Theme.activePalette[138]);

         drawCaretUp(g, guidanceX + separatorHeight / 2, height / 2);
      }

      // Example: width 400, guidanceX 327, padding 0 and separator 7 give a 66-pixel column
      // starting at 334, centred at 367.
      int contentWidth = w - guidanceX - paddingRight - separatorHeight;
      int contentLeft = guidanceX + separatorHeight;
      int centerX = contentWidth / 2 + contentLeft;

      g.setColor(Theme.activePalette[135]);
      g.fillRect(guidanceX + separatorHeight, 0, contentWidth, height);
      Image headers;
      int step;
      int gap;
      int x0;
      // With the panel on, the column is filled from the bottom up: speed, icon 2, distance, icon
      // 3, clock text, icon 1, duration, icon 0. Each value takes one text line plus 4 pixels,
      // each icon its height plus 4, and each new group adds another 4.
      if (Settings.gridStep != 0) {
         headers = AppUtil.loadImage(Theme.useNightPalette ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
         gap = headers.getHeight();
         step = headers.getWidth() / 4;
         x0 = AppUtil.getImageHeight(1);
         int rowY = height - topInset;
         int x = centerX - (step / 2);
         String speedText = AppUtil.formatSpeedDecimal(navigator.getGpsPoint().speed, false, false);
         rowY -= (x0 + 4);

         AppUtil.drawImageText(g, speedText, centerX, rowY, 1, true);
         rowY -= (gap + 4);

         AppUtil.drawImageTile(g, headers, 2, step, 0, x, rowY, 0);
         String distanceText = AppUtil.formatDistance(navigator.getDistanceText());
         // Only the number before the first space is kept, so "12 km" becomes "12".
         int idx = distanceText.indexOf(' ');
         if (idx != -1) {
            distanceText = distanceText.substring(0, idx);
         }

         rowY -= (x0 + 4 + 4);

         AppUtil.drawImageText(g, distanceText, centerX, rowY, 1, true);
         rowY -= (gap + 4);

         AppUtil.drawImageTile(g, headers, 3, step, 0, x, rowY, 0);
         int timeInSeconds = navigator.getRemainingTime();
         String timeText = AppUtil.formatClockOffset(timeInSeconds);

         rowY -= (x0 + 4 + 4);

         AppUtil.drawImageText(g, timeText, centerX, rowY, 1, true);
         rowY -= (gap + 4);

         AppUtil.drawImageTile(g, headers, 1, step, 0, x, rowY, 0);
         timeText = AppUtil.formatDuration(timeInSeconds, true, 1);

         rowY -= (x0 + 4 + 4);

         AppUtil.drawImageText(g, timeText, centerX, rowY, 1, true);
         rowY -= (gap + 4);

         AppUtil.drawImageTile(g, headers, 0, step, 0, x, rowY, 0);
      }
   }

   /**
    * Id 3 closes a current AlertDialog. Id 4, with details hidden, asks about altitude and sends
    * data command 48 when not tracking. Id 5 sends 36 when details are hidden, then restarts the
    * route.
    */
   public void handleNavCommand(int id)
   {
      switch (id) {
         case 3:
            if (Lightpilot.currentScreen instanceof AlertDialog)
               Lightpilot.closeCurrentDialog();
            break;

         case 4:
            if (!navigator.showDetails) {
               if (!Settings.showAltitude) {
                  String title = StringTable.strings[601];
                  String text = StringTable.strings[602]
                     + "\n"
                     + StringTable.strings[603];
                  // The dialog's command 0x258 is 600, which restarts navigation with the route's
                  // current type.
                  Lightpilot
                     .showDialog(new AlertDialog(title, text,
                        StringTable.strings[150],
                        StringTable.strings[151],
                        this, (short) 0x258, (short) -1, (short) -1, null));
               }

               if (!navigator.isTracking()) {
                  Lightpilot.dataManager.sendCommand((byte) 48, (byte) 0);
               }
            }
            break;

         case 5:
            if (!navigator.showDetails)
               Lightpilot.dataManager.sendCommand((byte) 36, (byte) 0);
            // The second argument is true only when type 4 is the current screen type.
            RouteInfoScreen.startRoute(true, Lightpilot.currentType() == 4);
            break;

         default:
            break;
      }
   }

   /**
    * Draws the caret in the inset: centred in the bottom inset when there is one, else in the
    * middle of the right padding; with neither, nothing is drawn. The wide layout uses the
    * sideways caret.
    */
   @Override
   public void paintOverlay(Graphics g)
   {
      g.setColor(Theme.activePalette[256]);
      int centerX = width / 2;
      int centerY;
      if (topInset > 0)
         centerY = height - (topInset / 2);
      else if (paddingRight > 0) {
         centerX = width - (paddingRight / 2);
         centerY = height / 2;
      }
      else {
         return;
      }

      if (guidanceMode)
         drawCaretUp(g, centerX, centerY);
      else
         drawCaretDown(g, centerX, centerY);
   }

   /**
    * Both arguments are ignored; the next maneuver paint starts from offset 0 again.
    */
   public void resetOffset(int direction, int result)
   {
      routeOffset = 0;
   }

   @Override
   public void paintContent(Graphics g)
   {
      int w = getWidth();
      int offset;
      boolean showSelection;
      Route route;
      TrafficMessage traffic;
      String trailingLabel;
      // Cleared before each paint so taps never hit a box from an earlier frame; the painting
      // below sets them again.
      touchArea = null;
      overlayArea = null;

      if (guidanceMode) {
         drawGuidanceBar(g);
         return;
      }

      // Fills the panel area from bottomY to the bottom, one pixel over.
      g.setColor(Theme.activePalette[135]);
      g.fillRect(0, bottomY, w, height - bottomY + 1);

      if (separatorHeight > 0) {
         // The strip is two mirrored gradients: with a thickness of 7 the upper box is 3 pixels
         // (137 to 136) and the lower 4 pixels (136 to 137).
         offset = separatorHeight / 2;
         AppUtil.drawPaletteBox(g, 0, bottomY, w, offset, 137, 136);
         AppUtil.drawPaletteBox(g, 0, bottomY + offset, w, separatorHeight - offset, 136, 137);
         g.setColor(Theme.activePalette[138]);
         drawCaretDown(g, w / 2, bottomY + separatorHeight / 2);
      }

      route = navigator.getRoute();
      if (route == null) {
         g.setColor(Theme.activePalette[mapView.computeColorOffset() + 149]);
         g.fillRect(0, contentTop, w, bottomY - contentTop);
         return;
      }

      int currentDistance = navigator.getDistance();
      int currentGuidance = navigator.getMode();
      RouteManeuver nextManeuver = navigator.getManeuver();
      GpsTracker gpsTracker = Lightpilot.gpsTracker;
      int labelY = height - topInset;

      boolean roundTrip = route.isRoundTrip();

      if (roundTrip)
         trailingLabel = null;
      else
         trailingLabel = AppUtil.formatDistance(currentDistance);

      // Under a modal screen only the map background is filled, and the overlay text is still
      // drawn.
      if ((Lightpilot.currentScreen != null) && Lightpilot.currentScreen.isModal()) {
         mapView.fillBackground(g);
         showSelection = true;
      }
      else {
         showSelection = mapView.paint(g, null);
      }

      // With the panel on but no separator strip, a single rule marks the map edge.
      if ((Settings.gridStep == 1) && (separatorHeight == 0)) {
         g.setColor(Theme.activePalette[140]);
         g.drawLine(0, bottomY - 1, w, bottomY - 1);
      }

      // Reserves at least 22 pixels (or one label line plus 1) and 4 more above bottomY; a line
      // height of 18 gives bottomY - 26, and traffic and the banner sit just above that.
      offset = Math.max(22, Screen.labelFont.lineHeight + 1);
      offset = bottomY - offset - 4;

      // The bubble is anchored one pixel above the map bottom and may be up to 16 pixels narrower
      // than the screen.
      if ((currentGuidance == 3) && Settings.showCompass) {
         overlayArea = Screen.labelFont.drawLabelBubble(g, navigator.getStreetName(), w / 2, bottomY - 1, true, w - 16);
      }

      traffic = route.getRouteData();
      int minutesAway = (navigator.getSecondsAway() + 30) / 60;
      int limit;
      if (traffic != null) {
         boolean urgent = traffic.isUrgent();
         if (gpsTracker.currentPosition.state == 2) {
            long timeMillis = traffic.getTimeMillis();
            if (timeMillis > 0L) {
               Lightpilot.uiHelper.cancel(this, (short) 0x45);
               Lightpilot.uiHelper.schedule(timeMillis, (short) 0x45, this);
            }
         }
         touchArea = TrafficMessage.drawTraffic(g, 0, offset - 4 - 1, lastMarkerY, traffic, minutesAway, urgent);
         lastMarkerY = touchArea.width;
         limit = touchArea.top;
      }
      else {
         lastMarkerY = 0;
         // A value beyond any screen height, so the following maneuver is never cut.
         limit = 1000000;
      }

      // The speed banner is shown only on one-way routes with the trail setting on.
      if (!roundTrip && Settings.showTrail) {
         AppUtil.drawGuidanceBanner(g, gpsTracker.currentPosition.speed, mapView.width, offset - 4 - 1);
      }

      switch (currentGuidance) {
         // Modes 0 and 1 cover the map with palette colour 2 and return before the panel and
         // overlay text.
         case 0:
         case 1:
            g.setColor(Theme.activePalette[2]);
            g.fillRect(0, contentTop, w, bottomY - contentTop);
            return;

         case 2:
         case 4: {
            GpsPoint location = gpsTracker.currentPosition;
            if (currentDistance < 10) {
               String action = AppUtil.capitalize(navigator.getActionText());
               String label = navigator.getStreetName();
               drawLabelRow(g, (label != null) ? action + ": " + label : action, 0);
               break;
            }
            int imageOffset = navigator.getDirectionIndex();
            String distanceText = (trailingLabel == null) ? AppUtil.formatDistance(currentDistance) : trailingLabel;
            drawRouteRow(g, StringTable.strings[589], null, imageOffset, null, distanceText, null, limit);
            break;
         }

         case 3: {
            RouteRenderer iconRenderer = RouteController.getManeuverRenderer();
            RouteRenderer arrowRenderer = RouteController.getFollowingRenderer();
            drawRouteRow(g, nextManeuver.text, navigator.getSigns(), -1000, iconRenderer, trailingLabel, arrowRenderer, limit);

            if (navigator.showDetails) {
               GpsPoint location = gpsTracker.currentPosition;
               break;
            }
            navigator.getGpsPoint();
            break;
         }

         default:
            break;
      }

      // Three columns centred at 1/6, 1/2 and 5/6 of the width (40, 120 and 200 for 240 pixels):
      // distance, duration and clock text under icons 3, 0 and 1.
      if (Settings.gridStep != 0) {
         Image headers = loadHeaderImage();
         int gap = headers.getHeight();
         int step = headers.getWidth() / 4;
         int w1 = w / 6;
         int w2 = w / 2;
         int w3 = (w * 5) / 6;
         int y0 = labelY - AppUtil.getImageHeight(1);
         offset = y0 - gap - 4 - 1;
         AppUtil.drawImageTile(g, headers, 3, step, 0, w1 - step / 2, offset, 0);

         AppUtil.drawImageTile(g, headers, 0, step, 0, w2 - step / 2, offset, 0);
         AppUtil.drawImageTile(g, headers, 1, step, 0, w3 - step / 2, offset, 0);
         int timeInSeconds = navigator.getRemainingTime();
         String distanceText = AppUtil.formatDistance(navigator.getDistanceText());
         String timeText = AppUtil.formatClockOffset(timeInSeconds);
         // trailingLabel is reused here to hold the duration text for the middle column.
         trailingLabel = AppUtil.formatDuration(timeInSeconds, true, 1);
         AppUtil.drawImageText(g, distanceText, w1, y0, 1, true);

         AppUtil.drawImageText(g, trailingLabel, w2, y0, 1, true);
         AppUtil.drawImageText(g, timeText, w3, y0, 1, true);
      }

      // Drawn last so it sits above the maneuver rows and the panel.
      if (showSelection) {
         String label = RouteController.getOverlayText();

         if (label != null) {
            int anchorY = contentTop + (mapView.height / 2);
            Screen.labelFont.drawTextAligned(g, label, true, w / 2, anchorY, 164, 163);
         }
      }
   }
}
