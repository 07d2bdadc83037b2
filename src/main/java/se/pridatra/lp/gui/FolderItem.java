/*
 * A folder row for the favourites list, drawn and titled according to its type. The int
 * constructor sets the type and count directly. The folderId constructor fixes the count at 1 and
 * switches to type 4 for the received folder. Type 4 asks the owning FavouritesScreen for its
 * favourite count on every paint and title call, so its icon and title follow that count without
 * being rebuilt.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Renderable;

class FolderItem implements Renderable {
	private final FavouritesScreen store;
	public int type = 0;
	public String folderId = null;
	public int count = 0;
	
	FolderItem(FavouritesScreen store, int type, int count) {
		this.store = store;
		this.type = type;
		this.count = count;
	}

	FolderItem(FavouritesScreen store, String folderId) {
		this.store = store;
		this.folderId = folderId;
		this.count = 1;
		// Only the exact id "@@received" gives type 4; any other id keeps type 0. A null folderId
		// throws NullPointerException here.
		if (folderId.equals("@@received")) {
			this.type = 4;
		}
	}
	
	@Override
	public void paint(Graphics g, int x, int y, int anchor) {
		String name = "folder_22x22";
		switch (type) {
			case 4:
				// A count above zero picks the unread variant; zero or a negative count keeps the
				// plain received icon.
				name = store.getFavouriteCount() > 0 ? "folderReceivedUnread_22x22" : "folderReceived_22x22";
				break;
			case 3:
				name = "folderSearch_22x22";
				break;
		}
		AppUtil.drawIcon(g, x, y, name, anchor);
	}
	
	@Override
	public void paintItem(MenuList list, Graphics g, boolean selected, int px, int py, int pw, int ph) {
		list.paintItem(this, g, selected, true, px, py, pw, ph);
	}
	
	@Override
	public boolean isSelectable() {
		return false;
	}
	
	@Override
	public int getWidth() {
		return 2;
	}
	
	@Override
	public boolean equals(Object other) {
		// Comparing against a String matches on folderId, so a list can find a folder by its id
		// string; any other object is matched only by identity.
		return other instanceof String ? AppUtil.objectsEqual(folderId, other) : this == other;
	}

	@Override
	public int getHeight() {
		return MenuList.preferredHeight(true);
	}
	
	@Override
	public String getTitle() {
		// For type 4, a count of 1 gives strings[104], and a count of 3 gives strings[105] with
		// "3" filled in. Zero falls through to the item-count text. Types 1 and 2 reach the final
		// return of an empty string.
		switch (type) {
			case 4:
				int unread = store.getFavouriteCount();
				if (unread == 1) {
					return StringTable.strings[104];
				}
				if (unread > 0) {
					return AppUtil.fillPlaceholder(StringTable.strings[105], String.valueOf(unread));
				}
				// no unread entries: fall through to the item count
			case 0:
			case 3:
				return count == 1 ? StringTable.strings[534] : AppUtil.formatTemplate(535, Integer.toString(count));
		}
		return "";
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
		String str = null;
		// Type 0 and any unlisted type return folderId, which stays null for items built with the
		// int constructor.
		switch (type) {
			case 1:
				str = StringTable.strings[528];
				break;
			case 2:
				str = StringTable.strings[529];
				break;
			case 4:
				str = StringTable.strings[530];
				break;
			case 3:
				str = StringTable.strings[532];
				break;
			default:
				str = folderId;
				break;
		}
		return str;
	}
}
