/*
 * A detail row of a PlaceEntry that reads itself from the server stream and, when it has an icon
 * sprite, draws with that sprite instead of the inherited drawing. readFrom must consume fields in
 * exactly the order the stream writes them. The codec counts string bytes, while the fixed-size
 * fields are added to Request.bytesRead here. The parent link lets getParentId report the parent's
 * cooldown value.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.Request;

public class DetailItem extends PlaceEntry2
{
private PlaceEntry parent = null;
private Sprite icon = null;
public boolean expanded = false;
private ReviewRating rating= null;
private Vector children = null;
private String note = null;

/**Creates a blank element.*/
public DetailItem()
{
// Starts with state 0, the same value readFrom sets for a true leading flag.
state = 0;
}

public DetailItem(PlaceEntry parent, DataInputStream din, StreamStringCodec codec, Sprite[] icons)
	throws IOException
{
this.parent = parent;
readFrom(din, codec, icons);
}

public void readFrom(DataInputStream din, StreamStringCodec codec, Sprite[] icons)
	throws IOException
{
// A true flag maps to state 0 and false to 1.
state = din.readBoolean() ? (byte)0 : (byte)1;

label = codec.readShortString(din);
String s = codec.readByteString(din);
// A null string leaves the inherited name, url and extras untouched, while label, snippet and note
// take null as it is.
if (s != null) name = s;

int iconIndex = din.read();
// The icon byte picks a sprite from the parent's table; an index out of range, a missing table or
// end of stream (-1) leaves icon null.
if (icons != null && iconIndex >= 0 && iconIndex < icons.length) icon = icons[iconIndex];

//two strings that are not used:
codec.readByteString(din);
codec.readByteString(din);
s = codec.readByteString(din);
if (s != null) url = s;

// kind keeps only the low byte of the 2-byte value.
kind = (byte)din.readShort();

s = codec.readByteString(din);
if (s != null) extras = s;

snippet = codec.readShortString(din);

boolean hasAdr = din.readBoolean();
if (hasAdr) details = new Address(din, codec);

boolean hasLocation = din.readBoolean();
if (hasLocation)
	{
	int lat = din.readInt();
	int lon = din.readInt();
	location = new GeoPoint(lat, lon);
	// The two 4-byte coordinates.
	Request.bytesRead += 8;
	}

expanded = din.readBoolean();

boolean hasRating = din.readBoolean();
if (hasRating)
	{
	rating = new ReviewRating(din);
	Request.bytesRead += 4;
	}

//read list of ids, if any:
String hideIds = codec.readShortString(din);
// A null id string leaves children null; otherwise it is split on commas, the default separator.
children = Tokenizer.splitTokens(hideIds);

note = codec.readByteString(din);

// Counts the fixed fields: state flag 1, icon index 1, kind 2 and four presence flags of 1 each, 8
// bytes.
Request.bytesRead += 8;
}

@Override
public void paint(Graphics g, int x, int y, int anchor)
{
if (icon != null)
	{
	g.drawImage(icon.image, x, y, anchor);
	}
	else
	{
	super.paint(g, x, y, anchor);
	}
}

@Override
public void drawAt(Graphics g, ClipState clip)
{
if (icon != null)
	{
	icon.drawAt(g, clip);
	}
	else
	{
	super.drawAt(g, clip);
	}
}

@Override
public void drawOverlay(Graphics g, ClipState clip)
{
if (icon != null)
	{
	icon.drawWithParent(g, clip);
	}
	else
	{
	super.drawOverlay(g, clip);
	}
}

@Override
public Vector getHiddenWidgets()
{
return children;
}

@Override
public int getIconIndex()
{
// Without an icon the index is 0; with one it is the sprite's top offset.
return icon != null ? icon.getTopOffset() : 0;
}

@Override
public ReviewRating getReviewRating()
{
return rating;
}

@Override
public String getSubtitle()
{
return note;
}

public int getParentId()
{
// Gives the parent's cooldown, or 0 for a blank item.
return parent == null ? 0 : parent.cooldown;
}

}
