/*
 * Decodes one airspace outline from a binary stream in a fixed order: name and remarks strings,
 * four numeric attributes, a bounding box, a delta-encoded point list, an anchor point chosen by
 * index, and a style byte. The parsed fields stay public for callers, and formatAltitude turns the
 * stored altitude into a signed display string.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.Request;
import se.pridatra.lp.route.Route;

public class Airspace {

  public GeoBounds bounds;
  public GeoPoint anchor;
  public GeoPoint[] points;
  public String name = null;
  public String remarks = null;
  public int altitude = 0;
  public int radius = 0;
  public int priority = 0;
  public int limit = 0;
  public String label;
  public byte style;
  /** The route of a detour (kind 22) that passes around the outline, or null. */
  public Route route = null;

  /**
   * Reads fields strictly in stream order, so any change here must match the writer byte for byte;
   * a bad point count or anchor index aborts with IOException.
   */
  public Airspace(DataInputStream stream, StreamStringCodec codec) throws IOException {

    name = codec.readByteString(stream);
    remarks = codec.readShortString(stream);
    altitude = stream.readInt();
    radius =   stream.readShort();
    priority = stream.readInt();
    limit = stream.readInt();

    // Bounds arrive as integers in hundred-thousandths of a degree, e.g. 5912345 becomes 59.12345.
    float minLat = stream.readInt() / 100000.0f;
    float minLng = stream.readInt() / 100000.0f;
    float maxLat = stream.readInt() / 100000.0f;
    float maxLng = stream.readInt() / 100000.0f;
		bounds = new GeoBounds(minLat, minLng, maxLat, maxLng);

    // At least one point is required because the first point is read absolutely and the anchor
    // must index an existing point.
    int pointCount = stream.readShort();
    if (pointCount < 1) {
      throw new IOException("Invalid point count " + pointCount);
    }
    points = new GeoPoint[pointCount];
    int latAccum = stream.readInt();
		int lngAccum = stream.readInt();

    points[0] = new GeoPoint(latAccum, lngAccum);

    // Remaining points are stored as deltas from the previous one
    for (int i = 1; i < points.length; i++) {
      // Each delta is added to the running total, e.g. a first latitude of 5912345 followed by a
      // delta of -20 gives 5912325 for the second point.
      latAccum += Route.readVarInt(stream);
			lngAccum += Route.readVarInt(stream);
      points[i] = new GeoPoint(latAccum, lngAccum);
    }

    // The anchor is the same object as the chosen element of points.
    int anchorIndex = stream.readShort();
    if (anchorIndex < 0 || anchorIndex >= points.length) {
      throw new IOException("Invalid anchor index " + anchorIndex);
    }
    anchor = points[anchorIndex];
    style = stream.readByte();
    // Adds a fixed 43 to the shared byte counter, whatever the lengths of the strings and varints.
    Request.bytesRead += 43;
  }
  
  /**
   * Zero counts as positive: altitude 0 gives '+' followed by the formatted 0, and -1500 gives '-'
   * followed by the formatted 1500.
   */
  public String formatAltitude() {
    StringBuffer sb = new StringBuffer(2);
    if (altitude >= 0) {
      sb.append('+');
    } else {
      sb.append('-');
    }
    
    sb.append(AppUtil.formatDistanceUnit(Math.abs(altitude), false));
    
    return sb.toString();
  }
}
