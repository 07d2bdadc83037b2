package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.util.TextPanel;

/**
 * CommandScreen shows a text together with a single soft key command.
 */
public class CommandScreen extends BaseScreen {

	/** Text shown on the screen. */
	private String target = null;

	/** Command issued by the soft key. */
	private short pendingCommand = 0;

	/** Receives the command when it is chosen. */
	private ResponseHandler listener = null;

	/**
	 * Creates a CommandScreen.
	 * @param title Screen title.
	 * @param text Text to show.
	 * @param optionText Command label.
	 * @param command Command identifier.
	 * @param dest Result receiver.
	 * @param parent Navigation destination.
	 */
	public CommandScreen(String title, String text, String optionText, short command,
			ResponseHandler dest, BaseScreen parent) {
		super(1, title);
		target = text;
		this.parent = parent;
		pendingCommand = command;
		listener = dest;
		setText("", 0);
		addLeftButton(optionText, command);
		showMessage(optionText, command);
		// load() reads target, so it must run after target is set. With null text, the empty
		// caption set above stays.
		layout();
		layoutButtons();
	}

	/**
	 * Creates a CommandScreen.
	 * @param title Screen title.
	 * @param text Text to show.
	 * @param parent Navigation destination.
	 */
	public CommandScreen(String title, String text, BaseScreen parent) {
		// Uses command 0 with no listener, so the soft key only closes the screen.
		this(title, text, StringTable.strings[152], (short) 0, null, parent);
	}

	/**
	 * Creates a CommandScreen.
	 * @param title Screen title.
	 * @param panel Content panel.
	 * @param parent Navigation destination.
	 */
	public CommandScreen(String title, TextPanel panel, BaseScreen parent) {
		super(1, title);
		this.parent = parent;
		addPanel(panel, 0);
		dismissible = false;
		addLeftButton(StringTable.strings[152], (short) 0);
		layoutButtons();
		showMessage(StringTable.strings[152], (short) 0);
	}

	/**
	 * Handles an action or message targeted at the element.
	 * @param action Action identifier.
	 * @param source Source of the event.
	 */
	@Override
	public void onCommand(short action, Object source) {
		switch (action) {
		case 22:
			// Action 22 is replayed as key 8 and returns at once, so this call neither navigates
			// nor notifies the listener.
			processKey(8, false);
			return;
		case 0:
		case 189:
			if (pendingCommand == 109) {
				GpsTracker.enabled = true;
			}
			break;
		case 62:
			Lightpilot.getScreen(0).onCommand(
					(short) 62, null);
			break;
		case 901:
			// Action 901 is ignored unless this screen is current. Otherwise it closes the screen
			// like the other actions.
			if (Lightpilot.currentScreen != this) {
				return;
			}
			break;
		case 47:
			Settings.showWaypoints = true;
			Lightpilot.saveSettings();
			break;
		case 109:
			GpsTracker.enabled = true;
			break;
		}

		// Every action that does not return above closes the screen, either by showing the parent
		// or by closing the dialog.
		if (parent != null) {
			Lightpilot.showDialog(parent);
		} else {
			Lightpilot.closeCurrentDialog();
		}

		layout();

		// The listener gets only the command this screen was built with, and only after the screen
		// has been closed.
		if (listener != null && action == pendingCommand) {
			listener.onCommand(action, null);
		}
	}

	/**
	 * Handles a key event.
	 * @param keyCode Key identifier.
	 * @param longTap True if the user held down the key.
	 */
	@Override
	public boolean processKey(int keyCode, boolean longTap) {
		switch (keyCode) {
		case 8:
		case 268435203:
		case 268435204:
		case 268435205:
			// With command 47, key 268435205 is ignored. Every other listed key fires the pending
			// command.
			if (pendingCommand == 47) {
				if (keyCode == 268435205)
					return false;

				onCommand((short) 47, null);
			} else {
				onCommand(pendingCommand, null);
			}
			return false;
		}

		return super.processKey(keyCode, longTap);
	}

	/**
	 * Shows the text of the screen.
	 * @return True if there was a text to show.
	 */
	@Override
	public boolean layout() {
		// Screens built from a TextPanel have no target, so load() leaves them unchanged and
		// returns false.
		if (target != null) {
			width = BaseScreen.getContentWidth();
			scrollOffset = 0;
			setText(target, 0);
			return true;
		}

		return false;
	}
}
