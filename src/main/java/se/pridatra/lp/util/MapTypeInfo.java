/*
 * Reads kind as one unsigned byte, then x and y as ints divided by 100, so 12345 gives 123.45.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class MapTypeInfo {
    public int kind;
    public float x;
    public MapTypeInfo(DataInputStream in) throws IOException {
        kind = in.read();
        x = in.readInt() / 100f;
        y = in.readInt() / 100f;
    }
    public float y;
}
