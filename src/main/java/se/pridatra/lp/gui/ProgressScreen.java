/*
 * Shows a dialog with wrapped text and a bevelled progress bar, or, while progress is negative, a
 * fixed text line in place of the bar. The constructor stores the text, optional request, cancel
 * flag, command id and listener, adds a cancel button when cancelable, and lays out. resetProgress
 * starts a self-rescheduling command 114 that steps progress by 10 out of 100 each second while
 * this screen is current. setProgress keeps the request alive and throttles repaints to one per
 * 200 ms. The cancel command either cancels the request and closes the dialog or forwards the
 * stored command id to the listener.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.TextPanel;

public class ProgressScreen extends BaseScreen {
	// content
	private String text = null;
	private TextPanel wrappedText = null;
	/**
	 * A negative value means no known progress, and paintContent then draws a text line instead of
	 * the bar.
	 */
	private int progress = -1;
	/**
	 * Divisor for the bar length in paintContent; it starts at 1 and setProgress replaces it.
	 */
	private int maxProgress = 1;
	/**
	 * Time of the last repaint request, read by the 200 ms throttle in setProgress.
	 */
	private long lastUpdate = 0;

	// optional request cancelled by the cancel command
	protected Request action = null;
	private boolean cancelable = false;
	private short actionId = (short) -1;
	private Screen listener = null;
	private boolean buttonShown = false;

	// drawing parameters
	private int barThickness = 0;
	private int textHeight = 0;

	public ProgressScreen(String text, Request action, boolean cancelable, short commandId, Screen listener) {
		super(1, "");
		this.text = text;
		this.action = action;
		this.cancelable = cancelable;
		this.actionId = commandId;
		this.listener = listener;
		dismissible = false;
		if (cancelable) {
			buttonShown = true;
			// Command 7 is the cancel case handled in onCommand.
			addLeftButton(StringTable.strings[158], (short) 7);
			setMessage(StringTable.strings[158], (short) 7, null, (short) -1);
		} else {
			setMessage(null, (short) -1, null, (short) -1);
		}
		// Computes textHeight and height, which paintContent needs before the first draw.
		layout();
	}

	/**
	 * Calls command 114 directly, so the first tick runs now: progress goes from 0 to 10 of 100
	 * and the next tick is scheduled one second later.
	 */
	public void resetProgress() {
		progress = 0;
		onCommand((short) 114, null);
	}

	@Override
	public void paintContent(Graphics g) {
		g.setColor(Theme.activePalette[10]);
		wrappedText.centered = true;
		wrappedText.drawItems(g, originX + 4, originY + titleHeight + 8);
		if (progress >= 0) {
			int top = (originY + textHeight);

			int left = (originX + 8);
			int width = this.width - 16;
			int height = barThickness;
			int bottom = (top + height);
			int right = (left + width);
			// Example: a content width of 176 gives a bar width of 160; with progress 30 of 100,
			// length = 158 * 30 / 100 = 47 pixels.
			int length = ((width - 2) * progress) / maxProgress;

			// Frame bevel: colour 230 on the top and left edges, colour 231 on the right and
			// bottom edges.
			g.setColor(Theme.activePalette[230]);
			g.drawLine(left, top, right, top);
			g.drawLine(left, top, left, bottom);
			g.setColor(Theme.activePalette[231]);
			g.drawLine(right, top+1, right, bottom);
			g.drawLine(left+1, bottom, right, bottom);

			g.setColor(Theme.activePalette[232]);
			g.fillRect(left + 1, top + 1, width - 1, height - 1);
			// The filled part and its inverted bevel are drawn only when at least one pixel of
			// progress exists.
			if (length > 0) {
				int progRight = left + length;
				g.setColor(Theme.activePalette[231]);
				g.drawLine(left + 1, bottom - 1, left + 1, top + 1);
				g.drawLine(left + 1, top + 1, progRight + 1, top + 1);
				g.setColor(Theme.activePalette[230]);
				g.drawLine(progRight+1, top + 1, progRight+1, bottom - 1);
				g.drawLine(progRight, bottom - 1, left + 2, bottom - 1);

				g.setColor(Theme.activePalette[233]);
				g.fillRect(left + 2, top + 2, length - 1, height - 3);
			}
		} else {
			String message = StringTable.strings[260]+"...";
			Screen.labelFont.drawText(g, message, originX
					+ (width / 2), originY + textHeight + 1);
		}
	}

	@Override
	public void onCommand(short commandId, Object param) {
		switch (commandId) {
		case 7:
			// cancel; the dialog closes even when its request has finished already
			if (action != null) {
				action.cancel();
				if (Lightpilot.currentScreen == this) {
					Lightpilot.closeCurrentDialog();
				}
			} else if (listener != null) {
				listener.onCommand(actionId, null);
			}
			break;
		case 114: // animate progress
		{
			// The loop ends as soon as another screen is current, because no further tick is
			// scheduled.
			if (Lightpilot.currentScreen == this) {
				Lightpilot.uiHelper.schedule(1000L, (short) 114, this);
				// Wraps instead of stopping: 0 becomes 10, 90 becomes 100, and 100 goes back to
				// 10.
				int valueProgress = ((progress >= 100) ? 10 : (progress + 10));
				setProgress(valueProgress, 100);
			}
			break;
		}
		}
	}

	@Override
	public boolean processKey(int code, boolean longPress) {
		// Keys '0' and '5' act only while the request is in state 7; '5' also sends command 601 to
		// screen 4.
		if (code == 48/* '0' */
				&& (action != null && action.state == 7)) {
			action.cancel();
		} else if (code == 53 /* '5' */
				&& (action != null && action.state == 7)) {
			action.cancel();
			((NavigationScreen) Lightpilot.getScreen(4)).onCommand((short) 601, null);
			// if cancelable, run the cancel command
		} else if ((code == 268435204 || code == 268435205 )
				&& (action != null) && cancelable) {
			onCommand((short) 7, null);
		} else {
			return super.processKey(code, longPress);
		}
		// Handled keys return false; any other key returns the result of the base class.
		return false;
	}

	/*
	 * Set progress and request a repaint if the last one is more than
	 * 200 ms ago.
	 */
	public boolean setProgress(int updatedProgress, int updatedBudget) {
		progress = updatedProgress;
		maxProgress = updatedBudget;
		boolean refreshQueued = false;
		long now = System.currentTimeMillis();
		if (action != null) {
			// The request is kept alive on every update, even when the repaint is skipped.
			action.keepAlive();
		}
		// Example: with updates at 0, 100 and 250 ms, and the previous repaint long ago, repaints
		// are requested at 0 and 250 ms only.
		if ((now - lastUpdate) > 200) {
			requestRepaint(true);
			lastUpdate = now;
			refreshQueued = true;
		}
		return refreshQueued;
	}

	@Override
	public boolean layout() {
		width = BaseScreen.getContentWidth();
		int lineHeight = Screen.labelFont.lineHeight;
		barThickness = lineHeight / 2;
		// The text is wrapped to the content width minus 16, with "..." appended.
		wrappedText = new TextPanel(text + "...", Screen.labelFont, width - 16);

		// textHeight is the bar's offset from originY: title, 8 px, the wrapped text, then 8 px.
		textHeight = titleHeight + 8
				+ wrappedText.computeHeight() + 8;
		// One label line is reserved for the bar or the message line, and the button adds its
		// height plus 4 when shown.
		height = (textHeight + Screen.labelFont.lineHeight + 8);
		if (buttonShown) {
			height += (Screen.buttonHeight + 4);
		}
		layoutButtons();
		return true;
	}
}
