/*
 * Shows a month grid of six Monday-first weeks below a parent widget's area. The user moves a
 * viewed date around it and commits that date as the selected date. fillCalendar rebuilds the 42
 * cells from viewYear/viewMonth after a change of month or of the date through actions. paint,
 * cellAt and the month-button hit tests share the same layout arithmetic built from cellWidth and
 * font.lineHeight. Touch events drag the viewed date or commit a tapped cell, and handleAction
 * steps by a day or a week and commits on action 8.
 */
package se.pridatra.lp.widget;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class CalendarWidget extends BaseWidget {
	private int viewMonth; // 0 - 11
	private int viewYear;
	private int viewDay;
	/**
	 * Committed date, read by toString when the widget is not focused; it starts as today, like
	 * the viewed date.
	 */
	private int selectedMonth;
	private int selectedYear;
	private int selectedDay;
	private FontHelper font;
	private BaseWidget parent;
	/**
	 * Width of one grid column, set once in the constructor and shared by layout, hit testing and
	 * preferred size.
	 */
	private int cellWidth = -1;
	/**
	 * Both are captured when the widget is built, so the Today and Tomorrow labels and the today
	 * highlight stay tied to that moment.
	 */
	private Calendar todayCal = Calendar.getInstance();
	private Calendar tomorrowCal = Calendar.getInstance();
	/**
	 * Set once a gesture has moved beyond Screen.dragThreshold from touchX/touchY; a moved gesture
	 * only moves the viewed date and never commits it.
	 */
	private boolean moved = false;
	int touchX = -1;
	int touchY = -1;
	
	/**
	 * Six weeks of seven days each, starting on Monday.
	 */
	private Range[][] cells;
	
	/**
	 * Both buttons are painted at the right edge; onEvent tests the same centers and marks one
	 * pending after a month change.
	 */
	private ArrowButton nextButton = new ArrowButton(this, true);
	private ArrowButton prevButton = new ArrowButton(this, false);
	
	public CalendarWidget(Screen screen, BaseWidget w) {
		super(screen);
		parent = w;
		// Tomorrow is now plus 24 hours of milliseconds; 86,400,000 fits in an int, so the product
		// does not overflow.
		tomorrowCal.setTime(new Date(todayCal.getTime().getTime() + 1000 * 60 * 60 * 24));
		
		font = Screen.largeFont;
		// Column width is the widest text among the numbers 0 to 30 in the large font, plus 16 px
		// of padding.
		for (int i = 0; i < 31; i++) {
			int width = font.getTextWidth("" + i);
			if (width > cellWidth) {
				cellWidth = width;
			}
		}
		cellWidth += 16;
		// Each Range holds a date: start is the day of month, end the month (0 to 11) and step the
		// year, with enabled marking days of the viewed month.
		cells = new Range[6][7];
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 7; j++) {
				cells[i][j] = new Range(0, 0, 0, true);
			}
		}
		Calendar cal = Calendar.getInstance();
		selectedDay = cal.get(Calendar.DATE);
		selectedMonth = cal.get(Calendar.MONTH);
		selectedYear = cal.get(Calendar.YEAR);
		viewDay = selectedDay;
		viewMonth = selectedMonth;
		viewYear = selectedYear;
		// Must run after the view fields are set, since it reads them to fill the cells.
		fillCalendar();
	}
	
	private final static int square(int x) {
		return x * x;
	}

	
	/** Find the last day of this month.
	 * @returns an int such that 28 <= i <= 31.
	 */
	private static int daysInMonth(int year, int month) {
		switch (month) {
			case 0:
			case 2:
			case 4:
			case 6:
			case 7:
			case 9:
			case 11:
				return 31;
			case 3:
			case 5:
			case 8:
			case 10:
				return 30;
			case 1:
				return isLeapYear(year) ? 29 : 28;
			default:
				return 31;
		}
	}

	private static boolean isLeapYear(int year) {
		return (year % 4 == 0) &&
				((year % 100 != 0) || (year % 400 == 0));
	}

	/**
	 * Starts from the day before the 1st of the viewed month, steps back to a Monday, then walks
	 * 42 days forward filling cells row by row. If the 1st is a Tuesday, the first step back
	 * already lands on Monday. If the 1st is a Monday, the grid starts a full week earlier, so the
	 * first row holds only the previous month.
	 */
	private void fillCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, viewYear);
		cal.set(Calendar.MONTH, viewMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Noon keeps fixed 24-hour steps on the intended day when a month has a daylight-saving switch.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		Date date = cal.getTime();
		long day = 1000 * 60 * 60 * 24;

		date.setTime(date.getTime() - day);
		cal.setTime(date);

		// Rewind to Monday of the relevant week.
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			date.setTime(date.getTime() - day);
			cal.setTime(date);
		}

		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 7; j++) {
				cells[i][j].setStart(cal.get(Calendar.DAY_OF_MONTH));
				cells[i][j].setStep(cal.get(Calendar.YEAR));
				cells[i][j].setEnd(cal.get(Calendar.MONTH));
				// Days from neighbouring months stay in the grid but are disabled, which paint
				// shows in the dimmer palette entry.
				cells[i][j].setEnabled(cal.get(Calendar.MONTH) == viewMonth);
				date.setTime(date.getTime() + day);
				cal.setTime(date);
			}
		}
	}
	
	/**
	 * Maps a grid column (0 is the Monday column) to its string table entry; values outside 0 to 6
	 * keep the default.
	 */
	private String weekdayName(int day) {
		String s = "Unknown"; // Should never happen
		switch (day) {
			case 0: s = StringTable.strings[74]; break;
			case 1: s = StringTable.strings[75]; break;
			case 2: s = StringTable.strings[76]; break;
			case 3: s = StringTable.strings[77]; break;
			case 4: s = StringTable.strings[78]; break;
			case 5: s = StringTable.strings[79]; break;
			case 6: s = StringTable.strings[80]; break;
		}
		return s;
	}

	/**
	 * Returns the row and column of the cell whose center is nearest to (x, y), or null when that
	 * center is too far. Centers use the same formulas as paint but with no origin offset. The
	 * accepted radius is the larger of lineHeight/2+16 and cellWidth/2+16: with cellWidth 40 and
	 * lineHeight 20 that is max(26, 36) = 36 px, compared as a squared distance against 1296.
	 */
	private Pair cellAt(int x, int y) {
		int gridY = parent.height + 4 + font.lineHeight + 4;
		int smallestRow = -1;
		int smallestCol = -1;
		int smallestDistance = Integer.MAX_VALUE;
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				// x and y coordinates of center of this cell
				int cellX = cellWidth + cellWidth * col;
				int cellY = font.lineHeight + gridY + (font.lineHeight + 16) * row + 16;
				int distance = square(cellX - x) + square(cellY - y);
				if (distance < smallestDistance) {
					smallestRow = row;
					smallestCol = col;
					smallestDistance = distance;
				}
			}
		}
		if (smallestDistance < square(Math.max(font.lineHeight / 2  + 16, cellWidth / 2 + 16))) {
			return new Pair(smallestRow, smallestCol);
		} else {
			return null;
		}
	}
	
	private String todayText() {
		return "Today";
	}

	private String tomorrowText() {
		return "Tomorrow";
	}

	@Override
	public void onEvent(int x, int y, int event) {		
		Pair coord = null;
		// Event 0 records where a gesture begins and clears moved. Event 1 sets moved once the
		// squared travel passes Screen.dragThreshold, then tracks the cell under the pointer.
		// Event 2 ends the gesture and tries the month buttons only for an unmoved touch outside
		// the grid.
		if (event == 0) {
			touchX = x;
			touchY = y;
			moved = false;
		} else if (event == 2) {
			coord = cellAt(x, y);
			if (coord == null && !moved)
			{
			 // Check previous/next month buttons
				int smallButtonRadius = Math.max(cellWidth, font.lineHeight) / 2;
				// Hit test around the center of the upper arrow, the spot where paint places
				// prevButton; the radius is half the larger of cellWidth and lineHeight.
				if (square(width - cellWidth - 4 + cellWidth / 2 - x) + square(parent.height + 4 + font.lineHeight / 2 - y) < square(smallButtonRadius)) {
					// Decrease month
					Calendar cal = Calendar.getInstance();
					if (viewMonth > 0)
					{
						// Day 1 is set first, so the cal.get calls in the clamp recompute fields
						// with a valid day and cannot roll into another month. The day is then
						// clamped to the target month's length, e.g. viewDay 31 in March 2024
						// becomes 29 February.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.YEAR, viewYear);
						cal.set(Calendar.MONTH, viewMonth - 1);
						cal.set(Calendar.DAY_OF_MONTH, Math.min(viewDay, daysInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))));
					}
					else
					{
						// January wraps to December of the previous year.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.YEAR, viewYear - 1);
						cal.set(Calendar.MONTH, 11);
						cal.set(Calendar.DAY_OF_MONTH, Math.min(viewDay, daysInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))));
					}
					viewDay = cal.get(Calendar.DAY_OF_MONTH);
					viewYear = cal.get(Calendar.YEAR);
					viewMonth = cal.get(Calendar.MONTH);
					fillCalendar();
					// Marks the button for its own painting, repaints this widget and returns so
					// the cell logic below does not run.
					prevButton.setPending(true);
					super.requestRepaint();
					return;
				}

				// Same test at the center of the lower arrow, placed below the sixth grid row
				// where paint puts nextButton.
				if (square(width - cellWidth - 4 + cellWidth / 2 - x) + square(parent.height + 4 + font.lineHeight + 4 + font.lineHeight + (font.lineHeight + 16) * 6 + 16 + font.lineHeight / 2 - y) < square(smallButtonRadius)) {
					// Increase month
					Calendar cal = Calendar.getInstance();
					if (viewMonth < 11)
					{
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.YEAR, viewYear);
						cal.set(Calendar.MONTH, viewMonth + 1);
						cal.set(Calendar.DAY_OF_MONTH, Math.min(viewDay, daysInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))));
					}
					else
					{
						// December wraps to January of the next year; the clamp still runs, though
						// January has 31 days.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.YEAR, viewYear + 1);
						cal.set(Calendar.MONTH, 0);
						cal.set(Calendar.DAY_OF_MONTH, Math.min(viewDay, daysInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))));
					}
					viewDay = cal.get(Calendar.DAY_OF_MONTH);
					viewYear = cal.get(Calendar.YEAR);
					viewMonth = cal.get(Calendar.MONTH);
					fillCalendar();
					nextButton.setPending(true);
					super.requestRepaint();
					return;
				}
			}
		} else if (event == 1) {
			if (!moved && (x - touchX) * (x - touchX) + (y - touchY) * (y - touchY) > Screen.dragThreshold) {
				moved = true;
			}
			if (moved) {
				coord = cellAt(x, y);
			}
		}
		// A cell found by a drag or a tap becomes the viewed date; only a tap without movement
		// also commits it and drops screen focus.
		if (coord != null) {
			viewDay = cells[Pair.getFirst(coord)][Pair.getSecond(coord)].getStart();
			viewMonth = cells[Pair.getFirst(coord)][Pair.getSecond(coord)].getEnd();
			viewYear = cells[Pair.getFirst(coord)][Pair.getSecond(coord)].getStep();
			if (!moved) {
				selectedDay = cells[Pair.getFirst(coord)][Pair.getSecond(coord)].getStart();
				selectedMonth = cells[Pair.getFirst(coord)][Pair.getSecond(coord)].getEnd();
				selectedYear = cells[Pair.getFirst(coord)][Pair.getSecond(coord)].getStep();
				screen.focusedWidget = null;
			}
			screen.requestRepaint(false);
		}
	}
	
	/**
	 * Seven columns centered at multiples of cellWidth need half a cell of margin on each side, so
	 * the width is eight cells; cellWidth 40 gives 320.
	 */
	public int getPreferredWidth() {
		return cellWidth * 7 + cellWidth;
	}
	
	/**
	 * Parent height, seven rows of lineHeight+16 (weekday row plus six weeks) and three more line
	 * heights.
	 */
	public int getPreferredHeight() {
		return parent.height + (font.lineHeight + 16) * 7 + font.lineHeight * 3; 
	}
	                                    
	/**
	 * Localize the month name of 0 <= month <= 11
	 * january = 0
	 */
	public String monthName(int month) {
		// Months map to consecutive string table entries; a month outside 0 to 11 keeps the
		// default.
		String s = "Unknown"; // Should never happen.
		switch (month) {
			case 0: s = StringTable.strings[88]; break;
			case 1: s = StringTable.strings[89]; break;
			case 2: s = StringTable.strings[90]; break;
			case 3: s = StringTable.strings[91]; break;
			case 4: s = StringTable.strings[92]; break;
			case 5: s = StringTable.strings[93]; break;
			case 6: s = StringTable.strings[94]; break;
			case 7: s = StringTable.strings[95]; break;
			case 8: s = StringTable.strings[96]; break;
			case 9: s = StringTable.strings[97]; break;
			case 10: s = StringTable.strings[98]; break;
			case 11: s = StringTable.strings[99]; break;
		}
		return s;
	}
	
	@Override
	public void paint(Graphics g, int x, int y) {
		// Grid top: below the parent's height, a 4 px gap, the month-name line and another 4 px;
		// every row and button position here is derived from it.
		int gridY = parent.height + y + 4 + font.lineHeight + 4;

		// The background box covers only the area below the parent's height.
		AppUtil.drawTexturedBox(g, x, y + parent.height, width, height - parent.height, (height - parent.height) / 2, 2, 74, 74, 74, "/normalButtonCorner.png");
		g.setColor(Theme.activePalette[100]);
		font.drawPlainText(g, monthName(viewMonth), cellWidth / 2 + x, parent.height + y + 4);
		// The year is drawn on the left, at the level of the lower arrow.
		font.drawPlainText(g, viewYear + "", cellWidth / 2 + x, font.lineHeight + gridY + (font.lineHeight + 16) * 6 + 16 + 2);
		
		// Draw weekday names
		g.setColor(Theme.activePalette[100]);
		for (int j = 0; j < 7; j++) {
			font.drawText(g, weekdayName(j), cellWidth + x + cellWidth * j, gridY);
		}

		prevButton.paint(g, width + x - cellWidth - 4, parent.height + y + 4, cellWidth, font.lineHeight);
		nextButton.paint(g, width + x - cellWidth - 4, font.lineHeight + gridY + (font.lineHeight + 16) * 6 + 16, cellWidth, font.lineHeight);

		// For each cell the layers are the today fill, then the viewed-date box, then the day
		// number, so the number stays on top.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 7; j++) {
				if (cells[i][j].getStart() == todayCal.get(Calendar.DAY_OF_MONTH) &&
					cells[i][j].getEnd() == todayCal.get(Calendar.MONTH) &&
					cells[i][j].getStep() == todayCal.get(Calendar.YEAR)) {
					g.setColor(Theme.activePalette[103]);
					g.fillRect(cellWidth + x + cellWidth * j - cellWidth / 2 - 1, font.lineHeight + gridY + (font.lineHeight + 16) * i + 16 - 3, cellWidth + 1, font.lineHeight);
				}
				if (cells[i][j].getStart() == viewDay &&
					cells[i][j].getEnd() == viewMonth &&
					cells[i][j].getStep() == viewYear) {
					AppUtil.drawTexturedBox(g, cellWidth + x + cellWidth * j - cellWidth / 2 - 2, font.lineHeight + gridY + (font.lineHeight + 16) * i + 16 - 3, cellWidth + 4, font.lineHeight + 2, font.lineHeight / 2, 2, 75, 75, 75, "/normalButtonCorner.png");
				}
				// Days outside the viewed month use the same dimmer palette entry as the today
				// fill.
				if (cells[i][j].isEnabled()) {
					g.setColor(Theme.activePalette[100]);
				} else {
					g.setColor(Theme.activePalette[103]);
				}
				// Day numbers use the small font, while spacing comes from the large font held in
				// font.
				Screen.smallFont.drawText(g, cells[i][j].getStart() + "", cellWidth  + x + cellWidth * j, font.lineHeight + gridY + (font.lineHeight + 16) * i + 16);
			}
		}
	}
	
	@Override
	public boolean handleAction(int actionId, boolean tap) {
		// Actions 6 and 1 move the viewed date a week forward or back, 5 and 2 a day forward or
		// back, and 8 commits it. Each move goes through milliseconds, so month and year
		// boundaries come out of Calendar: 28 February 2023 plus one day gives 1 March 2023, and
		// fillCalendar then shows March.
		if (actionId == 6) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, viewYear);
			cal.set(Calendar.MONTH, viewMonth);
			cal.set(Calendar.DAY_OF_MONTH, viewDay);
			Date date = cal.getTime();
			long day = 1000 * 60 * 60 * 24; //milliseconds in a day.

			date.setTime(date.getTime() + 7 * day);
			cal.setTime(date);
			viewDay = cal.get(Calendar.DAY_OF_MONTH);
			viewYear = cal.get(Calendar.YEAR);
			viewMonth = cal.get(Calendar.MONTH);
			fillCalendar();
			super.requestRepaint();
			return true;
		} else if (actionId == 1) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, viewYear);
			cal.set(Calendar.MONTH, viewMonth);
			cal.set(Calendar.DAY_OF_MONTH, viewDay);
			Date date = cal.getTime();
			long day = 1000 * 60 * 60 * 24; //milliseconds in a day.

			date.setTime(date.getTime() - 7 * day);
			cal.setTime(date);
			viewDay = cal.get(Calendar.DAY_OF_MONTH);
			viewYear = cal.get(Calendar.YEAR);
			viewMonth = cal.get(Calendar.MONTH);
			fillCalendar();
			super.requestRepaint();
			return true;
		} else if (actionId == 5) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, viewYear);
			cal.set(Calendar.MONTH, viewMonth);
			cal.set(Calendar.DAY_OF_MONTH, viewDay);
			Date date = cal.getTime();
			long day = 1000 * 60 * 60 * 24; //milliseconds in a day.

			date.setTime(date.getTime() + day);
			cal.setTime(date);
			viewDay = cal.get(Calendar.DAY_OF_MONTH);
			viewYear = cal.get(Calendar.YEAR);
			viewMonth = cal.get(Calendar.MONTH);
			fillCalendar();
			super.requestRepaint();
			return true;
		} else if (actionId == 2) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, viewYear);
			cal.set(Calendar.MONTH, viewMonth);
			cal.set(Calendar.DAY_OF_MONTH, viewDay);
			Date date = cal.getTime();
			long day = 1000 * 60 * 60 * 24; //milliseconds in a day.

			date.setTime(date.getTime() - day);
			cal.setTime(date);
			viewDay = cal.get(Calendar.DAY_OF_MONTH);
			viewYear = cal.get(Calendar.YEAR);
			viewMonth = cal.get(Calendar.MONTH);
			fillCalendar();
			super.requestRepaint();
			return true;
		} else if (actionId == 8) {
			// Commits the viewed date and releases focus, so toString switches to the selected
			// date.
			selectedDay = viewDay;
			selectedMonth = viewMonth;
			selectedYear = viewYear;
			screen.focusedWidget = null;
			screen.requestRepaint(false);
			return true;
		}
		// Other actions are left to the caller.
		return false;
	}
	
	@Override
	public String toString() {
		// While focused, the label follows the viewed date; otherwise it shows the committed one.
		// Dates matching today or tomorrow get words, and others get year-month-day text with the
		// zero-based month shifted, e.g. month 0, day 5, 2024 gives 2024-01-05.
		if (screen.focusedWidget == this) {
			if (viewDay == todayCal.get(Calendar.DAY_OF_MONTH) &&
				viewMonth == todayCal.get(Calendar.MONTH) &&
				viewYear == todayCal.get(Calendar.YEAR)) {
				return todayText();
			}
			else if (viewDay == tomorrowCal.get(Calendar.DAY_OF_MONTH) &&
				viewMonth == tomorrowCal.get(Calendar.MONTH) &&
				viewYear == tomorrowCal.get(Calendar.YEAR)) {
				return tomorrowText();
			}
			else {
				return viewYear + "-" + InputField.twoDigits(viewMonth + 1) + "-" + InputField.twoDigits(viewDay);
			}
		} else {
			if (selectedYear == todayCal.get(Calendar.YEAR) &&
					selectedMonth == todayCal.get(Calendar.MONTH) &&
					selectedDay == todayCal.get(Calendar.DAY_OF_MONTH)) {
					return todayText();
			}
			else if (selectedYear == tomorrowCal.get(Calendar.YEAR) &&
					selectedMonth == tomorrowCal.get(Calendar.MONTH) &&
					selectedDay == tomorrowCal.get(Calendar.DAY_OF_MONTH)) {
					return tomorrowText();
			}
			else {
				return selectedYear + "-" + InputField.twoDigits(selectedMonth + 1) + "-" + InputField.twoDigits(selectedDay);                              
			}
		}
	}
}
