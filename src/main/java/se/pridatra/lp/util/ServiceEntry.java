/*
 * A service menu entry read from the server stream in a fixed field order, with a check on its
 * numeric type and a mapping from type to icon name.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.Request;

public class ServiceEntry
{
public short type = 0;
public boolean selectable = false;
public String title = null;
public String description = null;
public String url = null;
public String phone = null;
public String group = null;
public String note = null;

/**
 * Fields must be read in this order; url and note carry 2-byte length prefixes and the other
 * strings 1-byte ones.
 */
public ServiceEntry(DataInputStream din, StreamStringCodec codec) throws IOException
{
type = din.readShort();
selectable = din.readBoolean();
title = codec.readByteString(din);
description = codec.readByteString(din);

url = codec.readShortString(din);
phone = codec.readByteString(din);
group = codec.readByteString(din);
note = codec.readShortString(din);

//the type and the flag:
Request.bytesRead += 3;
}

/**Returns true for the service types 1 to 11, except 7, 8 and 10.*/
public boolean isValid()
{
if (type == 8) return false;
if (type == 7) return false;
if (type == 10) return false;
if (type==12) return false;

// Types 7, 8, 10 and 12 are already rejected above, so the range check leaves 1 to 6, 9 and 11.
return type > 0 && type <= 12;
}

/**Returns the name of the icon for this service type.*/
public String getIconName()
{
String key;
switch (type)
{
case 5: key = "saveAsFavourite_40x40"; break;
case 6: key = "tripReport_40x40"; break;
case 10: key = "publicTransport_40x40"; break;
case 11: key = "reportMapError_40x40"; break;
case 12: key = "serviceAdac_40x40"; break;
// Types 1 to 4 and 7 to 9, and any unlisted value, share the generic icon.
default: key = "services_40x40"; break;
}
return key;
}
}
