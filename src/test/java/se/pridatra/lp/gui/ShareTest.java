package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.util.ContactBookManager;
import se.pridatra.lp.util.KeyValuePair;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.ListWidget;

/** Sharing a place, an SMS recipient from the phone's contacts, and the contacts' phone labels. */
public class ShareTest {

	static final String PLACE = "2;-3390360;1842070;Harbour Grill;http://127.0.0.1/harbour;+27215550101;Seafood;zaf;Cape Town;8001;Dock Road";

	static File outbox;

	/** The phone's contacts (name;number;kind) and its SMS outbox; the GPS stands in Long Street. */
	@BeforeClass
	public static void startProgram() throws Exception {
		File contacts = File.createTempFile("contacts", ".txt");
		Files.write(contacts.toPath(), Arrays.asList("Johan Smit;+27825550109;16", "Anna Berg;+46701112233;16",
				"Anna Berg;+4687001122;8", "Anna Berg;+4687001199;512", "Carl Dahl;+4687001100;4", "Carl Dahl;+46740001111;64",
				"Carl Dahl;+4687001133;1", "Carl Dahl;+46701234567;128", "Carl Dahl;08-700 11 44;0", "Carl Dahl;+46709999999;32",
				"Carl Dahl;+46708888888;144"));
		outbox = File.createTempFile("outbox", ".txt");
		System.setProperty("lightpilot.contacts", contacts.getPath());
		System.setProperty("lightpilot.sms.outbox", outbox.getPath());
		MidletRunner.startAt("-33.9249 18.4241 0 0");
	}

	static ListWidget list(String field) throws Exception {
		java.lang.reflect.Field f = Lightpilot.activeScreen.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (ListWidget) f.get(Lightpilot.activeScreen);
	}

	@Test
	public void smsToAContact() throws Exception {
		PlaceJobsTest.showPlace(PLACE);
		MidletRunner.command(148);
		MidletRunner.waitForScreen(46);
		assertEquals("Share by text message", Lightpilot.activeScreen.title);

		// the recipient box (up to it) offers the contact book
		MidletRunner.key(-1);
		MidletRunner.key(-4);
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		MidletRunner.waitForScreen(10);
		assertEquals("Choose a contact", Lightpilot.activeScreen.title);
		ListWidget contacts = list("itemList");
		assertEquals(11, contacts.getCount());
		PlaceEntry2 first = (PlaceEntry2) contacts.getItem(0);
		assertEquals("Anna Berg", first.getName());
		assertEquals("+46701112233 (Mobile)", first.getTitle());

		// Johan Smit's number becomes the recipient
		for (int i = 0; i < 20 && !"Johan Smit".equals(((PlaceEntry2) contacts.getSelected()).getName()); i++) {
			MidletRunner.key(-2);
		}
		MidletRunner.key(-5);
		MidletRunner.waitForScreen(46);
		java.lang.reflect.Field f = ShareForm.class.getDeclaredField("choiceBox");
		f.setAccessible(true);
		assertEquals("+27825550109", ((se.pridatra.lp.widget.InputField) f.get(Lightpilot.activeScreen)).getText());

		// send: the server answers with the text message, which the phone sends
		MidletRunner.command(148);
		MidletRunner.waitFor(() -> outbox.length() > 0);
		List<String> sent = Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).startsWith("+27825550109\t"));
		assertTrue(sent.get(0), sent.get(0).contains("Harbour Grill http://127.0.0.1:" + MidletRunner.port + "/share?id="));
		assertEquals("Harbour Grill", MidletRunner.lastRequest(14).params.get("destination"));
		MidletRunner.waitForScreen(6);
		MidletRunner.waitForDialog(StringTable.strings[5]); // the answer's handling shows it last, after the page
		assertEquals("Sent to +27825550109.", MidletRunner.dialogText());
		MidletRunner.command(0);

		// the same number again, typed this time, is stored as a recent recipient of its own
		MidletRunner.command(148);
		MidletRunner.waitForScreen(46);
		MidletRunner.typeInto("+27825550109");
		MidletRunner.command(148);
		MidletRunner.waitFor(() -> Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8).size() > 1);
		assertFalse(Settings.recentItems.toString(), Settings.recentItems.contains(null));
		assertEquals("+27825550109", ((KeyValuePair) Settings.recentItems.elementAt(0)).value);
		MidletRunner.waitForScreen(6);
		MidletRunner.waitForDialog(StringTable.strings[5]);
		MidletRunner.command(0);
	}

	@Test
	public void shareOnTwitter() throws Exception {
		PlaceJobsTest.showPlace(PLACE);
		// a text message form first, which lays out the recipient box
		MidletRunner.command(148);
		MidletRunner.waitForScreen(46);
		MidletRunner.command(0);
		MidletRunner.waitForScreen(6);

		// the page's menu, Share: its submenu is drawn last, straight after the menu's rows (no stray fill over them)
		MidletRunner.key(-6);
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		final BaseScreen menu = MidletRunner.dialog();
		final List<String> drawn = new ArrayList<String>();
		final java.awt.Graphics2D awt = new BufferedImage(240, 320, BufferedImage.TYPE_INT_ARGB).createGraphics();
		awt.setClip(0, 0, 240, 320);
		MidletRunner.onEventThread(() -> menu.paint(new J2SEDisplayGraphics(awt, null) {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text);
			}

			public void fillRect(int x, int y, int w, int h) {
				drawn.add("fill");
			}
		}));
		int frame = drawn.indexOf("Send by text message") - 1;
		assertEquals(drawn.toString(), Arrays.asList("fill", "Send by text message", "Share on Twitter", "Share on Facebook"),
				drawn.subList(frame, drawn.size()));
		assertFalse(drawn.toString(), drawn.get(frame - 1).equals("fill"));
		MidletRunner.key(-2);
		MidletRunner.key(-5);
		MidletRunner.waitForScreen(46);
		assertEquals("Post to Twitter", Lightpilot.activeScreen.title);
		assertFalse("no recipient box", MidletRunner.widgets().get(0).visible);

		// a tap on the message field types the post's text (the hidden recipient box takes no taps)
		BaseWidget message = MidletRunner.widgets().get(1);
		MidletRunner.tap(message.left + message.width / 2, message.top + message.height / 2);
		MidletRunner.enterText("Fresh fish today");
		MidletRunner.platformRequests();
		MidletRunner.command(148);
		// the server's page for the post is offered, then handed to the phone
		MidletRunner.waitFor(() -> MidletRunner.dialog() instanceof AlertDialog);
		assertEquals("twitter", MidletRunner.lastRequest(14).params.get("service"));
		assertEquals("Fresh fish today", MidletRunner.lastRequest(14).params.get("message"));
		assertEquals("Open the page to post on twitter.", MidletRunner.dialogText());
		MidletRunner.command(6);
		MidletRunner.waitForPlatformRequest("http://127.0.0.1:" + MidletRunner.port + "/share?id=");
	}

	/** The contact picker labels each number by its kind; combined or unknown kinds read "Other". */
	@Test
	public void phoneLabelsOfContacts() {
		Route contacts = ContactBookManager.getInstance().getContacts(0);
		List<String> carl = new ArrayList<String>();
		for (int i = 0; i < contacts.getCount(); i++) {
			if ("Carl Dahl".equals(contacts.getItem(i).getName())) {
				carl.add(contacts.getItem(i).getTitle() + " = " + contacts.getItem(i).extras);
			}
		}
		assertEquals(Arrays.asList("+4687001100 (Fax) = +4687001100", "+46740001111 (Pager) = +46740001111",
				"+4687001133 (Assistant) = +4687001133", "+46701234567 (Preferred) = +46701234567",
				"08-700 11 44 (Telephone) = 087001144", "+46709999999 (Other) = +46709999999",
				"+46708888888 (Other) = +46708888888"), carl);
	}
}
