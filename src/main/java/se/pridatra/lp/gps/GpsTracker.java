package se.pridatra.lp.gps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteManeuver;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;

/**
 * Tracks GPS positions and keeps trip statistics.
 */
public class GpsTracker {
	
	/** The last time. */
	public  long lastTime         = 0;
    /**
     * The statistics fields are static, so every tracker instance shares them.
     */
    public  static int maxInterval    = 0;
    private static long totalInterval = 0;
    private static int intervalCount  = 0;
    private static long startTime     = 0;


    /**
     * historyCount never reaches 100 on a store: a full buffer forces a flush in processFix first.
     */
    private static GeoPoint[] positionHistory = new GeoPoint[100];
    private static int historyCount = 0;
    private static boolean historyStart = false;

    public  static boolean enabled  = false;
    
    /** The segments. */
    private static Vector segments = new Vector();

	/** The provider. */
	public GpsDriver provider = null;

	/** The backup provider. */
	protected GpsDriver backupProvider = null;

	/** The state of the tracker. */
	public int state = 0;

	/** The current position. */
	public GpsPoint currentPosition = null;

	private long lastSentTime = 0;

	public long lastFixTime = 0;

	protected boolean stopped = false;
    
    /** The stable count. */
    private int stableCount = 0;

	/** The drive thread. */
	protected DriveThread driveThread = null;


	public long lastCheckTime = 0;

	
	/**
	 * Creates the tracker and loads the last position.
	 */
	public GpsTracker() {
		super();
		initPosition();
		
	}
	
	
	/**
	 * Extrapolate.
	 * 
	 * @param uncertainty the uncertainty
	 * 
	 * @return the gps point
	 */
	private GpsPoint extrapolate(long uncertainty) {
		// Returns null unless the navigator type is 3 and the position is at or within 70 of a
		// turn of type 1.
		GpsPoint result = null;
		
		Navigator navigator = Lightpilot.navigator;
		if (navigator.getMode() == 3) {
			Route route = navigator.getRoute();
			int current = navigator.getRouteIndex();
			int left    = navigator.getDistanceLeft();			
			RoutePoint node = route.getNode(current);
			short segmentId = node.segment;

			RouteManeuver segment = route.getManeuver(segmentId);
			
			boolean turn = segmentId > 0 && route.getManeuver((short) (segmentId-1)).turnType == 1;
			if (!turn) {				
				turn = segment.turnType == 1 && (segment.distance + left) - node.distance < 70;
			}
			
			if (turn) {
				
				
				int nodes = route.getNodeCount();
				// Distance travelled since the last fix
				int uncertain = (int) (Math.max(this.currentPosition.speed, 700) * uncertainty / 36000);
				int target = left, distance = 0;
				target -= uncertain;
				
				// Walks forward over nodes while the shift overshoots the current one, carrying
				// the remainder into the next segment.
				while (target < 0 && current < nodes - 1) {
					// Take next one
					current++;
					distance = node.distance;
					node = route.getNode(current);					
					target += node.distance - distance;					
				}
									
				
				if (target < 0) {
					target = 0;					
				}
				
				RoutePoint prev = route.getNode(current - 1);				
				int segmentDistance = node.distance - prev.distance;
				// Percentage of the segment that is covered
				int right = (segmentDistance - target) * 100 / segmentDistance;
				
				result = new GpsPoint();			
				result.lat = prev.lat + (node.lat - prev.lat) * right / 100f;
				result.lon = prev.lon + (node.lon - prev.lon) * right / 100f;
				result.course = prev.bearingTo(node);
				result.speed = this.currentPosition.speed;
				result.state = 4;																
			}
		}
		return result;
	}

	/**
	 * Adds the segment point.
	 * 
	 * @param p the p
	 * @param type the type
	 */
	private static void addSegmentPoint(GeoPoint p, byte type) {
		// Check if the last segment is compatible
		
		TrackSegment last = null; 
		// Every segment gets a point right after it is created, so a stored segment is never
		// empty.
		if (segments.size() > 0) {
			last = (TrackSegment) segments.elementAt(segments.size() - 1);
		}
		// Type 0 retags the last segment and extends it. Type 3 extends it unchanged. Any other
		// type, or no segment yet, retags the last one and opens a new one.
		if (type == 0 && last != null) {
			last.type = type;
		} else if (type == 3 && last != null) {
			// Take the last one
			
		} else {
			if (last != null) {
				last.type = type;				
			}
			last = new TrackSegment();
			segments.addElement(last);
		}
		
		last.addElement(new float[] {p.lat, p.lon});
		
	} 
	
	/**
	 * Starts a new trip.
	 * 
	 * @param trackLog the track log
	 */
	public static void startTrip(boolean trackLog) {

		// signalStrength and batteryLevel serve as the count and sum of fix intervals. They are
		// seeded with the current fix when it is locked.
		Settings.autoConnect      = trackLog;
		Settings.logEnabled       = true;
		Settings.debugMode        = false;
		Settings.lastX            = 0;
		Settings.lastY            = 0;
		Settings.sessionCount     = 0;
		Settings.errorCount       = 0;
		Settings.retryCount       = 0;
		Settings.pollInterval     = 0;
		historyCount = 0;		
		
		clearSegments();

		Settings.startTime 		  = System.currentTimeMillis();
		Settings.endTime          = 0;		
		GpsPoint session = Lightpilot.gpsTracker.currentPosition;
		if (session.isValidFix()) {
			
			Settings.signalStrength = 1;
			Settings.batteryLevel   = session.speed;			
		} else {			
			Settings.signalStrength = 0;
			Settings.batteryLevel   = 0;			
		}
		
	}
	
	/**
	 * Checks if the given time lies before sunrise or after sunset at the given position.
	 * 
	 * @param current the current
	 * @param sunrise the time as hhmmss
	 * @param sunset the date as ddmm
	 * 
	 * @return true, if is night time
	 */
	private static boolean isNightTime(GeoPoint current, String sunrise, String sunset) {
		// Cumulative days before each month, without leap days.
		int[] SUN_TABLE = { 0, 31, 59,
				90, 120, 151, 181, 212, 243, 273, 304, 334 };

		// sunrise must hold at least six digits as hhmmss, and sunset at least four as ddmm.
		// Shorter or non-numeric text throws.
		int hour = Integer.parseInt(sunrise.substring(0, 2));
		int minute = Integer.parseInt(sunrise.substring(2, 4));
		int second = Integer.parseInt(sunrise.substring(4, 6));

		int day = Integer.parseInt(sunset.substring(0, 2));
		int month = Integer.parseInt(sunset.substring(2, 4));

		// Longitude is negated before it enters the time formulas.
		float lng = -current.lon;
		float latr = AppUtil.degToRad(current.lat);

		// Fractional year in radians
		float fy = (SUN_TABLE[month - 1] + day - 1 + (hour - 12) / 24f) * 0.017214207f;

		float eqTime;
		float decl;

		eqTime = (float) 229.18 * (0.000075f + 0.001868f
				* AppUtil.cosRad(fy) - 0.032077f * AppUtil.sinRad(fy)
				- 0.014615f * AppUtil.cosRad(2 * fy) - 0.040849f * AppUtil.sinRad(2 * fy)); // in minutes

		decl = 0.006918f - 0.399912f * AppUtil.cosRad(fy) + 0.070257f
				* AppUtil.sinRad(fy)
				- 0.006758f * AppUtil.cosRad(2 * fy) + 0.000907f
				* AppUtil.sinRad(2 * fy) - 0.002697f * AppUtil.cosRad(3 * fy) + 0.00148f
				* AppUtil.sinRad(3 * fy);

		float dr = ((-0.01453808f / (AppUtil.cosRad(latr) * AppUtil.cosRad(decl))) - AppUtil
				.tanRad(latr)
				* AppUtil.tanRad(decl));
		// Hour angle in degrees
		float ha = AppUtil.radToDeg((float) AppUtil.arcCos((double) dr));

		// Both limits are in minutes, so they are scaled by 60 to compare against seconds of day.
		int time = second + minute * 60 + hour * 3600;

		// Sunrise and sunset in minutes, compared in seconds
		return time < (int) ((720.0f + 4.0f * (lng - ha) - eqTime) * 60.0f)
				|| time > (int) (((ha + lng) * 4.0f + 720.0f - eqTime) * 60.0f);
	}
	
	/**
	 * Starts computing average gap.
	 */
	public static void startStats() {
		
		maxInterval    = 0;
	    startTime      = System.currentTimeMillis();		
	    GpsPoint session = Lightpilot.gpsTracker.currentPosition;
		if (session.isValidFix()) {
			intervalCount  = 1;
		    totalInterval  = session.speed;
		} else {
		    intervalCount  = 0;
		    totalInterval  = 0;			
		}
	}
	
	/**
	 * Clear segments.
	 */
	private static void clearSegments() {
		segments = null;
		segments = new Vector();
	}
	
	
	
	/**
	 * Gets the trip seconds.
	 * 
	 * @return the trip seconds
	 */
	public static int getTripSeconds() {
		// A trip still running is measured up to now.
		long endTime = (Settings.endTime == 0 ? System.currentTimeMillis() : Settings.endTime);
		
		int secs = (int) ((endTime - Settings.startTime) / 1000);
		if (secs == 0) {
			return 0;
		} 
		// Any nonzero duration is rounded up. For example, 2500 ms gives 2 + 1 = 3 seconds.
		return secs + 1;		
	}
	
	/**
	 * Get the average gap in milliseconds.
	 *
	 * @return average time between each gps lock in milliseconds
	 */
	public static int getAverageGap() {
		if (intervalCount == 0) {
			// -1 means no interval has been counted yet.
			return -1;
		}
		return (int) (totalInterval / intervalCount);		
	}
	
	/**
	 * Ends the trip.
	 */
	public static void endTrip() {
		Settings.endTime = System.currentTimeMillis();
		Settings.lastPosition = Lightpilot.gpsTracker.currentPosition;		 
		Settings.logEnabled = false;
	}
	
	/**
	 * Gets the seconds since the statistics were started.
	 * 
	 * @return the seconds since start
	 */
	public static int getSecondsSinceStart() {
		return (int)((System.currentTimeMillis() - startTime ) / 1000);
	}
	
	
	/**
	 * Resets the current trip state.
	 */
	public static void resetTrip() {
		Settings.logEnabled = false;
		Settings.debugMode = false;
		Settings.startTime = 0;
		Settings.endTime = 0;
		Settings.activeMode = null;
		Settings.selectedIndex = -1;
		Settings.pollInterval = 0;	
		historyCount = 0;
	}

	/**
	 * Indicates if we got a gps fix.
	 *
	 * @return true if we got a fix
	 */
	public boolean hasFix() {		
		
		
		return (this.provider == null ? false : this.provider.hasFix());
	}
	
	
	
	
	
	
	/**
	 * Gets the distance travelled.
	 * 
	 * @return the distance
	 */
	public static int getDistance() {				
		// pollInterval holds (segment length + 15) × 36 per flushed segment. A 100 m segment adds
		// 4140, which becomes 115 here. Then comes the straight line over the unflushed history.
		int dist = Settings.pollInterval / 36;
		if (historyCount > 1) {
			dist += positionHistory[0].distanceToPoint(positionHistory[historyCount - 1]); 
		}		
		return dist;
	}

	/**
	 * Writes the track segments to the stream.
	 * 
	 * @param out the out
	 * @param current the current position
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void writeTrack(DataOutputStream out, GeoPoint current) throws IOException {
		if (segments.size() > 0) {
			Vector last = (TrackSegment) segments.elementAt(segments.size() - 1);
			float[] point = (float[]) last.elementAt(last.size() - 1);
			// In debug mode the current position is appended first if it differs from the last
			// stored point.
			if (Settings.debugMode && (current.lat != point[0] || current.lon != point[1])) {
				addSegmentPoint(current, (byte) 0);
			}
		}
		int count = segments.size();
		// Layout: short segment count. Each segment has a byte type and a short point count. The
		// first point follows as two ints, the rest as two short deltas, in units of 1e-5 degrees.
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			TrackSegment segment = (TrackSegment) segments.elementAt(i);
			int size = segment.size();
			out.writeByte(segment.type);
			out.writeShort(size);
			int prevLat = 0;
			int prevLon = 0;
			// Points are written as deltas, the first one as ints
			for (int j = 0; j < size; j++) {
				float[] point = (float[]) segment.elementAt(j);
				int lat = (int) (point[0] * 100000.0f);
				int lon = (int) (point[1] * 100000.0f);
				if (j == 0) {
					out.writeInt(lat - prevLat);
					out.writeInt(lon - prevLon);
				} else {
					// A delta beyond ±32767 units, about 0.33 degrees, does not fit the short.
					out.writeShort(lat - prevLat);
					out.writeShort(lon - prevLon);
				}
				prevLon = lon;
				prevLat = lat;
			}
		}
	}
	
	/**
	 * Dispatch calls a target's handleEvent with event.
	 * 
	 * @param event the event
	 */
	public void dispatch(Object event) {
		if (this.provider != null) {
			this.provider.handleEvent(event);	
		}
	}

	
	/**
	 * Processes a position without suppressing the publishing.
	 */
	protected void processPosition(GpsPoint pos) {
		this.processFix(pos, null, null, false);
	}
	

	public void setPosition(GpsPoint pos, int state) {		
		// The saved record always carries state 2. In memory, the new position takes the state the
		// previous position had.
		byte val = this.currentPosition.state;
		pos.state = 2;
		this.currentPosition = pos;
		this.state = state;
		
		try {
			Lightpilot.saveRecord(2, this.currentPosition.toBytes(), false);			
		} catch (IOException e) {
			Lightpilot.logError("setLastPostion", e);
		}
		this.currentPosition.state = val;
	}
	
	/**
	 * Checks if night mode should be enabled or not.
	 *
	 */
	public void updateNightMode(GpsPoint newPosition, String str, String str2) {
		try {		
			long time = System.currentTimeMillis();			
			// Runs only with Settings.autoZoom set, and at most once a minute. Parse errors are
			// caught here.
			if (Settings.autoZoom && ((time - lastCheckTime) > 1000 * 60)) {		
				lastCheckTime = time;
				
				// Evaluate
				boolean prev = Settings.darkMode;
				boolean dark = isNightTime(newPosition, str, str2);
				if (prev != dark) {
					Settings.darkMode = dark;
					Settings.updateColorScheme();
					Lightpilot.saveSettings();
				}				
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Handles a new fix and updates the trip statistics.
	 * 
	 * @param newFix the new position to handle
	 * @param rise the time of the fix
	 * @param set the date of the fix
	 * @param silent true if the position should not be published
	 */
	protected void processFix(final GpsPoint newFix, final String rise, final String set, final boolean silent) {
		int elapsed = newFix.speed;
		final long time = System.currentTimeMillis();	
				
		if (Settings.logEnabled) {
			if (newFix.state == 1) {
				Settings.errorCount++;
			} else if (newFix.state == 0 && newFix.accuracy >= 100) {
				Settings.retryCount++;
			}
		}
		
		if (newFix.isValidFix()) {
			this.state = 3;
        }
	
		// Extrapolation is tried only for state 1 fixes. It measures uncertainty as the time since
		// the previous call.
		final GpsPoint trackPoint = (newFix.state == 1 ? extrapolate(time - this.lastTime) : null);
		
		GpsPoint low;
		if (trackPoint != null) {			
			trackPoint.markSnapped();
			low = trackPoint;
		} else {
			low = newFix;
		}
			
		this.lastTime = time;
		
		if (low.state == 1) {
			this.stableCount++;
			// Keep the current position while unstable
			low = this.currentPosition;
			low.state = 1;
			
		} else if (low.state == 0) {
			this.stableCount = 0;
		}
					
		if (low.state == 0 || low.state == 4 || low.state == 1) {
			if (Lightpilot.navigator.isNavigating()) {
				// Get the accuracy
				int heading = getAccuracy();
				if (heading != -1) {
					
					low.course = heading;
				}
			}
		}
		
		// Statistics count only fresh state 0 or 4 fixes with an interval in [0, 300000) ms. A
		// reused current position is excluded, so restart() never counts twice.
		if ((low.state == 0 || low.state == 4)
				&& elapsed >= 0 && elapsed < (1000 * 60 * 5) && low != this.currentPosition) {
			
			// Update the maximum gap				
			GpsTracker.maxInterval = Math.max(elapsed, maxInterval);			
			
			GpsTracker.totalInterval += elapsed;
			GpsTracker.intervalCount++;					
				
			if (Settings.logEnabled  && !Settings.debugMode) {
				
				Settings.sessionCount = Math.max(elapsed, Settings.sessionCount);
				Settings.batteryLevel += elapsed;
				Settings.signalStrength++;
					
					
				// Track logging accepts only fixes with error below 100.
				if (low.accuracy < 100) {// Assure point is within a reliable range from any other point
					// lastX and lastY both zero mark the first logged point of a trip.
					if ( (Settings.lastX == 0 && Settings.lastY == 0) ) {
						Settings.lastX    = low.getLatMicro(); 
						Settings.lastY    = low.getLonMicro();	
						positionHistory[0] = low;
						historyCount = 1;
						
						addSegmentPoint(low, (byte) 3);
					} else if (historyStart) {
						
						historyStart = false;
						positionHistory[0] = low;
						historyCount = 1;
						
						addSegmentPoint(low, (byte) 2);
						
					}
					
					else {
						// Store distance
						if (positionHistory[historyCount-1].distanceToPoint(low) > 5) {
							// 5m per segment
							GeoPoint startPoint = positionHistory[0];
							for (int i=1; i<historyCount; i++) {
								// The buffer is flushed when an intermediate point deviates more
								// than 15 from the start-to-new bearing, or when it is full. After
								// a flush, historyCount is 1 and the loop ends.
								if (positionHistory[i].interpolatedBearing(startPoint, low) > 15 || historyCount == positionHistory.length) {
									// Then append segments
									GeoPoint center = positionHistory[historyCount-1];
									Settings.pollInterval += (startPoint.distanceToPoint(center) + 15) * 36;
									
									// currentPosition still holds the previous fix here. If that
									// fix was unstable or inaccurate, the segment is closed and a
									// new one starts at the new point.
									if (this.currentPosition.state != 1 && this.currentPosition.accuracy <= 100) {
										// Append the end
										addSegmentPoint(center, (byte) 3);
										positionHistory[0] = center;
													
									} else {
										// Append the end and start a new segment at the current point
										addSegmentPoint(center, (byte) 3);
										addSegmentPoint(low, (byte) 2);
										positionHistory[0] = low;
										
									}
									historyCount = 1;
								}
							}
							
							// Store the next i										
							positionHistory[historyCount] = low;						
							historyCount++;								
						}
					}
				}
					
			}
			
			if (low.state == 0) {
				this.lastFixTime = time;
				
				// A state 0 fix is persisted at most once every 20 seconds.
				if (time > (this.lastSentTime + 20000)) {
					this.lastSentTime = time;
					
					// Write position again
					try {
						Lightpilot.saveRecord(2, low.toBytes(), false);
						
					} catch (IOException e) {
						Lightpilot.logError("parseString", e);
					}	
					
				}
				
			}				
		}

		// Night mode is evaluated only when a date string comes with the fix.
		if (set != null) {			
			updateNightMode(low, rise, set);
		}
		
		GpsPoint last = this.currentPosition;
		this.currentPosition = low;
		if (this.provider != null && this.provider.fix != null) {
			// Mirrors the published state back onto the provider's own fix.
			this.provider.fix.state = this.currentPosition.state;
		}
		
		if (!silent) {			
			Lightpilot.publishPosition(this.currentPosition);
		}
		
	}
	
	/**
	 * Checks if is driving.
	 * 
	 * @return true, if is driving
	 */
	public boolean isDriving() {
        return (this.driveThread != null && this.driveThread.isRunning());
    }


	/**
     * Gets the accuracy.
     * 
     * @return the accuracy
     */
    public int getAccuracy() {
    	return (this.provider == null ? -1 : this.provider.getMagneticDirection());
	}
        
	/**
	 * Handles a position from the cell network.
	 * 
	 * @param newPoint the cell position
	 */
    public void handleCellPosition(GpsPoint newPoint) {	
    	Lightpilot.logMessage("Cell position " + newPoint);
    	byte state = this.currentPosition.state;
    	// A cell position is used only while the current state is 2 or 1 and the tracker state is
    	// not 4. It keeps the current state byte.
    	if ((state == 2 || state == 1) && this.state != 4) {
    		
    		newPoint.markSnapped();  
    		// use current state as state
    		newPoint.state = state;
    		this.state = 2; 
    		
    		this.currentPosition = newPoint;
    		Lightpilot.getCanvas().setRepaintMode(false, false);
    	}
	}
    
   

	
	/**
	 * Indicates if tracking was stopped.
	 *
	 * @return true once stopTracking ran
	 */
	public boolean isPaused() {
		return stopped;
	}

	/**
	 * Indicates if we got a good gps or network fix.
	 *
	 * @return true if we got a fix
	 */
	public boolean isActive() {
		// True for tracker states other than 0 and 1.
		return (this.state != 0 && this.state != 1);    		
	}	
	
	
	
	
	/**
	 * Indicates if we got a smooth signal.
	 * @return true if the signal is stable
	 */
	public boolean isStable() {
		
		byte state = this.currentPosition.state;
		
		if (state == 2) {
			return true;
		} else if (state == 1) {			
			// stableCount resets only on a state 0 fix, so state 4 fixes do not interrupt the
			// count.
			return stableCount >= 3;
		} else {			
			return false;
		}		
	}
	
	
	/**
	 * Restart regenerates our last fix.
	 */
	public void restart() {
		if (this.provider != null) {
			provider.requestDeliver();
		} else {
			// With no provider, the current position is republished. It is the current object, so
			// statistics do not change.
			this.processFix(this.currentPosition, null, null, false);			
		}
	}

	/**
	 * Indicates if the position is driven or kept.
	 *
	 * @return true if the drive thread runs or the position state is 2 or 1
	 */
	public boolean isNavigating() {
		return (((this.driveThread != null && this.driveThread.isRunning()) || this.currentPosition.state == 2) || this.currentPosition.state == 1);
	}

	
	
	/**
	 * Gets the provider name.
	 *
	 * @return the provider name
	 */
	public String getProviderName() {
		return (this.provider == null ? null : this.provider.name);		
	}

	/**
	 * Clear route.
	 */
	public void clearRoute() {
		if (this.driveThread != null) {
    		this.driveThread.cancelRoute(true);
    	}		
	}

	/**
	 * Close provider.
	 * 
	 * @throws Exception the exception
	 */
	public void closeProvider() throws Exception {
		if (this.provider != null) {
			this.provider.stop();
		}
	}

	
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public String getStatus() {
		return (this.provider == null ? null : this.provider.getStatusText());
	}

	/**
	 * Ensure drive thread.
	 */
	public void ensureDriveThread() {
		// Any existing drive thread is stopped, and the new one starts itself in its constructor.
		boolean active = (this.currentPosition.state == 2 || this.isDriving());
		if (active || this.currentPosition.state == 1) {
	    	if (this.driveThread != null) {
	    		this.driveThread.cancelRoute(false);
	    	}
	    	this.driveThread = new DriveThread(this);
		}		
	}
	
	/**
	 * Create provider is responsible for creating the current provider.
	 * 
	 * @throws Exception the exception
	 */
	public void createProvider() throws Exception { 
		if (this.provider == null) {
			
				this.provider = new LocationGpsDriver(this);
			
		}
	}

	
	/**
	 * Stops the providers and wakes up the waiting threads.
	 */
	public void stopTracking() {
		if (this.provider != null) {
			this.provider.stop();
		}
		if (this.backupProvider != null) {
			this.backupProvider.stop();
		}
		
		// stopped is set before waking waiters so they see it when they resume.
		this.stopped = true;
		synchronized (this) {
			notify();			
		}
		
		if (this.driveThread != null) {
			synchronized (this.driveThread) {
				this.driveThread.notify();					
			}
		}
	}

	/**
	 * Pauses the provider.
	 */
	public void pauseProvider() {
		if (this.provider != null) {
			this.provider.pause();
		}
	}	

	/**
	 * Init last position.
	 */
	protected void initPosition() {

		try {			
			this.currentPosition = new GpsPoint(Lightpilot.loadRecord(2));			
			// Set only on a successful load, so the first periodic save waits 20 seconds.
			this.lastSentTime = System.currentTimeMillis();
		} catch (Exception e) {
			// Default position
			this.currentPosition = new GpsPoint(-33.91667f, 18.41667f, 0); 
			// When nothing can be loaded, a fixed position with state 2 is used.
			this.currentPosition.state = 2;
		}		
		
	}

	
	/**
	 * Gets the satellite count.
	 * 
	 * @return the satellite count
	 */
	public int getSatelliteCount() {
		return (this.provider == null ? 0 : this.provider.getStatus());
	}
	
	
	/**
	 * Gets the in use satellites.
	 * 
	 * @return the in use satellites
	 */
	public int getInUseSatellites() {
		return (this.provider == null ? 0 : this.provider.state);
	}
	
	/**
	 * Checks if is provider ready.
	 *
	 * @return true, if is provider ready
	 */
	public boolean isProviderReady() {
		return (this.provider == null ? false : this.provider.isAvailable());
	}
	
	
}
