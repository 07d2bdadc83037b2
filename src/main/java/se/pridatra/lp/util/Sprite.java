/*
 * Reads a sprite from a stream (two offsets, a parent index, encoded image bytes) and draws its
 * image shifted back by those offsets from a ClipState point. A sprite may name an earlier loaded
 * sprite as parent, which drawWithParent draws. Each constructor adds its consumed bytes to
 * Request.bytesRead.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.Request;

public class Sprite {

  private byte offsetX;
  private byte offsetY;
  private Sprite parent;
  public Image image;
  private byte height;

  public Sprite(DataInputStream dis, Sprite[] loadedSprites) throws IOException {
    offsetX = dis.readByte();
    offsetY = dis.readByte();
    byte parentIdx = dis.readByte();
    // The parent index must point at a sprite already present in loadedSprites.
    if (parentIdx != -1)
      parent = loadedSprites[parentIdx];
    int imageByteSize = dis.readShort();
    byte[] data = new byte[imageByteSize];
    dis.readFully(data);
    image = Image.createImage(new ByteArrayInputStream(data));
    height = (byte) image.getHeight();
    // Five header bytes plus the image bytes.
    Request.bytesRead += 1 + 2 + 1 + 1 + imageByteSize;
  }

  public int getTopOffset() {
    // For example, offsetY 10 and height 20 give 0.
    return offsetY - height / 2;
  }

  public void drawWithParent(Graphics g, ClipState clip) {
    // Draws only the parent, not this sprite.
    if (parent != null) parent.drawAt(g, clip);
  }

  public void drawAt(Graphics g, ClipState clip) {
    // Anchor 0 places the image by its top-left corner.
    g.drawImage(image, clip.x - offsetX, clip.y - offsetY, 0);
  }
}
