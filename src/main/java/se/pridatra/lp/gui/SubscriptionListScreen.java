/*
 * Screen 15 lists subscription entries fetched through a Request. showSubscription clears earlier
 * results and navigates here, and onItemChanged then starts a fetch. onStatus type 16 takes a
 * status, a header and a Vector of PlaceRecord, builds one button per entry and may reopen a
 * preselected entry. onCommand turns command 200+i into a confirmation or a direct call of action
 * 300+i. The String onCommand handles a typed code, and layout stacks the header, buttons and info
 * text.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.PlaceRecord;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.com.Request;

public class SubscriptionListScreen extends TitledScreen implements ActionListener {
	private String statusText = null;
	private String headerText = null;
	private TextPanel headerView = null;
	private TextPanel infoView = null;
	private int headerTop = 0;
	private int infoTop = 0;
	private Vector items = null;
	/**
	 * Name of the entry to open automatically once the list arrives; compared with
	 * PlaceRecord.name in onStatus.
	 */
	private String selectedId = null;
	/**
	 * Last text entered, passed back to the input dialog so it reopens prefilled.
	 */
	private String formattedNumber = null;
	private MenuItem[] itemButtons = null;
	/**
	 * Non-null while a fetch is pending; onResult and onStatus clear it for type 16, so
	 * onItemChanged does not start a second fetch.
	 */
	private Request request = null;

	public SubscriptionListScreen(MainCanvas p) {
		super(p, 10, 15);
		autoLayout = true;
		setTitleOnly(StringTable.strings[232]);
	}

	/**
	 * Clearing statusText makes the next onItemChanged fetch afresh, so the preselection applies
	 * to a new list.
	 */
	public static void showSubscription(String serviceName) {
		SubscriptionListScreen scr = (SubscriptionListScreen)Lightpilot.getScreen(15);
		scr.selectedId = serviceName;
		scr.statusText = null;
		scr.headerText = null;
		scr.itemButtons = null;
		scr.clearWidgets();
		Lightpilot.navigateTo(15, true);
	}

	@Override
	public void onItemChanged(int fwdCount) {
		scrollOffset = 0;
		// A fetch starts only when no status has arrived and none is pending, so returning to a
		// loaded screen reuses its list.
		if (statusText == null && request == null) {
			request = Request.createFor(this);
		}
		layout();
	}

	@Override
	public void onResult(Request req, int type, int command, Object result) {
		if (type == 16) {
			request = null;
			if (command == 1003) {
				if (Lightpilot.currentType() == 15) {
					Lightpilot.popNavigation();
				}
			}
			else {
				// the list could not be fetched: offer a single default entry
				Vector items = new Vector();
				String t = Settings.unitMode == 1 ? StringTable.strings[600] : StringTable.strings[599];
				items.addElement(new PlaceRecord(1, StringTable.strings[196], null, null, null, null, null, null, null, null));
				// This is the array layout onStatus expects: status, header, entries.
				onStatus(req, type, new Object[] {null, t, items});
			}
			
		}
		// Runs for every result type, after any type-16 handling above.
		Lightpilot.handleCommand(command, result);
	}
	
	@Override
	public void onStatus(Request req, int type, Object data) {
		switch (type) {
			case 16:
				request = null;
				Object[] arr = (Object[])data;
				statusText = (String)arr[0];
				headerText = (String)arr[1];
				items = (Vector)arr[2];
				int c = items.size();
				clearWidgets();
				itemButtons = new MenuItem[c];
				short selCommand = -1;
				for (int i=0; i<c; i++) {
					PlaceRecord r = (PlaceRecord)items.elementAt(i);
					// A later match overwrites an earlier one, so the last entry with that name
					// wins; a match at index 2 gives 202.
					selCommand = selectedId != null && selectedId.equals(r.name) ? (short)(200 + i) : selCommand;
					itemButtons[i] = new MenuItem(this, "subscriptionAction_28x28", r.name, null, (short)(200 + i), 2);
					addWidget(itemButtons[i]);
					if (i == 0) {
						itemButtons[0].separatorAbove = true;
					}
				}
				layout();
				requestRepaint(false);
				if (selCommand != -1) {
					// Opens the preselected entry as if its button were pressed; selectedId is
					// kept, so every fresh list repeats this.
					onCommand(selCommand, (Object)null);
				}
				return;
				
			case 19:
				((TiledMapFrame)Lightpilot.getScreen(3)).refreshMap();
				Lightpilot.popNavigation();
				Lightpilot.showMessage(StringTable.strings[189], (String)data, null);
				return;
		}
	}

	@Override
	public void onCommand(short command, Object data) {
		switch (command) {
			case 0:
				Lightpilot.popNavigation();
				break;
			
			case 5:
				break;
			
			case 61:
				Lightpilot.showInputDialog(this, (short)61, (short)61, title, InputField.MODE_UPPERCASE, 24, StringTable.strings[165], null, formattedNumber);
				break;
			
			case 22:
				processKey(8, false);
				break;
			
			case 69:
				super.onCommand(command, data);
				break;
				
			default:
				// commands from 200 select an entry, commands from 300 run its action
				int idx = command - 200;
				int idxA = command - 300;
				if (items != null && items.size() > idx && idx >= 0) {
					PlaceRecord r = (PlaceRecord)items.elementAt(idx);
					short cmd = (short)(idx+300);
					// Categories 1 to 5 with a website ask for confirmation, and OK sends cmd
					// (300+idx). Without a website the action runs at once. Other categories do
					// nothing.
					switch (r.category) {
						case 0:
							Lightpilot.showMessage(r.phone, r.website, null);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							if (r.website != null) {
								String okText = r.email == null ? StringTable.strings[152] : r.email;
								String cancelText = r.opening == null ? StringTable.strings[158] : r.opening;
								AlertDialog alert = new AlertDialog(r.phone, r.website, r.category == 1 ? StringTable.strings[196] : okText, cancelText, this, cmd, (short)-1, (short)-1, null);
								// Only category 1 uses the fixed OK text and lets the dialog be
								// dismissed.
								alert.dismissable = r.category == 1;
								Lightpilot.showDialog(alert);
							}
							else {
								onCommand(cmd, data);
							}
							break;
					}
				}
				else if (items != null && items.size() > idxA && idxA >= 0) {
					PlaceRecord r = (PlaceRecord)items.elementAt(idxA);
					// Category 5 passes the selection check but has no action here, so its command
					// does nothing.
					switch (r.category) {
						case 1:
							Lightpilot.showInputDialog(this, (short)61, (short)61, StringTable.strings[196], InputField.MODE_UPPERCASE, 24, StringTable.strings[165], null, formattedNumber);
							break;
						case 2:
							AppUtil.openUrl(r.note);
							Lightpilot.closeCurrentDialog();
							Lightpilot.popNavigation();
							break;
						case 3:
							// On success the screen closes, then the code shows the connecting
							// screen for a region, or else a message with extra, or else just
							// closes the dialog. On failure an error is shown over the current
							// screen.
							if (AppUtil.sendToServer(r.address, r.note, 0)) {
								Lightpilot.lastWarningMillis = System.currentTimeMillis();
								Lightpilot.popNavigation();
								if (r.region != null) {
									ConnectingScreen.show(r.region);
								}
								else if (r.extra != null) {
									Lightpilot.showMessage(r.phone, r.extra, null);
								}
								else {
									Lightpilot.closeCurrentDialog();
								}
							}
							else {
								Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[106], Lightpilot.currentScreen);
							}
							break;
						case 4:
							Request req = Request.create(r.note, this);
							Lightpilot.createAlert(StringTable.strings[261], req);
							break;
					}
				}
				break;
		}
	}

	@Override
	public void onCommand(short command, String data) {
		// Separators are stripped first, so the length test sees digits only.
		formattedNumber = AppUtil.stripPhoneSeparators(data);
		// show a 20-digit code in groups of five
		if (formattedNumber.length() == 20) {
			formattedNumber = new StringBuffer(25).append(formattedNumber.substring(0, 5)).append(' ')
				.append(formattedNumber.substring(5, 10)).append(' ')
				.append(formattedNumber.substring(10, 15)).append(' ')
				.append(formattedNumber.substring(15, 20)).toString();
		}
		// Counted again without the grouping spaces, so the 20-digit case is recognised after
		// formatting.
		int numDigits = AppUtil.stripPhoneSeparators(formattedNumber).length();
		// A 20-digit entry is sent as a registration key, and other non-empty input goes out as a
		// request. Empty input forwards command 69 through onResult, which skips the type-16
		// handling.
		if (numDigits == 20) {
			RegistrationScreen.sendRegistrationKey(formattedNumber, null);
		}
		else if (numDigits > 0) {
			Request req = Request.create(formattedNumber, this);
			Lightpilot.createAlert(StringTable.strings[261], req);
		}
		else {
			onResult(null, 19, 69, null);
		}
	}

	@Override
	public void paintContent(Graphics g) {
		// Header and info text scroll with scrollOffset; super then paints the buttons over them.
		g.setColor(Theme.activePalette[3]);
		if (headerView != null) {
			headerView.drawItems(g, 4, headerTop-scrollOffset);
		}
		if (infoView != null) {
			infoView.drawItems(g, 4, infoTop-scrollOffset);
		}
		super.paintContent(g);
	}

	@Override
	public boolean layout() {
		int sw = getWidth();
		int y = contentTop + 8;
		int c = 0;
		// Text width for both panels, leaving the left inset and the screen margin free.
		int h = sw-4-Screen.marginSize-2;
		headerTop = y;
		if (headerText != null) {
			headerView = new TextPanel(Screen.bodyFont, h);
			headerView.addLine(headerText);
			y += headerView.computeHeight() + 4;
		}
		else {
			headerView = null;
		}
		if (itemButtons != null) {
			c = itemButtons.length;
			// Every button gets this fixed row height, with one pixel between rows.
			int height = MenuItem.widthForStyle(3);
			for (int i=0; i<c; i++) {
				itemButtons[i].setBounds(0, y, sw, height);
				y += height + 1;
			}
		}
		infoView = new TextPanel(Screen.bodyFont, h);
		// Extra spacing is added only when a header or buttons sit above the info text.
		if (c > 0 || headerView != null) {
			infoView.addSpace(4);
			infoView.addSpace(4);
		}
		infoView.addParagraph(StringTable.strings[66], true);
		String deviceId = Request.getDeviceId();
		infoView.addLine("ID: " + deviceId);
		infoView.addSpace(4);
		if (statusText != null) {
			infoView.addLine(statusText);
		}
		else {
			infoView.addTextWithFont(StringTable.strings[261] + "...", Screen.smallFont);
		}
		// With no entries, strings[148] is set along with command 0, which onCommand handles by
		// leaving the screen.
		if (c == 0) {
			setMessage(StringTable.strings[148], (short)0, null, (short)-1);
		}
		else {
			showMessage(StringTable.strings[148]);
		}
		infoTop = y;
		// Content ends below the info panel; the scroll resets on every layout, so any relayout
		// returns to the top.
		contentHeight = y+infoView.computeHeight();
		onLayoutChanged();
		scrollOffset = 0;
		return true;
	}
}
