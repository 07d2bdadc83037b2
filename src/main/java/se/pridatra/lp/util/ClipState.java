/*
 * Stores a point's x and y along with a clip code that the setters build against a maximum and an
 * optional border. Lines can then be tested for visibility by comparing the codes of their two
 * ends.
 */
package se.pridatra.lp.util;

// Represents something with clipped position
// Clip bits: 8 left, 4 right, 2 above, 1 below
public class ClipState {
    public int x;
    public byte flags; //Clipped if != 0
    /**
     * Adds the clip bit rather than setting it, so reset must run before a point is reused with
     * new coordinates.
     */
    public final void setX(int xCoord, int max) {
        x = xCoord;
        if (xCoord < 0) flags += 8;
        else if (xCoord >= max) flags += 4;
    }

    @Override
    public boolean equals(Object o) {
        ClipState st = (ClipState) o;
        return st.y == y && st.x == x;
    }

    public int y;
    /**
     * Widens the visible range by border on both sides. For example, max 100 and border 10 accept
     * x from -10 to 109.
     */
    public final void setX(int xCoord, int max, int border) {
        x = xCoord;
        if (xCoord < -border) flags += 8;
        else if (xCoord >= max + border) flags += 4;
    }
    public final void setY(int yCoord, int max) {
        y = yCoord;
        if (yCoord < 0) flags += 2;
        else if (yCoord >= max) flags++;
    }

    /**
     * Rejects the pair when both ends lie beyond the same side. Flags 8 and 8 give 8 and are
     * rejected. Flags 8 and 4 give 0 and pass if the points differ.
     */
    public final boolean isVisibleWith(ClipState st) {
        return (st.flags & flags) == 0 && (st.y != y || st.x != x);
    }


    public final void setY(int yCoord, int max, int border) {
        y = yCoord;
        if (yCoord < -border) flags += 2;
        else if (yCoord >= max + border) flags++;
    }

    public final boolean isVisible() {
        return flags == 0;
    }

    public final void reset() {
        flags = 0;
    }


}
