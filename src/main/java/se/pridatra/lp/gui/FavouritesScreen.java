/*
 * Lists saved destinations grouped into folders, with a recent pseudo-folder at the top level, all
 * backed by one static DestinationStore that is shared by screens 2, 40 and 51. onItemChanged
 * rebuilds the list from the store: at the top level it adds folder rows and then entries without
 * a folder, and inside a folder it adds only that folder's entries. Edits go to the store and are
 * then sent with requestData. The server's reply comes back through deliverData, which merges it
 * into the store and rebuilds the list. pendingRequest tracks the one outstanding request, and the
 * static needsReload flag makes the next rebuild ask for modified data first.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Route;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.ListWidget;

public class FavouritesScreen extends TitledScreen implements ActionListener {

  private static DestinationStore store = null;
  private static boolean needsReload = true;
  /**
   * Either 0 or 1, set by commands 35 and 34 and passed to Route.setMode on each rebuild; being
   * static, the sort order is shared by all instances.
   */
  private static int sortReversed = 0;

  private ListWidget list = null;
  private Route items = null;
  private FolderItem folder = null;
  private Request pendingRequest = null;

  public static DestinationStore getStore() {
    // Screen 2 is looked up before store is read, because the constructor of this class is what
    // creates and loads store when it is still null.
    Lightpilot.getScreen(2);
    return store;
  }

  public FavouritesScreen(MainCanvas owner, int index) {
    super(owner, 3, index);
    setWrapping(true);

    list = ListWidget.create(this);
    list.typeAhead = true;
    this.addWidget(list);
    if (store == null) {
      store = new DestinationStore();
      try {
        store.load();
      } catch (Exception e) {
        Lightpilot.logError("Favourites", e);
      }
    }

  }

  // Requests the destination list when the search or server data is missing
  public static boolean isReady() {
    boolean requested;
    // Returns true only when data was missing and a request had to be started, so callers know to
    // wait for the reply.
    if ((SearchCategory.categories != null) && (Category.visible != null)) {
      requested = false;
    } else {
      ((FavouritesScreen) Lightpilot.getScreen(2)).requestData(false, true);
      requested = true;
    }
    return (requested);
  }

  public static void showFor(int id) {
    Lightpilot.getScreen(2).setItemId(id);
    Lightpilot.navigateTo(2, true);
  }

  private int getFilterType() {
    // With no folder open the filter type is 2, which onItemChanged treats as the top level.
    return (folder == null ? 2 : folder.type);
  }

  private boolean isRouteMode() {
    // The instance opened by command 188 as screen 51 runs in this mode, which hides most edit
    // commands and always shows focus.
    return styleIndex == 51;
  }

  public int getFavouriteCount() {
    return (store.pendingCount);
  }

  public void reloadStore() {
    store = new DestinationStore();
    try {
      store.load();
    } catch (Exception e) {
      Lightpilot.logError("Favourites", e);
    }
    needsReload = true;
  }

  public void renumberList() {
    try {
      store.assignIds();
    } catch (Exception e) {
      Lightpilot.logError("resetAndRenumberDestinationList", e);
    }
  }

  @Override
  public Vector getMenuItems() {
    Vector cmd = new Vector();
    Object item = list.getSelected();
    // This local shadows the folder field: it is the selected row, not the folder currently open.
    FolderItem folder = ((item instanceof FolderItem) ? ((FolderItem) item) : null);
    boolean isRootFolder = ((folder != null) && (folder.type == 0));
    PlaceEntry2 entry = ((item instanceof PlaceEntry2) ? ((PlaceEntry2) item) : null);
    boolean isNamedPlace = ((entry != null) && (entry.kind == 4));
    boolean isInfoPoint = ((entry != null) && (entry.kind == 5));
    boolean isRouteEntry = ((entry != null) && (entry.kind == 6));
    boolean editing = isFocusVisible();
    if (list.getCount() > 0) {
      if (this.getItemId() == 0) {
        // Command 3, which hands the whole shown list to the map, is offered for a selected place
        // row, or when not editing and the list holds entries, but never in route mode.
        if ((isNamedPlace || isInfoPoint || isRouteEntry || ((!editing) && (items != null) && (items.getCount() > 0))) && !isRouteMode()) {
          cmd.addElement(new MenuCommand(StringTable.strings[139], (short) 3));
        }
        if (isInfoPoint && editing && !isRouteMode()) {
          cmd.addElement(new MenuCommand(StringTable.strings[155], (short) 8));
        }
        if ((isInfoPoint || isRouteEntry || isNamedPlace) && editing && !isRouteMode()) {
          PlaceEntry2.addMenu(cmd, null);
        }
        if ((isNamedPlace || isRouteEntry) && editing) {
          cmd.addElement(new MenuCommand(StringTable.strings[219], (short) 94, Theme.placeholderX));
        }
        if (isRootFolder && editing) {
          cmd.addElement(new MenuCommand(StringTable.strings[161], (short) 9));
        }
        if ((isInfoPoint || isRouteEntry || isNamedPlace || isRootFolder) && editing) {
          cmd.addElement(new MenuCommand(StringTable.strings[160], (short) 12));
        }
        if (!isRouteMode())
          cmd.addElement(new MenuCommand(StringTable.strings[103], (short) 188));
      }
      // items is non-null here because the list is filled only by onItemChanged, which always sets
      // items first.
      AppUtil.addOptionItems(cmd, this.items.mode, false);
    }
    return (cmd);
  }

  public Request requestData(boolean silent, boolean onlyModified) {
    // When only modified data is wanted and a request is still outstanding, that request is reused
    // instead of starting another; the alert is shown unless silent or an alert is already up.
    if (onlyModified && (pendingRequest != null)) {
      if ((!silent) && (!Lightpilot.isAlertShown())) {
        Lightpilot.createAlert(StringTable.strings[261], pendingRequest);
      }
      return (pendingRequest);
    }
    // The new request carries the negated modified flag, the store's profile and its visible
    // entries, and it replaces any earlier pendingRequest.
    pendingRequest = Request.create(!store.isModified(), store.profile, silent, store.collectVisible(), this);
    if (!silent)
      Lightpilot.createAlert(StringTable.strings[261], pendingRequest);
    return (pendingRequest);
  }

  @Override
  public void onItemChanged(int arg) {
    int i;

    // needsReload is consumed once: a silent request for modified data is started, and the flag is
    // cleared until a command or back navigation sets it again.
    if (needsReload) {
      requestData(true, true);
      needsReload = false;
    }

    // preserve selection
    Object selItem = list.getSelected();
    PlaceEntry2 selEntry = ((selItem instanceof PlaceEntry2) ? ((PlaceEntry2) selItem) : null);
    String selFolder = ((selItem instanceof FolderItem) ? ((FolderItem) selItem).folderId : null);

    list.clear();

    int total = store.size();
    int recent = store.recentCount();
    // An arg of 0 drops the remembered selection so the rebuilt list starts at its first row;
    // commands pass 2 to keep it.
    if (arg == 0) {
      selFolder = null;
      selEntry = null;
    }
    if (folder == null) {
      // main level needs folder list
      if (recent > 0)
        list.addItem(new FolderItem(this, 3, recent));

      for (i = 0; i < total; ++i) {
        PlaceEntry2 entry = store.itemAt(i);
        String id = entry.folder;
        if (id == null)
          continue;
        // Each distinct folder id gets one row; every further entry in the same folder only
        // increments that row's count.
        FolderItem folderItem = (FolderItem) list.findItem(id);
        if (folderItem == null) {
          list.addItem(new FolderItem(this, id));
          // reselect the previously selected folder
          if (id.equals(selFolder))
            list.setSelectedIndex(list.getCount() - 1);
        } else {
          ++folderItem.count;
        }
      }

    }

    // topIndex is set to the number of rows added so far, so it marks where entry rows begin after
    // the folder rows.
    list.topIndex = list.getCount();

    int type = getFilterType();
    if (type == 3) {
      // The recent pseudo-folder lists store.recent rather than filtering entries by folder id.
      items = new Route(5, store.recent);
      items.label = folder.toString();
      list.topIndex = list.getCount();
      items.setMode(sortReversed);
    } else {
      Vector cache = new Vector();
      for (i = 0; i < total; ++i) {
        PlaceEntry2 entry = store.itemAt(i);
        // At the top level the folder id compared is null, so only entries without a folder are
        // kept; inside a folder only entries with its id are kept.
        if (AppUtil.objectsEqual((Object) entry.folder, (folder == null ? (Object) null : (Object) folder.folderId)))
          cache.addElement(entry);
      }
      // A folder of type 4 builds a route of kind 6; every other type builds kind 4.
      items = new Route((type == 4 ? 6 : 4), cache);
      if (folder != null) {
        items.label = folder.toString();
        list.topIndex = list.getCount();
      }
      items.setMode(sortReversed);
    }

    for (i = 0; i < items.getCount(); ++i) {
      list.addItem(items.getItem(i));
    }

    // An open folder that becomes empty, e.g. after its last entry was removed, is left by popping
    // navigation; an empty top level stays and paintContent draws the empty-list text.
    if ((list.getCount() == 0) && (folder != null)) {
      Lightpilot.popNavigation();
    } else {
      if (selEntry != null)
        list.select(selEntry);
      if (isRouteMode())
        title = StringTable.strings[103];
      else
        title = ((folder == null) ? StringTable.strings[526] : folder.toString());
      setTitleOnly(title);
      AppUtil.setCanvasTitle(owner, title);
      setFocus(list);
      // If nothing could be reselected, the first row is selected so commands always have a
      // target.
      if ((list.getSelectedIndex() == -1) && (list.getCount() > 0))
        list.setSelectedIndex(0);
      layout();
    }

  }

  public void addAll(Vector items) {
    int i;

    for (i = 0; i < items.size(); ++i)
      addDestination((PlaceEntry2) items.elementAt(i));
    // After all entries are added, one silent request for the full data is sent, not only modified
    // data.
    requestData(true, false);
  }

  @Override
  public void onResult(Request q, int code, int op, Object result) {
    // The superclass handles the result only when there is no pending request, the pending one has
    // not completed, or op is 60; command 135 and the clearing of pendingRequest happen in every
    // case.
    if ((pendingRequest == null) || (!pendingRequest.completed.booleanValue()) || (op == 60))
      super.onResult(q, code, op, result);
    Lightpilot.activeScreen.onCommand((short) 135, null);
    pendingRequest = null;
  }

  @Override
  public void onStatus(Request q, int code, Object data) {
  }

  public void addToCache(PlaceEntry2 entry) {
    try {
      store.addRecent(entry);
    } catch (java.io.IOException e) {
      Lightpilot.logError("addToCache", e);
    }
  }

  @Override
  public void onCommand(short id, Object param) {

    Object item = list.getSelected();
    PlaceEntry2 entry = ((item instanceof PlaceEntry2) ? ((PlaceEntry2) item) : null);
    FolderItem folder = ((item instanceof FolderItem) ? ((FolderItem) item) : null);
    Route routeList = ((item instanceof Route) ? ((Route) item) : null);

    switch (id) {

      case 0:
        Lightpilot.popNavigation();
        // Leaving screen 2 sets needsReload, so the next rebuild starts with a refresh request.
        if (styleIndex == 2)
          needsReload = true;
        break;

      case 1:
      case 22:
        if (!isRouteMode()) {
          if (entry != null) {
            entry.onChoice(styleIndex, this.getItemId(), false, null);
          } else if (folder != null) {
            // Opening a folder reuses screen 40, which is given the selected folder and this
            // screen's item id before navigating to it.
            FavouritesScreen screen = (FavouritesScreen) Lightpilot.getScreen(40);
            screen.folder = folder;
            screen.setItemId(this.getItemId());
            Lightpilot.navigateTo(40, true);
          } else if (routeList != null) {
            ((MapScreen) Lightpilot.getScreen(3)).setRouteList(routeList);
          }
        }
        break;

      case 3:
        ((MapScreen) Lightpilot.getScreen(3)).setRouteList(items);
        break;

      case 8:
      case 94:
      case 148:
      case 179:
      case 180:
        if (entry != null)
          entry.onCommand(id, null);
        break;

      case 9:
        // For folders the current id is the default text; the entered text comes back through
        // onCommand(short, String) with id 9.
        String text = null;

        if (entry != null) {
          text = entry.getName();
        } else if (folder != null) {
          text = folder.folderId;
        }
        if (text != null)
          Lightpilot.showInputDialog(this, (short) 9, (short) 9, StringTable.strings[161], 0, 80, StringTable.strings[152], StringTable.strings[352], text);
        break;

      case 12:
        String confText = null, menuText = null;

        if (entry != null) {
          entry.onCommand((short) 12, null);
        } else if ((folder != null) && (folder.type == 0)) {
          menuText = StringTable.strings[610];
          confText = AppUtil.formatTemplate(611, folder.toString());
        }
        if (menuText != null) {
          AlertDialog alert = new AlertDialog(menuText, confText, StringTable.strings[150], StringTable.strings[151], this, (short) 38, (short) -1, (short) -1, null);
          Lightpilot.showDialog(alert);
        }
        break;

      case 13:
        if (entry != null)
          entry.onCommand(id, null);
        break;

      case 34:
        sortReversed = 1;
        onItemChanged(2);
        requestRepaint(false);
        break;

      case 35:
        sortReversed = 0;
        onItemChanged(2);
        requestRepaint(false);
        break;

      case 38:
        String msg = null;
        try {
          if (folder != null) {
            // The recent pseudo-folder is cleared with store.reset, and any other folder is
            // removed by its folder id.
            if (folder.type == 3) {
              store.reset();
            } else {
              store.removeByKey(folder.folderId);
            }
            msg = StringTable.strings[390];
          }
        } catch (Exception e) {
          Lightpilot.logError("Remove", e);
        }
        // The list is reloaded even when removal threw, so it reflects whatever the store now
        // holds.
        needsReload = true;
        onItemChanged(2);
        requestRepaint(false);
        if (msg != null)
          Lightpilot.showMessage(StringTable.strings[5], msg, null).setTimeout(5000L);
        break;

      case 159:
        needsReload = true;
        onItemChanged(2);
        requestRepaint(false);
        break;

      case 188:
        FavouritesScreen screen = (FavouritesScreen) Lightpilot.getScreen(51);
        screen.folder = this.folder;
        screen.setItemId(this.getItemId());
        Lightpilot.navigateTo(51, true);
        break;

      default:
        super.onCommand(id, param);
        break;
    }
  }

  @Override
  public void onCommand(short id, String text) {
    try {
      text = text.trim();
      switch (id) {

        case 9:
          if (list.getCount() > 0) {
            Object item = list.getSelected();
            if (item instanceof PlaceEntry2) {
              PlaceEntry2 entry = (PlaceEntry2) item;
              // The entry's time is updated only when a saved entry's name actually changes.
              if (entry.isSaved() && (!text.equals(entry.getName())))
                entry.updateTime();
              entry.setName(text);
              if (entry.isSaved()) {
                store.sortDestinations();
                store.save();
                onItemChanged(2);
              } else {
                // An unsaved entry that is being named becomes a named place of kind 4 and is
                // added to the store.
                entry.kind = 4;
                addDestination(entry);
                onItemChanged(2);
              }
              Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[388], null).setTimeout(5000L);
            } else { // folder
              String folderId = ((FolderItem) item).folderId;
              // Renaming a folder to its current name does nothing.
              if (!folderId.equals(text)) {
                store.rename(folderId, text);
                onItemChanged(2);
                requestRepaint(false);
              }
            }
          }
          break;
      }
    } catch (java.io.IOException e) {
      Lightpilot.logError("setText", e);
    }
  }

  public void deliverData(boolean add, boolean completed, String user, int totalCount, int offset, int count, PlaceEntry2[] items, Vector appSpecific) {
    // The request is remembered so that pendingRequest is cleared only if no new request, such as
    // the one addAll starts, replaced it during handling.
    Request prior = pendingRequest;
    try {
      store.sync(completed, user, totalCount, offset, count, items);
      // Non-empty app-specific entries are added and sent back; otherwise, unless add is set, the
      // current dialog is closed.
      if (appSpecific.size() > 0)
        addAll(appSpecific);
      else if (!add)
        Lightpilot.closeCurrentDialog();
    } catch (java.io.IOException e) {
      Lightpilot.logError("deliverData", e);
    }
    // When another screen type is showing, it is told with command 134 instead of rebuilding this
    // list.
    if (Lightpilot.currentType() != styleIndex)
      Lightpilot.activeScreen.onCommand((short) 134, null);
    else
      onItemChanged(2);
    if (pendingRequest == prior)
      pendingRequest = null;
  }

  public void addDestination(PlaceEntry2 entry) {
    try {
      store.add(entry);
    } catch (java.io.IOException e) {
      Lightpilot.logError("addDestination", e);
    }
  }

  public void saveList(boolean mark, boolean send) {
    try {
      // mark sorts the entries before they are saved, and send then starts a silent full request.
      if (mark)
        store.sortDestinations();
      store.save();
    } catch (Exception e) {
      Lightpilot.logError("saveDestinationList", e);
    }
    if (send)
      requestData(true, false);
  }

  @Override
  public boolean processKey(int key, boolean repeated) {
    switch (key) {
      // The first press of this key runs the remove command 12 and the next key code opens a
      // place's extras with command 142; repeated presses fall through to the superclass.
      case 268435206:
        if (!repeated) {
          onCommand((short) 12, (Object) null);
          return (false);
        }
        break;
      case 268435207:
        if (!repeated) {
          Object item = list.getSelected();
          if (item instanceof PlaceEntry2) {
            PlaceEntry2 place = (PlaceEntry2) item;
            if (place.extras != null)
              place.onCommand((short) 142, null);
          }
          return (false);
        }
        break;
    }
    return (super.processKey(key, repeated));
  }

  @Override
  public void paintContent(Graphics g) {
    super.paintContent(g);
    if (list.getCount() == 0) {
      g.setColor(Theme.activePalette[3]);
      // The empty-list text is centered with 4-pixel margins on both sides, 30 pixels below
      // contentTop, and scrolling is reset.
      TextPanel panel = new TextPanel(StringTable.strings[527], Screen.bodyFont, getWidth() - 8);
      panel.centered = true;
      panel.drawItems(g, 4, contentTop + 30);
      scrollOffset = 0;
    }
  }

  @Override
  public boolean isFocusVisible() {
    // In route mode focus is always shown, so getMenuItems treats the screen as editing.
    return isRouteMode() ? true : super.isFocusVisible();
  }

  @Override
  public boolean layout() {

    int x, y, w, h;

    x = 0;
    y = contentTop + 1;
    w = getWidth();
    // The list fills the rest of the screen, e.g. height 320, topInset 0 and contentTop 40 give y
    // 41 and h 278.
    h = height - topInset - y - 1;
    list.setBounds(x, y, w, h);
    return (true);
  }

}
