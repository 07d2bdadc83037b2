package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.com.Request;

/**Used to convert strings from the wire into Java strings, when communicating with the server.*/
public class StreamStringCodec
{
/**
 * Shared by all reads and replaced only with a larger one, so the returned String is built before
 * the next read reuses the buffer.
 */
private byte[] buffer = new byte[100];
public boolean countBytes = false;
public boolean utf8 = false;

public StreamStringCodec(boolean countBytes)
{
this.countBytes = countBytes;
this.utf8 = true;
}

public StreamStringCodec(boolean countBytes, boolean utf8)
{
this.countBytes = countBytes;
this.utf8 = utf8;
}

public static void writeShortString(DataOutputStream dout, String s) throws IOException
{
if (s == null)
	{
	// -1 marks null; lengths above 32767 bytes would wrap negative in the short prefix.
	dout.writeShort((short)-1);
	}
	else
	{
	byte[] buffer = s.getBytes("UTF-8");
	dout.writeShort((short)buffer.length);
	dout.write(buffer);
	}
}

/**Essentially the opposite of readByteString(); at most 127 bytes are written.*/
public static void writeByteString(DataOutputStream dout, String s) throws IOException
{
if (s == null)
	{
	// Written as byte 255, which readByteString turns back into null.
	dout.write((byte)-1);
	}
	else
	{
	byte[] buffer = s.getBytes("UTF-8");
	int len = buffer.length;
	if (len > 127)
		{
		dout.write((byte)127);
		dout.write(buffer, 0, 127);
		}
		else
		{
		dout.write((byte)len);
		dout.write(buffer);
		}
	}
}

/**Returns null or a string with a 2-byte length prefix.*/
public String readShortString(DataInputStream din) throws IOException
{
short len = din.readShort();
String s = "";
if (countBytes) Request.bytesRead += 2;
// Negative lengths other than -1 make readFully throw.
if (len == -1)
	{
	s = null;
	}
	else
	{
	//to save memory, the buffer grows if necessary and is reused for future needs:
	if (len > buffer.length)
		{
		buffer = new byte[len];
		}
	din.readFully(buffer, 0, len);
	if (countBytes) Request.bytesRead += len;
	// The UTF-8 constructor was the default; the other constructor can select ISO-8859-1.
	s = new String(buffer, 0, len, utf8 ? "UTF-8" : "ISO-8859-1");
	}
return s;
}

/**Returns null or a string with a 1-byte length prefix.*/
public String readByteString(DataInputStream din) throws IOException
{
int len = din.read();
String s = "";
if (countBytes) Request.bytesRead += 1;
// 255 means null; lengths 128–254 are read here even though writeByteString never writes them. -1
// at end of stream makes readFully throw.
if (len == 255)
	{
	s = null;
	}
	else
	{
	//to save memory, the buffer grows if necessary and is reused for future needs:
	if (len > buffer.length)
		{
		buffer = new byte[len];
		}
	din.readFully(buffer, 0, len);
	if (countBytes) Request.bytesRead += len;
	s = new String(buffer, 0, len, utf8 ? "UTF-8" : "ISO-8859-1");
	}
return s;
}
}
