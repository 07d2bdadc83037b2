/*
 * Decodes a packed byte array into map symbols: first a table of shared icon images, then the
 * symbol records, each of which refers to icons by index into that table. parseAll drives the
 * whole read and keeps an array offset in step with the stream, so images can be decoded directly
 * from the source array; the private constructor reads one record.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** A map symbol with texts and icons. */

public class MapSymbol {
  
  public int typeCode = 0;
  public int sortKey = -1;
  public int order = -1;
  
  public String title = null;
  public String subtitle = null;
  public String text = null;
  public String hint = null;

  public boolean enabled = false;
  public Image icon = null;
  public Image selectedIcon = null;
  
  /**
   * Reads one record: a short type code, two ints, four byte-length strings, an enabled flag and
   * two icon indexes.
   */
  private MapSymbol(DataInputStream in, Image[] templates, StreamStringCodec codec) throws IOException {
    
    typeCode = in.readShort();
    sortKey = in.readInt();
    order = in.readInt();
    
    title = codec.readByteString(in);
    subtitle = codec.readByteString(in);
    text = codec.readByteString(in);
    hint = codec.readByteString(in);
    
    enabled = in.readBoolean();
    byte iconIndex = in.readByte();
    byte selectedIconIndex = in.readByte();
    
    icon = templateAt(templates, iconIndex);
    selectedIcon = templateAt(templates, selectedIconIndex);

  }

  /**
   * An index of -1 means no icon and yields null; any other negative or too-large index is an
   * IOException, so with no templates every index except -1 fails.
   */
  private static Image templateAt(Image[] templates, byte index) throws IOException {
    if (index == -1) {
      return null;
    }
    if (index < 0 || index >= templates.length) {
      throw new IOException("Invalid icon index " + index);
    }
    return templates[index];
  }
  
  /**
   * An empty or truncated array raises IOException; zero templates or zero symbols are allowed and
   * give empty arrays.
   */
  public static MapSymbol[] parseAll(byte[] binary) throws IOException {

    StreamStringCodec codec = new StreamStringCodec(false);
    
    ByteArrayInputStream is = new ByteArrayInputStream(binary);
    DataInputStream in = new DataInputStream(is);
    
    // Parse template icons first
    int templateCount = in.read();
    if (templateCount < 0) {
      throw new IOException("Missing template count");
    }
    Image[] templates = new Image[templateCount];
    // offset counts the bytes consumed so far, starting at 1 for the count byte, and must advance
    // exactly as the stream does.
    int offset = 1;
    for (int i = 0; i < templates.length; i++) {
      int len = in.readShort();
      offset += 2;
      // Rejects lengths that would run past the end of the array, e.g. a 500-byte icon with only
      // 300 bytes left.
      if (len < 0 || len > binary.length - offset) {
        throw new IOException("Invalid icon length " + len);
      }
      templates[i] = Image.createImage(binary, offset, len);
      // The image was decoded from the array, so the stream must be moved past the same bytes to
      // reach the next length.
      in.skip(len);
      offset += len;
    }
    
    // Read symbols
    int symbolCount = in.read();
    if (symbolCount < 0) {
      throw new IOException("Missing symbol count");
    }
    MapSymbol[] symbols = new MapSymbol[symbolCount];
    for (int i=0; i < symbols.length; i++) {
      symbols[i] = new MapSymbol(in, templates, codec);
    }

    return symbols;
    
  }

}
