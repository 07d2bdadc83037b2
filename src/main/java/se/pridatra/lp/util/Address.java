/*
 * Holds the seven string parts of an address, moves them to and from a stream in one fixed order
 * through StreamStringCodec, and builds display text from them. describe and getFullName both rely
 * on getStreetLine. getStreetLine asks Category.findByKey for the category matching key to decide
 * whether the number goes before or after the street. isValid applies one check to every field: no
 * wildcard characters and a maximum length.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Address {

  /**
   * Fields start as empty strings, so a default-constructed Address can go through describe,
   * getFullName or getStreetLine without hitting null.
   */
  public String key = "";
  public String title = "";
  public String area = "";
  public String fallback = "";
  public String extra = "";
  public String street = "";
  public String number = "";

  public Address() {

  }

  /**
   * Reads fields in exactly the order write emits them; changing either order breaks
   * round-tripping of stored addresses.
   */
  public Address(DataInputStream dis, StreamStringCodec codec) throws IOException {
    this.key = codec.readByteString(dis);
    this.title = codec.readByteString(dis);
    this.area = codec.readByteString(dis);
    this.fallback = codec.readByteString(dis);
    this.extra = codec.readByteString(dis);
    this.street = codec.readByteString(dis);
    this.number = codec.readByteString(dis);
  }

  /**
   * A null field passes; otherwise the field fails if it contains '*' or '?' or is longer than
   * maxLength.
   */
  private boolean isValidField(String s, int maxLength) {
    return s != null ? (s.indexOf("*") == -1 && s.indexOf("?") == -1 && s.length() <= maxLength) : true;
  }

  /**
   * The street line is used only when minDistance is at least 1310.72 and street is set; otherwise
   * area is used, then title, then an empty string. Example: minDistance 2000, street "Main",
   * number "5", area "Town", category not pinned gives "Main 5, Town"; minDistance 500 gives
   * "Town".
   */
  public String describe(float minDistance) {
    String text;
    if (minDistance >= 1310.72F && street.length() > 0) {
      text = getStreetLine();
      if (area.length() > 0) text = text + ", " + area;
    } else if (area.length() > 0) {
      text = area;
    } else if (title.length() > 0) {
      text = title;
    } else {
      text = "";
    }
    return text;
  }

  public void write(DataOutputStream dos) throws IOException {
    StreamStringCodec.writeByteString(dos, key);
    StreamStringCodec.writeByteString(dos, title);
    StreamStringCodec.writeByteString(dos, area);
    StreamStringCodec.writeByteString(dos, fallback);
    StreamStringCodec.writeByteString(dos, extra);
    StreamStringCodec.writeByteString(dos, street);
    StreamStringCodec.writeByteString(dos, number);
  }

  /**
   * number is capped at 20 characters, every other field at 200.
   */
  public boolean isValid() {
    return isValidField(key, 200) &&
        isValidField(title, 200) &&
        isValidField(area, 200) &&
        isValidField(fallback, 200) &&
        isValidField(extra, 200) &&
        isValidField(street, 200) &&
        isValidField(number, 20);
  }

  /**
   * Starts with area, then appends the street line, or fallback when the street line is empty. A
   * ", " separator goes in only if area is non-empty, and nothing is appended when that name
   * equals area. Example: area "Town", street empty, fallback "Town" gives just "Town".
   */
  public String getFullName() {
    StringBuffer text = new StringBuffer();
    text.append(area);
    String streetLine = getStreetLine();
    if (street.length() > 0 || fallback.length() > 0) {
      String name = streetLine.length() > 0 ? streetLine : fallback;
      if (!name.equals(area)) {
        if (!"".equals(area)) {
          text.append(", ");
        }
        text.append(streetLine.length() > 0 ? streetLine : fallback);
      }
    }
    return text.toString();
  }

  /**
   * For a pinned category the number leads: street "Main", number "5" gives "5 Main". trim drops
   * the joining space when either part is empty.
   */
  public String getStreetLine() {
    Category category = Category.findByKey(this.key);
    if (category == null || !category.pinned) {
      return (street + " " + number).trim();
    } else {
      return (number + " " + street).trim();
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean result;
    if (obj instanceof Address) {
      Address other = (Address) obj;
      // Compares field by field through AppUtil.valuesEqual, so two addresses with the same seven
      // values are equal.
      result = AppUtil.valuesEqual(other.key, key) &&
          AppUtil.valuesEqual(other.title, title) &&
          AppUtil.valuesEqual(other.area, area) &&
          AppUtil.valuesEqual(other.fallback, fallback) &&
          AppUtil.valuesEqual(other.extra, extra) &&
          AppUtil.valuesEqual(other.street, street) &&
          AppUtil.valuesEqual(other.number, number);
    } else {
      result = false;
    }
    return result;
  }

  @Override
  public String toString() {
    return "" + key + " " + title + " " + area + " " + fallback + " " + extra + " " + street + " " + number;
  }
}
