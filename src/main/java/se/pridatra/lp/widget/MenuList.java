/*
 * Implements a vertically scrolling list of Renderable items in which every row takes the selected
 * item's height. paint computes the content height and reserves a scrollbar column when content
 * plus any overscroll exceeds the widget height. It then clips each visible row and passes it to
 * the item's paintItem, which can call back into paintItem here for the shared text, title, label
 * and icon layout. ensureVisible and indexAt use the same row height, so scrolling and hit testing
 * match the painting.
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

public class MenuList extends ListWidget {
	MenuList(Screen parent) {
		super(parent, 1);
		font = Screen.mainFont;
		rowHeight = font.lineHeight + 3;
	}

	/**
	 * Row height is the main line plus 4 px padding plus 2, plus the small-font line and 2 more
	 * when a subtitle line is forced; with main 16 and small 12 this gives 22 or 36.
	 */
	public static int computeRowHeight(boolean forceSubTitle) {
		int height = Screen.mainFont.lineHeight + 4;
		int rowHeight = height + 2;
		if(forceSubTitle) {
			rowHeight += Screen.smallFont.lineHeight + 2;
		}
		return rowHeight;
	}
	
	public static int preferredHeight(boolean forceSubTitle) {
		// At least 30 pixels high
		return Math.max(computeRowHeight(forceSubTitle), 30);
	}
	
	private int getItemHeight() {
		Renderable item = (Renderable)getSelected();
		// With nothing selected, rows are taken as 10 px tall.
		return item == null ? 10 : item.getHeight();
	}

	@Override
	public synchronized void paint(Graphics g, int x, int y){
		int ITEM_HEIGHT = getItemHeight();
		int itemCount = getCount();
		int selIndex = getSelectedIndex();
		
		int width = this.width;
		int x0 = x;
		
		boolean sc = ((highlighted || screen.isFocusVisible()) && focused);

		contentHeight = itemCount * ITEM_HEIGHT;
		// diff is how far scrollOffset runs past the last full page; when it is positive, the
		// virtual height grows by it, so the scrollbar check and thumb math include the
		// overscroll.
		int height2 = contentHeight, diff = scrollOffset - (height2 - height);
		if(diff > 0 && itemCount > 0) {
			height2 += diff;
		}
		// make room for the scrollbar
		if(height2 > this.height) {
			width = width - Screen.scrollbarWidth;
			// In RTL layouts the scrollbar sits on the left, so the content shifts right by its
			// width.
			x += Settings.getLanguage().rightToLeft ? Screen.scrollbarWidth : 0;
		}
		
		// Clip to the list area
		g.setClip(x0, y, this.width, height);
		// Paint the list
		int iy;
		for(int i = 0; i < itemCount; i++) {
			// Row top in screen coordinates, moved up by the scroll and down by scrollMargin.
			iy = i * ITEM_HEIGHT + y - scrollOffset + scrollMargin;
			boolean isSelected = i == selIndex && sc;
			Renderable item = (Renderable) getItem(i);
			
			// Only paint the item if it's fully or partially visible
			boolean partiallyVisible = iy >= y - ITEM_HEIGHT && iy <= y + height;
			if(partiallyVisible) {
				// vSize is the visible slice, including the 1 px bottom line: it is cut at the top
				// when the row starts above y, and at the bottom when it runs past y+height. With
				// ITEM_HEIGHT 30 and iy = y-10, it is 21.
				int vSize = (iy < y ? (ITEM_HEIGHT + 1 + iy - y) : (iy + ITEM_HEIGHT + 1 > y + height) ? (y + height - iy) : ITEM_HEIGHT + 1);
				g.setClip(x, iy > y ? iy : y, this.width, vSize);
				// paint the line at bottom
				g.setColor(Theme.activePalette[79]);
				g.drawLine(x0, iy + ITEM_HEIGHT, this.width + x0, iy + ITEM_HEIGHT);
				
				// Rows after the first start the selection box 1 px lower, so it doesn't cover the
				// previous row's bottom line.
				int vPadding = i == 0 ? 0 : 1;
								
				// paint background selection
				if(isSelected) {
					AppUtil.drawPaletteBox(g, x0, iy + vPadding, this.width, ITEM_HEIGHT - vPadding, 75, 76);
				}
				else{
					g.setColor(Theme.activePalette[71]);
				}
				
				// paint Item
				item.paintItem(this, g, isSelected, x, iy, width, ITEM_HEIGHT);
			}
		}
		Displayable c = Lightpilot.getCanvas();
		// The clip is reset to the whole canvas because the scrollbar lies outside the row clips.
		g.setClip(0, 0, c.getWidth(), c.getHeight());
		if(height2 > this.height) {
			// Thumb length and position scale by this.height/height2; with height 100, height2
			// 400, offset 150 and margin 0, the thumb is 25 long at 37.
			int bheight = this.height * this.height / height2;
			int bar = this.height * (scrollOffset + scrollMargin) / height2;
			int rx = Settings.getLanguage().rightToLeft ? x : x + width;
			AppUtil.drawFramedPanel(g, y, this.height, rx, bar, bheight, 80, 81, 82, 83);
		}
		if(showBottomLine) {
			// paint the line at bottom
			g.setColor(Theme.activePalette[38]);
			g.drawLine(x0, y + height + 1, this.width + x0, y + height + 1);
		}
	}
	/**
	 * Paints one item, starting at x0, y0.
	 */
	public void paintItem(Renderable item, Graphics g, boolean selected, boolean withTitle, int x0, int y0, int width, int height) {
		FontHelper font = Screen.mainFont;
		boolean hasLabel = item.getLabel() != null;
		String titleText = item.getTitle();
		String text = item.toString();

		// Set textcolor on selected line
		if(item.getStyle() == 1) {
			g.setColor(Theme.activePalette[selected ? 78 : 72]);
		}
		else {
			g.setColor(Theme.activePalette[selected ? 73 : 71]);
		}
		
		// We need this as if with a two line item, the heights do not add up...
		int baseline = font.lineHeight + 4 + 2;
		int ty = y0 + 4;// paint down 4 as padding text, in the top
		// if not being filled with two-line items...
		if(MenuList.preferredHeight(withTitle) > MenuList.computeRowHeight(withTitle)) {
			ty += (MenuList.preferredHeight(withTitle) - MenuList.computeRowHeight(withTitle)) / 2;
		}
		// Center single line vertically
		if(scrollable && !withTitle && baseline < 22) {
			// For example, lineHeight 14 gives a baseline of 20 and a 4 px shift.
			ty += (22 - font.lineHeight)/2;
		}

		int textX = x0 + 4;
		// Scrollable lists reserve 26 px for the item icon before the text.
		if(scrollable) textX += 26;
		int maxWidth = x0 + width - textX - 4;
		// Text stays untruncated only when it is selected with a visible focus, because that case
		// scrolls below.
		if(!selected || !screen.isFocusVisible()) {
			text = font.truncateText(text, maxWidth);
		}
		int tw = font.getTextWidth(text);
		if(withTitle) {
			int titleMax = hasLabel ? maxWidth - Screen.smallFont.getTextWidth(item.getLabel()) - 8 : maxWidth;
			titleText = Screen.smallFont.truncateText(titleText, titleMax);
		}
		
		// ox: title x, rx: icon x, lx: label x, fix: icon anchor
		int ox = 0, rx, lx, fix, clipX, drawX;
		boolean mirrored;
		if(Settings.getLanguage().rightToLeft) {
			clipX = x0 + 4;
			// In RTL layouts the text is right-aligned against a 4+22+4 px icon column; drawX
			// places the static text, and textX is the marquee start using the full width.
			drawX = x0 + width - 4 - 22 - 4 - Math.min(tw, maxWidth);
			textX = x0 + width - 4 - 22 - 4 - tw;
			rx = x0 + width - 4;
			if(withTitle) {
				ox = x0 + width - 4 - 22 - 4 - Screen.smallFont.getTextWidth(titleText);
			}
			mirrored = true;
			fix = 10;
			lx = hasLabel ? x0 + 4 : 0;
		}
		else {
			rx = x0 + 4;
			if(withTitle) {
				ox = textX;
			}
			// In LTR layouts the label is right-aligned with a 4 px margin, and the icon sits at
			// the left.
			lx = hasLabel ? x0 + width - Screen.smallFont.getTextWidth(item.getLabel()) - 4 : 0;
			drawX = textX;
			clipX = textX;
			mirrored = false;
			fix = 6;
		}
		// The marquee slides rightwards in RTL layouts and leftwards otherwise; setting text to
		// null then skips the static draw.
		if(tw > maxWidth && selected && screen.isFocusVisible()) {
			// Scroll the text
			int textDelta = getMarqueeOffset(tw, maxWidth);

			g.setClip(clipX, y0, maxWidth, height);

			font.drawPlainText(g, text, mirrored ? textX + textDelta : textX - textDelta, ty);
			// Reset clipping
			g.setClip(x0, y0, width, height);
			text = null;
		}
		if(text != null) {
			font.drawPlainText(g, text, drawX, ty);
		}
		g.setColor(Theme.activePalette[selected ? 74 : 71]);
		if(scrollable) {
			item.paint(g, rx, height/2 + y0, fix);
		}
		// Title and label share the second line, which starts at baseline below the row top.
		int ty2 = y0 + baseline;
		if(withTitle) {
			Screen.smallFont.drawPlainText(g, titleText, ox, ty2);
		}
		if(hasLabel) {
			Screen.smallFont.drawPlainText(g, item.getLabel(), lx, ty2);
		}
	}
	@Override
	protected void ensureVisible(int idx) {
		if(height > 0) {
			int ITEM_HEIGHT = getItemHeight();
			// Scrolls the least amount that shows the selected row, aligning it at the top or
			// bottom; with height 100, row height 30 and selection 5, the row spans 150-180 and
			// the offset becomes 80.
			int selY0 = getSelectedIndex() * ITEM_HEIGHT;
			int selY1 = ITEM_HEIGHT + selY0;
			if (selY0 < scrollOffset) {
				scrollOffset = selY0;
			} 
			else if (selY1 > scrollOffset + height) {
				scrollOffset = Math.max(0, selY1 - height);
			}
		}
	}
	
	@Override
	protected int indexAt(int y) {
		int ITEM_HEIGHT = getItemHeight();

		// For example, y 65 with gap 0 and row height 30 gives index 2.
		return (selectedGap + y) / ITEM_HEIGHT;
	}
}
