package se.pridatra.lightpilot;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The gate: a key record of the single byte 0 (what a server's "invalid key" leaves) is no key. */
public class LicenceGateTest {

	@Test
	public void aClearedKeyIsNoKey() throws Exception {
		MidletRunner.prepare();
		MidletRunner.beforeStart(() -> Lightpilot.saveRecord(257, new byte[] {0}, true));
		MidletRunner.start();
		MidletRunner.waitForScreen(14);
		assertNull(Lightpilot.licenseKey);
	}
}
