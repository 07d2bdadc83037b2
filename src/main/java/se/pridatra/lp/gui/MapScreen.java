/*
 * Abstract base for the map view that holds map state other screens read and set, such as the
 * scale, the centre point, the shown route list and a mode byte. It declares the operations
 * subclasses implement to show routes, airspaces, places and traffic messages. The state byte
 * gates input: 4 blocks selection, pointer input and navigation, 5 blocks selection and
 * navigation, and 6 blocks only selection. isNavigating tells other code whether screen 3 is
 * showing and in state 4.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.util.Airspace;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.util.TrafficMessage;

public abstract class MapScreen extends TitledScreen {

  public static float maxDistance = 75600f;
  public static float speedFactor = 22.7f;

  protected byte state = 0;

  public boolean flagged = false;
  public float scale = 8534f;
  public GeoPoint mapView = null;
  public Route routeList = null;

  public boolean enabled = true;

  public MapScreen(MainCanvas owner, int index) {
    super(owner, index, 3);
    setTitleOnly(StringTable.strings[137]);
  }

  protected boolean canSelect() {
    return ((state != 4) && (state != 5) && (state != 6));
  }

  protected boolean isPointerEnabled() {
    return (state != 4);
  }

  protected boolean isNavigable() {
    return ((state != 4) && (state != 5));
  }

  protected int getTouchRadius() {
    // Compared with squared distances, e.g. a 240x320 screen gives 320/30 = 10 by integer division
    // and 4*10*10 = 400, a radius of 20 pixels.
    return (4 * (Math.max(width, height) / 30) * (Math.max(width, height) / 30)); // pixels^2
  }

  public abstract void refreshMap();

  public static boolean isNavigating() {
    // Screen 3 is cast to MapScreen, so the screen registered under that index must be a subclass
    // of this class.
    return ((Lightpilot.currentType() == 3) && (((MapScreen) Lightpilot.getScreen(3)).state == 4));
  }

  public float getMaxDistance() {
    return (maxDistance);
  }

  public abstract float getScale();

  public abstract void setScaleAndCenter(float newScale);

  public void activate() {
  }

  public void shutdown() {
  }

  public abstract GeoPoint levelFor(float bearing);

  public abstract void showRoute(se.pridatra.lp.route.Route route);

  public abstract void showAirspace(Airspace airspace);

  public abstract void showPoi(TrafficMessage message);

  public abstract void setRouteList(Route routes);

  public abstract void fitBounds(GeoBounds bounds, PlaceEntry2 center);

  public abstract void removePlace(PlaceEntry2 entry);

  public abstract void showPlace(PlaceEntry2 entry, boolean append);
}
