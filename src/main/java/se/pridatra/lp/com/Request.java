/*
 * Runs one request to the navigation server: it packs the call's arguments into a binary body,
 * sends it on its own thread and parses the answer by request kind. The static factories choose
 * the kind and its arguments, then call start(). start() either queues the request until a licence
 * key exists, or arms a shared watchdog timer and starts the worker thread. run() writes the
 * header and writeParams, connects, reads the result code, readPayload and any RemoteCommands, and
 * passes the outcome to hand(). hand() calls the ResponseHandler on the display thread, and
 * finish() makes sure only one final outcome reaches it. The deferred queue, the pending commands,
 * the online flag, the byte counter and the single Timer are shared by all requests.
 */
package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.gui.DetailScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.MainMenuScreen2;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Airspace;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.MapTile;
import se.pridatra.lp.util.MapTypeInfo;
import se.pridatra.lp.util.PlaceEntry;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.PlaceRecord;
import se.pridatra.lp.util.ServiceEntry;
import se.pridatra.lp.util.StreamStringCodec;
import se.pridatra.lp.util.TrackSet;
import se.pridatra.lp.util.TrafficMessage;

/**
 * One request to the navigation server, run on its own thread, which its factory starts.
 * The server address is the app property Nav-Server ("host:port"; Nav-Server-Alternate when the
 * alternate flag is set). Protocol 0 posts the request to http://host:port/lp, protocol 1 sends it
 * over socket://host:port as an int length and the bytes.
 * A request is a header (short 1, short kind, sstr version, sstr key, sstr device id, bstr
 * language) and the kind's parameters. An answer is a short result code, then the kind's payload
 * (code 0) or a server text (sstr), then a byte count of RemoteCommands.
 */
public class Request implements Runnable {

	/** Bytes read from server answers, counted by every parser. */
	public static int bytesRead = 0;

	/** Server messages waiting for the main menu. Type 1 commands are executed instead. */
	public static Vector pendingCommands = new Vector();

	/** Requests made before a licence key is stored, started after a registration that sets one. */
	private static Vector deferred = new Vector();

	/**
	 * Set to true when any request reads a result code; nothing in this class sets it back to
	 * false.
	 */
	private static boolean online = false;

	/**
	 * One Timer shared by every request's watch task, created lazily under the class lock in
	 * start().
	 */
	private static Timer watchdog = null;

	/** 0 created, 1 deferred until registration, 2 connecting, 7 connected, 8 finished. */
	public int state = 0;

	/** TRUE once the answer was handed to the handler. */
	public Boolean completed = Boolean.FALSE;

	/**
	 * The request kind selects both the parameter layout in writeParams and the answer layout in
	 * readPayload, so a new kind needs a case in each.
	 */
	private final int kind;
	private final ResponseHandler handler;
	private final Object[] args;
	/**
	 * The transport starts from Settings.fontSize: 0 means HTTP POST, and any other value means a
	 * raw socket. The connection test replaces it.
	 */
	private int protocol = Settings.fontSize;
	private boolean alternate = Settings.invertColors;
	/**
	 * The code reported when the request fails or times out: 1000 until the request is sent and a
	 * stream is open, 1002 from then on. A cancel reports 1003.
	 */
	private int failure = 1000;
	private boolean finished = false;
	/**
	 * The wall-clock time after which the watchdog ends the request. It is zero until start()
	 * calls keepAlive().
	 */
	private long deadline = 0;
	private Connection connection = null;
	private DataInputStream in = null;
	/**
	 * Only the socket transport stores its output stream here, because the HTTP path closes its
	 * stream before the answer is read. release() closes whatever is stored.
	 */
	private DataOutputStream output = null;

	private Request(int kind, ResponseHandler handler, Object[] args) {
		this.kind = kind;
		this.handler = handler;
		this.args = args;
	}

	public static Request create(PlaceEntry query, int page, ResponseHandler h) {
		return new Request(3, h, new Object[] {query, new Integer(page)}).start();
	}

	public static Request search(SearchQuery q, ResponseHandler h) {
		return new Request(7, h, new Object[] {q}).start();
	}

	public static Request search(String text, GeoPoint pos, ResponseHandler h) {
		SearchQuery q = new SearchQuery();
		// A limit of 1 asks the server for a single result for the text.
		q.limit = 1;
		q.text = text;
		q.position = pos;
		return search(q, h);
	}

	public static Request requestAddress(Address a, boolean exact, PlaceEntry2 context, ResponseHandler h) {
		return new Request(1, h, new Object[] {a, new Boolean(exact), context}).start();
	}

	public static Request create(String countryKey, String from, String to, String via, ResponseHandler h) {
		return new Request(8, h, new Object[] {countryKey, from, to, via}).start();
	}

	public static Request requestDetails(GeoPoint p, ResponseHandler h) {
		return new Request(6, h, new Object[] {p}).start();
	}

	public static Request create(String name, String description, ResponseHandler h) {
		return new Request(9, h, new Object[] {name, description}).start();
	}

	/** positions holds Object[]{GpsPoint, Integer heading}; null sends only the PIN. */
	public static Request submit(Vector positions, ResponseHandler h) {
		Vector copy = new Vector();
		// A null vector leaves the copy empty, so the body carries a count of 0. The copy is made
		// at call time because the body is written later on the worker thread, so later changes to
		// the caller's vector do not change what is sent.
		for (int i = 0; positions != null && i < positions.size(); i++) {
			copy.addElement(positions.elementAt(i));
		}
		return new Request(11, h, new Object[] {copy}).start();
	}

	public static Request send(PlaceEntry2 marker, ResponseHandler h) {
		return new Request(13, h, new Object[] {marker}).start();
	}

	public static Request create(ResponseHandler h, PlaceEntry2 dest, GpsPoint fix, String eta, String service, String message, int uid, int tripStatus) {
		return new Request(14, h, new Object[] {dest, fix, eta, service, message, new Integer(uid), new Integer(tripStatus)}).start();
	}

	public static Request create(GeoPoint pos, Vector waypoints, int routeType, int hash, ResponseHandler h) {
		return new Request(15, h, new Object[] {pos, waypoints, new Integer(routeType), new Integer(hash)}).start();
	}

	public static Request create(ServiceEntry s, GeoPoint pos, ResponseHandler h) {
		return new Request(17, h, new Object[] {s, pos}).start();
	}

	public static Request create(boolean notModified, String profile, boolean silent, Vector changed, ResponseHandler h) {
		return new Request(18, h, new Object[] {new Boolean(notModified), profile, new Boolean(silent), changed}).start();
	}

	public static Request create(ResponseHandler h) {
		return new Request(27, h, new Object[0]).start();
	}

	/** The connection test also uses the given protocol and alternate flag for its transport. */
	public static Request create(ResponseHandler h, int protocol, boolean alternate) {
		// The fields are set before start() so that both run() and writeParams see the tested
		// transport and alternate flag rather than the stored settings.
		Request r = new Request(20, h, new Object[0]);
		r.protocol = protocol;
		r.alternate = alternate;
		return r.start();
	}

	public static Request createFromSettings(ResponseHandler h) {
		return new Request(21, h, new Object[0]).start();
	}

	/** Returns null for a key holding anything but letters and digits. */
	public static Request create(String key, ResponseHandler h, boolean b) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Only digits and upper- or lower-case letters pass. A key such as "AB-12" stops at the
		// '-' and returns null before anything is sent.
		for (int i = 0; i < key.length(); i++) {
			if (!Character.isDigit(key.charAt(i)) && !Character.isUpperCase(key.charAt(i)) && !Character.isLowerCase(key.charAt(i))) {
				return null;
			}
		}
		// The key and flag are serialised now, so writeParams for kind 12 only copies these bytes.
		StreamStringCodec.writeByteString(out, key);
		out.writeBoolean(b);
		return new Request(12, h, new Object[] {bytes.toByteArray()}).start();
	}

	public static Request create(ResponseHandler h, String profile) {
		return new Request(35, h, new Object[] {profile}).start();
	}

	public static Request createFor(ResponseHandler h) {
		return new Request(16, h, new Object[0]).start();
	}

	public static Request create(String code, ResponseHandler h) {
		return new Request(19, h, new Object[] {code}).start();
	}

	public static Request create(GeoPoint p, int count, int height, int lineHeight, int color, boolean b, ResponseHandler h) {
		return new Request(31, h, new Object[] {p, new Integer(count), new Integer(height), new Integer(lineHeight), new Integer(color), new Boolean(b)}).start();
	}

	public static Request create(String idList, GeoPoint pos, Vector waypoints, int offset, int routeType, ResponseHandler h) {
		return new Request(22, h, new Object[] {idList, pos, waypoints, new Integer(offset), new Integer(routeType)}).start();
	}

	public static Request fetchTiles(GeoPoint center, float scale, int width, int height, Vector keys, boolean follow, int speed, String label, ResponseHandler h) {
		return new Request(32, h, new Object[] {center, new Float(scale), new Integer(width), new Integer(height), keys, new Boolean(follow), new Integer(speed), label}).start();
	}

	public static Request fetchLayer(TrackSet layer, GeoBounds b, float scale, String filter, int limit, ResponseHandler h) {
		return new Request(10, h, new Object[] {layer, b, new Float(scale), filter, new Integer(limit)}).start();
	}

	public static Request requestDetails(PlaceEntry2 item, int windowHeight, GeoPoint pos, String session, boolean flag, boolean details, boolean address, boolean weather, int height, int lineHeight, int color, ResponseHandler h) {
		return new Request(23, h, new Object[] {item, new Integer(windowHeight), pos, session, new Boolean(flag), new Boolean(details), new Boolean(address), new Boolean(weather), new Integer(height), new Integer(lineHeight), new Integer(color)}).start();
	}

	/** The answer fills the texts of the TrafficMessage items through DetailScreen.updateItem. */
	public static Request requestPois(Vector items, ResponseHandler h) {
		return new Request(25, h, new Object[] {items}).start();
	}

	public static Request requestUpdate(GeoPoint p, ResponseHandler h) {
		return new Request(4, h, new Object[] {p}).start();
	}

	/** The answer is read into route (waypoint indexes count from route.getOffset()). */
	public static Request route(se.pridatra.lp.route.Route route, GeoPoint from, ResponseHandler h) {
		return new Request(5, h, new Object[] {route, from}).start();
	}

	public static Request traffic(TrackSet set, GeoPoint pos, se.pridatra.lp.route.Route route, ResponseHandler h) {
		return new Request(24, h, new Object[] {set, pos, route}).start();
	}

	public static Request vectorTiles(GeoBounds b, ResponseHandler h) {
		return new Request(26, h, new Object[] {b}).start();
	}

	/** The start-up request: its answer is the terms text. */
	public static Request startup(ResponseHandler h) {
		return new Request(29, h, new Object[0]).start();
	}

	/** Starts the request, or queues it while no licence key is stored and it is no registration kind. */
	private Request start() {
		// The kinds 12, 16, 19, 20, 21, 29 and 35 may run without a key. A request of any other
		// kind gets state 1, with no thread and no timer, until deliver() restarts the queue, or
		// clearPending() or cancel() drops it.
		if (Lightpilot.licenseKey == null && kind != 12 && kind != 16 && kind != 19 && kind != 20 && kind != 21 && kind != 29 && kind != 35) {
			state = 1;
			deferred.addElement(this);
			return this;
		}
		// The deadline must be set before the timer is scheduled, or the first check would compare
		// against 0 and time out at once.
		keepAlive();
		synchronized (Request.class) {
			if (watchdog == null) {
				watchdog = new Timer();
			}
		}
		// The first check runs after 5 s and then every 5 s. A request whose last keepAlive was at
		// t reports failure somewhere between t+60 s and t+65 s. Later ticks only repeat hand(),
		// and finish() ignores those repeats until the task cancels itself.
		watchdog.schedule(new TimerTask() {
			public void run() {
				if (isFinished()) {
					// TimerTask.cancel: this watch ends with its request
					cancel();
				} else if (System.currentTimeMillis() > deadline) {
					hand(failure, null);
				}
			}
		}, 5000L, 5000L);
		new Thread(this).start();
		return this;
	}

	/** Pushes the inactivity timeout back. */
	public void keepAlive() {
		deadline = System.currentTimeMillis() + 60000L;
	}

	public boolean isFinished() {
		return finished;
	}

	public void cancel() {
		deferred.removeElement(this);
		// A request that is still queued is also ended here, so its handler receives code 1003
		// even though it never ran.
		fail(1003, null);
	}

	private void fail(int code, Object text) {
		// Only the first call to reach finish() closes the streams and notifies the handler. A
		// timeout that comes after a cancel is dropped.
		if (finish()) {
			release(this);
			handler.onResult(this, kind, code, text);
		}
	}

	/**
	 * The check and the set happen under one lock because cancel() may come from any thread while
	 * hand() runs on the display thread.
	 */
	private synchronized boolean finish() {
		if (finished) {
			return false;
		}
		finished = true;
		state = 8;
		return true;
	}

	public static void clearPending() {
		deferred.removeAllElements();
	}

	public static boolean isOnline() {
		return online;
	}

	public static void removeCommands(int n) {
		// Removes from the front, at most n items, and stops early when the vector is empty.
		for (int i = 0; i < n && pendingCommands.size() > 0; i++) {
			pendingCommands.removeElementAt(0);
		}
	}

	/** Operator code and random id from record 258; a random id is made and stored when it is missing. */
	public static String getDeviceId() {
		try {
			byte[] r = Lightpilot.loadRecord(258);
			// A stored record holds two UTF strings, and the result is their concatenation.
			if (r != null && r.length > 1) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(r));
				return dis.readUTF() + dis.readUTF();
			}
			// The shift makes the value non-negative, and the remainder keeps at most ten digits.
			// For example, a raw -2 becomes 9223372036854775807, which gives "6854775807".
			String id = Long.toString((new Random().nextLong() >>> 1) % 10000000000L);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// An empty first string is stored, so a later read returns "" + id, the same text
			// returned now.
			out.writeUTF("");
			out.writeUTF(id);
			Lightpilot.saveRecord(258, bytes.toByteArray(), true);
			return id;
		} catch (Exception e) {
			Lightpilot.logError("getDeviceId", e);
			// On a storage or parse error the request goes out with an empty device id.
			return "";
		}
	}

	static DataInputStream getStream(Request r) {
		return r.in;
	}

	static void release(Request r) {
		// Each close has its own try, so a failing stream still lets the others close. The fields
		// are nulled, so a second release does nothing.
		try {
			if (r.in != null) {
				r.in.close();
			}
		} catch (Exception e) {}
		r.in = null;
		try {
			if (r.output != null) {
				r.output.close();
			}
		} catch (Exception e) {}
		r.output = null;
		try {
			if (r.connection != null) {
				r.connection.close();
			}
		} catch (Exception e) {}
		r.connection = null;
	}

	public void run() {
		try {
			state = 2;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream body = new DataOutputStream(bytes);
			// The header is written before the kind's parameters, in the fixed order the server
			// reads.
			body.writeShort(1);
			body.writeShort(kind);
			StreamStringCodec.writeShortString(body, Lightpilot.version);
			StreamStringCodec.writeShortString(body, Lightpilot.licenseKey);
			StreamStringCodec.writeShortString(body, getDeviceId());
			StreamStringCodec.writeByteString(body, Settings.getLanguageCode());
			writeParams(body);
			byte[] data = bytes.toByteArray();

			// Falls back to Nav-Server when the alternate property is missing. With neither
			// property set, the request fails with code 1000.
			String address = Lightpilot.instance.getAppProperty(alternate ? "Nav-Server-Alternate" : "Nav-Server");
			if (address == null) {
				address = Lightpilot.instance.getAppProperty("Nav-Server");
			}
			if (address == null) {
				throw new IOException("No Nav-Server property");
			}
			DataOutputStream out;
			if (protocol == 0) {
				HttpConnection http = (HttpConnection) Connector.open("http://" + address + "/lp");
				connection = http;
				http.setRequestMethod(HttpConnection.POST);
				http.setRequestProperty("Content-Type", "application/octet-stream");
				out = http.openDataOutputStream();
				out.write(data);
				// The upload is closed before getResponseCode, which needs the whole body to have
				// been sent.
				out.close();
				state = 7;
				// A non-200 status throws while failure is still 1000, so the handler receives
				// 1000.
				if (http.getResponseCode() != HttpConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode());
				}
				in = http.openDataInputStream();
			} else {
				StreamConnection socket = (StreamConnection) Connector.open("socket://" + address);
				connection = socket;
				out = socket.openDataOutputStream();
				output = out;
				// The int length prefix tells the server where the body ends, because the socket
				// stays open for the answer.
				out.writeInt(data.length);
				out.write(data);
				out.flush();
				state = 7;
				in = socket.openDataInputStream();
			}
			// From here on, any error or timeout is reported as 1002, meaning the request was sent
			// but its answer failed.
			failure = 1002;

			StreamStringCodec codec = new StreamStringCodec(true);
			int code = in.readShort();
			online = true;
			// Only code 0 carries the kind's payload. Any other code carries one server text,
			// which reaches the handler through fail().
			Object payload = (code == 0) ? readPayload(in, codec) : codec.readShortString(in);
			// The command count is one unsigned byte. At end of stream read() returns -1, and no
			// commands are read.
			int n = in.read();
			for (int i = 0; i < n; i++) {
				RemoteCommand rc = new RemoteCommand(in, codec);
				// Type 1 commands run at once on this worker thread. All others wait in
				// pendingCommands.
				if (rc.type == 1) {
					rc.execute();
				} else {
					pendingCommands.addElement(rc);
				}
			}
			hand(code, payload);
			new StreamDrainer(this).start();
		} catch (Throwable e) {
			Lightpilot.logError("Request " + kind, e);
			release(this);
			hand(failure, null);
		}
	}

	/**
	 * Hands the answer to the handler on MicroEmulator's event thread, the only thread its UI may be
	 * changed on (its command menu, repaints): code -1 a part of the answer while it is read, 0 the
	 * payload, another code the server's text or a failure. The request ends on that thread, so a
	 * cancel there comes wholly before or after its answer.
	 */
	private void hand(final int code, final Object payload) {
		Lightpilot.instance.display.callSerially(new Runnable() {
			public void run() {
				try {
					// Partial results are dropped once the request has ended, so a cancelled
					// stream produces no more status calls.
					if (code == -1 && !finished) {
						handler.onStatus(Request.this, kind, payload);
					} else if (code == 0 && finish()) {
						deliver(payload);
					} else if (code > 0) {
						fail(code, payload);
					}
				} catch (Throwable e) {
					Lightpilot.logError("Request " + kind, e);
				}
			}
		});
	}

	private void deliver(Object payload) throws IOException {
		// For kind 12, index 2 of the payload is the first short string read after the status byte
		// (see readPayload).
		if (kind == 12 && ((Object[]) payload)[2] != null) {
			// A registration that sets a key stores it and starts the requests that waited for it
			String key = (String) ((Object[]) payload)[2];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(key);
			// Stores the key in record 257 as one UTF string.
			Lightpilot.saveRecord(257, bytes.toByteArray(), true);
			Lightpilot.licenseKey = key;
		}
		if (kind == 18) {
			Object[] s = (Object[]) payload;
			PlaceEntry2[] items = (PlaceEntry2[]) s[4];
			((FavouritesScreen) handler).deliverData(((Boolean) args[2]).booleanValue(), ((Boolean) s[0]).booleanValue(), (String) s[1],
					((Integer) s[2]).intValue(), ((Integer) s[3]).intValue(), items.length, items, (Vector) s[5]);
			// The favourites data has already gone to deliverData, so onStatus receives null for
			// kind 18.
			payload = null;
		}
		if (kind == 25) {
			Object[] texts = (Object[]) ((Object[]) payload)[0];
			// The texts come in triples of id, text and text. The last argument is true only for
			// the final triple, for example when i is 3 and the array holds 6 entries. An empty
			// array makes no calls.
			for (int i = 0; i < texts.length; i += 3) {
				((DetailScreen) handler).updateItem(((Integer) texts[i]).intValue(), (String) texts[i + 1], (String) texts[i + 2], i + 3 == texts.length);
			}
			// The handler then receives the flagged PlaceEntry2 vector rather than the texts.
			payload = ((Object[]) payload)[1];
		}
		completed = Boolean.TRUE;
		// A success reaches the handler through onStatus, and ends with completed set. Failures go
		// through onResult instead.
		handler.onStatus(this, kind, payload);
		if (kind == 12 && Lightpilot.licenseKey != null) {
			// The queue is swapped before it is walked, so a request queued during the loop goes
			// into the new vector and is not visited twice.
			Vector waiting = deferred;
			deferred = new Vector();
			for (int i = 0; i < waiting.size(); i++) {
				((Request) waiting.elementAt(i)).start();
			}
		}
	}

	private static void writePoint(DataOutputStream out, GeoPoint p) throws IOException {
		// Writes a presence flag, then latitude and longitude as micro-degree ints. A null point
		// costs one byte.
		out.writeBoolean(p != null);
		if (p != null) {
			out.writeInt(p.getLatMicro());
			out.writeInt(p.getLonMicro());
		}
	}

	private static void writeBounds(DataOutputStream out, GeoBounds b) throws IOException {
		writePoint(out, new GeoPoint(b.minX, b.minY));
		writePoint(out, new GeoPoint(b.maxX, b.maxY));
	}

	/**
	 * Sends the places from index from onward, preceded by their count as a short. With 5
	 * waypoints and from 2, it writes 3 and then entries 2, 3 and 4. A from past the end writes 0
	 * and no entries.
	 */
	private static void writePlaces(DataOutputStream out, Vector places, int from, boolean includeRead) throws IOException {
		int n = places == null ? 0 : places.size() - from;
		out.writeShort(Math.max(n, 0));
		for (int i = 0; i < n; i++) {
			((PlaceEntry2) places.elementAt(from + i)).writeTo(out, 0, includeRead);
		}
	}

	private void writeParams(DataOutputStream out) throws IOException {
		switch (kind) {
		case 1:
			((Address) args[0]).write(out);
			out.writeBoolean(((Boolean) args[1]).booleanValue());
			break;
		case 3: {
			PlaceEntry q = (PlaceEntry) args[0];
			StreamStringCodec.writeByteString(out, q.name);
			StreamStringCodec.writeByteString(out, q.description);
			StreamStringCodec.writeByteString(out, q.address);
			out.writeByte(q.kind);
			out.writeInt(q.cooldown);
			StreamStringCodec.writeByteString(out, q.extra);
			out.writeShort(((Integer) args[1]).intValue());
			break;
		}
		case 4:
		case 6:
			writePoint(out, (GeoPoint) args[0]);
			break;
		case 26:
			writeBounds(out, (GeoBounds) args[0]);
			break;
		case 5: {
			se.pridatra.lp.route.Route route = (se.pridatra.lp.route.Route) args[0];
			writePoint(out, (GeoPoint) args[1]);
			out.writeByte(route.type);
			writePlaces(out, route.getWaypoints(), route.getOffset(), false);
			// The route settings: 1 avoid motorways, 2 avoid ferries, 4 avoid unpaved roads, 8 fast calculation
			out.writeByte((Settings.showSpeed ? 1 : 0) | (Settings.keepScreenOn ? 2 : 0) | (Settings.showScale ? 4 : 0) | (Settings.tileScale == 5200 ? 8 : 0));
			break;
		}
		case 7: {
			SearchQuery q = (SearchQuery) args[0];
			out.writeByte(q.limit);
			out.writeShort(q.offset);
			StreamStringCodec.writeShortString(out, q.text);
			writePoint(out, q.position);
			out.writeInt(q.type);
			StreamStringCodec.writeByteString(out, q.prefix);
			break;
		}
		case 8:
		case 9:
			for (int i = 0; i < args.length; i++) {
				StreamStringCodec.writeByteString(out, (String) args[i]);
			}
			break;
		case 10: {
			writeBounds(out, (GeoBounds) args[1]);
			out.writeFloat(((Float) args[2]).floatValue());
			StreamStringCodec.writeByteString(out, (String) args[3]);
			out.writeInt(((Integer) args[4]).intValue());
			break;
		}
		case 11: {
			Vector positions = (Vector) args[0];
			StreamStringCodec.writeByteString(out, Settings.theme);
			out.writeShort(positions.size());
			for (int i = 0; i < positions.size(); i++) {
				Object[] pair = (Object[]) positions.elementAt(i);
				((GpsPoint) pair[0]).writeTo(out, true);
				out.writeInt(((Integer) pair[1]).intValue());
			}
			break;
		}
		case 12:
			// The bytes were built and checked in the key factory.
			out.write((byte[]) args[0]);
			break;
		case 13: {
			PlaceEntry2 marker = (PlaceEntry2) args[0];
			out.writeInt(Settings.selectedIndex);
			StreamStringCodec.writeByteString(out, Settings.activeMode);
			out.writeByte(Settings.altitudeUnit);
			out.writeLong(Settings.startTime);
			out.writeLong(Settings.endTime);
			out.writeBoolean(marker != null);
			if (marker != null) {
				marker.writeTo(out, 0, false);
			}
			// The tracker's track follows the optional marker, written from its current position.
			Lightpilot.gpsTracker.writeTrack(out, Lightpilot.gpsTracker.currentPosition);
			break;
		}
		case 14: {
			// The field order on the wire is service, message, ETA, uid and trip status, followed
			// by the optional destination and fix, each behind a presence flag.
			StreamStringCodec.writeByteString(out, (String) args[3]);
			StreamStringCodec.writeShortString(out, (String) args[4]);
			StreamStringCodec.writeByteString(out, (String) args[2]);
			out.writeInt(((Integer) args[5]).intValue());
			out.writeInt(((Integer) args[6]).intValue());
			out.writeBoolean(args[0] != null);
			if (args[0] != null) {
				((PlaceEntry2) args[0]).writeTo(out, 0, false);
			}
			out.writeBoolean(args[1] != null);
			if (args[1] != null) {
				((GpsPoint) args[1]).writeTo(out, false);
			}
			break;
		}
		case 15:
			writePoint(out, (GeoPoint) args[0]);
			out.writeByte(((Integer) args[2]).intValue());
			out.writeInt(((Integer) args[3]).intValue());
			writePlaces(out, (Vector) args[1], 0, false);
			break;
		case 17: {
			ServiceEntry s = (ServiceEntry) args[0];
			out.writeShort(s.type);
			StreamStringCodec.writeByteString(out, s.title);
			StreamStringCodec.writeShortString(out, s.url);
			StreamStringCodec.writeShortString(out, s.note);
			writePoint(out, (GeoPoint) args[1]);
			break;
		}
		case 18:
			out.writeBoolean(((Boolean) args[0]).booleanValue());
			StreamStringCodec.writeByteString(out, (String) args[1]);
			out.writeBoolean(((Boolean) args[2]).booleanValue());
			writePlaces(out, (Vector) args[3], 0, true);
			out.writeInt(SearchCategory.version);
			out.writeInt(Category.version);
			break;
		case 19:
		case 35:
			StreamStringCodec.writeShortString(out, (String) args[0]);
			break;
		case 20:
			out.writeByte(protocol);
			out.writeBoolean(alternate);
			break;
		case 21:
			out.writeByte(Settings.requestMode);
			break;
		case 22:
			StreamStringCodec.writeShortString(out, (String) args[0]);
			writePoint(out, (GeoPoint) args[1]);
			out.writeByte(((Integer) args[4]).intValue());
			writePlaces(out, (Vector) args[2], ((Integer) args[3]).intValue(), false);
			break;
		case 23: {
			PlaceEntry2 item = (PlaceEntry2) args[0];
			StreamStringCodec.writeByteString(out, item.getName());
			writePoint(out, item.location);
			writePoint(out, (GeoPoint) args[2]);
			StreamStringCodec.writeByteString(out, (String) args[3]);
			// Writes args 4 to 7 in order: flag, details, address and weather.
			for (int i = 4; i < 8; i++) {
				out.writeBoolean(((Boolean) args[i]).booleanValue());
			}
			out.writeShort(((Integer) args[1]).intValue());
			out.writeShort(((Integer) args[8]).intValue());
			out.writeShort(((Integer) args[9]).intValue());
			out.writeInt(((Integer) args[10]).intValue());
			break;
		}
		case 24: {
			se.pridatra.lp.route.Route route = (se.pridatra.lp.route.Route) args[2];
			writePoint(out, (GeoPoint) args[1]);
			out.writeByte(((TrackSet) args[0]).type);
			writePlaces(out, route.getWaypoints(), route.getOffset(), false);
			break;
		}
		case 25: {
			Vector items = (Vector) args[0];
			Vector ids = new Vector();
			for (int i = 0; i < items.size(); i++) {
				// Only TrafficMessage items send their ids. Other items in the vector are skipped.
				if (items.elementAt(i) instanceof TrafficMessage) {
					ids.addElement(items.elementAt(i));
				}
			}
			out.writeShort(ids.size());
			for (int i = 0; i < ids.size(); i++) {
				out.writeInt(((TrafficMessage) ids.elementAt(i)).id);
			}
			break;
		}
		case 31:
			writePoint(out, (GeoPoint) args[0]);
			out.writeByte(((Integer) args[1]).intValue());
			out.writeShort(((Integer) args[2]).intValue());
			out.writeShort(((Integer) args[3]).intValue());
			out.writeInt(((Integer) args[4]).intValue());
			out.writeBoolean(((Boolean) args[5]).booleanValue());
			break;
		case 32: {
			Vector keys = (Vector) args[4];
			writePoint(out, (GeoPoint) args[0]);
			out.writeFloat(((Float) args[1]).floatValue());
			out.writeShort(((Integer) args[2]).intValue());
			out.writeShort(((Integer) args[3]).intValue());
			out.writeBoolean(((Boolean) args[5]).booleanValue());
			out.writeShort(((Integer) args[6]).intValue());
			StreamStringCodec.writeByteString(out, (String) args[7]);
			out.writeByte(Settings.mapType);
			// A count of -1 means no key list, which differs from 0, an empty list.
			out.writeShort(keys == null ? -1 : keys.size());
			for (int i = 0; keys != null && i < keys.size(); i++) {
				StreamStringCodec.writeByteString(out, (String) keys.elementAt(i));
			}
			break;
		}
		default:
			break;
		}
	}

	private Object readPayload(DataInputStream in, StreamStringCodec codec) throws IOException {
		switch (kind) {
		case 1:
			// The route is paired with the caller's context entry, which is passed through
			// unchanged.
			return new Object[] {new se.pridatra.lp.util.Route(in), args[2]};
		case 3: {
			PlaceEntry query = (PlaceEntry) args[0];
			// The answer page is built from the query and its extra text, then filled from the
			// stream.
			PlaceEntry page = new PlaceEntry(query, query.extra);
			page.readFrom(in, codec);
			return page;
		}
		case 5:
			((se.pridatra.lp.route.Route) args[0]).readFrom(in, codec);
			return args[0];
		case 6:
			return new Address(in, codec);
		case 7:
			return new se.pridatra.lp.util.Route(((SearchQuery) args[0]).item, in, codec, false);
		case 8:
			return new se.pridatra.lp.util.Route(in);
		case 9:
			return new GeoPoint(in.readInt(), in.readInt());
		case 10:
		case 24:
			((TrackSet) args[0]).read(in, codec);
			return args[0];
		case 12:
			return new Object[] {new Byte(in.readByte()), null, codec.readShortString(in), null, codec.readShortString(in),
					codec.readShortString(in), codec.readShortString(in), codec.readShortString(in), codec.readShortString(in)};
		case 14:
			return new Object[] {new Integer(in.readByte()), codec.readShortString(in), codec.readShortString(in), codec.readShortString(in),
					codec.readByteString(in), codec.readShortString(in), new Integer(in.readInt())};
		case 15: {
			// Slot 0 holds the hash the request sent, and each following slot holds two ints and
			// an Address. A count of 2 gives an array of length 3.
			Object[] legs = new Object[in.readShort() + 1];
			legs[0] = args[3];
			for (int i = 1; i < legs.length; i++) {
				legs[i] = new Object[] {new Integer(in.readInt()), new Integer(in.readInt()), new Address(in, codec)};
			}
			return legs;
		}
		case 16: {
			Object[] list = new Object[] {codec.readShortString(in), codec.readShortString(in), new Vector()};
			for (int i = in.readShort(); i > 0; i--) {
				((Vector) list[2]).addElement(new PlaceRecord(in, codec));
			}
			return list;
		}
		case 17: {
			String[] fields = new String[7];
			for (int i = 0; i < 7; i++) {
				fields[i] = codec.readShortString(in);
			}
			return fields;
		}
		case 18:
			return readSync(in, codec);
		case 22: {
			Object[] detour = new Object[] {codec.readShortString(in), codec.readShortString(in), null, null};
			if (in.readBoolean()) {
				Airspace outline = new Airspace(in, codec);
				if (in.readBoolean()) {
					// The detour's route, through the waypoints the request sent
					outline.route = new se.pridatra.lp.route.Route((Vector) args[2], ((Integer) args[4]).intValue(), ((Integer) args[3]).intValue(), null, false, null, null);
					outline.route.readFrom(in, codec);
				}
				detour[2] = outline;
			}
			int[] ids = new int[in.readShort()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = in.readInt();
			}
			detour[3] = ids;
			return detour;
		}
		case 23:
			// A status byte of 0 means five texts. Any other value means one blob, which is null
			// when its length is 0.
			if (in.readByte() == 0) {
				return new Object[] {args[0], codec.readShortString(in), codec.readShortString(in), codec.readShortString(in),
						codec.readShortString(in), codec.readShortString(in)};
			}
			return new Object[] {args[0], readBlob(in)};
		case 25: {
			// One short count gives that many id, text, text triples. For example, 2 gives 6
			// slots.
			Object[] texts = new Object[in.readShort() * 3];
			for (int i = 0; i < texts.length; i += 3) {
				texts[i] = new Integer(in.readInt());
				texts[i + 1] = codec.readShortString(in);
				texts[i + 2] = codec.readShortString(in);
			}
			Vector flagged = new Vector();
			for (int i = in.readShort(); i > 0; i--) {
				flagged.addElement(new PlaceEntry2(in, codec, 0, 7));
			}
			return new Object[] {texts, flagged};
		}
		case 26: {
			se.pridatra.lp.map.MapTile[] tiles = new se.pridatra.lp.map.MapTile[in.readShort()];
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = new se.pridatra.lp.map.MapTile(in);
			}
			return tiles;
		}
		case 31:
			// Each item is handed on as soon as it is read, and each one resets the 60 s deadline,
			// so a long list finishes as long as items keep arriving. The final payload is null.
			while (in.readBoolean()) {
				String name = codec.readByteString(in);
				String text = codec.readShortString(in);
				byte[] png = readBlob(in);
				keepAlive();
				hand(-1, new Object[] {name, null, text, png == null ? null : Image.createImage(png, 0, png.length)});
			}
			return null;
		case 32:
			readTiles(in, codec);
			return null;
		case 35:
			return new Object[] {new Boolean(in.readBoolean()), codec.readShortString(in), new Short(in.readShort()),
					codec.readShortString(in), codec.readShortString(in)};
		// These kinds answer with a single text.
		case 4:
		case 19:
		case 21:
		case 27:
		case 29:
			return codec.readShortString(in);
		default:
			return null;
		}
	}

	/** int length, then the bytes; length 0 is no data. */
	private static byte[] readBlob(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len <= 0) {
			return null;
		}
		byte[] data = new byte[len];
		in.readFully(data);
		// The 4-byte length prefix is counted as well, so a 1000-byte PNG adds 1004.
		bytesRead += len + 4;
		return data;
	}

	/** The map answer: the map's settings once, then tiles, each handed on at once. */
	private void readTiles(DataInputStream in, StreamStringCodec codec) throws IOException {
		Integer zoom = new Integer(in.readInt());
		Boolean tiled = new Boolean(in.readBoolean());
		String copyright = codec.readShortString(in);
		Integer seconds = new Integer(in.readInt());
		String[] dialog = new String[5];
		for (int i = 0; i < 5; i++) {
			dialog[i] = codec.readShortString(in);
		}
		// The level count is one unsigned byte.
		MapTypeInfo[] levels = new MapTypeInfo[in.read()];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = new MapTypeInfo(in);
		}
		float scale = in.readFloat();
		while (in.readBoolean()) {
			int lat = in.readInt();
			int lon = in.readInt();
			int tx = in.readInt();
			int ty = in.readInt();
			boolean grayscale = in.readBoolean();
			byte[] png = readBlob(in);
			MapTile tile = new MapTile(lat, lon, tx, ty, scale, grayscale, png);
			keepAlive();
			// Every tile is sent together with the same settings block, so the handler can start
			// drawing from whichever status call arrives first.
			hand(-1, new Object[] {zoom, tiled, copyright, seconds, dialog[0], dialog[1], dialog[2], dialog[3],
					dialog[4], levels, new Float(scale), tile});
		}
	}

	/**
	 * The favourites answer: completed flag, user, total, offset, the entries, the extra entries,
	 * then the search categories (int length and bytes, 0 = unchanged), the countries (flag and
	 * Category.load layout) and the services (short count, -1 = unchanged).
	 */
	private Object[] readSync(DataInputStream in, StreamStringCodec codec) throws IOException {
		// The slots are completed, user, total, offset, the entries array and the extra entries.
		// deliver() reads them by these positions.
		Object[] s = new Object[] {new Boolean(in.readBoolean()), codec.readByteString(in), new Integer(in.readShort()),
				new Integer(in.readShort()), null, new Vector()};
		PlaceEntry2[] items = new PlaceEntry2[in.readShort()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new PlaceEntry2(in, codec, 0, 7);
		}
		s[4] = items;
		for (int i = in.readShort(); i > 0; i--) {
			((Vector) s[5]).addElement(new PlaceEntry2(in, codec, 0, 7));
		}
		byte[] categories = readBlob(in);
		if (categories != null) {
			SearchCategory.load(categories);
		}
		if (in.readBoolean()) {
			Category.load(in, codec);
			// Settings are saved only when the country data changed.
			Lightpilot.saveSettings();
		}
		int n = in.readShort();
		// A count of -1 leaves the main menu's services as they are. A count of 0 replaces them
		// with an empty list.
		if (n >= 0) {
			Vector services = new Vector();
			for (int i = 0; i < n; i++) {
				services.addElement(new ServiceEntry(in, codec));
			}
			MainMenuScreen2.setItems(services);
		}
		return s;
	}
}
