// Part of the JSR-179 stand-in (javax.microedition.location is not served by MicroEmulator
// 2.0.4): the LocationProvider that replays a GPS track file instead of a receiver.
//
// File format, one fix a line: "lat lon [speed course [altitude]]", separated by blanks, latitude and
// longitude in decimal degrees, speed in m/s, course in degrees clockwise from north (unknown
// speed/course: left out). Blank lines are skipped. Accuracy is not given, so it is NaN.
// Each fix goes to the listener in turn at the listener's interval, on the provider's own
// thread. After the last line the last fix keeps being delivered (the phone stays there).
// A new listener (restart) goes on from the current position in the track.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

class TrackReplayProvider extends LocationProvider implements Runnable {

	private final Location[] fixes;
	private int next = 0;
	private LocationListener listener;
	private long intervalMillis;
	private Thread worker;

	private TrackReplayProvider(Location[] fixes) {
		this.fixes = fixes;
	}

	/** Reads the whole file; null when it cannot be read or holds no fix. */
	static TrackReplayProvider load(String path) {
		Vector fixes = new Vector();
		int lineNo = 0;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					lineNo++;
					StringTokenizer tok = new StringTokenizer(line);
					int n = tok.countTokens();
					if (n == 0) {
						continue;
					}
					if (n < 2 || n > 5) {
						throw new IllegalArgumentException(path + ":" + lineNo + ": expected lat lon [speed course [altitude]]");
					}
					double lat = Double.parseDouble(tok.nextToken());
					double lon = Double.parseDouble(tok.nextToken());
					float speed = n > 2 ? Float.parseFloat(tok.nextToken()) : Float.NaN;
					float course = n > 3 ? Float.parseFloat(tok.nextToken()) : Float.NaN;
					float altitude = n > 4 ? Float.parseFloat(tok.nextToken()) : Float.NaN;
					fixes.addElement(new Location(new QualifiedCoordinates(lat, lon, altitude, Float.NaN), speed, course));
				}
			} finally {
				in.close();
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(path + ":" + lineNo + ": " + e.getMessage());
		} catch (IOException e) {
			return null;
		}
		if (fixes.isEmpty()) {
			return null;
		}
		Location[] array = new Location[fixes.size()];
		fixes.copyInto(array);
		return new TrackReplayProvider(array);
	}

	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		this.listener = listener;
		this.intervalMillis = (interval == -1 ? 1 : interval) * 1000L;
		if (listener != null && interval != 0) {
			worker = new Thread(this, "gps-track-replay");
			worker.setDaemon(true);
			worker.start();
		}
	}

	/** There are no pending location requests to abort, so the replay goes on unchanged. */
	public void reset() {
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (true) {
			LocationListener target;
			Location fix;
			long wait;
			synchronized (this) {
				if (worker != self) {
					return;
				}
				target = listener;
				wait = intervalMillis;
				fix = fixes[next];
				if (next < fixes.length - 1) {
					next++;
				}
			}
			target.locationUpdated(this, fix);
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
