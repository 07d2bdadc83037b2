/*
 * A place result that reads its icon table, options, paging data and DetailItem rows from the
 * server stream, and reports the area those rows cover. readFrom fills fields in stream order and
 * resets the cached bounds. It builds the Sprite table first, because the anchor, the options and
 * every DetailItem index into it. getBounds then merges the details' locations, and hashCode is
 * the millisecond stamp taken at the last read.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.Request;

public class PlaceEntry extends Route
{
public String name = null;
public String label2 = null;
public String description = null;
public String code = null;
public String address = null;
public String phone = null;
public String email = null;
public String website = null;

/**Location on map.*/
public GeoPoint location = null;
public String extra = null;
public String comment = null;

public String subtitle = null;

public TextImageItem[] options = null;

public String info = null;

public boolean expandable = true;

/**Low 16 bits of the time when the entry was read.*/
private int loadedAt = 0;

public int priority = 0;
public int pageNumber = 0;
public int pageCount = 0;

/**
 * The label argument goes into name and the code argument into address, so the code field itself
 * stays null.
 */
public PlaceEntry(String label, String description, String code, int kind, int cooldown)
{
this.name = label;
this.description = description;
this.address = code;
this.kind = kind;
this.cooldown = cooldown;
}

/**
 * Copies e's text fields, location, kind and cooldown; options, subtitle, info, paging and
 * priority are not copied, and reviewId goes into extra.
 */
public PlaceEntry(PlaceEntry e, String reviewId)
{
//copy or default everything else:
name = e.name;
label2 = e.label2;
description = e.description;
code = e.code;
address = e.address;
phone = e.phone;
email = e.email;
website = e.website;
location = e.location;
kind = e.kind;
cooldown = e.cooldown;
comment = e.comment;

//populate custom fields:
extra = reviewId;
}

@Override
public GeoBounds getBounds()
{
// Computed once and kept; a null result, from having no located detail or too many unlocated
// expanded ones, is not cached, so the next call scans again.
if (boundsCache == null)
	{
	GeoBounds bnd = new GeoBounds();
	int len = items.length;
	int points = 0;
	int geolessDetails = 0;
	for (int i=0; i<len; i++)
		{
		// Every item must be a DetailItem, which readFrom ensures.
		DetailItem di = (DetailItem)items[i];
		GeoPoint p = di.location;
		if (p != null)
			{
			bnd.includePoint(p);
			points++;
			}
			else
			{
			//no result if more than half of the details are expanded but have no location:
			if (di.expanded)
				{
				geolessDetails++;
				// With 5 items len / 2 is 2, so the third expanded item without a location makes
				// the result null.
				if (geolessDetails > len / 2) return null;
				}
			}
		}

	if (points > 0) boundsCache = bnd;
	}

return boundsCache;
}

public void readFrom(DataInputStream din, StreamStringCodec codec) throws IOException
{
//used as the hash code:
loadedAt = (int)(System.currentTimeMillis() & 0xFFFF);

boundsCache = null;
// The sprite count is one unsigned byte, and each Sprite constructor receives the table that is
// being filled.
int count = din.read();
Sprite[] icons = new Sprite[count];

for (int i=0; i<count; i++)
	{
	icons[i] = new Sprite(din, icons);
	}

byte index = din.readByte();
// An anchor byte of 255, which is negative as a signed byte, or any index outside the table gives
// no anchor.
anchor = index == (byte)255 || index < 0 || index >= count ? null : icons[index];

comment = codec.readShortString(din);

short cnt = din.readShort();
// The subtitle is present in the stream only when there are options; a count of 0 or less leaves
// subtitle and options as they were.
if (cnt > 0)
	{
	subtitle = codec.readByteString(din);
	options = new TextImageItem[cnt];
	for (int i=0; i<cnt; i++)
		options[i] = new TextImageItem(din, codec, icons);
	}
expandable = din.readBoolean();
// mode becomes 3, and only an expandable entry is then switched to 0 through setMode.
mode = 3;
priority = din.readShort();
pageNumber = din.readShort();
pageCount = din.readShort();
short len = din.readShort();
items = new DetailItem[len];
for (int i=0; i<len; i++)
	{
	items[i] = new DetailItem(this, din, codec, icons);
	}

//read trailer:
info = codec.readShortString(din);

if (expandable) setMode(0);

// Fixed-size fields: count 1, index 1, cnt 2, expandable 1, priority 2, pageNumber 2, pageCount 2, len 2 =
// 13 bytes.
Request.bytesRead += 13;
}

/**Used as an identifier.*/
@Override
public int hashCode()
{
// Gives 0 until readFrom runs; values range from 0 to 65535, so entries read exactly 65536 ms
// apart share a value.
return loadedAt;
}

}
