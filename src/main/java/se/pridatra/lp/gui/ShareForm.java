/*
 * Screen 46 writes a share message about a place, or about the current trip, and sends it to a
 * phone number (shareType 0), to "twitter" (1) or to "facebook" (any other value). The static show
 * methods set up the single screen instance, set its title and whether the recipient box is shown,
 * then lay it out and navigate to it. onItemChanged fills the recipient choices and the default
 * message. Command 148 checks the recipient and passes a Request to Lightpilot.createAlert with
 * this form as handler, and onStatus then reports the outcome. destinationName and pendingEntry
 * come from setDestination and are cleared on back or on an SMS send.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.ContactBookManager;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.KeyValuePair;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.TextWidget;

public class ShareForm extends TitledScreen  implements ResponseHandler {
  private InputField choiceBox, messageField;
  private TextWidget submitButton;
  private int infoY;
  private TextPanel infoText;
  /**
   * When null, the share describes the current route's last waypoint together with the GPS fix and
   * ETA.
   */
  private PlaceEntry2 destination = null;

  /**
   * URL kept from onStatus so that command 25 can open it later.
   */
  private String pendingUrl = null;
  private int shareType;
  
  /**
   * Phone number from setDestination, offered first in the recipient list.
   */
  private String destinationName = null;

  /**
   * Text of the last chosen or prefilled recipient, compared at send time to decide which recent
   * entry to record.
   */
  private String lastTypedText = "";

  private KeyValuePair selectedItem = null;

  private KeyValuePair pendingEntry = null;

  /**
   * The recipient box is shown only for SMS; layout() runs after destination is set because the
   * summary text it builds depends on it.
   */
  public static void showWithDestination(PlaceEntry2 destination, int shareType) {
      ShareForm shareForm = (ShareForm) Lightpilot.getScreen(46);

      shareForm.destination = destination;
      shareForm.shareType = shareType;

      String msg = shareType == 0 ? StringTable.strings[721] : (shareType == 1 ? StringTable.strings[716] : StringTable.strings[715]);
      shareForm.choiceBox.visible = shareType == 0;
      shareForm.setTitleOnly(msg);

      shareForm.layout();
      shareForm.refresh();
      Lightpilot.navigateTo(46, true);
  }

  /**
   * Same setup as showWithDestination, but shares the current trip.
   */
  public static void showWithoutDestination(int shareType) {
    ShareForm shareForm = (ShareForm) Lightpilot.getScreen(46);

    shareForm.destination = null;
    shareForm.shareType = shareType;

    String msg = shareType == 0 ? StringTable.strings[721] : (shareType == 1 ? StringTable.strings[716] : StringTable.strings[715]);
    shareForm.choiceBox.visible = shareType == 0;
    shareForm.setTitleOnly(msg);
    
    shareForm.layout();
    shareForm.refresh();
    Lightpilot.navigateTo(46, true);
  }

  /**
   * "$CB$" marks the list item that opens the contact book when command 1 sees it chosen.
   */
  public ShareForm(MainCanvas parent) {
    super(parent, 4, 46);

    choiceBox = InputField.create(this, StringTable.strings[525],
        true, InputField.MODE_TIME_BASE);
    addWidget(choiceBox);
    this.messageField = InputField.create(this, StringTable.strings[713],
        true, InputField.MODE_NUMBER);
    addWidget(messageField);
    submitButton = new TextWidget(this, StringTable.strings[202], (short) 148);
    addWidget(submitButton);
    
    addNewItem = new KeyValuePair(StringTable.strings[522], "$CB$");
    
    setMessage(StringTable.strings[148], (short) 0, StringTable.strings[202], (short) 148);
    requestRepaint(false);
  }

  /**
   * Field initializers run before the constructor body, so the value set in the constructor is
   * kept.
   */
  private KeyValuePair addNewItem = null;

  /**
   * Rebuilds the choices as the optional destination number, an empty entry, the contact-book
   * item, then Settings.recentItems. For id 0 with no destination, the message is prefilled with
   * the last waypoint and the remaining time.
   */
  @Override
  public void onItemChanged(int id) {
    if (choiceBox.visible) {
      Vector inputList = Settings.recentItems;
 
      Vector items = new Vector();
      if(destinationName!=null) {
        items.addElement(destinationName);
        lastTypedText = destinationName;
      }
      items.addElement("");
      items.addElement(addNewItem);
      
      for (int i = 0; i < inputList.size(); i++) {
        items.addElement(inputList.elementAt(i));
      }
      choiceBox.setItems(items, 0, (short) 1);
    } // if
    
    if (id == 0) {
      // message.
      if (destination == null) {
        Navigator navigator = Lightpilot.navigator;

        messageField.setValue(AppUtil.fillPlaceholders(StringTable.strings[722],
          String.valueOf(navigator.getRoute().getLastWaypoint()),
          AppUtil.formatClockOffset(navigator.getRemainingTime())));
      } // if
      else {
        messageField.setValue("");
      }
    } // if
  }

  @Override
  public void onStatus(Request r, int status, Object arg) {
    Object[] a = (Object[]) arg;
    int level = ((Integer) a[0]).intValue();
    String pendingUrl = (String) a[1];
    String url = (String) a[2];
    String msg = (String) a[3];
    String userName = (String) a[4];
    String userPass = (String) a[5];
    int assignedUid = ((Integer) a[6]).intValue();
    
    boolean success;

    if (userPass != null) {
      success = AppUtil.sendToServer (userPass, userName, assignedUid);
    }
    else {
      success = true;
    }

    if (success) {
      if(level == 0)
        Lightpilot.popNavigation();
    }

    // On success the URL replaces the message, so a null URL leads to the dialog being closed.
    if (success)
      msg = url;

    if (msg != null) {
      // With a pending URL, the dialog offers command 25, which opens it; a plain message closes
      // itself after 4000 ms when level is 0.
      if (pendingUrl != null) {
        this.pendingUrl = pendingUrl;
        AlertDialog d = new AlertDialog(StringTable.strings[5], msg, StringTable.strings[4],
            StringTable.strings[158], 
            this,
            (short) 25, 
            (short) 7, (short) 7, null);
        Lightpilot.showDialog(d);
      }
      else {
        CommandScreen dialog = Lightpilot.showMessage(StringTable.strings[5], msg, null);
        if (level == 0) {
          dialog.setTimeout(4000L);
        }
      } // else
    }
    else {
      Lightpilot.closeCurrentDialog();
    }
  }

  /**
   * The pair shows the name followed by the number in parentheses, and stores the number as its
   * value.
   */
  public void setDestination(PlaceEntry2 placeEntry) {
    pendingEntry = new KeyValuePair (placeEntry.getName() + " (" + placeEntry.extras + ")", placeEntry.extras);
    destinationName = placeEntry.extras;
  }
  
  @Override
  public void onCommand(short commandId, Object data) {
    switch (commandId) {
    // Back: the first press only drops the focus; otherwise handleBack() may consume it before the
    // screen is popped.
    case 0:
      pendingEntry = null;
      destinationName = null;
      if (focusedWidget != null) {
        focusedWidget = null;
        requestRepaint(false);
      }
      else if (!handleBack()) {
        Lightpilot.popNavigation();
      }
      break;
      
      // Choice box changed: the contact-book item opens selection screen 10, or shows a notice
      // when there are no contacts, then empties the box. A chosen pair is remembered and the box
      // shows its value string.
      case 1: {

        Object value = choiceBox.getValue();
        
        if (value instanceof KeyValuePair && ((KeyValuePair)value).value.equals("$CB$")) {
          
          // Pick a recipient from the contact book
          se.pridatra.lp.util.Route listActions = ContactBookManager.getInstance().getContacts(0);
          if (listActions.getCount() > 0) {
            ItemSelectScreen selectScreen = (ItemSelectScreen) Lightpilot.getScreen(10);
            selectScreen.showRouteFrom(listActions, this);
            Lightpilot.navigateTo(10, false);
          } // if
          else {
            Lightpilot.showMessage(StringTable.strings[515], StringTable.strings[523], null);
          } // else
          
          choiceBox.setValue("");
          
        } // if
        
        else {
          if (value instanceof KeyValuePair) {
            KeyValuePair selectedPair = (KeyValuePair) value;
            lastTypedText = selectedPair.value;
            selectedItem = selectedPair;
            choiceBox.setValue(((KeyValuePair)value).value);
          }
        }
          
      } // choice box
        break;

    // Send. For SMS, typed text must pass AppUtil.isPhoneNumber or the send stops with a 4000 ms
    // error. The recent entry stored is pendingEntry if the number equals destinationName, else
    // the selected pair if the number still matches it, else a new pair.
    case 148:
      String message = messageField.getText();
      
      String service;
      if (shareType == 0) {
        Object smsDest = choiceBox.getValue();
        
        String smsDestString;
        if(smsDest instanceof KeyValuePair)
          smsDestString = ((KeyValuePair)smsDest).value;
        else {
          smsDestString = smsDest.toString().trim();
          if(AppUtil.isPhoneNumber(smsDestString)) {
            if(smsDestString.equals(destinationName)) {
              Settings.addRecent(pendingEntry);
            }
            else if(!("".equals(smsDestString)) && lastTypedText.trim().equals(smsDestString)
                && selectedItem != null && smsDestString.equals(selectedItem.value)) {
              Settings.addRecent(selectedItem); 
            }
            else if(!("".equals(smsDestString))) {
              Settings.addRecent(new KeyValuePair(smsDestString, smsDestString));
            }
          }
          else {
            Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[726], null).setTimeout(4000L);
            break;
          }
        } // else
        service = smsDestString;
        pendingEntry = null;
        destinationName = null;
      }
      else {
        service = shareType == 1 ? "twitter" : "facebook";
      }

      String cmdName = StringTable.strings[723];
      PlaceEntry2 dest = destination;
      GpsPoint fix;
      int tripStatus;
      String etaString = null;
      int assignedUid = 0;

      // Without a route there is nothing to share, so the screen closes. With a destination, no
      // fix or ETA is sent and tripStatus and uid are 0.
      if (dest == null) {
        cmdName = StringTable.strings[723];
        Navigator navigator = Lightpilot.navigator;
        Route route = navigator.getRoute();

        if (route == null) 
        {
          // If no route has been set, just go back.
          Lightpilot.popNavigation();
          break;
        }

        dest = route.getLastWaypoint();
        
        fix = Lightpilot.gpsTracker.currentPosition;

        tripStatus = navigator.getMode();
        etaString = AppUtil.formatClockOffset(navigator.getRemainingTime());  
        assignedUid = navigator.getAssignedUid();
      }
      else {
        tripStatus = 0;
        fix = null;
      }

      Lightpilot.createAlert(cmdName, Request.create(this, dest, fix, 
          etaString, service, message, assignedUid, tripStatus));
      break;

    // Opens the URL left by onStatus when the dialog's command 25 is chosen.
    case 25:
      AppUtil.openUrl(pendingUrl);
      break;
    default :
      super.onCommand(commandId, data);
    } // switch
  } // onCommand

  @Override
  public void paintContent(Graphics g) {
    super.paintContent(g);
    int x2 = 8;
    int y2 = infoY - scrollOffset;
    g.setColor(Theme.activePalette[3]);
    infoText.drawItems(g, x2, y2);
  }

  @Override
  public boolean layout() {
    int x = 8, y;
    int width = getWidth() - 2 * x; 
    
    y = contentTop + 8 + Screen.smallFont.lineHeight;
    if(choiceBox.visible) {
      choiceBox.setBounds(x, y, width, Screen.fieldHeight);
      y += Screen.fieldHeight + 8 + Screen.smallFont.lineHeight;
    }
    messageField.setBounds(x, y, width, Screen.fieldHeight);
    y += Screen.fieldHeight + 8; 
    String summary = destination != null ? StringTable.strings[725] : StringTable.strings[724];

    infoText = new TextPanel(summary, Screen.smallFont, width);
    infoY = y;
    y += 8 + infoText.computeHeight();

    if (submitButton != null) {
      int buttonWidth = submitButton.fitWidth(getWidth() / 3);
      y = Math.max(height - topInset - Screen.buttonHeight - 40, y);
      submitButton.setBounds((getWidth() - buttonWidth) / 2, y,
          buttonWidth, Screen.buttonHeight);
      y = submitButton.top + Screen.buttonHeight + 8;
    }
    contentHeight = y;
    scrollable = contentHeight > height - topInset;
    return true;

  }

}
