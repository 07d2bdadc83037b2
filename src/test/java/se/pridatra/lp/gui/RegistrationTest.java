package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.dialogText;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.requests;
import static se.pridatra.lightpilot.MidletRunner.waitFor;

import org.junit.Test;

import navserver.NavServer;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.StringTable;

/** Without a stored key the program starts on the registration screen, the gate. */
public class RegistrationTest {

	/** Waits for a request of this kind and the answer's message. */
	private static void waitForAnswer(final int kind) throws Exception {
		waitFor(() -> !requests(kind).isEmpty() && dialog() instanceof CommandScreen, 15000);
	}

	@Test
	public void registeringAKeyShowsTheServersAnswer() throws Exception {
		MidletRunner.prepare();
		MidletRunner.start();
		MidletRunner.waitForScreen(14);

		// The connection test passes, the test key is refused; its answer is shown over the key form.
		waitForAnswer(21);
		assertEquals(20, NavServer.received().get(0).kind);
		assertEquals(StringTable.strings[346], dialogText());
		key(-6);
		assertNull(dialog());
		RegistrationScreen screen = (RegistrationScreen) Lightpilot.activeScreen;
		assertEquals(StringTable.strings[466], screen.title);

		// Up to the key field, a digit key opens the phone's editor; down to Register and FIRE.
		key(-1);
		key('1');
		MidletRunner.enterText("ABCDE-12345-ABCDE-12345");
		key(-2);
		key(-5);
		waitForAnswer(12);
		assertEquals("ABCDE12345ABCDE12345", MidletRunner.lastRequest(12).params.get("key"));
		assertEquals(StringTable.strings[344], dialogText());

		// Refused: no key is stored and only registering or leaving is left.
		assertNull(Lightpilot.licenseKey);
		assertNull(Lightpilot.loadRecord(257));
		key(-6);
		key(-11);
		assertEquals(14, Lightpilot.currentType());
		assertTrue(dialog() instanceof AlertDialog);
		assertEquals(StringTable.strings[30], dialog().title);
	}
}
