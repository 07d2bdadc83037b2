/*
 * Holds a latitude and longitude in float degrees and derives distances, bearings, projections
 * onto segments and degree-minute text from them. Distances treat a degree as 111120 meters and
 * shrink longitude by the cosine of the mean latitude; distanceMeters switches to a spherical
 * formula beyond 500 km. projectionFactor feeds interpolate, interpolatedBearing and
 * segmentDistance, and all three clamp the result to the segment's ends. The fields are public and
 * mutable, and equals and hashCode read their current values.
 */
package se.pridatra.lp.util;

public class GeoPoint {
	public float lat;
	public float lon;
	
	public GeoPoint() {
	}
	
	public GeoPoint(float lat, float lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	/**
	 * Integer inputs are in 1/100000 degree, so 5933000 becomes about 59.33.
	 */
	public GeoPoint(int lat, int lon){
		this.lat = lat/100000.0f;
		this.lon = lon/100000.0f;
	}
	
	public static int toMicroDegrees(float f){
		return (int)(f*100000.0f);
	}
	
	/**
	 * Returns the squared distance in square meters; no square root is taken.
	 */
	public final float squaredDistanceTo(float _lat, float _lon){
		float dLon = (_lon-lon)*111120.0f*AppUtil.cosDegAbs((lat+_lat)/2.0f);
		float dLat = (_lat-lat)*111120.0f;
		return dLon*dLon+dLat*dLat; // Pythagoras
	}
	
	public final float squaredDistanceToPoint(GeoPoint pt){
		return squaredDistanceTo(pt.lat, pt.lon);
	}

	/**
	 * Returns where this point projects onto line AB as a fraction: 0 at A, 1 at B, and outside
	 * [0,1] beyond either end. It returns 0 when A equals B. Longitudes are scaled by the cosine
	 * of this point's latitude. Example: A=(0,0), B=(2,0) and this=(1,5) give v=2 and t=4, so the
	 * result is 0.5.
	 */
	public final float projectionFactor(GeoPoint A, GeoPoint B) {
		float cosH = AppUtil.cosDegAbs(lat);
		float x1 = A.lon * cosH;
		float y1 = A.lat;
		float x2 = B.lon * cosH;
		float y2 = B.lat;
		float v = (lat-y1)*(y2-y1) + (cosH*lon-x1)*(x2-x1);
		float t = (y1-y2)*(y1-y2) + (x1-x2)*(x1-x2);
		if (t != 0){
			v = v / t;
		}else{
			v = 0;
		}
		return v;
	}

	public int getLatMicro() {
		return (int)(lat*100000.0f);
	}
	
	/**
	 * Returns the squared distance in square meters, rounded to the nearest int; segmentDistance
	 * inherits this unit.
	 */
	public final int distanceTo(float _lat, float _lon){
		float dLon = (_lon-lon)*111120.0f*AppUtil.cosDegAbs((lat+_lat)/2.0f);
		float dLat = (_lat-lat)*111120.0f;
		return (int)(0.5f+dLon*dLon+dLat*dLat); // Pythagoras
	}

	public final int bearingTo(GeoPoint pt) {
		int bearing = rawBearingTo(pt);
		return (bearing < 0) ? bearing + 360 : bearing;
	}

	public final String formatLat() {
		StringBuffer sb = new StringBuffer();
		float dLat = Math.abs(lat);
		int deg_lat = (int) dLat;
		// The fraction of a degree times 6000 gives hundredths of a minute. For 59.5 that is 3000,
		// printed as N 59° 30.00'.
		int min_lat = (int) ((dLat-deg_lat)*6000);
		int min_lat_i = min_lat/100;
		int sec_lat = min_lat-min_lat_i*100;
		sb.append((lat < 0) ? "S " : "N ");
		sb.append(deg_lat).append((char) 0xB0).append(' ');
		sb.append(min_lat_i).append('.');
		if (sec_lat < 10) sb.append('0');
		sb.append(sec_lat).append('\'');
		return sb.toString();		
	}

	/**
	 * Returns the point on segment AB nearest to this one; when clamped to an end it returns A or
	 * B itself, not a copy.
	 */
	public final GeoPoint interpolate(GeoPoint A, GeoPoint B) {
		float k = projectionFactor(A, B);
		if (k <= 0){
			return A;
		}else if (k >= 1){
			return B;
		}else{
			return new GeoPoint(A.lat + k*(B.lat - A.lat), A.lon + k*(B.lon - A.lon));
		}
	}

	/**
	 * Returns the distance in meters from this point to the nearest point of segment AB, clamped
	 * to the segment's ends.
	 */
	public final float interpolatedBearing(GeoPoint A, GeoPoint B) {
		float k = projectionFactor(A, B);
		if (k <= 0){
			return distanceToPoint(A);
		}else if (k >= 1){
			return distanceToPoint(B);
		}else{
			return distanceMeters(A.lat + k*(B.lat - A.lat),A.lon + k*(B.lon - A.lon));
		}
	}

	public final int distanceMeters(float _lat, float _lon){
		float dLon = 111120.0f*(_lon-lon)*AppUtil.cosDegAbs((lat+_lat)/2.0f);
		float dLat = 111120.0f*(_lat-lat);
		int distance = (int) (0.5f+AppUtil.sqrtFloat(dLon*dLon+dLat*dLat, 24));
		// Beyond 500 km the flat approximation is replaced by the spherical law of cosines, using
		// an earth radius of 6378100 m.
		if (distance > 500000){
			double lata = Math.toRadians(lat);
			double lona = Math.toRadians(lon);
			double latb = Math.toRadians(_lat);
			double lonb = Math.toRadians(_lon);
			double db = Math.sin(lata)*Math.sin(latb) + Math.cos(lata)*Math.cos(latb)*Math.cos(lonb - lona);
			db = AppUtil.arcCos(db);
			db = 6378100.0d * db;
			distance = (int)db;
		}
		return distance;
	}

	public final int rawBearingTo(GeoPoint pt) {
		float dX = (pt.lon-lon) * AppUtil.cosDegAbs((lat+pt.lat)/2);
		float dY = pt.lat-lat;
		// Coincident points return -1000 instead of a bearing.
		if (dY == 0 && dX == 0){
			return -1000;
		}
		return AppUtil.atan2Deg(dY, dX);
	}

	public final String formatLon() {
		StringBuffer sb = new StringBuffer();
		float dLon = Math.abs(lon);
		int deg_lon = (int) dLon;
		int min_lon = (int) ((dLon-deg_lon)*6000);
		int min_lon_i = min_lon/100;
		int sec_lon = min_lon-min_lon_i*100;
		sb.append((lon < 0) ? "W " : "E ");
		sb.append(deg_lon).append((char) 0xB0).append(' ');
		sb.append(min_lon_i).append('.');
		if (sec_lon < 10) sb.append('0');
		sb.append(sec_lon).append('\'');
		return sb.toString();
	}

	public int getLonMicro() {
		return (int)(lon*100000.0f);
	}

	public final int segmentDistance(GeoPoint A, GeoPoint B) {
		float k = projectionFactor(A, B);
		if (k <= 0){
			return distanceTo(A.lat, A.lon);
		}else if (k >= 1){
			return distanceTo(B.lat, B.lon);
		}else{
			return distanceTo(A.lat + k*(B.lat - A.lat), A.lon + k*(B.lon - A.lon));
		}
	}

	public void copyFrom(GeoPoint pt) {
		this.lat = pt.lat;
		this.lon = pt.lon;
	}

	public final int distanceToPoint(GeoPoint pt){
		return distanceMeters(pt.lat, pt.lon);
	}

	@Override
	public boolean equals(Object o){
		if (o instanceof GeoPoint){
			GeoPoint pt = (GeoPoint) o;
			return pt.lat == lat && pt.lon == lon;
		}
		return false;
	}

	@Override
	public int hashCode(){
		return (int) ((lat + lon)*100000.0f);
	}

}
