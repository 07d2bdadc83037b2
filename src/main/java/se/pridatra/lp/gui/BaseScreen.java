/*
 * Builds, sizes and paints a framed dialog panel over the active screen, with an optional title
 * bar, a scrolling text list and up to three buttons stacked at the bottom. Height only grows as
 * content is added. The constructor reserves room for the title, addPanel fits the list against
 * getMaxHeight, and the button adders add a button row, shrinking the list when the total would
 * pass the maximum. Each of these except addCenterButton calls layoutButtons, so the buttons
 * follow the current bottom edge. The static titleHeight must be set by updateTitleHeight before
 * screens are built, because the constructor and the list layout read it.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Theme;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ScrollableList;
import se.pridatra.lp.widget.TextWidget;

public abstract class BaseScreen extends Screen
{
    /**
     * Shared by every dialog and zero until updateTitleHeight runs; with zero, titled screens
     * start only 8 pixels tall.
     */
    protected static int titleHeight = 0;
    private TextWidget leftButton = null;
    private TextWidget rightButton = null;
    private TextWidget centerButton = null;
    /**
     * Space kept for the button stack, 4-pixel gaps included; addPanel subtracts it so the list
     * never runs under the buttons.
     */
    private int buttonRowHeight = 0;
    private int bottomPadding = 0;
    protected ScrollableList list = null;
    protected boolean showBackground = true;
    protected int backgroundColor = Theme.activePalette[9];
    public BaseScreen parent = null;
    public String footerText = Theme.placeholderQ;
    public boolean closed = false;
    public boolean autoClose = false;
    /**
     * Set when the dialog covers the page, so the page need not keep its view up to date.
     */
    public boolean modal = false;

    public BaseScreen(int widgetCount, String title)
    {
        super(widgetCount + 1);
        this.title = title;
        setWrapping(true);
        width = getContentWidth();
        // Untitled panels start 3 pixels tall; titled ones start at the title height plus 8, with
        // content beginning below the title bar.
        if (title == null)
            height = 3;
        else
        {
            height = titleHeight + 8;
            contentTop = titleHeight;
        }
        // Constructing any dialog also resets this shared page index.
        TitledScreen.pageIndex = 0;
    }

    /**
     * Takes the active screen width minus 5, and 5 more when paddingRight is zero; a 240-pixel
     * screen gives 230 with no right padding, otherwise 235.
     */
    public static int getContentWidth()
    {
        int w = Lightpilot.activeScreen.getWidth() - 5;
        if (Lightpilot.activeScreen.paddingRight == 0)
            w -= 5;
        return w;
    }

    public static int getMaxHeight()
    {
        int h = (Lightpilot.activeScreen.contentTop);
        // min(h, 0) only matters when contentTop is negative. Example: canvas 320, contentTop 20,
        // zero offset 0, topInset 10 gives 320-4-0-10 = 306, or 302 with right padding.
        h = Lightpilot.getCanvas().getHeight() - 4 -
            Math.max(AppUtil.getZeroOffset(), Math.min(h, 0)) -
            Lightpilot.activeScreen.topInset;
        if (Lightpilot.activeScreen.paddingRight > 0)
            h -= 4;
        return h;
    }

    public static void updateTitleHeight()
    {
        // Line height plus 6, so a 14-pixel font gives a 20-pixel title bar.
        titleHeight = titleFont.lineHeight + 4 + 2;
    }

    /**
     * Neither height nor buttonRowHeight changes here, and layoutButtons is not called;
     * addLeftAndRightButtons counts the centre button only if it already exists, so it must be
     * added first.
     */
    public TextWidget addCenterButton(String text, short command)
    {
        centerButton = new TextWidget(this, text, command);
        addWidget(centerButton);
        return centerButton;
    }

    public void setScrollPosition(float fraction)
    {
        if (Lightpilot.currentType() == 4)
        {
        }

        // ch holds the screen width and cw the height below the top inset.
        int ch = Lightpilot.activeScreen.getWidth();
        int cw = Lightpilot.activeScreen.height - Lightpilot.activeScreen.topInset;
        // With right padding the panel docks to the right edge, centred vertically, and slides in
        // sideways: width 240, panel 235, fraction 0.5 gives xoffs 120 and x = 5+120 = 125. A
        // fraction of -1 means fully in place.
        if (Lightpilot.activeScreen.paddingRight > 0)
        {
            int xoffs = fraction != -1 ? (int)((1f - fraction) * ch) : 0;
            setLocation(ch - width + xoffs, (cw - height + 0) / 2);
        }
        else
        {
            // Otherwise it is centred horizontally, sits on the bottom edge and slides up; the
            // offset covers the panel height plus the top inset, so fraction 0 puts it fully off
            // screen.
            int yoffs = fraction != -1 ? (int)((1f - fraction) * (height + Lightpilot.activeScreen.topInset)) : 0;
            setLocation((ch - width) / 2, cw - height + yoffs);
        }
    }

    public void addSpace(int offset)
    {
        // Only the height changes; existing buttons are not moved.
        height += offset;
    }

    public void setTimeout(long delay)
    {
        // Cancelling first leaves at most one pending timeout of this id for the screen.
        Lightpilot.uiHelper.cancel(this, (short) 901);
        Lightpilot.uiHelper.schedule(delay, (short) 901, this);
    }

    /**
     * Each two-character backslash-n sequence is replaced by a real newline, one per loop pass;
     * then the text is wrapped to the inner width and handed to addPanel, with initialDelay as the
     * extra height. Example: the characters a, backslash, n, b become "a" newline "b".
     */
    public void setText(String text, int initialDelay)
    {
        int i;
        // Replace escaped "\n" sequences with real line breaks
        do
        {
            i = text.indexOf("\\n");
            if (i == -1)
            {
                addPanel(new TextPanel(text, bodyFont, getInnerWidth()), initialDelay);
                return;
            }
            text = text.substring(0, i) + '\n' + text.substring(i + 2);
        }
        while (true);
    }

    public void paintContent(Graphics g)
    {
    }

    /**
     * delay is extra vertical space. It is subtracted from the room left for the list and added
     * back to the final height.
     */
    public void addPanel(TextPanel panel, int delay)
    {
        int hh;
        if (list == null)
        {
             // The list is created once and reused; later calls only replace its model.
             list = new ScrollableList(this);
             addWidget(list);
        }
        list.width = width;
        list.top = titleHeight + 2;
        hh = BaseScreen.getMaxHeight();
        int zz = hh - titleHeight - delay - buttonRowHeight - 4;
        int minHeight = bodyFont.lineHeight * 3;
        list.setModel(panel, false);
        list.height = Math.min(zz, list.contentHeight);
        // A list shorter than three body lines is centred in a three-line slot. With 12-pixel
        // lines the minimum is 36; content of 20 gives dif 16, the list moves down 8 and the panel
        // gains 16.
        if (list.height < minHeight)
        {
            int dif = minHeight - list.height;
            list.top += dif / 2;
            delay += dif;
        }
        height = Math.max(delay + list.height + titleHeight + 4 + buttonRowHeight, height);
        layoutButtons();
    }

    public boolean contains(int px, int py)
    {
        // Both edges are inclusive, so a panel of width w matches w+1 pixel columns.
        return px >= originX && px <= originX + width && py >= originY && py <= originY + height;
    }

    public void setLocation(int ax, int ay)
    {
        originX = ax;
        originY = ay;
    }

    public TextWidget addLeftButton(String text, short commandId)
    {
        // This sets buttonRowHeight to one row rather than adding to it. When the panel would
        // exceed the maximum and a list exists, the list shrinks instead: max 300, title 20, row
        // 28 cap it at 300-20-0-28-4 = 248.
        buttonRowHeight = buttonHeight + 4;
        if (height + buttonRowHeight > getMaxHeight() && list != null)
        {
            int h = getMaxHeight();
            h -= titleHeight;
            h -= bottomPadding;
            h -= buttonRowHeight;
            h -= 4;
            list.height = Math.min(h, list.contentHeight);
            height = Math.max(list.height + bottomPadding + titleHeight + 4 + buttonRowHeight, height);
        }
        else
            height += buttonRowHeight;

        leftButton = new TextWidget(this, text, commandId);
        addWidget(leftButton);
        layoutButtons();
        return leftButton;
    }

    public TextWidget addLeftAndRightButtons(String text1, short commandId1, String text2, short commandId2)
    {
        // Two rows, plus a third when a centre button already exists; with 24-pixel buttons that
        // is 56, or 84. Only the right button is returned.
        buttonRowHeight = (buttonHeight + 4) * 2;
        if (centerButton != null)
            buttonRowHeight += buttonHeight + 4;
        if (height + buttonRowHeight > getMaxHeight() && list != null)
        {
            int h = getMaxHeight();
            h -= titleHeight;
            h -= bottomPadding;
            h -= buttonRowHeight;
            h -= 4;
            list.height = Math.min(h, list.contentHeight);
            height = Math.max(list.height + bottomPadding + titleHeight + 4 + buttonRowHeight, height);
        }
        else
            height += buttonRowHeight;

        leftButton = new TextWidget(this, text1, commandId1);
        rightButton = new TextWidget(this, text2, commandId2);
        addWidget(leftButton);
        addWidget(rightButton);
        layoutButtons();
        return rightButton;
    }

    @Override
    public void resetClip(Graphics g)
    {
        if (title != null)
        {
            int eh = 0;
            if (title != null)
                eh = titleHeight;
            // The clip leaves out the title bar and the frame line beneath it, so child widgets
            // cannot draw over them.
            g.setClip(originX, originY + eh + 1, width, height - eh - 1);
        }
        else
            g.setClip(originX, originY + 1, width, height - 1);
    }

    public void paint(Graphics g)
    {
        int gradientBottom, underlineColor, titleColor, frameColor, gradientTop;
        // Painting order is background below the title, title chrome, subclass content, then child
        // widgets clipped to the content area, the canvas hook, the title fade and finally a
        // full-canvas clip.
        if (showBackground)
        {
            int eh = 0;
            if (title != null)
                eh = titleHeight;
            g.setColor(backgroundColor);
            g.fillRect(originX + 1, originY + eh, width - 1, height - eh);
        }
        if (title != null)
        {
            // MenuScreen2 draws with palette entries 50 to 54; every other dialog uses 15 to 19.
            gradientBottom = 51;
            underlineColor = 52;
            titleColor = 53;
            frameColor = 54;
            gradientTop = 50;

            if (!(this instanceof  MenuScreen2))
            {
                gradientBottom = 16;
                underlineColor = 17;
                titleColor = 18;
                frameColor = 19;
                gradientTop = 15;
            }

            int maxWidth = width - 8;
            // A right-docked panel gets top, left and bottom edges but is open on the right;
            // otherwise the frame has top, left and right edges and is open at the bottom,
            // matching where setScrollPosition places it.
            if (Lightpilot.activeScreen.paddingRight > 0)
            {

                AppUtil.drawPaletteBox(g, originX + 1, originY + 1, width - 2, titleHeight - 1, gradientTop, gradientBottom);
                g.setColor(Theme.activePalette[titleColor]);
                // The x value is the panel's horizontal midpoint, and the title is truncated to
                // the width minus 8.
                titleFont.drawText(g, titleFont.truncateText(title, maxWidth), originX + width / 2, originY + 2 + (titleHeight - titleFont.lineHeight) / 2);
                g.setColor(Theme.activePalette[frameColor]);
                g.drawLine(originX + 2, originY, originX + width - 1, originY);
                g.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);
                g.drawLine(originX, originY + 2, originX, originY + height - 2);
                g.drawLine(originX + 2, originY + height, originX + width - 1, originY + height);
                g.drawLine(originX + 1, originY + height - 1, originX + 1, originY + height - 1);

            }
            else
            {
                AppUtil.drawPaletteBox(g, originX + 1, originY + 1, width - 2, titleHeight - 1, gradientTop, gradientBottom);
                g.setColor(Theme.activePalette[titleColor]);
                titleFont.drawText(g, titleFont.truncateText(title, maxWidth), originX + width / 2, originY + 2 + (titleHeight - titleFont.lineHeight) / 2);
                g.setColor(Theme.activePalette[frameColor]);
                g.drawLine(originX + 2, originY, originX + width - 2, originY);
                g.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);
                g.drawLine(originX + width - 1, originY + 1, originX + width - 1, originY + 1);
                g.drawLine(originX, originY + 2, originX, originY + height - 1);
                g.drawLine(originX + width, originY + 2, originX + width, originY + height - 1);
            }
            g.setColor(Theme.activePalette[underlineColor]);
            g.drawLine(originX + 1, originY + titleHeight, originX + width - 1, originY + titleHeight);
        }
        paintContent(g);
        resetClip(g);
        super.paintContent(g);
        MainCanvas canvas = Lightpilot.getCanvas();
        canvas.paintHook(g);
        if (title != null)
        {
            g.setClip(originX + 1, originY, width - 1, height);
            AppUtil.drawTiledImage(g, "/titleFading.png", originX, originY + titleHeight, width, 0);
        }
        // Restoring the full canvas clip keeps later drawing from being cut to this panel.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public void clearWidgets()
    {
        // Button references are dropped so that layoutButtons does not position removed widgets;
        // the next addPanel creates a fresh list.
        super.clearWidgets();
        leftButton = null;
        rightButton = null;
        centerButton = null;
        if (list != null)
            list.releaseModel();
        list = null;
    }

    public boolean layout()
    {
        return false;
    }

    public boolean isModal()
    {
        return modal;
    }

    protected void layoutButtons()
    {
        // All buttons share one width: the smaller of width-8 and a third of the active screen
        // width, passed through each button's fitWidth in turn.
        int maxWidth = Math.min(width - 8, Lightpilot.activeScreen.width / 3);
        if (leftButton != null)
            maxWidth = leftButton.fitWidth(maxWidth);
        if (rightButton != null)
            maxWidth = rightButton.fitWidth(maxWidth);
        if (centerButton != null)
            maxWidth = centerButton.fitWidth(maxWidth);

        int yy;
        int maxHeight, offsX;
        maxHeight = buttonHeight;
        offsX = (width - maxWidth) / 2;
        // Buttons stack upward from the bottom with 4-pixel gaps: right lowest, then left, then
        // centre. Height 200 and 24-pixel buttons put them at y 172, 144 and 116.
        yy = height - maxHeight - 4;
        if (rightButton != null)
        {
            rightButton.setBounds(offsX, yy, maxWidth, maxHeight);
            yy -= maxHeight + 4;
        }
        if (leftButton != null)
        {
            leftButton.setBounds(offsX, yy, maxWidth, maxHeight);
            yy -= maxHeight + 4;
        }
        if (centerButton != null)
        {
            centerButton.setBounds(offsX, yy, maxWidth, maxHeight);
        }
    }

    public final int getInnerWidth()
    {
        // Leaves an 8-pixel margin on each side.
        return width - 8 - 8;
    }
}
