/*
 * Turns a route polyline of latitude/longitude pairs into filled polygons of constant width for
 * drawing on the map. strokePath walks a GeoPoint array and builds one polygon in a shared buffer:
 * a point pushed back before the start, an offset pair at each vertex, and an end cap with a tip.
 * A turn sharper than 100 degrees fills the polygon so far and strokes the rest by recursion.
 * buildOutline does the same over a flat float array without splitting, and computeOutlines
 * replaces points with such an outline. The low nibble of style sets width, sort order and icons;
 * the high nibble only affects marker ids.
 */
package se.pridatra.lp.map;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.m3d.Vehicle3dView;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Scorer;

/**
 * Helper class for handling route drawing
 *
 */
public final class RouteLine implements Scorer {
    /**
     * Interleaved lat/lon pairs; after computeOutlines it holds outline polygon vertices, not the
     * route itself.
     */
    public float[] points;
    public final int style;
    public final boolean closed;

    /**
     * Grown only when a path needs more room and shared by every strokePath call; a recursive call
     * reuses it only after the earlier polygon has been filled.
     */
    private static float[] sharedBuffer = null;
    public float[] leftOutline;

    public RouteLine(float[] points, int style, boolean closed){
        this.points = points;
        this.style = style;
        this.closed = closed;
    }

	// Scale radius by line style
	private float scaleByStyle(float f) {
		// Only the low nibble counts; for example, style 0x24 gives case 0x04, so the radius is
		// scaled by 0.4.
		switch(style&0xf){
			case 0x01: return f*1.0f;
			case 0x02: return f*1.0f;
			case 0x04: return f*0.4f;
			case 0x09: return f*0.7f;
			default: return f*0.5f;
		}
	}
	
	/**
	 * Wraps the difference once into [-180, 180]; for example, a=350 and b=10 give 340, which
	 * becomes -20.
	 */
	private static float wrapAngleDiff(float a, float b) {
		float d = a-b;
		if (d<-180) return d+360;
		else if (d> 180) return d-360;
		else return d;
	}
	
    /**
     * Longitude difference is scaled by the cosine of the mean latitude so both axes are
     * comparable; identical points give 0.
     */
    public static int bearing(float lat0, float lon0, float lat1, float lon1) {
        float dx = (lon1-lon0)*AppUtil.cosDegAbs((lat0+lat1)/2);
        float dy = (lat1-lat0);
        return (dx == 0 && dy == 0 ? 0 : AppUtil.atan2Deg(dy,dx));
    }

	/**
	 * Point count for n = to-from+1 vertices: 1 start point, 2 per vertex and 1 tip, so 2n+2; for
	 * from=0, to=3 that is 10 points.
	 */
	public static int bufferSize(int from, int to) {
		return 2*(to-from+1)+2;
	}
	
	public static void strokePath(GeoPoint[] ps, int from, int to, float r, Vehicle3dView drawer, Graphics g) {
		// A single vertex has no segment to stroke.
		if (from==to) return;
		// correct rLon for latitude
		float rLat = r;
        // Cosine of the first vertex's latitude is applied to the whole path.
        float cosLat = AppUtil.cosDegAbs(ps[from].lat);
        float rLon = rLat/cosLat;
        
        // Compute vector perpendicular to first vertex
        GeoPoint a,b;
       	a = ps[from];
       	b = ps[from+1];
        float lat0 = a.lat;
        float lon0 = a.lon;
        float beta0 = a.rawBearingTo(b);
        float dx0=AppUtil.sinDeg(beta0-90)*rLat;
        float dy0=AppUtil.cosDeg(beta0-90)*rLon;

        // Buffer for fillPolygon
		int nc=bufferSize(from, to)*2;
		if (sharedBuffer==null || nc>sharedBuffer.length) {
			sharedBuffer=null;
			sharedBuffer = new float[nc];
		}

        float[] c = sharedBuffer;
        boolean rounded = false;
        int nextC = 0;
        
        c[nextC++]=lat0-AppUtil.sinDeg(beta0)*rLat*0.7f;	// Prolong start of first section
        c[nextC++]=lon0-AppUtil.cosDeg(beta0)*rLon*0.7f;

        c[nextC++]=lat0+dx0;	// start of first section
        c[nextC++]=lon0+dy0;
        c[nextC++]=lat0-dx0;
        c[nextC++]=lon0-dy0;
        
		float beta1 = beta0;
        for(int i=from+1;i<to;i++) {        	
        	a = ps[i];
        	b = ps[i+1];
            float lat1 = a.lat;
            float lon1 = a.lon;
            beta1 = a.rawBearingTo(b);
            
            // Compute center of turn

            float alpha = meanAngle(beta0,beta1);
            // Beyond ±100 degrees the miter offset would grow too long, so the polygon is closed
            // here instead.
            float deltaAlpha = wrapAngleDiff(beta0,beta1);
            float radius;
            if (deltaAlpha<-100 || deltaAlpha>100){
            	// Turn too sharp - close this polygon and start a new one from here
            	alpha= beta0 + 90;
            	radius = rLat;
            	rounded = true;
            } else {
            	// Dividing by the cosine of half the turn keeps the width constant at the corner;
            	// a 60-degree turn gives about 1.155 times rLat.
            	radius = rLat/AppUtil.cosDeg(deltaAlpha/2);
            }
            
            // Within current segment
            float dx = AppUtil.sinDeg(alpha-180)*radius;
            float dy = radius*AppUtil.cosDeg(alpha-180)/cosLat;
            
            c[nextC++]=lat1+dx;
            c[nextC++]=lon1+dy;
            c[nextC++]=lat1-dx;
            c[nextC++]=lon1-dy;
            
            if (rounded){
            	drawer.fillPolygon(g, c, nextC/2);
            	// The recursion starts at vertex i, so the new piece overlaps this one at the
            	// corner.
            	strokePath(ps, i, to, r, drawer, g);
            	return;
            } else {
            	beta0 = beta1;
            }

        }

        // Draw end cap
        float dx=AppUtil.sinDeg(beta1+90)*rLat;
        float dy=AppUtil.cosDeg(beta1+90)*rLon;
        c[nextC++]=b.lat-dx;
        c[nextC++]=b.lon-dy;
        c[nextC++]=b.lat+dx;
        c[nextC++]=b.lon+dy;

        // Tip placed 0.7 radius past the end, mirroring the prolonged start.
        c[nextC++]=b.lat+rLat*AppUtil.sinDeg(beta1)*0.7f;
        c[nextC++]=b.lon+AppUtil.cosDeg(beta1)*rLon*0.7f;
        
    	drawer.fillPolygon(g, c, nextC/2);

	}
	
	
	public static float[] buildOutline(float[] ps, float r) {
		// A single point (two floats) is returned unchanged.
		if (ps.length==2) return ps; 
		
		int nv = ps.length;
		// correct rLon for latitude
		float rLat = r;
        float cosLat = AppUtil.cosDegAbs(ps[0]);
        float rLon = rLat/cosLat;
        
        // Compute vector perpendicular to first vertex
        float lat0 = ps[0];
        float lon0 = ps[1];
        float lat1 = ps[2];
        float lon1 = ps[3];
        float beta0 = bearing(lat0,lon0,lat1,lon1);
        float dx0=AppUtil.sinDeg(beta0-90)*rLat;
        float dy0=AppUtil.cosDeg(beta0-90)*rLon;
        
        // nv floats hold nv/2 points, and 2*(nv/2)+2 points need nv*2+4 floats.
        float[] c = new float[nv*2+4];
        int nextC = 0;
        
        c[nextC++]=lat0-AppUtil.sinDeg(beta0)*rLat*0.7f;	// Prolong start of first section
        c[nextC++]=lon0-AppUtil.cosDeg(beta0)*rLon*0.7f;

        c[nextC++]=lat0+dx0;	// start of first section
        c[nextC++]=lon0+dy0;
        c[nextC++]=lat0-dx0;
        c[nextC++]=lon0-dy0;
        
		float beta1 = beta0;
        for(int i=2;i<nv-2;i+=2) {
            lat0 = ps[i];
            lon0 = ps[i+1];
            lat1 = ps[i+2];
            lon1 = ps[i+3];
            beta1 = bearing(lat0, lon0, lat1, lon1);
            
            // Compute center of turn

            float alpha = meanAngle(beta0,beta1);
            float deltaAlpha = wrapAngleDiff(beta0,beta1);
            // No sharp-turn split here; as a turn nears 180 degrees the radius grows without
            // bound.
            float radius = rLat/AppUtil.cosDeg(deltaAlpha/2);
            
            // Within current segment
            float dx = AppUtil.sinDeg(alpha-180)*radius;
            float dy = radius*AppUtil.cosDeg(alpha-180)/cosLat;
            
            c[nextC++]=lat0+dx;
            c[nextC++]=lon0+dy;
            c[nextC++]=lat0-dx;
            c[nextC++]=lon0-dy;
            
            beta0 = beta1;

        }

        // Draw end cap
        float dx=AppUtil.sinDeg(beta1+90)*rLat;
        float dy=AppUtil.cosDeg(beta1+90)*rLon;
        c[nextC++]=lat1-dx;
        c[nextC++]=lon1-dy;
        c[nextC++]=lat1+dx;
        c[nextC++]=lon1+dy;

        c[nextC++]=lat1+rLat*AppUtil.sinDeg(beta1)*0.7f;
        c[nextC++]=lon1+AppUtil.cosDeg(beta1)*rLon*0.7f;
        
        return c;
		
	}
	
	/**
	 * Adds unit vectors and turns the result by 90 degrees, giving the bisector direction used for
	 * corner offsets.
	 */
	public static float meanAngle(float a, float b){
		float MX = AppUtil.cosDeg(a)+AppUtil.cosDeg(b);
		float MY = AppUtil.sinDeg(a)+AppUtil.sinDeg(b);
		return AppUtil.atan2Deg(MY,MX)+90;
	}

	
    // Markers

    public int getIconIndex(){
        switch(style){
            case 0x05: return 150;
            case 0x03: return 151;
            case 0x07: return 152;
            case 0x0a: return 148;
        }
        return 0;
    }
    
    @Override
    public int score(Object o, int dep/*ignored*/){
        // Positive when the other line has the higher low nibble; dep is not used.
        return (((RouteLine)o).style&0x0f)-(style&0x0f);
    }
 
    public void computeOutlines() {
        float r = scaleByStyle(0.00006f); // A few meters
        // Built before points is overwritten, because both outlines read the original route; the
        // wider radius adds 0.00001.
        leftOutline = buildOutline(points,r+0.00001f);
        points = buildOutline(points,r);
    }

	public int getStartMarkerId() {
        // Category 2 with decoration 0x10, 0x20 or 0x30 gets 159; every other style except
        // category 1 falls back to 158.
        int dec = (style&0xf0);
        int cat = (style&0x0f);
        if (cat==2)
	        return dec==0x10||dec==0x20||dec==0x30 ? 159 : 158;
        if (cat==1)
        	return 160;
        // default
        return 158;
	}
	
	public int getEndMarkerId() {
        int dec = (style&0xf0);
        int cat = (style&0x0f);
        if (cat==2)
	        return dec==0x10||dec==0x20||dec==0x30 ? 166 : 165;
        if (cat==1)
        	return 167;
        // default
        return 165;
	}

    public void clearPoints() {
        points = null;
    }

 }
