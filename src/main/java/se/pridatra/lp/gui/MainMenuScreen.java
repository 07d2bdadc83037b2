/*
 * Shows the start menu as a grid of four icon items and acts as the listener for most app-wide
 * command ids. The constructor fills the grid and schedules command 60, which then reschedules
 * itself every five seconds. onCommand dispatches ids coming from menu items, dialogs and timers,
 * and passes unknown ids to TitledScreen. onEnter turns queued RemoteCommands from Request into a
 * chain of dialogs and then drops them from the queue. Exit goes through command 62, which shows a
 * splash canvas and schedules command 172 to destroy the application 200 ms later.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.com.RemoteCommand;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.widget.ActionListener;
import se.pridatra.lp.widget.GridLayout;
import se.pridatra.lp.widget.MenuItem;

/**
 * Main menu.
 */
public class MainMenuScreen extends TitledScreen implements ActionListener  {

    /**
     * Holds the four MenuItems; layout() asks it for the content height, and it is painted once in
     * the constructor.
     */
    private GridLayout menuWidgets = new GridLayout(true);
    
    private boolean active = true;
    
    /**
     * Key sequence that processKey watches for; each typed key is compared with the next character
     * of this string.
     */
    private String secretCode = "1234";
    /**
     * Number of characters of secretCode matched so far; always between 0 and secretCode.length()
     * - 1 between calls.
     */
    private int codeIndex = 0;

	public MainMenuScreen(MainCanvas sc) {
    	super(sc, 10, 0);

    	dismissible = false;
    	scrollable = true;
        layoutType = 2;
        setWrapping(true);
        
        // Each item passes this screen as its listener plus a command id (18, 50, 3 and 108 here);
        // only 3 is handled in this class, the others reach super.onCommand.
        MenuItem findItem = new MenuItem(this, "find_96x96", "find_83x83", StringTable.strings[156], null, (short) 18, 0);
        menuWidgets.addItem(findItem);
        
        MenuItem favouritesItem = new MenuItem(this, "favourites_96x96", "favourites_83x83", StringTable.strings[136], null, (short) 50, 0);
        menuWidgets.addItem(favouritesItem);
        
        MenuItem mapItem = new MenuItem(this, "map_96x96", "map_83x83", StringTable.strings[137], null, (short) 3, 0);
        menuWidgets.addItem(mapItem);
        
        MenuItem servicesItem = new MenuItem(this, "services_96x96", "services_83x83", StringTable.strings[225], null, (short) 108, 0);
        menuWidgets.addItem(servicesItem);
        
        menuWidgets.paintAll(this);
        
        // First run of command 60; after this the case 60 handler reschedules itself, so the pause
        // repeats every 5000 ms.
        if (Lightpilot.uiHelper != null) {
        	Lightpilot.uiHelper.schedule(5L * 1000L, (short) 60, this);
        }
        
    }

    /**
     * The main menu's own page menu: its home page (65) and support page (85); createMenu adds Dial a number.
     */
    @Override
    public Vector getMenuItems() {
        Vector items = new Vector();
        items.addElement(new MenuCommand(StringTable.strings[184], (short) 65));
        items.addElement(new MenuCommand(StringTable.strings[185], (short) 85));
        return items;
    }

    /**
     * Runs onEnter first so pending remote commands are turned into dialogs before the message is
     * set.
     */
    @Override
    public void onItemChanged(int item) { 
    	onEnter();
        
    	Vector menuItems = getMenuItems();
    	// This class's getMenuItems returns two commands, so the setMessage branch is taken unless
    	// a subclass returns an empty list.
    	boolean prompt = menuItems.size() > 0; 
    	if (prompt) {
    		setMessage(StringTable.strings[30], (short) 0, StringTable.strings[154], (short) 66);
    	} else {
    		showMessage(StringTable.strings[30]);
    	}
        
    }

    
    
    /* ---------------------------------------------- */
    /*  EVENT HANDLERS                                */
    /* ---------------------------------------------- */

    @Override
    public void onResult(Request s, int requestType, int errorCode, Object result) {
        // A failure of request type 29 shows a dialog that cannot be dismissed; error code 60 is
        // excluded and falls through to the default handling.
        if (requestType == 29 && errorCode != 60) {

            // display error message
            String errorMessage = AppUtil.messageForCode(errorCode);
            // The button id 62 is the one onCommand handles by showing the splash canvas and
            // scheduling shutdown, so this error leads to exit.
            CommandScreen c = new CommandScreen(StringTable.strings[5], errorMessage, StringTable.strings[152], (short) 62, null, null);
            c.dismissible = false;
            Lightpilot.showDialog(c);
            return;
        }

        super.onResult(s, requestType, errorCode, result);
    }

    @Override
    public void onStatus(Request s, int requestType, Object result) {
        // For type 27 a non-null status text is shown as a message, and a null status closes
        // whatever dialog is current.
        if (requestType == 27) {
            String message = (String) result;
            if (message != null) {
                Lightpilot.showMessage(StringTable.strings[5], message, null);
            } else {
                Lightpilot.closeCurrentDialog();
            }
        } else if (requestType == 29) {
            // Type 29 status shows the registration confirmation built from the result string,
            // with no owner screen.
            Lightpilot.showDialog(RegistrationScreen.confirmDialog((String) result, (BaseScreen)null));
        }
    }


    @Override
    public void onCommand(short id, Object result) {
        switch (id) {
            case 0:
            // Ids 0 and 37 share the exit confirmation.
            case 37: {
                // confirm exit unless the menu dialog is already shown
                BaseScreen current = Lightpilot.currentScreen;
                // If the current screen already has the exit title, the dialog is open, so a
                // second press does nothing.
                if (current != null && current.title != null && current.title.equals(StringTable.strings[30])) {
                    break;
                }
                String question = StringTable.strings[339];
                // Picks the text: with logging on it is strings[416] before the question, else
                // with a nonzero startTime strings[417] before it, else the question alone.
                String message = Settings.logEnabled
                        ? StringTable.strings[416] + "\n\n" + question
                        : Settings.startTime > 0L
                        ? StringTable.strings[417] + "\n\n" + question
                        : question;
                // Confirming sends command 62 back to this screen; current is handed to the dialog
                // as its last argument.
                Lightpilot.showDialog(new AlertDialog(StringTable.strings[30], message, StringTable.strings[150],
                        StringTable.strings[151], this, (short) 62, (short) -1, (short) -1, current));
                break;
            }

            case 3:
                ((MapScreen) Lightpilot.getScreen(3)).activate();
                break;

            // Goes through this class's processKey, so key 8 also resets the secret sequence
            // before reaching super.
            case 22: {
                processKey(8, false);
                break;
            }

            case 31:
                SettingsMenu.selectForMode(styleIndex);
                break;

            case 36:
                Lightpilot.showAbout();
                break;

            case 42:
                AppUtil.openHelpPage(Settings.helpPage);
                break;

            case 44: {
                try {
                    
                    // Record 258 is read as two UTF strings in order: operator code, then random
                    // id.
                    byte[] r = Lightpilot.loadRecord(258);

                    // Defaults used when the record is missing, giving the code "READERROR".
                    String operatorCode = "READERROR";
                    String randomID = "";
                    if (r != null) {
                        ByteArrayInputStream is = new ByteArrayInputStream(r);
                        DataInputStream dis = new DataInputStream(is);

                        operatorCode = dis.readUTF();
                        randomID = dis.readUTF();
                    }
                    
                	String code = operatorCode + randomID;
                    // When sending fails an error message is shown; on success the send time is
                    // stored and the connecting screen opens.
                    if (!AppUtil.sendToServer("reg " + code, "+15555550100", 0)) {
                        Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[106], Lightpilot.currentScreen);
                    } else {
                    	Lightpilot.lastSupportPromptMillis = System.currentTimeMillis();
                    	ConnectingScreen.show("activation");
                    }
                } catch (Throwable t) {
                    // Any failure, including a record too short for readUTF, is only logged.
                    Lightpilot.logError("Could not send SMS", t);
                }
                
                break;
            }

            case 45: {
                SubscriptionListScreen.showSubscription((String) null);
                break;
            }

            case 46:
            	RegistrationScreen.showInstallFrame(true, true);
            	break;

            // Pauses the GPS provider if present and schedules itself again five seconds later.
            case 60:
            	if (Lightpilot.gpsTracker != null) {
            		Lightpilot.gpsTracker.pauseProvider();
            	}
            	Lightpilot.uiHelper.schedule(5 * 1000L, (short) 60, this);
            		                
            	break;

            // The splash setup may throw; errors are ignored so that command 172 is still
            // scheduled.
            case 62: {
                try {
                    Lightpilot app = Lightpilot.instance;
                    app.splashScreen = new SplashCanvas();
                    AppUtil.setCanvasTitle(app.splashScreen, "Example Maps for Mobile");
                    app.display.setCurrent(app.splashScreen);
                    app.splashScreen.repaint();
                } catch (Throwable t) {
                }

                // Command 172 runs 200 ms later, giving the splash canvas time to show before
                // shutdown.
                Lightpilot.uiHelper.schedule(200L, (short) 172, this);
                break;
            }

            case 65:
                AppUtil.openHomePage();
                break;

            // Returns the display to the active screen's owner, flashes the backlight for 1000 ms
            // and clears the initialized flag.
            case 74: {
                Lightpilot.instance.display.setCurrent(Lightpilot.activeScreen.owner);
                Lightpilot.instance.display.flashBacklight(1000);
                Lightpilot.initialized = false;
                break;
            }
            // No break: after importing, control falls into case 77, so Settings.pois is then
            // cleared and settings saved.
            case 76: {
                PoiImporter.importPois(Settings.pois, Settings.poiSource);
            }
            case 77: {
                Settings.pois = null;
        		Lightpilot.saveSettings();
                break;
            }

            case 85:
                AppUtil.openHelpPage(Lightpilot.supportPage);
                break;

            case 100: {
                Request request = Request.create(this);
                Lightpilot.createAlert(StringTable.strings[261], request);
                break;
            }

            // Does nothing but reschedule itself every 60000 ms.
            case 116: {
                Lightpilot.uiHelper.schedule(60L*1000L, (short) 116, this);
                break;
            }

            // Final exit step: destroyApp(true) then notifyDestroyed.
            case 172: {
            	Lightpilot app = Lightpilot.instance;
                app.destroyApp(true);
                app.notifyDestroyed();
                break;
            }

            case 1102:
                Lightpilot.reload();
                break;

            default:
                super.onCommand(id, result);
                break;
        }
    }

    /**
     * Only id 24 is handled, by starting a MessageThread with the data; any other id is ignored
     * here and not passed to super.
     */
    @Override
    public void onCommand(short id, String data) {
    	switch (id) {
    	case 24: {
            new MessageThread(this, data).start();
    		break;
    	}
    	}
    }
    

    /**
     * Key codes are compared with the characters of secretCode; a full match resets codeIndex,
     * sends command 57 to screen 30 and returns false without passing the last key on.
     */
    @Override
    public boolean processKey(int key, boolean ctrl) {
    	// typing the whole key sequence sends a hidden command
    	if (key == secretCode.charAt(codeIndex)) {
    		codeIndex++;
    		if (codeIndex == secretCode.length()) {
    			codeIndex = 0;
    			Lightpilot.getScreen(30).onCommand((short) 57, null);
    			return false;
    		}
    	} else {
    		// A mismatching key resets the count without being tested against the first character,
    		// so a sequence must restart with a fresh first key.
    		codeIndex = 0;
    	}
    	
        return super.processKey(key, ctrl);
    }
    
    /**
     * Draws the red status line over the normal content whenever Lightpilot.statusMessage is set.
     */
    @Override
    public void paintContent(Graphics g) {
        super.paintContent(g);

        if (Lightpilot.statusMessage != null) {
            g.setColor(0xff0000);

            // The status line is centred by its width and drawn just above the soft key
            // bar.
            Screen.smallFont.drawPlainText(g, Lightpilot.statusMessage, (getWidth() - Screen.smallFont.getTextWidth(Lightpilot.statusMessage)) / 2,
                    height - topInset - Screen.smallFont.lineHeight);
        }
    }

    
    /**
     * Content height is whatever the grid needs when laid out from y = 0; scrolling relies on it.
     */
    @Override
    public boolean layout() {
    	contentHeight = menuWidgets.layout(this, 0);
    	return true;
	}

    
    /**
     * Builds one dialog per pending RemoteCommand, each given the previously built one as its last
     * argument, then shows only the last built.
     */
    @Override
    public void onEnter() {
        Vector commands = Request.pendingCommands;

        // The count is taken once, so removeCommands drops exactly the commands turned into
        // dialogs here.
        int pendingCommands = commands.size();
        if (pendingCommands > 0) {

            BaseScreen main = null;
            for (int i = 0; i < pendingCommands; i++) {

                RemoteCommand rc = (RemoteCommand) commands.elementAt(i);

                byte type = rc.type;
                // Type 4 uses firstPair when present, else secondPair; element 0 becomes the
                // dialog payload and element 1 the button text, with commands 25 or 24
                // respectively.
                if (type == 4) {

                    if (rc.firstPair != null) {
                        AlertDialog d = new AlertDialog(rc.argument,
                                                        rc.command, 
                                                        rc.firstPair[1], 
                                                        StringTable.strings[158], 
                                                        this,
                                                        (short) 25, 
                                                        (short) 7,
                                                        (short) 7,
                                                        main);

                        d.payload = rc.firstPair[0];
                        main = d;
                    } else if (rc.secondPair != null) {

                        AlertDialog d = new AlertDialog(rc.argument,
                                                        rc.command, 
                                                        rc.secondPair[1], 
                                                        StringTable.strings[158], 
                                                        this,
                                                        (short) 24, 
                                                        (short) 7,
                                                        (short) 7,
                                                        main);

                        d.payload = rc.secondPair[0];
                        main = d;
                    }

                } else if (type == 5) {
                    // Type 5 offers command 45 (subscription screen) and type 2 offers command 42
                    // (help page); both use 7 for the other two command ids.
                    AlertDialog cs = new AlertDialog(rc.argument,
                                                     rc.command,
                                                     StringTable.strings[189], 
                                                     StringTable.strings[158], 
                                                     this,
                                                     (short) 45, 
                                                     (short) 7,
                                                     (short) 7,
                                                     main);

                    main = cs;
                } else if (type == 2) {
                    AlertDialog cs = new AlertDialog(rc.argument,
                                                     rc.command,
                                                     StringTable.strings[187], 
                                                     StringTable.strings[158], 
                                                     this,
                                                     (short) 42, 
                                                     (short) 7,
                                                     (short) 7,
                                                     main);


                    main = cs;
                } else {
                    // Any other type becomes a plain CommandScreen showing the argument and
                    // command text.
                    CommandScreen cs = new CommandScreen(rc.argument, rc.command, main);
                    main = cs;
                }
            }

            Lightpilot.showDialog(main);
            // Called after the dialog is shown, removing as many commands as were read at the
            // start.
            Request.removeCommands(pendingCommands);
        }

    }
    
}
