/*
 * Holds one route stop: instruction text, turn and exit codes, weight, road signs with the
 * distance they apply over, its junction count, link slot and the waypoint it reaches.
 * Route.readFrom creates these, fills distance and estimatedTime afterwards, and may share one
 * signs array among several maneuvers through setSigns.
 */
package se.pridatra.lp.route;

import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.util.PlaceEntry2;

public class RouteManeuver extends RoutePoint {
	public String text = null;
	public byte turnType = 0;
	public short weight = 0;
	public short exit = 0;
	
	public String[] signs = null;
	public short signRange = 2000;
	
	public short sequence = 0;
	public int routeOffset = 0;
	
	public PlaceEntry2 waypoint = null;
	
	public int estimatedTime = 0;
	
	public int linkIndex = -1;
	
	RouteManeuver(int latitude, int longitude, String text, int turn, int weight, int exit,
		String[] signs, int segment, int count, int routeOffset, PlaceEntry2 waypoint)
	{
		super(latitude, longitude, segment);
		
		this.text = text;
		turnType = (byte)turn;
		// Weight 0 becomes 1 because Route divides leg distance by it.
		this.weight = (weight == 0 ? (short)1 : (short)weight);
		this.exit = (short)exit;
		this.signs = signs;
		sequence = (short)count;
		this.routeOffset = routeOffset;
		this.waypoint = waypoint;
		
		// Replace the "%J" placeholder with a capitalized string from the table
		int lastPlaceholder = text.indexOf("%J");
		if (lastPlaceholder > -1) {
			StringBuffer sb = new StringBuffer();
			String s = StringTable.strings[325];
			sb.append(text.substring(0, lastPlaceholder)).append(Character.toUpperCase(s.charAt(0)))
				.append(s.substring(1)).append(' ');
			lastPlaceholder += 2;
			
			this.text = sb.append(text.substring(lastPlaceholder)).toString();
		}
	}

	@Override
	public void release() {
		super.release();
		
		text = null;
		if (signs != null) {
			for (int i = 0; i < signs.length; i++) {
				signs[i] = null;
			}
			signs = null;
		}
	}
	
	public void setSigns(String[] signs, int range) {
		this.signs = signs;
		signRange = (short)range;
	}
}
