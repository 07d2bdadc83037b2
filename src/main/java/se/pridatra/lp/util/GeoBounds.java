/*
 * A latitude/longitude rectangle in float degrees, with X as latitude and Y as longitude, that
 * grows through include calls and answers containment, intersection and zoom-fit questions. A
 * default instance starts inverted, with max very low and min very high, so the first included
 * point sets all four edges. Until then, contains and intersects give false for ordinary
 * coordinates.
 */
package se.pridatra.lp.util;

public final class GeoBounds
{
public float maxX = -2.1474836E9f, minX = 2.1474836E9f; //latitude
public float maxY = -2.1474836E9f, minY = 2.1474836E9f; //longitude

public GeoBounds() {}

public GeoBounds(float minX, float minY, float maxX, float maxY)
{
this.minX = minX;
this.minY = minY;
this.maxX = maxX;
this.maxY = maxY;
}

/**Creates bounds from coordinates given in units of 1/100000 degree.*/
public GeoBounds(int minLatE6, int minLonE6, int maxLatE6, int maxLonE6)
{
// 5912345 becomes 59.12345 degrees.
minX = minLatE6 / 100000f;
minY = minLonE6 / 100000f;
maxX = maxLatE6 / 100000f;
maxY = maxLonE6 / 100000f;
}

/**Returns a scale that fits this inside a rectangle of given width and height.*/
public float fitScale(int width, int height, float level, float maxZoom)
{
float mid = (maxX + minX) / 2;
// The latitude span fills the height, scaled by the cosine of the middle latitude, and spans are
// floored at 0.001 so a single point divides safely. Height 100, width 200, latitude span 1 and
// longitude span 2 at latitude 60 give a = 50 and b = 100, so 50 / level, capped at maxZoom.
float a = (height / Math.max(0.001f, maxX-minX)) * AppUtil.cosDegAbs(mid);
float b = width / Math.max(0.001f, maxY-minY);
float fit = Math.min(a, b) / level;
return Math.min(fit, maxZoom);
}

public GeoPoint getCenter()
{
return new GeoPoint((maxX+minX)/2, (maxY+minY)/2);
}

public void include(float px, float py)
{
if (px > maxX) maxX = px;
if (px < minX) minX = px;
if (py > maxY) maxY = py;
if (py < minY) minY = py;
}

/**Expands this by the given distance in meters on every side.*/
public void expandByMeters(int r)
{
float deg = (maxX+minX)/2;
// Uses 111120 meters per degree of latitude: r = 1112 gives about 0.01 degrees, and at latitude 60
// the longitude margin doubles to about 0.02.
float delta1 = r / 111120f;
float delta2 = delta1 / AppUtil.cosDegAbs(deg);
minX -= delta1;
maxX += delta1;
minY -= delta2;
maxY += delta2;
}

public void includeBounds(GeoBounds o)
{
include(o.minX, o.minY);
include(o.maxX, o.maxY);
}

public boolean contains(GeoPoint a)
{
return a.lat <= maxX &&
a.lat >= minX &&
a.lon <= maxY &&
a.lon >= minY;
}

public void includePoint(GeoPoint a)
{
include(a.lat, a.lon);
}

public boolean containsBounds(GeoBounds x)
{
return x.maxX <= maxX &&
x.minX >= minX &&
x.maxY <= maxY &&
x.minY >= minY;
}

public boolean intersects(GeoBounds o)
{
return !(o.maxY < minY ||
o.minY > maxY ||
o.maxX < minX ||
o.minX > maxX);
}
}
