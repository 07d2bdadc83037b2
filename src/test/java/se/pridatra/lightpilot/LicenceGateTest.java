package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * The gate: a key record of the single byte 0 (what a server's "invalid key" leaves) is no key, and without a key
 * another program's commands and the phone's own commands open no page and store nothing.
 */
public class LicenceGateTest {

	@Test
	public void aClearedKeyIsNoKey() throws Exception {
		MidletRunner.prepare();
		MidletRunner.beforeStart(() -> Lightpilot.saveRecord(257, new byte[] {0}, true));
		MidletRunner.start();
		MidletRunner.waitForScreen(14);
		assertNull(Lightpilot.licenseKey);

		assertEquals("-1", CommandServerTest.send("3;-3390360;1842070;Harbour Grill;;;;;;;"));
		assertEquals("-1", CommandServerTest.send("2;-3390360;1842070;Harbour Grill;;;;;;;"));
		MidletRunner.onEventThread(() -> MidletRunner.canvas().commandAction(
				new Command(StringTable.strings[31], Command.SCREEN, 3), MidletRunner.canvas()));
		Thread.sleep(500);
		assertEquals(14, Lightpilot.currentType());
		assertNull(MidletRunner.favourite("Harbour Grill"));
	}
}
