/*
 * Keeps the saved places, a list of up to 20 recent places, and a list of removed places that were
 * still visible, and stores all three as one record through Lightpilot.saveRecord(3, ...). Each
 * method that changes the lists ends by calling save(), which writes a "DIS" header, a version
 * byte, the change flag, the id counter and every entry; load() reads the record back and uses
 * each entry's sourceId and shared flag to decide which list it goes to. sync() merges a batch of
 * entries, either replacing the whole list or matching entries by sourceId. save() and load() do
 * nothing while profile is non-null.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.StreamStringCodec;

public class DestinationStore {
  /**
   * Kept sorted with AppUtil comparator 0 after every insert or rename.
   */
  private Vector destinations;
  /**
   * Removed entries that were visible, marked shared with a fresh time; sync() clears this list.
   */
  private Vector extraDestinations;
  
  /**
   * Newest first, filled with copies of kind 5; load() puts every stored entry with sourceId 0
   * here.
   */
  public Vector  recent;
  private boolean hasChanged;
  /**
   * Next id that add() and assignIds() hand out; sync() and load() raise or restore it.
   */
  private int nextUid;
  public String profile;
  
  /**
   * Number of kind 6 entries not yet read, recomputed by every save() and load().
   */
  public int pendingCount;

  public DestinationStore() {
    destinations = new Vector();
    extraDestinations = new Vector();
    recent = new Vector();
    this.hasChanged = false;
    profile = null;
    pendingCount = 0;
    nextUid = 1;
  }
  
  /**
   * Linear scan that returns the first entry with this sourceId, or -1 if there is none.
   */
  private int indexOfId(int sourceId) {
    for(int i=0;i<size();i++) {
      if(itemAt(i).sourceId == sourceId)
        return i;
    }
    return -1;
  }
  
  private void updatePendingCount() {
    int count = 0;
    for(int i=0;i<size();i++) {
      PlaceEntry2 p = itemAt(i);
      if(p.kind == 6 && !p.read)
        count++;
    }
    pendingCount = count;
  }
  
  public PlaceEntry2 itemAt(int i) {
    return (PlaceEntry2) destinations.elementAt(i);
  }
  
  /**
   * Removes every entry in the folder, moving visible ones to extraDestinations; i-- re-checks the
   * slot, since after removing index 2 the old index 3 moves into slot 2.
   */
  public void removeByKey(String key) throws IOException {
    for(int i=0;i<size();i++) {
      PlaceEntry2 p = itemAt(i);
      if(key.equals(p.folder)) {
        destinations.removeElementAt(i);
        if(p.visible) {
          p.shared=true;
          p.updateTime();
          extraDestinations.addElement(p);
        }
        i--;
      }
    }
    save();
  }
  
  /**
   * Renames the folder on every matching entry, then resorts and saves once.
   */
  public void rename(String key, String newKey) throws IOException {
    for(int i=0;i<size();i++) {
      PlaceEntry2 p = itemAt(i);
      if(key.equals(p.folder)) {
        p.folder=newKey;
        p.updateTime();
      }
    }
    sortDestinations();
    save();
  }
  
  /**
   * Only entries whose sourceId is 0 are accepted; others are ignored without a save. With nextUid
   * 5 the entry gets id 5, the counter becomes 6, and any equal copy in recent is dropped.
   */
  public void add(PlaceEntry2 destination) throws IOException {
    PlaceEntry2 e=destination;
    if(e.sourceId==0) {
      e.sourceId=nextUid;
      nextUid++;
      e.updateTime();
      destinations.addElement(destination);
      AppUtil.sortByComparator(destinations,0);
      recent.removeElement(destination);
      save();
    }
  }
  
  /**
   * Clears every label and extraDestinations first. With isChanged the list is replaced and
   * nextUid becomes the highest incoming id plus one (ids 3 and 7 give 8). Otherwise each incoming
   * entry is matched by sourceId: shared ones delete the match, others overwrite its fields and
   * mark it unread, or are appended when no match exists.
   */
  public void sync(boolean isChanged, String profile, int count, int page, int pageSize, PlaceEntry2[] newDestinations)
    throws IOException
  {
    
    int i,n;
    extraDestinations.removeAllElements();
    this.profile=profile;
    
    for(i=0;i<destinations.size();i++)
      ((PlaceEntry2) destinations.elementAt(i)).label=null;
    if(isChanged) {
      n=newDestinations.length;
      destinations.removeAllElements();
      nextUid=1;
      hasChanged = true;
      for(i=0;i<n;i++) {
        PlaceEntry2 e = newDestinations[i];
        if(e.sourceId >= nextUid)
          nextUid = e.sourceId + 1;
        // A zero time keeps the entry out of collectVisible() until it is touched again.
        e.time=0;
        destinations.addElement(e);
      }
      AppUtil.sortByComparator(destinations, 0);
      save();
    }
    else {
      int inserts=0,updates=0,deletes=0;
      for(i=0;i<newDestinations.length;i++) {
        PlaceEntry2 e=newDestinations[i];
        int index=indexOfId(e.sourceId);
        if(e.shared) {
          if(index!=-1) {
            destinations.removeElementAt(index);
            deletes++;
          }
        }
        else {
          if(index!=-1) {
            PlaceEntry2 p=itemAt(index);
            p.setName(e.getName());
            p.details=e.details;
            p.location=e.location;
            p.extras=e.extras;
            p.url=e.url;
            p.snippet=e.snippet;
            p.folder=e.folder;
            p.read=false;
            updates++;
          }
          else {
            if("@@received".equals(e.folder))
              e.kind=6;
            if(e.sourceId >= nextUid)
              nextUid = e.sourceId + 1;
            destinations.addElement(e);
            inserts++;
          }
        }
      }
      // After a merge, every entry is reset to time 0 and visible, including the entries that were
      // already present.
      for(int j=0;j<size();j++) {
        itemAt(j).time=0;
        itemAt(j).visible=true;
      }
      hasChanged=true;
      AppUtil.sortByComparator(destinations,0);
      save();
    }
  }
  
  public boolean isModified() {
    return hasChanged;
  }
  
  /**
   * Entry order is destinations, recent, extras under one short count; load() tells them apart
   * again by sourceId and shared.
   */
  public void save() throws IOException {
    if(profile!=null)
      return;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(os);
    out.write("DIS".getBytes("ISO-8859-1"));
    // file format version '8'
    out.write(56);
    out.writeBoolean(hasChanged);
    out.writeInt(nextUid);
    int i;
    int a=destinations.size(),b=recent.size(),c=extraDestinations.size();
    out.writeShort(a+b+c);
    for(i=0;i<a;i++)
      ((PlaceEntry2)destinations.elementAt(i)).writeTo(out,0,true);
    for(i=0;i<b;i++)
      ((PlaceEntry2)recent.elementAt(i)).writeTo(out,0,true);
    for(i=0;i<c;i++)
      ((PlaceEntry2)extraDestinations.elementAt(i)).writeTo(out,0,true);
    // Recounted here, so pendingCount stays current after any change that saves.
    updatePendingCount();
    byte[] record = os.toByteArray();
    Lightpilot.saveRecord(3, record, true);
  }
  
  /**
   * The containment check uses the entry it was given, not the kind 5 copy that is stored. With 20
   * entries, index 19 is dropped before the insert, so the list stays at 20.
   */
  public void addRecent(PlaceEntry2 entry) throws IOException {
    if(recent.contains(entry))
      return;
    entry=new PlaceEntry2(entry,(byte)5);
    if(recent.size()<20)
      recent.insertElementAt(entry,0);
    else {
      recent.removeElementAt(19);
      recent.insertElementAt(entry,0);
    }
    save();
  }
  
  public void sortDestinations() {
    AppUtil.sortByComparator(destinations,0);
  }
  
  public void removeRecent(PlaceEntry2 entry) throws IOException {
    recent.removeElement(entry);
    save();
  }
  
  public int recentCount() {
    return recent.size();
  }
  
  /**
   * Like removeByKey() for one entry: a visible entry is kept in extraDestinations, marked shared.
   */
  public void removeDestination(PlaceEntry2 destination) throws IOException {
    destinations.removeElement(destination);
    if(destination.visible) {
      destination.shared=true;
      destination.updateTime();
      extraDestinations.addElement(destination);
    }
    save();
  }
  
  /**
   * Returns destinations touched since the last sync or load (non-zero time) followed by all
   * removed extras.
   */
  public Vector collectVisible() {
    Vector v=new Vector();
    for(int i=0;i<destinations.size();i++) {
      PlaceEntry2 e=(PlaceEntry2) destinations.elementAt(i);
      if(e.time!=0)
        v.addElement(e);
    }
    for(int i=0;i<extraDestinations.size();i++)
      v.addElement((PlaceEntry2) extraDestinations.elementAt(i));
    return v;
  }
  
  /**
   * Gives fresh ids to entries with a negative sourceId, stamps every entry and clears the change
   * flag.
   */
  public void assignIds() throws IOException {
    int i,n;
    n=size();
    for(i=0;i<n;i++) {
      PlaceEntry2 e=itemAt(i);
      if(e.sourceId<0)
        e.sourceId=nextUid++;
      e.updateTime();
    }
    hasChanged=false;
    save();
  }
  
  /**
   * The version byte is an ASCII digit, so '8' minus 48 gives 8; versions below 5 are rejected,
   * and versions below 8 use the older string codec.
   */
  public void load() throws IOException {
    if(profile!=null)
      return;
    destinations = new Vector();
    byte[] record = Lightpilot.loadRecord(3);
    if(record==null)
      return;
    try {
      PlaceEntry2 e;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      StreamStringCodec stringCodec = new StreamStringCodec(false);
      byte[] b3 = new byte[3];
      in.readFully(b3);
      String header = new String(b3, "ISO-8859-1");
      int version = in.read() - 48;
      if(!header.equals("DIS") || version < 5)
        throw new IOException("Wrong header in destinations file");
      if(version<8)
        stringCodec=new StreamStringCodec(false,false);
      hasChanged = in.readBoolean();
      nextUid = in.readInt();
      int i,n;
      n=in.readShort();
      for(i=0;i<n;i++) {
        e=new PlaceEntry2(in,stringCodec,0,version);
        // Stored entries with an id get kind 6 in the "@@received" folder and kind 4 elsewhere.
        if(e.sourceId!=0) {
          if("@@received".equals(e.folder))
            e.kind=6;
          else
            e.kind=4;
          (e.shared ? extraDestinations : destinations).addElement(e);
        }
        else {
          e.kind=5;
          recent.addElement(e);
        }
      }
      // Optional trailing block of received messages
      try {
        // Any failure here, including the end of a record that has no such block, ends the block
        // silently; each entry goes through add(), which saves.
        n = in.readShort();
        for(i=0;i<n;i++) {
          e=new PlaceEntry2(in,stringCodec,0,version);
          e.kind = 6;
          e.folder = "@@received";
          add(e);
        }
      }
      catch(Exception ex) {}
    }
    catch(IOException e) {
      // A bad header or a read error leaves an empty place list and a cleared flag.
      destinations = new Vector();
      hasChanged = false;
    }
    updatePendingCount();
  }
  
  /**
   * Order-sensitive sum over entries that have a location: two entries with category 1 and lat+lon
   * 10 give 11*1 + 11*2 = 33.
   */
  public int hashCode() {
    int i,n;
    int result = 0;
    n=size();
    for(i=0;i<n;i++) {
      PlaceEntry2 e=itemAt(i);
      GeoPoint p=e.location;
      if(p!=null) {
        result+=(e.getCategory() + (p.lat + p.lon))*(i+1);
      }
    }
    return result;
  }
  
  public int size() {
    return destinations.size();
  }
  
  /**
   * Clears only the recent list.
   */
  public void reset() throws IOException {
    recent = new Vector();
    save();
  }
  
}
