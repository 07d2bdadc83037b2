/*
 * Builds one local-search result from a tagless binary stream, so fields must be read in exactly
 * this order. The type argument and flags read along the way decide which optional fields follow.
 * The class then serves the result as a PlaceEntry2, drawing through its sprite and sorting by
 * distance or count. Each fixed-size field read is added to Request.bytesRead.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.ClipState;
import se.pridatra.lp.util.Countable;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.ReviewRating;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.util.Sprite;
import se.pridatra.lp.util.StreamStringCodec;
import se.pridatra.lp.util.Tokenizer;

public class LocalSearchItem extends PlaceEntry2 {
	private String title2 = null;
	private Route context = null;
	private Sprite icon = null;

	public byte displayMode = 0;
	private ReviewRating attachment = null;
	private Vector items = null;
	private String description = null;
	public short rank2 = -1;

	public LocalSearchItem(Route context, DataInputStream in, StreamStringCodec codec, boolean useResultRank, byte type, Sprite[] sprites)
			throws IOException {
		setName(codec.readByteString(in));
		// readByte is signed, so only sprite indexes 0 to 127 can be selected.
		icon = sprites[in.readByte()];
		displayMode = in.readByte();
		boolean h = in.readBoolean();
		// A true flag gives state 0, a false flag gives state 1.
		state = (byte) (h ? 0 : 1);
		label = codec.readShortString(in);
		this.context = context;
		kind = 7;
		// Type 1 carries no title, extras, url, serial or address; type 0 additionally carries a
		// snippet.
		if (type != 1) {
			title2 = codec.readByteString(in);
			extras = codec.readByteString(in);
			url = codec.readByteString(in);
			serial = in.readInt();
			Request.bytesRead += 4;
		}
		if (type == 0) {
			snippet = codec.readShortString(in);
		}
		if (type != 1 && in.readBoolean()) {
			details = new Address(in, codec);
		}
		// In display mode 1 the note in label is expanded and put before any existing snippet,
		// separated by a blank line.
		if (displayMode == 1 && label != null) {
			if (snippet != null) {
				snippet = new StringBuffer().append(formatNote(label))
						.append("\n\n").append(snippet).toString();
			} else {
				snippet = formatNote(label);
			}
		}
		int xs = in.readInt();
		int ys = in.readInt();
		changed = in.readByte() == 1;
		location = new GeoPoint(xs, ys);
		// The rank is present only when the caller asks for it, and is followed by one byte that
		// is read and discarded.
		if (useResultRank) {
			rank2 = in.readShort();
			in.readByte();
			Request.bytesRead += 3;
		}
		if (in.readBoolean()) {
			attachment = new ReviewRating(in);
			Request.bytesRead += 4;
		}
		// The short string is split into tokens and served later by getHiddenWidgets.
		items = Tokenizer.splitTokens(codec.readShortString(in));
		description = codec.readByteString(in);
		Request.bytesRead += 13;
	}

	// Expands a "version#speed#..#pairs" note; falls back to the raw note on any error.
	private String formatNote(String note) {
		try {
			Tokenizer toks = new Tokenizer(note, '#');
			// Only versions 1 and 2 are expanded; any other version returns the note unchanged.
			int version = toks.nextInt();
			if (version != 1 && version != 2)
				return note;
			// A missing speed counts as 0; the third field is read and dropped.
			int newSpeed = toks.nextIntOr(0);
			toks.nextIntOr(500);
			String subNotes = toks.nextToken();

			StringBuffer buff = new StringBuffer();
			// The speed line is written only for a non-zero speed, so without it the text starts
			// with a newline.
			if (newSpeed != 0) {
				buff.append(StringTable.strings[44]);
				buff.append(": ");
				buff.append(AppUtil.formatSpeed(newSpeed, true));
			}

			// Sub-notes are comma-separated pairs; each pair whose second value is not 180 adds a
			// line with the compass direction of its first value. Example: "1#50#500#90,0,270,180"
			// gives a speed line plus a line for 90, while 270,180 is skipped.
			toks = new Tokenizer(subNotes, ',');
			while (toks.hasMoreTokens()) {
				int a = toks.nextInt();
				int b = toks.nextInt();

				if (b != 180) {
					buff.append("\n");
					buff.append(StringTable.strings[43]);
					buff.append(": ");
					buff.append(AppUtil.compassDirection(a));
				}
			}
			return buff.toString();
		} catch (Exception e) {
			return note;
		}
	}

	@Override
	public int score(Object ob, int mode) {
		// Modes 0 and 4 use the base ordering, mode 1 orders by distance and mode 2 by count;
		// other modes treat all items as equal. Example: distances 300 and 120 give 180, placing
		// the nearer item first.
		if (mode == 0 || mode == 4) {
			return super.score(ob, mode);
		} else if (mode == 1) {
			LocalSearchItem b = (LocalSearchItem) ob;
			return getDistance() - b.getDistance();
		} else if (mode == 2) {
			Countable cb = (Countable) ob;
			return count() - cb.count();
		}
		return 0;
	}

	@Override
	public int getIconIndex() {
		// Without an icon the index is 0.
		return icon != null ? icon.getTopOffset() : 0;
	}

	@Override
	public void paint(Graphics g, int x, int y, int align) {
		g.drawImage(icon.image, x, y, align);
	}

	@Override
	public void drawAt(Graphics g, ClipState v) {
		icon.drawWithParent(g, v);
	}

	@Override
	public GeoPoint getBaseLocation() {
		// The base location is that of the route context's parent entry, or null when there is no
		// parent.
		PlaceEntry2 d = context.parent;
		return d != null ? d.location : null;
	}

	@Override
	public void drawOverlay(Graphics g, ClipState v) {
		icon.drawAt(g, v);
	}

	@Override
	public Vector getHiddenWidgets() {
		return items;
	}

	@Override
	public ReviewRating getReviewRating() {
		return attachment;
	}

	@Override
	public String getSubtitle() {
		return description;
	}
}
