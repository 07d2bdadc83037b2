package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.requests;
import static se.pridatra.lightpilot.MidletRunner.waitForRequest;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.GeoPoint;

/** The map around me, from the main menu: tiles from the server, zoom, pan, centre, a tap on a place. */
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
		int[] centre = (int[]) waitForRequest(32, 0).params.get("center");
		assertEquals(FIX.getLatMicro(), centre[0], 5);
		assertEquals(FIX.getLonMicro(), centre[1], 5);
		final float scale = map.getScale();
		final ClipState museum = project(map, MUSEUM);
		MidletRunner.waitFor(() -> isRed(shot(), museum.x, museum.y + map.contentTop));

		// '1' zooms out (half the scale) through the zoom slider, '3' zooms back in; each scale brings its tiles.
		int tiles = requests(32).size();
		MidletRunner.type("1");
		assertTrue(MidletRunner.dialog() instanceof MapZoomScreen);
		waitForScale(map, scale / 2);
		assertEquals(scale / 2, ((Float) waitForRequest(32, tiles).params.get("scale")).floatValue(), 0.01f);
		MidletRunner.type("3");
		waitForScale(map, scale);

		// The right key pans east: my position moves left of the centre; "Centre" ('0' in the map's menu) centres on
		// it again.
		for (int i = 0; i < 4; i++) {
			MidletRunner.key(-4);
		}
		MidletRunner.waitFor(() -> project(map, FIX).x < map.viewWidth / 2 - 5);
		MidletRunner.command(66); // the soft key "Menu"
		assertTrue(MidletRunner.dialog() instanceof FormScreen);
		MidletRunner.type("0");
		MidletRunner.waitFor(() -> {
			ClipState me = project(map, FIX);
			return Math.abs(me.x - map.viewWidth / 2) <= 1 && Math.abs(me.y - map.viewHeight / 2) <= 1;
		});

		// Centring also opened the pop-up of my position: a tap elsewhere closes it. A tap on the museum's dot opens
		// its pop-up, which asks the server what is there and names it.
		assertTrue(MidletRunner.dialog() instanceof RoutePopup);
		ClipState at = project(map, MUSEUM);
		MidletRunner.tap(at.x, at.y + map.contentTop);
		assertEquals(null, MidletRunner.dialog());
		int asked = requests(6).size();
		MidletRunner.tap(at.x, at.y + map.contentTop);
		assertTrue(MidletRunner.dialog() instanceof RoutePopup);
		int[] position = (int[]) waitForRequest(6, asked).params.get("position");
		assertEquals(MUSEUM.getLatMicro(), position[0], 10);
		assertEquals(MUSEUM.getLonMicro(), position[1], 10);
		final java.lang.reflect.Field items = RoutePopup.class.getDeclaredField("items");
		items.setAccessible(true);
		MidletRunner.waitFor(() -> ((Vector) items.get(MidletRunner.dialog())).elementAt(0).toString()
				.startsWith("Adderley Street"));

		// '1' opens the zoom slider a step out; a tap on the top end of its track goes to its last step, the largest
		// whole number of steps up that the map has.
		float top = map.getScale();
		while (top * 2 <= MapScreen.maxDistance) {
			top *= 2;
		}
		MidletRunner.type("1");
		MapZoomScreen slider = (MapZoomScreen) MidletRunner.dialog();
		MidletRunner.tap(slider.originX + slider.width - 20, slider.originY + slider.height - 7);
		waitForScale(map, top);
	}

	static ClipState project(TiledMapFrame map, GeoPoint p) {
		ClipState c = new ClipState();
		map.computeViewRect(p, c);
		return c;
	}

	static void waitForScale(final TiledMapFrame map, final float scale) throws Exception {
		MidletRunner.waitFor(() -> MidletRunner.dialog() == null && Math.abs(map.getScale() - scale) < 0.01f);
	}

	/** The canvas as the user sees it. */
	static int[] shot() {
		final Image img = Image.createImage(240, 320);
		MidletRunner.onEventThread(() -> {
			try {
				java.lang.reflect.Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", Graphics.class);
				paint.setAccessible(true);
				paint.invoke(MidletRunner.canvas(), img.getGraphics());
			} catch (Exception e) {
				throw new RuntimeException(e);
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
