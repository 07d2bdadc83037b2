/*
 * Wraps one decoded map tile image and paints overlays onto it in a Mercator projection scaled by
 * scale. The constructor derives the tile's pixel center from its tile indices and its geographic
 * bounds from its corners. projectPoint maps points into tile pixels using the series helper ln,
 * and exp serves the inverse. renderOverlays compares hash keys of its inputs with those stored at
 * the last draw and, on any change, restores the original image and redraws every layer in a fixed
 * order onto a mutable copy; score ranks tiles by lastUsed.
 */
package se.pridatra.lp.util;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.gui.DestinationStore;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteManeuver;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteRenderer;

/**
* A map tile image with route, traffic and place rendering drawn on top. */
 
public class MapTile implements Scorer {
	
	private int width = 0;
	private int height = 0;

  // For ranking
	public int lastUsed = 0;

  // Geodetic coordinates for center
  private int centerLat = 0;
	private int centerLon = 0;

  // Tile indices
	public int tileX = 0;
	public int tileY = 0;

  // X and Y coordinates of center point in pixels
  public int centerX = 0;
  public int centerY = 0;

  // Geographic bounds of this tile
  private GeoBounds bounds = null;

  // A value that represent current rendering state, lets us determine which updates we need
	private int routeKey = 0;
	private int airspaceKey = 0;
	private int marksKey = 0;
	private int labelsKey = 0;
  private int landmarksKey = 0;
  private int tracksKey = 0;

	public Image image = null;
	private Graphics graphics = null;

	public float scale = 0;
  public boolean grayscale = false;
  /**
   * Kept so the unmodified tile can be restored before a redraw.
   */
  private byte[] imageData = null;
	
  /**
   * The two buffers are swapped after each point, so spareBuffer holds the previous projected
   * point when a line segment is drawn.
   */
  private ClipState pointBuffer = new ClipState();
	private ClipState spareBuffer = new ClipState();

  public MapTile(int lat, int lng, int tx, int ty, float scale, boolean grayscale, byte[] imageData) {

		this.centerLat = lat;
		this.centerLon = lng;
		this.tileX = tx;
		this.tileY = ty;
		this.scale = scale;
    this.grayscale = grayscale;

    // Any decoding failure, including a null array, becomes IllegalArgumentException, and
    // imageData is stored only once decoding has succeeded.
    try {
      image = Image.createImage(imageData, 0, imageData.length);
      this.imageData = imageData; // Only save if valid
    } catch (Exception e) {
      throw new IllegalArgumentException("Illegal map image:" + e.toString());
    }

    width = image.getWidth();
		height = image.getHeight();
    // World pixel coordinates of the tile center, e.g. tileX 3 with a 256-pixel width gives 3 *
    // 256 + 128 = 896.
    centerX = tileX * width + width / 2;
		centerY = tileY * height + height / 2;

    bounds = new GeoBounds();

    // The bounds span the geographic points of the top-left and bottom-right pixel corners.
    bounds.includePoint(pixelToGeo(0, 0));
		bounds.includePoint(pixelToGeo(width, height));

  }

  /** Series approximation of the exponential function. */
  public static double exp(double d) {
		if (d == 0.0) {
			return 1.0;
    }

		final boolean neg = (d < 0.0);
		if (neg) {
			d = -d;
    }
		double term = d / 1;
		double result = 1.0;
		for (long n = 2 ; n < 50 ; n++) {
      result += term;
			term = term * d / n;
		}

		if (neg) {
			result = 1.0 / result;
    }
		return result;
  }

  /**
   * Mercator y is ln((1 + sin φ) / cos φ), converted to degrees, multiplied by scale and
   * truncated; latitude 0 gives ln(1) = 0.
   */
  public static int projectY(float latitude, float scale) {
		final double lat = Math.toRadians(latitude);
    return (int)(Math.toDegrees(ln((1 + Math.sin(lat)) / Math.cos(lat))) * scale);
  }

	/** Converts from one dimensional canvas coordinates to two-dimensional geodetic coordinates. */
  private GeoPoint pixelToGeo(int x, int y) {
		// Shifts the tile pixel to world pixels, flipping y because canvas y grows downward while
		// projected y grows north. Longitude is x / scale, and latitude inverts projectY as
		// 2·atan(exp(y in radians / scale)) − π/2, so the center pixel maps back to world
		// (centerX, centerY).
		x = centerX + x - width / 2;
		y = centerY - y + height / 2;

		final float lng = x / scale;
		final float lat = (float)Math.toDegrees(2 * AppUtil.arcTan((float)exp(Math.toRadians(y) / scale)) - 0.5 * Math.PI);

    return new GeoPoint(lat, lng);
  }

  /**
   * Labels without a location are skipped, and only points that projectPoint marks visible are
   * painted.
   */
  private void drawLabels(DestinationStore labels) {

    for (int i=0; i < labels.size(); i++) {
			PlaceEntry2 mark = labels.itemAt(i);
      GeoPoint p = mark.location;
			if (p != null) {
				projectPoint(p, pointBuffer);
				if (pointBuffer.isVisible()) {
          mark.paint(getGraphics(), pointBuffer.x, pointBuffer.y, 3);
        }
			}
		}
  }

	/**
	 * Junctions are drawn from the last down to index 1, skipping index 0 and any junction with a
	 * waypoint. Maneuvers follow in reverse, so those of lower waypoint indices end up on top; the
	 * drawManeuver flags are false for the last waypoint and true for waypoints before the route
	 * offset.
	 */
	private void drawRoute(Route route) {

    // Draw junction curve
		for (int i = route.getJunctionCount() - 1; i > 0; i--) {
			RouteManeuver mp = route.getJunction(i);
      if (mp.waypoint == null) {
        projectPoint(mp, pointBuffer);
        RouteRenderer.drawJunction(getGraphics(), pointBuffer);
      }
		}

    // Draw maneuvers on top of junction curve
		final int size = route.getWaypoints().size();
		for (int i = size - 1; i >= 0; i--) {
      projectPoint(route.getLinkManeuver(i), pointBuffer);
			RouteRenderer.drawManeuver(getGraphics(), pointBuffer, i != (size - 1), i < route.getOffset(), i);
		}
  }

  private void drawPath(Route route, int routeColor, Airspace airspace, int airspaceColor) {

		// Draw route line
		int x1 = 0;
		// Copies the tile bounds so the 1000 m expansion does not widen the tile's own bounds;
		// points slightly outside the tile can still join segments that cross its edge.
		GeoBounds canvas = new GeoBounds();
		canvas.maxX = bounds.maxX;
		canvas.minX = bounds.minX;
		canvas.maxY = bounds.maxY;
		canvas.minY = bounds.minY;
    canvas.expandByMeters(1000);
		// x1 counts consecutive nodes inside the expanded canvas, and a segment is drawn only when
		// both ends lie inside; for nodes A in, B out, C in, D in, only C to D is drawn.
		for (int i = 0; i < route.getNodeCount(); i++) {

			RoutePoint tp = route.getNode(i);
			if (!canvas.contains(tp)) {
				x1 = 0;
				continue;
			}

      x1++;

			projectPoint(tp, pointBuffer);
			
			// Draw line segments
			if (pointBuffer.isVisibleWith(spareBuffer)) {
				if (x1 > 1) {
					final Graphics g = getGraphics();
					g.setColor(routeColor);
          AppUtil.drawThickLine(g, pointBuffer.x, pointBuffer.y, spareBuffer.x, spareBuffer.y);
				}
			}
			ClipState t = pointBuffer;
			pointBuffer = spareBuffer;
			spareBuffer = t;

    }

		// Draw airspace line
    if (airspace != null) {
      GeoPoint[] points = airspace.points;
      x1 = 0;
      for (GeoPoint tp : points) {
				if (!canvas.contains(tp)) {
					x1 = 0;
					continue;
				}

				x1++;
				projectPoint(tp, pointBuffer);
				// Draw line segments
				if (pointBuffer.isVisibleWith(spareBuffer)) {
					if (x1 > 1) {
						final Graphics g = getGraphics();
						g.setColor(airspaceColor);
            AppUtil.drawThickLine(g, pointBuffer.x, pointBuffer.y, spareBuffer.x, spareBuffer.y);
					}
				}
				ClipState t = pointBuffer;
				pointBuffer = spareBuffer;
				spareBuffer = t;
			}
    }
  }

	/**
	 * When ignored is true, only highlighted messages are drawn. Expired messages, non-vehicle
	 * types and messages whose bounds miss the tile are skipped, and each segment's points are
	 * joined pairwise with no visibility test.
	 */
	private void drawTracks(TrackSet trks, boolean ignored) {

    int drawn = 0;
    for (int m = 0; m < trks.size(); m++) {
			TrafficMessage mess = trks.get(m);

      // Only draw highlighted ones if required
      if (ignored && !mess.highlighted) {
        continue;
      }

			if (mess.isExpired() || !mess.isVehicleType()) {
        continue;
      }

			if (!bounds.intersects(mess.getBounds())) {
        continue;
      }

      drawn++;

      for (int s = 0; s < mess.segments.length; s++) {
      RouteSegment segment = mess.segments[s];
        GeoPoint[] points = segment.points;
        getGraphics().setColor(segment.startIndex);
        for (int i = 0; i < points.length - 1; i++) {
          projectPoint(points[i], pointBuffer);
          projectPoint(points[i + 1], spareBuffer);
          AppUtil.drawThickLine(getGraphics(), pointBuffer.x, pointBuffer.y, spareBuffer.x, spareBuffer.y);
        }
      }
    }
  }

  /**
   * Covers the messages drawTracks skips, the non-vehicle types, painting a symbol at each point,
   * or only at the first point when current is true.
   */
  private void drawSymbols(TrackSet messages, boolean onlyHighlighted, boolean current) {

    for (int m = 0; m < messages.size(); m++) {
			TrafficMessage mess = messages.get(m);
      if (onlyHighlighted && !mess.highlighted) {
        continue;
      }

			if (mess.isExpired() || mess.isVehicleType()) {
        continue;
      }

      GeoPoint[] points = mess.points;
      int len = current ? 1 : points.length;

			for (int i = 0; i < len; i++) {
        projectPoint(points[i], pointBuffer);
				if (pointBuffer.isVisible()) {
					mess.paint(getGraphics(), pointBuffer.x, pointBuffer.y, 3);
        }
      }

    }
 }

  /**
   * The Hashtable, keyed through GeoPoint's equals and hashCode, counts marks per location. Only
   * the first mark at a location is painted, with drawOverlay when twoOnly is set and drawAt
   * otherwise; later marks there only raise the count.
   */
  private void drawMarks(se.pridatra.lp.util.Route marks, boolean twoOnly) {

    Hashtable drawn = new Hashtable();
		for (int i = 0; i < marks.getCount(); i++) {

			PlaceEntry2 mark = marks.getItem(i);
			GeoPoint tp = mark.location;
			if (tp != null) {
				projectPoint(tp, pointBuffer);
				if (pointBuffer.isVisible()) {

					// Count marks drawn at the same location
					Integer previous = (Integer)drawn.get(tp);
					int yOffset = pointBuffer.y + 8;
					if (previous == null) {
             if (twoOnly) {
              mark.drawOverlay(getGraphics(), pointBuffer);
             } else {
              mark.drawAt(getGraphics(), pointBuffer);
             }
             drawn.put(tp, new Integer(1));
					} else {
						final int offset = previous.intValue();
						yOffset += (Screen.smallFont.lineHeight - 1) * offset;
            drawn.remove(tp);
						drawn.put(tp, new Integer(offset + 1));
					}
				}
			}
		}

	}
	
  /**
   * Longitude is scaled linearly and latitude through projectY, then both are moved into
   * tile-local pixels with y flipped; setX and setY receive the tile extent and a fixed 22.
   */
  private void projectPoint(GeoPoint tp, ClipState result) {
		result.reset();

		final int lng = multiply(tp.lon, scale);
		final int lat = projectY(tp.lat, scale);
		
    result.setX(lng - centerX + width / 2, width, 22);
	  result.setY(centerY - lat + height / 2, height, 22);

  }

	/** Approximated natural logarithm function. */
	public static double ln(double x) {
		if (!(x > 0.0)) {
			return Double.NaN;
		} else if (x == 1.0) {
			return 0.0;
    }

		if (x > 1) {
      return -lnSeries(1.0 / x);
		} else {
      return lnSeries(x);
		}
  }

	/**
	 * The cast truncates toward zero, e.g. 2.7 * 1 gives 2 and -2.7 * 1 gives -2.
	 */
	public static int multiply(float a, float b) {
		return (int)(a * b);
	}

	/**
	 * Scales x by powers of two into (0.5, 1], sums ln(x) = 2·Σ z^k/k over odd k below 50 with z =
	 * (x − 1)/(x + 1), then subtracts n·ln 2. For 0.25, doubling stops at 2.0 with n = 3, and
	 * halving gives 1.0 with n = 2; the series is 0, so the result is -2·ln 2 ≈ -1.386.
	 */
	private static double lnSeries(double x) {
		if (!(x > 0.0)) {
			return Double.NaN;
		}

		int n = 0;
		while (x > 0.0 && x <= 1.0) {
			x *= 2;
			n++;
		}

		x /= 2;
		n--;
		final double z = (x - 1.0) / (x + 1.0);
		final double z2 = z * z;
		final double ln2 = -0.6931471805599453;// -ln(2)

		x = 0.0;
		double z2n1 = z;
		for (long i = 1 ; i < 50 ; i += 2) {
			x += z2n1 / i;
			z2n1 *= z2;
    }
		x *= 2;
		for (int i = 0 ; i < n ; i++) {
			x += ln2;
			}
		return x;
  }

  // Create image buffer if needed
	private Graphics getGraphics() {
		if (graphics == null) {
      if (imageData != null) {
        Image orig = image;
        image = Image.createImage(orig.getWidth(), orig.getHeight());
        graphics = image.getGraphics();
        graphics.drawImage(orig, 0, 0, 0);
      } else {
        graphics = image.getGraphics();
      }
		}
		return graphics;
	}

  /**
   * Positive when the other tile was used more recently, e.g. 10 against this tile's 4 gives 6;
   * best is not read.
   */
  @Override
  public int score(Object map2, int best) {
    return ((MapTile)map2).lastUsed - lastUsed;
  }

	public GeoPoint getCenter() {
		return new GeoPoint(centerLat, centerLon);
	}
	
  /** Updates graphics with current content based on what has changed. */
	public boolean renderOverlays(Route route, int routeColor, Airspace airspace, int airspaceColor,
    se.pridatra.lp.util.Route marks, DestinationStore labels, se.pridatra.lp.util.Route landmarks, TrackSet tracks, boolean tracksFlag) {

		// Synchronize state
		final int routeHash = route == null ? 0 : (route.hashCode() + (route.graph == null ? 0 : route.graph.hashCode()));
    final int airspaceHash = airspace == null ? 0 : airspace.hashCode();
    final int marksHash = marks == null ? 0 : marks.hashCode();
		final int labelsHash = labels == null ? 0 : labels.hashCode();
    final int landmarksHash = landmarks == null ? 0 : landmarks.hashCode();
    final int tracksHash = tracks == null ? 0 : tracks.hashCode();
    final int flags = tracksHash + (tracksFlag ? 1 : 0) + Settings.colorKey;

		// Test if something has changed since last time
		if (routeHash != routeKey || airspaceHash != airspaceKey || marksHash != marksKey || labelsHash != labelsKey
      || landmarksHash != landmarksKey || flags != tracksKey) {

			// An image already drawn on must be restored from the source bytes, because every
			// layer is redrawn from scratch.
			if (graphics != null) {

				// With no image data this map is not re-usable, and cannot be refreshed, or draw from cache
				if (imageData == null) {
					return false;
        }

				graphics = null;
        image = null;
        image = Image.createImage(imageData, 0, imageData.length); // Reset original image
      }

      // Render everything one layer at a time
      TrackSet graph = route == null ? null : route.graph;

      // Draw surrounding traffic if any
			if (tracks != null) {
				drawTracks(tracks, false);
      }

      // Draw other and selected traffic if any
			if (graph != null) {
				// With tracksFlag set, only highlighted messages of the route's set are drawn.
				drawTracks(graph, tracksFlag);
      }
			
      // Draw the path
			if (route != null) {
        drawPath(route, routeColor, airspace, airspaceColor);
      }
			
      routeKey = routeHash;
			airspaceKey = airspaceHash;

      // Draw mark overlays
      if (landmarks != null) {
        drawMarks(landmarks, true);
      }
			
      if (marks != null) {
        drawMarks(marks, true);
      }

      if (landmarks != null) {
        drawMarks(landmarks, false);
      }

      landmarksKey = landmarksHash;

      // Draw normal labels
      if (labels != null) {
        drawLabels(labels);
      }

      labelsKey = labelsHash;

      if (marks != null) {
        drawMarks(marks, false);
      }

      marksKey = marksHash;

      // Draw surrounding traffic if any
			if (tracks != null) {
				drawSymbols(tracks, false, false);
      }

			// Draw other and selected traffic if any
			if (graph != null) {
				drawSymbols(graph, tracksFlag, true);
      }

			tracksKey = flags;

      // Draw junctions and maneuvers
			if (route != null) {
        drawRoute(route);
      }

		}

		return true;

	}

  /**
   * Returns the width only; the height comes from getHeight.
   */
  public int getTileSize() {
		return width;
  }

	public int getHeight() {
		return height;
  }

	/**
	 * Releases the image, its graphics, bounds and source bytes for garbage collection.
	 */
	public void dispose() {
    image = null;
    graphics = null;
    bounds = null;
    imageData = null;
  }

}
