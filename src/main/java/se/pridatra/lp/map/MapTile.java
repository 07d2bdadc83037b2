/*
 * Holds one map tile. The constructor keeps only the bounds and the raw payload from the stream,
 * and parse decodes that payload later into RouteLine and MapCallout objects. Points are stored as
 * fixed-point offsets, scaled by 100000, from the bounds' minimum corner. Because parse clears the
 * payload, it decodes a tile at most once. release drops both payload and objects, so a later
 * parse does nothing.
 */
package se.pridatra.lp.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.StreamStringCodec;

public class MapTile {
	public Object[] objects = null;
	public short count = 0;
	public GeoBounds bounds = null;

	private byte[] data = null;

	public void release() {
		data = null;
		bounds = null;
		if (objects != null) {
			// Only RouteLine entries have their points cleared; the whole array is then dropped.
			for (int i = 0; i < objects.length; i++) {
				Object m = objects[i];
				if (m != null && m instanceof RouteLine) {
					((RouteLine) m).clearPoints();
					objects[i] = null;
				}
			}
			objects = null;
		}
	}

	public MapTile(DataInputStream input) throws IOException {
		int sx = input.readInt();
		int sy = input.readInt();
		int nx = input.readInt();
		int ny = input.readInt();
		bounds = new GeoBounds(sx, sy, nx, ny);

		int dataSize = readCount(input);
		// A negative length from the count prefix is rejected before any allocation.
		if (dataSize < 0) {
			throw new IOException("Invalid tile size: " + dataSize);
		}
		data = readBytes(input, dataSize);
		Request.bytesRead += dataSize + 18;
	}

	// Reads exactly size bytes, growing the buffer only as data arrives.
	private static byte[] readBytes(DataInputStream input, int size) throws IOException {
		// Reads use chunks of at most 8192 bytes; a size of 0 skips the loop and returns an empty
		// array, and a stream ending early throws EOFException.
		int chunk = Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			int n = input.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private int readCount(DataInputStream input) throws IOException {
		int n = input.readShort();
		// A short of -1 escapes to a full int, for lengths such as 70000 that do not fit in a
		// short.
		if (n == -1) {
			n = input.readInt();
		}
		return n;
	}

	// Low bit set: value spans this byte and the next; otherwise the value is the byte shifted right.
	private int readDelta(DataInputStream deltas) throws IOException {
		int p = deltas.readByte();
		if ((p & 0x1) == 0x1) {
			// Example: byte 0x0A gives 5, while bytes 0x03 then 0x10 give (2 << 7) | 16 = 272.
			return ((p & ~1) << 7) | deltas.read();
		} else {
			return (p >> 1);
		}
	}

	public void parse() {
		if (data == null)
			return;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new ByteArrayInputStream(data));
			// The payload is cleared before decoding, so a failed decode is never retried.
			data = null;

			count = in.readShort();
			objects = new Object[count];
			int sx, sy;
			sx = (int) (bounds.minX * 100000);
			sy = (int) (bounds.minY * 100000);
			StreamStringCodec codec = null;
			for (int i = 0; i < count; i++) {
				int etype = in.readByte();
				if (etype == 1 || etype == 2) {
					byte style = in.readByte();
					// Each line has a style byte and a point count, then a first point as offsets
					// from the origin and later points as deltas from the previous one. Example:
					// with origin 1800000 and a first offset of 100, px becomes 1800100, which is
					// stored as 18.001.
					int pointCount = readDelta(in);
					float[] fdata = new float[pointCount * 2];

					int px, py;
					px = sx + in.readShort();
					py = sy + in.readShort();
					fdata[0] = ((float) px) / 100000.0f;
					fdata[1] = ((float) py) / 100000.0f;
					int ptc = 2;

					for (int k = 1; k < pointCount; k++) {
						px += readDelta(in);
						py += readDelta(in);
						fdata[ptc++] = ((float) px) / 100000.0f;
						fdata[ptc++] = ((float) py) / 100000.0f;
					}

					objects[i] = new RouteLine(fdata, style,
							etype == 2);
					// Only type 1 lines compute outlines; type 2 is passed to RouteLine as a flag.
					if (etype == 1) {
						((RouteLine) objects[i]).computeOutlines();
					}
				} else if (etype == 3) {
					// The string codec is created once per parse and only when a callout appears;
					// objects of unknown type leave their slot null.
					if (codec == null) {
						codec = new StreamStringCodec(false);
					}
					int mx = sx + in.readShort();
					int my = sy + in.readShort();
					byte align = in.readByte();
					String text = codec.readByteString(in);
					objects[i] = new MapCallout(mx, my, align, text);
				}
			}
		} catch (Exception e) {
			// On any decoding error the tile becomes empty, and objects decoded before the error
			// are dropped.
			objects = new Object[0];
			count = 0;
			Lightpilot.logError("hatch", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e2) {
				Lightpilot.logError("hatch2", e2);
			}
		}
		data = null;
	}
}
