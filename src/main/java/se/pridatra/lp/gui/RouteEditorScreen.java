/*
 * Lets the user edit a working copy of the navigator's waypoint list, held in routeItems, and
 * recalculate the route from it. Static methods reach screen instance 39 through
 * Lightpilot.getScreen, so other screens can add points or clear the copy; loadRoute copies the
 * route's waypoints only while routeItems is null. Each edit rebuilds the list items, which
 * recomputes routeHash, and clears pendingReply. paintContent starts a Request for the edited list
 * whenever it differs from the route, and onStatus accepts a reply only if it carries the current
 * hash, then fills in distances, speeds and tracks. Command 2 hands the points to WaitScreen for
 * calculation.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.TextWidget;

public class RouteEditorScreen extends TitledScreen {
			
    /**
     * Edited waypoints, or null when nothing is loaded; the entries are the same PlaceEntry2
     * objects as in the navigator's route, so they can be compared by reference.
     */
    private Vector routeItems = null;
    private ListWidget itemList = null;
    /**
     * Hash of routeItems at the last rebuild; it is sent with each request and checked against
     * each reply.
     */
    private int routeHash = 0;
    private TextWidget footerWidget = null;
	/**
	 * Taken from the route's getType() when loading, and passed on to requests and to WaitScreen.
	 */
	private int routeOffset = 0;
	private PlaceEntry2 selectedPoint = null;
		
	private Request requestTask = null;
	/**
	 * The last reply; null means none is held, which allows paintContent to start a request, and
	 * every edit resets it.
	 */
	private Object[] pendingReply = null;
    
	public RouteEditorScreen(MainCanvas canvas) {
		super(canvas,3,39);

        setTitleOnly(StringTable.strings[67]);

        itemList = ListWidget.create(this);
        addWidget(itemList);

        footerWidget = new TextWidget(this,StringTable.strings[147],(short) 2);
        addWidget(footerWidget);
	}
		
	/**
	 * True when routeItems holds the same PlaceEntry2 objects in the same order as the navigator's
	 * route, compared with == rather than equals; when nothing is loaded yet it loads the route
	 * and reports true.
	 */
	private boolean isRouteUnchanged() {
		boolean routeUnchanged;
		if (routeItems == null) {
			
			loadRoute();
			routeUnchanged = true;
		} else {
			Vector current = Lightpilot.navigator.getRoute().getWaypoints();
			int size = current.size();
			if (size == routeItems.size()) {
			    routeUnchanged = true;
				for (int i=0;i<size;i++) {
					routeUnchanged = routeUnchanged && current.elementAt(i)==routeItems.elementAt(i);
				}
			} else {
			    routeUnchanged = false;
			}
		}
		return routeUnchanged;
	}
    
    private void removeSelected() {	
        if (selectedPoint != null) {

    		routeItems.removeElement(selectedPoint);
    		pendingReply = null;
    		rebuildItems();      
        }        
    }
	
	/**
	 * Fills a new vector only while none is loaded, so clearRoute must set routeItems to null to
	 * force a reload; without a route the list stays empty.
	 */
	private void loadRoute() {
        if (routeItems == null) {
            routeItems = new Vector();
            Route current = Lightpilot.navigator.getRoute();

            if (current != null) {
            	routeOffset = current.getType();
            	
	            int nr = current.getWaypoints().size();
	            
	            for (int i = 0; i < nr; i++) {
	            	
	                PlaceEntry2 pe = (PlaceEntry2)current.getWaypoints().elementAt(i);
	                routeItems.addElement(pe);
	            }            	
            }
        }	 	
	}
	
	public static int getWaypointCount() {
	    RouteEditorScreen res = (RouteEditorScreen)Lightpilot.getScreen(39);
	    // 0 when the screen has not been created or nothing is loaded.
	    return res == null ? 0 : res.routeItemCount();                    
	}  	
	
    /**
     * Doubling after each addition makes order matter: hashes 3 then 5 give ((3*2)+5)*2 = 22,
     * while 5 then 3 give 26; int arithmetic wraps on overflow.
     */
    private int computeRouteHash(Vector points) {
        int sum = 0;
        for (int i = 0; i < points.size(); i++) {
            PlaceEntry2 p = (PlaceEntry2)points.elementAt(i);
            sum += p.location.hashCode();
            sum *= 2;
        }
        return sum;
    }    	  	

    /**
     * Chooses the index where visiting p adds the smallest detour; if a to b is 100, a to p is 60
     * and p to b is 50, inserting there costs 10. Returns -1 when startIndex is not below size,
     * and appending after the last item is not one of the compared options.
     */
    private int findInsertIndex(GeoPoint center,Vector points, PlaceEntry2 p, int startIndex) {
    	int size = points.size();
    	GeoPoint location = p.location;
    	int insertIndex = -1;
    	int minDistance = Integer.MAX_VALUE;
    	for (int i=startIndex;i<size;i++) {

    		// For index 0 the detour is measured from the given centre, which is the current
    		// position, instead of from a previous waypoint.
    		GeoPoint a = i==0 ? center : ((PlaceEntry2)points.elementAt(i-1)).location;
    		GeoPoint b = ((PlaceEntry2)points.elementAt(i)).location;
    		// Detour added by visiting the point between a and b
    		int length1 = a.distanceToPoint(location);
    		int length2 = location.distanceToPoint(b);
    		int length3 = a.distanceToPoint(b);
    		int dl = length1+length2-length3;
    		if (dl < minDistance) {
    			insertIndex = i;
    			minDistance = dl;
    		}
    	}    	
    	return insertIndex;    
    }    
    
	public static void addPoint(PlaceEntry2 point) {
        
		RouteEditorScreen editor = (RouteEditorScreen)Lightpilot.getScreen(39);
		editor.removePoint(point);
	}	
    
	/**
	 * Inserts at the end when forced, otherwise at the cheapest index from the route's offset
	 * onward (from 0 without a route), then selects the point; a -1 from findInsertIndex means
	 * append.
	 */
	private void insertPoint(PlaceEntry2 point, boolean forceLastPosition) {

	    Route currentRoute = Lightpilot.navigator.getRoute();
	    // Find best insert pos		
		int insertPoint = forceLastPosition ? routeItems.size() : findInsertIndex(Lightpilot.gpsTracker.currentPosition,routeItems,point,currentRoute != null ? currentRoute.getOffset() : 0);
		if (insertPoint < 0) insertPoint = routeItems.size();
        routeItems.insertElementAt(point,insertPoint);                			
		itemList.setSelectedIndex(insertPoint);
		selectedPoint = point;
		pendingReply = null;
	}	
	
	public static void tryAddPoint(boolean replaceMode,PlaceEntry2 point, boolean forceLastPosition) {
	    
	    // Rejects a point closer than 30 distance units to the current position.
	    if (point.location.distanceToPoint(Lightpilot.gpsTracker.currentPosition) < 30) {
	        Lightpilot.showMessage(StringTable.strings[5],StringTable.strings[358],null);
	        return;
	    }
	    
        RouteEditorScreen editor = (RouteEditorScreen)Lightpilot.getScreen(39);
	    editor.loadRoute();
	    
	    Vector routeItems = editor.routeItems;

	    int size = routeItems.size();	    
	    // A list that already holds 10 waypoints refuses more.
	    if (size > 9) {
	        Lightpilot.showMessage(StringTable.strings[5],StringTable.strings[498],null);
	        return;
	    }	    
	    
	    // Waypoints before the route offset are not checked; any later one within 30 of the new
	    // point rejects it as a duplicate.
	    int startWith = Lightpilot.navigator.getRoute().getOffset();
	    for (int i=startWith;i<size;i++) {
	    	PlaceEntry2 t = (PlaceEntry2)routeItems.elementAt(i);
	    	if (point.location.distanceToPoint(t.location) < 30) {
	    	    Lightpilot.showMessage(StringTable.strings[5],StringTable.strings[431],null);
	    	    return;
	    	}
	    }
	    editor.insertPoint(point,forceLastPosition);		
		editor.rebuildItems();            
		// If the editor is already in the navigation stack the user is sent there with the footer
		// focused; otherwise the edit is applied at once by running command 2 as if the footer had
		// been chosen.
		if (Lightpilot.isInNavStack(39)) {
			editor.setActiveWidget(editor.footerWidget);
		    Lightpilot.navigateTo(39,replaceMode);                       
		} else {
			editor.setActiveWidget(editor.itemList);
			editor.itemList.setSelectedIndex(0);		
			editor.onCommand((short) 2,editor);
		}			
	}
	
	private void removePoint(PlaceEntry2 point) {
	    if (routeItems != null) {
            int i = routeItems.indexOf(point);
            if (i != -1) {
                routeItems.removeElementAt(i);
                pendingReply = null;
                rebuildItems();                    
            }
        }
	}
	
	/**
	 * Loads the route if nothing is loaded, rebuilds the list, selects the first item and shows
	 * the editor, passing doNavigate on to navigateTo.
	 */
	public static void resetRoute(boolean doNavigate) {
        
		RouteEditorScreen editor = (RouteEditorScreen)Lightpilot.getScreen(39);      
        editor.loadRoute();
        editor.rebuildItems();		
        editor.setActiveWidget(editor.itemList);
        editor.itemList.setSelectedIndex(0);
        Lightpilot.navigateTo(39,doNavigate);                        		
	}	
	
    /**
     * Leaves the editor if it is the current screen and drops the copy, so the next loadRoute
     * reads the navigator's route again.
     */
    public static void clearRoute() {        
    	
        RouteEditorScreen editor = (RouteEditorScreen)Lightpilot.getScreen(39);        
        if (Lightpilot.currentType() == 39) Lightpilot.popNavigation(); 
        editor.routeItems = null; 
        editor.pendingReply = null;
    }
    
    private int routeItemCount() {
        return routeItems == null ? 0 : routeItems.size();
    }        

	@Override
	public int getItemId() {
		return 0;
	}
	
	/**
	 * unchanged is the negation of isRouteUnchanged, so it is true when the edited list differs
	 * from the route; it goes into every item together with whether the route holds that waypoint.
	 * The navigator must have a route here, because hasWaypoint is called on it.
	 */
	public void rebuildItems() {
	
		if (routeItems != null) {
	        routeHash = computeRouteHash(routeItems);            
	        int size = routeItems.size();
            Vector items = new Vector();
            boolean unchanged = !isRouteUnchanged();
            Route currentRoute = Lightpilot.navigator.getRoute();
	        for (int i = 0; i < size; i++) {
	            PlaceEntry2 pe = (PlaceEntry2)routeItems.elementAt(i);                
                boolean last = (i == size-1);
                boolean checked = currentRoute.hasWaypoint(pe);
                WaypointListItem item = new WaypointListItem(this,pe,i,last,checked,unchanged,null);
                items.addElement(item);
	        }
            itemList.setItems(items);	        
	    }
	}	
    
	@Override
	public Vector getMenuItems() {
        Vector mi = new Vector();
        if (isActive()) {
            // The removal entry needs a selected item of style 0 and at least two waypoints, so
            // the menu never removes the only one.
            if (((WaypointListItem)itemList.getSelected()).getStyle() == 0 && routeItems.size() > 1) {
                mi.addElement(new MenuCommand(StringTable.strings[160],(short) 12));
            }
        }                
		if (footerWidget.enabled) mi.addElement(new MenuCommand(footerWidget.getText(),footerWidget.commandId));
        mi.addElement(MenuCommand.createMenu(styleIndex));                    
		return mi;
	}	    
	
	@Override
	public void onResult(Request request, int requestId, int statusCode, Object result) {
	    
	    // A non-null placeholder, so paintContent starts no further request until an edit clears
	    // it.
	    pendingReply = new Object[]{""};	    
	    requestTask = null;        
	    requestRepaint(false);	    
	}	

	@Override
	public void onStatus(Request request, int requestId, Object result) {
	    
	    requestTask = null;
	    // Reply layout: index 0 is the Integer hash the request was built with, followed by one
	    // array per list item holding distance, speed and an Address track, so a reply for 3 items
	    // has 4 entries.
	    pendingReply = (Object[])result;
	    if (((Integer)pendingReply[0]).intValue() != routeHash) {
	        // Reply belongs to an older version of the list
	        pendingReply = null;	    
	    } else {
	        int size = itemList.getCount();
			for (int i=0;i<size;i++) {
				WaypointListItem wp = (WaypointListItem)itemList.getItem(i);
				Object[] crumbs = (Object[])pendingReply[i+1];				
				wp.distance = (Integer)crumbs[0];
				wp.speed = (Integer)crumbs[1];
				wp.attachTrack((Address)crumbs[2]);
				wp.setDistanceMode(false);
			}
			
	    } 
        requestRepaint(false);
	}        	    
    
	@Override
	public void onCommand(short commandId, Object sender) {
	    
        int ix = itemList.getSelectedIndex();
 	    
		switch (commandId) {
			case 0:            	
				// Back: with edits present a confirmation is shown, and its command 62 discards
				// them and leaves; without edits the screen just closes.
				if (!isRouteUnchanged()) {
					Lightpilot.showDialog(new AlertDialog(StringTable.strings[158],StringTable.strings[433],StringTable.strings[152],StringTable.strings[158],this,(short) 62,(short) -1,(short) -1,null));
				} else {
					Lightpilot.popNavigation();
				}

				break;
            case 1:
                WaypointListItem wp = (WaypointListItem)itemList.getSelected();
                DetailScreen.showItem(WaypointListItem.getWaypoint(wp),true,2,0,ix == routeItems.size()-1,WaypointListItem.isScheduledVisit(wp) || WaypointListItem.isVisitedToday(wp),wp.waypointIndex);
                
                break;
            case 18:
                Lightpilot.showDialog(new MenuScreen2(this,StringTable.strings[156],NavigationScreen.buildSettingsItems(),0,false));                            
                break;
            case 149:
                Lightpilot.navigateTo(39,true);
                break;
            case 2:

    		    // Only the points from the route offset onward are sent for calculation; without
    		    // edits this returns to screen 4.
    		    if (!isRouteUnchanged()) {
    				Vector points = new Vector();
    				Route currentRoute = Lightpilot.navigator.getRoute();
    				int startWith = currentRoute != null ? currentRoute.getOffset() : 0; 
    				for (int i=startWith;i<routeItems.size();i++) {
    					points.addElement(routeItems.elementAt(i));
    				}
        		    WaitScreen.show(points,routeOffset);                                            				    	
        		} else {
        		    Lightpilot.popNavTo(4);
        		}
                break;
            case 7:
                removeSelected();
                break;
            case 12:            
            	PlaceEntry2 pe = (PlaceEntry2)routeItems.elementAt(ix);
                // Asks for confirmation first; the dialog answers with command 38.
                Lightpilot.showDialog(new AlertDialog(StringTable.strings[160],AppUtil.formatTemplate(432,pe.getName()),StringTable.strings[150],StringTable.strings[151],this,(short) 38,(short) -1,(short) -1,null));
                break;
            case 38:
                routeItems.removeElementAt(ix);                
				pendingReply = null;
				rebuildItems();
				// Keeps the selection in range: removing index 2 of 3 items leaves 2 and selects
				// index 1.
				itemList.setSelectedIndex(Math.min(ix,itemList.getCount()-1));															
                requestRepaint(false);                
                break;
            case 62:
                Lightpilot.popNavTo(4);                
                clearRoute();
        		break;
			default: 
				super.onCommand(commandId,sender);

		}
	}
    
    @Override
    public boolean processKey(int action, boolean repeated) {
        // This key asks to remove the selected point
        if (action == 268435206 && !repeated) {
            // Returns false after starting the confirmation instead of passing the key to the
            // superclass; repeated events fall through.
            onCommand((short) 12,null);
            return false;
        }
        return super.processKey(action, repeated);
    }

	@Override
	public void paintContent(Graphics g) {	    	
	    
	    boolean unchanged = !isRouteUnchanged();
	    
		// The request is started lazily from painting, and only when the list differs from the
		// route, no request is running and no reply is held.
		if (pendingReply == null && requestTask == null && unchanged) {
		    requestTask = Request.create(Lightpilot.gpsTracker.currentPosition,routeItems,routeOffset,routeHash,this);
		}

		// The footer button is shown only while there are edits; showing or hiding it changes the
		// list height, so layout runs again.
		if (footerWidget.enabled != unchanged) {
		    footerWidget.enabled = unchanged;
		    layout();		    
		}
		
		if (unchanged) {
	        setMessage(StringTable.strings[158],(short) 0,StringTable.strings[154],(short) 66);
		} else {
		    setMessage(StringTable.strings[148],(short) 0,StringTable.strings[154],(short) 66);
		}
		
		super.paintContent(g);        
	}	
	
    /**
     * Places the footer button, sized by fitWidth from a third of the width and centred at the
     * bottom, and ends the list 5 pixels above it; height 300, topInset 20, buttonHeight 30 and
     * contentTop 40 put the button at 246 and give the list y 41 and height 200.
     */
    @Override
    public boolean layout() {
        int width = getWidth();
        int y = contentTop+1;        
        int height = (this.height-topInset)-y;
              
        if (footerWidget.enabled) {
            int cmdPanelY = (this.height-topInset)-(Screen.buttonHeight+4);            
            int bh = footerWidget.fitWidth(width/3);
            footerWidget.setBounds((width-bh)/2, cmdPanelY, bh, Screen.buttonHeight);     
            itemList.showBottomLine = true;
            height = (cmdPanelY-y)-1-4;
        } else {
            itemList.showBottomLine = false;
        }                
        itemList.setBounds(0,y,width,height);
        return false;
    }	
}
