/*
 * Holds one row of a TextPanel list: a header, a text line with its font, wrap flag and index, an
 * image, or a TrafficMessage. The row kind is kept in offsetX, and getText turns the content into
 * displayable text.
 */
package se.pridatra.lp.util;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.gui.FontHelper;

public class ListEntry {
    public void dispose() {
        content = null;
        font = null;
    }

    /**
     * Despite its name, this holds the entry type passed to the constructors. isTitle compares it
     * with -100.
     */
    int offsetX;
    /**
     * Stays -1 unless the constructor that takes an index sets it.
     */
    int index;
    boolean wrapped;

    // A kind of -100 marks a header entry
    ListEntry(TextPanel panel, String header) {
        this.panel = panel;
        index = -1;
        highlighted = false;
        offsetX = -100;
        content = header;
    }

    public ListEntry(TextPanel p, Object content, int type) {
        panel = p;
        index = -1;
        highlighted = false;
        this.content = content;
        offsetX = type;
    }

    ListEntry(TextPanel p, String line, FontHelper f, int type, boolean shouldWrap) {
        panel = p;
        index = -1;
        highlighted = false;
        this.content = line;
        font = f;
        offsetX = type;
        wrapped = shouldWrap;
    }

    /**
     * Traffic message rows are always wrapped, and only this constructor sets the highlight from
     * its argument.
     */
    public ListEntry(TextPanel p, TrafficMessage msg, FontHelper f, int type, boolean highlight) {
        panel = p;
        index = -1;
        highlighted = false;
        content = msg;
        font = f;
        offsetX = type;
        wrapped = true;
        highlighted = highlight;
    }


    ListEntry(TextPanel p, String line, FontHelper f, int i, int type, boolean shouldWrap) {
        panel = p;
        index = -1;
        highlighted = false;
        this.content = line;
        font = f;
        index = i;
        offsetX = type;
        wrapped = shouldWrap;
    }

    /**
     * Strings come back as they are, and null content or images give null. Any other content is
     * cast to TrafficMessage. A non-empty description gets a string-table prefix and ": ", and an
     * empty one gives an empty string.
     */
    public String getText() {
        String s;
        if (content == null) s = null;
        else if (content instanceof String) s = (String) content;
        else if (content instanceof Image) s = null;
        else {
            TrafficMessage msg = (TrafficMessage) content;
            s = msg.getDescription();
            if (s.length() > 0)
                s = StringTable.strings[36] + ": " + s;
            else s = "";
        }
        return s;
    }

    FontHelper font;
    Object content;
    boolean highlighted;
    private final TextPanel panel;

    public boolean isTitle() {
        return offsetX == -100;
    }
}
