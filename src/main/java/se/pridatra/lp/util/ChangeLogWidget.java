/*
 * Draws a non-selectable two-line menu row that summarises an array of departures. The top line
 * shows the time span and duration built by toString, with a change count at the far edge, and the
 * second line joins every entry's line name in the title font. Entries with transportType 1 are
 * skipped when picking the first and last entries and when counting, but not when building the
 * title. The layout mirrors for right-to-left languages.
 */
package se.pridatra.lp.util;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Renderable;

public class ChangeLogWidget implements Renderable {
	private TransportDeparture[] entries;

	public ChangeLogWidget(TransportDeparture[] entries) {
		this.entries = entries;
	}

	private String buildTitle() {
		int count = countVisible();
		return count + " Changes";
	}

	@Override
	public void paint(Graphics g, int x, int y, int width) {}

	@Override
	public void paintItem(MenuList list, Graphics g, boolean active, int x, int y, int width, int height) {
		FontHelper f = Screen.bodyFont;
		String timeText = toString();
		String sizeText = buildTitle();
		int lineHeight = f.lineHeight;
		int headerLineHeight = 4 + lineHeight + 2;
		int topPad = y + 4;
		int leftPad = x + 4;
		int rightPad = x + width - leftPad - 4;
		int sizeWidth = f.getTextWidth(sizeText);
		int sizeX = x + width - 4 - sizeWidth;
		// Space left for the time text between the left margin and the count text; with width 240
		// and a count 60 pixels wide this is 240 - 4 - 4 - 60 - 4 = 168.
		int timeW = x + width - leftPad - 4 - sizeWidth - 4;
		// Only an inactive row truncates the time text; an active row keeps it whole so it can
		// scroll below.
		if (!active)
			timeText = f.truncateText(timeText, timeW);
		int timeWidth = f.getTextWidth(timeText);
		String text = getTitle();
		boolean useHeadingFont = true;
		if (useHeadingFont)
			text = Screen.titleFont.truncateText(text, rightPad);
		boolean rightToLeft = Settings.getLanguage().rightToLeft;
		int timeX = leftPad;
		// Right to left moves the time to the right edge and the count to the left, and
		// right-aligns the title.
		if (rightToLeft) {
			timeX = x + width - 4 - 4 - timeWidth;
			sizeX = x + 4;
			leftPad = x + width - 4 - 4 - Screen.titleFont.getTextWidth(text);
		}
		int cx = rightToLeft ? x + 4 : timeX;
		int graphColor = getStyle() == 1 ? (active ? 0x4E : 0x48) : (active ? 0x49 : 0x47);
		g.setColor(Theme.activePalette[graphColor]);
		// Clips to the time area while drawing the shifted text, then restores the full row clip
		// and clears timeText so it is not drawn a second time unscrolled.
		if (timeWidth > timeW && active) {
			// scroll the time text that does not fit
			int dy = list.getMarqueeOffset(timeWidth, timeW);
			g.setClip(cx, y, timeW, height);
			f.drawPlainText(g, timeText, rightToLeft ? timeX + dy : timeX - dy, topPad);
			g.setClip(x, y, width, height);
			timeText = null;
		}
		if (timeText != null)
			f.drawPlainText(g, timeText, timeX, topPad);
		if (sizeText != null) f.drawPlainText(g, sizeText, sizeX, topPad);
		g.setColor(active ? Theme.activePalette[0x4A] : Theme.activePalette[0x47]);
		Screen.titleFont.drawPlainText(g, text, leftPad, y + headerLineHeight);
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	public TransportDeparture getLastEntry() {
		TransportDeparture result = null;
		for(int i = entries.length - 1; i >= 0; i--) {
			if(entries[i].transportType != 1){
				result = entries[i];
				break;
			}
		}
		return result;
	}

	public TransportDeparture getFirstEntry() {
		TransportDeparture result = null;
		for(int i = 0; i < entries.length; i++) {
			if(entries[i].transportType != 1){
				result = entries[i];
				break;
			}
		}
		return result;
	}

	@Override
	public int getHeight() {
		return MenuList.preferredHeight(true);
	}

	public int countVisible() {
		int total = 0;
		for(int i = 0; i < entries.length; i++)
			if(entries[i].transportType != 1)
				total++;
		// Subtracts one from the count, so three entries other than type 1 give 2 and the title
		// reads "2 Changes"; with none it gives -1.
		return total - 1;
	}

	@Override
	public String getTitle() {
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < entries.length; i++) {
			TransportDeparture entry = entries[i];
			if(result.length() > 0)
				result.append(", ");
			result.append(entry.lineName);
		}
		return result.toString();
	}
	
	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public int getStyle() {
		return 0;
	}

	@Override
	public String toString() {
		Date stFe = getFirstEntry().departure;
		Date stLe = getLastEntry().arrival;
		int minutes = (int) ((stLe.getTime() - stFe.getTime()) / 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTime(stFe);
		String firstTime = AppUtil.formatTime(cal);
		cal.setTime(stLe);
		String lastTime = AppUtil.formatTime(cal);
		String duration = AppUtil.formatDuration(minutes, false, 1);
		return firstTime + " - " + lastTime + " (" + duration + ") ";
	}
}
