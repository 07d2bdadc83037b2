package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.key;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.StringTable;

/** Job 38: back on the main menu asks whether to exit; yes shows the exit splash and ends the program. */
public class ExitTest {

	@Test
	public void backAndYesEndTheProgram() throws Exception {
		MidletRunner.prepare();
		MidletRunner.storeKey(true);
		MidletRunner.start();

		key(-11);
		assertTrue(dialog() instanceof AlertDialog);
		assertEquals(StringTable.strings[30], dialog().title);
		// Back on the question is "no"; back again asks again.
		key(-11);
		assertTrue(dialog() == null);
		key(-11);
		assertEquals(StringTable.strings[30], dialog().title);

		key(-6);
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Display.getDisplay(Lightpilot.instance).getCurrent() instanceof SplashCanvas;
			}
		}, 10000);
		MidletRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Lightpilot.destroyed;
			}
		}, 10000);
	}
}
