/*
 * Drives a trip log from a form with a number field, a text field, an altitude unit choice, two
 * action buttons and an info text below. onItemChanged relabels the buttons from
 * Settings.logEnabled, Settings.startTime and the tracking flag, then calls layout. Starting goes
 * 86, then 112 after a confirmation when a trip already exists. Stopping goes 87, then 88, then
 * 89, with confirmation dialogs along the way, and finally sends Settings.selectedMarker; onStatus
 * then clears the fields, resets the trip and leaves. applyInput copies the fields into Settings
 * and must succeed before 88, 89 or 112 proceed.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MultiTapTextField;
import se.pridatra.lp.widget.TextWidget;

public class SettingsScreen extends TitledScreen {
	/**
	 * Shadows the inherited contentTop; this one is where the info text begins, below the action
	 * buttons.
	 */
	private int contentTop;
	/**
	 * Set when the first action button is shown; layout then scrolls to the focused widget.
	 */
	private boolean hasMessage;
	private InputField numberField;
	private InputField textField;
	private InputField choiceField;
	/**
	 * The last default passed to updateDefaultText, used to tell defaults apart from user edits.
	 */
	private String previousText;
	private TextWidget firstAction;
	private TextWidget secondAction;
	private boolean tracking;
	public String name;
	public String description;
	private int focusKind;
	
	public SettingsScreen(MainCanvas canvas) {
		super(canvas, 6, 21);
		scrollable = true;
		setTitleOnly(StringTable.strings[443]);
		numberField = InputField.create(this, StringTable.strings[446],
			true,InputField.MODE_NUMBER);
		textField = InputField.create(this, StringTable.strings[447], true,InputField.MODE_TEXT);
		// A multi-tap number field is set not to accept input.
		if(numberField instanceof MultiTapTextField) {
			((MultiTapTextField)numberField).acceptsInput = false;
		}
		
		choiceField = new InputField(this, StringTable.strings[449], true);
		Vector altUnits = new Vector();
		altUnits.addElement(StringTable.strings[450]);
		altUnits.addElement(StringTable.strings[451]);
		altUnits.addElement(StringTable.strings[452]);
		altUnits.addElement(StringTable.strings[453]);
		altUnits.addElement(StringTable.strings[454]);
		altUnits.addElement(StringTable.strings[455]);
		altUnits.addElement(StringTable.strings[456]);
		// Seven unit labels, starting at Settings.altitudeUnit; a change sends command 39.
		choiceField.setItems(altUnits, Settings.altitudeUnit, (short) 39);
		numberField.hint = StringTable.strings[60];
		textField.hint = StringTable.strings[60];
		addWidget(numberField);
		addWidget(textField);
		addWidget(choiceField);

		firstAction = new TextWidget(this, "", (short) -1);
		addWidget(firstAction);
		secondAction = new TextWidget(this, "", (short) -1);
		addWidget(secondAction);
		// Widget order: 0 number, 1 text, 2 unit choice, 3 first action, 4 second action.
		setFocusIndex(0);
	}

	static public void openWithTracking(boolean tracking,boolean b) {
		SettingsScreen screen = (SettingsScreen) Lightpilot.getScreen(21);
		// tracking decides what the second button does in onItemChanged; b is passed on to
		// navigateTo.
		screen.tracking = tracking;
		Lightpilot.navigateTo(21, b);
	}
	
	/**
	 * Returns false only when the number field holds non-integer text, after showing an error and
	 * leaving Settings.selectedIndex unchanged. For example, " 42 " stores 42, blank stores -1 and
	 * "4a" fails.
	 */
	private boolean applyInput() {
		if (numberField.enabled) {
			String value = numberField.getText().trim();
			if (value.length() == 0) {
				Settings.selectedIndex = -1;
			} else {
				try {
					Settings.selectedIndex = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					Lightpilot.showMessage(StringTable.strings[5],
						StringTable.strings[448],
						null);
					return false;
				}
			}
		}
		if (textField.enabled) {
			Settings.activeMode = textField.getText();
		}
		return true;
	}

	
	private TextPanel buildInfoText() {
		TextPanel content = new TextPanel(Screen.bodyFont, getWidth() - 16);
		// While logging or after a trip start the GPS info is drawn; otherwise the name is filled
		// into template 209.
		if (Settings.logEnabled || (Settings.startTime != 0)) {
			GpsInfoScreen.drawInfo(content);
		} else {
			String info = (name==null)?"":name; 
			content.addLine(AppUtil.fillPlaceholder(info,
				StringTable.strings[209]));
		}
		return content;
	}

	@Override
	public Vector getMenuItems() {
		return new Vector();
	}
	
	@Override
	public void onItemChanged(int index) {
		TextWidget first = null;
		hasMessage = false;
		firstAction.enabled = false;
		secondAction.enabled = false;
		// While logging only the first button is shown, with command 87.
		if (Settings.logEnabled) {
			// Logging in progress
			firstAction.text = StringTable.strings[216];
			firstAction.commandId = 87;
			firstAction.enabled = true;
			first = firstAction;
			hasMessage = true;
		} else {
			// Not logging
			if (Settings.startTime > 0) {
				firstAction.text = StringTable.strings[155];
				firstAction.commandId = 89;
				firstAction.enabled = true;
				first = firstAction;
				hasMessage = true;
			}
			if(tracking) {
				secondAction.text =  StringTable.strings[158];
				secondAction.commandId = 0;
				secondAction.enabled = true;
			} else {
				secondAction.text =  StringTable.strings[215];
				secondAction.commandId = 86;
				secondAction.enabled = true;
			}
		}

		// The first action gets focus when shown; otherwise no widget is focused.
		if (first != null) {
			setFocus(first);
		} else {
			setFocusIndex(-1);
		}
		layout();
	}
	
	@Override
	public void onStatus(Request request, int code, Object param) {
		// Runs for any status of the request sent by command 89.
		textField.setValue("");
		numberField.setValue("");
		GpsTracker.resetTrip();
		Lightpilot.popNavigation();
		Lightpilot.showMessage(StringTable.strings[155],
			StringTable.strings[407],
			null);
	}

	@Override
	public void onCommand(short commandId, Object param) {
		switch (commandId) {
		case 39:
			Settings.altitudeUnit = choiceField.getSelectedIndex();
			Lightpilot.saveSettings();
			break;
		case 86:
			// When a widget is focused, the first press only clears the focus.
			if ( focusedWidget != null ) {
				focusedWidget = null;
				requestRepaint( false );
				return;
			}
			// An earlier trip start needs confirmation (112 on confirm, 7 on cancel); otherwise
			// the start runs at once.
			if (Settings.startTime != 0) {
				Lightpilot.showDialog(new AlertDialog(StringTable.strings[215],
								StringTable.strings[415],
								StringTable.strings[150], StringTable.strings[151],
								this, (short) 112, (short) 7, (short) 7, null));
			} else {
				onCommand((short) 112, param);
			}
			break;
		case 87:
			// When Settings.lastX is 0, a dialog is shown whose confirm (111) resets the trip and
			// leaves the screen.
			if (Settings.lastX == 0) {
				Lightpilot
								.showDialog(new AlertDialog(StringTable.strings[216],
								StringTable.strings[414],
								StringTable.strings[152], StringTable.strings[158],
								this, (short) 111, (short) -1, (short) -1, null));
			} else {
				// Otherwise the trip ends, the buttons are rebuilt, and valid input leads to the
				// confirmation step 88.
				GpsTracker.endTrip();
				onItemChanged(1);
				if (applyInput()) {
					onCommand((short) 88, param);
				}
				requestRepaint( false );
			}
			break;
		case 88:
			if (applyInput()) {
				Lightpilot.showDialog(new AlertDialog(StringTable.strings[155],
								StringTable.strings[406],
								StringTable.strings[150],
								StringTable.strings[151],
								this, (short) 89 /* commandId */, (short) 7, (short) 7, null));
			}
			break;
		case 89:
			if (applyInput()) {
				// The send runs behind an alert, and its result arrives in onStatus.
				Request p = Request.send(Settings.selectedMarker, this);
				Lightpilot.createAlert(StringTable.strings[274],
						p);
			}
			break;
		case 111:
			GpsTracker.resetTrip();
			Lightpilot.popNavigation();
			break;
		case 112:
			if (applyInput()) {
				// The trip starts only when the input is valid.
				GpsTracker.startTrip(false);
				onItemChanged(1);
				requestRepaint( false );
			}
			break;
		case 0:
			if(focusedWidget != null) {
				focusedWidget = null;
				requestRepaint( false );
			} else if(!handleBack()) {
				Lightpilot.popNavigation();
			}
			break;		
		case 22:
		{
			// Command 22 is handled as key code 8.
			processKey(8,false);
			break;
		}
		default:
			super.onCommand(commandId, param);
		}
	}

	public void updateDefaultText(String value) {
		String currentValue = textField.getText();
		// The value is replaced only when it is empty or still equals the last default. Example:
		// previous "A" and field "A" gives "B"; field "mine" is kept; previousText becomes "B"
		// either way.
		if ((currentValue.length() == 0)	|| currentValue.equals(previousText)) {
			textField.setValue(value);
		}
		previousText = value;
	}
	
	@Override
	public void paintContent(Graphics g) {
		g.setColor(Theme.activePalette[3]);
		TextPanel paintedText = buildInfoText();
		int textTop = contentTop + 4 ;
		// The text is drawn at contentTop minus the scroll offset, and contentHeight adds the
		// value drawItems returns.
		contentHeight = (textTop + paintedText.drawItems(g, 8, contentTop-scrollOffset));
		// A focused widget with spacing 2 uses the one-argument message form; otherwise the
		// message is set with command 0.
		focusKind = getFocusedWidget() == null ? 0 : getFocusedWidget().getSpacing();
		if (focusKind == 2) {
			showMessage(StringTable.strings[148]);
		} else {
			setMessage(StringTable.strings[148], (short) 0, null, (short) -1);
		}
		super.paintContent(g);
	}

	@Override
	public boolean layout() {
		int screenWidth = getWidth();
		int spareWidth = screenWidth - 16;
		int top = super.contentTop + 8 + Screen.labelFont.lineHeight;
		// The number field is placed and enabled only when not logging, so applyInput then skips
		// it.
		if (!Settings.logEnabled) {
			numberField.setBounds(8, top, spareWidth,
				(Screen.fieldHeight));
			numberField.enabled = true;
			// Each field block spans a label line, the field, a body line and 7 px.
			top += (Screen.fieldHeight + (Screen.labelFont.lineHeight + (Screen.bodyFont.lineHeight + (4 + 3))));
		} else {
			numberField.enabled = false;
		}

		textField.setBounds(8, top, spareWidth,
			(Screen.fieldHeight));
		top += (Screen.fieldHeight + (Screen.labelFont.lineHeight + (Screen.bodyFont.lineHeight + (4 + 3))));

		choiceField.setBounds(8, top, spareWidth,
			(Screen.fieldHeight));
		top += (Screen.fieldHeight + (4 + 3));
		if (firstAction.enabled) {
			// Each button is fitted to a third of the width and centred in the spare width; for
			// example, a width of 240 gives a spare width of 224, and a button width of 80 sits at
			// x 72.
			int hintWidth = firstAction.fitWidth(screenWidth / 3);
			firstAction.setBounds((spareWidth - hintWidth) / 2,
					top, hintWidth, (Screen.buttonHeight));
			top += (Screen.buttonHeight + 4);
		}
		if (secondAction.enabled) {
			int hintWidth = secondAction.fitWidth(screenWidth / 3);
			secondAction.setBounds(
					(spareWidth - hintWidth) / 2, top, hintWidth,
					(Screen.buttonHeight));
			top += (Screen.buttonHeight + 4);
		}
		// The info text starts 4 px below the last button and adds its height plus 8.
		contentTop = top + 4;
		contentHeight = (contentTop + (buildInfoText().computeHeight() + 8));
		if (hasMessage) {
			// Scrolls the focused widget to 4 px from the top, clamped to the range 0 to
			// contentHeight minus height; for example, 400, 320 and a top of 150 give min(80, 146)
			// = 80.
			scrollOffset = Math.max(0,
					Math.min(contentHeight - (height), getFocusedWidget().top
							- 4));
		}
		return false;
	}
}
