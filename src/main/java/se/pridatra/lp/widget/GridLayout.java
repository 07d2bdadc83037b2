/*
 * Places a set of MenuItems on a menu screen and moves focus between them with direction keys.
 * layout sets every item's bounds and returns the y where the block ends; in wide mode it also
 * sets the column count and compact flag that navigate reads, so layout must run first. Wide mode
 * puts the first four items in a two-column grid with extras in a toolbar or side column, seven
 * items in landscape get their own arrangement, and otherwise items stack in one column. navigate
 * works on positions among enabled items only.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.Screen;

public class GridLayout {
	/**
	 * Each row is a source position among enabled items and holds its targets for up, down, left
	 * and right in that order; from position 0, down goes to 2 and right to 1.
	 */
	private static final int[][] navigationTableCompact = {
			{0,2,0,1},
			{1,3,0,1},
			{0,4,2,3},
			{1,6,2,3},
			{2,4,4,5},
			{2,5,4,6},
			{3,6,5,6}
	};
	
	private static final int[][] navigationTableWide = {
			{0,4,0,1},
			{1,4,0,2},
			{2,6,1,3},
			{3,6,2,3},
			{1,4,4,5},
			{1,5,4,6},
			{2,6,5,6}
	};
	
	private boolean wide = false;
	private Vector items = new Vector();
	private int columns = 0;
	private boolean compact = false;
	
	public GridLayout(boolean wide) {
		this.wide = wide;
	}
	
	public int layout(Screen screen, int y) {
		int numItems = items.size();
		this.compact = (screen.width > screen.height);
		
		if (wide) {
			int contentWidth = screen.getWidth() - 8;
			int contentHeight = screen.getScreenHeight() - 8;
			int buttonHeight = MenuItem.baseWidth(false, compact);
			int toolbarHeight = MenuItem.baseWidth(true, compact);
			columns = 2;
			
			// special layout for seven items in landscape
			if (compact && numItems == 7) {
				y = screen.contentTop + 4;
				// The top row gets the button height plus two thirds of what is left after the
				// toolbar: with content height 232, button 60 and toolbar 40 that is 60 + 132*2/3
				// = 148.
				int splitOfs = buttonHeight + (contentHeight-buttonHeight-toolbarHeight)*2/3;
				
				// first four items in one row
				int tbX = 0;
				for(int i=0; i<4; i++) {
					MenuItem mi = getItem(i);
					// Dividing the remaining width by the remaining slots spreads rounding over
					// the row, so 310 gives tiles of 77, 77, 78 and 78.
					int tbw = (contentWidth - tbX) / (4 - i);
					mi.iconTile = true;
					mi.useAltLabel = compact;
					mi.setBounds(tbX+4, y, tbw, splitOfs);
					tbX += tbw;
				}
				
				// remaining three items centred below
				int tbWidth = contentWidth / 4;
				// Centres three quarter-width tiles: for a width of 310 the tiles are 77 wide and
				// the first starts 39 in.
				int tbX2 = (contentWidth - tbWidth*3) / 2;
				
				y += splitOfs;
				int pageHeight = contentHeight - splitOfs;
				for (int i = 0; i<3; i++) {
					MenuItem mi = getItem(i+4);
					mi.iconTile = true;
					mi.arrow = true;
					mi.useAltLabel = compact;
					mi.setBounds(tbX2+4,y,tbWidth,pageHeight);
					tbX2+=tbWidth;
				}
			} else {
				// normal layout for wide mode
				int tbHeight = numItems==4?0:toolbarHeight;					
				int tbWidth = contentWidth / 3;
				
				// toolbar position
				int tbY = screen.contentTop + (contentHeight-tbHeight);
				int tbX = 4;
				int tbAdd = contentWidth / columns;
				
				// distribute buttons vertically, then divide against columns
				int numRows = (tbY-screen.contentTop - buttonHeight*2) / 2;
				int marginY = numRows + (int) (buttonHeight * 0.07f);
				
				if (compact) {
					// extra items in a column on the right
					tbHeight = contentHeight / 3;
					// With exactly four items no side column is reserved, so the grid gets the
					// full width.
					tbWidth = numItems==4?0:MenuItem.widthFitting(true, compact, contentWidth);
					
					buttonHeight = contentHeight/2;
					tbAdd = (contentWidth - tbWidth) / 2;
					int startX = tbAdd*2 + 4;
								
					for(int i=4; i<numItems; i++) {
						MenuItem mi = getItem(i);
						mi.iconTile = true;
						mi.arrow = true;
						mi.useAltLabel = true;
						mi.setBounds(startX, screen.contentTop + 4 + (i-4)*tbHeight, tbWidth, tbHeight);
					}
				} else {
					// extra items in a toolbar row at the bottom
					for(int i=4; i<numItems; i++) {
						MenuItem mi = getItem(i);
						mi.iconTile = true;
						mi.arrow = true;
						mi.useAltLabel = false;
						
						// Item 5 takes the remainder of the width split in thirds, so for 310 it
						// is 104 wide and the others 103.
						int extra = i==5?(contentWidth % 3):0;
						mi.setBounds(tbX, tbY, tbWidth + extra, tbHeight);
						tbX += extra;
						tbX += tbWidth;
					}
				}
							
				// first four items in a grid
				int itemIndex = 0;
				for(int i=0; i<4; i++) {
					MenuItem mi = getItem(i);
					// Disabled items are skipped and keep their old bounds; enabled ones are
					// packed by a running index, with row itemIndex / columns and the remainder as
					// column.
					if (mi.enabled) {
						mi.iconTile = true;
						mi.useAltLabel = compact;
						int ix = itemIndex / columns;
						int px = itemIndex - (columns*ix);
						int x = 4 + px*tbAdd;
						int iy;
						if (compact) {
							iy = (ix * buttonHeight) + (screen.contentTop + 4);
						} else {
							iy = (ix * buttonHeight) + marginY + screen.contentTop;
						}
						itemIndex ++;
						
						mi.setBounds(x, iy, tbAdd, buttonHeight);
					}
				}
			}
			
			y = screen.contentTop + contentHeight;
		} else {
			// single column
			int baseY = y + screen.contentTop;
			int mw = screen.getWidth();
			int ih = MenuItem.widthForStyle(2);
			
			for(int i=0; i<numItems; i++) {
				MenuItem mi = getItem(i);
				mi.iconTile = false;
								
				if (mi.enabled) {
					mi.setBounds(0, baseY, mw, ih);
					// A one-pixel gap separates rows, and only enabled items take space.
					baseY += ih+1;
				}
			}
			
			// Drops the trailing gap so the result is the bottom edge of the last row.
			y = baseY-1;
		}
		
		return y;
	}
	
	public MenuItem getItem(int index) {
		return (MenuItem) items.elementAt(index);
	}
	
	public void clear() {
		items.removeAllElements();
	}
	
	public void paintAll(Screen s) {
		int numItems = items.size();
		for(int i=0; i<numItems; i++) {
			// Registers each item with the screen as a widget rather than drawing it here.
			s.addWidget(getItem(i));
		}
	}
	
	public void addItem(MenuItem mi) {
		mi.handler = this;
		items.addElement(mi);
	}
	
	public boolean navigate(MenuItem item, int keyCode, boolean isTouch) {
		boolean processed = false;
		
		if (wide && items.size() != 4) {
			// filter for enabled items
			Vector visibleItems = new Vector();
			int srcIndex = 0;
			
			for(int i=0; i<items.size(); i++) {
				BaseWidget w = getItem(i);
				if (w.enabled) {
					// srcIndex becomes the item's position among enabled items and stays 0 if the
					// item is not among them.
					if (w == item) {
						srcIndex = visibleItems.size();
					}
					visibleItems.addElement(w);
				}
			}
			
			// create navigation action
			int destIndex = -1;
			int[][] navTab = compact?navigationTableWide:navigationTableCompact;
			
			switch(keyCode) {
			case 2: // left
				destIndex = navTab[srcIndex][2];
				break;
			case 5: // right
				destIndex = navTab[srcIndex][3];
				break;
			case 1: // up
				destIndex = navTab[srcIndex][0];
				break;
			case 6: // down
				destIndex = navTab[srcIndex][1];
				break;
			default:
				return false;
			}
			// Targets past the enabled count are dropped, so with five enabled items a move to 5
			// or 6 does nothing.
			if (destIndex >= visibleItems.size()) {
				destIndex = -1;
			}
			
			if (destIndex != -1) {
				item.screen.setFocus((MenuItem) visibleItems.elementAt(destIndex));
				item.screen.requestRepaint(item.screen instanceof BaseScreen);
			}
			
			// Every direction key counts as handled even when focus does not move; other keys have
			// already returned false.
			processed = true;
			
		} else if (wide && items.size() == 4) {
			// filter for enabled items
			Vector visibleItems = new Vector();
			int srcIndex = 0;
			
			for(int i=0; i<items.size(); i++) {
				BaseWidget w = getItem(i);
				if (w.enabled) {
					if (w == item) {
						srcIndex = visibleItems.size();
					}
					visibleItems.addElement(w);
				}
			}

			int x = srcIndex / columns;
			int y = srcIndex - (x * columns);

			int destIndex = -1;
			
			switch(keyCode) {
			case 1: // up
				if (x > 0) {
					destIndex = srcIndex - columns;
				}
				break;
			case 6: // down
				destIndex = srcIndex + columns;
				if (destIndex >= visibleItems.size()) {
					destIndex = -1;
				}
				break;
			case 2: // left
				if (y > 0) {
					destIndex = srcIndex - 1;
				}
				break;
			case 5: // right
				// Right also stops at the last enabled item, so a lone item in the second row
				// cannot move right.
				if (y < columns - 1 && srcIndex < visibleItems.size() - 1) {
					destIndex = srcIndex + 1;
				}
				break;
			default:
				return false;
			}
			if (destIndex != -1) {
				item.screen.setFocus((MenuItem) visibleItems.elementAt(destIndex));
				item.screen.requestRepaint(item.screen instanceof BaseScreen);
			}
			
			processed = true;
		}
		
		return processed;
	}
	
	public int getCount() {
		return items.size();
	}
}
