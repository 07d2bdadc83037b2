/*
 * Holds back navigation to a list of places until the GPS tracker reports a recent position,
 * showing a message and a row of progress squares meanwhile. show decides whether to ask first,
 * start at once or display the screen. While displayed, paintContent advances the squares on each
 * new position timestamp and, once the position is recent and its state is not 2, queues run on
 * the display thread to start navigation. The requested flag keeps the paint path and the button
 * from starting navigation twice.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.TextWidget;

/**
 *  An animated screen which displays a "please wait" message
 *  while Lightpilot waits for a GPS reading before navigating.
 */

public class WaitScreen extends BaseScreen implements Runnable {

	/**
	 * With the tracker running and the position in state 2, an AlertDialog asks first: confirming
	 * sends command 2 to the wait screen, declining sends 7, which the wait screen ignores;
	 * otherwise command 2 runs at once.
	 */
	public static void show(Vector items, int mode) {
		WaitScreen ws = new WaitScreen(items, mode);
		if (!Lightpilot.gpsTracker.isPaused() && Lightpilot.gpsTracker.currentPosition.state == 2) {
			String body = StringTable.strings[420];
			String title = (mode == 7) ? StringTable.strings[142] : StringTable.strings[141];
			AlertDialog ad = new AlertDialog(title, body, StringTable.strings[152], StringTable.strings[158], ws, (short) 2, (short) 7, (short) 7, null);
			Lightpilot.showDialog(ad);
		}
		else
			ws.onCommand((short) 2, null);
	}

	public static void showItem(PlaceEntry2 pe, int mode) {
		Vector items = new Vector();
		items.addElement(pe);
		WaitScreen.show(items, mode);
	}

	private Vector items = null;
	private int mode = 0;
	private TextWidget okButton = null;
	private boolean requested = false;
	/**
	 * Timestamp of the last position seen by paintContent; a change advances dotCount.
	 */
	private long lastProgress = 0;
	private int dotCount = 0;
	private int dotSize = 10;
	/**
	 * The taller of the two message forms, so the layout stays put when validity changes.
	 */
	private int textHeight = 0;
	/**
	 * Where the button sits; the squares are drawn upward from 12 above it.
	 */
	private int contentY = 0;

	public WaitScreen(Vector items, int mode) {
		super(3, (mode == 7) ? StringTable.strings[142] : StringTable.strings[141]);
		this.items = items;
		this.mode = mode;
		modal = true;

		okButton = new TextWidget(this, StringTable.strings[4], (short) 130);
		addWidget(okButton);
		layout();
		setMessage(StringTable.strings[158], (short) 0, StringTable.strings[4], (short) 130);
	}

	private String buildMessage(boolean valid) {
		String body = valid ? StringTable.strings[605] : StringTable.strings[604];
		body += "\n\n" + AppUtil.formatTemplate(607, StringTable.strings[4]);
		return body;
	}

	@Override
	public void paintContent(Graphics g) {
		GpsPoint fix = Lightpilot.gpsTracker.currentPosition;

		g.setColor(Theme.activePalette[10]);
		TextPanel tp = new TextPanel(buildMessage(fix.isValidFix()), bodyFont, width - 8);
		tp.centered = true;
		// Centred vertically inside textHeight, since the current message may be shorter than the
		// reserved space.
		tp.drawItems(g, originX + 4, originY + titleHeight + 8 + (textHeight - tp.computeHeight())/2);

		if (fix.timestamp != lastProgress) {
			lastProgress = fix.timestamp;
			// Cycles 0 to 5 then back to 0, one step per new timestamp.
			dotCount = (dotCount == 5) ? 0 : dotCount + 1;
		}
		int by = originY + contentY - 12 - dotSize;
		// With dotSize 10, gap is 15 and the row of five is 10·5 + 15·4 = 110 wide, centred in
		// width; only dotCount squares are drawn.
		int gap = (dotSize * 3) / 2;
		int bw = dotSize * 5 + gap * 4;
		for (int i=0; i<dotCount; i++) {
			int bx = originX + (width - bw)/2 + (dotSize + gap) * i;
			g.setColor(Theme.activePalette[39]);
			g.fillRect(bx, by, dotSize, dotSize);
			g.setColor(Theme.activePalette[43]);
			g.drawRect(bx, by, dotSize, dotSize);
		}

		// start navigation once a recent fix is available, but only once
		if (fix.isRecent() && fix.state != 2 && !requested) {
			// run() is queued with callSerially instead of navigating inside paint, and requested
			// stops later paints from queueing it again.
			Lightpilot.instance.display.callSerially(this);
			requested = true;
		}
	}

	// Screen methods

	@Override
	public void onCommand(short commandId, Object param) {
		switch (commandId) {
			case 0:
			case 189:
				Lightpilot.closeCurrentDialog();
				break;

			case 2:
				// Mode -1 does nothing.
				if (mode != -1) {
					GpsPoint fix = Lightpilot.gpsTracker.currentPosition;
					PlaceEntry2 pea = (PlaceEntry2)items.elementAt(0);
					// If the first place is closer than 50 by distanceToPoint a message replaces
					// navigation; a recent position starts navigation at once, otherwise this
					// screen is shown to wait.
					if (fix.distanceToPoint(pea.location) < 50) {
						Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[358], null);
					}
					else if (fix.isRecent())
						Lightpilot.navigator.startNavigation(items, mode, false, null, false);
					else
						Lightpilot.showDialog(this);
				}
				break;

			// Starts navigation with whatever position exists, at most once together with the
			// paint path.
			case 130:
				if (!requested) {
					Lightpilot.navigator.startNavigation(items, mode, false, null, false);
					requested = true;
				}
				break;
		}
	}

	@Override
	public boolean processKey(int keyCode, boolean isRepeat) {
		// The soft key AlertDialog treats as confirm presses the button here.
		if (keyCode == 268435203) {
			onCommand((short) 130, null);
			return false;
		}
		else if (super.processKey(keyCode, isRepeat) == false)
			return false;

		return true;
	}

	@Override
	public boolean layout() {
		width = BaseScreen.getContentWidth();

		int y = titleHeight;

		// Both message forms are measured because paintContent picks one on each paint by
		// validity.
		TextPanel tp = new TextPanel(buildMessage(true), bodyFont, width - 8);
		int th = tp.computeHeight();

		tp = new TextPanel(buildMessage(false), bodyFont, width - 8);
		th = Math.max(th, tp.computeHeight());

		// 24 plus dotSize leaves room for the squares, drawn ending 12 above contentY.
		y += th + 24 + dotSize;
		this.textHeight = th;
		contentY = y;

		if (okButton != null) {
			int wd = okButton.fitWidth(width/3);
			int bx = (width - wd)/2;
			okButton.setBounds(bx, y, wd, buttonHeight);
			y += buttonHeight + 4;
		}
		// Height ends 4 below the button.
		height = y;

		return true;
	}

	// Runnable
	// Called when position is available

	@Override
	public void run() {
		// Queued by paintContent through callSerially.
		Lightpilot.navigator.startNavigation(items, mode, false, null, false);
	}
}
