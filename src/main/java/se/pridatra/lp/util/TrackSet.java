package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.route.Route;

/** A collection of messages that should be processed and drawn as one single map. */

public class TrackSet implements ResponseHandler {

  /**
   * One hour, two minutes and one minute.
   */
  public static long longExpiryMillis =  60 * 60 * 1000;
  public static long shortExpiryMillis =  120 * 1000;
  public static long minExpiryMillis =  60 * 1000;

  private Vector entries = null;

  public TrafficMessage selected = null;

  private int mask = 0;
  private long receivedTime = 0;
  private long nextExpiryCheck = 0;
  
  public long retryUntil = 0;
  public boolean hasMarks = false;
  
  public int type = -1;
  public RecordHeader[] items = null;
  public int sequence = -1;
  public long expiresAt = 0;
  private GeoBounds tile = null;
  
  public float weight = 0;
  public Airspace airspace = null;
  
  public TrackSet(int type, int mask) {
    this.type = type;
    this.mask = mask;
  }
  
  public TrackSet(GeoBounds tile, float weight, int mask) {
    this.tile = tile;
    this.weight = weight;
    this.mask = mask;
  }

  /**
   * Scans only once now passes nextExpiryCheck. An expiry of 0 never expires. After a removal i is
   * not advanced, because the next entry has shifted into place. Returns true only when no scan
   * was made.
   */
  private boolean purgeExpired() {
    
    long now = System.currentTimeMillis();
    boolean fresh = true;
    
    // Some messages may have expired
    if (now > nextExpiryCheck) { 
      
      int len = size();
      long nextExpiry = Long.MAX_VALUE;
      int i = 0;
      while (i < len) {
        
        // Only messages that has expiration set can expire
        long expiry = get(i).expiresAt;
        if (expiry == 0) {
          i++;
          continue;
        }
        
        // Message did expire, remove it from stack
        if (expiry <= now) {
          entries.removeElementAt(i);
          len--;
          continue;
        }
        
        // Update earliest expiry
        if (nextExpiry > expiry) {
          nextExpiry = expiry;
        }
        
        i++;
      }
      
      fresh = false;
    }
    
    return fresh;
    
  }
  
  /**
   * Comma-joined ids of highlighted messages, then forId. For highlighted 12 and 40 with forId "A"
   * the result is "12,40,A"; it is empty when nothing is highlighted and forId is null.
   */
  public String buildIdList(String forId) {
    StringBuffer sb = new StringBuffer();
    int size = size();
    for (int i = 0; i < size; i++) {
      TrafficMessage mess = get(i);
      if (mess.highlighted) {
        if (sb.length() != 0) {
          sb.append(',');
        }
        sb.append(mess.id);
      }
    }
    if (forId != null) {
      if (sb.length() != 0) {
        sb.append(',');
      }
      sb.append(forId);
    }
    return sb.toString();
  }
  
  public void requestData() {
    
    // Requires the navigator to have a route.
    Route route = Lightpilot.navigator.getRoute();
    Request req = Request.create(buildIdList(route.name),
          Lightpilot.gpsTracker.currentPosition, route.getWaypoints(), 
          route.getOffset(), route.getType(), this);
      
    Lightpilot.createAlert(StringTable.strings[275], req);

  }
  
  /**
   * Removes the first match only. If that was the selected message, prune picks a new selection at
   * the current index.
   */
  public void removeById(int id) {

    boolean selectedDone = false;

    // Remove from stack if identifier matches
    int size = size();
    for (int i = 0; i < size; i++) {
      final TrafficMessage mess = get(i);
      if (mess.id == id) {
        selectedDone = (mess == selected);
        entries.removeElementAt(i);
        break;
      }
    }

    // If updating selected,rebuild
    if (selectedDone) {
      selected = null;
      // Clear visible message by triggering update
      prune(Lightpilot.navigator.getRouteDistance());
    }
    
  }

  /**
   * Layout: unseen flag; for a forecast, sequence, validity in seconds, item headers and an
   * optional airspace; then the message count and the messages.
   */
  public void read(DataInputStream in, StreamStringCodec codec) throws IOException {

    boolean unseen = in.readBoolean();

    // Only read airspace and headers if this is a forecast
    final boolean forecast = type != -1;
    
    receivedTime = System.currentTimeMillis();

    if (forecast) {
      
      this.sequence = in.readInt();
    
      // Validity in seconds
      long validMillis = in.readShort();
      
      // This is an error, just assume 1-minute if wrong
      if (validMillis < 60) {
        final String msg = "Wrong validity " + validMillis;
        Lightpilot.logMessage(msg);
        validMillis = 60;
      }
   
      // A validity of 300 s gives receivedTime + 300000 ms.
      expiresAt = receivedTime + (validMillis * 1000); // Set in millis

      // Read item headers
      int size = in.readShort();
      if (size < 0) {
        throw new IOException("Invalid item count " + size);
      }
      items = new RecordHeader[size];
      
      for (int i=0; i < size; i++) {
        items[i] = new RecordHeader(in);
      }
      
      // Are we enclosing a countour?
      if (in.readBoolean()) {
        airspace = new Airspace(in, codec);
      }

      Request.bytesRead += 9;
        
    } else {
      // Set a high expiry, assume it'll be replaced long before then
      expiresAt = receivedTime + (24 * 60 * 60 * 1000);
    }
    
    // Negative counts are rejected before anything is allocated.
    int messageCount = (int)in.readShort();
    if (messageCount < 0) {
      throw new IOException("Invalid message count " + messageCount);
    }

    Request.bytesRead += 3;
    entries = new Vector(messageCount);

    // Add traffic information
		if (messageCount > 0) {

			for (int i = 0; i < messageCount; i++) {

        TrafficMessage mess = new TrafficMessage(this, in, codec, receivedTime, unseen, forecast);

        // Ignored message types must NOT be added
        if (mess.matchesMask(mask)) {

          if (mess.colorIndex != -1) {
            hasMarks = true;
          }
          entries.addElement(mess);
        }
      }
    }

    // Always purge on load
    purgeExpired();
    
  }
 
  /**
   * Reponse from traffic request */
  @Override
  public void onResult(Request req, int mark, int status, Object args) {
    Lightpilot.handleCommand(status, args);
  }
  
  /**
   * Reponse from traffic request */
  @Override
  public void onStatus(Request req, int mark, Object args) {

    // args holds title, message, contour and ids to remove. A null title closes the current
    // dialog, and a null contour navigates away.
    Object[] tuple = (Object[])args;
    String title = (String)tuple[0];
    String message = (String)tuple[1];
    Airspace contour = (Airspace)tuple[2];
    int[] remove = (int[])tuple[3];

    if (title != null) {
      Lightpilot.showMessage(title, message, null);
    } else {
      Lightpilot.closeCurrentDialog();
    }
    
    if (remove != null) {
      for (int i = 0; i < remove.length; i++) {
        removeById(remove[i]);
      }
    }

    // Show if received or hide if server was unable
    if (contour != null) {
      ((MapScreen)Lightpilot.getScreen(3)).showAirspace(contour);
    } else {
      Lightpilot.popNavTo(4);
    }

  }
  
  /**
   * Not used. */
  @Override
  public void onCommand(short cmd, Object args) {

  }

  /**
   * Compares only the ids of the first messages; false if either set is null or empty.
   */
  public boolean sameTarget(TrackSet set) {

    boolean same = false;

    if (set != null) {

      // A valid target with same id as in set we're comparing against
      int size = size();
      if (size > 0) {
        int size2 = set.size();
        if (size2 > 0) {
          same = (get(0).id == set.get(0).id);
        }
      }
    }

    return same;

  }

  public void clear() {
    entries = null;
    selected = null;
  }

  /**
   * Drops passed messages among the first three, updates the selected message and
   * returns whether an alert dialog was shown. */
  public boolean prune(int idx) {
    
    boolean unseen = false;

    TrafficMessage selectedNow = null;

    int n = Math.min(size(), 3);
    for (int i = 0; i < n; i++) {

      TrafficMessage current = get(i);

      // Should be pruned?
      if (current.endTime < idx) {
        // The removed entry's successor shifts into index i, so i and n step back together.
        entries.removeElementAt(i);
        n--;
        i--;
        continue;
      }

      int major = current.startTime;
      int deltaMajor = major - idx;

      // Toggle traffic related heads-up notice?
      if (deltaMajor < current.extentA && selectedNow == null) {
        if (Lightpilot.currentType() == 4 && !current.alerted) {

          Lightpilot.dataManager.sendCommand((byte) 55, (byte) 0);
          
          // Timestamp for soft time-outs
          current.flashStart  = System.currentTimeMillis();

        }

        current.alerted = true;
        selectedNow = current;
        
      }

      // Popup a warning details screen once per pass
      if (current.extentB != 0 && deltaMajor < current.extentB) {

        if (!unseen) {

          Lightpilot.dataManager.sendCommand((byte) 55, (byte) 0);

          // Popup notice
          AlertDialog dlg = new AlertDialog(
                  StringTable.strings[627], 
                  current.getTitle(), StringTable.strings[231],
                  StringTable.strings[149],
                  Lightpilot.getScreen(0),
                  (short) 91, (short) -1, (short) -1, null);

          dlg.payload = current;
          dlg.setTimeout(20000L);

          TextPanel body = new TextPanel(Screen.bodyFont, BaseScreen.getContentWidth()
            - 8 - Screen.marginSize);

          int textColor = Theme.activePalette[11];
          int yp = body.addImage(current.getIcon(), 4) + 4;                

          body.layoutText(current.getTitle(), Screen.bodyFont, textColor, yp);
          body.addInfoItemNoWrap(current, Screen.bodyFont, yp);
          dlg.addPanel(body, 0);
          Lightpilot.showDialog(dlg);
          
          unseen = true;
    }

        // Operate once only
        current.extentB = 0;
        
      }

    }

    purgeExpired();

    // No alert flag set and a timed-out soft expiry? Reset and remove counter
    if (selectedNow == null) {
      if (size() > 0 && retryUntil > System.currentTimeMillis()) {
        selectedNow = get(0);
        
        if (Lightpilot.currentType() == 4) {
          
          // Only notify on first pass
          if (selectedNow.flashStart == 0) {

            Lightpilot.dataManager.sendCommand((byte) 55, (byte) 0);

            // Timestamp for soft time-outs
            selectedNow.flashStart  = System.currentTimeMillis();
          }

        }
        
      } else {
        retryUntil = 0;
      }
    }
    
    // Assign what we found to be value
    selected = selectedNow;

    return unseen;

  }

  /**
   * Returns false and keeps the old mask when newMask adds bits, so the caller must reload. For
   * mask 0110 and newMask 0011, ~mask & newMask = 0001, so it returns false.
   */
  public boolean filterBy(int newMask) {

    boolean same = false;

    // Mask already in use?
    if (mask == newMask) {
      same = true;

    // Added bits need a reload
    } else if ((~mask & newMask) > 0) {
      same = false;

    } else {

      // Only bits are removed, so irrelevant messages are purged on the fly
      int size = size();
      // Removes in place, stepping m back so the shifted entry is checked too.
      for (int m = 0; m < size; m++) {
        TrafficMessage mess = get(m);
        if (!mess.matchesMask(newMask)) {
          entries.removeElementAt(m);
          m--;
          size--;
        }
      }
      mask = newMask;
      same = true;
    }

    return same;
  }

  public int getFlags() {
    return mask;
  }

  public TrafficMessage get(int n) {
    return (TrafficMessage)entries.elementAt(n);
  }

  /** Find a message by identifier. */

  public TrafficMessage findById(int id) {

    TrafficMessage mess = null;

    int n = entries.size();
    for (int i = 0; i < n; i++) {
      TrafficMessage current = get(i);
      if (current.id == id) {
        mess = current;
        break;
      }
    }

    return mess;
  }

  public void clearSelection() {
    int size = size();
    for (int i = 0; i < size; i++) {
      get(i).highlighted = false;
    }
  }
  
  /** Returns the tile bounds if set, else the bounds of all messages and the current position. */

  public GeoBounds getBounds() {
    
    GeoBounds b = tile != null ? tile : new GeoBounds();

    if (tile == null) {
      int len = size();
      for (int i = 0; i < len; i++) {
        b.includeBounds(get(i).getBounds());
      }
      b.includePoint(Lightpilot.gpsTracker.currentPosition);
    }
    
    return b;
  }

  /** Returns whether this set was loaded recently or not. */
  
  public boolean isFresh() {
    // Any mask bit in 0xfdfd selects the two-minute window; otherwise the one-hour window applies.
    long prtd = (mask & 0xfdfd) > 0 ? shortExpiryMillis : longExpiryMillis;
    return (System.currentTimeMillis() - receivedTime) < prtd;
  }

  /** Returns number of messages in set. */
  
  public int size() {
    // Zero before read and after clear.
    return entries == null ? 0 : entries.size();
  }

  @Override
  public int hashCode() {
    int size = size();
    int code = 0;
    for (int i = 0; i < size; i++) {
      TrafficMessage mess = get(i);
      // Depends on order, ids and highlight state, so MapView redraws when any of them changes.
      code = (code * 31) + mess.id + (mess.highlighted ? 100000 : 0);
    }
    return code;
  }

  public boolean hasSelected() {
    int size = size();
    for (int i = 0; i < size; i++) {
      if (get(i).highlighted) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public String toString() {
    return AppUtil.formatTemplate(639, Integer.toString(size()));
  }

}
