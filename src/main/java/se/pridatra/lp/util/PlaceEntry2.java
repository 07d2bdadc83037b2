/*
 * Models one place shown in the app (favourite, search result, received address, the car's own
 * position, or a plain address) and everything the UI does with it. Entries are read from and
 * written to a binary stream, ranked by score for sorting, painted as list rows and icons, and
 * offer menu commands. buildMenu and addMenu create MenuCommands whose action codes come back
 * through onCommand, and onChoice maps list choices onto the same codes. onStatus receives an
 * Address lookup result and may rename the entry. Every instance shares the static hiddenWidgets
 * list unless a subclass overrides getHiddenWidgets.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.gui.DetailScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MenuScreen2;
import se.pridatra.lp.gui.RouteEditorScreen;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.gui.SearchScreen;
import se.pridatra.lp.gui.ServerEditScreen;
import se.pridatra.lp.gui.ShareForm;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.gui.WaitScreen;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Renderable;

public class PlaceEntry2 implements Scorer, Renderable, ResponseHandler, Countable {
   /**
    * One static list shared by all entries. isHidden reads it through getHiddenWidgets, so a
    * subclass can supply its own list instead.
    */
   public static Vector hiddenWidgets = createHiddenWidgets();
   public int sourceId = 0;
   /**
    * Kind codes seen in this class are 4 favourite, 5 search result, 6 received, 8 (paints no
    * icon) and 9 car. paint, getCategory and buildMenu all branch on them.
    */
   public byte kind = 4;
   public int time = 0;
   public boolean shared = false;
   public boolean visible = false;
   public boolean read = true;
   public int priority = -1;
   public String label = null;
   public byte state = 1;
   protected String name = null;
   private byte flags = 0;
   public String extras = null;
   public String url = null;
   public String folder = null;
   public String snippet = null;
   public Address details = null;
   public GeoPoint location = null;
   public boolean changed = false;
   public int serial = 0;
   public Image icon = null;
   public int index = 0;
   public String caption = null;
   public String key = null;
   public String title = null;
   public int tag = -1;
   public int rank = -1;

   /**
    * Stands in for the distance of an entry without a location. getLabel then returns null, and
    * sorting by distance (score algorithm 1) places such entries after nearer ones.
    */
   private static final int MIN_DISTANCE = 100000000;

   /**
    * Construct empty entry
    */
   public PlaceEntry2() {
   }
   
   /**
    * Construct address entry  
    * @param kind kind of entry
    * @param name to display for entry
    * @param details optional details for entry
    * @param location position of entry
    */
   public PlaceEntry2(byte kind, String name, Address details, GeoPoint location) {
      this.kind = kind;
      this.name = name;
      this.details = details;
      this.location = location;
   }

   /**
    * Reads the layout that writeTo produces, with fields gated by version: serial exists from
    * version 6 and folder from version 7. timeFuzz is added back to the stored time, undoing the
    * subtraction in writeTo.
    */
   public PlaceEntry2(DataInputStream inStream, StreamStringCodec stringCodec, int timeFuzz, int version) throws IOException {
      // Counts only the fixed-size fields: sourceId 4 + flags 1 + lat 4 + lon 4 = 13 bytes. A
      // saved item adds time 4 + three booleans 3 = 7, and version 6 adds serial 4, so a saved
      // version-7 entry counts 24 here. String bytes are left to the codec.
      int cacheCount = 13;
      sourceId = inStream.readInt();
      if(sourceId != 0) { // is saved item
         time = inStream.readInt() + timeFuzz;
         shared = inStream.readBoolean();
         visible = inStream.readBoolean();
         read = inStream.readBoolean(); // always true for non-saved items
         cacheCount += 7;
      }
      name = stringCodec.readByteString(inStream);
      flags = inStream.readByte();
      extras = stringCodec.readByteString(inStream);
      url = stringCodec.readByteString(inStream);
      if(version >= 6) {
         serial = inStream.readInt();
         cacheCount += 4;
      }
      if(version >= 7) {
         folder = stringCodec.readByteString(inStream);
      }
      snippet = stringCodec.readShortString(inStream);
      if(inStream.readBoolean()) {
         details = new Address(inStream, stringCodec);
      }
      int latUmicro = inStream.readInt();
      int lonUmicro = inStream.readInt();
      location = new GeoPoint(latUmicro, lonUmicro);
      if(stringCodec.countBytes) Request.bytesRead += cacheCount;
   }
   
   /**
    * Makes a copy of the given item
    * @param other item to copy
    * @param proposedKind kind of the copy
    */
   public PlaceEntry2(PlaceEntry2 other, byte proposedKind){
      this.kind = proposedKind;
      this.name = other.getName();
      this.extras = other.extras;
      this.url = other.url;
      this.folder = other.folder;
      this.snippet = other.snippet;
      this.details = other.details;
      this.location = other.location;
      this.label = other.label;
      this.serial = other.serial;
      this.icon = other.icon;
      this.index = other.index;
   }

   /**
    * Adds one parent command with action -1 that carries a three-item submenu. Actions 148, 179
    * and 180 reach onCommand and open ShareForm with destination modes 0, 1 and 2.
    */
   public static void addMenu(Vector menuItems, String subCommand) {
   	Vector shareMenu = new Vector(3);     
      shareMenu.addElement(new MenuCommand(StringTable.strings[719], (short) 148, Theme.shareIcon));
      shareMenu.addElement(new MenuCommand(StringTable.strings[712], (short) 179, Theme.shareIcon));
   	shareMenu.addElement(new MenuCommand(StringTable.strings[711], (short) 180, Theme.shareIcon));      
      
      menuItems.addElement(new MenuCommand(StringTable.strings[235], (short) -1, Theme.shareIcon, subCommand, shareMenu, 0));
   }

   private void addCarItem(Vector items){
   	// The car entry (kind 9) never offers navigation to itself.
   	if(this.kind != 9 && canNavigate()) items.addElement(new MenuCommand(StringTable.strings[167], (short) 23, Theme.navigateIcon));      
   }

   /**
    * The way this component should be sorted on
    * @return folder and name in lower case
    */
   private String getSortKey(){
   	String key;
   	if(this.folder != null) key = this.folder + '/' + getName();
   	else key = "/" + getName();
   	return key.toLowerCase();		
   }

   private static Vector createHiddenWidgets(){
      Vector values = new Vector();
      values.addElement("routeButtons");
      values.addElement("address");
      values.addElement("contact");
      values.addElement("image");
      values.addElement("info"); 
      values.addElement("weather");
      values.addElement("footer");
      return values;
   }
	
	/**
	 * Snapshots the current GPS position as a kind-9 entry, naming it after the position's source.
	 */
	public static PlaceEntry2 createCar() {
		GpsPoint gpsPoint = Lightpilot.gpsTracker.currentPosition;
		return new PlaceEntry2((byte) 9, gpsPoint.getSourceName(), null, gpsPoint);
	}   

   @Override
   public int score(Object other, int algorithm){
      int result;
      if(algorithm == 0) {
         PlaceEntry2 otherItem = (PlaceEntry2) other;
         result = this.getSortKey().compareTo(otherItem.getSortKey());
      } else if(algorithm == 1) {
         PlaceEntry2 otherItem = (PlaceEntry2) other;
         result = getDistance() - otherItem.getDistance();
      } else if(algorithm == 2) {
         Countable countable = (Countable) other;
         result = count() - countable.count();
      } else if(algorithm == 4) {
         PlaceEntry2 otherItem = (PlaceEntry2) other;
         result = getPriority() - otherItem.getPriority();
      } else {
         result = 0;
      }
      return result;
   }

   public Vector buildMenu(int originator, int source, TitledScreen view) {
      Vector items = new Vector();
      // This is true when "routeButtons" is in the hidden list, which the default list contains.
      // Find-nearby and the car item below are added only in that case.
      boolean routeButtons = isHidden("routeButtons");
      boolean isFavourite = this.kind == 4;
      boolean isSearch = this.kind == 5;
      boolean isReceived = this.kind == 6;
      boolean hasLocation = this.location != null;
      int waypointCount;
      boolean routeMode;
      if(view instanceof DetailScreen) {
         waypointCount = RouteEditorScreen.getWaypointCount();
         // Mode 2 of DetailScreen is treated as route editing. Outside a DetailScreen no route
         // items are offered.
         routeMode = ((DetailScreen) view).getMode() == 2;
      } else {
         routeMode = false;
         waypointCount = 0;
      }
      if(hasLocation) addSaveItem(items);
      addShareItem(items);
      if(hasLocation && (isFavourite || isReceived)) items.addElement(new MenuCommand(StringTable.strings[219], (short) 94, Theme.placeholderX));
      // Both remove texts use action 12, which asks for confirmation before removing. In route
      // mode the waypoint variant appears only while more than one waypoint exists.
      if(routeMode && waypointCount > 1) items.addElement(new MenuCommand(StringTable.strings[159], (short) 12, Theme.removeIcon));
      if((isSearch || isReceived || isFavourite) && !routeMode) items.addElement(new MenuCommand(StringTable.strings[160], (short) 12, Theme.removeIcon));
      if(hasLocation && source != 4 && routeButtons) items.addElement(new MenuCommand(StringTable.strings[109], (short) 20, "findNearby_40x40"));
      // Refresh asks the server for news at this place (DetailScreen command 55, Request.requestUpdate).
      if(hasLocation) items.addElement(new MenuCommand(StringTable.strings[394], (short) 55));
      if(hasLocation && routeButtons) addCarItem(items);
      return items;
   }

   /**
    * Choice 3 shows the place on the map. Choices 2 and 1 become actions 168 and 169, which
    * onCommand has no case for, so they go to the active screen. Any other choice opens the detail
    * screen with the choice as its style index.
    */
   public void onChoice(int originator, int choice, boolean ctrlDown, Request request) {
      if(choice == 3) {
         onCommand((short) 3, null);
      } else if(choice == 2) {
         onCommand((short) 168, null);
      } else if(choice == 1) {
         onCommand((short) 169, null);
      } else {
         DetailScreen.showItem(this, true, 0, choice);
      }
   }

   /**
    * The time is written with timeFuzz subtracted and clamped at 0. For example, time 1000 with
    * fuzz 1500 is written as 0. The read flag is written only when includeRead is set, while the
    * stream constructor reads it for every saved item. A missing location is written as 0,0.
    */
   public void writeTo(DataOutputStream outStream, int timeFuzz, boolean includeRead) throws IOException {
      outStream.writeInt(sourceId);
      if(sourceId != 0) {
         outStream.writeInt(timeFuzz == 0 ? time : Math.max(0, time - timeFuzz));
         outStream.writeBoolean(shared);
         outStream.writeBoolean(visible);
         if(includeRead) outStream.writeBoolean(read);
      }
      StreamStringCodec.writeByteString(outStream, getName());
      outStream.writeByte(flags);
      StreamStringCodec.writeByteString(outStream, extras);
      StreamStringCodec.writeByteString(outStream, url);
      outStream.writeInt(serial);
      StreamStringCodec.writeByteString(outStream, folder);
      StreamStringCodec.writeShortString(outStream, snippet);
      outStream.writeBoolean(details != null);
      if(details != null) details.write(outStream);
      outStream.writeInt(location == null ? 0 : location.getLatMicro());
      outStream.writeInt(location == null ? 0 : location.getLonMicro());
   }
   
   public void addSaveItem(Vector items) {
   	// Saving is offered only for unsaved, non-favourite entries with a position, and not when
   	// "noSave" is hidden.
   	if(!isSaved() && this.kind != 4 && this.location != null && !isHidden("noSave")) items.addElement(new MenuCommand(StringTable.strings[155], (short) 8, Theme.saveIcon));
   }

   @Override
   public void paint(Graphics g, int x, int y, int size) {
      String iconId;
      switch(this.kind) {
      case 4:
         iconId = "favourite_22x22";
         break;
      case 5:
         iconId = "addressSearch_22x22";
         break;
      case 6:
         iconId = this.read ? "addressReceived_22x22" : "addressReceivedUnread_22x22";
         break;
      case 8:
         return;
      case 9:
         iconId = "mapCar_22x22";
         break;
      default:
         iconId = "address_22x22";
         break;
      }
      AppUtil.drawIcon(g, x, y, iconId, size);      
   }
   
   public void drawAt(Graphics g, ClipState clip) {
      int iconSize = this.kind == 3 ? 33 : 3;
      this.paint(g, clip.x, clip.y, iconSize);
   }

   @Override
   public void onResult(Request request, int responseCode, int originator, Object data) {
   }

   @Override
   public void onStatus(Request request, int status, Object data) {
      this.details = (Address) data;
      Screen activeScreen = Lightpilot.currentScreen;
      MapScreen mapHandler = (MapScreen)Lightpilot.getScreen(3);
      float pixelDistance = mapHandler.getScale();
      String addressText = details.describe(pixelDistance);
      if(StringTable.strings[33].equals(this.getName())) {
         this.name = addressText;
      }
      if(activeScreen != null && activeScreen instanceof MenuScreen2) {
         activeScreen.title = addressText;
      }
      Lightpilot.getCanvas().setRepaintMode(false, false);         
   }

   @Override
   public void paintItem(MenuList menu, Graphics g, boolean selected, int left, int top, int width, int height) {
      menu.paintItem(this, g, selected, true, left, top, width, height);
   }

   @Override
   public void onCommand(short action, Object param) {
      switch(action) {
      case 2:
         WaitScreen.showItem(this, Settings.sortOrder);
         break;
      case 3:
      	((MapScreen) Lightpilot.getScreen(3)).showPlace(this, true);
         break;
      case 8:
         ServerEditScreen.showEditor(this, StringTable.strings[155], 0);
         break;
      case 12:
         // A positive answer sends action 38 back to this entry through the dialog, and that
         // performs the removal.
         Lightpilot.showDialog(new AlertDialog(StringTable.strings[608], AppUtil.formatTemplate(609, this.getName()), StringTable.strings[150], StringTable.strings[151], this, (short)38, (short)-1, (short)-1, null));         
         break;
      case 13:
         DetailScreen.showItem(this, false, 0, Lightpilot.activeScreen.styleIndex);
         break;
      case 20:
         SearchScreen.openQueryAt(-1, 0, this, StringTable.strings[109]);
         break;
      case 25: {
         String pageUrl = param == null ? this.url : (String) param;
         if(!pageUrl.startsWith("http://")) pageUrl = "http://" + pageUrl;
         AppUtil.openUrl(pageUrl);
         break;
      }
      case 38:
         // Search results are removed from the recent list and all other kinds from the
         // destinations. The active screen then gets 159 so it can refresh. Any exception is
         // logged, and steps already done stay done.
         try {
            ((MapScreen) Lightpilot.getScreen(3)).removePlace(this);
            if(this.kind == 5){
            	FavouritesScreen.getStore().removeRecent(this);
            } else {
            	FavouritesScreen.getStore().removeDestination(this);   
            }
            Lightpilot.activeScreen.onCommand((short) 159, null);
            Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[389], null).setTimeout(5000L);
         } catch(Exception ex) {
            Lightpilot.logError("Remove", ex);
         }
         break;
      case 94:
         ServerEditScreen.showEditor(this, StringTable.strings[219], 0);
         break;
      case 140:
         WaitScreen.showItem(this, 7);
         break;
      case 142:
      case 143:
      case 144:
      case 145:
      case 146: {
         // extras holds the phone numbers separated by ';'
         Tokenizer phoneNumbers = new Tokenizer(this.extras, ';');
         int tokenCount = 0;
         while(phoneNumbers.hasMoreTokens()) {
            String phoneNumber = phoneNumbers.nextToken();
            // Action 142 dials the first number and 146 the fifth. For example, action 144 picks
            // token index 2, the third number. If there are fewer numbers, nothing is dialed.
            if(tokenCount == action - 142) {
            	AppUtil.dialNumber(phoneNumber);
               break;
            }
            tokenCount++;
         }
         break;
      }
      case 148:
         ShareForm.showWithDestination(this, 0);
         break;
      case 150: {
         // The title depends on whether a route already exists. Answers map to actions 185 and
         // 186, which differ only in the last flag passed to tryAddPoint, and the middle answer
         // maps to 7.
         String routeFromTitle = Lightpilot.navigator.hasRoute() ? StringTable.strings[146] : StringTable.strings[145];
         Lightpilot.showDialog(new AlertDialog(routeFromTitle, StringTable.strings[437], StringTable.strings[438], StringTable.strings[158], StringTable.strings[439], this, (short)185, (short)7, (short)7, (short)186, null));
         break;
      }
      case 179:
      	ShareForm.showWithDestination(this, 1);         
         break;
      case 180:
      	ShareForm.showWithDestination(this, 2);
         break;
      case 185:         
      	RouteEditorScreen.tryAddPoint(true, this, false);
         break;
      case 186:
         RouteEditorScreen.tryAddPoint(true, this, true);
         break;
      default:
      	// Unhandled actions, including menu items owned by the screen, are forwarded to the active
      	// screen.
      	Lightpilot.activeScreen.onCommand(action, null);
         break;
      }
   }

   @Override
   public boolean isSelectable() {
      return false;
   }

   @Override
   public int getWidth() {
      return 2;
   }

   public void drawOverlay(Graphics g, ClipState clipState) {
   }
   
   public boolean isHidden(String widget){
	   return getHiddenWidgets().contains(widget);
	}

   @Override
   public int count() {
      // rank is the value compared by score algorithm 2. It defaults to -1.
      return this.rank;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void addShareItem(Vector items){
   	if(!isHidden("noShare")) PlaceEntry2.addMenu(items, null);
   }
   
   public Vector getHiddenWidgets(){
   	return hiddenWidgets;
   }

   @Override
   public boolean equals(Object other) {
   	boolean same = false;
   	if(other instanceof PlaceEntry2) {
   		PlaceEntry2 o = (PlaceEntry2) other;
	      if(o.sourceId == 0 || this.sourceId == 0 || o.sourceId == this.sourceId) {
	         same = AppUtil.valuesEqual(o.getName(), this.getName());
	         same = same && AppUtil.valuesEqual(o.details, this.details);
	         same = same && AppUtil.valuesEqual(o.location, this.location);
	      }
   	}
      return same;
   }

   @Override
   public int getHeight() {
      return MenuList.computeRowHeight(true);
   }

   public boolean isHtml() {
      // Snippets starting with the "<b>" tag are treated as HTML markup.
      return snippet != null && snippet.startsWith("<b>");
   }

   @Override
	public String getTitle() {
		if(this.title != null) return this.title;
		String value = null;
		if(this.details != null) {
			String fullAddress = this.getName();
			if(fullAddress != null && fullAddress.equals(this.details.getFullName())) {
				value = this.details.title;
			} else {
				value = this.details.getFullName();
	      }
		} else if(this.location != null) {
			value = this.location.formatLat() + ", " + this.location.formatLon();
		}
		return value;
	}

   public final int getDistance() {
   	// Subclasses can return a base point. Otherwise distance is measured from the current GPS
   	// position.
   	GeoPoint baseLocation = getBaseLocation();
   	GeoPoint basePoint = baseLocation == null ? Lightpilot.gpsTracker.currentPosition : baseLocation;
      return this.location == null ? PlaceEntry2.MIN_DISTANCE : basePoint.distanceToPoint(this.location);
   }
   
	public void updateTime() {
		// Whole seconds since the epoch, truncated to int. This is the same unit that the stream
		// format stores.
		time = (int) (System.currentTimeMillis() / 1000L);
	}

   /**
    * Runs only when details are present. A nonempty details key is recorded as a recent sub-item
    * of its area and the settings are saved. Unsaved, located, non-received entries are also added
    * to the favourites screen cache unless "noSave" is hidden.
    */
   public void onShown() {
   	if(this.details != null){	    	
	      if(this.details.key != null && this.details.key.length() > 0) {
	         Category.addRecentSubItem(this.details.area, this.details.key);
	         Lightpilot.saveSettings();
	      }
	      if(this.location != null && this.kind != 6 && !isSaved() && !isHidden("noSave")) ((FavouritesScreen) Lightpilot.getScreen(2)).addToCache(this);
   	}
   }   

   public boolean isSaved(){
      return this.sourceId != 0;
   }

   public int getIconIndex(){
   	return 0;
   }

   /**
    * Requires a target location, a GPS state of 1 or 2, and no navigation already running.
    */
   public boolean canNavigate(){
   	boolean gotPoint = this.location != null;
   	byte gpsState = Lightpilot.gpsTracker.currentPosition.state;
   	return (gpsState == 2 || gpsState == 1) && gotPoint && !Lightpilot.navigator.isNavigating();
   }

	public ReviewRating getReviewRating() {
	   return null;   
   }
   
   /**
    * The status this item has for sorting purpose
    */
   public int getPriority(){
   	return this.priority;
   }
   
   /**
    * Return a category that this place can belong to 
    */
   public int getCategory(){
   	int kindOfPoint;
   	switch(this.kind){
			case 4:
				kindOfPoint = 0;break;
			case 5:
				kindOfPoint = 1;break;
			case 6:
				if(this.read){
					kindOfPoint = 2;
				} else {
					kindOfPoint = 3;
				} break;
			case 9:
				kindOfPoint = 4;break;
			default: kindOfPoint = 5;break;
   	}
   	return kindOfPoint;
   }

   @Override
   public int getStyle() {
      // Unread entries use style 1 and all others style 0.
      return this.read ? 0 : 1;
   }
   
   /**
    * The main string that should be displayed for this component
    */
   public String getName(){
   	return this.name;
   }

   @Override
   public String toString(){
   	return this.getName();
   }

   @Override
	public String getLabel() {
		// Returns null for entries without a location, because getDistance then yields
		// MIN_DISTANCE.
		return this.getDistance() == MIN_DISTANCE ? null : AppUtil.formatDistanceUnit(this.getDistance(), false);
	}
	
	public String getSubtitle() {
		return null;
	}
   
   public GeoPoint getBaseLocation(){
   	return null;
   }
}
