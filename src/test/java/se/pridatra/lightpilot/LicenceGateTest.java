package se.pridatra.lightpilot;

import static org.junit.Assert.assertNull;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The gate: a key record of the single byte 0 (what a server's "invalid key" leaves) is no key. */
public class LicenceGateTest {

	/** Stores what a cleared key leaves behind. */
	public static final class ClearedKey extends MIDlet {
		protected void startApp() {
			try {
				Lightpilot.saveRecord(257, new byte[] {0}, true);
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
	}
}
