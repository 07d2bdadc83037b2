package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.waitForDialog;

import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;

/** Until the start-up terms are accepted, every start fetches them (request 29) and asks. */
public class TermsTest {

	@Test
	public void acceptingTheTermsIsKeptAndRefusingAsksToExit() throws Exception {
		MidletRunner.prepare();
		MidletRunner.storeKey(false);
		MidletRunner.start();
		waitForDialog(StringTable.strings[38]);
		assertTrue(MidletRunner.dialogText().startsWith("Terms of use: the map and search data"));

		// Refusing asks whether to exit; "No" there comes back to the terms.
		key(-7);
		waitForDialog(StringTable.strings[30]);
		key(-7);
		waitForDialog(StringTable.strings[38]);
		assertFalse(Lightpilot.destroyed);

		key(-6);
		assertNull(dialog());
		assertTrue(Settings.showWaypoints);
		MidletRunner.restart(TermsTest.class, "acceptedBefore");
		assertEquals(1, MidletRunner.requests(29).size());
	}

	/** Second start, in a child JVM: the acceptance was stored, no terms are asked for. */
	public static void acceptedBefore() {
		assertTrue(Settings.showWaypoints);
		assertNull(dialog());
	}
}
