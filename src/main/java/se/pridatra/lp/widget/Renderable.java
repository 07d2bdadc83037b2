/*
 * Contract for items that paint themselves, alone or as a MenuList row, and report selectability,
 * size, title, label and style.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
	boolean isSelectable();

	void paint(Graphics g, int x, int y, int width);

	void paintItem(MenuList list, Graphics g, boolean selected, int x, int y, int width, int height);

	String getTitle();

	String getLabel();

	int getHeight();

	int getWidth();

	int getStyle();

	String toString();
}
