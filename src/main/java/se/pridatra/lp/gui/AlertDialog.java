/*
 * Shows a message with two or three buttons and, once a button or key picks a command, hides
 * itself and forwards a mapped command with its payload to a ResponseHandler. The constructors tie
 * button ids 6 and 7, plus 163 in the three-button form, to the caller's primary, secondary and
 * context commands. processKey turns soft keys into the same ids, and onCommand does the hiding
 * and forwarding. Hiding shows the parent screen when one was given; otherwise the current dialog
 * is closed.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.util.AppUtil;

/**
 * A dialog which forwards the chosen command to a handler.
 */

public class AlertDialog extends BaseScreen {

	private String message = null;
	public boolean dismissable = true;
	public boolean closeable = true;
	/**
	 * Sent as the extra argument of every forwarded command; onCommand ignores its own extra
	 * parameter and uses this instead.
	 */
	public Object payload = null;

	private ResponseHandler callback;
	private short primaryCommand;
	private short secondaryCommand;
	/**
	 * Sent for any id other than 6, 7 and 163, such as back (0); -1 means nothing is forwarded.
	 */
	private short tertiaryCommand;
	/**
	 * Only the three-button constructor sets it; the two-button form leaves it 0, and an incoming
	 * 163 still forwards it.
	 */
	private short contextCommand;

	public AlertDialog(String caption, String message, String okText, String noText, String cancelText, ResponseHandler callback, short okCommand, short noCommand, short cancelCommand, short actionCommand, BaseScreen lastScreen) {
		super(3, caption);
		this.message = message;
		this.callback = callback;
		primaryCommand = okCommand;
		secondaryCommand = noCommand;
		tertiaryCommand = cancelCommand;
		parent = lastScreen;
		contextCommand = actionCommand;
		autoClose = false;
		setText("", 0);
		addCenterButton(cancelText, (short) 163);
		addLeftAndRightButtons(okText, (short) 6, noText, (short) 7);
		showMessage(noText);
		layout();
		layoutButtons();
	}

	public AlertDialog(String caption, String message, String okText, String cancelText, ResponseHandler callback, short okCommand, short noCommand, short cancelCommand, BaseScreen lastScreen) {
		super(2, caption);
		this.message = message;
		this.callback = callback;
		primaryCommand = okCommand;
		secondaryCommand = noCommand;
		tertiaryCommand = cancelCommand;
		parent = lastScreen;
		autoClose = false;
		setText("", 0);
		addLeftAndRightButtons(okText, (short) 6, cancelText, (short) 7);
		setMessage(okText, (short) 6, cancelText, (short) 7);
		layout();
		layoutButtons();
	}

	@Override
	public void paintContent(Graphics g) {
	}

	@Override
	public void onCommand(short commandId, Object extra) {
		// Command 22 is routed through the key path as key 8, so the focused button decides what
		// runs.
		if (commandId == 22)
			processKey(8, false);
		else if (commandId == 901 && Lightpilot.currentScreen != this) {
			// ignore this command when the dialog is no longer in foreground
		}
		else if ((commandId == 7 || commandId == 0 || commandId == 189) && primaryCommand == 47) {
			// With primary 47, as in RegistrationScreen.confirmDialog, the ids 7, 0 and 189 do not
			// dismiss: screen 0 gets command 37 and the dialog stays up.
			Lightpilot.getScreen(0).onCommand((short) 37, null);
		}
		else {

			// Hide dialog
			if (parent != null)
				Lightpilot.showDialog(parent);
			else
				Lightpilot.closeCurrentDialog();

			// Forward command to the handler
			switch (commandId) {
				case 6:
					callback.onCommand(primaryCommand, payload);
					break;

				// A -1 secondary means this button only hides the dialog.
				case 7:
					if (secondaryCommand != -1)
						callback.onCommand(secondaryCommand, payload);
					break;

				case 163:
					callback.onCommand(contextCommand, payload);
					break;

				default:
					if (tertiaryCommand != -1)
						callback.onCommand(tertiaryCommand, payload);
					break;
			}
		}
	}

	@Override
	public boolean processKey(int keyCode, boolean isRepeat) {
		// Key 8 goes to the focused button. Keys with a digit marker confirm while the dialog is
		// dismissable.
		if (!dismissable || AppUtil.digitMarker(keyCode) == null) {
			// These soft keys are checked only when the dialog is not dismissable or the key has
			// no digit marker; each returns false after dispatching its command.
			if (keyCode == 48 && StringTable.strings[177].equals(title)) {
				onCommand((short) 6, payload);
				return false;
			}
			else if (keyCode == 268435203) {
				onCommand((short) 6, payload);
				return false;
			}
			else if (keyCode == 268435204) {
				onCommand((short) 7, payload);
				return false;
			}
			else if (keyCode == 268435205) {
				// With closeable false this key is swallowed: false is returned and no command
				// runs.
				if (closeable)
					onCommand((short) 0, payload);
				return false;
			}
			return super.processKey(keyCode, isRepeat);
		}
		onCommand((short) 6, payload);
		return false;
	}

	@Override
	public boolean layout() {
		// With a null message the text set before stays and false is returned.
		if (message != null) {
			width = BaseScreen.getContentWidth();
			setText(message, 0);
			return true;
		}
		return false;
	}
}
