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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import navserver.NavServer;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.DestinationStore;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.util.ListEntry;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.InputField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in this JVM, against the navigation server stand-in on a
 * free loopback port, with a user.home of its own. One MIDlet start per JVM (surefire forks a JVM per test class).
 * A test that begins behind the licence gate stores a key record first, through the record store.
 */
public final class MidletRunner {

	/** A key as the server would have granted it: the tests store it themselves. */
	private static final String KEY = "TESTKEY0000000000001";

	private static File home;
	public static int port;

	private MidletRunner() {
	}

	/**
	 * A fresh user.home and the server stand-in; call first. The stand-in serves stubs/navserver/places.txt and these
	 * data lines after it (e.g. `message|...`).
	 */
	public static void prepare(String... data) throws IOException {
		home = Files.createTempDirectory("lightpilot").toFile();
		System.setProperty("user.home", home.getPath());
		File places = new File(home, "places.txt");
		List<String> all = new ArrayList<String>(Files.readAllLines(new File("stubs/navserver/places.txt").toPath()));
		all.addAll(Arrays.asList(data));
		Files.write(places.toPath(), all);
		port = NavServer.start(0, places.getPath());
	}

	/**
	 * Stores the key record (257), as a registration the server accepted would, and, when asked, the accepted terms
	 * in the settings record, before the start.
	 */
	public static void storeKey(boolean termsAccepted) throws IOException {
		beforeStart(() -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(KEY);
			Lightpilot.saveRecord(257, bytes.toByteArray(), true);
			if (termsAccepted) {
				Settings.initLanguages();
				Settings.showWaypoints = true;
				Lightpilot.saveRecord(1, Settings.saveSettings(), true);
			}
		});
	}

	/** What a test stores through the record store before the program starts. */
	public interface Records {
		void store() throws IOException;
	}

	private static Records records;

	/** Runs the storing inside MicroEmulator, in a MIDlet of the test's own, before the program starts. */
	public static void beforeStart(Records r) throws IOException {
		records = r;
		runMidlet(Setup.class);
	}

	/**
	 * Starts GarmapforMobile and waits until its first screen (main menu or registration) is up. Its command server
	 * listens on a free port, not on 13109, which another test run on the machine may hold.
	 */
	public static void start() throws Exception {
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			CommandServer.port = free.getLocalPort();
		}
		runMidlet(GarmapforMobile.class);
		waitFor(() -> Lightpilot.initialized && Lightpilot.currentType() >= 0, 20000);
	}

	/** Prepares, stores the key with the terms accepted and starts the program: on the main menu, behind the gate. */
	public static void startWithKey() throws Exception {
		prepare();
		storeKey(true);
		start();
	}

	/**
	 * Like {@link #startWithKey}, with a GPS receiver that replays these fixes (`lat lon [speed course]`, one a second,
	 * the last one repeated); waits for the first fix.
	 */
	public static void startAt(String... fixes) throws Exception {
		startAt(new String[0], fixes);
	}

	/** Like {@link #startAt(String...)}, the stand-in serving these data lines after places.txt (see prepare). */
	public static void startAt(String[] data, String... fixes) throws Exception {
		prepare(data);
		File track = new File(home, "track.txt");
		Files.write(track.toPath(), Arrays.asList(fixes));
		System.setProperty("lightpilot.gps.track", track.getPath());
		storeKey(true);
		start();
		waitFor(() -> Lightpilot.gpsTracker.hasFix());
	}

	/** Runs a MIDlet (the program, or the test's own that stores records before the start) headless. */
	private static void runMidlet(Class<? extends MIDlet> midlet) throws IOException {
		File jad = new File(home, "lightpilot.jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Lightpilot\nMIDlet-Version: 1.0.0\nNav-Server: 127.0.0.1:" + port + "\n");
		w.close();
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
				"--resizableDevice", "240", "320", midlet.getName(), "--propertiesjad", jad.getPath() });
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
		onEventThread(() -> {
			canvas().keyPressed(keyCode);
			canvas().keyReleased(keyCode);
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
		onEventThread(() -> {
			canvas().pointerPressed(x, y);
			canvas().pointerReleased(x, y);
		});
	}

	/** Issues a command as a menu, a soft key or a button would: to the open dialog, else to the screen. */
	public static void command(final int id) {
		onEventThread(() -> canvas().onCommand((short) id, null));
	}

	/**
	 * Types text into the phone's text box that an input field opened (a digit key or FIRE on the field) and
	 * confirms it, as the user would with OK. Fails when no text box is shown.
	 */
	public static void enterText(final String text) {
		onEventThread(() -> {
			javax.microedition.lcdui.Displayable d = Display.getDisplay(Lightpilot.instance).getCurrent();
			assertTrue("no text box open: " + d, d instanceof javax.microedition.lcdui.TextBox);
			javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) d;
			box.setString(text);
			((javax.microedition.lcdui.CommandListener) box).commandAction(
					new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1), box);
		});
	}

	/** Taps the page's first enabled text field and types the text into the text box it opens. */
	public static void typeInto(String text) throws Exception {
		waitForSync(); // e.g. the one a search page starts
		for (BaseWidget w : widgets()) {
			if (w instanceof InputField && w.enabled) {
				tap(w.left + w.width / 2, w.top + w.height / 2 - Lightpilot.activeScreen.scrollOffset);
				enterText(text);
				return;
			}
		}
		throw new AssertionError("no text field on " + Lightpilot.activeScreen);
	}

	/**
	 * Searches from the main menu's Find screen and opens the nearest hit's details (6). The text confirmed in the
	 * search field starts the search (its search button's command) with a progress dialog: no further command, which
	 * that dialog or the hit's page would take.
	 */
	public static void openPlace(String text) throws Exception {
		command(18);
		waitForScreen(36);
		typeInto(text);
		waitFor(() -> (Lightpilot.currentType() == 9 || Lightpilot.currentType() == 6) && dialog() == null);
		if (Lightpilot.currentType() == 9) {
			key(-5);
			waitForScreen(6);
		}
	}

	/** Opens the services menu from the main menu (command 108, screen 19) and waits for the server's services. */
	public static void openServices() throws Exception {
		command(108);
		waitForScreen(19);
		waitForSync();
	}

	/**
	 * Waits until the favourites sync (kind 18) that a page started (a search page, the services menu) has been
	 * answered and handled, the page rebuilt with what it brought (e.g. the services), and no dialog is open: its
	 * progress dialog closes before the page is rebuilt.
	 */
	public static void waitForSync() throws Exception {
		final java.lang.reflect.Field pending = FavouritesScreen.class.getDeclaredField("pendingRequest");
		pending.setAccessible(true);
		waitFor(() -> pending.get(Lightpilot.getScreen(2)) == null && dialog() == null);
	}

	/** Back to the main menu as the back command goes, closing the dialogs on the way (e.g. server messages). */
	public static void toMainMenu() {
		for (int i = 0; i < 20 && (dialog() != null || Lightpilot.currentType() != 0); i++) {
			command(0);
		}
		assertEquals(0, Lightpilot.currentType());
		assertNull(dialog());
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

	/** Waits up to 10 s until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10000);
	}

	/** Waits until the screen with this id is on top. */
	public static void waitForScreen(final int id) throws Exception {
		waitFor(() -> Lightpilot.currentType() == id);
	}

	/** Waits until no dialog is open (e.g. a request's progress has closed). */
	public static void waitForNoDialog() throws Exception {
		waitFor(() -> dialog() == null);
	}

	/**
	 * Waits until the details of a traffic message have its texts, which they ask for with a progress dialog once
	 * shown, and that dialog has closed: a command sent meanwhile would go to it.
	 */
	public static void waitForTexts(final se.pridatra.lp.util.TrafficMessage message) throws Exception {
		waitFor(() -> message.description != null && dialog() == null);
	}

	/** Waits until a dialog with this title is open. */
	public static void waitForDialog(final String title) throws Exception {
		waitFor(() -> dialog() != null && title.equals(dialog().title));
	}

	/** The requests of this kind the server stand-in received, oldest first. */
	public static List<NavServer.Received> requests(int kind) {
		List<NavServer.Received> list = new ArrayList<NavServer.Received>();
		for (NavServer.Received r : NavServer.received()) {
			if (r.kind == kind) {
				list.add(r);
			}
		}
		return list;
	}

	/** The last request of this kind the server stand-in received, or null. */
	public static NavServer.Received lastRequest(int kind) {
		List<NavServer.Received> list = requests(kind);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** Waits for the request of this kind with index n (from 0, in the order received) and returns it. */
	public static NavServer.Received waitForRequest(final int kind, final int n) throws Exception {
		waitFor(() -> requests(kind).size() > n, 15000);
		return requests(kind).get(n);
	}

	/**
	 * Waits for the latest request of this kind whose parameter has this value (e.g. the details request of the place
	 * shown, by its name) and returns it: a request an earlier step started may still arrive after this one.
	 */
	public static NavServer.Received waitForRequest(final int kind, final String param, final Object value) throws Exception {
		final NavServer.Received[] found = new NavServer.Received[1];
		waitFor(() -> {
			for (NavServer.Received r : requests(kind)) {
				if (value.equals(r.params.get(param))) {
					found[0] = r;
				}
			}
			return found[0] != null;
		}, 15000);
		return found[0];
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

	/** The text the open dialog shows (its text panels' lines joined by spaces), or null without a dialog. */
	public static String dialogText() throws Exception {
		BaseScreen d = dialog();
		return d == null ? null : texts(d, new StringBuilder()).toString();
	}

	/** The title of the page on top and the texts of its text panels (lines and headings), joined by spaces. */
	public static String screenText() throws Exception {
		return texts(Lightpilot.activeScreen, new StringBuilder(String.valueOf(Lightpilot.activeScreen.title))).toString();
	}

	/** Appends the lines of the screen's text panels (also those of its scrollable lists). */
	private static StringBuilder texts(Object screen, StringBuilder sb) throws Exception {
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object v = f.get(screen);
				if (v instanceof se.pridatra.lp.widget.ScrollableList) {
					java.lang.reflect.Field m = v.getClass().getDeclaredField("model");
					m.setAccessible(true);
					v = m.get(v);
				}
				if (v instanceof TextPanel) {
					TextPanel p = (TextPanel) v;
					for (int i = 0; i < p.getItemCount(); i++) {
						Object item = p.getItem(i);
						String text = item instanceof ListEntry ? ((ListEntry) item).getText()
								: item instanceof String ? (String) item : null;
						if (text != null) {
							sb.append(sb.length() > 0 ? " " : "").append(text);
						}
					}
				}
			}
		}
		return sb;
	}

	private static final List<String> platformRequests = new ArrayList<String>();

	private static boolean listening;

	/**
	 * The URLs the program handed to the phone (MIDlet.platformRequest), oldest first. Headless MicroEmulator reports
	 * each as an info message on a thread of its own; the first call starts listening, so call it before the action.
	 */
	public static List<String> platformRequests() {
		synchronized (platformRequests) {
			if (!listening) {
				listening = true;
				org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
					public void showMessage(int level, String title, String text, Throwable t) {
						String prefix = "MIDlet requests that the device handle the following URL: ";
						if (text != null && text.startsWith(prefix)) {
							synchronized (platformRequests) {
								platformRequests.add(text.substring(prefix.length()));
							}
						}
					}
				});
			}
			return new ArrayList<String>(platformRequests);
		}
	}

	/** Waits until the program has handed a URL starting with prefix to the phone, and returns it. */
	public static String waitForPlatformRequest(final String prefix) throws Exception {
		final String[] found = new String[1];
		waitFor(() -> {
			for (String url : platformRequests()) {
				if (url.startsWith(prefix)) {
					found[0] = url;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The widgets of the page on top (its text fields, buttons, lists ...), in the order they were added. */
	public static List<BaseWidget> widgets() throws Exception {
		java.lang.reflect.Field array = se.pridatra.lp.gui.Screen.class.getDeclaredField("widgetArray");
		java.lang.reflect.Field count = se.pridatra.lp.gui.Screen.class.getDeclaredField("widgetCount");
		array.setAccessible(true);
		count.setAccessible(true);
		Object page = Lightpilot.activeScreen;
		List<BaseWidget> list = new ArrayList<BaseWidget>();
		for (int i = 0; i < count.getInt(page); i++) {
			list.add(((BaseWidget[]) array.get(page))[i]);
		}
		return list;
	}

	/** The text of the page's button (or row) that sends this command, or null when the page shows none. */
	public static String buttonText(int commandId) throws Exception {
		for (BaseWidget w : widgets()) {
			if (w instanceof se.pridatra.lp.widget.TextWidget && ((se.pridatra.lp.widget.TextWidget) w).commandId == commandId) {
				return ((se.pridatra.lp.widget.TextWidget) w).text;
			}
			if (w instanceof se.pridatra.lp.widget.MenuItem2 && ((se.pridatra.lp.widget.MenuItem2) w).commandId == commandId) {
				return ((se.pridatra.lp.widget.MenuItem2) w).text;
			}
		}
		return null;
	}

	/** The command ids of the page's menu (with those of its sub-menus), as the menu key would offer them. */
	public static List<Integer> menuCommands() {
		final List<Integer> ids = new ArrayList<Integer>();
		onEventThread(() -> addCommands(Lightpilot.activeScreen.getMenuItems(), ids));
		return ids;
	}

	private static void addCommands(java.util.Vector items, List<Integer> ids) {
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof se.pridatra.lp.gui.MenuCommand) { // not the separators ("sep")
				se.pridatra.lp.gui.MenuCommand c = (se.pridatra.lp.gui.MenuCommand) items.elementAt(i);
				ids.add(Integer.valueOf(c.commandId));
				if (c.subItems != null) {
					addCommands(c.subItems, ids);
				}
			}
		}
	}

	/** The favourite of this name in the program's store (record 3), or null. */
	public static PlaceEntry2 favourite(String name) {
		DestinationStore store = FavouritesScreen.getStore();
		for (int i = 0; i < store.size(); i++) {
			if (name.equals(store.itemAt(i).getName())) {
				return store.itemAt(i);
			}
		}
		return null;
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

	/** The test's own MIDlet that runs {@link #beforeStart}'s storing. */
	public static final class Setup extends MIDlet {
		protected void startApp() {
			try {
				records.store();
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
