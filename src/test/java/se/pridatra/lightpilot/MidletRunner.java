package se.pridatra.lightpilot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import navserver.NavServer;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.MainCanvas;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in this JVM, against the navigation server stand-in on a
 * free loopback port, with a user.home of its own. One MIDlet start per JVM (surefire forks a JVM per test class).
 * A test that begins behind the licence gate stores a key record first, through the record store.
 */
public final class MidletRunner {

	/** A key as the server would have granted it: the tests store it themselves. */
	public static final String KEY = "TESTKEY0000000000001";

	public static File home;
	public static int port;

	private MidletRunner() {
	}

	/** A fresh user.home and the server stand-in; call first. */
	public static void prepare() throws IOException {
		home = Files.createTempDirectory("lightpilot").toFile();
		System.setProperty("user.home", home.getPath());
		port = NavServer.start(0, "stubs/navserver/places.txt");
	}

	/** Stores the key record (257) and, when asked, the accepted terms in the settings record, before the start. */
	public static void storeKey(boolean termsAccepted) throws IOException {
		Seed.termsAccepted = termsAccepted;
		headless(Seed.class.getName());
	}

	/** Starts GarmapforMobile and waits until its first screen (main menu or registration) is up. */
	public static void start() throws Exception {
		headless(GarmapforMobile.class.getName());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Lightpilot.initialized && Lightpilot.currentType() >= 0;
			}
		}, 20000);
	}

	private static void headless(String midlet) throws IOException {
		File jad = new File(home, "lightpilot.jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Lightpilot\nMIDlet-Version: 1.0.0\nNav-Server: 127.0.0.1:" + port + "\n");
		w.close();
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
				"--resizableDevice", "240", "320", midlet, "--propertiesjad", jad.getPath() });
	}

	/** Runs r on the MIDlet's event thread and waits for it. */
	public static void onEventThread(final Runnable r) {
		final CountDownLatch latch = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		Display.getDisplay(Lightpilot.instance).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				latch.countDown();
			}
		});
		try {
			assertTrue("event thread stuck", latch.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	public static MainCanvas canvas() {
		return Lightpilot.getCanvas();
	}

	/** Presses and releases a key (a MIDP key code: '0'..'9', '*', '#', or a game key's code). */
	public static void key(final int keyCode) {
		onEventThread(new Runnable() {
			public void run() {
				canvas().keyPressed(keyCode);
				canvas().keyReleased(keyCode);
			}
		});
	}

	/** Types the digits or letters of a string as key presses. */
	public static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	/** Taps the screen at (x, y). */
	public static void tap(final int x, final int y) {
		onEventThread(new Runnable() {
			public void run() {
				canvas().pointerPressed(x, y);
				canvas().pointerReleased(x, y);
			}
		});
	}

	/** Issues a command as a menu, a soft key or a button would: to the open dialog, else to the screen. */
	public static void command(final int id) {
		onEventThread(new Runnable() {
			public void run() {
				canvas().onCommand((short) id, null);
			}
		});
	}

	/** The open dialog, or null. */
	public static BaseScreen dialog() {
		return Lightpilot.currentScreen;
	}

	/** Waits until the condition holds; fails after the timeout. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met within " + millis + " ms");
	}

	/** Waits until the screen with this id is on top. */
	public static void waitForScreen(final int id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Lightpilot.currentType() == id;
			}
		}, 10000);
	}

	/**
	 * Starts the program again in a child JVM on the same user.home and server, as the phone would after an exit, and
	 * runs the named static method of a test class there once the program is up. Returns its output; fails when the
	 * method fails.
	 */
	public static String restart(Class<?> test, String method) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-Dandroid.sdk=" + System.getProperty("android.sdk", "7"));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(SecondStart.class.getName());
		cmd.add(home.getPath());
		cmd.add(String.valueOf(port));
		cmd.add(test.getName());
		cmd.add(method);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		Reader r = new InputStreamReader(p.getInputStream(), "UTF-8");
		char[] buf = new char[4096];
		for (int n; (n = r.read(buf)) > 0;) {
			out.append(buf, 0, n);
		}
		assertTrue("second start timed out", p.waitFor(60, TimeUnit.SECONDS));
		if (p.exitValue() != 0) {
			fail("second start failed:\n" + out);
		}
		return out.toString();
	}

	/** The child JVM of {@link #restart}. */
	public static final class SecondStart {
		public static void main(String[] args) {
			try {
				home = new File(args[0]);
				System.setProperty("user.home", home.getPath());
				port = Integer.parseInt(args[1]);
				start();
				Class.forName(args[2]).getMethod(args[3]).invoke(null);
				System.exit(0);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				System.exit(1);
			}
		}
	}

	/** A MIDlet of the test's own that stores the key record, as a registration the server accepted would. */
	public static final class Seed extends MIDlet {
		static boolean termsAccepted;

		protected void startApp() {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new DataOutputStream(bytes).writeUTF(KEY);
				Lightpilot.saveRecord(257, bytes.toByteArray(), true);
				if (termsAccepted) {
					Settings.initLanguages();
					Settings.showWaypoints = true;
					Lightpilot.saveRecord(1, Settings.saveSettings(), true);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			notifyDestroyed();
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}
}
