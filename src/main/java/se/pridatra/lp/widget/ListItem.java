package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of an item list; only selectable items can be chosen.
 */
public interface ListItem {
	boolean isSelectable();

	void paint(Graphics g, int x, int y, int width);

	/**
	 * List-aware variant: also receives the owning list, selection state and row height.
	 */
	void paint(ItemList list, Graphics g, boolean selected, int x, int y, int width, int height);

	String getValue();

	String getLabel();

	int getHeight();

	int getWidth();

	int getType();

	String toString();
}
