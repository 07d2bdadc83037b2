package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.waitForPlatformRequest;

import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;

/**
 * Messages the server queued come with an answer and are shown, one dialog after the other, when the main
 * menu is entered; each one's button acts (web page, call, services page, subscriptions).
 */
public class ServerMessagesTest {

	@Test
	public void queuedMessagesAreShownOnTheMainMenu() throws Exception {
		MidletRunner.prepare("message|5|Your subscription ends soon.|Subscription",
				"message|2|A new services page is available.|Services",
				"message|4|Call us for help.|Support|||5550199|Call",
				"message|4|See the news.|News|http://news.example/|Open");
		MidletRunner.storeKey(true);
		MidletRunner.start();
		MidletRunner.platformRequests();

		// The services menu syncs with the server (its answer carries the messages); back on the main menu they show.
		MidletRunner.openServices();
		key(-11);
		assertEquals(0, Lightpilot.currentType());

		assertEquals("News", dialog().title);
		assertEquals("See the news.", MidletRunner.dialogText());
		key(-6);
		assertEquals("http://news.example/", waitForPlatformRequest("http://news"));

		assertEquals("Support", dialog().title);
		key(-6);
		assertEquals("tel:5550199", waitForPlatformRequest("tel:"));

		assertEquals("Services", dialog().title);
		key(-6);
		assertTrue(waitForPlatformRequest("http://navhelp.example/help.jsp?lang=en").contains("&version=80_1.0.0"));

		assertEquals("Subscription", dialog().title);
		key(-6);
		MidletRunner.waitForScreen(15);
	}
}
