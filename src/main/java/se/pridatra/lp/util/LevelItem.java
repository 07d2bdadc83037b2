/*
 * A GeoPoint that also carries a byte level.
 */
package se.pridatra.lp.util;

public class LevelItem extends GeoPoint {

  public byte level;

  public LevelItem(int x, int y, byte level) {
    super(x, y);
    this.level = level;
  }

}
