/*
 * A string pair read from and written to the stream as two byte-length strings, key first.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class KeyValuePair
{
public String key;
public String value;

public KeyValuePair(DataInputStream din, StreamStringCodec codec) throws IOException
{
key = codec.readByteString(din);
value = codec.readByteString(din);
}

public KeyValuePair(String key, String value)
{
this.key = key;
this.value = value;
}

public void writeTo(DataOutputStream dout) throws IOException
{
StreamStringCodec.writeByteString(dout, key);
StreamStringCodec.writeByteString(dout, value);
}

@Override
public boolean equals(Object obj)
{
// Equality looks only at value and ignores the key, and hashCode is not overridden.
return obj instanceof KeyValuePair ? ((KeyValuePair)obj).value.equals(value) : false;
}

@Override
public String toString()
{
return key;
}
}
