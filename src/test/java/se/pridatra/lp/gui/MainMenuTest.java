package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.canvas;
import static se.pridatra.lightpilot.MidletRunner.dialog;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.widget.MenuItem2;

/** Dialling a number, and the help pages and about box, from the main menu, behind the gate. */
public class MainMenuTest {

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startWithKey();
		MidletRunner.platformRequests();
	}

	/** The phone's own command of that label on the canvas (as its command menu offers it). */
	private static Command phoneCommand(String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(canvas())) {
			if (label.equals(((Command) c).getLabel())) {
				return (Command) c;
			}
		}
		return null;
	}

	@Test
	public void dialANumber() throws Exception {
		final Command dial = phoneCommand(StringTable.strings[58]);
		assertNotNull(dial);
		MidletRunner.onEventThread(() -> canvas().commandAction(dial, canvas()));
		MidletRunner.enterText("5550123");
		assertEquals("tel:5550123", MidletRunner.waitForPlatformRequest("tel:"));
	}

	/** Opens the page menu with the menu key and picks the entry of this command as the user would: down to it, FIRE. */
	private static void pick(int command) throws Exception {
		MidletRunner.key(-6);
		for (int i = 0; i < 5 && ((MenuItem2) dialog().getFocusedWidget()).commandId != command; i++) {
			MidletRunner.key(-2);
		}
		assertEquals(command, ((MenuItem2) dialog().getFocusedWidget()).commandId);
		MidletRunner.key(-5);
	}

	@Test
	public void pageMenuDialsAndOpensTheHomeAndSupportPages() throws Exception {
		MidletRunner.toMainMenu();
		final int before = MidletRunner.platformRequests().size();
		pick(65);
		MidletRunner.waitFor(() -> MidletRunner.platformRequests().size() > before);
		assertEquals("http://navhelp.example/", MidletRunner.platformRequests().get(before));
		pick(85);
		MidletRunner.waitFor(() -> MidletRunner.platformRequests().size() > before + 1);
		assertTrue(MidletRunner.platformRequests().get(before + 1).startsWith("http://navhelp.example/help.jsp?lang=en"));
		pick(93);
		MidletRunner.enterText("5550188");
		assertEquals("tel:5550188", MidletRunner.waitForPlatformRequest("tel:5550188"));
	}

	@Test
	public void helpPagesAndAboutBox() throws Exception {
		// Help (42) and the home page (65) from the main menu open in the phone's browser.
		final int before = MidletRunner.platformRequests().size();
		MidletRunner.command(42);
		MidletRunner.waitFor(() -> MidletRunner.platformRequests().size() > before);
		String help = MidletRunner.platformRequests().get(before);
		assertTrue(help, help.startsWith("http://navhelp.example/help.jsp?lang=en&version=80_1.0.0"));
		MidletRunner.command(65);
		MidletRunner.waitFor(() -> MidletRunner.platformRequests().size() > before + 1);
		assertEquals("http://navhelp.example/", MidletRunner.platformRequests().get(before + 1));

		MidletRunner.openServices();
		// Settings, My subscription, About: down twice and FIRE.
		MidletRunner.key(-2);
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		assertEquals(StringTable.strings[186], dialog().title);
		assertTrue(MidletRunner.dialogText().contains("Lightpilot 1.0.0"));
		assertEquals(19, Lightpilot.currentType());
		// After About the services page's tile (42), with the width and address the server's message gave.
		MidletRunner.command(0);
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		assertEquals("http://127.0.0.1/services", MidletRunner.waitForPlatformRequest("http://127.0.0.1/"));
	}
}
