/*
 * Feeds positions from a JSR-179 LocationProvider into the GPS tracker through one worker thread.
 * Provider callbacks, requestDeliver and setMode only append entries to queue (Location objects or
 * the strings DELIVER, INVALID and DISCONNECTED) and notify it. The worker in run takes the
 * entries one at a time. It turns each valid Location into a GpsPoint with course, speed,
 * altitude, accuracy and NMEA satellite SNR, and hands it to controller.processFix. The provider
 * is created and released under lock: by start, and by the worker when the driver is forced off or
 * the user has been idle for a long time.
 */
package se.pridatra.lp.gps;

import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.Orientation;
import javax.microedition.location.QualifiedCoordinates;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.WaitScreen;
import se.pridatra.lp.util.GpsPoint;

public class LocationGpsDriver extends GpsDriver
                               implements LocationListener, Runnable {
    
    /**
     * Time and date fields of the last GPRMC sentence seen for the current location; both are
     * cleared before each Location is parsed and passed to processFix with that fix.
     */
    private String time = null;
    private String date = null;
    
    /**
     * True after setMode(2); it stops start from creating a provider and makes the worker release
     * the current one.
     */
    private boolean forcedOff = false;

    /**
     * Null while no provider is active; locationUpdated and providerStateChanged ignore calls from
     * any provider other than this one.
     */
    private LocationProvider provider = null;
    /**
     * Pending entries for the worker; the Vector's own monitor guards it and is the one that wait
     * and notify use.
     */
    private Vector queue = new Vector();
    /**
     * Guards the creation and release of provider, shared between start and the forced-off branch
     * of run.
     */
    private Object lock = new Object();

    /**
     * Wait in ms when the queue is empty and the position state is not 1 or 4; 0 makes wait block
     * until notified.
     */
    private int idleWait = 0;
    /**
     * Set only when a provider is obtained or restarted; run restarts the provider once this is
     * more than ten minutes old.
     */
    private long lastUpdate = System.currentTimeMillis();

    /**
     * Constructor
     */
    LocationGpsDriver(GpsTracker controller) throws Exception { 
        super(controller);
        name = se.pridatra.lightpilot.StringTable.strings[56];
        this.mode = 1;
        Settings.proxyHost = internalAddress;
        stopped = false;

        // The worker runs below normal priority (5); start follows, so the first provider is
        // requested at once.
        Thread thread = new Thread(this);
        thread.setPriority(2);
        thread.start();
        start();
    }

    /**
     * Parse the satellite SNR and the RMC time and date from the NMEA data
     *
     * @param data data with NMEA strings
     * @param point receives the average SNR of the visible satellites
     */
    private void parseSatelliteSnr(Location location, String data, GpsPoint point) {
        // Fields are found by scanning characters: phase counts the commas since the last '$',
        // start marks the beginning of the current field, and a field is examined only when a
        // comma ends it.
        if (data == null) {
            return;
        }
        int strl = data.length();
        int sentenceType = 0;
        int phase = -1;
        int start = 0;
        int avg = 0;
        int count = 0;

        // In GPGSV, field 7 is the SNR of the first satellite and every fourth field after it (11,
        // 15, 19) is the next one; index goes back to 7 at each '$'.
        int index = 7;

        for (int i = 0; i < strl; i++) {
            char c = data.charAt(i);

            if (c == '$') {
                // Mark start of the sentence
                phase = 0;
                index = 7;
                start = (i + 1);

            } else if (c == ',') {
                if (phase == 0) {
                    // At the first field, determine type
                    // of this sentence
                    String type = data.substring(start, i);

                    if (type.equals("GPGSV")) {
                        sentenceType = 2;
                    } else if (type.equals("GPRMC")) {
                        sentenceType = 1;
                    } else {
                        sentenceType = 0;
                    }
                } else {
                    // Found end of field, check if current field
                    // is important
                    if ((sentenceType == 1) && (phase == 1)) {
                        // GPRMC field 1 is the UTC time; field 9 below is the date.
                        this.time = data.substring(start, i);

                    } else if ((sentenceType == 1) && (phase == 9)) {
                        this.date = data.substring(start, i);

                    } else if ((sentenceType == 2) && (phase == 3)) {
                        // Ignore, is number of satellites in view and not
                        // the SNR right now

                    } else if ((sentenceType == 2) && (phase == index)) {
                        // SNR of a GPGSV sentence, parse 
                        // the field as an integer
                        try {
                            String snrStr = data.substring(start, i);

                            // An empty SNR field, meaning the satellite is not tracked, adds
                            // nothing to the average but still moves index on to the next
                            // satellite.
                            if (!snrStr.equals("")) {
                                avg += Integer.parseInt(snrStr);
                                count++;
                            }

                            // Next SNR field is index + 4 
                            // if this phase matches the index
                            index += 4;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Lightpilot.logMessage("[LocationGpsDriver. run()] " + data.substring(start, i));
                        }
                    }
                }
                // Start next field
                start = (i + 1);
                phase++;
            }
        }
        // The average is only stored when there are at least two readings; otherwise point.extra
        // keeps its value. For example, 30, 42 and 36 give 36.
        if (count > 1) {
            // Float division is truncated: readings 30 and 31 give 30.5, which is stored as 30.
            signal = (int) ((float) avg / (float) count);
            point.extra = signal;
        }

    }

    @Override
    public void start() throws Exception {
        // Held so that a provider cannot be created here while the worker is releasing one.
        synchronized (lock) {
            // Does nothing when a provider already exists or the driver is forced off.
            if ((provider == null) && !forcedOff) {
                try {
                    Criteria criteria = new Criteria();

                    try {
                        // Default Criteria; if getInstance fails, the error is logged and provider
                        // stays null, so no listener is set.
                        provider = LocationProvider.getInstance(criteria);
                        lastUpdate = System.currentTimeMillis();
                    } catch (Throwable t) {
                        Lightpilot.logError("LocationGpsDriver.activity", t);
                    }

                    if (provider != null) {
                        // The JSR-179 listener arguments are interval, timeout and maximum age in
                        // seconds, asking for an update about every second.
                        provider.setLocationListener(this, 1, 1, 1);
                    }
                } catch (SecurityException ex) {
                    // A SecurityException reaches the caller; any other failure of getInstance was
                    // already caught and logged above.
                    throw ex;
                }
            }
        }
    }

    @Override
    public void setMode(int forced) {
        // Mode 2 forces the receiver off; any other value turns it back on.
        forcedOff = (forced == 2);
        try {
            if (forcedOff) {
                synchronized (queue) {
                    // Wakes the worker, which sees forcedOff, releases provider and reports state
                    // 2.
                    queue.notify();
                }
            } else {
                // A disconnected state 2 is lowered to 1, the same value the
                // TEMPORARILY_UNAVAILABLE path sets, while the provider starts again.
                if (controller.currentPosition.state == 2) {
                    controller.currentPosition.state = 1;
                }
                start();
            }
        } catch (Exception ex) {
            Lightpilot.logError("setGpsForcedOff", ex);
        }
    }

    @Override
    public int getMagneticDirection() {
        try {
            Orientation orientation = Orientation.getOrientation();
            if (orientation != null) {
                // Turns a clockwise-from-north azimuth into degrees counterclockwise from east,
                // the same convention run uses for course: azimuth 30 gives 60, and azimuth 180
                // gives -90, which becomes 270.
                int value = 90 - (int) orientation.getCompassAzimuth();
                if (value < 0) {
                    value = (360 + value);
                }
                return value;
            }
        } catch (Exception err) {
            Lightpilot.logError("getMagneticDirection", err);
        }
        // -1 when no orientation is available or reading it failed.
        return -1;
    }

    @Override
    public void stop() {
        super.stop();
        // Wakes the worker so it sees stopped and leaves its loop.
        synchronized (queue) {
            queue.notify();
        }
        if (provider != null) {
            // The listener is removed before reset so no further callbacks are queued.
            provider.setLocationListener(null, -1, 0, 0);
            provider.reset();
            provider = null;
            System.gc();
        }      
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void requestDeliver() {
        synchronized (queue) {
            // The worker answers this marker by passing the current position to processFix again.
            queue.addElement("DELIVER");
            queue.notify();
        }
    }


    @Override
    public void restartProvider() {
        // Any Throwable is ignored, including the one raised when provider is null.
        try {
            provider.reset();
            // lastUpdate is refreshed so the ten-minute check in run starts counting again.
            provider.setLocationListener(this, 1, 1, 1);
            lastUpdate = System.currentTimeMillis();
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * True while the receiver delivers valid positions.
     */
    @Override
    public boolean hasFix() {
        // State 0 is set in run on each fix built from a valid Location.
        return provider != null && controller.currentPosition.state == 0;
    }

    @Override
    public void openSettings() {
        if (provider != null) {
            provider.openAndroidGpsSettings();
        }
    }

    @Override
    public void locationUpdated(LocationProvider provider, Location location) {
        // Callbacks from a provider that has since been released or replaced are dropped.
        if (provider == this.provider) {
            synchronized (queue) {
                queue.addElement(location);
                queue.notify();
            }
        }
    }

    @Override
    public void providerStateChanged(LocationProvider provider, int newState) {
        if (provider == this.provider) {
            // OUT_OF_SERVICE becomes state 2; TEMPORARILY_UNAVAILABLE and AVAILABLE both become
            // state 1 until a valid Location sets state 0.
            if (newState == LocationProvider.OUT_OF_SERVICE) {
                synchronized (queue) {
                    queue.addElement("DISCONNECTED");
                    queue.notify();
                }
            } else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                synchronized (queue) {
                    queue.addElement("INVALID");
                    queue.notify();
                }
            } else if (newState == LocationProvider.AVAILABLE) {
                synchronized (queue) {
                    queue.addElement("INVALID");
                    queue.notify();
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            Object entry;
            boolean moreData;
            GpsPoint target;

            // stopped is set by stop, which also notifies the queue so that a pending wait ends.
            while (!stopped) {
                int wait;

                synchronized (queue) {
                    if (queue.size() == 0) {
                        // While the state is 1 or 4 the wait is 1200 ms, so a placeholder entry is
                        // handled at least every 1.2 s; otherwise idleWait applies.
                        wait = idleWait;
                        if (controller.currentPosition.state == 1
                                || controller.currentPosition.state == 4) {
                            wait = 1200;
                        }
                        queue.wait(wait);
                    }

                    // This is also reached after a timeout, or after a wake-up from setMode
                    // with nothing queued.
                    if (queue.size() == 0) {
                        // Nothing queued in time, deliver a placeholder entry
                        entry = new InvalidLocation(this, null);
                        moreData = false;
                    } else {
                        // Entries are taken in arrival order; moreData tells processFix that more
                        // entries are already queued.
                        entry = queue.firstElement();
                        queue.removeElementAt(0);
                        moreData = queue.size() > 0;
                    }
                }

                target = controller.currentPosition;
                try {
                    // forcedOff and provider are checked again under lock, the same lock start
                    // holds while it creates a provider.
                    if (forcedOff) {
                        synchronized (lock) {
                            if (forcedOff && provider != null) {
                                provider.setLocationListener(null, -1, 0, 0);
                                provider.reset();
                                provider = null;
                                System.gc();
                            }
                        }
                        // While forced off, every entry, including placeholders, is answered with
                        // state 2.
                        target.state = 2;
                        controller.processFix(target, null, null, false);
                    } else if (entry != null) {
                        int data;

                        if (entry instanceof Location) {
                            Location location = (Location) entry;
                            // Cleared so that time and date from an earlier location's NMEA are
                            // not delivered with this one.
                            time = null;
                            date = null;
                            if (location.isValid()) {
                                QualifiedCoordinates coord = location.getQualifiedCoordinates();

                                float horizontalAcc = coord.getHorizontalAccuracy();
                                float course = location.getCourse();
                                float speed = location.getSpeed();

                                if (!Float.isNaN(course)) {
                                    // Course is clockwise from north, and 90 minus it gives
                                    // degrees counterclockwise from east: course 120 gives -30,
                                    // which becomes 330. A NaN course becomes -1.
                                    data = (short) (90 - (int) course);
                                    if (data < 0) {
                                        data = 360 + data;
                                    }
                                } else {
                                    data = -1;
                                }

                                target = new GpsPoint();
                                target.state = 0;
                                target.lat = (float) coord.getLatitude();
                                target.lon = (float) coord.getLongitude();
                                target.course = data;
                                // JSR-179 speed is in m/s, and multiplying by 36 gives tenths of
                                // km/h: 5 m/s becomes 180. A NaN speed becomes -1.
                                target.speed = (!Float.isNaN(speed) ? (int) (speed * 36) : -1);
                                if (!Float.isNaN(coord.getAltitude())) {
                                    target.altitude = (int) coord.getAltitude();
                                }
                                if (!Float.isNaN(horizontalAcc)) {
                                    // Accuracy is truncated to whole metres, and values below 1 m
                                    // become 1: 0.6 gives 0 and then 1.
                                    target.accuracy = (int) horizontalAcc;
                                    if (target.accuracy == 0) {
                                        target.accuracy = 1;
                                    }
                                }

                                // A non-zero value skips delivery of this fix
                                data = !target.isValidFix() ? 1 : 0;
                                // The NMEA block attached by the provider supplies the SNR average
                                // for target.extra and the RMC time and date.
                                String nmea = location.getExtraInfo("application/X-jsr179-location-nmea");
                                parseSatelliteSnr(location, nmea, target);
                                // Speeds above 3000 (300 km/h) are replaced by the previous
                                // position's speed.
                                if (target.speed > 3000) {
                                    target.speed = controller.currentPosition.speed;
                                }
                                // The threshold is in tenths of km/h: 3 km/h normally, and 6.5
                                // km/h while navigating and not paused.
                                int minSpeed = 30;
                                Navigator navigator = Lightpilot.navigator;
                                if (navigator.isNavigating() && !navigator.paused) {
                                    minSpeed = 65;
                                }
                                // Up to the threshold keep the previous course,
                                // above it advance the position along the course.
                                if (target.speed <= minSpeed) {
                                    target.course = controller.currentPosition.course;
                                } else {
                                    // Moves lat and lon forward along course by an amount
                                    // proportional to speed.
                                    this.applyOffsetCorrection(target);

                                }
                                // While the current position is in state 3, no fix is delivered.
                                if (controller.currentPosition.state == 3) {
                                    data = 1;
                                }
                            } else {
                                target = controller.currentPosition;
                                // An invalid Location clears the fix on the current position
                                // itself instead of building a new point.
                                target.resetFix();
                                if (target.state == 3) {
                                    data = 1;
                                } else {
                                    target.state = 1;
                                    data = 0;
                                }
                            }
                            if (data == 0) {
                                controller.processFix(target, time, this.date, moreData);
                                // After more than an hour (3,600,000 ms) without user activity,
                                // the provider is released and state 2 is reported. This happens
                                // only when not navigating, not on screen types 13 or 3, with
                                // logging off and no WaitScreen showing. forcedOff stays false, so
                                // a later start can obtain a provider again.
                                if (Lightpilot.lastActivityMillis < (System.currentTimeMillis() - 1000 * 60 * 60)) {
                                    int screenType = Lightpilot.currentType();

                                    BaseScreen current = Lightpilot.currentScreen;

                                    if (!Lightpilot.navigator.isNavigating()
                                            && screenType != 13
                                            && screenType != 3
                                            && !Settings.logEnabled
                                            && (current == null || !(current instanceof WaitScreen))) {
                                        if (provider != null) {
                                            provider.setLocationListener(null, -1, 0, 0);
                                            provider.reset();
                                            provider = null;
                                            System.gc();
                                        }
                                        target.state = 2;
                                        controller.processFix(target, null, null, false);
                                    }
                                }
                                // lastUpdate changes only when a provider is obtained or
                                // restarted, so this restarts the provider about every ten minutes
                                // while fixes are being delivered.
                                if ((System.currentTimeMillis() - lastUpdate) > (1000 * 60 * 10)) {
                                    restartProvider();
                                }
                            }
                        } else {
                            // Entries that are not a Location are taken as the string markers
                            // queued by requestDeliver and providerStateChanged.
                            String stat = (String) entry;
                            if ("DELIVER".equals(stat)) {
                                controller.processFix(target, null, null, moreData);
                            } else if ("INVALID".equals(stat)) {
                                target.state = 1;
                                controller.processFix(target, null, null, moreData);
                            } else if ("DISCONNECTED".equals(stat)) {
                                target.state = 2;
                                controller.processFix(target, null, null, moreData);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // A failure on one entry is logged, and the loop goes on with the next one.
                    Lightpilot.logError("gps", t);
                }
            }
        } catch (Throwable t) {
            // Reached when wait is interrupted or an error escapes the loop; the worker thread
            // then ends.
            Lightpilot.logError("ExecThread", t);
        }
    }
}
