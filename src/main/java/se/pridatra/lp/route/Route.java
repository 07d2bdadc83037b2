/*
 * Decodes a routed trip from a binary stream into one flat array of route points, where each stop
 * (a maneuver or a junction) is followed by its delta-encoded shape points. It keeps index tables
 * that map stops, junctions and waypoints to positions in that array. readFrom must run before any
 * lookup, bearing or list method, since they all index nodes and the tables it fills. After
 * decoding it derives cumulative distances, per-stop time estimates and look-ahead sign copies.
 * buildItems and paintItems turn the stops into a cached, scrollable list of RouteEntry rows, and
 * offset tracks how many waypoints have been passed.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.RecordHeader;
import se.pridatra.lp.util.StreamStringCodec;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.Tokenizer;

public class Route {
	
	public String title		= null;
	public String summary	= null;
	
	/**
	 * Every stop node followed by its shape points, in travel order; readFrom sets each entry's
	 * distance to the running total from nodes[0].
	 */
	public RoutePoint[] nodes = null;
	/**
	 * stopNodes[i] is the position in nodes of stop i; junctionNodes and linkNodes hold the same
	 * kind of positions for junction stops and for stops tied to a waypoint.
	 */
	private int[] stopNodes = null;
	private int[] junctionNodes = null;
	/**
	 * Sized linkNodeCount plus the starting offset and filled from that offset, so slot offset + k
	 * belongs to waypoint offset + k; slots below the offset stay 0.
	 */
	private int[] linkNodes = null;
	
	/**
	 * Rows built by buildItems for the width held in cachedKey; height is their summed height
	 * minus one.
	 */
	private Vector items = null;
	private int height = 0;
	private int cachedKey = 0;
	/**
	 * Viewport height from the last paintItems call, used by scrollToItem to limit how far the
	 * list may scroll.
	 */
	private int scrollOffset = 0;
	/**
	 * selectedItem is the stop number of the highlighted row, matched against RouteEntry.index,
	 * while selectedIndex is the position in items that scrolling last moved to.
	 */
	private int selectedItem = 0;
	private int selectedIndex = 0;
	
	public int type = 0;
	public int kind = 0;
	public int totalDuration = 0;
	public int totalLength = 0;
	public int originalLength = 0;
	private Vector waypoints = null;
	/**
	 * Number of waypoints already passed; waypoint lookups add it to their index and
	 * advanceWaypoint raises it.
	 */
	private int offset = 0;
	public se.pridatra.lp.util.Route tracker = null;
	public boolean routed = false;
	public TrackSet graph = null;
	public String name = null;
	public boolean reversed = false;
	public boolean flagged = false;
	public int currentWaypoint = -1;
	public Hashtable attributes;
	public Hashtable extras;
	
	/**
	 * Maps a type code to a title from the string table; codes with no case keep the literal
	 * Unknown.
	 */
	static public String typeName(int type) {
		String title = "Unknown";
		
		switch (type) {
			case -1:	title = StringTable.strings[293]; break;
			case 0:		title = StringTable.strings[286]; break;
			case 1:		title = StringTable.strings[287]; break;
			case 2:		title = StringTable.strings[288]; break;
			case 3:		title = StringTable.strings[289]; break;
			case 4:		title = StringTable.strings[290]; break;
			case 5:		title = StringTable.strings[291]; break;
			case 7:		title = StringTable.strings[292]; break;
			case 8:		title = StringTable.strings[294]; break;
			case 9:		title = StringTable.strings[295]; break;
		}
	
		return title;
	}
	
	/**
	 * Same codes as typeName but formats a template around name; -1 and 8 have a title in typeName
	 * yet yield Unknown here.
	 */
	static public String typeDescription(int type, String name) {
		String details = "Unknown";
		
		switch (type) {
			case 0:		details = AppUtil.formatTemplate(277, name); break;
			case 1:		details = AppUtil.formatTemplate(278, name); break;
			case 2:		details = AppUtil.formatTemplate(279, name); break;
			case 3:		details = AppUtil.formatTemplate(280, name); break;
			case 4:		details = AppUtil.formatTemplate(281, name); break;
			case 5:		details = AppUtil.formatTemplate(282, name); break;
			case 7:		details = AppUtil.formatTemplate(283, name); break;
			case 9:		details = AppUtil.formatTemplate(284, name); break;
		}
		
		return details;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Stores the waypoint list and start index without reading route data; null hashtables are
	 * replaced by empty ones so both fields start non-null.
	 */
	public Route(Vector waypoints, int type, int startIndex, String name, boolean reversed, Hashtable attributes, Hashtable extras) {
		this.type = type;
		this.waypoints = waypoints;
		this.offset = startIndex;
		this.name = name;
		this.reversed = reversed;
		this.attributes = attributes != null ? attributes : new Hashtable();
		this.extras = extras != null ? extras : new Hashtable();
	}
	
	/**
	 * Reads the header, one record per stop in route order, then the routed flag. Each stop goes
	 * to the next free slot in nodes and its shape points fill the slots after it; the header
	 * counts bound every write, so a malformed stream raises IOException instead of overrunning an
	 * array. Distances, then times and sign copies, are derived afterwards because both need the
	 * whole array.
	 */
	public void readFrom(DataInputStream in, StreamStringCodec stringReader) throws IOException {
		int node = 0;
		int point = 0;
		
		// Link slots start at the current waypoint offset so they line up with getWaypointNode and
		// getLinkIndex.
		int linkPtr = offset;
		int junctionIndex = 0;
		
		kind = in.readByte();
		title = stringReader.readByteString(in);
		summary = stringReader.readShortString(in);
		
		int linkNodeCount = in.readByte();
		int junctionCount = in.readShort();
		int stopCount = in.readShort();
		int nodeCount = in.readInt();
		
		// Zero link nodes or junctions are accepted, but a route needs at least one stop and one
		// node.
		if (linkNodeCount < 0 || junctionCount < 0 || stopCount <= 0 || nodeCount <= 0) {
			throw new IOException("Invalid route header");
		}
		
		int tmpTime = 0;
		int tmpDistance = 0;
		
		linkNodes = new int[linkNodeCount + offset];
		junctionNodes = new int[junctionCount];
		stopNodes = new int[stopCount];
		nodes = new RoutePoint[nodeCount];
		
		Request.bytesRead += 10;
		
		int lat;
		int lon;
		int weight;
		int exit;
		// This local type shadows the field, so the per-stop kind read below never changes the
		// route's own type.
		int type;
		int waypointIndex;
		
		for (int stop = 0; stop < stopCount; stop++) {
			lat = in.readInt();
			lon = in.readInt();
			String street = stringReader.readByteString(in);
			int turn = in.readByte();
			// Weight and exit arrive halved and are doubled here; weight later divides a leg's
			// distance to give its time.
			weight = in.readByte() * 2;
			exit = in.readByte() * 2;
			type = in.read();
			
			String[] signs = new String[2];
			signs[0] = stringReader.readByteString(in);
			signs[1] = stringReader.readByteString(in);
			
			// An array holding two nulls collapses to null, so later code only tests signs !=
			// null.
			signs = (signs[0] == null && signs[1] == null) ? null : signs;
			
			waypointIndex = in.readByte();
			
			// After doubling, a raw -1 becomes -2 and is set back to -1, and a raw 2 becomes 4 and
			// is set to 5; other values stay doubled.
			exit = exit == -2 ? -1 : exit;
			exit = exit == 4 ? 5 : exit;
			
			PlaceEntry2 junction = null;
			
			RouteManeuver turnPoint = null;
			RouteRenderer junctionPoint = null;
			
			if (node >= nodeCount) {
				throw new IOException("Invalid route node count");
			}
			
			int linkStart = linkPtr;
			
			// A non-negative waypoint index ties this stop to a waypoint counted from the current
			// offset and records the stop in the next link slot.
			if (waypointIndex >= 0) {
				if (offset + waypointIndex >= waypoints.size() || linkPtr >= linkNodes.length) {
					throw new IOException("Invalid route waypoint index");
				}
				junction = (PlaceEntry2)waypoints.elementAt(offset + waypointIndex);
				linkNodes[linkPtr] = node;
				++linkPtr;
			}
			
			// Kind 52 builds a plain maneuver; any other kind builds a RouteRenderer, which reads
			// further fields from the same stream and is also recorded as a junction.
			if (type == 52) {
				turnPoint = new RouteManeuver(lat, lon, street, turn, weight, exit, signs, stop, junctionIndex, linkStart, junction);
				// linkIndex is the last link slot filled so far, or offset - 1 when no waypoint
				// stop has been seen yet.
				turnPoint.linkIndex = linkPtr - 1;
			}
			else {
				if (junctionIndex >= junctionNodes.length) {
					throw new IOException("Invalid route junction count");
				}
				junctionPoint = new RouteRenderer(lat, lon, street, turn, weight, exit, signs, stop, junctionIndex, linkStart, junction, type, stringReader, in);
				junctionNodes[junctionIndex] = node;
				junctionPoint.linkIndex = linkPtr - 1;
				++junctionIndex;
			}
			
			nodes[node] = turnPoint != null ? turnPoint : junctionPoint;
			stopNodes[stop] = node;
			++node;
			
			// Shape points after a stop carry segment stop + 1 and must fit in the slots still
			// free in nodes.
			int pointCount = in.readShort();
			
			if (pointCount > nodeCount - node) {
				throw new IOException("Invalid route point count");
			}
			
			for (point = 0; point < pointCount; point++) {
				// Each coordinate is a delta from the previous point, starting from the stop's own
				// position.
				lat += readVarInt(in);
				lon += readVarInt(in);
				
				RoutePoint routePoint = new RoutePoint(lat, lon, stop + 1);
				nodes[node] = routePoint;
				
				node++;
			}
			
			Request.bytesRead += 15;
			
			Lightpilot.setProgress(stop + 1, stopCount);
		}
		
		if (node != nodeCount) {
			throw new IOException("Invalid route node count");
		}
		
		// These four integers are read only to advance the stream to the routed flag.
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		
		int eta = 0;
		GeoPoint previous = nodes[0];
		
		// Each point stores the accumulated distance from the start of the route
		for (node = 1; node < nodeCount; node++) {
			RoutePoint point2 = nodes[node];
			tmpDistance = point2.distance = previous.distanceToPoint(point2) + tmpDistance;
			previous = point2;
		}
		
		totalLength = tmpDistance;
		originalLength = tmpDistance;
		
		// The casts hold because RouteRenderer is used as a RouteManeuver, so every stop node is
		// one.
		RouteManeuver prevStop = (RouteManeuver)nodes[stopNodes[0]];
		
		for (int index = 1; index < stopCount; index++) {
			RouteManeuver stop = (RouteManeuver)nodes[stopNodes[index]];
			// Leg time uses the previous stop's weight: a 1000-unit leg at weight 100 gives 1000 *
			// 36 / 1000 = 36; the RouteManeuver constructor turns weight 0 into 1, so the divisor
			// is not zero.
			int durationInterval = (stop.distance - prevStop.distance) * 36 / (prevStop.weight * 10);
			tmpTime += durationInterval;
			
			eta += durationInterval;
			stop.estimatedTime = eta;
			
			// A stop's signs are copied back onto earlier plain maneuvers within 2000 distance
			// units, stopping at a junction or a maneuver with its own signs; for a stop at 5000
			// and a turn at 4200 the turn gets range 2000 - 800 = 1200.
			if (stop.signs != null) {
				for (int i = index - 1; i >= 0; --i) {
					RouteManeuver turn = getManeuver(i);
					if (turn instanceof RouteRenderer || turn.signs != null) {
						break;
					}
					
					int maxRange = 2000 - (stop.distance - turn.distance);
					if (maxRange <= 0) {
						break;
					}
					
					turn.setSigns(stop.signs, maxRange);
				}
			}
			
			prevStop = stop;
		}
		
		totalDuration = tmpTime;
		routed = in.readBoolean();
		
		Request.bytesRead += 17;
	}
	
	/**
	 * Index is a stop number, not a node position.
	 */
	public RouteManeuver getManeuver(int index) {
		return (RouteManeuver)nodes[stopNodes[index]];
	}
	
	public PlaceEntry2 getWaypoint(int index) {
		return (PlaceEntry2)waypoints.elementAt(offset + index);
	}
	
	/**
	 * Advances only when the argument is the very object at the current first remaining waypoint;
	 * an equal copy leaves the offset unchanged.
	 */
	public void advanceWaypoint(PlaceEntry2 waypoint) {
		if (getWaypoint(0) == waypoint) {
			offset++;
		}
	}
	
	/**
	 * Converts a junction number to its stop number by linear search over stopNodes, returning -1
	 * when none matches.
	 */
	public int indexOfJunction(int index) {
		int stopIndex = -1;
		
		for (int i = 0; i < stopNodes.length; i++) {
			if (stopNodes[i] == junctionNodes[index]) {
				stopIndex = i;
				break;
			}
		}
		
		return stopIndex;
	}
	
	public int getJunctionCount() {
		return junctionNodes.length;
	}
	
	public RouteRenderer getJunction(int index) {
		return (RouteRenderer)nodes[junctionNodes[index]];
	}
	
	/**
	 * Waypoint-relative like getWaypoint, while getLinkManeuver and getLinkNode take an absolute
	 * link slot.
	 */
	public RouteManeuver getWaypointNode(int index) {
		return (RouteManeuver)nodes[linkNodes[offset + index]];
	}
	
	public RouteManeuver getLinkManeuver(int index) {
		return (RouteManeuver)nodes[linkNodes[index]];
	}
	
	public int getLinkIndex(int index) {
		return linkNodes[offset + index];
	}
	
	public int getLinkNode(int index) {
		return linkNodes[index];
	}
	
	public boolean hasWaypoint(PlaceEntry2 waypoint) {
		return waypoints.contains(waypoint);
	}
	
	public Vector getWaypoints() {
		return waypoints;
	}
	
	public PlaceEntry2 getLastWaypoint() {
		return (PlaceEntry2)waypoints.elementAt(waypoints.size() - 1);
	}
	
	public Vector getRemainingWaypoints() {
		Vector remaining = new Vector();
		
		int size = waypoints.size();
		
		for (int index = offset; index < size; ++index) {
			remaining.addElement(waypoints.elementAt(index));
		}
		
		return remaining;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getRemainingCount() {
		return waypoints.size() - offset;
	}

	public int getStopCount() {
		return stopNodes.length;
	}
	
	/**
	 * Returns the junction count stored on the stop numbered by the node's segment, which for
	 * shape points is the stop they lead to.
	 */
	public int getSegmentLimit(int index) {
		return getManeuver(nodes[index].segment).sequence;
	}
	
	public int getSegmentIndex(int index) {
		return nodes[index].segment;
	}
	
	/**
	 * Assumes readFrom found at least one junction.
	 */
	public RouteRenderer getFinalJunction() {
		return (RouteRenderer)nodes[junctionNodes[junctionNodes.length - 1]];
	}
	
	public int getNodeCount() {
		return nodes == null ? 0 : nodes.length;
	}
	
	public RoutePoint getNode(int index) {
		return nodes[index];
	}
	
	/**
	 * Covers nodes from the given position onward plus the current GPS position, so the box also
	 * holds the vehicle when it is off the route.
	 */
	public GeoBounds buildPath(int offset) {
		GeoBounds boundBox = new GeoBounds();
		
		int count = nodes.length;
		
		for (int node = offset; node < count; node++) {
			boundBox.includePoint(nodes[node]);
		}
		
		boundBox.includePoint(Lightpilot.gpsTracker.currentPosition);
		
		return boundBox;
	}
	
	/**
	 * Takes a junction number and aims past short stubs: if the node two ahead is under 20 units
	 * away the bearing goes to the node three ahead, else if the next node is under 20 away it
	 * goes two ahead, else to the next node; at the route end it returns 0.
	 */
	public int getBearing(int index) {
		int direction = 0;
		index = getJunctionNode(index);
		
		int count = nodes.length;
		
		GeoPoint start = nodes[index];
		
		if (index + 3 < count && start.distanceToPoint(nodes[index + 2]) < 20) {
			direction = nodes[index].rawBearingTo(nodes[index + 3]);
		}
		else if (index + 2 < count && start.distanceToPoint(nodes[index + 1]) < 20) {
			direction = start.rawBearingTo(nodes[index + 2]);
		}
		else if (index + 1 < count) {
			direction = start.rawBearingTo(nodes[index + 1]);
		}
		
		return direction;
	}
	
	/**
	 * Same look-ahead bearing as getBearing, but from a node position, and 0 for an empty slot.
	 */
	public int getNodeDelay(int index) {
		int count = nodes.length;
		
		GeoPoint start = nodes[index];
		int direction = 0;
		
		if (start == null) {
			return direction;
		}
		
		if (index + 3 < count && start.distanceToPoint(nodes[index + 2]) < 20) {
			direction = start.rawBearingTo(nodes[index + 3]);
		}
		else if (index + 2 < count && start.distanceToPoint(nodes[index + 1]) < 20) {
			direction = start.rawBearingTo(nodes[index + 2]);
		}
		else if (index + 1 < count) {
			direction = start.rawBearingTo(nodes[index + 1]);
		}
		
		return direction;
	}
	
	public int getJunctionNode(int index) {
		return junctionNodes[index];
	}
	
	public TrafficMessage getRouteData() {
		return graph != null ? graph.selected : null;
	}
	
	/**
	 * Decodes a signed one- or two-byte integer. An even first byte is the value shifted left one
	 * bit, so 6 gives 3 and -4 gives -2; an odd first byte keeps its upper seven bits as the high
	 * part and the next unsigned byte as the low eight bits, so 3 then 16 gives (2 << 7) | 16 =
	 * 272.
	 */
	static public int readVarInt(DataInputStream in) throws IOException {
		int value = in.readByte();
		int bits = 0;
		
		// Lowest bit set: the value continues in a second byte
		if ((value & 1) == 1) {
			Request.bytesRead += 2;
			value &= ~1;
			bits = in.read();
			value <<= 7;
			bits |= value;
		}
		else {
			++Request.bytesRead;
			value >>= 1;
			bits = value;
		}
		
		return bits;
	}
	
	/**
	 * Unlike hasWaypoint, looks only at waypoints not yet passed and compares with equals.
	 */
	public boolean containsWaypoint(PlaceEntry2 waypoint) {
		int size = waypoints.size();
		for (int i = offset; i < size; ++i) {
			if (((PlaceEntry2)waypoints.elementAt(i)).equals(waypoint)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isRoundTrip() {
		return type == 7;
	}
	
	public boolean hasGraph() {
		return graph != null && graph.size() > 0;
	}
	
	/**
	 * Steps the selection back one row at a time until scrollToItem returns a different scroll
	 * value or the first row is reached.
	 */
	public int scrollPrevious(int offset) {
		int scroll = offset;
		
		while (selectedIndex > 0) {
			scroll = scrollToItem(offset, selectedIndex - 1);
			if (scroll != offset) {
				break;
			}
		}
		
		return scroll;
	}
	
	public int scrollNext(int offset) {
		int scroll = offset;
		
		if (selectedIndex < items.size() - 1) {
			scroll = scrollToItem(offset, selectedIndex + 1);
		}
		
		return scroll;
	}
	
	/**
	 * Only a changed selection moves the list: the row's top is clamped between 0 and content
	 * height minus viewport height, so with 500 of content in a 200 view a row at 400 scrolls to
	 * 300.
	 */
	private int scrollToItem(int scroll, int index) {
		int offset = scroll;
		
		if (selectedIndex != index) {
			selectedIndex = index;
			
			RouteEntry item = (RouteEntry)items.elementAt(index);
			
			offset = Math.max(0, Math.min(height - scrollOffset, item.offset));
		}
		
		return offset;
	}
	
	/**
	 * Lays out rows for width, follows the navigator's current stop and paints only rows inside
	 * the viewport that starts at x; returns the possibly changed scroll value and the content
	 * height for the caller to keep.
	 */
	public int[] paintItems(Graphics g, int scroll, int size, int x, int width, int height) {
		buildItems(width);
		
		scrollOffset = height;
		
		Navigator nav = Lightpilot.navigator;
		
		int distance = nav.getCurrentIndex();
		int event = nav.getMode();
		
		int select = -1;
		
		// Mode 3 selects the current junction's stop and mode 5 the final stop; other modes select
		// none. The jump below runs only when this differs from the stored selection, so a scroll
		// set by scrollNext or scrollPrevious is kept while the navigator stays on the same stop.
		switch (event) {
			case 3:
				select = indexOfJunction(distance);
				break;
			
			default:
				select = -1;
				break;
				
			case 5:
				select = (getStopCount() - 1);
		}
		
		if (select != selectedItem) {
			switch (event) {
				default:
					break;
					
				case 3:
					selectedItem = indexOfJunction(distance);
					
					int count = items.size();
					
					for (int i = 0; i < count; i++) {
						RouteEntry entry = (RouteEntry)items.elementAt(i);
						if (entry.index == selectedItem) {
							scroll = scrollToItem(scroll, i);
							break;
						}
					}
					
					break;
					
				case 5:
					selectedItem = getStopCount() - 1;
					scroll = scrollToItem(scroll, items.size() - 1);
			}
		}
		
		// Row tops start at x minus scroll; rows wholly above the viewport are skipped and the
		// loop ends once a row starts below x + height.
		int itemSize = x - scroll;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			RouteEntry entry = (RouteEntry)items.elementAt(i);
			int itemHeight = entry.height;
			
			if (itemSize + itemHeight > 0) {
				entry.paint(g, itemSize, entry.index == selectedItem, true);
			}
			
			itemSize += itemHeight;
			if (itemSize > height + x) {
				break;
			}
		}
		
		return new int[] {scroll, this.height};
	}
	
	static int getCachedKey(Route route) {
		return route.cachedKey;
	}
	
	/**
	 * Rebuilds only when no list exists or the width changed; cachedKey is set first because each
	 * RouteEntry constructor reads it to wrap its text. Row offsets are the running sum of earlier
	 * row heights.
	 */
	public Vector buildItems(int width) {
		if (items == null || cachedKey != width) {
			cachedKey = width;
			items = new Vector();
			
			boolean isRoundTrip = type == 7;
			
			// Event class 28 shows the junction's own instruction, classes 40 and 48 build a start
			// sentence from the compass bearing and connection name with a distance line only when
			// there are more than two junctions, and any other class uses instruction and detail.
			RouteRenderer firstJunction = getJunction(0);
			if (firstJunction.getEventClass() == 28) {
				RouteEntry entry = new RouteEntry(this, null, firstJunction.getInstruction(),
					null, firstJunction, null, 0);
				
				items.addElement(entry);
			}
			else if (firstJunction.getEventClass() == 40 || firstJunction.getEventClass() == 48) {
				StringBuffer start = new StringBuffer();
				
				String connection = firstJunction.text == null || firstJunction.text.equals("") ? StringTable.strings[330] : firstJunction.text;
				start.append(AppUtil.formatTemplate((isRoundTrip ? 329 : 327),
					AppUtil.compassDirection(getBearing(0)), connection)).append(".");
				
				String string;
				
				if (getJunctionCount() > 2) {
					int distance = getJunction(1).distance - firstJunction.distance;
					StringBuffer length = new StringBuffer();
					String distanceString = AppUtil.formatDistance(distance);
					length.append(AppUtil.formatTemplate((isRoundTrip ? 328 : 326), distanceString)).append(".");
					string = length.toString();
				}
				else {
					string = null;
				}
				
				RouteEntry entry2 = new RouteEntry(this, null, start.toString(),
					string, null, null, 0);
			
				items.addElement(entry2);
			}
			else {
				StringBuffer direction = new StringBuffer();
				direction.append(firstJunction.getInstruction());
				
				String string2 = getJunctionCount() > 2 ? firstJunction.getDetail(this) : null;
				
				RouteEntry entry2 = new RouteEntry(this, null, direction.toString(),
					string2, firstJunction, null, 0);
				
				items.addElement(entry2);
			}
			
			String prevName;
			Vector nodeNames = new Vector();
			int jctCount = getStopCount();
			
			// Junction stops always get a row and their slash-separated names are remembered;
			// plain maneuvers count only when named and not a ramp.
			for (int k = 1; k < jctCount - 1; k++) {
				RouteManeuver turn = getManeuver(k);
				
				if (turn instanceof RouteRenderer) {
					RouteRenderer junction = (RouteRenderer)turn;
					StringBuffer direction = new StringBuffer();
					
					if (junction.getEventClass() != 44) {
						direction.append(junction.getInstruction());
					}
					
					prevName = AppUtil.formatDistance(junction.distance) + ":";
					String title = junction.getDetail(this);
					
					RouteEntry entry = new RouteEntry(this, prevName, direction.toString(),
						title, junction, junction.signs, k);
					items.addElement(entry);
					
					Tokenizer st = new Tokenizer(junction.text, '/');
					nodeNames = new Vector();
					
					while (st.hasMoreTokens()) {
						nodeNames.addElement(st.nextToken().trim());
					}
				}
				else if (!(turn.text == null || turn.text.equals("") || turn.text.toLowerCase().equals("ramp"))) {
					Tokenizer st = new Tokenizer(turn.text, '/');
					Vector names = new Vector();
					boolean changed = true;
					
					// Only list a street change when none of its names were already announced
					while (st.hasMoreTokens()) {
						String subName = st.nextToken().trim();
						if (changed && !nodeNames.contains(subName)) {
							changed = true;
						}
						else {
							changed = false;
						}
						
						names.addElement(subName);
					}
					
					// A listed street change replaces the remembered names, so a later maneuver
					// repeating one of them is skipped.
					if (changed) {
						prevName = AppUtil.formatDistance(turn.distance) + ":";
						String direction = AppUtil.formatTemplate(323, turn.text);
						RouteEntry entry = new RouteEntry(this, prevName, direction,
							null, RouteRenderer.getStreetPictogram(), null, k);
						items.addElement(entry);
						nodeNames = names;
					}
				}
			}
			
			prevName = AppUtil.formatDistance(getFinalJunction().distance) + ":";
			RouteEntry entry = new RouteEntry(this, prevName, StringTable.strings[322],
				null, getFinalJunction(), null, getStopCount() - 1);
			
			items.addElement(entry);
			int itemHeight = 0;
			
			int count = items.size();
			for (int i = 0; i < count; i++) {
				entry = (RouteEntry)items.elementAt(i);
				entry.offset = itemHeight;
				itemHeight += entry.height;
			}
			
			// Resetting the selection makes the next paintItems call re-select and scroll to the
			// navigator's stop.
			height = itemHeight - 1;
			selectedItem = -1;
		}
		
		return items;
	}
	
	/**
	 * Releases every node and drops the arrays; afterwards getNodeCount returns 0 and methods that
	 * index nodes must not be called.
	 */
	public void release() {
		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i] != null) {
					nodes[i].release();
					nodes[i] = null;
				}
			}
		}
		
		nodes = null;
		stopNodes = null;
		junctionNodes = null;
		waypoints = null;
		tracker = null;
		graph = null;
	}
	
	/**
	 * Sums graph records, where width and height are node positions bounding a stretch and depth
	 * its value: a stretch still ahead counts fully, one containing index counts by the share of
	 * distance left, a passed one adds nothing. From 1000 to 3000 with the point at 2000 and depth
	 * 60 gives 60 * 1000 / 2000 = 30.
	 */
	public int remainingDistance(int index, int offset) {
		int delta = 0;
		
		if (graph != null) {
			RecordHeader[] records = graph.items;
			int size = records.length;
			
			for (int i = 0; i < size; i++) {
				RecordHeader record = records[i];
				if (index <= record.width) {
					delta += record.depth;
				}
				else if (index <= record.height) {
					int from = nodes[record.width].distance;
					int to = nodes[record.height].distance;
					int point = nodes[index].distance - offset;
					
					delta += (record.depth * (to - point)) / (to - from);
				}
			}
		}
		
		return delta;
	}
	
	/**
	 * Adds identity hash, graph hash when the graph holds items, and the waypoint offset, so the
	 * value changes as waypoints are passed.
	 */
	@Override
	public int hashCode() {
		int hash = super.hashCode();
		
		int hash2 = hasGraph() ? graph.hashCode() : 0;
		
		return hash + hash2 + offset;
	}
}
