package se.pridatra.lightpilot;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import se.pridatra.lp.com.Request;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.gui.AlertDialog;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.CommandScreen;
import se.pridatra.lp.gui.DetailScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.FindMenuScreen;
import se.pridatra.lp.gui.GpsInfoScreen;
import se.pridatra.lp.gui.ItemSelectScreen;
import se.pridatra.lp.gui.JourneyFormPage;
import se.pridatra.lp.gui.JourneyPage;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.MainMenuScreen;
import se.pridatra.lp.gui.MainMenuScreen2;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.MenuScreen;
import se.pridatra.lp.gui.NameEntryScreen;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.PoiDetailScreen;
import se.pridatra.lp.gui.PositionReportScreen;
import se.pridatra.lp.gui.ProgressScreen;
import se.pridatra.lp.gui.RegistrationScreen;
import se.pridatra.lp.gui.RouteEditorScreen;
import se.pridatra.lp.gui.RouteInfoScreen;
import se.pridatra.lp.gui.RouteScreen;
import se.pridatra.lp.gui.RouteScreen2;
import se.pridatra.lp.gui.RouteSettingsScreen;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.gui.SearchScreen;
import se.pridatra.lp.gui.ServerEditScreen;
import se.pridatra.lp.gui.SettingsMenu;
import se.pridatra.lp.gui.SettingsScreen;
import se.pridatra.lp.gui.SettingsScreen2;
import se.pridatra.lp.gui.ShareForm;
import se.pridatra.lp.gui.SpeedAlertScreen;
import se.pridatra.lp.gui.SplashCanvas;
import se.pridatra.lp.gui.SubscriptionListScreen;
import se.pridatra.lp.gui.TextInputBox;
import se.pridatra.lp.gui.TiledMapFrame;
import se.pridatra.lp.gui.TimerThread;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.gui.TrafficOptionsScreen;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.VoicePrompt;
import se.pridatra.lp.widget.ActionListener;

/**
 * The MIDlet: starts the application and holds what every screen shares, namely the screen stack,
 * the current dialog, the record store, the timer, the GPS tracker and the navigator.
 */
public class Lightpilot extends MIDlet {

	/** Record ids in the record store. */
	private static final int SETTINGS_RECORD = 1;
	private static final int KEY_RECORD = 257;

	/** The single record store; each record is a 4-byte id followed by the data. */
	private static final String STORE_NAME = "lightpilot";

	public static Lightpilot instance = null;
	public Display display = null;
	public SplashCanvas splashScreen = null;

	public static final Object settingsLock = new Object();

	public static TimerThread uiHelper = null;
	public static GpsTracker gpsTracker = null;
	public static Navigator navigator = null;
	public static VoicePrompt dataManager = null;

	public static boolean destroyed = false;
	public static String platform = "";
	public static String version = "";
	/** Any value other than -1 slows down map painting (TiledMapFrame). */
	public static int deviceModel = -1;
	public static boolean keyRepeatWorkaround = false;
	public static boolean initialized = false;
	/** A red status line on the main menu; null shows none. */
	public static String statusMessage = null;
	/** Page name given to the help site by command 85 of the main menu. */
	public static String supportPage = null;
	/** The stored licence key, null while none is stored. */
	public static String licenseKey = null;
	public static long lastSupportPromptMillis = 0L;
	public static long lastWarningMillis = 0L;
	public static long lastActivityMillis = 0L;
	/** When publishPosition last queued a position report. */
	private static long lastReportTime = 0L;

	/** Key press bookkeeping of MainCanvas. */
	public static long timerMillis = 0L;
	public static int activeType = 0;
	public static int selectedIndex = -1;
	/** Slide direction of the next screen change, -1 for none. */
	public static int navState = -1;

	/** The page on top of the stack. */
	public static TitledScreen activeScreen = null;
	/** The open dialog, drawn over activeScreen; null for none. */
	public static BaseScreen currentScreen = null;

	private static MainCanvas canvas = null;
	private static UpdateThread worker = null;
	private static boolean active = false;
	private static final Hashtable screens = new Hashtable();
	/** Screen ids, the root first. */
	private static final Vector navStack = new Vector();
	private static TextInputBox inputBox = null;

	private static RecordStore store = null;
	/** Record id to RMS record id, read from the store when it is first opened. */
	private static Hashtable recordIds = null;

	@Override
	protected void startApp() {
		active = true;
		if (instance != null) {
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		String p = System.getProperty("microedition.platform");
		platform = (p != null) ? p : "";
		String v = getAppProperty("MIDlet-Version");
		version = (v != null) ? v : "";
		lastActivityMillis = System.currentTimeMillis();

		splashScreen = new SplashCanvas();
		display.setCurrent(splashScreen);

		worker = new UpdateThread(this);
		worker.start();
		new BacklightFlasher(this, worker).start();
	}

	@Override
	protected void pauseApp() {
		active = false;
		if (gpsTracker != null) {
			gpsTracker.pauseProvider();
		}
	}

	@Override
	public void destroyApp(boolean unconditional) {
		active = false;
		destroyed = true;
		if (initialized) {
			// The map keeps its view in the settings.
			MapScreen map = (MapScreen) screens.get(new Integer(3));
			if (map != null) {
				map.shutdown();
			}
			saveSettings();
		}
		if (uiHelper != null) {
			uiHelper.shutdown();
		}
		if (gpsTracker != null) {
			gpsTracker.stopTracking();
		}
		synchronized (Lightpilot.class) {
			closeStore();
		}
	}

	/**
	 * The start-up, run on the UpdateThread while the splash shows.
	 */
	void initApp() {
		try {
			Settings.initLanguages();
			byte[] data = loadRecord(SETTINGS_RECORD);
			if (!isEmpty(data)) {
				try {
					Settings.loadSettings(data);
				} catch (Exception e) {
					logError("loadSettings", e);
				}
			}
			// The string table must be loaded before any screen or command label is built.
			Settings.loadResource(Settings.getLanguageCode());
			Settings.updateColorScheme();
			uiHelper = new TimerThread();

			data = loadRecord(KEY_RECORD);
			boolean hasKey = !isEmpty(data);
			if (hasKey) {
				licenseKey = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
			}

			canvas = new MainCanvas(true);
			Screen.refreshLayout();
			// The phone's own commands, which MainCanvas.commandAction tells apart by their labels.
			canvas.addCommand(new Command(StringTable.strings[31], Command.SCREEN, 3));
			canvas.addCommand(new Command(StringTable.strings[197], Command.SCREEN, 4));
			canvas.addCommand(new Command(StringTable.strings[58], Command.SCREEN, 5));

			gpsTracker = new GpsTracker();
			dataManager = VoicePrompt.create();
			navigator = RouteController.navigator = new Navigator();
			try {
				gpsTracker.createProvider();
			} catch (Throwable t) {
				logError("createProvider", t);
			}

			navigateRoot(0);
			display.setCurrent(canvas);
			splashScreen.clearSplash();
			CommandServer.getInstance().start();
			initialized = true;

			// Without a stored key only registration or exit is possible.
			if (!hasKey) {
				RegistrationScreen.showInstallFrame(false, true);
				return;
			}
			// Until the terms are accepted (command 47) the start-up request fetches them; its
			// answer opens the terms dialog, so the import question waits for a later start.
			if (!Settings.showWaypoints) {
				Request.startup(getScreen(0));
			} else if (Settings.pois != null && Settings.pois.size() > 0) {
				askImport();
			}
		} catch (Throwable t) {
			logFatal("initApp", t, true);
		}
	}

	/**
	 * Asks whether the places held by the settings go to the favourites: 76 imports, 77 drops them.
	 */
	private static void askImport() {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < Settings.pois.size(); i++) {
			if (i > 0) {
				names.append("\n");
			}
			names.append(((PlaceEntry2) Settings.pois.elementAt(i)).getName());
		}
		showDialog(new AlertDialog(StringTable.strings[136], names.toString(), StringTable.strings[150],
				StringTable.strings[151], getScreen(0), (short) 76, (short) 77, (short) 77, currentScreen));
	}

	/** A record that is absent or the single byte 0 holds nothing. */
	private static boolean isEmpty(byte[] data) {
		return data == null || (data.length == 1 && data[0] == 0);
	}

	public static Object getWorkerThread() {
		return worker;
	}

	public static boolean shouldFlashBacklight() {
		return Settings.useBacklight;
	}

	public static void markActivity() {
		lastActivityMillis = System.currentTimeMillis();
	}

	/** Tiles and other background requests are only fetched while the MIDlet is active. */
	public static boolean canConnect() {
		return active;
	}

	/**
	 * Reads the string table again and repaints.
	 */
	public static void reload() {
		try {
			Settings.loadResource(Settings.getLanguageCode());
		} catch (IOException e) {
			logError("reload", e);
		}
		Settings.updateColorScheme();
		canvas.setRepaintMode(false, false);
	}

	public static void showAbout() {
		String name = instance.getAppProperty("MIDlet-Name");
		showMessage(StringTable.strings[186], ((name != null) ? name + " " : "") + version, null);
	}

	/**
	 * Called by the GPS tracker for every published position.
	 */
	public static void publishPosition(GpsPoint position) {
		if (navigator != null) {
			navigator.updatePosition(position);
		}
		if (canvas != null) {
			canvas.setRepaintMode(currentScreen != null, false);
		}
		// Position reports: a valid fix every Settings.deadline ms (Long.MAX_VALUE = off), sent through the GPS screen's queue
		if (Settings.deadline != Long.MAX_VALUE && position.state == 0 && System.currentTimeMillis() - lastReportTime >= Settings.deadline) {
			lastReportTime = System.currentTimeMillis();
			((GpsInfoScreen) getScreen(5)).addPosition(position, position.course);
		}
	}

	public static MainCanvas getCanvas() {
		return canvas;
	}

	/* ---------------------------------------------- */
	/*  SCREENS                                       */
	/* ---------------------------------------------- */

	/**
	 * Returns the screen of the id, made on first use and kept. Ids without a class give null.
	 */
	public static TitledScreen getScreen(int id) {
		synchronized (screens) {
			Integer key = new Integer(id);
			TitledScreen screen = (TitledScreen) screens.get(key);
			if (screen == null) {
				screen = createScreen(id);
				if (screen != null) {
					// Laid out before its first paint, so it gets the canvas size now.
					screen.setSize(canvas.getWidth(), canvas.getHeight() - canvas.softKeyHeight);
					screens.put(key, screen);
				}
			}
			return screen;
		}
	}

	private static TitledScreen createScreen(int id) {
		MainCanvas c = canvas;
		switch (id) {
			case 0: return new MainMenuScreen(c);
			case 1: return new JourneyPage(c);
			case 2:
			case 40:
			case 51: return new FavouritesScreen(c, id);
			case 3: return new TiledMapFrame(c);
			case 4: return new NavigationScreen(c);
			case 5: return new GpsInfoScreen(c);
			case 6: return new DetailScreen(c);
			case 7: return new ServerEditScreen(c);
			case 8: return new SearchScreen(c);
			case 9:
			case 10:
			case 12:
			case 18:
			case 26:
			case 27: return new ItemSelectScreen(c, id);
			case 11: return new JourneyFormPage(c);
			case 14: return new RegistrationScreen(c);
			case 15: return new SubscriptionListScreen(c);
			case 16: return new MenuScreen(c);
			case 17: return new RouteInfoScreen(c);
			case 19: return new MainMenuScreen2(c);
			case 20: return new PositionReportScreen(c);
			case 21: return new SettingsScreen(c);
			case 22: return new PoiDetailScreen(c);
			case 29: return new SettingsMenu(c);
			case 30: return new SettingsScreen2(c);
			case 31: return new RouteSettingsScreen(c);
			case 32: return new TrafficOptionsScreen(c);
			case 33: return new SpeedAlertScreen(c);
			case 35: return new NameEntryScreen(c);
			case 36: return new FindMenuScreen(c);
			case 37: return new RouteScreen2(c);
			case 38: return new RouteScreen(c);
			case 39: return new RouteEditorScreen(c);
			case 46: return new ShareForm(c);
			default: return null;
		}
	}

	/**
	 * Pushes the screen of the id and shows it afresh. A screen may stand in the stack more than once
	 * (RegistrationScreen pops twice when it was shown twice); popNavTo returns to one.
	 */
	public static void navigateTo(int id, boolean closeDialog) {
		navigateTo(id, closeDialog, 0);
	}

	/**
	 * Pushes the screen of the id and shows it; its onItemChanged gets how it is entered: 0 afresh
	 * (search pages clear their fields, lists drop their selection), any other value keeps what it shows.
	 */
	public static void navigateTo(int id, boolean closeDialog, int entry) {
		TitledScreen screen = getScreen(id);
		if (screen == null) {
			return;
		}
		synchronized (navStack) {
			navStack.addElement(new Integer(id));
		}
		if (closeDialog) {
			currentScreen = null;
		}
		arrive(screen, entry);
	}

	/**
	 * Shows the screen below the top and returns its id. The root stays.
	 */
	public static int popNavigation() {
		int id;
		synchronized (navStack) {
			if (navStack.size() > 1) {
				navStack.removeElementAt(navStack.size() - 1);
			}
			id = topId();
		}
		arrive(getScreen(id), 1);
		return id;
	}

	/**
	 * Pops until the id is on top, or only the root is left.
	 */
	public static void popNavTo(int id) {
		int top;
		synchronized (navStack) {
			while (navStack.size() > 1 && topId() != id) {
				navStack.removeElementAt(navStack.size() - 1);
			}
			top = topId();
		}
		arrive(getScreen(top), 1);
	}

	/**
	 * Clears the stack and shows the id as its root.
	 */
	public static void navigateRoot(int id) {
		synchronized (navStack) {
			navStack.removeAllElements();
			navStack.addElement(new Integer(id));
		}
		arrive(getScreen(id), 0);
	}

	public static boolean isInNavStack(int id) {
		synchronized (navStack) {
			return navStack.contains(new Integer(id));
		}
	}

	private static int topId() {
		return navStack.isEmpty() ? 0 : ((Integer) navStack.lastElement()).intValue();
	}

	/** Shows the screen; entry 0 shows it afresh, 1 when it is returned to (see navigateTo). */
	private static void arrive(TitledScreen screen, int entry) {
		activeScreen = screen;
		Settings.updateColorScheme();
		screen.onItemChanged(entry);
		// The phone's own command menu is the shown page's.
		activeScreen.updateCommands();
		canvas.setRepaintMode(currentScreen != null, false);
	}

	/** The id of the page on top, -1 before the first one is shown. */
	public static int currentType() {
		TitledScreen screen = activeScreen;
		return (screen != null) ? screen.styleIndex : -1;
	}

	/** The id of the page below the top, -1 if there is none. */
	public static int getPreviousScreen() {
		synchronized (navStack) {
			int n = navStack.size();
			return (n > 1) ? ((Integer) navStack.elementAt(n - 2)).intValue() : -1;
		}
	}

	public static void setNavState(int level, int direction) {
		navState = level * 4 + direction;
	}

	/* ---------------------------------------------- */
	/*  DIALOGS                                       */
	/* ---------------------------------------------- */

	/**
	 * Makes the dialog the current one, replacing any earlier one.
	 */
	public static void showDialog(BaseScreen dialog) {
		currentScreen = dialog;
		canvas.setRepaintMode(dialog != null, false);
	}

	public static void closeCurrentDialog() {
		currentScreen = null;
		canvas.setRepaintMode(false, false);
	}

	/** True while a request progress dialog is up. */
	public static boolean isAlertShown() {
		return currentScreen instanceof ProgressScreen;
	}

	public static CommandScreen showMessage(String title, String text, BaseScreen returnTo) {
		CommandScreen dialog = new CommandScreen(title, text, returnTo);
		showDialog(dialog);
		return dialog;
	}

	/**
	 * Shows the progress of a running request; cancelling it cancels the request.
	 */
	public static void createAlert(String label, Request request) {
		ProgressScreen progress = new ProgressScreen(label, request, request != null, (short) -1, null);
		showDialog(progress);
		progress.resetProgress();
	}

	public static void setProgress(int done, int total) {
		BaseScreen dialog = currentScreen;
		if (dialog instanceof ProgressScreen) {
			((ProgressScreen) dialog).setProgress(done, total);
		}
	}

	/**
	 * The default handling of a request's result code.
	 */
	public static void handleCommand(int code, Object data) {
		if (code == 1003) {
			closeCurrentDialog();
		} else if (code == 70 && data instanceof String) {
			showMessage(StringTable.strings[5], (String) data, null);
		} else {
			showMessage(StringTable.strings[5], AppUtil.messageForCode(code), null);
		}
	}

	/**
	 * Asks for a text in the phone's own editor; OK sends resultCmd with the text to the owner.
	 */
	public static void showInputDialog(ActionListener owner, short resultCmd, short cmd2, String title,
			int constraints, int maxLen, String okLabel, String errorMsg, String text) {
		if (inputBox == null) {
			inputBox = new TextInputBox();
		}
		inputBox.configure(owner, resultCmd, title, constraints, maxLen, okLabel, errorMsg, text);
	}

	/* ---------------------------------------------- */
	/*  RECORDS                                       */
	/* ---------------------------------------------- */

	public static void saveSettings() {
		try {
			saveRecord(SETTINGS_RECORD, Settings.saveSettings(), true);
		} catch (Exception e) {
			logError("saveSettings", e);
		}
	}

	/**
	 * Returns the record of the id, or null if there is none.
	 */
	public static synchronized byte[] loadRecord(int id) {
		try {
			RecordStore rs = openStore();
			Integer rmsId = (Integer) recordIds.get(new Integer(id));
			if (rmsId == null) {
				return null;
			}
			byte[] record = rs.getRecord(rmsId.intValue());
			byte[] data = new byte[record.length - 4];
			System.arraycopy(record, 4, data, 0, data.length);
			return data;
		} catch (Exception e) {
			logError("loadRecord " + id, e);
			return null;
		}
	}

	/**
	 * Stores the record of the id. With flush the store is closed afterwards, so the write is
	 * committed at once.
	 */
	public static synchronized void saveRecord(int id, byte[] data, boolean flush) throws IOException {
		try {
			RecordStore rs = openStore();
			byte[] record = new byte[data.length + 4];
			record[0] = (byte) (id >> 24);
			record[1] = (byte) (id >> 16);
			record[2] = (byte) (id >> 8);
			record[3] = (byte) id;
			System.arraycopy(data, 0, record, 4, data.length);
			Integer key = new Integer(id);
			Integer rmsId = (Integer) recordIds.get(key);
			if (rmsId == null) {
				recordIds.put(key, new Integer(rs.addRecord(record, 0, record.length)));
			} else {
				rs.setRecord(rmsId.intValue(), record, 0, record.length);
			}
			if (flush) {
				closeStore();
			}
		} catch (RecordStoreException e) {
			throw new IOException("saveRecord " + id + ": " + e);
		}
	}

	private static RecordStore openStore() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (recordIds == null) {
				recordIds = new Hashtable();
				RecordEnumeration e = store.enumerateRecords(null, null, false);
				while (e.hasNextElement()) {
					int rmsId = e.nextRecordId();
					byte[] r = store.getRecord(rmsId);
					if (r != null && r.length >= 4) {
						int id = ((r[0] & 0xff) << 24) | ((r[1] & 0xff) << 16) | ((r[2] & 0xff) << 8) | (r[3] & 0xff);
						recordIds.put(new Integer(id), new Integer(rmsId));
					}
				}
				e.destroy();
			}
		}
		return store;
	}

	private static void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				logError("closeStore", e);
			}
			store = null;
		}
	}

	/* ---------------------------------------------- */
	/*  LOGGING                                       */
	/* ---------------------------------------------- */

	public static void logMessage(String message) {
		System.out.println(message);
	}

	public static void logError(String where, Throwable t) {
		System.err.println("Error in " + where + ": " + t);
	}

	public static void logFatal(String where, Throwable t, boolean trace) {
		System.err.println("Fatal error in " + where + ": " + t);
		if (trace && t != null) {
			t.printStackTrace();
		}
	}
}
