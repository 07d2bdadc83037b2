package se.pridatra.lightpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import navserver.NavServer;

import se.pridatra.lp.util.GpsPoint;

/**
 * Other programs on the phone drive this one through port 13109, either with a length-prefixed command and
 * answer, or with an HTTP GET carrying cmd=.
 */
public class CommandServerTest {

	/** Connects to the command server, which starts listening on a thread of its own soon after the program. */
	private static Socket connect() throws Exception {
		final Socket[] s = new Socket[1];
		MidletRunner.waitFor(() -> {
			try {
				s[0] = new Socket("127.0.0.1", CommandServer.port);
				return true;
			} catch (ConnectException notYet) {
				return false;
			}
		});
		return s[0];
	}

	static String send(String command) throws Exception {
		Socket s = connect();
		try {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			byte[] bytes = command.getBytes("UTF-8");
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] answer = new byte[in.readInt()];
			in.readFully(answer);
			return new String(answer, "UTF-8");
		} finally {
			s.close();
		}
	}

	private static String get(String path) throws Exception {
		Socket s = connect();
		try {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				answer.write(b);
			}
			return answer.toString("UTF-8");
		} finally {
			s.close();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.startWithKey();
	}

	@Test
	public void anotherProgramAsksForThePositionAndShowsAPlace() throws Exception {
		assertEquals("0", send("5"));
		GpsPoint p = Lightpilot.gpsTracker.currentPosition;
		assertTrue(send("4").startsWith("0;" + p.getLatMicro() + ";" + p.getLonMicro() + ";"));

		assertEquals("HTTP/1.0 200 OK\r\n\r\n", get("/?cmd=2%3B-3390360%3B1842070%3BHarbour%20Grill%3B%3B%3B%3B%3B%3B%3B"));
		MidletRunner.waitForScreen(3);
		assertEquals(6, Lightpilot.getPreviousScreen());
	}

	/** Command 7 searches the address it was given; the one hit opens its details. */
	@Test
	public void addressSearch() throws Exception {
		assertEquals("0", send("7;zaf;Cape Town;;Long Street"));
		NavServer.Received r = MidletRunner.waitForRequest(1, 0);
		assertEquals("Long Street", r.params.get("street"));
		assertEquals("Cape Town", r.params.get("area"));
		MidletRunner.waitForScreen(6);
		assertEquals("Long Street 88, Cape Town", Lightpilot.activeScreen.title);
	}

	/** A command that cannot be carried out answers -1, an unknown one 0. */
	@Test
	public void brokenAndUnknownCommands() throws Exception {
		assertEquals("-1", send("2;north;east;Nowhere;;;;;;;"));
		assertEquals("0", send("99"));
	}
}
