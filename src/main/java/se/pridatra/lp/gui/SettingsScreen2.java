package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.LanguageInfo;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.SoundSlider;

/**
 * The SettingsScreen2 contains application settings.
 */
public class SettingsScreen2 extends TitledScreen {

	private CheckBox fixedAngleBox;

	/** Check box shown when the language has light support. */
	private CheckBox lightBox;

	/** Check box shown when the language has vibrate support. */
	private CheckBox vibrateBox;

	private SoundSlider mapView;

	/** Selector whose first option sets Settings.showNames. */
	private InputField unitSelector;

	/** Sample text shown for the first option. */
	private TextPanel metricSample;

	/** Sample text shown for the second option. */
	private TextPanel imperialSample;

	/** Constructs a SettingsScreen2 object. */
	public SettingsScreen2(MainCanvas canvas) {
		super(canvas, 11, 30);
		autoLayout = true;

		int w = canvas.getWidth();
		LanguageInfo port = Settings.getLanguage();

		// The boxes exist only when the language supports them, and every later use checks for
		// null.
		if (port.hasVibrate) {
			vibrateBox = new CheckBox(this, StringTable.strings[558], true);
			addWidget(vibrateBox);
		}

		if (port.hasLight) {
			lightBox = new CheckBox(this, StringTable.strings[559], true);
			addWidget(lightBox);
		}

		unitSelector = new InputField(this, StringTable.strings[400], true);
		Vector list = new Vector();
		list.addElement(StringTable.strings[396]);
		list.addElement(StringTable.strings[398]);
		// Item 0 stands for Settings.showNames being true, and item 1 for false.
		unitSelector.setItems(list, 0, (short) 1);
		addWidget(unitSelector);

		metricSample = new TextPanel(StringTable.strings[397], Screen.labelFont, w - 16);
		imperialSample = new TextPanel(StringTable.strings[399], Screen.labelFont, w - 16);

		showMessage(StringTable.strings[148]);
		setTitleOnly(StringTable.strings[544]);
	}

	/**
	 * Checks the language settings.
	 * @return Always true.
	 */
	public static boolean validate() {
		LanguageInfo port = Settings.getLanguage();

		if (!port.hasLight && port.hasVibrate) {
		}

		return true;
	}

	/**
	 * Checks whether any setting has been modified.
	 * @return True if any setting is changed.
	 */
	private boolean isChanged() {
		// Compares each present widget with its stored setting. lightBox maps to GPS availability
		// and vibrateBox to tracking info.
		boolean modified = false;

		if (lightBox != null) {
			modified |= Settings.isGpsAvailable() != lightBox.isChecked();
		}

		if (vibrateBox != null) {
			modified |= Settings.isTrackingInfoShown() != vibrateBox.isChecked();
		}

		if (unitSelector != null) {
			modified |= Settings.showNames != (unitSelector.getSelectedIndex() == 0);
		}

		if (fixedAngleBox != null) {
			modified |= Settings.showHeading != fixedAngleBox.isChecked();
		}

		return modified;
	}

	/**
	 * Loads the widget states from the settings.
	 * @param id Identifier of the changed setting.
	 */
	@Override
	public void onItemChanged(int id) {
		// Ignores id and reloads every present widget from the stored settings.
		if (lightBox != null)
			lightBox.setChecked(Settings.isGpsAvailable());

		if (vibrateBox != null)
			vibrateBox.setChecked(Settings.isTrackingInfoShown());

		if (fixedAngleBox != null)
			fixedAngleBox.setChecked(Settings.showHeading);

		if (unitSelector != null) {
			unitSelector.selectIndex(Settings.showNames ? 0 : 1);
			onCommand((short) 1, null);
		}
	}

	/**
	 * Handles an action or message targeted at the element.
	 * @param action Action identifier.
	 * @param source Source of the event.
	 */
	@Override
	public void onCommand(short action, Object source) {
		switch (action) {
		case 0:
		case 8:
			// With a popup open, this only closes it. No setting is applied or saved.
			if (focusedWidget != null) {
				focusedWidget = null;
				requestRepaint(false);
				break;
			}

			// Must be computed before the writes below, because after them every widget would
			// match its setting.
			boolean changed = isChanged();

			if (lightBox != null) {
				Settings.setTrackingActive(lightBox.isChecked());
			}

			if (vibrateBox != null) {
				Settings.setGpsEnabled(vibrateBox
						.isChecked());
			}

			if (unitSelector != null) {
				Settings.showNames = (unitSelector.getSelectedIndex() == 0);
			}

			if (fixedAngleBox != null) {
				Settings.showHeading = fixedAngleBox.isChecked();
			}

			// Settings are saved only when something changed, but the screen is left either way.
			if (changed) {
				Lightpilot.saveSettings();
			}
			Lightpilot.popNavigation();
			break;
		case 1:
			break;
		case 22:
			processKey(8, false);
			break;
		case 83:
			RegistrationScreen.openRegistrationForm();
			break;
			
		case 57:
			// Asks for confirmation. The dialog carries command 83, which opens the registration
			// form above.
			Lightpilot.showDialog(new AlertDialog(StringTable.strings[194],
					StringTable.strings[403], StringTable.strings[150],
					StringTable.strings[151], this, (short) 83, (short) 7,
					(short) 7, null));
			break;
		default:
			super.onCommand(action, source);
			break;
		}
	}

	/**
	 * Handles a key event.
	 * @param keyCode Key identifier.
	 * @param longTap True if the user held down the key.
	 */
	@Override
	public boolean processKey(int keyCode, boolean longTap) {
		return super.processKey(keyCode, longTap);
	}

	/**
	 * Called by the system to update view contents.
	 * @param g Graphics context.
	 */
	@Override
	public void paintContent(Graphics g) {
		g.setColor(Theme.activePalette[3]);

		int w = getWidth();
		int y = contentTop + 8;
		int LIST_INDENT = 8;
		// Leaves an 8 px margin on each side, so a 240 px wide screen gives rows 224 px wide.
		int LIST_WIDTH = w - LIST_INDENT * 2;

		if (vibrateBox != null) {
			vibrateBox.setBounds(LIST_INDENT, y, LIST_WIDTH, vibrateBox.height);
			y += vibrateBox.height + 1;
		}

		if (lightBox != null) {
			lightBox.setBounds(LIST_INDENT, y, LIST_WIDTH, lightBox.height);
			y += lightBox.height + 1;
		}

		if (fixedAngleBox != null) {
			fixedAngleBox.setBounds(LIST_INDENT, y, LIST_WIDTH, fixedAngleBox.height);
			y += fixedAngleBox.height + 1;
		}

		if (mapView != null) {
			y += 4 + Screen.labelFont.lineHeight;

			mapView.setBounds(0, y, w, mapView.getSliderHeight());
			y += mapView.getSliderHeight() + 4;
		}

		if (unitSelector != null) {
			y += 4 + Screen.labelFont.lineHeight;

			unitSelector.setBounds(LIST_INDENT, y, LIST_WIDTH, Screen.fieldHeight);
			y += Screen.fieldHeight + 8;
			// Both samples are rebuilt at the current row width. Space is kept for the taller one,
			// so switching the option does not move the content below.
			metricSample = new TextPanel(StringTable.strings[397], Screen.bodyFont, LIST_WIDTH);
			imperialSample = new TextPanel(StringTable.strings[399], Screen.bodyFont, LIST_WIDTH);
			// Text equal to the first option picks the metric sample.
			TextPanel sample = unitSelector.getText().equals(
					StringTable.strings[396]) ? metricSample : imperialSample;
			// Drawn at y minus scrollY, while y itself stays in unscrolled content coordinates.
			sample.drawItems(g, unitSelector.left, y - scrollOffset);
			y += Math.max(metricSample.computeHeight(),
					imperialSample.computeHeight()) + 4;
		}

		y += 8;

		// Adding 8 and then subtracting 4 leaves 4 px below the last element in contentHeight.
		contentHeight = y - 4;
		super.paintContent(g);
	}

	/**
	 * Nothing to arrange here.
	 * @return Always true.
	 */
	@Override
	public boolean layout() {
		// Positions are set in paint, so there is nothing to arrange here.
		return true;
	}
}
