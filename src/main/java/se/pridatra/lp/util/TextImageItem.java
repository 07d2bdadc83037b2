/*
 * TextImageItem is a non-selectable list row made of a title, an optional sprite, a text and a
 * hint, decoded from a stream. The constructor reads the title, a one-byte sprite index, the text
 * and the hint in that order. As a Renderable it draws its sprite, delegates row painting to
 * MenuList, and reports the text, not the title, as its title.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.com.Request;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Renderable;

public class TextImageItem implements Renderable {
  public Sprite image;
  public String title;
  public String text;
  public String hint;
  
  public TextImageItem(DataInputStream stream,
                       StreamStringCodec codec,
                       Sprite[] sprites)
                                                            throws IOException {
    this.title = codec.readByteString(stream);
    // The index is an unsigned byte and must be within the sprites array; it is looked up only
    // when an array is supplied, so image stays null otherwise.
    int index = stream.read();
    if (sprites != null)
      image = sprites[index];
    this.text = codec.readByteString(stream);
    this.hint = codec.readByteString(stream);
    // Counts the index byte read directly from the stream.
    Request.bytesRead++;
  }

  @Override
  public void paint(Graphics g, int x, int y, int width) {
    if (image != null) {
      g.drawImage(image.image, x, y, width);
    }
  }
  
  @Override
  public void paintItem(MenuList list, Graphics g, boolean selected, int x, int y, int width, int height) {
    // Row layout and drawing are left to the list; the true flag matches the one passed to
    // preferredHeight in getHeight.
    list.paintItem(this,g,selected,true,x,y,width,height);   
  }
 
  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  public String getLabel() {
    return null;
  }
  
  @Override
  public int getWidth() {
    return 2;
  }
  
  @Override
  public int getHeight() {
    return MenuList.preferredHeight(true);
  }
  
  @Override
  public String getTitle() {
    return text;
  }
  
  @Override
  public int getStyle() {
    return 0;
  }
  
  /**
   * Returns the title field, whereas getTitle returns text.
   */
  @Override
  public String toString() {
    return title;
  }
}
