/*
 * Paints one menu entry, either as a text row with an optional leading icon or as an icon tile
 * with a caption below; paint picks between them through iconTile. The style value chooses font,
 * spacing and palette indices, and disabled commands use fixed palette entries whatever the style.
 * Static helpers give the tile and row sizes that layout code can use. Action handling is offered
 * first to an attached GridLayout and falls back to the inherited behaviour.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.AppUtil;

/**
 * A menu entry painted either as a text row or, when iconTile is set, as an icon tile with a
 * caption. The style value chooses palette entries and metrics.
 */
public class MenuItem extends MenuItem2 {
	private int style = 0;
	public boolean iconTile = false;
	public boolean useAltLabel = false;
	public boolean arrow = false;
	/**
	 * When set, gets the first chance at every action in handleAction.
	 */
	public GridLayout handler = null;

	/**
	 * Icon name used in tile mode when useAltLabel is set.
	 */
	private String altLabel = null;
	public SearchCategory searchResult = null;

	public MenuItem(Screen screen, String title, String label, String text, String arrowText, short commandId, int style) {
		super(screen, title, text, arrowText, commandId, true, null, 0, Theme.placeholderQ);
		this.altLabel = label;
		this.style = style;
	}

	public MenuItem(Screen screen, String title, String text, String arrowText, short commandId, int style) {
		super(screen, title, text, arrowText, commandId, true, null, 0, Theme.placeholderQ);
		this.style = style;
	}

	public MenuItem(Screen screen, String title, String text, String arrowText, short commandId, boolean focusable, Vector children, int separatorAbove, String label, int style) {
		super(screen, title, text, arrowText, commandId, focusable, children, separatorAbove, label);
		this.style = style;
	}
	
	public MenuItem(Screen screen, SearchCategory sc) {
		super(screen, null, sc.toString(), null, (short) 1, true, null, 0, Theme.placeholderQ);
		this.searchResult = sc;
		// Style 4 draws the category's own icon instead of the label icon.
		this.style = 4;
	}
	
	/**
	 * Returns the largest of 20, the body line height plus 2, and a style-dependent size plus 8.
	 * Style 0 gives 96 + 8 = 104, and a style not listed falls back to 20 or the line height.
	 */
	public static int widthForStyle(int style) {
		int deltaY = 0;
		if (style == 3) {
			deltaY = 28;
		} else if (style == 2) {
			deltaY = 40;
		} else if (style == 0) {
			deltaY = 96;
		} else if (style == 4) {
			deltaY = 28;
		} else if (style == 5) {
			deltaY = 28;
		}
		return Math.max(Math.max(20, Screen.bodyFont.lineHeight + 2), deltaY + 8);
	}

	/**
	 * Icon edge length: 36 with an arrow, otherwise 83 for the alternate label or 96.
	 */
	static int baseWidth(boolean arrow, boolean useAltLabel) {
		int base;
		if (arrow)
			base = 36;
		else
			base = useAltLabel ? 83 : 96;
		return base;
	}
	
	/**
	 * Icon size plus 8 px of margin, raised to a quarter of the available space; with no arrow or
	 * alternate label and 480 available, 104 becomes 120.
	 */
	public static int widthFitting(boolean arrow, boolean useAltLabel, int maxAvailable) {
		int base = baseWidth(arrow, useAltLabel) + 8; // + margin
		if (base < maxAvailable / 4)
			base = maxAvailable / 4;
		return base;
	}

	/**
	 * Tile height needed: icon, one small-font caption line and 8 px.
	 */
	public static int paddedWidth(boolean arrow, boolean useAltLabel) { // both elements with a margin of 4px
		return baseWidth(arrow, useAltLabel) + Screen.smallFont.lineHeight + 8;
	}

	/**
	 * Draws a row; focus shows only when the item is focused on an active screen and is either
	 * highlighted or the screen shows focus.
	 */
	private void paintLabel(Graphics g, int x, int y) {
		boolean focus = false;
		if (focused && screen.isActive() && (highlighted || screen.isFocusVisible())) {
			focus = true;
		}
		FontHelper fontHelper = Screen.bodyFont;
		int bin;
		int margin;
		int iconWidth;
		int showIcon;
		int normIndex = -1;
		int focusIndex = -1;
		int normBgIndex = -1;
		int focusBgIndex = -1;
		// Styles 2 and 4 share palette entries, 5 uses the large font with wider spacing, 3 hides
		// the icon, and all others use the default set.
		if (style == 2 || style == 4) {
			bin = 4;
			margin = 4;
			iconWidth = 40;
			showIcon = 1;
			normIndex = 46;
			focusIndex = 47;
			focusBgIndex = 44;
			normBgIndex = 45;
		} else if (style == 5) {
			fontHelper = Screen.largeFont;
			bin = 16;
			margin = 8;
			iconWidth = 28;
			showIcon = 1;
			normIndex = 46;
			focusIndex = 47;
			focusBgIndex = 44;
			normBgIndex = 45;
		} else if (style == 3) {
			bin = 4;
			margin = 4;
			iconWidth = 40;
			showIcon = 0;
			normIndex = 57;
			focusIndex = 58;
			focusBgIndex = 55;
			normBgIndex = 56;
		} else {
			bin = 4;
			margin = 4;
			iconWidth = 40;
			showIcon = 1;
			normIndex = 41;
			focusIndex = 42;
			focusBgIndex = 39;
			normBgIndex = 40;
		}

		// Text starts after the icon and three margins, or after two margins without an icon; the
		// default style puts it 4 * 3 + 40 = 52 px in.
		int startX = x + (showIcon != 0 ? margin * 3 + iconWidth : margin * 2);
		int textY = y + (height - fontHelper.lineHeight) / 2 + 1;
		int textWidth = fontHelper.getTextWidth(text);
		if (focus) {
			AppUtil.drawPaletteBox(g, x, y, width, height, focusBgIndex, normBgIndex);
			// Disabled commands use palette entry 61 when focused and 60 when not, whatever the
			// style.
			g.setColor(Theme.activePalette[commandEnabled ? focusIndex : 61]);
		} else {
			g.setColor(Theme.activePalette[commandEnabled ? normIndex : 60]);
		}

		// Style 4 reads its icon from searchResult, so it needs the SearchCategory constructor;
		// its text offset is fixed for a 28 px icon.
		if (style == 4) {
			if (Settings.getLanguage().rightToLeft) {
				g.drawImage(searchResult.icon.image, x + width - margin, y + height / 2, Graphics.VCENTER | Graphics.RIGHT);
			} else {
				g.drawImage(searchResult.icon.image, x + margin, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
			}
			startX = x + margin * 3 + 28;
		} else if (label != Theme.placeholderQ && showIcon != 0) {
			if (Settings.getLanguage().rightToLeft) { // Bullet drawn on the right
				AppUtil.drawSelectableIcon(g, x + width - bin - iconWidth / 2, y + height / 2, label, focus, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				AppUtil.drawSelectableIcon(g, x + iconWidth / 2 + bin, y + height / 2, label, focus, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		int textMaxWidth = x + width - startX - 2 - (focus ? margin : 0) - 1;
		// A one-character arrowText is drawn at the right end, centered on the text line, and the
		// text space is cut to end one margin before it.
		if (arrowText != null && arrowText.length() == 1) {
			FontHelper fontSmall = Screen.smallFont;
			int arrowTextX = x + width - fontSmall.getTextWidth(arrowText) - margin - Screen.boxPaddingMedium;
			textMaxWidth = arrowTextX - startX - margin;

			int drawX = arrowTextX;
			if (Settings.getLanguage().rightToLeft)
				drawX = arrowTextX - (width - fontSmall.getTextWidth(arrowText) - margin * 2 - Screen.boxPaddingMedium * 2);

			fontSmall.drawPlainText(g, arrowText, drawX, textY + (fontHelper.lineHeight - fontSmall.lineHeight) / 2);
		}

		if (textMaxWidth > 0) {
			// Focused text wider than its space scrolls by scrollDelay inside a clip that is reset
			// afterwards; otherwise the text is truncated to fit, right-aligned for right-to-left
			// languages.
			if (focus && textWidth > textMaxWidth) {
				if (Settings.getLanguage().rightToLeft) {
					g.setClip(x + width - (startX - x) - textMaxWidth, y, textMaxWidth + margin - 1, height);
					fontHelper.drawPlainText(g, text, x + width - (startX - x) - fontHelper.getTextWidth(text) + scrollDelay(textWidth, textMaxWidth), textY);
				} else {
					g.setClip(startX, y, textMaxWidth + margin - 1, height);
					fontHelper.drawPlainText(g, text, startX - scrollDelay(textWidth, textMaxWidth), textY);
				}
				screen.resetClip(g);
			} else {
				String truncatedText = fontHelper.truncateText(text, textMaxWidth);
				if (Settings.getLanguage().rightToLeft) {
					fontHelper.drawPlainText(g, truncatedText, x + width - (startX - x) - fontHelper.getTextWidth(truncatedText), textY);
				} else {
					fontHelper.drawPlainText(g, truncatedText, startX, textY);
				}
			}
		}
		// Palette entry 62 draws an optional separator just above the row and, for focusable
		// items, a line along its bottom.
		g.setColor(Theme.activePalette[62]);
		if (separatorAbove)
			g.drawLine(x, y - 1, x + width, y - 1);
		if (focusable) {
			g.drawLine(x, y + height, x + width, y + height);
		}
	}
	
	/**
	 * Draws a tile: the icon sits centered at the top of a block that paddedWidth centers
	 * vertically, with the caption just below the icon.
	 */
	private void paintIcon(Graphics g, int x, int y) {
		FontHelper fontSmallArrow = Screen.smallFont;
		int width2 = baseWidth(arrow, useAltLabel);
		int middleX = x + width / 2;
		int offsetY = (height - paddedWidth(arrow, useAltLabel)) / 2 + 4; 
		int textY = y + offsetY + width2 + 2;
		int textWidth = fontSmallArrow.getTextWidth(text);
		boolean focus = false;
		if (focused && screen.isActive() && (highlighted || screen.isFocusVisible())) {
			focus = true;
		}
		int normIndex = -1;
		int focusIndex = -1;
		int normBgIndex = -1;
		int focusBgIndex = -1;
		if (style == 2) {
			normIndex = 46;
			focusIndex = 47;
			focusBgIndex = 44;
			normBgIndex = 45;
		} else if (style == 3) {
			normIndex = 57;
			focusIndex = 58;
			focusBgIndex = 55;
			normBgIndex = 56;
		} else {
			normIndex = 41;
			focusIndex = 42;
			focusBgIndex = 39;
			normBgIndex = 40;
		}
		if (focus) {
			// A palette value of -1 at the focus background entry means no focus box is drawn for
			// tiles.
			if (Theme.activePalette[focusBgIndex] != -1) {
				AppUtil.drawPaletteBox(g, x, y, width - 1, height, focusBgIndex, normBgIndex);
			}
			g.setColor(Theme.activePalette[commandEnabled ? focusIndex : 61]);
		} else {
			g.setColor(Theme.activePalette[commandEnabled ? normIndex : 60]);
		}
		// The alternate icon is used only when it is both requested and present.
		String icon = useAltLabel && altLabel != null ? altLabel : label;
		// Command 50 swaps in an unread icon sized for the chosen variant when screen 2's
		// favourites count is above zero.
		if (commandId == 50 && ((FavouritesScreen)Lightpilot.getScreen(2)).getFavouriteCount() > 0) {
			icon = useAltLabel ? "favouritesUnread_83x83" : "favouritesUnread_96x96";
		}
		AppUtil.drawSelectableIcon(g, middleX, y + offsetY, icon, focus, Graphics.HCENTER | Graphics.TOP);
		// Caption space is the tile width less 3 px; a caption that fits is centered, while a
		// wider one scrolls when focused and is truncated otherwise.
		int textMaxWidth = width - 2 * 2 + 1;
		if (textMaxWidth > 0) {
			if (textWidth > textMaxWidth) {
				if (focus) {
					g.setClip(x + 2, y, textMaxWidth, height);
					if (Settings.getLanguage().rightToLeft) {
						fontSmallArrow.drawPlainText(g, text, x + width - (2 - scrollDelay(textWidth, textMaxWidth)) - textWidth, textY);
					} else {
						fontSmallArrow.drawPlainText(g, text, x + 2 - scrollDelay(textWidth, textMaxWidth), textY);
					}
					screen.resetClip(g);
				} else {
					if (Settings.getLanguage().rightToLeft) {
						String truncatedText = fontSmallArrow.truncateText(text, textMaxWidth);
						fontSmallArrow.drawPlainText(g, truncatedText, x + width - 2 - fontSmallArrow.getTextWidth(truncatedText), textY);
					} else {
						fontSmallArrow.drawPlainText(g, fontSmallArrow.truncateText(text, textMaxWidth), x + 2, textY);
					}
				}
			} else {
				fontSmallArrow.drawText(g, text, middleX, textY);
			}
		}
	}

	@Override
	public void paint(Graphics g, int x, int y) {
		// Clears arrowText on the item itself, so it stays cleared on later paints.
		if (Screen.hideArrows)
			arrowText = null;
		if (iconTile)
			paintIcon(g, x, y);
		else
			paintLabel(g, x, y);
	}

	@Override
	public boolean handleAction(int actionId, boolean tap) {
		boolean handled = false;
		// The grid handler answers first; the inherited handling runs only if it did not handle
		// the action.
		if (handler != null) {
			handled = handler.navigate(this, actionId, tap);
		}
		if (!handled) {
			handled = super.handleAction(actionId, tap);
		}
		return handled;
	}
}
