package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.key;

import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.StringTable;

/** Back on the main menu asks whether to exit; yes shows the exit splash and ends the program. */
public class ExitTest {

	@Test
	public void backAndYesEndTheProgram() throws Exception {
		MidletRunner.startWithKey();

		key(-11);
		assertTrue(dialog() instanceof AlertDialog);
		assertEquals(StringTable.strings[30], dialog().title);
		// Back on the question is "no"; back again asks again.
		key(-11);
		assertNull(dialog());
		key(-11);
		assertEquals(StringTable.strings[30], dialog().title);

		// Yes: an exit splash of its own, shown for 200 ms, then the end.
		final SplashCanvas startSplash = Lightpilot.instance.splashScreen;
		key(-6);
		MidletRunner.waitFor(() -> Lightpilot.destroyed);
		assertNotSame(startSplash, Lightpilot.instance.splashScreen);
	}
}
