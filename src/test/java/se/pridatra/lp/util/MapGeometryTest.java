package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.lp.gui.TiledMapFrame;

/** The rules the raster map rests on: Mercator rows, its series maths, fitting bounds, clipping. */
public class MapGeometryTest {

	/** MapTile's own ln/exp series place every overlay on a tile; they must match the real functions. */
	@Test
	public void seriesMathsMatchesTheRealFunctions() {
		double[] xs = {0.01, 0.3, 0.5, 1, 1.7, 2, 9.5, 1234};
		for (double x : xs) {
			assertEquals("ln " + x, Math.log(x), MapTile.ln(x), 1e-9);
		}
		assertTrue(Double.isNaN(MapTile.ln(0)));
		for (double d : new double[] {-3, -0.2, 0, 0.6, 2.5}) {
			assertEquals("exp " + d, Math.exp(d), MapTile.exp(d), 1e-9 * Math.exp(d));
		}
		assertEquals(100f, TiledMapFrame.pow(10f, 2f), 1e-4);
		assertEquals(0.125f, TiledMapFrame.pow(2f, -3f), 1e-6);
		assertEquals(3f, TiledMapFrame.pow(9f, 0.5f), 1e-3);
	}

	/** Map rows grow northwards, symmetric about the equator, and reach ~139.6 degrees at 80. */
	@Test
	public void mercatorRows() {
		assertEquals(0, MapTile.projectY(0f, 1000f));
		assertEquals(139, MapTile.projectY(80f, 1f));
		int south = MapTile.projectY(-33.92f, 1000f);
		assertEquals(-MapTile.projectY(33.92f, 1000f), south);
		double expected = Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(-33.92) / 2))) * 1000;
		assertEquals(expected, south, 1.0);
	}

	/** The scale that fits bounds into the view: the tighter of both axes, latitude widened by 1/cos. */
	@Test
	public void fitScale() {
		GeoBounds b = new GeoBounds(60f, 10f, 61f, 11f);
		// 320 px over 1 degree of latitude at cos 60 = 0.5 gives 160 px a degree of longitude; 240 wide gives 240.
		assertEquals(160f / 1.2f, b.fitScale(240, 320, 1.2f, 22700f), 0.01f);
		assertEquals(100f, b.fitScale(240, 320, 1.2f, 100f), 0f);
		GeoBounds point = new GeoBounds();
		point.includePoint(new GeoPoint(0f, 18f));
		assertEquals(22700f, point.fitScale(240, 320, 1.2f, 22700f), 0f);
		assertTrue(b.contains(new GeoPoint(61f, 10f)));
		assertFalse(b.contains(new GeoPoint(61.01f, 10f)));
		assertTrue(b.intersects(new GeoBounds(61f, 11f, 62f, 12f)));
		assertFalse(b.intersects(new GeoBounds(61.5f, 10f, 62f, 12f)));
	}

	/** Clip bits: 8 left, 4 right, 2 above, 1 below; a border widens the visible range. */
	@Test
	public void clipping() {
		ClipState c = new ClipState();
		c.setX(-1, 240);
		c.setY(320, 320);
		assertEquals(9, c.flags);
		assertFalse(c.isVisible());
		c.reset();
		c.setX(239, 240);
		c.setY(0, 320);
		assertTrue(c.isVisible());
		c.reset();
		c.setX(-22, 256, 22);
		c.setY(277, 256, 22);
		assertTrue(c.isVisible());
		c.setX(278, 256, 22);
		assertEquals(4, c.flags);
	}
}
