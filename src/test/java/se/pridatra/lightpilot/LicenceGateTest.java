package se.pridatra.lightpilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The records behind the gate: a key record of the single byte 0 (what a server's "invalid key" leaves) is no key,
 * and each record id finds its own data again, also after the store was closed and the program started anew.
 */
public class LicenceGateTest {

	/** Stores what a cleared key leaves behind, and a few records written over each other. */
	public static final class ClearedKey extends MIDlet {
		protected void startApp() {
			try {
				Lightpilot.saveRecord(257, new byte[] {0}, true);
				Lightpilot.saveRecord(300, new byte[] {1, 2}, false);
				Lightpilot.saveRecord(301, new byte[] {3}, false);
				Lightpilot.saveRecord(300, new byte[] {4, 5, 6}, true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			notifyDestroyed();
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	@Test
	public void aClearedKeyIsNoKey() throws Exception {
		MidletRunner.prepare();
		MidletRunner.runMidlet(ClearedKey.class);
		MidletRunner.start();
		MidletRunner.waitForScreen(14);
		assertNull(Lightpilot.licenseKey);
		MidletRunner.restart(LicenceGateTest.class, "recordsReadBack");
	}

	/** Second start, in a child JVM: the store is read afresh. */
	public static void recordsReadBack() throws Exception {
		MidletRunner.waitForScreen(14);
		assertArrayEquals(new byte[] {0}, Lightpilot.loadRecord(257));
		assertArrayEquals(new byte[] {4, 5, 6}, Lightpilot.loadRecord(300));
		assertArrayEquals(new byte[] {3}, Lightpilot.loadRecord(301));
		assertNull(Lightpilot.loadRecord(302));
		assertNull(Lightpilot.licenseKey);
	}
}
