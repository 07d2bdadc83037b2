/*
 * Runs licence-key registration on screen 14: a connection test, then registration with a test
 * account string from the server or a key typed by the user, then the server's result screens. The
 * static entry points set mode and copy connection settings into protocol and useAlternate, then
 * start the flow through onCommand. onCommand builds Requests whose answers arrive in onStatus and
 * onResult, which retry with other connection settings, show the key form, save settings or show
 * messages. layout and paintContent place the text, key field and up to two buttons.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.CommandServer;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.TextWidget;

/**
 *  A screen used to enter and register a license key.
 */

public class RegistrationScreen extends TitledScreen {

	/**
	 * Shown in the offline prompts of commands 58 and 79; command 79 offers the extra button only
	 * while it is above zero.
	 */
	public static int attempts = 0;

	private TextPanel messageText = null;
	public String title = null;
	public String message = null;
	/**
	 * 0 install frame, 1 key sent with a warning message, 2 key sent without one, 3 form opened by
	 * openRegistrationForm; it picks how onStatus and onResult finish.
	 */
	public int mode = 0;
	/**
	 * Connection settings for the next test, seeded from Settings.invertColors and
	 * Settings.fontSize; toggleProtocol steps through them and onStatus case 20 saves them back.
	 */
	private boolean useAlternate = false;
	private int protocol = 0;
	private InputField keyField = null;
	private TextWidget sendButton = null;
	private TextWidget cancelButton = null;
	/**
	 * Counts answers with result 70; one silent retry is allowed before the message is shown.
	 */
	private int retryCount = 0;
	/** 0 while testing the connection, 2 once the buttons are set. */
	private int step = 0;
	/** True when back may leave this screen; false at the start, where back asks to exit. */
	public boolean autoClose = false;
	/** Title of the result dialogs. */
	public String caption = null;

	/**
	 * The key field starts disabled and the buttons have no text or command until setPrompt fills
	 * them.
	 */
	public RegistrationScreen(MainCanvas tc) {
		super(tc, 6, 14);
		step = 0;
		keyField = InputField.create(this, "", false, InputField.MODE_UPPERCASE);
		keyField.enabled = false;
		keyField.hint = StringTable.strings[16] + " XXXXX-XXXXX-XXXXX-XXXXX";
		addWidget(keyField);
		sendButton = new TextWidget(this, "", (short) 0);
		addWidget(sendButton);
		cancelButton = new TextWidget(this, "", (short) 0);
		addWidget(cancelButton);
		setMessage(StringTable.strings[30], (short) 0, null, (short) -1);
		// The program's name in the title bar (Screen.title, hidden here by the heading field), so
		// that the text laid out from contentTop starts below it.
		setTitleOnly(super.title);
	}

	/**
	 * Reuses the single screen 14 instance; command 101 runs the connection test with a visible
	 * alert, and mode 3 makes case 20 end with a message while a final failure falls through to
	 * the generic error.
	 */
	public static void openRegistrationForm() {
		RegistrationScreen cs = (RegistrationScreen)Lightpilot.getScreen(14);
		cs.mode = 3;
		cs.caption = StringTable.strings[194];
		cs.useAlternate = Settings.invertColors;
		cs.protocol = Settings.fontSize;
		cs.onCommand((short) 101, null);
	}

	/**
	 * Built with screen 14 as handler and cs as parent: confirming hides the dialog by showing cs,
	 * then sends 47, which turns on Settings.showWaypoints; no and back are held by AlertDialog's
	 * primary-47 rule, and closeable false swallows the close key.
	 */
	public static BaseScreen confirmDialog(String text, BaseScreen cs) {
		AlertDialog ad = new AlertDialog(StringTable.strings[38], text, StringTable.strings[598], StringTable.strings[30], Lightpilot.getScreen(14), (short) 47, (short) 37, (short) 37, cs);
		ad.layoutButtons();
		ad.closeable = false;
		ad.autoClose = false;
		return ad;
	}

	/**
	 * Shows the install frame with all commands and widgets hidden, navigates to it with
	 * replaceStack, and has uiHelper schedule command 57 for this screen after 1500 ms.
	 */
	public static void showInstallFrame(boolean autoClose, boolean replaceStack) {
		Lightpilot.logMessage("showInstallFrame " + autoClose + " " + replaceStack);
		RegistrationScreen cs = (RegistrationScreen)Lightpilot.getScreen(14);
		cs.mode = 0;
		cs.useAlternate = Settings.invertColors;
		cs.protocol = Settings.fontSize;
		cs.title = StringTable.strings[466];
		cs.message = StringTable.strings[462] + "\n\n" + StringTable.strings[463] + "...";
		cs.autoClose = autoClose;
		cs.menuCommands = new MenuCommand[3]; // hide all commands
		cs.keyField.enabled = false;
		cs.sendButton.enabled = false;
		cs.cancelButton.enabled = false;
		cs.layout();
		cs.updateCommands();
		Lightpilot.navigateTo(14, replaceStack);

		// Start the connection test after a delay to give the screen time to show
		Lightpilot.uiHelper.schedule(1500L, (short) 57, cs);
		// Command 99 has no case here and reaches the base class through the default case.
		cs.onCommand((short) 99, null);
	}

	public static void sendRegistrationKey(String akey, String emsg) {
		Lightpilot.logMessage("sendRegistrationKey " + emsg);
		RegistrationScreen cs = (RegistrationScreen)Lightpilot.getScreen(14);
		// No error message means mode 2; a message means mode 1, and onStatus then shows it as a
		// warning before the success screens.
		cs.mode = (emsg == null) ? 2 : 1;
		cs.title = null;
		cs.message = emsg;
		cs.useAlternate = Settings.invertColors;
		cs.protocol = Settings.fontSize;
		cs.keyField.setValue(akey);

		// Command 15 checks the key length and sends it.
		cs.onCommand((short) 15, null);
	}

	/**
	 * A null yesText disables the send button but leaves its old text and command; the cancel
	 * button is always enabled with noText and noCommand, and in command 79 it carries 15, so it
	 * sends the key.
	 */
	private void setPrompt(String yesText, short yesCommand, String noText, short noCommand) {
		if (yesText != null) {
			sendButton.setCommandId(yesCommand);
			sendButton.setText(yesText);
		}
		sendButton.enabled = (yesText != null);

		cancelButton.setCommandId(noCommand);
		cancelButton.setText(noText);
		cancelButton.enabled = true;
		step = 2;
		layout();
	}

	/**
	 * Steps through the four combinations of protocol and useAlternate from the saved values P and
	 * A. Example with P 0 and A false: (0,false) becomes (1,false), then (0,true), then (1,true);
	 * the next call finds both differing, resets to (0,false) and returns false. Callers retry
	 * only on true, so a failing connection is tried three more times.
	 */
	private boolean toggleProtocol() {
		boolean doRetry = true;
		if (Settings.fontSize == protocol && Settings.invertColors == useAlternate) {
			// toggle between HTTP/socket
			protocol = (protocol == 0) ? 1 : 0;
		}
		else if (Settings.fontSize != protocol && Settings.invertColors == useAlternate) {
			// back to the configured protocol, using the alternate setting
			protocol = Settings.fontSize;
			useAlternate = !useAlternate;
		}
		else if (Settings.fontSize == protocol && Settings.invertColors != useAlternate) {
			// toggle between HTTP/socket
			protocol = (protocol == 0) ? 1 : 0;
		}
		else
			doRetry = false;

		if (!doRetry) {
			protocol = Settings.fontSize;
			useAlternate = Settings.invertColors;
		}

		return doRetry;
	}

	/**
	 * The width leaves 8 pixels each side, matching the x of 8 used in paintContent; layout calls
	 * this only for a non-null message, so otherwise the earlier panel stays.
	 */
	private void layoutMessage() {
		messageText = new TextPanel(bodyFont, getWidth() - 16);
		if (title != null) {
			messageText.addTextWithFont(title, labelFont);
			messageText.addSpace(8);
		}
		messageText.addTextWithFont(message, bodyFont);
	}

	@Override
	public void onResult(Request request, int responseCode, int resultCode, Object resultData) {
		// Results 1000 and 1002 on response 20 move to the next connection combination; once
		// toggleProtocol runs out, modes other than 3 show message 1001 with one button that
		// restarts the visible test (101), while mode 3 falls through to the generic message
		// below.
		if (responseCode == 20 && (resultCode == 1000 || resultCode == 1002)) {
			// Retry
			if (toggleProtocol()) {
				onCommand((short) 57, null);
				return;
			}
			else if (mode != 3) {
				title = null;
				message = AppUtil.messageForCode(1001);
				menuCommands = new MenuCommand[3]; // hide all commands
				setPrompt(null, (short) 0, StringTable.strings[203], (short) 101);
				layout();
				updateCommands();
				Lightpilot.closeCurrentDialog();
				return;
			}
		}
		else if (resultCode == 70) {
			// Retry once before showing the message
			retryCount++;
			// With retryCount starting at 0, the first 70 retries silently and the second shows
			// resultData; the 500 ms sleep blocks the calling thread.
			if (retryCount < 2) {
				try { Thread.sleep(500); } catch (InterruptedException e) {}
				onCommand((short) 57, null);
			}
			else {
				// Display message
				Lightpilot.showDialog(new CommandScreen(caption, (String)resultData, null));
			}
			return;
		}
		else if (resultCode == 74) {
			// Opens the given URL and ends the MIDlet; there is no return, so the code below still
			// runs.
			AppUtil.openUrl((String)resultData);
			Lightpilot app = Lightpilot.instance;
			app.destroyApp(true);
			app.notifyDestroyed();
		}

		// Without a test key the user enters a key: the form waits under the server's answer.
		if (responseCode == 21 && resultCode != 1003)
			onCommand((short) 79, null);

		// 1003 only closes the current dialog.
		if (resultCode == 1003) {
			Lightpilot.closeCurrentDialog();
		}
		else if (resultCode == 60) {
			byte[] data = Lightpilot.loadRecord(257);
			// A record counts as data unless it is missing or a single 0 byte, the form the
			// clearing below writes, so a second code 60 finds nothing and shows the message
			// instead of the install frame.
			boolean hadData = (data != null && (data.length != 1 || data[0] != 0x00));

			// Clear stored key data
			Lightpilot.logMessage("Clear key data");
			try {
				byte[] raw = { 0 };
				// Each record is overwritten with one 0 byte; an exception stops the remaining
				// writes and is ignored.
				Lightpilot.saveRecord(257, raw, true);
				Lightpilot.saveRecord(1, raw, true);
				Lightpilot.saveRecord(258, raw, true);
				Lightpilot.saveRecord(8, raw, true);
				Lightpilot.saveRecord(3, raw, true);
				FavouritesScreen fs = (FavouritesScreen)Lightpilot.getScreen(2);
				fs.reloadStore();
			} catch (Exception e) {}

			// Show install frame again if a key was stored
			if (hadData)
				RegistrationScreen.showInstallFrame(false, true);
			else
				Lightpilot.showDialog(new CommandScreen(caption, AppUtil.messageForCode(resultCode), null));
		}
		else
			Lightpilot.showDialog(new CommandScreen(caption, AppUtil.messageForCode(resultCode), null));
	}

	@Override
	public void onStatus(Request request, int dataCode, Object data) {
		switch (dataCode) {
			// The array holds a Byte at index 0 and strings at 2 and 4 to 8; indexes 1 and 3 are
			// not read here.
			case 12: {
				Object[] od = (Object[])data;
				int reg = ((Byte)od[0]).byteValue();
				String setKey = (String)od[2];
				String title = (String)od[4];
				String body = (String)od[5];
				String title2 = (String)od[6];
				String body2 = (String)od[7];
				String cmessage = (String)od[8];

				Lightpilot.setNavState(0, 1);

				// The confirmation text is used only in mode 0.
				if (mode != 0)
				cmessage = null;

				// Create success message
				CommandScreen cm = null;
				if (body2 != null)
					cm = new CommandScreen(title2, body2, null);

				// next is the title/body screen given cm, or cm alone when body is null; a
				// confirmation wraps it with next as parent, so AlertDialog shows next once
				// answered.
				BaseScreen next = (body != null) ? new CommandScreen(title, body, cm) : cm;
				if (cmessage != null)
					next = confirmDialog(cmessage, next);

				Lightpilot.logMessage("deliverData REGISTER mode=" + mode);
				// Modes 0 and 2 leave this screen; a second pop is needed while the current type
				// is still 14, and then pending commands are resent.
				if (mode == 0 || mode == 2) {
					Lightpilot.popNavigation();
					if (Lightpilot.currentType() == 14) {
						// Navigates back to previous form
						Lightpilot.popNavigation();
						CommandServer.resendPending();
					}
				}
				else if (mode == 1) {
					// Show the warning
					next = new CommandScreen(StringTable.strings[5], message, next);
				}

				// Show register success if provided
				if (next != null)
					Lightpilot.showDialog(next);
				else
					Lightpilot.closeCurrentDialog();

				// Without a key in the answer, pending requests are cleared.
				if (setKey == null)
					Request.clearPending();
	
				// Update favourites
				FavouritesScreen fs = (FavouritesScreen)Lightpilot.getScreen(2);
				fs.requestData(true, true);
				} break;

			case 20:
				// Store protocol settings
				if (useAlternate != Settings.invertColors || protocol != Settings.fontSize) {
					Settings.invertColors = useAlternate;
					Settings.fontSize = protocol;
					Lightpilot.saveSettings();
				}

				// Mode 3 ends with a message; other modes go on to command 59, which sends the
				// request built from settings.
				if (mode == 3)
					Lightpilot.showMessage(StringTable.strings[194], StringTable.strings[382], null);
				else
					onCommand((short) 59, null);
				break;

			case 21: {
				// Parse parameters
				String test = (String)data;

				// Try to register the account
				try {
					// The server's string becomes a request shown through createAlert; an
					// IOException is only logged.
					Request testRequest = Request.create(test, this, false);
					Lightpilot.createAlert(StringTable.strings[261], testRequest);
				} catch (IOException e) {
					Lightpilot.logError("Failed to register test account", e);
				}
				} break;
		}
	}

	@Override
	public void onCommand(short commandId, Object extra) {
		switch (commandId) {
			case 0:
				// handleBack runs first; only when it does not take the key does autoClose choose
				// between leaving and command 37.
				if (!handleBack()) {
					if (autoClose)
						Lightpilot.popNavigation();
					else
						onCommand((short) 37, extra);
				}
				break;

			case 37:
				Lightpilot.getScreen(0).onCommand((short) 37, null);
				break;

			case 6:
				// Clears the title set with setTitleOnly before the base class handles 6.
				setTitleOnly((String)null);
				// fall through to default

			default:
				// default sits before 101 and 57, but Java matches labels, so those ids still
				// reach their own case.
				super.onCommand(commandId, extra);
				break;

			case 101:
			// Command 101 is the visible test with a progress alert. Command 57 is the silent
			// retry used by onResult and the delayed start.
			case 57: {
				// Parse parameters
				boolean http = (protocol != 1);
				Lightpilot.logMessage("Test " + ((http) ? "http" : "sock") + ((useAlternate) ? " alt" : ""));

				// Test the connection
				Request request = Request.create(this, protocol, useAlternate);
				if (commandId == 101)
					Lightpilot.createAlert(StringTable.strings[261], request);
				} break;

			case 22:
				processKey(8, false);
				break;

			case 59: {
				Settings.requestMode = 1;
				Request request = Request.createFromSettings(this);
				Lightpilot.createAlert(StringTable.strings[261], request);
				} break;

			case 62:
				Lightpilot.getScreen(0).onCommand((short) 62, null);
				break;

			case 15: {
				String cleaned = AppUtil.stripPhoneSeparators(keyField.getText());
				// The stripped text must be exactly 20 characters, the hint's
				// XXXXX-XXXXX-XXXXX-XXXXX pattern without its three dashes; any other length, or a
				// null request, shows the same error.
				if (cleaned.length() == 20) {
					try {
						Request request = Request.create(cleaned, this, false);
						if (request == null)
							Lightpilot.showMessage(StringTable.strings[461], StringTable.strings[354], null);
						else
							Lightpilot.createAlert(StringTable.strings[261], request);
					} catch (Exception e) {
						Lightpilot.logError("loader", e);
					}
				}
				else
					Lightpilot.showMessage(StringTable.strings[461], StringTable.strings[354], null);
				} break;

			case 58: {
				String title = AppUtil.formatTemplate(195, Integer.toString(attempts));
				String message = AppUtil.formatTemplate(391, Integer.toString(attempts));
				// Confirming sends 59 back to this screen; -1 for the other commands means no and
				// back forward nothing, and the null parent closes the dialog.
				Lightpilot.showDialog(new AlertDialog(title, message, StringTable.strings[150], StringTable.strings[151], this, (short) 59, (short) -1, (short) -1, null));
				} break;

			case 47:
				Settings.showWaypoints = true;
				Lightpilot.saveSettings();
				break;

			case 79:
				// Show the key entry form
				title = StringTable.strings[466];
				message = AppUtil.formatTemplate(467, StringTable.strings[165]);
				keyField.enabled = true;
				// Offline with earlier attempts, the first button runs command 58 and the second
				// sends the key (15); otherwise only the key-sending button shows.
				if (!Request.isOnline() && attempts > 0) {
					String detail = AppUtil.formatTemplate(195, Integer.toString(attempts));
					setPrompt(detail, (short) 58, StringTable.strings[165], (short) 15);
					message += "\n\n" + AppUtil.formatTemplate(468, Integer.toString(attempts), detail);
				}
				else
					setPrompt(null, (short) 0, StringTable.strings[165], (short) 15);
				updateCommands();
				// The stored key is prefilled with dashes turned into spaces.
				keyField.setValue((Lightpilot.licenseKey != null) ? Lightpilot.licenseKey.replace('-', ' ') : "");
				layout();
				requestRepaint(false);
				break;
		}
	}

	@Override
	public boolean processKey(int key, boolean isRepeat) {
		// Key 8 runs the first command (while the commands are hidden it acts on the focused field
		// or button). All other keys reach the base class: the focused field first, then the screen.
		if (key != 8) {
			return super.processKey(key, isRepeat);
		}
		else if (key == 8) {
			// Run the first command
			if (menuCommands != null && menuCommands[0] != null)
				onCommand(menuCommands[0].commandId, null);
			else
				return super.processKey(key, isRepeat);
		}
		
		return true;
	}

	@Override
	public void paintContent(Graphics g) {
		super.paintContent(g);

		// Paint text
		g.setColor(Theme.activePalette[3]);
		// Drawn from the same x 8 and y contentTop + 8 that layout starts from, shifted by
		// scrollOffset.
		if (messageText != null)
			messageText.drawItems(g, 8, contentTop + 8 - scrollOffset);
	}

	@Override
	public boolean layout() {
		int w = getWidth();
		int y = contentTop + 8;

		// This screen shows only its enabled field and buttons.
		keyField.visible = keyField.enabled;
		sendButton.visible = sendButton.enabled;
		cancelButton.visible = cancelButton.enabled;

		// Compute message layout
		scrollOffset = 0;
		if (message != null)
			layoutMessage();

		// Lay out GUI items
		if (messageText != null)
			y += messageText.computeHeight() + 8;

		if (keyField.enabled) {
			keyField.setBounds(8, y, w - 16, fieldHeight);
			y += fieldHeight + keyField.getGap() + 8;
		}

		// Align command buttons
		int cw = w/3;
		// Buttons stack upward from the bottom: with height 320, topInset 40 and buttonHeight 30,
		// two buttons give cy 276 − 34 − 34 = 208; they go there unless text and field already
		// reach lower, in which case they follow the content and the screen scrolls.
		int cy = height - topInset - 4;
		if (cancelButton.enabled) {
			cy -= buttonHeight + 4;
			// The width fitted by the cancel button feeds the send button's fitWidth, and that
			// result is used for both.
			cw = cancelButton.fitWidth(cw);
		}
		if (sendButton.enabled) {
			cy -= buttonHeight + 4;
			cw = sendButton.fitWidth(cw);
		}
		y = (cy >= y) ? cy : y;

		// Use same width for both
		int cx = (w - cw)/2;
		if (sendButton.enabled) {
			sendButton.setBounds(cx, y, cw, buttonHeight);
			y += buttonHeight + 4;
		}
		if (cancelButton.enabled) {
			cancelButton.setBounds(cx, y, cw, buttonHeight);
			y += buttonHeight + 4;
		}
		// In the example, buttons at 208 and 242 leave y at 276, so contentHeight is 280, equal to
		// height − topInset, and the screen does not scroll.
		contentHeight = (sendButton.enabled || cancelButton.enabled) ? y + 4 : y;
		scrollable = (contentHeight > height - topInset);

		return true;
	}
}
