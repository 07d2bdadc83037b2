package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

/**
* A simplified representation of the route geometry. It consists of:
* - a set of coordinates, describing the nodes in the route/map
* - a set of paths, describing line segments between nodes in the route.
*/
public class RouteGeometry {
	public float[] coordinates;
	public float[][] paths;
	
	/**
	* Reads the delta-encoded route geometry from the stream and expands it.
	*
	* @param longitude The start value of the first coordinate component
	* @param latitude The start value of the second coordinate component
	* @param count The number of delta points in the stream
	* @param in The stream to read
	*/
	RouteGeometry(int longitude, int latitude, int count, DataInputStream in) throws IOException {
		// The first component of each pair starts from the longitude argument, matching the order
		// documented above.
		int latitude1 = longitude;
		int longitude1 = latitude;
		
		if (count < 0) {
			throw new IOException("Invalid coordinate count");
		}
		
		coordinates = new float[count * 2];
		
		// Read the coordinate list
		int index = 0;
		while (count-- > 0) {
			latitude1 += Route.readVarInt(in);
			longitude1 += Route.readVarInt(in);
			// Example: an accumulated 5912345 is stored as 59.12345.
			coordinates[index++] = latitude1 / 100000.0f;
			coordinates[index++] = longitude1 / 100000.0f;
		}
		
		// Read the paths
		count = in.read();
		if (count < 0) {
			throw new IOException("Invalid path count");
		}
		paths = new float[count][];
		
		for (int pathIndex = 0; pathIndex < count; pathIndex++) {
			int n = in.read();
			if (n < 0) {
				throw new IOException("Invalid path length");
			}
			float[] path = new float[n * 2];
			paths[pathIndex] = path;
			
			int p = 0;
			while (n-- > 0) {
				// A single unsigned byte, so a path can only refer to the first 256 coordinates.
				int coordOffset = in.read() * 2;
				if (coordOffset < 0 || coordOffset + 1 >= coordinates.length) {
					throw new IOException("Invalid coordinate index");
				}
				// Paths hold copies of the coordinate values, not references into the coordinates
				// array.
				path[p++] = coordinates[coordOffset];
				path[p++] = coordinates[coordOffset + 1];
			}
		}
	}	
}
