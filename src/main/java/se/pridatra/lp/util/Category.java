/*
 * Keeps a static table of categories read by load. Alongside it are a symbol blob parsed by
 * MapSymbol.parseAll and the subset of categories marked visible. Two recent lists are also kept:
 * history holds category keys, and each category's subItems holds recent strings. findByKey,
 * getLinked, populateList, isHidden and save only give useful results after load has filled all,
 * visible and data. save writes back the same layout load reads. Each instance also serves as a
 * Renderable entry in a MenuList.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Renderable;

public class Category implements Renderable {

  /**
   * This flag and hasPrimaryLinks are set at the end of load; each is true when at least one
   * category has that kind of link.
   */
  public static boolean hasSecondaryLinks;
  public static boolean hasPrimaryLinks;

  /**
   * Stays null until load completes, and lookups return null before then.
   */
  private static Category[] all;
  /**
   * Categories whose flag byte lacks bit 2, in stream order.
   */
  public static Category[] visible;

  public static int version;
  /**
   * Caps a category's subItems list; see addRecentSubItem for the resulting size.
   */
  public static int maxHistory;
  public static int maxFavorites;
  /**
   * Category keys, most recent first, capped by maxFavorites.
   */
  public static Vector history;

  /**
   * Raw symbol bytes are kept so save can write them back unchanged.
   */
  public static byte[] data;

  public String key;
  public byte kind;
  public String name;

  public boolean enabled;
  public boolean special;
  public boolean flagged;
  public boolean pinned;

  /**
   * Index into the parsed symbol array, or -1 for no link; it is kept so save can write it back.
   */
  private int primaryIndex;
  private int secondaryIndex;
  public MapSymbol primaryLink;
  public MapSymbol secondaryLink;

  public Vector subItems;

  /**
   * Set for categories flagged 0x20, pointing at the nearest earlier category without that flag.
   */
  public Category parent;

  static {
    hasSecondaryLinks = false;
    hasPrimaryLinks = false;
    all = null;
    visible = null;
    version = 0;
    maxHistory = 11;
    maxFavorites = 5;
    history = new Vector();
    data = null;
  }

  public Category() {
    key = null;
    kind = 0;
    name = null;
    enabled = false;
    special = false;
    flagged = false;
    pinned = false;
    primaryIndex = -1;
    secondaryIndex = -1;
    primaryLink = null;
    secondaryLink = null;
    subItems = new Vector();
    parent = null;
  }

  /**
   * Returns null before load. Otherwise it returns categories with a primary link when primary is
   * true, or with a secondary link when it is false.
   */
  public static Vector getLinked(boolean primary) {
    Vector list = null;
    if (all != null) {
      list = new Vector();
      for (int i = 0; i < all.length; i++) {
        Category category = all[i];
        if (primary && category.primaryLink != null ||  category.secondaryLink != null && !primary) {
          list.addElement(category);
        }
      }
    }
    return list;
  }

  /**
   * Linear scan on exact key; a null key or an unloaded table gives null.
   */
  public static Category findByKey(String key) {
    if (all != null && key != null) {
      for (int i = 0; i < all.length; i++) {
        Category category = all[i];
        if (key.equals(category.key)) {
          return category;
        }
      }
    }
    return null;
  }

  /**
   * Stream layout: version int, data length and bytes, category count short, visible count short.
   * Then for each category come key, name, flag byte, two signed link indices, a subitem count
   * byte and its strings. Flag bits: 1 enabled, 2 hidden, 4 special, 8 flagged, 0x10 pinned, 0x20
   * child.
   */
  public static void load(DataInputStream dis, StreamStringCodec codec) throws IOException {
    version = dis.readInt();
    data = new byte[dis.readInt()];
    dis.readFully(data);

    // Symbols are parsed first because each category's link indices point into this array.
    MapSymbol[] symbols = MapSymbol.parseAll(data);

    int nCategories = dis.readShort();
    int nVisible = dis.readShort();
    // all is swapped in only after every entry is read, whereas visible is replaced right away.
    // The number of entries without bit 2 must not exceed nVisible.
    Category[] newList = new Category[nCategories];
    visible = new Category[nVisible];
    int visibleCounter = 0;

    Category currentParent = null;

    boolean hasSecondary = false;
    boolean hasPrimary = false;

    for (int i = 0; i < nCategories; i++) {
      Category category = new Category();
      newList[i] = category;

      category.key = codec.readByteString(dis);
      category.name = codec.readByteString(dis);
      int flags = dis.read();
      category.enabled = (flags & 1) > 0;
      category.special = (flags & 4) > 0;
      category.flagged = (flags & 8) > 0;
      category.pinned  = (flags & 0x10) > 0;
      // Read as signed bytes, so -1 means no link; save writes them back the same way.
      category.primaryIndex = dis.readByte();
      category.secondaryIndex = dis.readByte();
      
      category.primaryLink = category.primaryIndex == -1 ? null : symbols[category.primaryIndex];
      category.secondaryLink = category.secondaryIndex == -1 ? null : symbols[category.secondaryIndex];

      hasSecondary |= category.secondaryLink != null;
      hasPrimary |= category.primaryLink != null;

      int nSubItems = dis.read();
      if (nSubItems > 0) {
        Vector subItems = new Vector(nSubItems);
        for (int j = 0; j < nSubItems; j++) {
          subItems.addElement(codec.readByteString(dis));
        }

        // A freshly constructed category has an empty subItems, so the list read here replaces it.
        if (category.subItems.size() == 0) {
          category.subItems = subItems;
        }
      }

      if ((flags & 2) == 0) {
        visible[visibleCounter] = category;
        ++visibleCounter;
      }

      // Flag 0x20 marks a child of the last top-level category
      if ((flags & 0x20) == 0)
        currentParent = category;
      else
        category.parent = currentParent;

    }
    all = newList;
    hasSecondaryLinks = hasSecondary;
    hasPrimaryLinks = hasPrimary;
  }

  /**
   * Needs a prior load, since all, data and visible are used directly. The hidden bit is
   * recomputed through isHidden rather than stored.
   */
  public static void save(DataOutputStream dos) throws IOException {
    Category [] list = getAll();

    dos.writeInt(version);
    dos.writeInt(data.length);
    dos.write(data);

    dos.writeShort(list.length);
    dos.writeShort(visible.length);
    for (int i = 0, l = 0; i < list.length; l++, i++) {
      Category category = list[i];
      StreamStringCodec.writeByteString(dos, category.key);
      StreamStringCodec.writeByteString(dos, category.name);
      dos.writeByte((byte) (
          (category.enabled ? 1 : 0) +
          (category.isHidden() ? 2 : 0) +
          (category.special ? 4 : 0) +
          (category.flagged ? 0x08 : 0) +
          (category.pinned ? 0x10 : 0) +
          (category.parent != null ? 0x20 : 0)
      ));
      dos.writeByte(category.primaryIndex);
      dos.writeByte(category.secondaryIndex);

      int size = category.subItems.size();
      dos.writeByte(size);
      for (int j = 0; j < size; j++) {
        StreamStringCodec.writeByteString(dos, (String) category.subItems.elementAt(j));
      }
    }
  }

  /**
   * Ignores empty input. A case-insensitive duplicate is removed, the name is put first, and the
   * last entry is dropped once the count reaches maxHistory. Example: 10 items plus a new one
   * gives n = 11, which is at least 11, so the list goes back to 10.
   */
  public static void addRecentSubItem(String name, String category) {
    if ("".equals(category) || "".equals(name)) return;

    Category cat = findByKey(category);
    if (cat != null) {
      int n = cat.subItems.size();
      for (int i = 0; i < n; i++) {
        String recentItem = (String) cat.subItems.elementAt(i);
        // The length check is a cheap filter before lowercasing both strings.
        if (recentItem.length() == name.length() && recentItem.toLowerCase().equals(name.toLowerCase())) {
          cat.subItems.removeElementAt(i);
          --n;
          break;
        }
      }

      cat.subItems.insertElementAt(name, 0);
      n++;

      if (n >= maxHistory) cat.subItems.removeElementAt(n - 1);
    }
  }

  /**
   * Lists favourites first (history keys that resolve to a category, in history order), then every
   * visible category. favCount marks where favourites end. The initial selection is the first
   * entry whose key equals Settings.serverHost, or 0 if there is none. The list is enabled only
   * when more than one category is visible.
   */
  public static void populateList(InputField list) {
    if (visible == null) return;

    Category current = findByKey(Settings.serverHost);
    Vector hist = history;
    // An empty history is seeded with a fixed key, which stays in history afterwards.
    if (hist.size() == 0) hist.addElement("zaf");

    int favoritesCount = history.size();

    Vector items = new Vector();
    for (int i = 0; i < favoritesCount; i++) {
      Category category = findByKey((String) hist.elementAt(i));
      if (category != null)
        items.addElement(category);
    }

    int favCount = items.size();

    for (int i = 0; i < visible.length; i++) {
      items.addElement(visible[i]);
    }

    int pos = items.indexOf(current);
    list.setItems(items, favCount, pos == -1 ? 0 : pos, (short) 26, true, favCount);
    list.enabled = visible.length > 1;
  }

  /**
   * Case-insensitive match on name; the first match in load order wins.
   */
  public static Category findByName(String name) {
    if (all != null)
    {
      for (int i = 0; i < all.length; i++) {
        Category category = all[i];
        if (category.name.equalsIgnoreCase(name)) {
          return category;
        }
      }
    }
    return null;
  }

  /**
   * Same duplicate handling as addRecentSubItem, but it trims only when n exceeds maxFavorites.
   * Example: 5 items plus a new one gives 6, and the last is removed, so history holds up to 5.
   */
  public static void addHistory(String item) {
    if ("".equals(item)) return;

    int n = history.size();
    for (int i = 0; i < n; i++) {
      String recentItem = (String) history.elementAt(i);
      if (recentItem.length() == item.length() && recentItem.toLowerCase().equals(item.toLowerCase())) {
        history.removeElementAt(i);
        --n;
        break;
      }
    }

    history.insertElementAt(item, 0);
    n++;

    if (n > maxFavorites) history.removeElementAt(n - 1);
  }

  public static Category[] getAll() {
    return all;
  }

  @Override
  public void paint(Graphics g, int x, int right, int y) {
  }

  @Override
  public void paintItem(MenuList list, Graphics g, boolean selected, int x, int top, int right, int bottom) {
    list.paintItem(this, g, selected, true, x, top, right, bottom);
  }

  @Override
  public boolean isSelectable() {
    // Only categories with a parent, which are children in the loaded hierarchy, can be selected.
    return parent != null;
  }

  @Override
  public int getWidth() {
    return 2;
  }

  /**
   * Linear scan of visible by key, so save costs about one scan per category.
   */
  public boolean isHidden() {
    boolean result = true;
    for (int i = 0; i < visible.length; i++) {
      if (visible[i].key.equals(key)) {
        result = false;
        break;
      }
    }
    return result;    
  }

  @Override
  public int getHeight() {
    return MenuList.preferredHeight(true);
  }

  @Override
  public String getTitle() {
    return name;
  }

  @Override
  public String getLabel() {
    return null;
  }

  @Override
  public int getStyle() {
    return 0;
  }

  @Override
  public String toString() {
    return name;
  }
}
