/*
 * Lays out and paints a label of up to two lines centred on x = 0: an optional framed box text,
 * then the first-line text, and an optional second line. setTexts does all measuring and
 * truncation with the shared body font and stores positions relative to the centre, and paint
 * draws them shifted by dx and dy. setTexts must run before paint, and the width and height it
 * stores tell callers how much room the label takes.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Theme;

public class TruncatedLabel {
    
    /**
     * Outer size set by setTexts; width is one less than the laid-out width, because drawRect
     * covers one pixel more than the width it is given.
     */
    public int height, width;
    private String fullText, mainText, subText, shownText;
    private int labelX, boxX, boxWidth, boxHeight, boxY;
    private int maxWidth;

    public void paint(Graphics g, int dx, int dy) {
        FontHelper fh = Screen.bodyFont;        
        // Nothing is drawn when there is neither a first-line text nor a box text.
        if (shownText == null && mainText == null) return;
        int y2 = dy+height;
        if (mainText != null) {
            boxY = y2-height;
            if (subText != null) {
                // With a second line the box covers only the first line: the height minus one line
                // and 2 pixels.
                boxHeight = height-fh.lineHeight-2;
            } else {
                boxHeight = height;
            }
        }
        
        g.setColor(Theme.activePalette[219]);    
        g.fillRect(labelX+dx, dy, width, height);
        
        //draw box highlight
        if (mainText != null) {
            g.setColor(Theme.activePalette[220]);
            g.fillRect(boxX+dx, boxY, boxWidth, boxHeight);
            g.setColor(Theme.activePalette[217]);
            g.drawRect(boxX+dx, boxY, boxWidth, boxHeight);
            g.setColor(Theme.activePalette[218]);
            fh.drawPlainText(g, mainText, boxX+dx+5, boxY+3);                    
        }
        
        g.setColor(Theme.activePalette[217]);
        g.drawRect(labelX+dx, dy, width, height);
        g.setColor(Theme.activePalette[218]);
        if (shownText != null) {
            // The first-line text starts 5 pixels after the box's right border, or 5 pixels into
            // the label when there is no box.
            int x = mainText != null ? boxX+dx+boxWidth+1+5 : labelX+dx+5;
            fh.drawPlainText(g, shownText, x, dy+3);
        }
        if (subText != null) {
            fh.drawPlainText(g, subText, labelX+dx+5, dy+3+fh.lineHeight);
        }
    }
    
    /**
     * Sets the labels and truncates them if needed.
     * @param labels the full text at index 0 and the boxed text at index 1
     * @param maxWidth available width
     * @param truncStyle 1 truncates the full text with an ellipsis, any other value splits it at '/'
     */
    public void setTexts(String[] labels, int maxWidth, int truncStyle) {
        // 10 pixels are kept back for the 5-pixel padding on each side.
        maxWidth-=10;        
        String newFullText = labels[0];
        String newMainText = labels[1];

        // Strings are compared by reference, so a call with the same instances and the same width
        // keeps the previous layout.
        if (newMainText == mainText && newFullText == fullText && maxWidth == this.maxWidth) return;
        FontHelper fh = Screen.bodyFont;
        fullText = newFullText;
        mainText = newMainText;
        this.maxWidth = maxWidth;
        // Compute text boxes
        int boxWidth = 0;
        if (mainText != null) {
            mainText = fh.truncateText(mainText, maxWidth);
            boxWidth = fh.getTextWidth(mainText);
        }
        // Space left for the first-line text after the box and its 10 pixels of padding.
        int remWidth = this.maxWidth-(boxWidth > 0 ? boxWidth+10 : 0);
        shownText = fullText;
        subText = null;
        // Test if full text fits
        if (shownText != null) {
            if (truncStyle == 1) {
                shownText = fh.truncateText(fullText, remWidth);
            } else {
                int width = fh.getTextWidth(shownText);
                if (width > remWidth) {
                    // Must split
                    int i = shownText.lastIndexOf('/');
                    while (width > remWidth && i != -1) {
                        // Text does not fit
                        shownText = fullText.substring(0, Math.max(0, i-1));
                        subText = fullText.substring(Math.min(fullText.length(), i+2));
                        i = shownText.lastIndexOf('/');
                        width = fh.getTextWidth(shownText);
                    }
                    // No separator is left and the first line is still too wide.
                    if (i == -1 && width > remWidth) {
                        // Special rule: Single street is too long
                        if (mainText == null) {
                            shownText = fh.truncateText(fullText, this.maxWidth);
                            subText = null;
                        } else{
                            // Box text stays alone on the first line, the street goes to the second
                            shownText = null;                            
                            subText = fh.truncateText(fullText, this.maxWidth);
                        }
                    } else if (subText != null) {
                        // Trunc line 2
                        subText = fh.truncateText(subText, this.maxWidth);
                    }    
                }   
            }             
        }        

        // Compute text width        
        int width1 = shownText != null ? fh.getTextWidth(shownText)+10 : 0;
        int width2 = subText != null ? fh.getTextWidth(subText)+10 : 0;
        // The laid-out width is that of the wider line, each padded by 10; a box of 40, a first
        // text of 60 and a second line of 90 give max(40+10+70, 100) = 120.
        int width = boxWidth+(mainText != null ? 10 : 0)+width1;
        width = Math.max(width, width2);        
        
        int xat = (width)/2;
      
        height = subText == null ? fh.lineHeight+3 : fh.lineHeight*2+3;

        // The box stretches to the full width when it stands alone above the second line or when
        // there is no full text; otherwise it spans its text plus padding, and -1 marks that there
        // is no box.
        if (this.fullText != null ) {
            boxX = -xat;
            if (mainText != null && shownText == null && subText != null) {
                this.boxWidth = width-1;
            } else {
                this.boxWidth = boxWidth > 0 ? (boxWidth+10)-1 : -1;
            }
        } else {
            boxX = -xat;
            this.boxWidth = width-1;
        }
        this.labelX = -xat;
        this.width = width-1;
    }
}
