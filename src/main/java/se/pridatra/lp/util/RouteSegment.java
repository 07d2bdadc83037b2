/*
 * Plain data holder for a run of geographic points with a start and end index.
 */
package se.pridatra.lp.util;

public class RouteSegment
{
public int startIndex = 0;
public int endIndex = 0;
public GeoPoint[] points = null;
}
