package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import navserver.NavServer;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.GeoPoint;

/** Job 4: the map around me, from the main menu: tiles from the server, zoom, pan, centre, a tap on a place. */
public class MapTest {

	/** City Museum in places.txt; the GPS stands a little north-west of it. */
	static final GeoPoint MUSEUM = new GeoPoint(-33.9260f, 18.4200f);
	static final GeoPoint FIX = new GeoPoint(-33.9255f, 18.4195f);

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startAt(FIX.lat + " " + FIX.lon);
	}

	@Test
	public void mapAroundMe() throws Exception {
		MidletRunner.command(3);
		MidletRunner.waitForScreen(3);
		final TiledMapFrame map = (TiledMapFrame) Lightpilot.getScreen(3);

		// Opens at the fix; the tiles asked for are around it and get drawn: the museum's dot is where the map puts it.
		NavServer.Received tiles = waitForRequest(32, 0);
		int[] centre = (int[]) tiles.params.get("center");
		assertEquals(FIX.getLatMicro(), centre[0], 5);
		assertEquals(FIX.getLonMicro(), centre[1], 5);
		final float scale = map.getScale();
		final ClipState museum = project(map, MUSEUM);
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return isRed(shot(), museum.x, museum.y + map.contentTop);
			}
		}, 10000);

		// '1' zooms out (half the scale) through the zoom slider, '3' zooms back in; each scale brings its tiles.
		MidletRunner.type("1");
		assertTrue(MidletRunner.dialog() instanceof MapZoomScreen);
		waitForScale(map, scale / 2);
		assertEquals(scale / 2, ((Float) waitForRequest(32, 1).params.get("scale")).floatValue(), 0.01f);
		MidletRunner.type("3");
		waitForScale(map, scale);

		// The right key pans east: my position moves left of the centre; '0' centres on it again.
		for (int i = 0; i < 4; i++) {
			MidletRunner.key(-4);
		}
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return project(map, FIX).x < map.viewWidth / 2 - 5;
			}
		}, 5000);
		MidletRunner.type("0");
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ClipState me = project(map, FIX);
				return Math.abs(me.x - map.viewWidth / 2) <= 1 && Math.abs(me.y - map.viewHeight / 2) <= 1;
			}
		}, 5000);

		// '0' also opened the pop-up of my position: a tap elsewhere closes it. A tap on the museum's dot opens its
		// pop-up, which asks the server what is there and names it.
		assertTrue(MidletRunner.dialog() instanceof RoutePopup);
		ClipState at = project(map, MUSEUM);
		MidletRunner.tap(at.x, at.y + map.contentTop);
		assertEquals(null, MidletRunner.dialog());
		int before = NavServer.received().size();
		MidletRunner.tap(at.x, at.y + map.contentTop);
		assertTrue(MidletRunner.dialog() instanceof RoutePopup);
		int[] asked = (int[]) waitForRequest(6, before).params.get("position");
		assertEquals(MUSEUM.getLatMicro(), asked[0], 10);
		assertEquals(MUSEUM.getLonMicro(), asked[1], 10);
		final java.lang.reflect.Field items = RoutePopup.class.getDeclaredField("items");
		items.setAccessible(true);
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Vector shown = (Vector) items.get(MidletRunner.dialog());
				return shown.elementAt(0).toString().startsWith("Adderley Street");
			}
		}, 10000);
	}

	static ClipState project(TiledMapFrame map, GeoPoint p) {
		ClipState c = new ClipState();
		map.computeViewRect(p, c);
		return c;
	}

	static void waitForScale(final TiledMapFrame map, final float scale) throws Exception {
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MidletRunner.dialog() == null && Math.abs(map.getScale() - scale) < 0.01f;
			}
		}, 10000);
	}

	/** The first request of this kind from index from on. */
	static NavServer.Received waitForRequest(final int kind, final int from) throws Exception {
		final NavServer.Received[] found = new NavServer.Received[1];
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				java.util.List<NavServer.Received> all = NavServer.received();
				for (int i = from; i < all.size() && found[0] == null; i++) {
					if (all.get(i).kind == kind) {
						found[0] = all.get(i);
					}
				}
				return found[0] != null;
			}
		}, 10000);
		assertNotNull(found[0]);
		return found[0];
	}

	/** The canvas as the user sees it. */
	static int[] shot() {
		final Image img = Image.createImage(240, 320);
		MidletRunner.onEventThread(new Runnable() {
			public void run() {
				try {
					java.lang.reflect.Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", Graphics.class);
					paint.setAccessible(true);
					paint.invoke(MidletRunner.canvas(), img.getGraphics());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** A red dot (the server draws places so) within a pixel of (x, y). */
	static boolean isRed(int[] rgb, int x, int y) {
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				int c = rgb[(y + dy) * 240 + x + dx];
				if ((c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 60 && (c & 0xff) < 60) {
					return true;
				}
			}
		}
		return false;
	}
}
