/*
 * Reads a rating, a review count and a variant from a stream, then draws a text label followed by
 * a row of 22-pixel star icons. The stars move to a second row when label and stars don't fit in
 * the width. getHeightFor and draw use the same width test, so the height reserved matches what is
 * drawn.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.gui.Screen;

public class ReviewRating {

  public byte rating;
  public byte reviews;
  public short variant;

  public String label;

  public ReviewRating(DataInputStream dis) throws IOException {
    rating = dis.readByte();
    reviews = dis.readByte();
    variant = dis.readShort();
  }

  private int getContentWidth() {
    return Screen.bodyFont.getTextWidth(getLabelText()) + getStarCount() * 22;
  }

  private int getStarCount() {
    // One star slot per 10 reviews: 50 reviews give 5 stars, and 9 give none.
    return reviews / 10;
  }

  private String getLabelText() {
    // Built once and cached. The variant is appended in parentheses only when it is 0 or more.
    if (label == null) {
      label = StringTable.strings[73] +
          (variant > -1 ? " (" + variant + ")" : "") +
          ": ";
    }
    return label;
  }

  public int getHeightFor(int availableWidth) {
    // Two rows (text line plus a 22-pixel star row) when too narrow; otherwise one row as tall as
    // the taller of text and star.
    return availableWidth < getContentWidth() ? Screen.bodyFont.lineHeight + 22 : Math.max(Screen.bodyFont.lineHeight, 22);
  }

  public void draw(Graphics g, int x, int y, int maxWidth) {
    int height = Math.max(Screen.bodyFont.lineHeight, 22);
    // Aligns the text to the bottom of the row, one pixel lower.
    int textLift = height - Screen.bodyFont.lineHeight + 1;
    int starLift = (height - 22) / 2;

    String labelText = getLabelText();
    int labelWidth = Screen.bodyFont.getTextWidth(labelText);
    if (Settings.getLanguage().rightToLeft)
      Screen.bodyFont.drawPlainText(g, labelText, x - labelWidth, y + textLift);
    else
      Screen.bodyFont.drawPlainText(g, labelText, x, y + textLift);

    int nStars = getStarCount();
    int fullStars = rating / 10;
    // A half star appears when the rating's last digit is 4 or more. Example: rating 35 gives 3
    // full stars, and (35+6)/10 = 4 makes the fourth star half; rating 33 gives 39/10 = 3, so no
    // half star.
    int halfStars = (rating + 6) / 10;

    // Stars go on a line of their own when label and stars don't fit side by side
    if (maxWidth < getContentWidth()) {
      y += starLift + Screen.bodyFont.lineHeight;
      // In right-to-left layout x is the right edge, so the star row is shifted left by its full
      // width.
      x += Settings.getLanguage().rightToLeft ? -nStars * 22 : 0;
    } else {
      y += starLift;
      // Left-to-right stars start after the label; right-to-left they are placed left of both the
      // label and x.
      x += Settings.getLanguage().rightToLeft ? -labelWidth - nStars * 22 : labelWidth;
    }

    for (int i = 0; i < nStars; x += 22, i++) {
      String image = "reviewEmpty_22x22";
      if (i < fullStars) {
        image = "reviewFull_22x22";
      } else if (i < halfStars) {
        image = "reviewHalf_22x22";
      }

      AppUtil.drawIcon(g, x, y, image, 0);
    }
  }
}
