package se.pridatra.lp.gps;

import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.Tokenizer;

/**
 * The interface to use for every GPS system.
 */
public abstract class GpsDriver {

    /** Address name used for internal sources.*/
    public static String internalAddress = "INTERNAL_GPS_ADDRESS";


    /** Link to the GPS manager */
    protected GpsTracker controller = null;

    /** Driver should shut down if true */
    protected boolean stopped = false;

    /** The name of the driver */
    public String name = null;

    public int state = 0;

    /** Id of source type */
    public int mode = -1;

    private int lastState = 0;

    private int lastMode = 0;

    /** GPS fix information */
    public GpsPoint fix = null;

    /** Signal strength of receiver input */
    public int signal = 50;

    private int lastSignal = 0;

    private int lastCount = 0;

    /** Splitter for comma separated fields */
    private Tokenizer splitter = new Tokenizer(',');

    /**
     * Constructor
     */
    GpsDriver(GpsTracker controller) {
        this.controller = controller;
    }

    /**
     * Start the driver, allocate resources.
     * 
     * @throws Exception
     *             If the initialisation failed
     */
    public void start() throws Exception {
    }

    /**
     * Turn ON or OFF
     */
    public void setMode(int v) {
    }

    public void handleEvent(Object event) {
    }

    /**
     * Advance the position along the course in proportion to the speed.
     */
    protected void applyOffsetCorrection(GpsPoint target) {
        // speed is in tenths of km/h, and times 10 over 3E7 gives the offset in degrees. For
        // example, 360 (36 km/h) gives 1.2E-4.
        float speed = target.speed * 10 / 3E07F;
        float absLat = AppUtil.cosDegAbs(target.lat);
        // course counts from east towards north (90 is north), so the sine gives the northward
        // part and the cosine the eastward part.
        float dlat = AppUtil.sinDeg(target.course) * speed;
        // Degrees of longitude shrink with the cosine of the latitude, hence the division.
        float dlon = speed * AppUtil.cosDeg((float) target.course) / absLat;
        target.lat += dlat;
        target.lon += dlon;
    }

    public int getMagneticDirection() {
        return -1;
    }

    public String getStatusText() {
        return null;
    }
    /**
     * Stop all threads etc.
     */
    public void stop() {
        // Only raises the flag; subclasses release their own resources.
        stopped = true;
    }

    /**
     * Temporarily pause the driver.
     */
    public void pause() {
    }

    /**
     * Get connection status of GPS driver
     * 
     * @return connection status
     */
    public int getStatus() {
        return 0;
    }

    /**
     * Deliver the current position to the GPS manager.
     */
    public void requestDeliver() {
        // Runs on the caller's thread and delivers the current position unchanged.
        controller.processFix(this.controller.currentPosition, null, null, false);
    }

    public boolean isAvailable() {
        return true;
    }

    public void openSettings() {
    }

    /**
     * Ask the receiver for a fresh start.
     */
    public void restartProvider() {
    }

    public boolean hasFix() {
        return false;
    }
}
