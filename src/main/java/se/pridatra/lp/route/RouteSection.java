/*
 * Decodes one route section: a weight stored in thousandths (2500 reads as 2.5), a type, flags, a
 * start point followed by delta-encoded points, an end point chosen by index from those points,
 * and a list of TrafficMessage entries. The point list must hold at least one entry and the end
 * index must fall inside it, or IOException is thrown.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.StreamStringCodec;
import se.pridatra.lp.util.TrafficMessage;

public class RouteSection {
	private int flags;
	private int routeType;
	private float weight;
	private GeoPoint[] points;
	private GeoPoint endPoint;
	
	private TrafficMessage[] sections;
	
	public RouteSection(DataInputStream in, StreamStringCodec stringReader, int strings) throws IOException {
		flags = 0;
		
		weight = in.readInt() / 1000.0f;
		routeType = in.readInt();
		flags = in.readInt();
		
		int pointCount = in.readShort();
		int gpsFlags = 0;
		
		int lon = in.readInt();
		int lat = in.readInt();
		
		Request.bytesRead += 22;
		
		if (pointCount <= 0) {
			throw new IOException("Invalid point count");
		}
		
		points = new GeoPoint[pointCount];
		points[0] = new GeoPoint(lon, lat);
		
		for (int point = 1; point < pointCount; point++) {
			lon += Route.readVarInt(in);
			lat += Route.readVarInt(in);
			
			points[point] = new GeoPoint(lon, lat);
		}
		
		// The value read here serves as an index into points and is range-checked first.
		gpsFlags = in.readShort();
		if (gpsFlags < 0 || gpsFlags >= pointCount) {
			throw new IOException("Invalid end point index");
		}
		endPoint = points[gpsFlags];
		
		Request.bytesRead += 2;
		
		// This flag and the strings argument are passed to every TrafficMessage.
		boolean address = in.readBoolean();
		
		int sectionCount = in.readShort();
		if (sectionCount < 0) {
			throw new IOException("Invalid section count");
		}
		
		Request.bytesRead += 3;
		
		sections = new TrafficMessage[sectionCount];
		
		for (int section = 0; section < sectionCount; section++) {
			sections[section] = new TrafficMessage(null, in, stringReader, strings, address, true);
		}
	}
}
