package se.pridatra.lp.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import navserver.NavServer;

import org.junit.Test;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.MidletRunner;
import se.pridatra.lp.util.GeoPoint;

/**
 * What every answer rests on: the result code decides between onStatus and onResult (with the server's text),
 * server messages are kept for the main menu, and requests wait while no licence key is stored.
 */
public class RequestTest {

	/**
	 * The calls a handler got, as "status kind" or "result kind code text", each on MicroEmulator's event thread,
	 * the only one its UI may be changed on.
	 */
	static final List<String> calls = new ArrayList<String>();

	static final ResponseHandler handler = new ResponseHandler() {
		public void onResult(Request request, int kind, int code, Object text) {
			synchronized (calls) {
				calls.add(onEventThread() + "result " + kind + " " + code + " " + text);
			}
		}

		public void onStatus(Request request, int kind, Object payload) {
			synchronized (calls) {
				calls.add(onEventThread() + "status " + kind + " " + payload);
			}
		}

		public void onCommand(short command, Object object) {
		}
	};

	private static String onEventThread() {
		return "event-thread".equals(Thread.currentThread().getName()) ? "" : Thread.currentThread().getName() + ": ";
	}

	private static String next() throws Exception {
		MidletRunner.waitFor(() -> {
			synchronized (calls) {
				return !calls.isEmpty();
			}
		});
		synchronized (calls) {
			return calls.remove(0);
		}
	}

	@Test
	public void answersCommandsAndTheDeferredQueue() throws Exception {
		MidletRunner.startWithKey();
		String key = Lightpilot.licenseKey;

		// Code 0: the payload to onStatus; the server's first answer to this phone brings its message (type 3),
		// which waits for the main menu.
		Request.create(handler);
		assertEquals("status 27 No news today.", next());
		RemoteCommand message = (RemoteCommand) Request.pendingCommands.lastElement();
		assertEquals(3, message.type);
		assertEquals("Welcome to the test server.", message.command);

		// A refusal: the code and the server's text to onResult.
		Request.create("ABCDE12345ABCDE12345", handler, false);
		assertEquals("result 12 12 This test server registers no licence keys.", next());
		assertEquals(key, Lightpilot.licenseKey);
		assertNull(Request.create("ABCDE-12345-ABCDE-1234", handler, false));

		// No server: the connection failure code.
		NavServer.setTransports(false, false);
		Request.create("CODE", handler);
		assertEquals("result 19 1000 null", next());
		NavServer.setTransports(true, true);

		// Without a key only the registration kinds go out; the others wait, and clearPending drops them.
		int sent = NavServer.received().size();
		Lightpilot.licenseKey = null;
		Request waiting = Request.requestUpdate(new GeoPoint(-33.92f, 18.42f), handler);
		Request.create(handler, 0, false);
		assertEquals("status 20 null", next());
		assertEquals(1, waiting.state);
		Request.clearPending();
		Lightpilot.licenseKey = key;
		Request.create(handler);
		assertEquals("status 27 No news today.", next());
		assertEquals(sent + 2, NavServer.received().size());
		assertEquals(20, NavServer.received().get(sent).kind);
		assertEquals(27, NavServer.received().get(sent + 1).kind);
		assertEquals(1, waiting.state);

		// The progress dialog's Cancel closes it, also once its request has finished.
		final Request done = Request.create(handler);
		next();
		MidletRunner.onEventThread(() -> Lightpilot.createAlert("News", done));
		MidletRunner.command(7);
		assertNull(MidletRunner.dialog());
	}
}
