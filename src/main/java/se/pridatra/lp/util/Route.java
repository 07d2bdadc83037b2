/*
 * Route is an ordered list of PlaceEntry2 items with an optional label, kind code, bounds and
 * search metadata. It is built from a Vector, from an array, or decoded from a stream in one of
 * two formats. The first format gives kind 3 with a chosen current item, and the second gives kind
 * 7 with LocalSearchItem entries, an expiry, an optional position and range, and a filtered list
 * of active items. setMode re-sorts the items in place, getBounds caches their extent, and findHit
 * scans the active items against a GPS fix.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.LocalSearchItem;

public class Route {  
  public int kind = 0;
  
  public String label = null;
  protected PlaceEntry2[] items = null;
  public long expiryMillis = 0;
  protected GeoBounds boundsCache = null;
  public PlaceEntry2 parent = null;
  public int mode = 0;
  public boolean fixed = false;
  public int groupId = -1;
  /**
   * Holds the items whose displayMode is 1. It is the same array as items when every item
   * qualifies, and stays null when none does, so findHit then finds nothing.
   */
  private PlaceEntry2[] activeItems = null;
  public GeoPoint position = null;
  public int range = 0;
  public boolean multi = false;
  public int cooldown = 0;
  public int flags = 0;
  public PlaceEntry2 current = null;
  public String source = null;
  protected Sprite anchor = null;
  
  public Route() {
  
  }
  
  /**
   * Each element is cast to PlaceEntry2, so any other element type throws ClassCastException.
   */
  public Route(int kind, Vector buffer) {
    this.kind = kind;
    int n = buffer.size();
    items = new PlaceEntry2[n];
    for (int i = 0; i < n; ++i) {
      items[i] = (PlaceEntry2)buffer.elementAt(i);
    }
  }
  
  /**
   * Keeps the caller's array itself, so later sorting by setMode also reorders the caller's array.
   */
  public Route(int kind, PlaceEntry2[] items) {
    this.kind = kind;
    this.items = items;
  }
  
  /** Reads a route from a stream. */
  public Route(DataInputStream stream)
                                      throws IOException {
    StreamStringCodec codec = new StreamStringCodec(true,true);
    int itemCount = stream.readShort();
    kind = 3;
    flags = stream.readShort();
    // Index of the current item; it must lie within 0 and itemCount-1 or the lookup below throws.
    int j = stream.readShort();
    source = codec.readShortString(stream);
    items = new PlaceEntry2[itemCount];
    for (int i = 0; i < itemCount; ++i) {
      Address address = new Address(stream,codec);
      String label = codec.readByteString(stream);
      String name = codec.readByteString(stream);
      int lat = stream.readInt();
      int lon = stream.readInt();
      items[i] = new PlaceEntry2((byte) 3, label, address, new GeoPoint(lat,lon));
      items[i].title = name;
    }
    // current is taken before setMode sorts, so it keeps pointing at the same object even if that
    // object's position in the array changes.
    current = items[j];
    setMode(mode);
    // Counts two ints per item plus the three leading shorts; for example, 2 items add 2*8 + 6 =
    // 22.
    Request.bytesRead += itemCount*8 + 6;
  }
  
  public Route(PlaceEntry2 parent, DataInputStream stream, StreamStringCodec codec, boolean fixed)
                                      throws IOException {
    this.parent = parent;
    this.fixed = fixed;
    // read() gives an unsigned count from 0 to 255.
    int spriteCount = stream.read();
    Sprite[] images = new Sprite[spriteCount];
    for (int i = 0; i < spriteCount; ++i) {
      images[i] = new Sprite(stream,images);
    }
    // -1 means no anchor image
    int anchorIndex = stream.readByte();
    anchor = anchorIndex == -1 ? null : images[anchorIndex];
    int itemCount = stream.readShort();
    groupId = stream.readInt();
    boolean headers = groupId != -1;
    // A value above zero means a position and range follow; multi is set only when it is above 1.
    int n = stream.readByte();
    if (n > 0) {
      multi = n > 1;
      int posLat = stream.readInt();
      int posLon = stream.readInt();
      position = new GeoPoint(posLat,posLon);
      range = stream.readInt();
      Request.bytesRead += 12;
    }
    byte itemFlags = stream.readByte();
    // The stored value is in seconds, and 0 means no expiry; for example, 60 becomes the current
    // time plus 60000 ms.
    expiryMillis = stream.readShort();
    if (expiryMillis != 0) {
      expiryMillis = System.currentTimeMillis() + expiryMillis*1000;
    }
    label = codec.readByteString(stream);
    source = codec.readShortString(stream);
    // The array's runtime type is LocalSearchItem[], so only LocalSearchItem objects can be stored
    // in it.
    items = new LocalSearchItem[itemCount];
    kind = 7;
    int m = 0;
    boolean all = true;
    for (int i = 0; i < itemCount; ++i) {
      LocalSearchItem item = new LocalSearchItem(this,stream,codec,headers,itemFlags,
                                                 images);
      item.index = i;
      items[i] = item;
      boolean visible = item.displayMode == 1;
      if (visible) {
        m++;
      }
      all = all & visible;
    }
    // Sorting happens before activeItems is filled, so the filtered copy keeps the sorted order.
    if (fixed) {
      mode = 4;
    } else {
      setMode(Settings.projection);
    }
    if (all) {
      activeItems = items;
    } else if (m > 0) {
      activeItems = new PlaceEntry2[m];
      m = 0;
      for (int i = 0; i < itemCount; ++i) {
        LocalSearchItem item = (LocalSearchItem)items[i];
        if (item.displayMode == 1) {
          activeItems[m++] = item;
        }
      }
    }
    Request.bytesRead += 2*4+2;
  }

  /**
   * Returns range minus the distance to position, or -1 once the point lies outside it. With range
   * 1000, a distance of 300 gives 700 and a distance of 1200 gives -1. position is set only when
   * the stream supplied one.
   */
  public int remainingFrom(GeoPoint point) {
    int distance = range-point.distanceToPoint(position);
    if (distance < 0) distance = -1;
    return distance;
  }
  
  /**
   * Computes the extent once from the items that have a location. If no item has a location, it
   * returns null and tries again on the next call.
   */
  public GeoBounds getBounds() {
    if (boundsCache == null) {
      GeoBounds data = new GeoBounds();
      int n = items.length;
      int nPoints = 0;
      for (int i = 0; i < n; ++i) {
        GeoPoint pt = items[i].location;
        if (pt != null) {
          data.includePoint(pt);
          ++nPoints;
        }
      }
      if (nPoints > 0) {
        boundsCache = data;
      }
    }
    return boundsCache;
  }

  
  public void setMode(int m) {
    mode = m;
    AppUtil.sortArray(items,m);  
  } 
  
  /**
   * Returns {type, limit, distance} for the first active item that matches, or null. An item's
   * label is read as '#'-separated tokens: type (only 1 or 2 count), limit (default 30),
   * activation distance (default 500), then comma-separated number pairs.
   */
  public int[] findHit(GpsPoint pos) {
    int n = activeItems != null ? activeItems.length : 0;
    for (int i = 0; i < n; ++i) {
      PlaceEntry2 item = activeItems[i];
      float d_lat = item.location.lat-pos.lat;
      float d_lon = item.location.lon-pos.lon;
      // Coarse prefilter on the raw coordinate differences before any label parsing.
      if (d_lat < 500 && d_lon < 2000) {
        String text = item.label;
        if (text != null) {
          try {
            Tokenizer st = new Tokenizer(text, '#');
            int cameraType = st.nextInt();
            if (cameraType == 1 ||
                cameraType == 2) {
              int limit = st.nextIntOr(30);
              // With limit 30, pos.speed/10 must be above 27.
              if (pos.speed/10 > limit-3) {
                int distance = pos.distanceToPoint(item.location);
                int activation = st.nextIntOr(500);
                if (distance < activation) {
                  String rangeText = st.nextToken();
                  Tokenizer rangeTokens = new Tokenizer(rangeText,',');
                  boolean active = false;
                  // Each pair (a, b) matches when pos.differenceTo(a) is below b and the
                  // difference to the bearing toward the item is below the smaller of b and 90.
                  while (rangeTokens.hasMoreTokens()) {
                    int startMinute = rangeTokens.nextInt();
                    int endMinute = rangeTokens.nextInt();
                    int nowMinute = pos.differenceTo(startMinute);
                    if (nowMinute < endMinute) {
                      int startLocation = pos.bearingTo(item.location);
                      int endLocation = pos.differenceTo(startLocation);
                      int graceTime = Math.min(endMinute,90);
                      if (endLocation < graceTime) {
                        active = true;
                        break;
                      }
                    }
                  }
                  if (active) {
                    int hit[] = new int[3];
                    hit[0] = cameraType;
                    hit[1] = limit;
                    hit[2] = distance;
                    return hit;
                  }
                }
              }
            }
          } catch (Exception e) {
            // Any parsing failure is logged and the item is skipped, so the scan continues.
            Lightpilot.logError("cam",e);
          }
        }
      }
    }
    return null;
  }
 
  public int getCount() {
    return items.length;
  }
  
  public PlaceEntry2 getItem(int i) {
    return items[i];
  } 
  
  /**
   * An explicit label wins; otherwise kinds 0 and 1 use capitalised table strings, and every other
   * kind uses a fixed one.
   */
  public String getLabel() {
    String labelString;
    if (this.label != null) {
      labelString = this.label;
    } else {
      switch (kind) {
        case 0:
          labelString = AppUtil.capitalize(StringTable.strings[48]);
          break;
        case 1:
          labelString = AppUtil.capitalize(StringTable.strings[49]);
          break;
        default:
          labelString = StringTable.strings[47];
          break;
      }
    }
    return labelString;
  }
  
  @Override
  public String toString() {
    String displayString;
    // For kind 7 the label is never used alone; it always goes into the count template.
    if (this.label != null && kind != 7) {
      displayString = this.label;
    } else {
      String countString = Integer.toString(items.length);
      String labelString = null; 
      if (kind == 1) {
        labelString = StringTable.strings[49];
      } else if (kind == 0) {
        labelString = StringTable.strings[48];
      } else if (kind == 7) {
        labelString = this.label;
      }
      // For example, kind 1 with 5 items gives formatTemplate(45, "5", strings[49]). A kind 7
      // route with no label falls back to template 46.
      displayString = labelString == null ? AppUtil.formatTemplate(46,countString)
                                          : AppUtil.formatTemplate(45,countString,labelString);
    }
    return displayString;
  }
}
