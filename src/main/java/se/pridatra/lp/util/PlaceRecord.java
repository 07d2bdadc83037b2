/*
 * PlaceRecord holds the text fields and category of one place. It is built either from values
 * supplied by the caller or decoded from a DataInputStream through a StreamStringCodec. The stream
 * constructor reads the fields in a fixed order, so the writer must emit them in exactly that
 * order. toString returns only the name, which may be null.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.Request;

public class PlaceRecord {
  public String name = null;
  public String address = null; 
  public String phone = null;
  public int category = 0;
  public String website = null;
  public String email = null;
  public String opening = null;
  public String note = null;
  public String region = null;
  public String extra = null;
  
  public PlaceRecord(int category,
                     String name,
                     String address,
                     String phone,
                     String website,
                     String email,
                     String opening,
                     String note,
                     String region,
                     String extra) {
    this.category = category;
    this.name = name;
    this.address = address;
    this.phone = phone;
    this.website = website; 
    this.email = email;
    this.opening = opening; 
    this.note = note;
    this.region = region;
    this.extra = extra;
  }
  
  /**
   * Reads the category as one signed byte, the name with readByteString and the other eight
   * strings with readShortString. It then adds one to the shared Request.bytesRead counter, which
   * matches the single byte read directly from the stream.
   */
  public PlaceRecord(DataInputStream stream, StreamStringCodec codec)
                                                      throws IOException {
    this.category = stream.readByte();
    name = codec.readByteString(stream);
    address = codec.readShortString(stream);
    phone = codec.readShortString(stream);
    website = codec.readShortString(stream);
    email = codec.readShortString(stream);
    opening =  codec.readShortString(stream);
    note =  codec.readShortString(stream);
    region = codec.readShortString(stream);
    extra = codec.readShortString(stream);
    Request.bytesRead++;
  }
  
  @Override
  public String toString() {
    return name;
  }
}
