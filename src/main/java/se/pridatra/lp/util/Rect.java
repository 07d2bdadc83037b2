/*
 * Holds an integer rectangle whose left and top edges count as inside and whose right and bottom
 * edges do not.
 */
package se.pridatra.lp.util;

public class Rect {
    public int left;
    public int width;

    public Rect(int nx, int ny, int nw, int nh) {
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        left = nx;
        top = ny;
        width = nw;
        height = nh;
    }

    /**
     * With left 0 and width 10, x from 0 to 9 is inside and 10 is outside.
     */
    public boolean contains(int nx, int ny) {
        return (nx >= left && nx < left + width && ny >= top && ny < top + height);
    }

    public int top;
    public int height;
}
