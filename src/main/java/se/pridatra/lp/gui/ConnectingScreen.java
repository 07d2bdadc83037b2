/*
 * Shows a progress dialog while a connection request for one profile runs, and polls by creating a
 * new request every three seconds until the reported status says done or the timeout runs out.
 * When done, it either shows a confirmation screen whose command 177 resends pending commands, or
 * closes the dialog and resends them at once. The timeout is measured from the first request
 * because startTime is set only in the constructor.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.CommandServer;
import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.Request;

public class ConnectingScreen extends ProgressScreen {

  private String name;
  private long startTime;

  public static void show(String profile) {
    Lightpilot.showDialog(new ConnectingScreen(profile));
  }

  private ConnectingScreen(String profile) {
    super(StringTable.strings[34], null, true, (short) -1, null);
    name = profile;
    // Passing this as the first argument makes this screen the receiver of the request's
    // callbacks; each retry in onStatus replaces action with a fresh request.
    action = Request.create(this, profile);
    startTime = System.currentTimeMillis();
    resetProgress();
  }

  @Override
  public void onStatus(Request q, int cmd, Object data) {
    // Only status code 35 is handled: its data is an array of done flag, error text, timeout in
    // seconds, title and info text.
    if (cmd == 35) {
      Object[] status = (Object[]) data;
      boolean done = ((Boolean) status[0]).booleanValue();
      String errorText = (String) status[1];
      short timeout = ((Short) status[2]).shortValue();
      String title = (String) status[3], info = (String) status[4];
      if (done) {
        if (title != null)
          Lightpilot.showDialog(new CommandScreen(title, info, StringTable.strings[152], (short) 177, this, null));
        else {
          Lightpilot.closeCurrentDialog();
          onCommand((short) 177, null);
        }
      } else {
        // The timeout is in seconds, e.g. 30 gives a limit of 30000 ms since startTime; once it
        // passes, the error text is shown and polling stops.
        if ((System.currentTimeMillis() - startTime) > (timeout * 1000)) {
          Lightpilot.showMessage(StringTable.strings[5], errorText, null);
        } else {
          try {
            // The calling thread is blocked for three seconds before the retry, and an
            // interruption is ignored.
            java.lang.Thread.sleep(3000);
          } catch (Exception e) {
          }
          action = Request.create(this, name);
        }
      }
    }
  }

  @Override
  public void onCommand(short id, Object param) {
    switch (id) {

      case 177:
        CommandServer.resendPending();
        break;

      default:
        super.onCommand(id, param);
        break;
    }
  }

}
