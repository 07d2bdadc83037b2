package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.dialogText;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.waitFor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import navserver.NavServer;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.StringTable;

/** Job 1: without a stored key the program starts on the registration screen, the gate. */
public class RegistrationTest {

	private static List<Integer> kinds() {
		List<Integer> kinds = new ArrayList<Integer>();
		for (NavServer.Received r : NavServer.received()) {
			kinds.add(r.kind);
		}
		return kinds;
	}

	private static void waitForRequest(final int kind) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return kinds().contains(kind) && dialog() instanceof CommandScreen;
			}
		}, 15000);
	}

	@Test
	public void registeringAKeyShowsTheServersAnswer() throws Exception {
		MidletRunner.prepare();
		MidletRunner.start();
		MidletRunner.waitForScreen(14);

		// The connection test passes, the test key is refused; its answer is shown over the key form.
		waitForRequest(21);
		assertEquals(20, (int) kinds().get(0));
		assertEquals(StringTable.strings[346], dialogText());
		key(-6);
		assertNull(dialog());
		RegistrationScreen screen = (RegistrationScreen) Lightpilot.activeScreen;
		assertEquals(StringTable.strings[466], screen.title);

		// Up to the key field, FIRE opens the phone's editor; down to Register and FIRE.
		key(-1);
		key(-5);
		MidletRunner.enterText("ABCDE-12345-ABCDE-12345");
		key(-2);
		key(-5);
		waitForRequest(12);
		NavServer.Received registration = NavServer.received().get(NavServer.received().size() - 1);
		assertEquals("ABCDE12345ABCDE12345", registration.params.get("key"));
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
