package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;

public class GpsPoint extends GeoPoint {
    public int mode;
    public long timestamp;
    public int accuracy;

    public void stampNow() {
        timestamp = System.currentTimeMillis();
    }

    public final boolean isGsmFix() {
        return state == 3 || state == 4;
    }

    /**
     * The result is wrapped into -180 to 180. E.g. course 350 and h 10 give -340, which becomes
     * 20.
     */
    public int signedDifference(int h) {
        int diff = h - course;
        if (diff < -180) diff += 360;
        else if (diff > 180) diff -= 360;
        return diff;
    }

    public final boolean isValidFix() {
        return state == 0 || state == 3 || state == 4;
    }

    public boolean isFast() {
        return speed > 70;
    }

    public boolean isInRange() {
        return lat > -85F && lat < 85F &&
                lon >= -180F && lon <= 180F;
    }

    public boolean isReliable() {
        // Fix type 1 is never reliable; type 0 is reliable only with accuracy of 100 or less; all
        // other types are.
        return state != 1 && (state != 0 || accuracy <= 100);
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        writeTo(new DataOutputStream(bs), false);
        return bs.toByteArray();
    }

    public int extra;

    public int satellites;
    public int differenceTo(int h) {
        return Math.abs(signedDifference(h));
    }

    public int headingFromNorth() {
        // Converts course to an angle of 90 minus course, wrapped once. E.g. course 120 gives 330.
        int angle = 90 - course;
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * Only this constructor stamps the current time; the others leave the timestamp at 0 unless it
     * is read.
     */
    public GpsPoint() {
        course = 0;
        mode = 0;
        speed = 0;
        state = 0;
        accuracy = 0;
        satellites = 0;
        timestamp = 0L;
        extra = 0;
        stampNow();
    }

    public String getSourceName() {
        // Tracker mode 2 decides the name before the fix type does.
        return Lightpilot.gpsTracker.state == 2 ? StringTable.strings[52] :
                state == 2 ? StringTable.strings[51] :
                        StringTable.strings[50];
    }

    /**
     * Layout: lat int, lon int, course short and speed short; the saved form adds state and the
     * timestamp as int seconds.
     */
    public void writeTo(DataOutputStream out, boolean saved) throws IOException {
        out.writeInt(getLatMicro());
        out.writeInt(getLonMicro());
        out.writeShort(course);
        out.writeShort(speed);
        if (saved) {
            out.writeByte(state);
            out.writeInt((int) (timestamp / 1000));
        }
    }

    public GpsPoint(float latitude, float longitude, int heading) {
        super(latitude, longitude);
        course = 0;
        mode = 0;
        speed = 0;
        state = 0;
        accuracy = 0;
        satellites = 0;
        timestamp = 0L;
        extra = 0;
        course = heading;
    }
    public GpsPoint(DataInputStream in, boolean saved) throws IOException {
        course = 0;
        mode = 0;
        speed = 0;
        state = 0;
        accuracy = 0;
        satellites = 0;
        timestamp = 0L;
        extra = 0;
        lat = in.readInt() / 100000f;
        lon = in.readInt() / 100000f;
        course = in.readShort();
        speed = in.readShort();
        if (saved) {
            state = in.readByte();
            timestamp = in.readInt() * 1000L;
        }
    }

    /**
     * A point restored from bytes gets fix type 2, zero speed and the current time.
     */
    public GpsPoint(byte[] saved) throws IOException {
        this(new DataInputStream(new ByteArrayInputStream(saved)), false);
        stampNow();
        state = 2;
        speed = 0;
    }

    public byte state;
    public int course;
    public int speed;
    /** Metres above sea level, 0 when not known. */
    public int altitude;

    /**
     * Clears what a lost fix no longer knows: speed (-1 = unknown), accuracy, satellites and
     * signal. Position and course stay; the time is that of the failed reading.
     */
    public void resetFix() {
        speed = -1;
        accuracy = 0;
        satellites = 0;
        extra = 0;
        stampNow();
    }

    /**
     * Marks a position that was derived (along the route or from the cell network) rather than
     * measured.
     */
    public void markSnapped() {
        mode = 1;
    }

    /**
     * A valid fix from the last 15 minutes, the window AppUtil.isGpsRecent uses.
     */
    public boolean isRecent() {
        return isValidFix() && timestamp > System.currentTimeMillis() - 900000L;
    }
}
