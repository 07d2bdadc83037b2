/*
 * Collects static helpers used across the app's screens: string cleanup and uppercase mapping,
 * gradient, bevel and image-cornered box drawing on a MIDP Graphics with colors taken from
 * Theme.activePalette by index, a bitmap digit font, distance, speed, time and date formatting,
 * URL encoding and decoding, and hand-written trigonometry, logarithm and exponent approximations.
 * Image-based drawing goes through loadImage, which fills one shared Hashtable of CachedImage
 * entries keyed by resource path, with tinted copies kept under an "F#" prefix. evictStaleImages
 * drops entries whose timestamp is more than seven seconds old, so the next draw reloads them.
 * Degree trigonometry reads the whole-degree cosTable, and sinDeg is computed by shifting onto
 * cosDeg. SMS sending, dialling and link opening go through the platform and log failures instead
 * of throwing them.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.Screen;

/**
 * Declared abstract and made up only of static members, so it is used through the class name and
 * never instantiated.
 */
public abstract class AppUtil {
    // cosine of each whole degree from 0 to 359
    static final float[] cosTable = {1.0F, 0.99985F, 0.99939F, 0.99863F, 0.99756F, 0.99619F, 0.99452F, 0.99255F, 0.99027F,
            0.98769F, 0.98481F, 0.98163F, 0.97815F, 0.97437F, 0.9703F, 0.96593F, 0.96126F, 0.9563F, 0.95106F, 0.94552F,
            0.93969F, 0.93358F, 0.92718F, 0.9205F, 0.91355F, 0.90631F, 0.89879F, 0.89101F, 0.88295F, 0.87462F, 0.86603F,
            0.85717F, 0.84805F, 0.83867F, 0.82904F, 0.81915F, 0.80902F, 0.79864F, 0.78801F, 0.77715F, 0.76604F,
            0.75471F, 0.74314F, 0.73135F, 0.71934F, 0.70711F, 0.69466F, 0.682F, 0.66913F, 0.65606F, 0.64279F, 0.62932F,
            0.61566F, 0.60182F, 0.58779F, 0.57358F, 0.55919F, 0.54464F, 0.52992F, 0.51504F, 0.5F, 0.48481F, 0.46947F,
            0.45399F, 0.43837F, 0.42262F, 0.40674F, 0.39073F, 0.37461F, 0.35837F, 0.34202F, 0.32557F, 0.30902F,
            0.29237F, 0.27564F, 0.25882F, 0.24192F, 0.22495F, 0.20791F, 0.19081F, 0.17365F, 0.15643F, 0.13917F,
            0.12187F, 0.10453F, 0.08716F, 0.06976F, 0.05234F, 0.0349F, 0.01745F, 0.0F, -0.01745F, -0.0349F, -0.05234F,
            -0.06976F, -0.08716F, -0.10453F, -0.12187F, -0.13917F, -0.15643F, -0.17365F, -0.19081F, -0.20791F,
            -0.22495F, -0.24192F, -0.25882F, -0.27564F, -0.29237F, -0.30902F, -0.32557F, -0.34202F, -0.35837F,
            -0.37461F, -0.39073F, -0.40674F, -0.42262F, -0.43837F, -0.45399F, -0.46947F, -0.48481F, -0.5F, -0.51504F,
            -0.52992F, -0.54464F, -0.55919F, -0.57358F, -0.58779F, -0.60182F, -0.61566F, -0.62932F, -0.64279F,
            -0.65606F, -0.66913F, -0.682F, -0.69466F, -0.70711F, -0.71934F, -0.73135F, -0.74314F, -0.75471F, -0.76604F,
            -0.77715F, -0.78801F, -0.79864F, -0.80902F, -0.81915F, -0.82904F, -0.83867F, -0.84805F, -0.85717F,
            -0.86603F, -0.87462F, -0.88295F, -0.89101F, -0.89879F, -0.90631F, -0.91355F, -0.9205F, -0.92718F, -0.93358F,
            -0.93969F, -0.94552F, -0.95106F, -0.9563F, -0.96126F, -0.96593F, -0.9703F, -0.97437F, -0.97815F, -0.98163F,
            -0.98481F, -0.98769F, -0.99027F, -0.99255F, -0.99452F, -0.99619F, -0.99756F, -0.99863F, -0.99939F,
            -0.99985F, -1.0F, -0.99985F, -0.99939F, -0.99863F, -0.99756F, -0.99619F, -0.99452F, -0.99255F, -0.99027F,
            -0.98769F, -0.98481F, -0.98163F, -0.97815F, -0.97437F, -0.9703F, -0.96593F, -0.96126F, -0.9563F, -0.95106F,
            -0.94552F, -0.93969F, -0.93358F, -0.92718F, -0.9205F, -0.91355F, -0.90631F, -0.89879F, -0.89101F, -0.88295F,
            -0.87462F, -0.86603F, -0.85717F, -0.84805F, -0.83867F, -0.82904F, -0.81915F, -0.80902F, -0.79864F,
            -0.78801F, -0.77715F, -0.76604F, -0.75471F, -0.74314F, -0.73135F, -0.71934F, -0.70711F, -0.69466F, -0.682F,
            -0.66913F, -0.65606F, -0.64279F, -0.62932F, -0.61566F, -0.60182F, -0.58779F, -0.57358F, -0.55919F,
            -0.54464F, -0.52992F, -0.51504F, -0.5F, -0.48481F, -0.46947F, -0.45399F, -0.43837F, -0.42262F, -0.40674F,
            -0.39073F, -0.37461F, -0.35837F, -0.34202F, -0.32557F, -0.30902F, -0.29237F, -0.27564F, -0.25882F,
            -0.24192F, -0.22495F, -0.20791F, -0.19081F, -0.17365F, -0.15643F, -0.13917F, -0.12187F, -0.10453F,
            -0.08716F, -0.06976F, -0.05234F, -0.0349F, -0.01745F, -0.0F, 0.01745F, 0.0349F, 0.05234F, 0.06976F,
            0.08716F, 0.10453F, 0.12187F, 0.13917F, 0.15643F, 0.17365F, 0.19081F, 0.20791F, 0.22495F, 0.24192F,
            0.25882F, 0.27564F, 0.29237F, 0.30902F, 0.32557F, 0.34202F, 0.35837F, 0.37461F, 0.39073F, 0.40674F,
            0.42262F, 0.43837F, 0.45399F, 0.46947F, 0.48481F, 0.5F, 0.51504F, 0.52992F, 0.54464F, 0.55919F, 0.57358F,
            0.58779F, 0.60182F, 0.61566F, 0.62932F, 0.64279F, 0.65606F, 0.66913F, 0.682F, 0.69466F, 0.70711F, 0.71934F,
            0.73135F, 0.74314F, 0.75471F, 0.76604F, 0.77715F, 0.78801F, 0.79864F, 0.80902F, 0.81915F, 0.82904F,
            0.83867F, 0.84805F, 0.85717F, 0.86603F, 0.87462F, 0.88295F, 0.89101F, 0.89879F, 0.90631F, 0.91355F, 0.9205F,
            0.92718F, 0.93358F, 0.93969F, 0.94552F, 0.95106F, 0.9563F, 0.96126F, 0.96593F, 0.9703F, 0.97437F, 0.97815F,
            0.98163F, 0.98481F, 0.98769F, 0.99027F, 0.99255F, 0.99452F, 0.99619F, 0.99756F, 0.99863F, 0.99939F,
            0.99985F};
    /**
     * Milliseconds that getTimeOffset hands to formatClockOffset, which adds them to the device
     * clock before formatting.
     */
    private static long timeOffset = 0L;
    private static boolean enabled = false;
    private static long lastFixTime = 0L;
    /**
     * Digit-font strip images, indexed by fontId. drawImageText picks this array or the night
     * array by Theme.useNightPalette, while getImageHeight measures from this day array only.
     */
    private static final String[] textImagePaths = {"/largeTextImage.png",
            "/smallTextImage.png",
            "/tinyTextImage.png",
            "/largeSpeedTextImage.png",
            "/smallSpeedTextImage.png"};
    /**
     * Night variants in the same fontId order; the two speed-font entries name the same files as
     * the day array.
     */
    private static final String[] nightTextImagePaths =
            {"/largeTextImage_n.png",
                    "/smallTextImage_n.png",
                    "/tinyTextImage_n.png",
                    "/largeSpeedTextImage.png",
                    "/smallSpeedTextImage.png"};
    private static int[] pixelWidths = null;
    private static int[] pixelHeights = null;
    /**
     * Maps a resource path, or "F#" plus a path for tinted copies, to a CachedImage. Loading and
     * tint creation lock on this table so that two threads do not both build and store the same
     * entry.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Holds an image only while loadImage or getTintedImage builds one, and is set back to null
     * straight after.
     */
    private static Image tempImage = null;
    /**
     * Box width for drawGuidanceBanner; zero means it has not been measured yet, and the first
     * banner draw computes and keeps it.
     */
    private static int trafficWidth = 0;

    /**
     * Copies every character except space, hyphen, line feed, vertical tab (char 11) and carriage
     * return; "070-12 34" becomes "0701234". A null argument throws at s.length().
     */
    public static String stripSeparators(String s) {
        int i = s.length();
        StringBuffer stringbuffer = new StringBuffer(i);
        for (int j = 0; j < i; j++) {
            char c = s.charAt(j);
            if (c != ' ' && c != '-' && c != '\n' && c != 11 && c != '\r') {
                stringbuffer.append(c);
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Uses the same filter as stripSeparators and gives the same result for any input.
     */
    public static String stripPhoneSeparators(String s) {
        int i = s.length();
        StringBuffer stringbuffer = new StringBuffer(i);
        for (int j = 0; j < i; j++) {
            char c = s.charAt(j);
            if (c != ' ' && c != '-' && c != '\n' && c != 11 && c != '\r') {
                stringbuffer.append(c);
            }
        }

        return stringbuffer.toString();
    }

    /**
     * ASCII uses Character.toUpperCase. Cyrillic 1072 to 1103 moves down 32 and 1104 to 1119 moves
     * down 80. Greek 945 to 969 moves down 32, except final sigma 962, and the accented Greek
     * vowels are mapped one by one. Lowercase letters from 261 to 382 move down 1.
     */
    public static String toUpperCaseLocale(String s) {
        char[] c = s.toCharArray();
        int n = 0;
        for (int i = 0; i < c.length; i++) {
            // The checks run in order, so ASCII is handled before any range test and the final
            // else catches every code the listed ranges and single values leave out.
            if (c[i] < 128)
                c[i] = Character.toUpperCase(c[i]);
            else if (c[i] >= 1072 && c[i] <= 1103)
                c[i] -= 32;
            else if (c[i] >= 1104 && c[i] <= 1119)
                c[i] -= 80;
            else if (c[i] >= 945 && c[i] <= 969 && c[i] != 962)
                c[i] -= 32;
            else if (c[i] >= 261 && c[i] <= 382 && c[i] != 312 && c[i] != 376 &&
                    ((c[i] <= 311 || (c[i] >= 330 && c[i] <= 375)) == (c[i] % 2 == 1)))
                c[i] = (char)(c[i] - 1);
            else if (c[i] == 940)
                c[i] = 902;
            else if (c[i] == 941)
                c[i] = 904;
            else if (c[i] == 942)
                c[i] = 905;
            else if (c[i] == 943)
                c[i] = 906;
            else if (c[i] == 972)
                c[i] = 908;
            else if (c[i] == 973)
                c[i] = 910;
            else if (c[i] == 974)
                c[i] = 911;
            else if (c[i] == 962) {
                c[i] = 931;
                // n records that a final sigma was mapped, which switches on the pass below.
                n = 1;
            }
            else
                c[i] = Character.toUpperCase(c[i]);
        }

        // final sigma became a capital sigma: drop repeated characters
        if (n != 0) {
            String s2 = new String(c);
            String ret = "";
            for (int i = 0; i < s2.length(); i++)
                if (ret.indexOf(s2.charAt(i)) == -1)
                    ret += s2.charAt(i);
            return ret;
        }
        return new String(c);
    }

    /**
     * s must hold at least one character, since charAt(0) throws on an empty string; only the
     * first character changes.
     */
    public static String capitalize(String s) {
        return "" + Character.toUpperCase(s.charAt(0)) +
                s.substring(1);
    }

    /**
     * Two nulls count as equal; otherwise the first argument's equals decides, so a null first
     * argument with a non-null second gives false.
     */
    public static final boolean objectsEqual(Object o, Object o1) {
        return o == null ? o1 == null : o.equals(o1);
    }

    /**
     * Same rule as objectsEqual.
     */
    public static final boolean valuesEqual(Object o, Object o1) {
        return o == null ? o1 == null : o.equals(o1);
    }

    /**
     * Paints one horizontal line per row, moving each 8-bit channel from clr1 on the first row to
     * clr2 on the last. With h of 3 and red going from 0 to 200, rows get red 0, 100 and 200.
     */
    public static void fillVerticalGradient(Graphics g, int x, int y, int w, int h,
                                            int clr1, int clr2) {
        // w becomes the right x coordinate; drawLine includes both ends, so each row covers w + 1
        // pixels.
        w += x;
        // h becomes the last row index so that i / h reaches exactly 1 on the final row; an h of 1
        // leaves a zero divisor.
        h--;
        int r = (clr1 & 0xff0000) >> 16;
        int gr = (clr1 & 65280) >> 8;
        int b = clr1 & 255;
        int dr = ((clr2 & 0xff0000) >> 16) - r;
        int dg = ((clr2 & 65280) >> 8) - gr;
        int db = (clr2 & 255) - b;
        for (int i = 0; i < h + 1; i++) {
            // Addition binds tighter than the shift, so each channel is interpolated first and
            // then moved into place.
            g.setColor(r + dr * i / h << 16 | gr + dg * i / h << 8 |
                    b + db * i / h);
            g.drawLine(x, y + i, w, y + i);
        }

    }

    /**
     * topcolor and bottomcolor are palette indices, not RGB values; they are looked up before the
     * gradient is drawn.
     */
    public static void drawPaletteBox(Graphics g, int x, int y, int w, int h, int topcolor, int bottomcolor) {
        fillVerticalGradient(g, x, y, w, h, Theme.activePalette[topcolor], Theme.activePalette[bottomcolor]);
    }

    // horizontal gradient that spreads symmetrically from the middle column
    public static void drawShadedDisc(Graphics g, int x, int y, int w, int h, int clr1, int clr2) {
        int bottom = h + y;
        int half = (w + 1) / 2;
        int steps = half - 1;
        int cx = x + half - 1;
        int r = (clr1 & 0xff0000) >> 16;
        int gr = (clr1 & 65280) >> 8;
        int b = clr1 & 255;
        int dr = ((clr2 & 0xff0000) >> 16) - r;
        int dg = ((clr2 & 65280) >> 8) - gr;
        int db = (clr2 & 255) - b;
        for (int i = 0; i < half; i++) {
            // factor runs from 1000 at the middle column, cos 0, down to 0 at the outer columns,
            // cos 90, so the middle gets clr2 and the edges clr1. For w of 5, half is 3 and steps
            // is 2: column x+2 gets factor 1000, x+1 and x+3 get 707, x and x+4 get 0. A w below 3
            // makes steps zero and the division throws.
            int factor = (int)(1000.0F * cosTable[i * 90 / steps]);
            int red = dr * factor / 1000 + r;
            int green = dg * factor / 1000 + gr;
            // Blue uses the same scaled offset as red and green, written inline.
            g.setColor(factor * db / 1000 + b | (red << 16 | green << 8));
            g.drawLine(cx + i, y, cx + i, bottom);
            // Column zero is the middle itself, so its mirror is skipped to avoid drawing it
            // twice.
            if (i > 0)
                g.drawLine(cx - i, y, cx - i, bottom);
        }
    }

    // shaded top and left edges, then the inside filled with the inner color
    public static void drawShadedFrame(Graphics g, int x, int y, int w, int h, int depth, int outercolor,
                                         int innercolor) {
        int clr1 = Theme.activePalette[outercolor];
        int clr2 = Theme.activePalette[innercolor];
        // right and bottom are inclusive pixel coordinates of the box's last column and row.
        int right = x + w - 1;
        int bottom = y + h - 1;
        // Ring i blends from the outer color at i = 0 to the inner color at i = depth - 1, so
        // depth must be at least 2 or the division by steps throws.
        int steps = depth - 1;
        int r = (clr1 & 0xff0000) >> 16;
        int gr = (clr1 & 65280) >> 8;
        int b = clr1 & 255;
        int dr = ((clr2 & 0xff0000) >> 16) - r;
        int dg = ((clr2 & 65280) >> 8) - gr;
        int db = (clr2 & 255) - b;
        for (int i = 0; i < depth; i++) {
            g.setColor(r + dr * i / steps << 16 | gr + dg * i / steps << 8 |
                    b + db * i / steps);
            g.drawLine(x + i, y + i, right, y + i);
            g.drawLine(x + i, y + i, x + i, bottom);
        }
        g.setColor(clr2);
        // The fill starts inside the shaded rings and reaches x + w - 1 and y + h - 1, covering
        // the right and bottom edges that the loop leaves unshaded.
        g.fillRect(x + depth, y + depth, w - depth, h - depth);
    }

    public static final void drawIcon(Graphics g, int x, int y, String s, int anchor) {
        // For s of "home" this loads "/home.png" through the image cache.
        g.drawImage(loadImage("/" + s + ".png"), x, y, anchor);
    }

    /**
     * The selected state swaps the file to a "_selected.png" variant, so both files must exist as
     * resources.
     */
    public static final void drawSelectableIcon(Graphics g, int x, int y, String s, boolean selected, int anchor) {
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(s);
        if (selected)
            path.append("_selected.png");
        else
            path.append(".png");
        g.drawImage(loadImage(path.toString()), x, y, anchor);
    }

    /**
     * Repeats the image every tileWidth pixels until the offset reaches width; with width 50 and
     * 20-pixel tiles it draws at 0, 20 and 40, so the last copy reaches 60 and can overhang by up
     * to tileWidth - 1.
     */
    public static void drawTiledImage(Graphics g, String path, int x, int y, int width, int anchor) {
        Image image = loadImage(path);
        int tileWidth = image.getWidth();
        for (int i = 0; i < width; i += tileWidth)
            g.drawImage(image, x + i, y, anchor);
    }

    /**
     * Picks column number index from an image holding equal-width tiles side by side after offset
     * pixels; index 2 with 16-pixel tiles and offset 0 copies from x 32.
     */
    public static final void drawImageTile(Graphics g, Image image, int index, int tileWidth, int offset,
                                           int x, int y, int anchor) {
        drawImageRegion(g, image, offset + index * tileWidth, 0, tileWidth, image.getHeight(), x, y, anchor);
    }

    public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int w, int h,
                                             int x, int y, int anchor) {
        // Transform 0 is the MIDP no-transform value, so the region is copied as it is.
        g.drawRegion(image, srcX, srcY, w, h, 0, x, y, anchor);
    }

    public static Image cropImage(Image image, int x, int y, int w, int h, int transform) {
        // the transform argument is not applied
        return Image.createImage(image, x, y, w, h, 0);
    }

    // top third blends frame into top color, the rest top into bottom color
    public static void drawTwoToneBox(Graphics g, int x, int y, int w, int h, int frame, int top, int bottom) {
        // h2 is the split row; for h of 30 the first gradient covers 10 rows and the second 20.
        int h2 = h / 3;
        // A palette entry of -1 for the top color turns the two-part fill into a single gradient
        // from the frame color to the bottom color.
        if (Theme.activePalette[top] != -1) {
            drawPaletteBox(g, x, y, w, h2, frame, top);
            drawPaletteBox(g, x, y + h2, w, h - h2, top, bottom);
        } else {
            drawPaletteBox(g, x, y, w, h, frame, bottom);
        }
    }

    public static boolean sendToServer(String message, String address,
                                       int port) {
        Lightpilot.logMessage("send: " + message + " to " + address +
                (port > 0 ? ":" + port : ""));
        return sendSms((port > 0 ? address + ":" + port : address),
                message);
    }

    /**
     * Values 1 to 7 map to consecutive string-table entries 296 to 302; 0 and any other value give
     * entry 303.
     */
    public static String getLabelForIndex(int i) {
        switch (i) {
            case 1: // '\001'
                return StringTable.strings[296];

            case 2: // '\002'
                return StringTable.strings[297];

            case 3: // '\003'
                return StringTable.strings[298];

            case 4: // '\004'
                return StringTable.strings[299];

            case 5: // '\005'
                return StringTable.strings[300];

            case 6: // '\006'
                return StringTable.strings[301];

            case 7: // '\007'
                return StringTable.strings[302];

            case 0: // '\0'
                return StringTable.strings[303];
        }
        return StringTable.strings[303];
    }

    public static void drawTexturedBox(Graphics g, int x, int y, int w, int h, int h2, int size,
                                       int fgcolor, int topcolor, int bgcolor, String texture) {
        Image t = loadImage(texture);
        // The texture is a 2 by 2 grid of square corner tiles, each half the image height:
        // top-left at (0,0), top-right at (tsize,0), bottom-left at (0,tsize) and bottom-right at
        // (tsize,tsize). A 16-pixel-high texture gives 8-pixel corners.
        int tsize = t.getHeight() / 2;
        int tsize2 = tsize * 2;
        // Despite its name, tsize4 is twice the border thickness, the width the left and right
        // borders take from the middle fill.
        int tsize4 = size * 2;
        drawImageRegion(g, t, 0, 0, tsize, tsize, x, y, 0);
        drawImageRegion(g, t, tsize, 0, tsize, tsize, x + w - tsize, y, 0);
        drawImageRegion(g, t, 0, tsize, tsize, tsize, x, y + h - tsize, 0);
        drawImageRegion(g, t, tsize, tsize, tsize, tsize, x + w - tsize, y + h -
                tsize, 0);
        g.setColor(Theme.activePalette[topcolor]);
        // With equal colors the middle is filled in one color; otherwise rows above h2 take
        // topcolor and rows from h2 down take bgcolor.
        if (topcolor == bgcolor) {
            g.fillRect(x + size, y + tsize, w - tsize4, h - tsize2);
            g.fillRect(x + tsize, y + size, w - tsize2, tsize - size);
            g.fillRect(x + tsize, y + h - tsize, w - tsize2, tsize - size);
        } else {
            g.fillRect(x + size, y + tsize, w - tsize4, h2 - tsize);
            g.fillRect(x + tsize, y + size, w - tsize2, tsize - size);
            g.setColor(Theme.activePalette[bgcolor]);
            g.fillRect(x + size, y + h2, w - tsize4, h - h2 - tsize);
            g.fillRect(x + tsize, y + h - tsize, w - tsize2, tsize - size);
        }
        g.setColor(Theme.activePalette[fgcolor]);
        // Draws size lines on each side, stepping inward, so the border is size pixels thick and
        // runs between the corner tiles.
        for (int i = 0; i < size; i++) {
            g.drawLine(x + tsize, y + i, (x + w) - tsize, y + i);
            g.drawLine(x + tsize, (y + h) - 1 - i, (x + w) - tsize,
                    (y + h) - 1 - i);
            g.drawLine(x + i, y + tsize, x + i, (y + h) - tsize);
            g.drawLine((x + w) - 1 - i, y + tsize, (x + w) - 1 - i,
                    (y + h) - tsize);
        }

    }

    /**
     * The selected look grows the box by one pixel on every side and uses a 2-pixel border; either
     * way the fill splits at half the box height, for example 11 of 22 rows when h is 20 and
     * selected.
     */
    public static final void drawButton(Graphics g, boolean selected, int x, int y, int w, int h) {
        if (selected) {
            int h2 = h + 2;
            drawTexturedBox(g, x - 1, y - 1, w + 2, h2, h2 / 2, 2, 33, 29, 30, "/selectedButtonCorner.png");
        } else {
            drawTexturedBox(g, x, y, w, h, h / 2, 1, 28, 24, 25, "/normalButtonCorner.png");
        }
    }

    public static void dialNumber(String s) {
        try {
            int i = s.length();
            StringBuffer stringbuffer = new StringBuffer(i);
            for (int j = 0; j < i; j++) {
                char c = s.charAt(j);
                // Keeps digits, plus a '+' only while nothing has been kept yet; "+12 (3) 45-6"
                // becomes "+123456" and a '+' in the middle is dropped.
                if (Character.isDigit(c) ||
                        stringbuffer.length() == 0 && c == '+')
                    stringbuffer.append(c);
            }

            s = "tel:" + stringbuffer.toString();
            // Any failure, including a null argument, is caught below and logged rather than
            // thrown to the caller.
            Lightpilot.instance.platformRequest(s);
        } catch (Throwable throwable) {
            Lightpilot.logError("Call", throwable);
        }
    }

    /**
     * Fills with c2 and outlines with c1 on columns x to x + w and rows y to y + h, so the box
     * spans w + 1 by h + 1 pixels. c3 adds a one-pixel shadow outside the right and bottom edges
     * unless c3 or its palette entry is -1.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int c3) {
        g.setColor(Theme.activePalette[c2]);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setColor(Theme.activePalette[c1]);
        g.drawLine(x, y + 1, x, (y + h) - 1);
        g.drawLine(x + 1, y, (x + w) - 1, y);
        g.drawLine(x + w, y + 1, x + w, (y + h) - 1);
        g.drawLine(x + 1, y + h, (x + w) - 1, y + h);
        // The outline lines stop one pixel short of each corner; these four single-pixel dots sit
        // just inside those gaps.
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + 1, (y + h) - 1, x + 1, (y + h) - 1);
        g.drawLine((x + w) - 1, y + 1, (x + w) - 1, y + 1);
        g.drawLine((x + w) - 1, (y + h) - 1, (x + w) - 1, (y + h) - 1);
        if (c3 != -1 && Theme.activePalette[c3] != -1) {
            g.setColor(Theme.activePalette[c3]);
            g.drawLine(x + w + 1, y + 2, x + w + 1, y + h);
            g.drawLine(x + 2, y + h + 1, x + w, y + h + 1);
            g.drawLine(x + w, y + h, x + w, y + h);
        }
    }

    /**
     * Draws a vertical scroll track with a thumb of size + 1 rows. bgcolor is an RGB value while
     * the other colors are palette indices.
     */
    public static final void drawFramedPanel(Graphics g, int top, int height, int x, int position, int size,
                                             int bgcolor, int topcolor, int bottomcolor, int linecolor) {
        int thumbHeight = size + 1;
        // Clamps the thumb so it ends inside the track: with top 10, height 100, position 95 and
        // size 9, thumbHeight is 10, offset becomes 90 and thumbY is 100.
        int offset = Math.min(position, height - thumbHeight);
        int barWidth = Screen.scrollbarWidth;
        int thumbY = top + offset;
        int thumbEnd = thumbY + thumbHeight;
        int lineX = (barWidth - 1) / 2 + x;
        g.setColor(bgcolor);
        g.fillRect(x - 1, top - 1, barWidth + 2, height + 2);
        g.setColor(Theme.activePalette[linecolor]);
        // A three-pixel gap is kept between the track line and the thumb; in the example above the
        // upper line runs from 10 to 97.
        if (thumbY - 3 >= top)
            g.drawLine(lineX, top, lineX, thumbY - 3);
        // In the same example thumbEnd is 110 and the track ends at 110, so no lower line is
        // drawn.
        if (top + height >= thumbEnd + 3) {
            thumbEnd += 3;
            g.drawLine(lineX, thumbEnd, lineX, top + height);
        }
        fillHorizontalGradient(g, x, thumbY, barWidth, thumbHeight, topcolor, bottomcolor);
    }

    /**
     * Works like drawTexturedBox without left corners or a left border: the fills start at x and
     * only the top, bottom and right border lines are drawn, so the box joins whatever lies to its
     * left.
     */
    public static void drawImageFramedBox(Graphics g, int x, int y, int w, int h, int h2, int size, int fgcolor,
                                          int topcolor, int bgcolor, String frame) {
        Image frameimage = loadImage(frame);
        int tsize = frameimage.getHeight() / 2;
        drawImageRegion(g, frameimage, tsize, 0, tsize, tsize,
                (x + w) - tsize, y, 0);
        drawImageRegion(g, frameimage, tsize, tsize, tsize, tsize,
                (x + w) - tsize, (y + h) - tsize, 0);
        g.setColor(Theme.activePalette[topcolor]);
        if (topcolor == bgcolor) {
            g.fillRect(x, y + tsize, w - size, h - tsize * 2);
            g.fillRect(x, y + size, w - tsize, tsize - size);
            g.fillRect(x, (y + h) - tsize, w - tsize, tsize - size);
        } else {
            g.fillRect(x, y + tsize, w - size, h2 - tsize);
            g.fillRect(x, y + size, w - tsize, tsize - size);
            g.setColor(Theme.activePalette[bgcolor]);
            g.fillRect(x, y + h2, w - size, h - h2 - tsize);
            g.fillRect(x, (y + h) - tsize, w - tsize, tsize - size);
        }
        g.setColor(Theme.activePalette[fgcolor]);
        for (int i = 0; i < size; i++) {
            g.drawLine(x, y + i, (x + w) - tsize, y + i);
            g.drawLine(x, (y + h) - 1 - i, (x + w) - tsize,
                    (y + h) - 1 - i);
            g.drawLine((x + w) - 1 - i, y + tsize, (x + w) - 1 - i,
                    (y + h) - tsize);
        }

    }

    public static void drawCornerFrame(Graphics g, int x, int y, int w, int h, int size,
                                       int fgcolor, int fillcolor, String frame) {
        // Passing fillcolor as both top and background makes the split row irrelevant and the
        // inside a single color.
        drawTexturedBox(g, x, y, w, h, h / 2, size, fgcolor, fillcolor, fillcolor, frame);
    }

    // box with rounded top corners and an open bottom edge
    public static void drawCornerBox(Graphics g, int x, int y, int w, int h, int fgcolor, int bgcolor,
                                  String frame) {
        Image frameimage = loadImage(frame);
        int tsize = frameimage.getHeight() / 2;
        drawImageRegion(g, frameimage, 0, 0, tsize, tsize, x, y, 0);
        drawImageRegion(g, frameimage, tsize, 0, tsize, tsize, (x + w) - tsize, y, 0);
        g.setColor(Theme.activePalette[bgcolor]);
        // The fill runs to row y + h inclusive, the same row the side lines end on, so the bottom
        // stays open with no border line.
        g.fillRect(x + 1, y + tsize, w - 2, h - tsize + 1);
        g.fillRect(x + tsize, y + 1, w - tsize * 2, tsize - 1);
        g.setColor(Theme.activePalette[fgcolor]);
        g.drawLine(x + tsize, y, (x + w) - tsize, y);
        g.drawLine(x, y + tsize, x, y + h);
        g.drawLine((x + w) - 1, y + tsize, (x + w) - 1, y + h);
    }

    /**
     * The text is inset 8 pixels from the left edge, or from the right edge for right-to-left
     * languages, and 4 pixels from the top of a bar that is getTitleBarHeight pixels tall.
     */
    public static void drawTitleBar(Graphics g, String title, int x, int y, int w) {
        g.setColor(Theme.activePalette[5]);
        g.fillRect(x, y, w, getTitleBarHeight());
        g.setColor(Theme.activePalette[4]);
        FontHelper font = Screen.bodyFont;
        if (Settings.getLanguage().rightToLeft)
            font.drawPlainText(g, title, x + w - 8 - font.getTextWidth(title), y + 4);
        else
            font.drawPlainText(g, title, x + 8, y + 4);
    }

    /**
     * Pedestrians and the iconOnly case draw fixed icons. A heading of -1 draws the map car icon,
     * and otherwise an arrow is built from heading in degrees, with 0 pointing right and 90
     * pointing up.
     */
    public static void drawVehicleMarker(Graphics g, int heading, int x, int y, int size, boolean pedestrian,
                                          boolean iconOnly) {
        if (pedestrian) {
            if (iconOnly) {
                // Anchor 3 combines horizontal and vertical centering, so the icon is centered on
                // (x, y).
                drawIcon(g, x, y, "pedestrian2_22x22", 3);
            } else {
                Image image = loadImage(Theme.useNightPalette ? "/pedestrian_n.png" : "/pedestrian.png");
                // Anchor 33 is horizontal center plus bottom, so the figure stands on a baseline
                // an eighth of its height below y.
                g.drawImage(image, x, y + image.getHeight() / 8, 33);
            }
        } else if (heading == -1) {
            drawIcon(g, x, y, "mapCar_22x22", 3);
        } else if (iconOnly) {
            drawIcon(g, x, y, "car2_22x22", 3);
        } else {
            // The tip lies 1.5 sizes ahead and the tail 0.3 behind; the wings lie one size away at
            // heading plus and minus 135. For heading 0 and size 10 the tip is (x+15, y), the tail
            // (x-3, y) and the wings (x-7, y-7) and (x-7, y+7).
            int tipX = x + (int)(size * cosDeg(heading) * 1.5F);
            int tipY = y - (int)(size * sinDeg(heading) * 1.5F);
            int tailX = x - (int)(size * cosDeg(heading) * 0.3F);
            int tailY = y + (int)(size * sinDeg(heading) * 0.3F);
            int rightX = x + (int)(size * cosDeg(heading + 135));
            int rightY = y - (int)(size * sinDeg(heading + 135));
            int leftX = (int)(size * cosDeg(heading - 135)) + x;
            int leftY = y - (int)(size * sinDeg(heading - 135));
            // For heading 90 the left wing is set to the mirror of the right wing about the
            // vertical line through x, so both wings sit on the same row.
            if (heading == 90) {
                leftY = rightY;
                leftX = x - rightX + x;
            }
            // Each half of the arrow gets its own palette color before the outline is drawn over
            // both halves.
            g.setColor(Theme.activePalette[155]);
            g.fillTriangle(tipX, tipY, leftX, leftY, tailX, tailY);
            g.setColor(Theme.activePalette[154]);
            g.fillTriangle(tipX, tipY, rightX, rightY, tailX, tailY);
            g.setColor(Theme.activePalette[156]);
            g.drawLine(tipX, tipY, rightX, rightY);
            g.drawLine(rightX, rightY, tailX, tailY);
            g.drawLine(tailX, tailY, leftX, leftY);
            g.drawLine(leftX, leftY, tipX, tipY);
        }
    }

    public static final void drawCompassNeedle(Graphics g, int cx, int cy, int targetSize,
                                               int direction) {
        // Uses compass-style angles measured from straight up: direction 0 puts the tip at (cx, cy
        // - targetSize) and 90 puts it at (cx - targetSize, cy). The two wings sit 143 degrees
        // either side, and both triangles meet at the center.
        int top_x = cx - (int)(sinDeg(direction) * targetSize);
        int top_y = cy - (int)(cosDeg(direction) * targetSize);
        int left_x = cx - (int)(sinDeg(direction - 143) * targetSize);
        int left_y = cy - (int)(cosDeg(direction - 143) * targetSize);
        int right_x = cx - (int)(sinDeg(direction + 143) * targetSize);
        int right_y = cy - (int)(cosDeg(direction + 143) * targetSize);
        g.setColor(Theme.activePalette[130]);
        g.fillTriangle(top_x, top_y, left_x, left_y, cx, cy);
        g.setColor(Theme.activePalette[131]);
        g.fillTriangle(top_x, top_y, right_x, right_y, cx, cy);
        g.setColor(Theme.activePalette[126]);
        g.drawLine(top_x, top_y, left_x, left_y);
        g.drawLine(left_x, left_y, cx, cy);
        g.drawLine(cx, cy, right_x, right_y);
        g.drawLine(right_x, right_y, top_x, top_y);
    }

    public static void openUrl(String s) {
        try {
            // Errors from the platform request are logged, not rethrown.
            Lightpilot.instance.platformRequest(s);
        } catch (Throwable throwable) {
            Lightpilot.logError("Open " + s, throwable);
        }
    }

    /**
     * Adds one menu entry whose submenu holds two choices, led by a third "auto" choice when
     * r64_auto_mode is set. selectedIndex 4 marks auto, 0 and 1 mark the others, and the parent
     * entry records where the marked choice sits.
     */
    public static void addOptionItems(Vector items, int selectedIndex, boolean r64_auto_mode) {
        Vector subItems = new Vector();
        int selectedPos = 0;
        if (r64_auto_mode) {
            MenuCommand auto = new MenuCommand(StringTable.strings[259], (short)187);
            // When auto is selected selectedPos stays 0, which is auto's position as the first
            // element.
            auto.setSelected(selectedIndex == 4);
            subItems.addElement(auto);
        }
        MenuCommand de = new MenuCommand(StringTable.strings[258], (short)35);
        de.setSelected(selectedIndex == 0);
        subItems.addElement(de);
        // With auto mode on and selectedIndex 1 the list is auto, then the index-0 choice, then
        // the index-1 choice, so selectedPos ends at 2.
        if (selectedIndex == 0)
            selectedPos = subItems.size() - 1;
        MenuCommand us = new MenuCommand(StringTable.strings[257], (short)34);
        us.setSelected(selectedIndex == 1);
        subItems.addElement(us);
        if (selectedIndex == 1)
            selectedPos = subItems.size() - 1;
        items.addElement(new MenuCommand(StringTable.strings[182], (short) -1, "action_28x28",
                null, subItems, selectedPos));
    }

    public static final void noOpCanvas(Canvas canvas) {
    }

    public static final void setCanvasTitle(Canvas canvas, String title) {
        canvas.setTitle(title);
    }

    /**
     * Returns "" for character codes 48 to 57, the ASCII digits '0' to '9', and null for anything
     * else, so callers can test the result against null.
     */
    public static String digitMarker(int i) {
        return i < 48 || i > 57 ? null : "";
    }

    public static void noOp() {
    }

    public static int identity(int i) {
        return i;
    }

    /**
     * True only when every character is a digit, apart from an optional '+' in first place, and
     * the text is longer than three characters counting the '+'. "+123" passes, "123" and "12a4"
     * fail, and "" fails.
     */
    public static boolean isPhoneNumber(String text) {
        boolean isNumber = true;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                isNumber = isNumber && true;
            } else if (c == '+' && i == 0) {
                isNumber = isNumber && true;
            } else {
                isNumber = false;
            }
        }

        if (isNumber && (n > 3))
            return true;
        return false;
    }

    public static int getDefaultIndex() {
        return 0;
    }

    public static int getNoneIndex() {
        return 0;
    }

    /**
     * The connection is closed in the finally block whether sending succeeds or throws, including
     * after the return in the try. Close errors are ignored, and any other failure is logged and
     * reported as false.
     */
    private static boolean sendSms(String address, String s1) {
        MessageConnection msgconnection = null;
        try {
            msgconnection = (MessageConnection)Connector.open("sms://" +
                    address);
            TextMessage textmessage = (TextMessage)msgconnection.newMessage("text");
            textmessage.setPayloadText(s1);
            msgconnection.send(textmessage);
            return true;
        } catch (Throwable throwable) {
            Lightpilot.logError("Could not send SMS", throwable);
        } finally {
            if (msgconnection != null) {
                try {
                    msgconnection.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static final float sinDeg(float degrees) {
        // Uses sin(d) = cos(d - 90). Negative input is shifted by 270 instead, which is the same
        // angle one turn later, keeping the index positive: sinDeg(30) calls cosDeg(-60), which
        // reads entry 300, 0.5.
        return cosDeg(degrees >= 0.0F ? degrees - 90F : 270F + degrees);
    }

    /**
     * Truncates toward zero, so 45.9 reads entry 45, and wraps by one turn at most. Input must
     * therefore lie above -360 and below 720 or the table index goes out of range.
     */
    public static final float cosDeg(float degrees) {
        int intDegrees = (int)degrees;
        if (intDegrees < 0)
            intDegrees += 360;
        else if (intDegrees >= 360)
            intDegrees -= 360;
        return cosTable[intDegrees];
    }

    public static final float cosDegAbs(float degrees) {
        // Cosine is even, so the absolute value gives the same result; there is no wrapping, so
        // the absolute value must stay below 360.
        float abs = degrees < 0.0F ? 0.0F - degrees : degrees;
        return cosTable[(int)abs];
    }

    public static float degToRad(float a) {
        return 3.1415927F * a / 180F;
    }

    public static float radToDeg(float a) {
        return 180F * a / 3.1415927F;
    }

    /**
     * Newton's method for the square root, starting at half the argument. For 16 with three
     * iterations: 8, then 5, then 4.1, then about 4.0012. Zero is returned as is, because the
     * first step would divide by zero.
     */
    public static float sqrtFloat(float arg, int iterations) {
        if (arg != 0.0F) {
            float x = arg / 2.0F;
            for (int i = 0; i < iterations; i++)
                x = (x + arg / x) / 2.0F;

            arg = x;
        }
        return arg;
    }

    public static int roundToInt(float a) {
        // Rounds halves away from zero by adding plus or minus 0.5 and truncating toward zero: 2.5
        // gives 3, -2.5 gives -3 and -2.4 gives -2.
        return (int)((a < 0.0F ? -0.5F : 0.5F) + a);
    }

    /**
     * Draws the line four times offset by one pixel right, down and diagonally, giving a 2 by 2
     * pixel pen.
     */
    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    /**
     * Maps the Unicode Arabic presentation forms listed below, from U+FE81 upward, back to their
     * base letters in U+0622 to U+064A; U+FE8D becomes U+0627. Codes not listed are returned
     * unchanged.
     */
    public static char toBaseArabicLetter(char c) {
        switch (c) {
            case 65153:
                return '\u0622';

            case 65165:
                return '\u0627';

            case 65167:
                return '\u0628';

            case 65171:
                return '\u0629';

            case 65173:
                return '\u062A';

            case 65177:
                return '\u062B';

            case 65181:
                return '\u062C';

            case 65185:
                return '\u062D';

            case 65189:
                return '\u062E';

            case 65193:
                return '\u062F';

            case 65195:
                return '\u0630';

            case 65197:
                return '\u0631';

            case 65199:
                return '\u0632';

            case 65201:
                return '\u0633';

            case 65205:
                return '\u0634';

            case 65209:
                return '\u0635';

            case 65213:
                return '\u0636';

            case 65217:
                return '\u0637';

            case 65221:
                return '\u0638';

            case 65225:
                return '\u0639';

            case 65229:
                return '\u063A';

            case 65233:
                return '\u0641';

            case 65237:
                return '\u0642';

            case 65241:
                return '\u0643';

            case 65245:
                return '\u0644';

            case 65249:
                return '\u0645';

            case 65253:
                return '\u0646';

            case 65257:
                return '\u0647';

            case 65261:
                return '\u0648';

            case 65263:
                return '\u0649';

            case 65265:
                return '\u064A';
        }
        return c;
    }

    private static String percentEncode(String input) {
        StringBuffer output = new StringBuffer();
        try {
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            (new DataOutputStream(array)).writeUTF(input);
            ByteArrayInputStream bais = new ByteArrayInputStream(array.toByteArray());
            // skip the two length bytes written by writeUTF
            int code = bais.read();
            code = bais.read();
            // This third read is the first byte of the encoded text.
            code = bais.read();
            while (code >= 0) {
                // Letters, digits and . - * _ are copied as they are; a space becomes '+'.
                if (code >= 'a' && code <= 'z' || code >= 'A' && code <= 'Z' ||
                        code >= '0' && code <= '9' ||
                        code == '.' ||
                        code == '-' ||
                        code == '*' ||
                        code == '_')
                    output.append((char)code);
                else if (code == 32)
                    output.append('+');
                else if (code != 35)
                    if (code < 128)
                        appendHexEscape(code, output);
                    else if (code < 224) {
                        appendHexEscape(code, output);
                        code = bais.read();
                        appendHexEscape(code, output);
                    } else if (code < 240) {
                        appendHexEscape(code, output);
                        code = bais.read();
                        appendHexEscape(code, output);
                        code = bais.read();
                        appendHexEscape(code, output);
                    }
                code = bais.read();
            }
        } catch (IOException e) {
        }
        return output.toString();
    }

    /**
     * Always emits two lowercase hex digits for values below 256, padding with a zero: 10 becomes
     * "%0a".
     */
    private static void appendHexEscape(int code, StringBuffer sb) {
        sb.append('%');
        if (code < 16)
            sb.append('0');
        sb.append(Integer.toHexString(code));
    }

    public static String urlEncode(String input) {
        return percentEncode(input);
    }

    /**
     * Turns '+' into a space and decodes runs of %XX escapes together as UTF-8, so multi-byte
     * characters split across escapes come back whole: "caf%C3%A9+au" becomes "café au". Null
     * input returns null, and a parse or charset failure is logged and the original input
     * returned.
     */
    public static String urlDecode(String input) {
        if (input != null)
            try {
                int len = input.length();
                StringBuffer sb = new StringBuffer();
                byte bytes[] = null;
                int i = 0;
                while (i < len) {
                    char c = input.charAt(i);
                    if (c == '+') {
                        sb.append(' ');
                        i++;
                        continue;
                    }
                    if (c == '%') {
                        if (bytes == null)
                            bytes = new byte[(len - i) / 3];
                        // collect a run of %XX escapes and decode them together as UTF-8
                        int n = 0;
                        do {
                            // Stops at the first character that is not '%', or when no two
                            // characters follow, as in a trailing "%4".
                            if (i + 2 >= len || c != '%')
                                break;
                            bytes[n++] = (byte)Integer.parseInt(input.substring(i + 1, i + 3),
                                    16);
                            i += 3;
                            // After an escape at the very end, i equals len and c keeps its old
                            // value; the check above then ends the loop.
                            if (i < len)
                                c = input.charAt(i);
                        } while (true);
                        if (n == 0) {
                            // a '%' too close to the end to start an escape is kept as it is
                            sb.append(c);
                            i++;
                            continue;
                        }
                        String decodedString = new String(bytes, 0, n, "UTF-8");
                        sb.append(decodedString);
                    } else {
                        sb.append(c);
                        i++;
                    }
                }

                return sb.toString();
            } catch (Exception e) {
                Lightpilot.logError("Failed to decode", e);
            }
        return input;
    }

    public static String formatDistanceUnit(int meters, boolean nautical) {
        // Passes false for imperialNoSubTen, so metric, imperial and nautical output keep one
        // decimal where it applies.
        return formatDistanceFull(meters, nautical, false);
    }

    public static final String formatDistanceFull(int meters, boolean nautical, boolean imperialNoSubTen) {
        StringBuffer sb = new StringBuffer(20);
        if (nautical) {
            // Dividing by 185 gives the distance in tenths of a nautical mile: 5000 m gives 27 and
            // "2.7 nm". From 1000 tenths on, the decimal is dropped, so 200000 m gives "108 nm".
            int hundredMeters = meters / 185;
            sb.append(hundredMeters / 10);
            if (hundredMeters < 1000) {
                sb.append(".");
                sb.append(hundredMeters % 10);
            }
            sb.append(" nm");
        } else if (imperialNoSubTen) {
            // This case delegates to formatDistance before the unit setting is read here, and
            // formatDistance reads it itself.
            return formatDistance(meters);
        } else if (Settings.useImperialUnits()) {
            // With 1609 m to the mile, more than 10 miles is shown whole. From 1 mile, tenths come
            // from dividing by 161, so 3000 m gives "1.8 mi"; below one mile, 500 m becomes 547
            // yds.
            int miles = meters / 1609;
            if (miles > 10) {
                sb.append(miles);
                sb.append(" mi");
            } else if (miles >= 1) {
                int tenths = meters / 161;
                sb.append(tenths / 10);
                sb.append(".");
                sb.append(tenths - tenths / 10 * 10);
                sb.append(" mi");
            } else {
                sb.append(meters * 1094 / 1000);
                sb.append(" yds");
            }
        } else if (meters > 10000) {
            sb.append(meters / 1000);
            sb.append(" km");
        } else if (meters >= 1000) {
            int number = meters / 1000;
            sb.append(number);
            sb.append(".");
            sb.append((meters - number * 1000) / 100);
            sb.append(" km");
        } else {
            sb.append(meters);
            sb.append(" m");
        }
        return sb.toString();
    }

    /**
     * Rounds to coarser steps as the distance grows. Metric: 437 m gives "400 m", 180 gives "150
     * m", 57 gives "50 m" and 7 gives "0 m". Exactly 1000 m is caught by the hundreds step and
     * gives "1000 m". Imperial follows the same pattern in yards below a mile.
     */
    public static final String formatDistance(int meters) {
        if (Settings.useImperialUnits()) {
            int miles = meters / 1609;
            if (miles > 10)
                return Integer.toString(miles) + " mi";
            if (miles >= 1) {
                int tenths = meters / 161;
                return Integer.toString(tenths / 10) + "." + (tenths - tenths / 10 * 10) + " mi";
            }
            int yards = meters * 1094 / 1000;
            if (yards > 400)
                return Integer.toString(yards / 100) + "00 yds";
            if (yards > 100)
                return Integer.toString(yards / 50 * 50) + " yds";
            if (yards >= 10)
                return Integer.toString(yards / 10) + "0 yds";
            return "0 yds";
        }
        if (meters > 10000)
            return Integer.toString(meters / 1000) + " km";
        if (meters > 1000) {
            int km = meters / 1000;
            return Integer.toString(km) + "." + ((meters - km * 1000) / 100) + " km";
        }
        if (meters > 400)
            return Integer.toString(meters / 100) + "00 m";
        if (meters > 100)
            return Integer.toString(meters / 50 * 50) + " m";
        if (meters >= 10)
            return Integer.toString(meters / 10) + "0 m";
        return "0 m";
    }

    /**
     * Splits the circle into eight 45-degree sectors centered on 0, 45, 90 and so on, each mapped
     * to a string-table entry. 45 gives entry 332, 90 entry 331, 350 entry 337, and -30 is first
     * shifted to 330, giving entry 335. Input must lie from -360 to 359.
     */
    public static final String compassDirection(int degrees) {
        if (degrees < 0)
            degrees += 360;
        if (degrees > 22 && degrees < 67)
            return StringTable.strings[332];
        if (degrees >= 67 && degrees <= 112)
            return StringTable.strings[331];
        if (degrees > 112 && degrees < 157)
            return StringTable.strings[333];
        if (degrees >= 157 && degrees <= 202)
            return StringTable.strings[338];
        if (degrees > 202 && degrees < 247)
            return StringTable.strings[336];
        if (degrees >= 247 && degrees <= 292)
            return StringTable.strings[334];
        if (degrees > 292 && degrees < 337)
            return StringTable.strings[335];
        return StringTable.strings[337];
    }

    public static String formatSpeed(int kmh, boolean unit) {
        if (Settings.useImperialUnits())
            kmh = kmh * 62 / 100;
        // Adding 2 and then flooring to a multiple of 5 rounds to the nearest 5: 47 becomes "45"
        // and 48 becomes "50".
        kmh += 2;
        String value = Integer.toString(5 * (kmh / 5));
        if (unit)
            value += Settings.useImperialUnits() ? " mph" : " km/h";
        return value;
    }

    /**
     * The value is shown divided by ten. With decimal set and a value below 100, 57 gives "5.7";
     * otherwise it is rounded to a whole number, so 57 gives "6" and 123 gives "12". A value of -1
     * gives "-".
     */
    public static String formatSpeedDecimal(int kmh, boolean decimal, boolean unit) {
        String value;
        if (kmh == -1)
            value = "-";
        else {
            if (Settings.useImperialUnits())
                kmh = kmh * 62 / 100;
            if (kmh < 100 && decimal)
                value = kmh / 10 + "." + (kmh - kmh / 10 * 10);
            else {
                kmh += 5;
                value = Integer.toString(kmh / 10);
            }
        }
        if (unit)
            value += Settings.useImperialUnits() ? " mph" : " km/h";
        return value;
    }

    public static final String formatDuration(int seconds, boolean singularHours, int secondsMode) {
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds -= minutes * 60;
        minutes -= hours * 60;
        StringBuffer sb = new StringBuffer(6);
        // Under an hour, with secondsMode non-zero and singularHours false, only minutes and a
        // unit word are shown: 125 s gives "2 " plus string-table entry 20.
        if (hours == 0 && secondsMode != 0 && !singularHours) {
            sb.append(minutes).append(" ").append(StringTable.strings[20]);
        } else {
            sb.append(hours);
            sb.append(minutes < 10 ? ":0" : ":").append(minutes);
            // Seconds are added when secondsMode is 0, or when the time is under a minute and
            // secondsMode is not 1. With secondsMode 0, 3725 s gives "1:02:05"; with secondsMode 2
            // it gives "1:02".
            if (minutes == 0 && hours == 0 || secondsMode == 0) {
                if (secondsMode != 1) {
                    sb.append(seconds < 10 ? ":0" : ":");
                    sb.append(seconds);
                }
            }
        }
        return sb.toString();
    }

    // the current time is read but only the stored offset is returned
    public static long getTimeOffset() {
        Calendar cal = Calendar.getInstance();
        if (cal != null) {
            cal.getTime().getTime();
            return timeOffset;
        }
        return 0L;
    }

    public static final String formatClockOffset(int secondsOffset) {
        Calendar cal = Calendar.getInstance();
        if (cal != null) {
            long time = cal.getTime().getTime();
            long offset = getTimeOffset();
            // The multiplier 1000L makes the product a long, so large second offsets do not
            // overflow int; 600 seconds shows the time ten minutes ahead.
            cal.setTime(new Date(time + offset + secondsOffset * 1000L));
            return formatTime(cal);
        }
        return "";
    }

    public static final String formatTime(Calendar cal) {
        // Calendar fields 12, 10, 11 and 9 are MINUTE, HOUR, HOUR_OF_DAY and AM_PM. Hours are not
        // zero-padded, so 9:05 shows as "9:05".
        int minutes = cal.get(12);
        StringBuffer timeString = new StringBuffer(8);
        int hour;
        if (Settings.isTrackingInfoShown()) {
            hour = cal.get(10);
            // HOUR reads 0 at twelve o'clock; it is turned into 12 only in the PM half.
            if (hour == 0 && cal.get(9) == 1)
                hour = 12;
        } else {
            hour = cal.get(11);
        }
        timeString.append(hour);
        timeString.append(minutes < 10 ? ":0" : ":").append(minutes);
        if (Settings.isTrackingInfoShown())
            timeString.append(cal.get(9) != 0 ? " pm" : " am");
        return timeString.toString();
    }

    public static final String formatDate(Calendar dt, boolean includeTime) {
        // Calendar field 2 is MONTH, which counts from zero, hence the +1; fields 5 and 1 are
        // DAY_OF_MONTH and YEAR, giving the form year-MM-DD.
        int month = dt.get(2) + 1;
        int day = dt.get(5);
        String monthString = "" + (month >= 10 ? "" : "0") + month;
        String dayString = "" + (day >= 10 ? "" : "0") + day;
        String date = dt.get(1) + "-" + monthString + "-" + dayString;
        if (includeTime)
            date = date + " " + formatTime(dt);
        return date;
    }

    public static boolean isGpsRecent() {
        // Reads the tracker's last fix time, not this class's lastFixTime. 0xdbba0 is 900000 ms,
        // so a fix counts as recent for fifteen minutes.
        return Lightpilot.gpsTracker.lastFixTime > System.currentTimeMillis() -
                0xdbba0L;
    }

    public static String getGpsIntervalText() {
        // Settings.deadline is in milliseconds; zero, negatives and Long.MAX_VALUE give null.
        // 90000 gives "1 min", truncated, and 30000 gives "30 sec".
        if (Settings.deadline < 0x7fffffffffffffffL &&
                Settings.deadline > 0L)
            return Settings.deadline >= 60000L ?
                    "GPS position reported to server every: " +
                    "" +
                    Settings.deadline / 60000L + " min" : "GPS position reported to server every: " +
                    "" +
                    Settings.deadline / 1000L + " sec";
        else
            return null;
    }

    public static int getZeroOffset() {
        return 0;
    }

    public static String formatTemplate(int index, String arg1) {
        // Fills the first "%1" in string-table entry index with arg1.
        return formatTemplatePlaceholder(StringTable.strings[index], "%1", arg1);
    }

    public static String formatTemplate(int index, String arg1, String arg2) {
        // "%1" is filled before "%2" is searched for, so a "%2" inside arg1 is itself replaced by
        // arg2.
        String s = formatTemplatePlaceholder(StringTable.strings[index], "%1", arg1);
        return formatTemplatePlaceholder(s, "%2", arg2);
    }

    public static String fillPlaceholder(String s, String arg1) {
        return formatTemplatePlaceholder(s, "%1", arg1);
    }

    public static String fillPlaceholders(String s, String arg1, String arg2) {
        s = formatTemplatePlaceholder(s, "%1", arg1);
        return formatTemplatePlaceholder(s, "%2", arg2);
    }

    /**
     * Replaces only the first occurrence of key and returns s unchanged when key is missing; "Go
     * %1 km" with "5" gives "Go 5 km". A null value is inserted as the text "null" by string
     * concatenation.
     */
    public static String formatTemplatePlaceholder(String s, String key, String value) {
        int index = s.indexOf(key);
        if (index == -1)
            return s;
        return s.substring(0, index) + value +
                s.substring(index + key.length());
    }

    /**
     * Sums glyph widths from the offset table, adds a quarter of the font height per space and a
     * tenth of it between glyphs that do not follow a space. For "12" in font 0 the result is 7 +
     * height/10 + 11. Characters outside the font's set add no width.
     */
    public static int textWidth(String s, int fontId) {
        int widths[] = getGlyphOffsets(fontId);
        int len = s.length();
        int pixelHeight = getImageHeight(fontId);
        int glyphgap = pixelHeight / 10;
        int spacewidth = pixelHeight / 4;
        String others = getSeparatorChars(fontId);
        int w = 0;
        char prev = ' ';
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                w += spacewidth;
            } else {
                int index = others.indexOf(s.charAt(i));
                if (index > -1) {
                    if (prev != ' ')
                        w += glyphgap;
                    w += widths[index + 1] - widths[index];
                }
            }
            // prev is updated even for characters the font lacks, so a glyph after one of them
            // still gets the gap.
            prev = c;
        }

        return w;
    }

    // draws text with the bitmap digit font; glyph positions come from the offset tables
    public static void drawImageText(Graphics g, String s, int x, int y, int fontId, boolean centered) {
        Image image = loadImage((Theme.useNightPalette ? nightTextImagePaths : textImagePaths)[fontId]);
        int height = image.getHeight();
        int widths[] = getGlyphOffsets(fontId);
        int len = s.length();
        String others = getSeparatorChars(fontId);
        // Centering shifts the start left by half the width that textWidth measures for the same
        // string and font.
        int px = centered ? x - textWidth(s, fontId) / 2 : x;
        char prev = ' ';
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                px += height / 4;
            } else {
                int index = others.indexOf(c);
                if (index > -1) {
                    // Same spacing rule as textWidth, so the drawn width matches the measured one
                    // for the same image height.
                    if (prev != ' ')
                        px += height / 10;
                    int start = widths[index];
                    int glyphWidth = widths[index + 1] - start;
                    drawImageRegion(g, image, start, 0, glyphWidth, height, px, y, 0);
                    px += glyphWidth;
                }
            }
            prev = c;
        }
    }

    public static int getImageHeight(int fontId) {
        // Measures the day image of the font, through the cache, whatever palette is active.
        return loadImage(textImagePaths[fontId]).getHeight();
    }

    /**
     * Font 0 uses the small offsets and font 1 the large ones; any id other than 0 to 4 gives
     * null, and callers then fail when reading offsets.
     */
    private static int[] getGlyphOffsets(int fontId) {
        switch (fontId) {
            case 1: // '\001'
                return largeGlyphOffsets;

            case 2: // '\002'
                return tinyGlyphOffsets;

            case 0: // '\0'
                return smallGlyphOffsets;

            case 3: // '\003'
                return speedGlyphOffsets;

            case 4: // '\004'
                return speedSmallGlyphOffsets;
        }
        return null;
    }

    public static void removeCachedImage(String path) {
        // Only the plain entry is dropped; a tinted copy is stored under "F#" plus the path and
        // stays cached.
        imageCache.remove(path);
    }

    /**
     * Checks the cache without locking, then checks again under the lock so a second caller does
     * not load the same image twice. A load failure is logged, returns null and caches nothing, so
     * a later call tries again. A hit found on the second check returns without calling touch.
     */
    public static Image loadImage(String imagePath) {
        CachedImage cachedImage = (CachedImage)imageCache.get(imagePath);
        if (cachedImage == null) {
            synchronized (imageCache) {
                cachedImage = (CachedImage)imageCache.get(imagePath);
                if (cachedImage != null)
                    return cachedImage.image;
                Image image = null;
                try {
                    // Image creation additionally holds Lightpilot.settingsLock, so it cannot
                    // overlap other code that locks on it.
                    synchronized (Lightpilot.settingsLock) {
                        tempImage = Image.createImage(imagePath);
                    }
                    image = tempImage;
                    tempImage = null;
                    imageCache.put(imagePath, new CachedImage(image));
                } catch (Throwable t) {
                    Lightpilot.logError("getImage " + imagePath, t);
                }
                return image;
            }
        }
        cachedImage.touch();
        return cachedImage.image;
    }

    /**
     * Builds a mutable image the size of the source, fills it with tintColor and draws the source
     * over it, so transparent pixels take the tint. Transform 2 is the MIDP horizontal mirror, so
     * the copy is flipped left to right. The source must load, since a null from loadImage throws
     * at getWidth.
     */
    public static Image getTintedImage(String imagePath, int tintColor) {
        String tintedImagePath = "F#" + imagePath;
        CachedImage cachedImage = (CachedImage)imageCache.get(tintedImagePath);
        if (cachedImage == null) {
            synchronized (imageCache) {
                cachedImage = (CachedImage)imageCache.get(tintedImagePath);
                if (cachedImage != null)
                    return cachedImage.image;
                tempImage = loadImage(imagePath);
                int width = tempImage.getWidth();
                int height = tempImage.getHeight();
                Image loadedImage = Image.createImage(width, height);
                Graphics graphics = loadedImage.getGraphics();
                graphics.setColor(tintColor);
                graphics.fillRect(0, 0, width, height);
                graphics.drawRegion(tempImage, 0, 0, width, height, 2, 0, 0, 0);
                tempImage = null;
                imageCache.put(tintedImagePath, new CachedImage(loadedImage));
                return loadedImage;
            }
        }
        cachedImage.touch();
        return cachedImage.image;
    }

    public static void evictStaleImages() {
        synchronized (imageCache) {
            Enumeration keys = imageCache.keys();
            long now = System.currentTimeMillis();
            // Entries whose timestamp is more than 7000 ms old are removed; their image reference
            // is cleared as well as the table entry.
            now -= 7000L;
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                CachedImage cachedImage = (CachedImage)imageCache.get(key);
                if (cachedImage.timestamp < now) {
                    cachedImage.image = null;
                    imageCache.remove(key);
                }
            }

        }
    }

    // draws the guidance box ending at the given bottom edge and returns its top
    public static int drawGuidanceBanner(Graphics g, int speed, int axisPosition, int bottom) {
        Image guidanceImage = loadImage(Theme.useNightPalette ?
                "/guidanceIcons_n.png" :
                "/guidanceIcons.png");
        // The guidance image holds four equal-width tiles side by side; tile 2 is drawn below.
        int h = guidanceImage.getHeight();
        int w = guidanceImage.getWidth() / 4;
        if (trafficWidth == 0) {
            // Width is the wider of the text "188" in font 1 or one tile, plus one pixel and eight
            // more, and is kept for later calls.
            trafficWidth = Math.max(textWidth("188", 1), w) + 1 + 8;
        }
        String speedText = formatSpeedDecimal(speed, false, false);
        int textHeight = getImageHeight(1);
        int iconHeight = Math.max(h, 22);
        int width = trafficWidth;
        // Height is the icon area, at least 22 pixels, plus the text height and 14 pixels of
        // padding and border. With 20-pixel text and a 22-pixel icon area it is 56, so a bottom of
        // 300 puts the top at 244.
        int trafficHeight = iconHeight + textHeight + 12 + 2;
        int y = bottom - trafficHeight;
        // The box ends at axisPosition and extends leftward; only left corners are drawn, so its
        // right side is left open.
        int trafficX = axisPosition - width;
        int xc = (width + 1 + 1) / 2 + trafficX;
        Image trafficCorner = loadImage(Theme.useNightPalette ?
                "/trafficCorner_n.png" :
                "/trafficCorner.png");
        int cornerSize = trafficCorner.getHeight() / 2;
        // The corner image stacks the top-left tile at (0,0) above the bottom-left tile at (0,
        // cornerSize).
        drawImageRegion(g, trafficCorner, 0, 0, cornerSize, cornerSize,
                trafficX, y, 0);
        drawImageRegion(g, trafficCorner, 0, cornerSize, cornerSize,
                cornerSize, trafficX, (y + trafficHeight) - cornerSize, 0);
        g.setColor(Theme.activePalette[142]);
        g.fillRect(trafficX + 1, y + cornerSize,
                cornerSize, trafficHeight - 2 * cornerSize);
        g.fillRect(trafficX + cornerSize, y + 1, width - cornerSize,
                trafficHeight - 2 * 1);
        g.setColor(Theme.activePalette[140]);
        // The loop runs once and draws a one-pixel border along the top, bottom and left edges.
        for (int x = 0; x < 1; x++) {
            g.drawLine(trafficX + cornerSize, y + x, (trafficX + width),
                    y + x);
            g.drawLine(trafficX + cornerSize, ((y + trafficHeight) - 1 - x),
                    (trafficX + width),
                    ((y + trafficHeight) - 1 - x));
            g.drawLine(trafficX + x, y + cornerSize, trafficX + x,
                    (y + trafficHeight) - cornerSize);
        }

        drawImageTile(g, guidanceImage, 2, w, 0, xc - w / 2,
                y + 1 + 4 + (iconHeight - h) / 2, 0);
        // The speed text sits 4 pixels above the bottom border and is centered on xc.
        int textY = (y + trafficHeight) - 1 - textHeight - 4;
        drawImageText(g, speedText, xc, textY, 1, true);
        return y;
    }

    public static void openHelpPage() {
        openHelpPage(null);
    }

    /**
     * A null page opens the general help page.
     */
    public static void openHelpPage(String page) {
        StringBuffer sb = new StringBuffer();
        // mapToIconIndex returns -1 when there is nothing to report, and the con parameter is then
        // left out.
        int conmets = TitledScreen.mapToIconIndex(Lightpilot.currentType());
        sb.append("http://navhelp.example/help.jsp");
        sb.append("?lang=").append(Settings.getLanguageCode());
        // The version parameter is the fixed number 80, an underscore and the URL-encoded
        // Lightpilot.version.
        sb.append("&version=").append(80).append("_").append(urlEncode(Lightpilot.version));
        if (conmets != -1)
            sb.append("&con=").append(conmets);
        if (page != null)
            sb.append("&page=").append(urlEncode(page));
        openUrl(sb.toString());
    }

    /**
     * Opens the page named by the MIDlet-Info-URL property, or the help site's front page.
     */
    public static void openHomePage() {
        String url = Lightpilot.instance.getAppProperty("MIDlet-Info-URL");
        openUrl(url != null ? url : "http://navhelp.example/");
    }

    /**
     * Click feedback for an on-screen button.
     */
    public static void playClick() {
        AlertType.CONFIRMATION.playSound(Lightpilot.instance.display);
    }

    /**
     * Insertion sort: each item moves left past neighbours while score against the one before it
     * is negative, so items that score equal keep their order. limiter is passed through to score
     * unchanged.
     */
    public static void sortArray(Scorer items[], int limiter) {
        int n = items.length;
        for (int i = 1; i < n; i++) {
            Scorer item = items[i];
            int j = i;
            while (j != 0 && item.score(items[j - 1], limiter) < 0) {
                items[j] = items[j - 1];
                j--;
            }
            items[j] = item;
        }

    }

    /**
     * Same insertion sort on a Vector; every element must be a Scorer or the cast throws.
     */
    public static void sortByComparator(Vector items, int limiter) {
        int n = items.size();
        for (int i = 1; i < n; i++) {
            Scorer item = (Scorer)items.elementAt(i);
            int j = i;
            while (j != 0 && item.score(items.elementAt(j - 1), limiter) < 0) {
                items.setElementAt(items.elementAt(j - 1), j);
                j--;
            }
            items.setElementAt(item, j);
        }
    }

    // left-to-right gradient between two palette colors; the first and last columns are one pixel shorter
    private static void fillHorizontalGradient(Graphics g, int x, int y, int w, int h, int topcolor,
                                               int bottomcolor) {
        int clr1 = Theme.activePalette[topcolor];
        int clr2 = Theme.activePalette[bottomcolor];
        int y2 = h + y;
        // steps is w - 1, so w must be at least 2; the last column gets the second color exactly.
        int steps = w - 1;
        int r = (clr1 & 0xff0000) >> 16;
        int gr = (clr1 & 65280) >> 8;
        int b = clr1 & 255;
        int dr = ((clr2 & 0xff0000) >> 16) - r;
        int dg = ((clr2 & 65280) >> 8) - gr;
        int db = (clr2 & 255) - b;
        for (int i = 0; i < w; i++) {
            g.setColor(r + dr * i / steps << 16 |
                    gr + dg * i / steps << 8 |
                    b + db * i / steps);
            // The first and last columns skip their end pixels, which gives the bar slightly
            // rounded corners.
            if (i != 0 && i != w - 1)
                g.drawLine(x + i, y, x + i, y2);
            else
                g.drawLine(x + i, y + 1, x + i, y2 - 1);
        }

    }

    /**
     * Returns whole degrees from -180 to 180, with 0 along positive x and 90 along positive y. y +
     * x == y holds when x is zero or too small to change y, giving 90 or -90. For y 1 and x -1,
     * atan gives -45 and the left-half shift makes it 135.
     */
    public static int atan2Deg(float y, float x) {
        int degrees;
        if (y + x == y) {
            if (y >= 0.0F)
                degrees = 90;
            else
                degrees = -90;
        } else {
            float atanRad = (float) arcTan((double) (y / x));
            int atanDeg = (int) radToDeg(atanRad);
            degrees = atanDeg;
            if (x < 0.0F)
                if (degrees <= 0)
                    degrees += 180;
                else
                    degrees -= 180;
        }
        return degrees;
    }

    /**
     * The position of a character in this string is its glyph index in the strip image and the
     * offset tables; the speed fonts hold only digits, '.' and '-'.
     */
    private static String getSeparatorChars(int fontId) {
        switch (fontId) {
            case 3: // '\003'
            case 4: // '\004'
                return "0123456789.-";
        }
        return "0123456789.:kmhiydspa/-n";
    }

    /**
     * Left x of each glyph in the strip image in getSeparatorChars order, plus one final entry for
     * the right edge of the last glyph; '0' spans 0 to 11. Each table has one entry more than its
     * font has characters.
     */
    private static final int smallGlyphOffsets[] =
            {0, 11, 18, 29, 40, 52, 63, 74,
                    85, 96, 107, 110, 113, 123, 138, 148,
                    151, 163, 173, 182, 192, 202, 208, 214, 224
            };
    private static final int largeGlyphOffsets[] =
            {0, 11, 18, 29, 40, 52, 63, 74,
                    85, 96, 107, 110, 113, 120, 130, 137,
                    139, 146, 153, 159, 166, 173, 177, 181, 188
            };
    private static final int tinyGlyphOffsets[] =
            {0, 8, 13, 21, 29, 37, 45, 53,
                    61, 69, 77, 79, 81, 88, 98, 104,
                    106, 113, 119, 125, 131, 137, 141, 144, 150
            };
    private static final int speedSmallGlyphOffsets[] =
            {0, 6, 9, 15, 21, 28, 34, 40,
                    46, 52, 58, 59, 63
            };
    private static final int speedGlyphOffsets[] =
            {0, 22, 34, 56, 78, 101, 123, 146,
                    168, 190, 212, 216, 229
            };

    /**
     * Sums the Taylor series 1 + d + d²/2! + …, stopping after the d⁴⁸/48! term. Negative input is
     * handled through exp(-d) = 1 / exp(d), so the series never alternates in sign. exp(1) gives
     * about 2.71828.
     */
    public static double exp(double d) {
        if (d == 0.0D) {
            return 1.0D;
        }
        boolean negative = d < 0.0D;
        if (negative)
            d = -d;
        double term = d;
        double sum = 1.0D;
        long i = 2L;
        do {
            if (i >= 50L)
                break;
            sum += term;
            term = (term * d) / i;
            i++;
        } while (true);
        if (negative)
            sum = 1.0D / sum;
        return sum;
    }

    /**
     * Newton's method in double precision, starting at d / 2; zero is returned as is to avoid
     * dividing by zero.
     */
    public static double sqrt(double d, int iter) {
        if (d == 0.0D)
            return d;
        double d1 = d / 2D;
        for (int i = 0; i < iter; i++)
            d1 = (d1 + d / d1) / 2D;

        return d1;
    }

    public static double naturalLog(double d) {
        // The negated test also sends NaN to the NaN result, along with zero and negatives. Values
        // above 1 use ln(d) = -ln(1/d), so lnSeries only sees values from 0 to 1.
        if (!(d > 0.0D))
            return Double.NaN;
        if (d == 1.0D)
            return 0.0D;
        if (d > 1.0D)
            return -lnSeries(1.0D / d);
        else
            return lnSeries(d);
    }

    private static double lnSeries(double d) {
        if (!(d > 0.0D))
            return Double.NaN;
        int k = 0;
        // Doubling until d passes 1 and then halving once leaves d in (0.5, 1] with the original
        // value equal to d / 2^k. For 0.25, d ends at 1.0 with k = 2.
        for (; d > 0.0D && d <= 1.0D; k++)
            d *= 2D;

        d /= 2D;
        k--;
        double z = (d - 1.0D) / (d + 1.0D);
        double zSquared = z * z;
        double sum = 0.0D;
        // Sums 2·(z + z³/3 + z⁵/5 + …) with z = (d-1)/(d+1), which gives ln(d); 25 odd terms are
        // used.
        for (long i = 1L; i < 50L; i += 2L) {
            sum += z / i;
            z *= zSquared;
        }

        double result = 2D * sum;
        for (int j = 0; j < k; j++)
            result += -0.6931471805599453D;
        return result;
    }

    public static double arcTan(double d) {
        boolean negative = false;
        if (d < 0.0D) {
            d = -d;
            negative = true;
        }
        boolean inverted = false;
        // For values above 1, atan(d) = π/2 - atan(1/d), undone by the inverted step below.
        if (d > 1.0D) {
            d = 1.0D / d;
            inverted = true;
        }
        int i = 0;
        // Each pass uses atan(d) = π/6 + atan((d√3 - 1)/(d + √3)) until d is at most π/12. For d =
        // 1, two passes give about -0.268; the approximation returns about -0.2618, and adding
        // 2·π/6 yields 0.7854, π/4.
        for (; d > 0.2617993877991494D; d = (d * 1.7320508075688772D - 1.0D) * (1.0D / (d + 1.7320508075688772D)))
            i++;

        double d2 = d * d;
        double result = d * (0.55913709D / (1.4087812D + d2) + 0.60310579D -
                d2 * 0.05160454D);
        for (; i > 0; i--)
            result += 0.5235987755982988D;

        if (inverted)
            result = 1.5707963267948966D - result;
        if (negative)
            result = -result;
        return result;
    }

    public static double arcCos(double x) {
        // Computes π/2 + atan(-x / √(1 - x²)), which is π/2 - asin(x). For 0.5 this is π/2 - π/6 =
        // 1.0472. At x = 1 the square root is 0, the quotient becomes -Infinity and the result
        // comes out 0.
        double exp = x * -x;
        exp = 1.0D + exp;
        exp = sqrt(exp, 24);
        exp = -x / exp;
        exp = arcTan(exp);
        exp = 1.5707963267948966D + exp;
        return exp;
    }

    public static float sinRad(float d) {
        // Brings the angle into [-π, π] by whole turns, then uses sin(π - d) = sin(d) to fold it
        // into [-π/2, π/2], where the series below is accurate. An input of 2 is folded to 1.1416
        // and gives about 0.9093.
        for (; d > 3.1415927F; d -= 6.2831855F)
            ;
        for (; d < -3.1415927F; d += 6.2831855F)
            ;
        if (d > 1.570795F)
            d = 3.1415927F - d;
        else if (d < -1.570795F)
            d = -3.1415927F - d;

        float d2 = d * d;
        float d3 = d * d2;
        float d5 = d3 * d2;
        float d7 = d5 * d2;
        // Taylor series through the d⁹/9! term.
        float result = d - d3 / 6F + d5 / 120F - d7 / 5040F +
                (d2 * d7) / 362880F;
        return result;
    }

    public static float cosRad(float d) {
        // Uses cos(d) = sin(d + π/2).
        return sinRad(1.570795F + d);
    }

    public static float tanRad(float d) {
        // Both parts are approximations, and cosRad nears zero around ±π/2, where the quotient
        // grows without bound.
        return sinRad(d) / cosRad(d);
    }

    public static int getTitleBarHeight() {
        // drawTitleBar fills this many pixels and places the text 4 pixels below the bar's top.
        return Screen.titleFont.lineHeight + 4;
    }

    public static String messageForCode(int code) {
        String message = null;
        // Each code selects a string-table entry and unknown codes fall back to entry 356; 20 and
        // 21 share entry 346.
        switch (code) {
            case 12: // '\f'
                message = StringTable.strings[344];
                break;

            case 13: // '\r'
                message = StringTable.strings[345];
                break;

            case 14: // '\016'
                message = StringTable.strings[341];
                break;

            case 15: // '\017'
                message = StringTable.strings[342];
                break;

            case 11: // '\013'
                message = StringTable.strings[343];
                break;

            case 20: // '\024'
                message = StringTable.strings[346];
                break;

            case 21: // '\025'
                message = StringTable.strings[346];
                break;

            case 22: // '\026'
                message = StringTable.strings[347];
                break;

            case 30: // '\036'
                message = StringTable.strings[375];
                break;

            case 40: // '('
                message = StringTable.strings[379];
                break;

            case 60: // '<'
                message = StringTable.strings[364];
                break;

            case 61: // '='
                message = StringTable.strings[365];
                // This code and 68 join two texts with a blank line between them.
                message += "\n\n" + formatTemplate(366, StringTable.strings[189]);
                break;

            case 62: // '>'
                message = StringTable.strings[371];
                break;

            case 63: // '?'
                message = StringTable.strings[370];
                break;

            case 68: // 'D'
                message = formatTemplate(369, "+27000000000");
                message += "\n\n" + StringTable.strings[367];
                break;

            case 69: // 'E'
                message = StringTable.strings[372];
                break;

            case 71: // 'G'
                message = StringTable.strings[373];
                break;

            case 72: // 'H'
                message = StringTable.strings[374];
                break;

            case 1000:
            case 1001:
                // 1000 and 1001 share one case: 1000 stops after one entry, while 1001 builds up
                // to three paragraphs.
                if (code == 1000) {
                    message = StringTable.strings[362];
                    break;
                }
                message = StringTable.strings[464];
                String paypalMessage = StringTable.strings[359];
                // Entry 359 can be null, and its paragraph is then left out.
                if (paypalMessage != null)
                    message += "\n\n" + paypalMessage;
                message += "\n\n" +
                        StringTable.strings[360];
                break;

            case 1002:
                message = StringTable.strings[363];
                break;
            case 2000:
                // Before returning, the out-of-memory message runs garbage collection and logs the
                // free memory in KiB.
                System.gc();
                Lightpilot.logMessage("Util out of mem: " +
                        Runtime.getRuntime().freeMemory() / 1024L);
                message = StringTable.strings[393];
                break;
            default:
                message = StringTable.strings[356];
                break;
        }
        return message;
    }

    public static boolean isArabic(char c) {
        // Covers the Arabic block U+0600 to U+06FF and Arabic Supplement U+0750 to U+077F; the
        // presentation forms handled by toBaseArabicLetter lie outside both ranges and return
        // false.
        return c >= '\u0600' && c <= '\u06FF' || c >= '\u0750' && c <= '\u077F';
    }


}
