/*
 * A scrolling list that draws each item as a text row, optionally with a Renderable's own
 * painting, and keeps selectedIndex, scrollOffset and contentHeight consistent. The public
 * constructor builds the compact form, which has a filled frame and repaints through the canvas;
 * the protected one builds the taller non-compact form. Rows from the selection down are shifted
 * by selectedGap, and rows after it also by markerWidth, which holds a focused Renderable's title
 * line; paint, indexAt, ensureVisible and getTotalHeight all apply the same offsets. paint stores
 * contentHeight, which onEvent then reads to decide whether drags scroll.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class ListWidget extends ListWidget2 {

	/**
	 * Extra height below the selected row for its title line; set here only by updateMarker, so it
	 * stays 0 in compact mode.
	 */
	protected int markerWidth = 0;
	/**
	 * selectedIndex -1 means no selection; scrollOffset is the content's pixel offset and may go
	 * as low as -scrollMargin.
	 */
	protected int selectedIndex = -1, scrollOffset = 0, rowHeight = 0;
	protected int selectedGap = 5;
	protected int textOffset = 3, textIndent = 4; 
	private boolean compact = false;
	protected int scrollMargin = 0;
	protected FontHelper font = null;	
	public boolean showBottomLine = false;
	
	/**
	 * Reset on every selection change; getMarqueeOffset times the long-text scroll from this
	 * moment.
	 */
	protected long lastMoveTime = 0;
	
	public boolean typeAhead = false;
	public int topIndex = 0;
	
	public boolean scrollable = true;
	
	/**
	 * Written by paint on every frame; onEvent treats moves as drags only when this exceeds the
	 * widget height, so drag scrolling depends on a prior paint.
	 */
	protected int contentHeight = 0;

	private long lastKeyTime = 0;
	/**
	 * State for multiTapChar: the last key, when it was pressed and how many repeats have advanced
	 * its letter.
	 */
	private int lastKey = 0, keyRepeat = 0; 
	
	int dragStartX = -1, dragStartY = -1;
	boolean dragging = false;
	
	public ListWidget(Screen screen) {
		super(screen);
		
		// Compact rows are the line height plus 5 plus half a line; e.g. a 16-pixel line gives
		// rowHeight 21 + 8 = 29 and textOffset 4 + 4 = 8.
		compact = true;
		font = Screen.mainFont;
		rowHeight = font.lineHeight + 5;
		textOffset = 4;
		rowHeight += font.lineHeight / 2;
		textOffset += font.lineHeight / 4;
	}
	
	public static ListWidget create(Screen screen) {
		return new MenuList(screen);
	}
	
	protected ListWidget(Screen screen, int compact) {
		super(screen);
		
		this.compact = false;
		font = Screen.mainFont;
		rowHeight = font.lineHeight + 3;
		scrollMargin = 0;
		// Non-compact rows are at least 28 high before the extra half line, with the text pushed
		// down to stay centred: a 14-pixel line gives 17, so textOffset grows by max(2, 7) from 3
		// to 10, rowHeight becomes 28 and then 35, and textOffset ends at 13.
		if (rowHeight < 28) {
			textOffset += Math.max(2, (28 - rowHeight + 1) / 2 + 1);
			rowHeight = 28;
		}
		rowHeight += font.lineHeight / 2;
		textOffset += font.lineHeight / 4;
	}
	
	/**
	 * Letters, including the range U+00C0 to U+029F, and digits under direct input are used as
	 * typed, while other keys go through multiTapChar. The method selects the first matchable row
	 * whose lowercased first character is at or after the typed one, where matchable means a
	 * non-Renderable or a Renderable whose isSelectable is false; key 0 with a selection present
	 * just reselects the current row.
	 */
	private boolean handleTypeAhead(int keyCode) {
		char ch = Character.toLowerCase((char)keyCode);
		boolean letter = false;
		boolean digit = false;
		letter = (ch >= 'a' && ch <= 'z') || (ch >= '\u00c0' && ch < '\u02a0');
		digit = (ch >= '0' && ch <= '9');
		boolean zero = false;
		if ((MultiTapTextField.isDirectInput() && digit) || letter) {
			zero = ch == '0';
		} else {
			ch = multiTapChar(keyCode);
			zero = keyCode == '0';
		}
		// A key with no character mapping returns false, so handleAction goes on to process it
		// normally.
		if (ch == (char)0) {
			return false;
		}
		// The search ends at the current selection when topIndex is 0 and a row is selected,
		// otherwise at the end; e.g. topIndex 0, selection 5 and 10 items searches rows 0 to 4,
		// and the fallback below picks row 4.
		int start = topIndex == 0 ? (selectedIndex == -1 ? getCount() : selectedIndex) : getCount();  
		if (!zero || selectedIndex == -1) {
			for (int i = topIndex; i < start; i++) {
				Object item = getItem(i);
				char first = Character.toLowerCase(item.toString().charAt(0));
				boolean matchable = item instanceof Renderable ? !((Renderable)item).isSelectable() : true;
				if (matchable && first >= ch) {
					setSelectedIndex(i);
					screen.handleBack();
					requestRepaint();
					return true;
				}
			}
			setSelectedIndex(start - 1);
			screen.handleBack();
			requestRepaint();
			return true;
		} else {
			setSelectedIndex(selectedIndex);
			screen.handleBack();
			requestRepaint();
			return true;
		}
	}
	
	/**
	 * Maps keypad digits to letters: each key's base letter advances by one per repeat press
	 * within 800 ms, with at most 3 steps for keys 7 and 9, 2 for the other letter keys and none
	 * for 0 and 1. E.g. pressing 2 three times quickly gives a, b, c, and a fourth press stays c;
	 * non-digit keys give 0.
	 */
	private char multiTapChar(int keyCode) {
		int i = keyCode - '0';
		char c = 0;
		if (i >= 0 && i <= 9) {
			c = new char[] {'z', '0', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'}[i];
			long now = System.currentTimeMillis();
			if (keyCode == lastKey && now - lastKeyTime < 800) {
				int r = (i == 0 || i == 1) ? 0 : (i == 7 || i == 9 ? 3 : 2);
				keyRepeat = Math.min(keyRepeat + 1, r);
				c = (char)(c + keyRepeat); 
			} else {
				keyRepeat = 0;
			}
			lastKeyTime = now;
			lastKey = keyCode;
		}
		return c;
	}
					
	/**
	 * Compact lists repaint through the canvas with fixed arguments; other lists use the widget's
	 * own requestRepaint.
	 */
	private void refresh() {
		if (compact) {
			Lightpilot.getCanvas().requestRepaint(4, false, false);
		} else {
			super.requestRepaint();
		}
	}
	
	@Override
	public void onEvent(int x, int y, int type) {
		// type 0 starts a drag, 1 moves it and 2 ends it
		if (contentHeight > height) {
			if (type == 0) {
				dragStartX = x;
				dragStartY = y;
				dragging = false;
			} else if (type == 1) {
				// Squared distances avoid a square root; dragging latches true once the squared
				// move exceeds Screen.dragThreshold and stays true until release.
				int dy = (y - dragStartY) * (y - dragStartY);
				int dragLen = dy + (x - dragStartX) * (x - dragStartX);
				dragging |= dragLen > Screen.dragThreshold; 
				if (!dragging) {
					return;
				}
				// Scrolls only when the vertical move is at least 2 pixels, by the finger's
				// movement clamped to the range from -scrollMargin to contentHeight - height -
				// scrollMargin, then moves the start point so each event applies only its own
				// delta; e.g. offset 40 with the finger moving from 100 to 80 gives 60.
				if (dy > 1) {
					int offs = scrollOffset + (dragStartY - y); 
					int maxScroll = contentHeight - height - scrollMargin;
					if (offs < -scrollMargin) {
						offs = -scrollMargin;
					} else if (offs > maxScroll) {
						offs = maxScroll;
					}
					if (scrollOffset != offs) {
						scrollOffset = offs;
						refresh();
					}
					dragStartX = x;
					dragStartY = y;
				}
			} else if (type == 2) {
				// On release, a move that never crossed the threshold is rechecked on vertical
				// distance alone; a real drag ends here without selecting a row.
				if (!dragging) {
					int dragLen = (y - dragStartY) * (y - dragStartY); 
					dragging = dragLen > Screen.dragThreshold; 
				}
				boolean wasDragging = dragging;
				dragging = false;
				dragStartX = -1;
				dragStartY = -1;
				if (wasDragging) {
					return;
				}
			}
		}

		// Converts the tap to content coordinates so indexAt sees the same shifted layout that
		// paint drew.
		int index = indexAt(scrollOffset + y);
		boolean wasFocused = focused;
		if (!compact && !focused) {
			screen.setFocus(this);
		}
						
		// A tap below the last row clears the active widget instead of selecting.
		if (index < getCount()) {
			boolean selChanged = false;
			if (getSelectedIndex() != index) {
				selectItem(index, false);
				selChanged = true;
			}
			if (type == 0) {
				AppUtil.noOp();
			}
			// Event types 2 and 3 activate the row through action 8, so a single tap both selects
			// and opens it.
			if (type == 3 || type == 2) {
				handleAction(8, false);
			} else if (!compact && !wasFocused) {
				selChanged = true;
			}
			if (selChanged) {
				refresh();
			}
		} else {
			screen.setActiveWidget((BaseWidget)null);
		}
	}

	/**
	 * The selected Renderable's own width, or 2 for anything else.
	 */
	@Override
	public int getSpacing() {
		Object selected = getSelected();
		return selected != null && selected instanceof Renderable ? ((Renderable)selected).getWidth()  : 2;
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height) {
		int newHeight = compact ? height - 2 : height;
		// When the widget grows while scrolled, scrollOffset shrinks by the growth, stopping at 0;
		// e.g. offset 30 and 50 extra pixels of height give 0.
		if (newHeight > this.height && scrollOffset > 0) {
			int diff = newHeight - this.height;
			if (scrollOffset > diff) {
				scrollOffset -= diff;
			} else {
				scrollOffset = 0;
			}
		}
		// Compact lists keep a 1-pixel frame on each side.
		if (compact) {
			super.setBounds(x + 1, y + 1, width - 2, height - 2);
		} else {
			super.setBounds(x, y, width, height);
		}
	}	
	
	@Override
	public void paint(Graphics g, int x, int y) {
		int items = getCount();
		int selected = getSelectedIndex();
		boolean activeScreen = screen.isActive();
		int width2 = compact ? 1 : 2;
		int height2 = this.height;
		int totalWidth = this.width;
		int x2 = x;
		if (compact) {
			g.setColor(Theme.activePalette[87]);
			g.fillRect(x - 1, y - 1, this.width + 2, height2 + 2);
		} else {
			updateMarker();
			x2 += 4;
			totalWidth -= 4;
		}
		// Counts every row, the gap when something is selected, the title marker and the margin at
		// both ends.
		contentHeight = scrollMargin * 2 + rowHeight * items + (selectedIndex != -1 ? selectedGap : 0) + markerWidth;
		int totalHeight = contentHeight;
		// When scrolled past the normal end, totalHeight is stretched by the overshoot so the
		// scrollbar stays proportional to the visible position.
		int diff = scrollOffset - (totalHeight - height - scrollMargin);
		if (diff > 0 && items > 0) {
			totalHeight += diff;
		}
		// The scrollbar's width comes out of the text area only when the content overflows.
		if (totalHeight > height) {
			totalWidth -= Screen.scrollbarWidth;
		} else {
			if (!compact) {
				totalWidth -= 4;
			}
		}
		if (compact) {
			g.setClip(x2, y, this.width + 1, height2);
		} else {
			g.setClip(x2 - 4, y, this.width, height2);
		}
		for (int i = 0; i < items; i++) {
			// Row top from its index, plus markerWidth after the selection and selectedGap from
			// the selected row down; a divider is drawn in the middle of the gap above the
			// selected row.
			int yy = rowHeight * i + y - scrollOffset;
			boolean sel = i == selected;
			if (i > selected) {
				yy += markerWidth;
			}
			if (i > selectedIndex - 1 && selectedIndex != -1) {
				yy += selectedGap;
				if (i == selectedIndex) {
					g.setColor(Theme.activePalette[compact ? 94 : 79]);
					g.drawLine(x + 10, yy - (selectedGap + 1) / 2, x + totalWidth - 10, yy - (selectedGap + 1) / 2);
				} 
			}
			// Rows outside the visible band are skipped, after their offsets and divider have
			// already been handled.
			if (yy < y - rowHeight - markerWidth || yy > y + height2) {
				continue;
			}
			Object item = getItem(i);
			boolean renderable = item instanceof Renderable;
			int yy2 = yy + textOffset;
			int xx = x2 + textIndent; 
			if (sel && (focused || compact)) {
				if (compact) {
					AppUtil.drawPaletteBox(g, x, yy, this.width + 1, rowHeight + markerWidth, 91, 92);
					g.setColor(Theme.activePalette[90]);
					yy2 += markerWidth / 2;
				} else {
					if (focused && activeScreen) {
						AppUtil.drawPaletteBox(g, x2 - 4, yy, this.width + 1, rowHeight + markerWidth, 75, 76);
						g.setColor(Theme.activePalette[73]);
					} else {
						g.setColor(Theme.activePalette[71]);
					}
				}
			} else {
				g.setColor(Theme.activePalette[compact ? 88 : 71]);
			}
			if (renderable) {
				if (!compact) {
					// Non-compact Renderable rows leave 26 pixels on the left for the painted item
					// in left-to-right layouts; in right-to-left layouts the same space is taken
					// off ww instead.
					xx += Settings.getLanguage().rightToLeft ? 0 : 3 * 8 + 2;
				}
				if (((Renderable)item).isSelectable()) {
					xx += 12;
				}
				if (((Renderable)item).getStyle() == 1) {
					g.setColor(Theme.activePalette[(!focused || !activeScreen || !sel) ? 72 : 78]);
				} else if (((Renderable)item).getStyle() == 2) {
					g.setColor(Theme.activePalette[72]);
				}
			}
			String txt = item.toString();
			int tw = font.getTextWidth(txt);
			// ww is the space left for the text after the indent, the frame and, for right-to-left
			// Renderable rows, the 26-pixel item area.
			int ww = totalWidth - xx + x - width2 - 2 - (Settings.getLanguage().rightToLeft && renderable && !compact ? 3 * 8 + 2 : 0);
			// Overlong text scrolls as a marquee clipped to ww when the row is the focused
			// selection on an active screen or the list is compact; otherwise it is truncated to
			// ww.
			if (tw > ww) {
				if ((sel && focused && activeScreen) || compact) {
					int index = getMarqueeOffset(tw, ww - 1);
					int x3 = xx + (Settings.getLanguage().rightToLeft && renderable && !compact ? 30 : 0); 
					g.setClip(x3, y, ww + 1, height);
					if (Settings.getLanguage().rightToLeft) {
						font.drawPlainText(g, txt, index + (x + this.width - (xx - x) - tw - (totalHeight > height ? Screen.scrollbarWidth : 0)), yy2);
					} else {
						font.drawPlainText(g, txt, xx - index, yy2);
					}
					g.setClip(compact ? x2 : x2 - 4, y, compact ? this.width + 1 : this.width, height2);
					
					// Null marks the text as already drawn, so the plain draw below is skipped.
					txt = null;
				} else {
					txt = font.truncateText(txt, ww);
					tw = font.getTextWidth(txt);
				}
			}
			if (txt != null) {
				if (Settings.getLanguage().rightToLeft) {
					font.drawPlainText(g, txt, x + this.width - (xx - x) - tw - (totalHeight > height ? Screen.scrollbarWidth : 0), yy2);
				} else {
					font.drawPlainText(g, txt, xx, yy2);
				}
			}
			
			if (renderable && !compact) {
				Renderable r = (Renderable)item;
				if (r.getStyle() == 2) {
					g.setColor(Theme.activePalette[72]);
				} else {
					g.setColor(Theme.activePalette[activeScreen ? 74 : 71]);
				}
				r.paint(g, textIndent + x2, rowHeight / 2 + yy, Graphics.VCENTER | Graphics.LEFT);
				// A focused selected Renderable shows its title, truncated in the body font, on
				// the markerWidth line just below its row.
				if (sel && focused) {
					yy2 = rowHeight + yy + 2;
					
					txt = ((Renderable)item).getTitle();
					txt = Screen.bodyFont.truncateText(txt, ww);
					
					if (Settings.getLanguage().rightToLeft) {
						int xx2 = this.width - (xx - x) - (totalHeight > height ? Screen.scrollbarWidth : 0);								
						Screen.bodyFont.drawPlainText(g, txt, xx2 - Screen.bodyFont.getTextWidth(txt), yy2);
					} else {
						Screen.bodyFont.drawPlainText(g, txt, xx, yy2);				
					}
				}
			}
		}
		// Resets the clip to the whole canvas so the scrollbar and frame outside the rows can be
		// drawn.
		Displayable d = Lightpilot.getCanvas();
		g.setClip(0, 0, d.getWidth(), d.getHeight());
		if (totalHeight > height && activeScreen) {
			// Thumb size and position are proportional: height 100, totalHeight 400 and
			// scrollOffset 150 give a thumb 25 high at 37.
			int h = height * height / totalHeight;
			int yy = height * (scrollOffset + scrollMargin) / totalHeight;
			int sx;
			if (compact) {
				sx = !Settings.getLanguage().rightToLeft ? Screen.scrollbarWidth + totalWidth - Screen.scrollbarWidth - 1 + x2 : x2; 
				AppUtil.drawFramedPanel(g, y, height, sx + 1, yy, h, 80, 81, 82, 83);
			} else {
				sx = !Settings.getLanguage().rightToLeft ? x2 + totalWidth + Screen.scrollbarWidth - Screen.scrollbarWidth - 1 : x2 - 4 + 1;
				AppUtil.drawFramedPanel(g, y, height, sx, yy, h, 95, 96, 97, 98);
			}
		}		
		if (compact) {
			g.setColor(Theme.activePalette[89]);
			g.drawRect(x - 1, y - 2, this.width + 2, height + 3);
		} else if (showBottomLine) {
			g.setColor(Theme.activePalette[38]);
			g.drawLine(x, y + height + 1, x + this.width, y + height + 1);
		}
	}

	@Override
	public boolean handleAction(int action, boolean repeated) {
		// When enabled, type-ahead gets the key first.
		if (typeAhead) {
			if (handleTypeAhead(action)) {
				return true;
			}
		}
		boolean b = false;
		switch (action) {
		// Actions 1 and 6 move the selection back and forward unless the screen's handleBack
		// consumes them; compact lists always claim the key, other lists only when the selection
		// moved.
		case 1:
			if (screen.handleBack()) {
				return true;
			}
			b = previous();
			refresh();
			if (compact) {
				return true;
			}
			break;
		case 6:
			if (screen.handleBack()) {
				return true;
			}
			b = next();
			refresh();
			if (compact) {
				return true;
			}
			break;
		case 8:
			// Action 8 sends command 1 to detail when it is set, otherwise to the screen.
			if (detail != null) {
				detail.onCommand((short)1, null);
			} else {
				screen.onCommand((short)1, null);
			}
			return true;
		case 5:
			Object o2 = getSelected();
			if (o2 instanceof Renderable) {
				
			}
			return false;
		default:
			return false;
		}
		return compact || b;
	}
		
	/**
	 * Gives the text shift for a cycle of wait + diff * 30 + pause ms counted from the last
	 * selection change: still for 1.5 s, then one pixel per 30 ms until the end shows, then held
	 * for 1.5 s. E.g. 60 pixels of overflow give a 4.8 s cycle, and at 2100 ms the shift is 20.
	 * Each call cancels and reschedules tick 69 for the screen after 100 ms.
	 */
	public int getMarqueeOffset(int txtWidth, int wgtWidth) {
		int diff = txtWidth - wgtWidth;
		int wait = 1500;
		int pause = 1500;
		int scroll = 30;
		long diff2 = System.currentTimeMillis() - lastMoveTime;
		int dx = (int)(diff2 % (wait + diff * scroll + pause)); 
		int dx2 = dx > wait ? Math.min((dx - wait) / scroll, diff) : 0;
		Lightpilot.uiHelper.cancel(screen, (short)69);
		Lightpilot.uiHelper.schedule(100L, (short)69, screen);
		return dx2;
	}
	
	/**
	 * Width of the widest item text plus the indent, 2 for the compact frame and 4 when b is set.
	 */
	public int measureWidth(boolean b) {
		int dw = 0;
		for (int i = 0, count = getCount(); i < count; i++) {
			Object item = getItem(i);
			int txtw = font.getTextWidth(item.toString());
			dw = txtw > dw ? txtw : dw;
		}
		return textIndent + dw + (compact ? 2 : 0) + (b ? 4 : 0);
	}

	@Override
	public void setSelectedIndex(int index) {
		selectItem(index, true);
	}
	
	/**
	 * Restarts the marquee clock and recomputes the title marker; only with refresh does it scroll
	 * the row into view, and taps pass false.
	 */
	public void selectItem(int selIndex, boolean refresh) {
		super.setSelectedIndex(selIndex);
		lastMoveTime = System.currentTimeMillis();
		updateMarker();
		if (refresh) {
			ensureVisible(selIndex);
		}
	}
	
	/**
	 * Also resets the local selection and scroll so a refilled list starts at the top.
	 */
	@Override
	public synchronized void clear() {
		super.clear();
		selectedIndex = -1;
		scrollOffset = 0;
	}
	
	/**
	 * Entering with direction 2 selects the first row and direction 1 the last, only when the list
	 * has more than one row and focus is visible.
	 */
	@Override
	public void focus(int dir) {
		super.focus(dir);
		int c = getCount();
		if (c > 1) {
			if (dir == 2) {
				if (screen.isFocusVisible()) {
					setSelectedIndex(0);
				}
			} else if (dir == 1) {
				if (screen.isFocusVisible()) {
					setSelectedIndex(c - 1);
				}
			}
		}
	}

	/**
	 * Computes the selected row's top and bottom in content pixels with the same offsets paint
	 * uses, adding the margin at the first and last rows, then scrolls only as far as needed; it
	 * does nothing before layout gives a height. E.g. rowHeight 30, height 90, row 5, ignoring gap
	 * and marker: top 150 and bottom 180 move scrollOffset from 0 to 90.
	 */
	protected void ensureVisible(int selIndex) {
		if (height > 0) {
			int selected = getSelectedIndex();
			int yy = rowHeight * selected + (selectedIndex != -1 && selectedIndex < selected + 1 ? selectedGap : 0) - (selected == 0 ? scrollMargin : 0);
			int yy2 = yy + rowHeight + markerWidth + (selIndex == getCount() - 1 ? scrollMargin : 0);
			if (yy < scrollOffset) {
				scrollOffset = Math.max(-scrollMargin, yy);
			} else if (yy2 > scrollOffset + height) {
				scrollOffset = Math.max(0, yy2 - height);				
			} 
		}
	}
		
	/**
	 * Non-compact only: reserves a body-font line plus 3 pixels when the focused selection is a
	 * Renderable with a title, otherwise 0.
	 */
	protected void updateMarker() {
		if (!compact) {
			markerWidth = 0;
			if (focused) {
				Object sel = getSelected();
				if (sel instanceof Renderable && ((Renderable)sel).getTitle() != null) {
					markerWidth = Screen.bodyFont.lineHeight + 3;
				}
			}
		}
	}

	/**
	 * Sets the field directly, without scrolling, repainting or restarting the marquee.
	 */
	public void setStartIndex(int selIndex) {
		this.selectedIndex = selIndex;
	}
	
	/**
	 * Unlike contentHeight, adds the 2-pixel compact frame rather than the scroll margins.
	 */
	public int getTotalHeight() {
		return getCount() * rowHeight + (compact ? 2 : 0) + (selectedIndex == -1 ? 0 : selectedGap) + markerWidth;
	}
	
	/**
	 * Reverses the row layout in paint: it guesses from rowHeight alone, then past the selection
	 * removes markerWidth and, past selectedIndex, selectedGap. E.g. rowHeight 30, selection 2,
	 * gap 5, no marker: yy 92 first gives 3, then (92 - 5) / 30 = 2, the selected row, which paint
	 * drew from 65 to 95.
	 */
	protected int indexAt(int yy) {
		int index = yy / rowHeight; 
		if (index > getSelectedIndex()) {
			index = (yy - markerWidth) / rowHeight;
			if (index > selectedIndex && selectedIndex != -1) {
				index = (yy - markerWidth - selectedGap) / rowHeight;						
			}
		} else if (index > selectedIndex) {
			index = (yy - selectedGap) / rowHeight;						
		}
		return index;
	}
	
	@Override
	public boolean previous() {
		// With items but no selection, scrolling resets to the top before the base class moves the
		// selection.
		if (getCount() > 0 && getSelectedIndex() == -1) {
			scrollOffset = 0;
		}
		return super.previous();
	}	
}
