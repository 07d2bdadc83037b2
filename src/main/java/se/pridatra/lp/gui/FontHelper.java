/*
 * Wraps one MIDP font together with the spacing values the screens use, and draws text with it as
 * plain text, centred text, outlined text or a label bubble. The constructor fetches the font and
 * then calls computeMetrics, which derives lineHeight and the width of "..." that truncateText
 * relies on. That method has to run again whenever font or extraSpacing is changed. Every drawing
 * method sets the font on the Graphics and adds baseline to y. The caller picks the colour, except
 * in the bubble and outlined methods, which set palette colours themselves.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Rect;

/**
 * This class contains a font and methods for drawing text.
 * 
 */
public final class FontHelper {

    public Font font = null;
    /**
     * Font height plus extraSpacing; callers use it as the step between lines and to size boxes.
     */
    public int lineHeight = 0;
    /**
     * Vertical offset added to the y coordinate by every drawing method.
     */
    public int baseline = 0;
    public int extraSpacing = 0;
    /**
     * Pixel width of "...", cached by computeMetrics so truncateText does not measure it on each
     * call.
     */
    private int ellipsisWidth = 0;

    public FontHelper(int fontFace, int style, int size, int extraSpacing, int baseline) {
        font = Font.getFont(fontFace, style, size);
        this.extraSpacing = extraSpacing;
        this.baseline = baseline;
        computeMetrics();
    }

    public final int getTextWidth(String str) {
        return str == null ? 0 : font.stringWidth(str);
    }


    /**
     * Returns the longest prefix that fits in width pixels together with "...", which is appended,
     * or prepended for right-to-left languages; text that already fits, null text and widths below
     * 1 are returned unchanged.
     */
    public String truncateText(String text, int width) {
        try {
            if (text != null && width >= 1) {
                int strLen = text.length();
                // Full text fits?
                int textW = font.stringWidth(text);
                if (textW > width) {
                    // Truncate at estimated end

                    // Reserve space for (...)
                    int truncSize = (width - ellipsisWidth);
                    // The first guess assumes evenly wide characters: width 100, ellipsis 12 and
                    // 40 characters measuring 160 pixels give 88*40/160 = 22 characters, which the
                    // loops below then correct.
                    int chEnd = (truncSize * strLen) / textW;
                    int truncW = font.substringWidth(text, 0, chEnd);
                    int diff = truncW - truncSize;
                    if (diff > 0) {
                        // String must be truncated at least by diff pixels
                        int tp = 1;
                        // Grows tp until the last tp characters of the prefix measure at least
                        // diff, then removes exactly those, so the fewest characters are dropped.
                        while (font.substringWidth(text, chEnd - tp, tp) < diff) {
                            tp++;                    
                        }
                        chEnd -= tp;
                    } else if (diff < -2) {
                        // String can include more chars
                        int tp = 0;
                        // Stops before the character whose addition would reach the spare width
                        // -diff, so the longer prefix still fits; a gap of 1 or 2 pixels is left
                        // without trying.
                        while (font.substringWidth(text, chEnd, tp + 1) < -diff) {                        
                            tp++;
                        }
                        chEnd += tp;
                    }
                    // Drops one trailing space so the ellipsis joins the last word directly.
                    if (chEnd > 0 && text.charAt(chEnd - 1) == ' ') {
                        chEnd--;
                    }
                    if (Settings.getLanguage().rightToLeft) {
                        return "..." + text.substring(0, chEnd);    
                    }                    
                    return text.substring(0, chEnd) + "...";
                }
            }
            return text;
        } catch (StringIndexOutOfBoundsException e) {
            return text;
        }        
    }

    /**
     * Draws text in a corner-image box centred on x with its bottom edge at y, optionally with a
     * vehicle marker before the text, and returns the box bounds, or null for empty text; the text
     * is truncated so the whole box fits in remWidth.
     */
    public final Rect drawLabelBubble(Graphics g, String text, int x, int y, boolean drawCar, int remWidth) {
        Rect rects = null;
        if (text.length() > 0) {
            boolean showNav = Lightpilot.navigator.isNavigating();

            int tw = 10;
            // The box is at least 22+3 pixels tall; lineHeight 18 gives max(22,19)+3 = 25.
            int th = Math.max(22, lineHeight+1)+3;

            String res = Theme.useNightPalette  ? "/trafficCorner_n.png" : "/trafficCorner.png";
            int ps;
            if (drawCar) {
                // The marker adds 22 pixels to the width and moves the text start from 5 to 27
                // pixels inside the box edge.
                tw = 10+22;
                ps = 5+22;
            } else {
                ps = 5;
            }

            int y0= y - th;
            text = truncateText(text, remWidth-tw);
            tw += getTextWidth(text);
            int x0 = x-tw/2;

            AppUtil.drawCornerBox(g,x0,y0,tw,th,140,142,res);
            if (drawCar) {
                AppUtil.drawVehicleMarker(g,90,x0+1+10+2,y0+2+th/2,10,showNav,true);
            }

            g.setColor(Theme.activePalette[227]);

            // Centres the line vertically: with th 25 and lineHeight 18 the text top sits 3+3 = 6
            // pixels below the box top.
            drawPlainText(g, text, x0+ps,y0+3+(th-lineHeight)/2);

            rects = new Rect(x0, y0, tw, th);
        }
        return rects;
    }

    public void computeMetrics() {
        lineHeight = font.getHeight()+extraSpacing;
        ellipsisWidth = font.stringWidth("...");
    }    
    

    public final void drawTextAligned(Graphics g, String text,
        boolean centered, int x, int y, int index1, int index2) {
        // Anchor 0 is the MIDP default top-left; centred text is anchored at its top centre.
        int anchor = centered ? (Graphics.TOP | Graphics.HCENTER) : 0;
        drawOutlinedText(g, text, anchor, x, y, index1, index2);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        if (text != null) {
            g.setFont(font);
            g.drawString(text, x, y + baseline, Graphics.TOP | Graphics.HCENTER);
        }
    }    

    /**
     * Draws the text eight times, offset by one pixel in each direction, in palette colour index1,
     * then once on top in index2, which gives a one-pixel outline.
     */
    public final void drawOutlinedText(Graphics g, String text,
        int alignment, int x, int y, int index1, int index2) {
        
        if (text != null) {
            g.setColor(Theme.activePalette[index1]);
            y+=baseline;
            g.setFont(font);        
            g.drawString(text, x + 1, y + 1, alignment);
            g.drawString(text, x + 1, y, alignment);
            g.drawString(text, x + 1, y - 1, alignment);
            g.drawString(text, x, y + 1, alignment);    
            g.drawString(text, x, y - 1, alignment);
            g.drawString(text, x - 1, y + 1, alignment);
            g.drawString(text, x - 1, y, alignment);
            g.drawString(text, x - 1, y - 1, alignment); 
            g.setColor(Theme.activePalette[index2]);
            g.drawString(text, x, y, alignment);
        }
    }    

    public final int getPaddedWidth(String text) {
        // Text width plus 8 pixels of padding; null text gives 8.
        return getTextWidth(text) + 8;
    }

    public final void drawPlainText(Graphics g, String text, int x, int y) {
        if (text != null) {
            g.setFont(font);
            g.drawString(text, x, y + baseline, 0);
        }
    }    

    @Override
    public String toString() {
        return "font: " + font.toString() + " heightDiff: " + extraSpacing + " offset: " + baseline;
    }

}
