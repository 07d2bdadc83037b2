package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static se.pridatra.lightpilot.MidletRunner.dialog;
import static se.pridatra.lightpilot.MidletRunner.dialogText;
import static se.pridatra.lightpilot.MidletRunner.key;
import static se.pridatra.lightpilot.MidletRunner.requests;
import static se.pridatra.lightpilot.MidletRunner.waitFor;

import java.util.ArrayList;
import java.util.List;

import navserver.NavServer;

import org.junit.Test;

import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;

/** The hidden connection test (1234 on the main menu) tries HTTP, the socket and the alternate address. */
public class ServerConnectionTest {

	/** The connection tests the server has read: protocol/alternate over which transport. */
	private static List<String> tries() {
		List<String> list = new ArrayList<String>();
		for (NavServer.Received r : requests(20)) {
			list.add(r.params.get("protocol") + "/" + r.params.get("alternate") + " " + r.transport);
		}
		return list;
	}

	/** Types the code, confirms the question and waits for the result; returns its text. */
	private static String connectionTest() throws Exception {
		MidletRunner.type("1234");
		assertEquals(StringTable.strings[194], dialog().title);
		key(-6);
		waitFor(() -> dialog() instanceof CommandScreen);
		String text = dialogText();
		key(-6);
		return text;
	}

	@Test
	public void connectionTestTriesHttpSocketAndAlternate() throws Exception {
		MidletRunner.startWithKey();

		// HTTP works.
		assertEquals(StringTable.strings[382], connectionTest());
		assertEquals("[0/false http]", tries().toString());

		// HTTP fails, the socket works: the socket is kept for all requests.
		NavServer.setTransports(false, true);
		assertEquals(StringTable.strings[382], connectionTest());
		assertEquals("[0/false http, 0/false http, 1/false socket]", tries().toString());
		assertEquals(1, Settings.fontSize);

		// Nothing works: both protocols, to the address and to the alternate one, then the failure.
		NavServer.setTransports(false, false);
		assertEquals(StringTable.strings[362], connectionTest());
		assertEquals("[0/false http, 0/false http, 1/false socket, 1/false socket, 0/false http, 1/true socket, 0/true http]",
				tries().toString());
		assertEquals(1, Settings.fontSize);
	}
}
