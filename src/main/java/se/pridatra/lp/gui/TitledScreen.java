/*
 * Serves as the base for screens with a title bar, a bottom background image and a canvas menu.
 * Subclasses supply layout, and setSize recomputes the insets and calls it. When layout returns
 * true, setSize resets the scroll and installs the screen's menu items as canvas commands.
 * Background images and gradient strips are cached in static fields that every screen shares: one
 * slot for style 0 and one for every other style. Each slot reloads only when the chosen
 * background name changes. onCommand turns shared menu events into navigation to other screens,
 * passing the current item id.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.ScreenImage;

/**
 * Base class for Lightpilot screens with a title bar and a background image.
 */
public abstract class TitledScreen extends Screen {
    public static int pageIndex = 0;
    public static int extraSpacing = 0;
    /**
     * Name of the cached style-0 background. A different name from findBackground evicts the image
     * and drops its gradient strip.
     */
    private static String shadeKey = null;
    private static Image shadeImage = null;
    private static Image shadeGradient = null;
    /**
     * Same caching as the style-0 fields, used for every other style index.
     */
    private static String titleKey = null;
    private static Image titleImage = null;
    private static Image titleGradient = null;
    /**
     * Commands currently on the owner canvas. The list is static, so the next install removes them
     * whichever screen added them.
     */
    private static Vector canvasCommands = new Vector();
    /**
     * 0 picks the style-0 background slot in paintBackground, and the value is also passed to
     * FindMenuScreen.showFavourites.
     */
    public int styleIndex = 0;
    public boolean visible = true;
    public MainCanvas owner = null;
    public int selectedIndex = -1;
    public String subtitle = null;
    /**
     * Set by pages whose layout fits itself to the screen height; nothing reads it.
     */
    public boolean autoLayout = false;
    /**
     * Item that the shared commands in onCommand act on; setItemId ignores -1.
     */
    private int itemId = 0;

    /**
     * Content starts at 0 until setTitle computes the title bar height.
     */
    protected TitledScreen(MainCanvas host, int screenId, int styleIdx){
        super(screenId);
        this.owner = host;
        this.contentTop = 0;
        this.title = "Garmap for Mobile";
        this.styleIndex = styleIdx;
        this.layoutType = 2;
        this.setMessage(StringTable.strings[148], (short) 0, StringTable.strings[154], (short) 66);
    }

    /**
     * Maps tile types to icon indices. Types 29 to 33 break out of the switch to return 11, while
     * 38 and every unlisted type give -1. For example, 51 and 40 both give 4, like 2.
     */
    public static int mapToIconIndex(int tiletype){
        switch (tiletype){
            case 0:
                return 3;
            case 1:
                return 6;
            case 2:
            case 51:
            case 40:
                return 4;
            case 3:
                return 7;
            case 4:
                return 8;
            case 5:
                return 10;
            case 6:
                return 12;
            case 7:
                return 15;
            case 8:
                return 5;
            case 11:
                return 9;
            case 13:
                return 13;
            case 21:
                return 18;
            case 37:
                return 14;
            case 35:
                return 16;
            case 36:
                return 17;
            case 38:
                return -1;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                break;
            default:
                return -1;
        }
        return 11;
    }

    /**
     * The MenuCommands of the list replace the commands a screen added to the canvas before, so
     * the canvas offers the menu of the screen that was laid out last; "sep" entries are skipped.
     */
    public void setCommands(final Vector items){
        // MicroEmulator reads the canvas's commands on its event thread, so they change there too.
        Lightpilot.instance.display.callSerially(new Runnable(){
            public void run(){
                putCommands(items);
            }
        });
    }

    /**
     * Removes every command recorded by the last install, then adds and records only MenuCommand
     * elements. The recorded list therefore holds exactly what the next call must remove.
     */
    private void putCommands(Vector items){
        for (int i = 0; i < TitledScreen.canvasCommands.size(); i++){
            this.owner.removeCommand((MenuCommand) TitledScreen.canvasCommands.elementAt(i));
        }
        TitledScreen.canvasCommands.removeAllElements();
        for (int i = 0; i < items.size(); i++){
            if (items.elementAt(i) instanceof MenuCommand){
                this.owner.addCommand((MenuCommand) items.elementAt(i));
                TitledScreen.canvasCommands.addElement(items.elementAt(i));
            }
        }
    }

    /**
     * Installs the screen's current menu again, after its commands have changed.
     */
    public void updateCommands(){
        this.setCommands(this.getMenuItems());
    }

    public int getItemId(){
        return this.itemId;
    }

    public void onItemChanged(int idx){
    }

    public final void setSize(int width, int height){
        // An unchanged size skips the insets, layout and command install entirely.
        if (width == this.width && height == this.height){
            return;
        }
        this.width = width;
        this.height = height;
        // Padding is recomputed only once the fonts have been created; otherwise earlier
        // values stay. With lineHeight 12 and no extra spacing a popup gets (12 + 4) * 3 / 2 = 24
        // pixels at the bottom.
        if (Screen.bodyFont != null){
            FontHelper fontHelper = Screen.bodyFont;
            // A ready canvas gets the padding as topInset. Otherwise the same amount goes to
            // paddingRight and topInset is 0.
            if (MainCanvas.isReady(this)){
                this.topInset = fontHelper.lineHeight + 4 + TitledScreen.extraSpacing;
                this.topInset = this.topInset * 3 / 2;
                this.paddingRight = 0;
            } else {
                this.paddingRight = fontHelper.lineHeight + 4;
                this.paddingRight = this.paddingRight * 3 / 2;
                this.topInset = 0;
            }
        }
        this.focusedWidget = null;
        // The scroll is reset and the menu reinstalled only when layout reports true.
        if (this.layout()){
            this.scrollOffset = 0;
            this.setCommands(this.getMenuItems());
        }
    }

    public void setTitle(String title, String subtitle){
        this.title = title;
        this.subtitle = subtitle;
        // The title bar height is the title line plus 8, then a subtitle line plus 3, then 1 for
        // the separator when palette entry 237 is set. With a 16-pixel title line, a 12-pixel
        // small line, a subtitle and a separator, that gives 16 + 8 + 12 + 3 + 1 = 40.
        this.contentTop = Screen.titleFont.lineHeight + 8;
        if (subtitle != null){
            this.contentTop += Screen.smallFont.lineHeight + 3;
        }
        if (Theme.activePalette[237] != -1){
            ++this.contentTop;
        }
    }

    /**
     * Draws only while visible. It fills palette entry 2 from contentTop down to the image top.
     * Then it anchors the image at the right edge with its bottom at height - topInset +
     * softKeyHeight.
     */
    public void paintBackground(Graphics g){
        if (this.visible){
            String temp;
            Image gradient;
            Image backgroundImage;
            if (this.styleIndex == 0){
                temp = ScreenImage.findBackground(this.width, this.height, true);
                // The old image leaves both this field and the AppUtil cache before the new name
                // loads. A newly loaded image also clears the gradient, so it is cropped again
                // from the new image.
                if (TitledScreen.shadeKey != null && !temp.equals(TitledScreen.shadeKey)){
                    Lightpilot.logMessage("unload mm:" + TitledScreen.shadeKey);
                    TitledScreen.shadeImage = null;
                    AppUtil.removeCachedImage(TitledScreen.shadeKey);
                }
                if (TitledScreen.shadeImage == null){
                    Lightpilot.logMessage("Get mm:" + temp);
                    TitledScreen.shadeKey = temp;
                    TitledScreen.shadeImage = AppUtil.loadImage(TitledScreen.shadeKey);
                    TitledScreen.shadeGradient = null;
                }
                int imgWidth = TitledScreen.shadeImage.getWidth();
                // A narrow image gets a gradient strip to fill the rest of the width
                if (TitledScreen.shadeGradient == null && imgWidth < this.width){
                    Lightpilot.logMessage("create mmgradient");
                    // The strip is 20 pixels wide, matching the 20-pixel step of the tiling loop
                    // below.
                    TitledScreen.shadeGradient = AppUtil.cropImage(TitledScreen.shadeImage, 1, 0, 20, TitledScreen.shadeImage.getHeight(), 2);
                }
                gradient = TitledScreen.shadeGradient;
                backgroundImage = TitledScreen.shadeImage;
            } else {
                temp = ScreenImage.findBackground(this.width, this.height, false);
                // Same eviction and reload as the style-0 slot, on separate fields, so switching
                // styles does not evict the other slot.
                if (TitledScreen.titleKey != null && !temp.equals(TitledScreen.titleKey)){
                    Lightpilot.logMessage("unload:" + TitledScreen.titleKey);
                    TitledScreen.titleImage = null;
                    AppUtil.removeCachedImage(TitledScreen.titleKey);
                }
                if (TitledScreen.titleImage == null){
                    Lightpilot.logMessage("Get:" + temp);
                    TitledScreen.titleKey = temp;
                    TitledScreen.titleImage = AppUtil.loadImage(TitledScreen.titleKey);
                    TitledScreen.titleGradient = null;
                }
                int imgWidth = TitledScreen.titleImage.getWidth();
                if (TitledScreen.titleGradient == null && imgWidth < this.width){
                    Lightpilot.logMessage("create gradient");
                    TitledScreen.titleGradient = AppUtil.cropImage(TitledScreen.titleImage, 1, 0, 20, TitledScreen.titleImage.getHeight(), 2);
                }
                gradient = TitledScreen.titleGradient;
                backgroundImage = TitledScreen.titleImage;
            }
            g.setColor(Theme.activePalette[2]);
            g.fillRect(0, this.contentTop, this.width, this.height + 1 - this.contentTop - backgroundImage.getHeight());
            g.drawImage(backgroundImage, this.width - backgroundImage.getWidth(), this.height - this.topInset + this.owner.softKeyHeight - backgroundImage.getHeight(), 0);
            if (gradient != null) {
                // Anchor 0x28 is BOTTOM|RIGHT, so each strip ends at x, and the loop steps left by
                // 20 until x drops below 0. With width 240 and a 176-wide image, strips end at 65,
                // 45, 25 and 5. They cover 0 to 65, the first overlapping the image by one pixel.
                int x = this.width - backgroundImage.getWidth() + 1;
                while (x >= 0){
                    g.drawImage(gradient, x, this.height - this.topInset + this.owner.softKeyHeight, 0x28);
                    x -= 20;
                }
            }
        }
    }

    /**
     * Tiles the shade image in image-width columns from x until x2 is reached. Each column fills
     * upward from y + height until a tile's bottom edge would reach y, so the top and right tiles
     * can overhang. With y 10, height 50 and a 20-pixel image, tiles go at 40, 20 and 0.
     */
    public void tilePopupShade(Graphics g, int x, int y, int x2, int height){
        Image popupShadeImage = AppUtil.loadImage("/popupShade.png");
        int imgWidth = popupShadeImage.getWidth();
        int imgHeight = popupShadeImage.getHeight();
        while (x < x2){
            int loopY = y + height - imgHeight;
            while (loopY > y - imgHeight){
                g.drawImage(popupShadeImage, x, loopY, 0);
                loopY -= imgHeight;
            }
            x += imgWidth;
        }
    }

    public void paintTitle(Graphics g, int topColour, int botColour, int textColour, Image icon){
        int topY = this.contentTop;
        int width = this.getWidth();
        // titleHeight excludes the subtitle. The title text therefore sits 8 / 2 + 1 = 5 pixels
        // down, and the subtitle starts right below the bar.
        int titleHeight = Screen.titleFont.lineHeight + 8;
        int textWidth = width - 8;
        if (topColour == botColour){
            g.setColor(topColour);
            g.fillRect(0, 0, width, topY);
        } else {
            AppUtil.fillVerticalGradient(g, 0, 0, width, topY, topColour, botColour);
        }
        // The fading strip is drawn just below the bar, starting at contentTop.
        AppUtil.drawTiledImage(g, "/titleFading.png", 0, 0 + topY, width, 0);
        int lineColor = Theme.activePalette[237];
        // The separator uses the bottom row of the bar, the extra row setTitle reserved for it.
        if (lineColor != -1){
            g.setColor(lineColor);
            g.drawLine(0, 0 + topY - 1, width, topY + 0 - 1);
        }
        g.setColor(textColour);
        // Right-to-left languages mirror the bar. The title's right edge sits 5 pixels in and the
        // subtitle's 4 pixels in. The icon, drawn with anchor 3 (HCENTER|VCENTER), keeps a 4-pixel
        // gap from the left edge instead of the right.
        if (!Settings.getLanguage().rightToLeft){
            Screen.titleFont.drawPlainText(g, Screen.titleFont.truncateText(this.title, textWidth), 5, 0 + ((titleHeight - Screen.titleFont.lineHeight) / 2) + 1);
            if (icon != null) {
                g.drawImage(icon, width - 4 - icon.getWidth() / 2, 0 + titleHeight / 2, 3);
            }
            if (this.subtitle != null) {
                Screen.smallFont.drawPlainText(g, this.subtitle, 4, 0 + titleHeight);
            }
        } else {
            String clippedTitle = Screen.titleFont.truncateText(this.title, textWidth);
            Screen.titleFont.drawPlainText(g, clippedTitle, width - 4 - 1 - Screen.titleFont.getTextWidth(clippedTitle), 0 + ((titleHeight - Screen.titleFont.lineHeight) / 2) + 1);
            if (icon != null){
                g.drawImage(icon, icon.getWidth() / 2 + 4, 0 + titleHeight / 2, 3);
            }
            if (this.subtitle != null){
                Screen.smallFont.drawPlainText(g, this.subtitle, width - 4 - Screen.smallFont.getTextWidth(this.subtitle), 0 + titleHeight);
            }
        }
    }

    @Override
    public void onCommand(short cmd, Object param){
        // Every case acts on the current item id. Events not listed fall through to Screen.
        int idx = this.getItemId();
        switch (cmd){
            case 18:
                FindMenuScreen.showFavourites(this.styleIndex);
                break;
            case 48:
                RouteScreen2.showPage(idx);
                break;
            case 49:
                JourneyPage.open(idx, null);
                break;
            case 50:
                FavouritesScreen.showFor(this.getItemId());
                break;
            case 51:
                JourneyFormPage.open(idx, 0);
                break;
            case 52:
                JourneyFormPage.open(idx, 1);
                break;
            case 69:
                this.requestRepaint(false);
                break;
            case 108:
                MainMenuScreen2.open();
                break;
            case 136:
                SearchScreen.openQueryAt(idx, 1, null, StringTable.strings[111]);
                break;
            case 137:
                SearchScreen.openQuery(idx, 3000, AppUtil.formatTemplate(267, StringTable.strings[133]));
                break;
            case 138:
                SearchScreen.openQuery(idx, 4000, AppUtil.formatTemplate(267, StringTable.strings[134]));
                break;
            case 139:
                NameEntryScreen.openForIndex(idx);
                break;
            case 152:
                // Passes the last waypoint of the navigator's current route where the other
                // openQueryAt cases pass null.
                SearchScreen.openQueryAt(idx, 0, Lightpilot.navigator.getRoute().getLastWaypoint(), StringTable.strings[112]);
                break;
            case 158:
                SearchScreen.openQueryAt(idx, 0, null, StringTable.strings[110]);
                break;
            case 160:
                SearchScreen.openQuery(idx, 3500, AppUtil.formatTemplate(267, StringTable.strings[135]));
                break;
            case 161:
                SearchScreen.openQuery(idx, 4500, AppUtil.formatTemplate(267, StringTable.strings[134]));
                break;
            case 181:
                SearchScreen.openQueryAt(idx, 2, null, StringTable.strings[117]);
                break;
            default:
                super.onCommand(cmd, param);
        }
    }

    public void setTitleOnly(String title){
        this.setTitle(title, null);
    }

    @Override
    public boolean processKey(int code, boolean pressed){
        return super.processKey(code, pressed);
    }

    public void setItemId(int id){
        // -1 keeps the previous item id.
        if (id == -1){
            return;
        }
        this.itemId = id;
    }

    public abstract boolean layout();

    public int getExtraSpacing(){
        return TitledScreen.extraSpacing;
    }

    @Override
    public boolean isActive(){
        return Lightpilot.currentScreen == null;
    }

    public void onEnter(){
    }

    public void refresh(){
        this.requestRepaint(false);
    }
}
