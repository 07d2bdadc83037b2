package se.pridatra.lp.util;

public class Rect {
    public int x;
    public int width;

    public Rect(int nx, int ny, int nw, int nh) {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        x = nx;
        y = ny;
        width = nw;
        height = nh;
    }

    /**
     * Right and bottom edges are excluded. E.g. Rect(0,0,10,10) contains (9,9) but not (10,10).
     */
    public boolean contains(int nx, int ny) {
        return (nx >= x && nx < x + width && ny >= y && ny < y + height);
    }

    public int y;
    public int height;
}
