package se.pridatra.lp.route;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.StreamStringCodec;

/** Writes a route answer (kind 5) in the layout Route.readFrom reads, for the tests of the rules built on it. */
public class RouteBytes {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	public RouteBytes(String title, int links, int junctions, int stops, int nodes) throws IOException {
		out.writeByte(0);
		StreamStringCodec.writeByteString(out, title);
		StreamStringCodec.writeShortString(out, null);
		out.writeByte(links);
		out.writeShort(junctions);
		out.writeShort(stops);
		out.writeInt(nodes);
	}

	/** A stop (its junction tail unless type 52: side, exit, lanes, flags, no outlines) and the point deltas after it. */
	public RouteBytes stop(int lat, int lon, String street, int kmh, int type, String sign, int waypoint, int side, int flags,
			int... deltas) throws IOException {
		out.writeInt(lat);
		out.writeInt(lon);
		StreamStringCodec.writeByteString(out, street);
		out.writeByte(0);
		out.writeByte(kmh / 2);
		out.writeByte(0);
		out.writeByte(type);
		StreamStringCodec.writeByteString(out, sign);
		StreamStringCodec.writeByteString(out, null);
		out.writeByte(waypoint);
		if (type != 52) {
			out.writeByte(side);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(flags);
			out.writeByte(0);
		}
		out.writeShort(deltas.length / 2);
		for (int d : deltas) {
			varInt(out, d);
		}
		return this;
	}

	/** The server's variable-length int: one byte for -64..63, else two. */
	private static void varInt(DataOutputStream out, int v) throws IOException {
		if (v >= -64 && v <= 63) {
			out.writeByte(v << 1);
		} else {
			out.writeByte(((v >> 8) << 1) | 1);
			out.writeByte(v & 0xFF);
		}
	}

	/** The trailer, then the route read from it. */
	public Route read(Vector waypoints, int type) throws IOException {
		for (int i = 0; i < 4; i++) {
			out.writeInt(0);
		}
		out.writeBoolean(true);
		Route route = new Route(waypoints, type, 0, null, false, null, null);
		route.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StreamStringCodec(true));
		return route;
	}
}
