/*
 * Edits settings through widgets laid out in paintContent and writes them back on leaving. The
 * checkbox mirrors Settings.showTracks: onItemChanged loads it, and command 0 or 8 stores and
 * saves it when hasChanges finds a difference, then pops the screen. The enabled and threshold
 * fields take part only when enabledCheckbox is set. The threshold field appears only for a
 * non-zero selection.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.InputField;

/**
 * Screen to set up speed alert sensor
 */
public class SpeedAlertScreen extends TitledScreen {

	/** Combobox for threshold to signal overspeed warning */
	private InputField thresholdWidget;

	/** Combobox for activation of overspeed warning, ON/OFF */
	private InputField enabledCheckbox;

	/** Checkbox for the option stored in Settings.showTracks */
	private CheckBox soundSelector;

	/**
	 * Create the screen
	 */
	public SpeedAlertScreen(MainCanvas parent) {
		super(parent, 11, 33);
		scrollable = true;
		soundSelector = new CheckBox(this, StringTable.strings[560], true);
		addWidget(soundSelector);
		showMessage(StringTable.strings[148]);
		setTitleOnly(StringTable.strings[546]);
	}

	public static boolean isSupported() {
		return true;
	}

	/**
	 * @return True if the value have changed in any of the input fields
	 */
	private boolean hasChanges() {
		boolean changed = false;

		if (soundSelector != null) {
			changed |= Settings.showTracks != soundSelector.isChecked();
		}
		if (enabledCheckbox != null) {
			changed |= (Settings.gpsMode != enabledCheckbox.getSelectedIndex());
			// thresholdWidget counts only while it is visible, and paintContent decides that from
			// the enabled field's selection.
			if (thresholdWidget.visible) {
				changed |= (Settings.compassMode != thresholdWidget.getSelectedIndex());
			}
		}
		return changed;
	}

	@Override
	public void onItemChanged(int index) {
		if (soundSelector != null) {
			soundSelector.setChecked(Settings.showTracks);
		}
		if (enabledCheckbox != null) {
			enabledCheckbox.selectIndex(Settings.gpsMode);
			thresholdWidget.selectIndex(Settings.compassMode);
		}
	}

	@Override
	public void onCommand(short command, Object arg) {
		switch (command) {
		case 0:
		case 8:
			// A back command while a widget has focus only drops the focus, so leaving the screen
			// takes a second one.
			if (focusedWidget != null) {
				focusedWidget = null;
				requestRepaint(false);
			} else {
				if (hasChanges()) {
					if (soundSelector != null) {
						Settings.showTracks = soundSelector.isChecked();
					}
					Lightpilot.saveSettings();
				}
				Lightpilot.popNavigation();
			}
			break;
		case 22:
			// Command 22 is handled as key 8.
			processKey(8, false);
			break;
		}
	}

	@Override
	public boolean processKey(int code, boolean isRepeat) {
		switch (code) {
		default:
			return super.processKey(code, isRepeat);
		}
	}

	@Override
	public boolean layout() {
		return true;
	}
	
	@Override
	public void paintContent(Graphics g) {
		g.setColor(Theme.activePalette[3]);
		int width = getWidth();
		int y = contentTop + 8;
		int w = width - 8 * 2;

		if (enabledCheckbox != null) {
			Screen.labelFont.drawPlainText(g, "Speed alert:", 4, y - scrollOffset);
			y += Screen.labelFont.lineHeight + 4;
			int h = Screen.smallFont.lineHeight;
			y += h;
			
			this.enabledCheckbox.visible = true;
			this.enabledCheckbox.setBounds(8, y, w, Screen.fieldHeight);
			y += Screen.fieldHeight + 4;

			// Index 0 hides the threshold field; any other selection shows it below an extra line
			// of spacing.
			if (enabledCheckbox.getSelectedIndex() != 0) {
				y += Screen.smallFont.lineHeight + 4 + 3;
				this.thresholdWidget.visible = true;
				this.thresholdWidget.setBounds(8, y, w, Screen.fieldHeight);
				y += Screen.fieldHeight + 4;
			} else {
				this.thresholdWidget.visible = false;
			}

			if (soundSelector != null) {
				y += 4;
				Screen.labelFont.drawPlainText(g, StringTable.strings[560] + ":", 4, y - scrollOffset);
				y += Screen.labelFont.lineHeight + 4;
			}
		}

		if (soundSelector != null) {
			// Widget bounds are in content coordinates, while text is drawn at y minus
			// scrollOffset.
			soundSelector.setBounds(8, y, w, soundSelector.height);
			y += soundSelector.height + 8;
			TextPanel content = new TextPanel(StringTable.strings[427],
					Screen.bodyFont, w);
			y += content.drawItems(g, 8, y - scrollOffset) + 4;
		}
		// Total height is the last y minus the trailing 4-pixel gap plus an 8-pixel bottom margin,
		// that is y + 4.
		contentHeight = y - 4 + 8;
		super.paintContent(g);
	}
}
