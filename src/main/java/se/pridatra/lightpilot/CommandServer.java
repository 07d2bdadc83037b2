/*
 * Accepts connections on a local socket and turns each into a semicolon-separated command string,
 * taken either from a length-prefixed UTF-8 frame or from the query of an HTTP GET line, then runs
 * it through executeCommand. Commands open journeys, report the GPS position, list local search
 * categories or start searches by driving the application's screens. A command that arrives
 * without a licence key, or command 1 with coordinates, is kept as the pending command for
 * resendPending, and onCommand records the launch-menu choice so a replay applies it directly.
 */
package se.pridatra.lightpilot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.DetailScreen;
import se.pridatra.lp.gui.JourneyPage;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MenuScreen2;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.MapSymbol;
import se.pridatra.lp.util.PlaceEntry;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Tokenizer;

/**
 * Runs in a thread, accepting command requests on a server socket.
 */
public class CommandServer extends Thread implements ResponseHandler {
	
	/**
	 * Read once when run opens the socket, so a change only takes effect before the thread starts.
	 */
	public static int port = 13109;
	
    private ServerSocketConnection serverSocket = null;
    private boolean stopped = false;
    /**
     * Set when no licence key is present and by command 1 with coordinates; cleared only by reset.
     */
    private static String pendingCommand = null;
    /**
     * Menu code chosen for the pending launch; 0 means no choice yet, which makes command 1 show
     * the menu.
     */
    private static short pendingCode = 0;
    
    private static CommandServer instance = null;
    
	private CommandServer() {
	}
	
	/**
	 * Command 10 writes this count before its list, so it must match the isLocal filter used in
	 * those loops.
	 */
	private static int countEnabled(SearchCategory[] categories) {
		int num = 0;
		for (int i=0; i < categories.length; i++) {
			if (categories[i].isLocal) num++;
		}
		return num;
	}
	
	private static String emptyToNull(String token) {
		return (token == null || token.length() == 0) ? null : token;
	}
	
	private static PlaceEntry2 pendingLaunch = null;
	
	/**
	 * Runs the stored string again, licence check included, so without a key it is stored once
	 * more and nothing opens.
	 */
	public static void resendPending() {
		if (pendingCommand != null) {
			executeCommand(pendingCommand);
		}
	}
	
	/**
	 * The first field is the command number. "0" means success; "-1" means no licence key or an
	 * exception; commands 8 and 9 may also return "1" or "2".
	 */
	public static String executeCommand(String commandString) {
		    
		String response;
		Tokenizer st = new Tokenizer(commandString, ';');

		// Without a licence key a command opens and stores nothing: it waits as the pending
		// command, which RegistrationScreen resends after a registration that found its page twice
		// on the stack.
		if (Lightpilot.licenseKey == null) {
			pendingCommand = commandString;
			return "-1";
		}

		int command = st.nextInt();
		
		// Blocks the caller, polling every 200 ms, until a tracker with a position exists; command
		// 4 relies on this, and a socket client waits for its reply meanwhile.
		while (Lightpilot.gpsTracker == null || Lightpilot.gpsTracker.currentPosition == null) {
			try { Thread.sleep(200); } catch (InterruptedException e) {}
		}
		
		try {
			switch (command) {
				case 1:
				case 2:
				case 3:
				{
					String tLat = emptyToNull(st.nextToken());
					String tLon = emptyToNull(st.nextToken());
					
					int lat = 0;
					int lon = 0;
					
					if (tLat != null) {
						lat = Integer.parseInt(tLat);
					}
					if (tLon != null) {
						lon = Integer.parseInt(tLon);
					}
					
					String addressText = emptyToNull(st.nextToken());
					String url = emptyToNull(st.nextToken());
					String extras = emptyToNull(st.nextToken());
					String snippet = emptyToNull(st.nextToken());
					
					PlaceEntry2 pe;
					
					String categoryKey = emptyToNull(st.nextToken());
					String area = emptyToNull(st.nextToken());
					String extra = emptyToNull(st.nextToken());
					String street = emptyToNull(st.nextToken());
					
					if (addressText == null) {
						addressText = StringTable.strings[8];
					}
					
					Address address = null;
					
					// The category token is tried as a key, then as a name, and is kept as sent if
					// neither matches; an absent one becomes an empty key.
					if (categoryKey != null || area != null || extra != null || street != null) {
						address = new Address();
						if (categoryKey != null) {
							Category category = Category.findByKey(categoryKey);
							if (category == null) {
								category = Category.findByName(categoryKey);
							}
							if (category != null) {
								categoryKey = category.key;
							}
						} else {
							categoryKey = "";
						}
						address.key = categoryKey;
						address.area = area != null ? area : "";
						address.extra = extra != null ? extra : "";
						address.street = street != null ? street : "";
					}
					
					// Both coordinates 0 or empty count as no position, so the journey starts from
					// the address with the command number as mode. E.g. "1;;;;;;;;;;Main St" lands
					// here with street "Main St" and key "". Without an address, 0,0 is used as a
					// point below.
					if (lat == 0 && lon == 0 && address != null) {
						pe = new PlaceEntry2((byte) 3, addressText, address, null);
						
						pe.snippet = snippet;
						pe.url = url;
						pe.extras = extras;

						JourneyPage page = (JourneyPage)Lightpilot.getScreen(1);
						JourneyPage.open(0, address);
						if (command == 1) {
							page.startJourney(pe, 1);
						}
						else if (command == 2) {
							page.startJourney(pe, 2);
						}
						else if (command == 3) {
							page.startJourney(pe, 3);
						}
					}
					else {
						pe = new PlaceEntry2((byte) 3, addressText, address, new GeoPoint(lat, lon));
						pe.snippet = snippet;
						pe.url = url;
						pe.extras = extras;
						if (command == 1) {
							// Kept so resendPending can run this launch again; on that run the
							// code stored by onCommand is applied without the menu.
							pendingCommand = commandString;
							DetailScreen.showItem(pe, true, 0, 0);
							if (pendingCode != 0) {
								pe.onCommand(pendingCode, null);
							}
							else {
								pendingLaunch = pe;
								Vector menuList = new Vector();
								menuList.addElement(new MenuCommand(StringTable.strings[141], (short) 2));
								menuList.addElement(new MenuCommand(StringTable.strings[142], (short) 140));
								Lightpilot.showDialog(new MenuScreen2(getInstance(), StringTable.strings[153], menuList, 0, false));
							}
						}
						else if (command == 2) {
							DetailScreen.showItem(pe, true, 0, 0);
							pe.onCommand((short) 3, null);
						}
						else if (command == 3) {
							((FavouritesScreen)Lightpilot.getScreen(2)).addDestination(pe); 
						}
						
					}

					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
					return "0";
				}
				case 4: {
					GpsPoint point = Lightpilot.gpsTracker.currentPosition;
					// Whole seconds since the fix: a fix taken 4500 ms ago gives 4. Reply:
					// 0;lat;lon;speed/10;heading;0;satellites;altitude;timestamp;age.
					int age = (int)((System.currentTimeMillis() - point.timestamp) / 1000);
					response = "0;" + point.getLatMicro() + ";" + point.getLonMicro() + ";" + (point.speed / 10) + ";" + point.headingFromNorth() + ";" + 0 + ";" + point.satellites +";" + point.altitude + ";" + point.timestamp + ";" + age;
					return response;
				}
				case 5: {
					return "0";
				}
				case 6: {
					if (!Settings.logEnabled) {  
						GpsTracker.startTrip(false);
					}
					
					return "0";
				}
				case 7: {
					// Fields key;area;extra;street; unlike commands 1 to 3, empty fields stay null
					// here instead of becoming "".
					Address address = new Address();
					address.key = emptyToNull(st.nextToken());
					address.area = emptyToNull(st.nextToken());
					address.extra = emptyToNull(st.nextToken());
					address.street = emptyToNull(st.nextToken());

					JourneyPage.open(-1, address);
					Lightpilot.getScreen(1).onCommand((short) 18, null);
					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
					
					return "0";
				}
				case 8:
				case 9: {
					// Tokens are used as sent. "1" means an unknown category key, "2" no symbol
					// for the link; 8 uses the primary link with set type 0, 9 the secondary with
					// set type 1.
					String type = st.nextToken();
					String title = st.nextToken();
					String snippet = st.nextToken();

					String result;					
					
					Category category = Category.findByKey(type);
					if (category != null) {
						MapSymbol symbol = null;
						int setType = 0;
						String localName = null; 

						if (command == 8) {
							setType = 0;
							localName = snippet;
							symbol = category.primaryLink;
						}
						else {
							setType = 1;
							localName = snippet;
							symbol = category.secondaryLink;
						}
							
						if (symbol != null) {
							PlaceEntry entry = new PlaceEntry(type, localName, title, setType, symbol.typeCode);
							
							Request request = Request.create(entry, 0, Lightpilot.getScreen(11));
							Lightpilot.createAlert(StringTable.strings[261], request);
							result = "0";
						}
						else {
							result = "2";
						}
					}
					else {
						result = "1" ;
					}
					
					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());

					return result;
				}
				case 10: {   					
					// Reply is "0;count", then per local category ";code;name;" with its local
					// child count and ";code;name" per child, or "0". E.g. category 5 "Food" with
					// children 51 "Cafe" and 52 "Bar" gives 0;1;5;Food;2;51;Cafe;52;Bar.
					SearchCategory[] categories = SearchCategory.categories; 

					if (categories != null) {
							
						int localCount = countEnabled(categories);
						
						StringBuffer list = new StringBuffer();
						list.append("0;");
						list.append(localCount);
						
						for (int i = 0; i < categories.length; i++) {
							SearchCategory category = categories[i];
							
							if (!category.isLocal) continue;
							
							SearchCategory[] subCategories = category.children;
							
							int subCount = subCategories == null ? 0 : countEnabled(subCategories);
						
							list.append(";").append(category.code).append(";").append(category.toString()).append(";");
							
							if (subCount > 0) {
								list.append(subCount);
								for (int j = 0; j < subCategories.length; j++) {
									SearchCategory subCategory = subCategories[j];
									if (!subCategory.isLocal) continue;
									
									list.append(";").append(subCategory.code).append(";").append(subCategory.toString());
								}
							}
							else {
								list.append("0");
							}							
						}
						
						response = list.toString();
					}
					else {
						response = "1";
					}
					
					
					return response;
				}
				
				case 11: {
					// Fields lat;lon;offset;query. With limit 1 each call asks for the single
					// result at offset, so offsets 0, 1, 2 step through results; screen 8 is the
					// request's handler and this reply carries none.
					int latitudo = st.nextInt();
					int longitudo = st.nextInt();
					int offset = st.nextInt();
					String query = emptyToNull(st.nextToken());
					
					GeoPoint point = new GeoPoint(latitudo, longitudo);
					
					SearchQuery searchQuery = new SearchQuery();
					searchQuery.limit = 1;
					searchQuery.offset = offset;
					searchQuery.text = query;
					PlaceEntry2 entry = new PlaceEntry2((byte) 3, "", null, point); 
					searchQuery.item = entry;
					searchQuery.position = point;
					
					Request request = Request.search(searchQuery, Lightpilot.getScreen(8));

					Lightpilot.createAlert(StringTable.strings[261], request);

					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
					return "0";
				}
				
				// Unknown numbers are only logged and fall through to the "0" reply after the
				// switch.
				default: {
					Lightpilot.logMessage("CommandServer: Unknown command " + command);
				}
			}
			return "0";
		}
		catch (Exception e) {
			Lightpilot.logError("command", e);
			return "-1";
		}
	}
	
	public static CommandServer getInstance() {
		if (instance == null) {
			instance = new CommandServer();
		}
		return instance;
	}
	
	/**
	 * handleConnection already consumed "GET ", so the kept line starts at the path, capped at
	 * 4096 bytes. E.g. "/?cmd=4 HTTP/1.0" yields "4": the text from the first '=' to the next
	 * space, URL-decoded. The empty 200 reply is written before the command runs.
	 */
	private void handleHttpRequest(DataInputStream in, DataOutputStream out) throws IOException {
		int temp;
		boolean newLine = true;
		int cntNewLines = 0;
		
		byte[] bytes = new byte[4096];
	
		int pos = 0;
		
		// Keep the first line; stop after four line break characters in a row
		while (true) {
			temp = in.read();
			if (temp == -1) {
				return;
			}
			if (temp == '\r' || temp == '\n') {
				cntNewLines++;
				if (cntNewLines == 4) break;
				// Clearing newLine stops storing after the first break; any other byte resets the
				// count, so only four breaks in a row end the headers.
				newLine = false;
			}
			else {
				if (newLine && pos < bytes.length) {
					bytes[pos++] = (byte)temp;
				}
				cntNewLines = 0;
			}
		}
		
		out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));
		
		String header = new String(bytes, 0, pos, "UTF-8");

		// Try to find command
		if (header.indexOf("cmd") > 0) {
			int cmdStart = header.indexOf('=');
			int cmdEnd = header.indexOf(' ', cmdStart);
			String commandString = header.substring(cmdStart + 1, cmdEnd);
			commandString = AppUtil.urlDecode(commandString);
			executeCommand(commandString);
		}

	}
	
	/**
	 * The first four bytes are read as a big-endian int: either the length of a UTF-8 command,
	 * answered with a length-prefixed UTF-8 reply, or the ASCII "GET " of an HTTP request.
	 */
	private void handleConnection(DataInputStream in, DataOutputStream out) throws IOException {
		try {
			int length = in.readInt();
			
			// Check for HTTP request
			if (length == 0x47455420) {
				handleHttpRequest(in, out);
			}
			else {
			
				byte[] bytes = readBytes(in, length);
				String commandString = new String(bytes, "UTF-8");
				
				Lightpilot.logMessage("[CommandServer.handleCommand]: commandString = "+commandString);	
						
				String responseString = executeCommand(commandString);
	
				bytes = responseString.getBytes("UTF-8");
	
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}	    	
	}
	
	/**
	 * Reads loop because read may return fewer bytes than asked; input ending early raises
	 * EOFException, which run logs.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length " + length);
		}
		byte[] chunk = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n == -1) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
	
	public static void reset() {
		pendingCommand = null;
		pendingCode = 0;
		pendingLaunch = null;
	}
	
	@Override
	public void onResult(Request request, int status, int count, Object extra) {
	}
	
	@Override
	public void onStatus(Request request, int status, Object extra) {
	}
	
	/**
	 * Acts only while a launch is pending: remembers the code for later replays and passes it on
	 * to that place.
	 */
	@Override
	public void onCommand(short command, Object extra) {
		if (pendingLaunch != null) {
			pendingCode = command; 
			pendingLaunch.onCommand(command, extra);
		}
	}

	/**
	 * Opens the socket once and ends if that fails. Connections are handled one at a time here, so
	 * one waiting for a GPS fix holds up the next; errors are logged and the loop goes on.
	 */
	@Override
	public void run() {
	    try {
			serverSocket = (ServerSocketConnection)Connector.open("socket://:" + port);
	    }
	    catch (Throwable th) {
			Lightpilot.logError("Failed to start command server", th);
			return;
	    }
	    
	    Lightpilot.logMessage("Established command server on port " + port);
	    
	    while (!stopped) {
	        try {
		    SocketConnection serverConn = (SocketConnection)serverSocket.acceptAndOpen();
		    Lightpilot.logMessage("CommandServer: accept");
		    try {
		        handleConnection(serverConn.openDataInputStream(), serverConn.openDataOutputStream());
		    }
		    finally {
		        serverConn.close();
		    }
		}
		catch (Throwable th) {
		    Lightpilot.logError("CommandServer error", th);
		}
	    }
	}
}
