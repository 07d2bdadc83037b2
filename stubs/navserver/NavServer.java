/*
 * Stands in for the navigation server that the client's se.pridatra.lp.com.Request talks to.
 * A plain Java SE program (no MIDP classes): it listens on 127.0.0.1, takes a request either as an
 * HTTP POST (protocol 0) or as an int length and the bytes on a plain socket (protocol 1), and
 * computes each answer from the request and the data file beside it (places.txt), writing it field
 * by field in the layout the client's parsers read. It grants no licence and sells nothing:
 * registration (12), test key (21), activation (35) and codes (19) are always refused.
 *
 * Start: java -cp target/classes navserver.NavServer <port, 0 = a free one> [data file]
 * In a test: int port = NavServer.start(0, dataFile); ... NavServer.received() ... NavServer.stop();
 */
package navserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class NavServer {

	/** One request as the server read it: its kind, device id, transport and parameters by name. */
	public static class Received {
		public final int kind;
		public String deviceId;
		/** "http" or "socket". */
		public String transport;
		public final Map<String, Object> params = new LinkedHashMap<>();

		Received(int kind) {
			this.kind = kind;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder().append(kind);
			for (Map.Entry<String, Object> e : params.entrySet()) {
				Object v = e.getValue();
				sb.append(' ').append(e.getKey()).append('=').append(v instanceof int[] ? Arrays.toString((int[]) v) : v);
			}
			return sb.toString();
		}
	}

	static final int TILE = 256;
	static final int PAGE = 10;

	private static ServerSocket server;
	private static final List<Received> received = Collections.synchronizedList(new ArrayList<>());
	private static final Set<String> messagesSent = new HashSet<>();
	/** Per device id, the traffic messages it asked a detour around (kind 22); its traffic along a route leaves them out. */
	private static final Map<String, Set<String>> avoided = new HashMap<>();
	/** Per device, the stops of each route it was given (kinds 5 and 22, its start first); traffic along a route is measured along them. */
	private static final Map<String, List<List<int[]>>> routes = new HashMap<>();
	private static List<String[]> data = new ArrayList<>();
	private static int sharedCount = 0;
	private static boolean verbose = false;
	private static volatile boolean httpOn = true, socketOn = true;
	private static final List<String[]> commands = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		verbose = true;
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/navserver/places.txt");
		System.out.println("NavServer listening on 127.0.0.1:" + port);
		while (server != null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Starts on the port (0 = a free one) with the data file; returns the bound port. */
	public static synchronized int start(int port, String dataFile) throws IOException {
		data = load(dataFile);
		received.clear();
		messagesSent.clear();
		httpOn = socketOn = true;
		commands.clear();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket s = server;
		Thread t = new Thread(() -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					new Thread(() -> serve(c)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "NavServer");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public static synchronized void stop() throws IOException {
		if (server != null) {
			server.close();
			server = null;
		}
	}

	/**
	 * Switches the transports (both on at the start). A request over a switched-off transport is
	 * read and listed, but answered with HTTP 503 (HTTP) or not at all (socket), as a server
	 * that cannot be reached that way.
	 */
	public static void setTransports(boolean http, boolean socket) {
		httpOn = http;
		socketOn = socket;
	}

	/** Queues a server command (RemoteCommand type 1: command, argument) for the next answer. */
	public static void queueCommand(String command, String argument) {
		synchronized (commands) {
			commands.add(new String[] {"message", "1", command, argument == null ? "" : argument});
		}
	}

	/** The requests received so far, oldest first. */
	public static List<Received> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	private static List<String[]> load(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					rows.add(line.split("\\|", -1));
				}
			}
		}
		return rows;
	}

	private static List<String[]> rows(String type) {
		List<String[]> out = new ArrayList<>();
		for (String[] row : data) {
			if (row[0].equals(type)) {
				out.add(row);
			}
		}
		return out;
	}

	private static String field(String[] row, int i) {
		return i < row.length && row[i].length() > 0 ? row[i] : null;
	}

	private static String first(String type) {
		List<String[]> r = rows(type);
		return r.isEmpty() ? null : field(r.get(0), 1);
	}

	// ---- transport ----

	private static void serve(Socket c) {
		try (Socket socket = c) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			DataInputStream din = new DataInputStream(in);
			byte[] head = new byte[4];
			din.readFully(head);
			String method = new String(head, StandardCharsets.ISO_8859_1);
			if (method.equals("POST") || method.equals("GET ")) {
				int length = 0;
				String line = readLine(din);
				String path = line.trim().split(" ")[0];
				while ((line = readLine(din)).length() > 0) {
					if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				byte[] body = new byte[length];
				din.readFully(body);
				byte[] answer = method.equals("POST") ? answer(body, "http") : ("Navigation test server: " + path).getBytes(StandardCharsets.UTF_8);
				String type = method.equals("POST") ? "application/octet-stream" : "text/plain; charset=utf-8";
				if (!httpOn) {
					out.write("HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length + "\r\n\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
					out.write(answer);
				}
			} else {
				int length = new DataInputStream(new ByteArrayInputStream(head)).readInt();
				byte[] body = new byte[length];
				din.readFully(body);
				byte[] answer = answer(body, "socket");
				if (socketOn) {
					out.write(answer);
				}
			}
			out.flush();
		} catch (Exception e) {
			System.err.println("NavServer: " + e);
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b; (b = in.read()) != -1 && b != '\n';) {
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	// ---- the wire ----

	static String bstr(DataInputStream in) throws IOException {
		return utf8(in, in.read(), 255);
	}

	static String sstr(DataInputStream in) throws IOException {
		return utf8(in, in.readShort(), -1);
	}

	/** len bytes of UTF-8, or null where len is the null mark. */
	static String utf8(DataInputStream in, int len, int nullMark) throws IOException {
		if (len == nullMark) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	static void bstr(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.write(255);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		int len = Math.min(b.length, 127);
		out.write(len);
		out.write(b, 0, len);
	}

	static void sstr(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeShort(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeShort(b.length);
		out.write(b);
	}

	/** The variable-length int of the route and contour point deltas (-16384..16383). */
	static void vint(DataOutputStream out, int v) throws IOException {
		if (v >= -64 && v <= 63) {
			out.writeByte(v << 1);
		} else {
			out.writeByte(((v >> 8) << 1) | 1);
			out.writeByte(v & 0xFF);
		}
	}

	static int[] point(DataInputStream in) throws IOException {
		return in.readBoolean() ? new int[] {in.readInt(), in.readInt()} : null;
	}

	static String[] address(DataInputStream in) throws IOException {
		String[] a = new String[7];
		for (int i = 0; i < 7; i++) {
			a[i] = bstr(in);
		}
		return a;
	}

	/** A PlaceEntry2 as its writeTo writes it: name and position are kept. */
	static Object[] place(DataInputStream in, boolean includeRead) throws IOException {
		int id = in.readInt();
		if (id != 0) {
			in.readInt();
			in.readBoolean();
			in.readBoolean();
			if (includeRead) {
				in.readBoolean();
			}
		}
		String name = bstr(in);
		in.readByte();
		bstr(in);
		bstr(in);
		in.readInt();
		bstr(in);
		sstr(in);
		if (in.readBoolean()) {
			address(in);
		}
		return new Object[] {name, new int[] {in.readInt(), in.readInt()}};
	}

	static List<Object[]> places(DataInputStream in, boolean includeRead) throws IOException {
		List<Object[]> list = new ArrayList<>();
		for (int n = in.readShort(); n > 0; n--) {
			list.add(place(in, includeRead));
		}
		return list;
	}

	static int[] gpsPoint(DataInputStream in, boolean saved) throws IOException {
		int[] p = {in.readInt(), in.readInt()};
		in.readShort();
		in.readShort();
		if (saved) {
			in.readByte();
			in.readInt();
		}
		return p;
	}

	// ---- places ----

	static class Place {
		String name, street, number, area, country, phone, url, text;
		int category, lat, lon;

		Place(String[] r) {
			name = field(r, 1);
			category = Integer.parseInt(r[2]);
			lat = micro(r[3]);
			lon = micro(r[4]);
			street = field(r, 5);
			number = field(r, 6);
			area = field(r, 7);
			country = field(r, 8);
			phone = field(r, 9);
			url = field(r, 10);
			text = field(r, 11);
		}

		boolean matches(String q) {
			if (q == null || q.trim().length() == 0) {
				return true;
			}
			String all = (name + " " + street + " " + number + " " + area + " " + text).toLowerCase(Locale.ROOT);
			for (String word : q.toLowerCase(Locale.ROOT).trim().split("[\\s,]+")) {
				if (!all.contains(word)) {
					return false;
				}
			}
			return true;
		}

		void writeAddress(DataOutputStream out) throws IOException {
			bstr(out, country);
			bstr(out, name);
			bstr(out, area);
			bstr(out, "");
			bstr(out, "");
			bstr(out, street == null ? "" : street);
			bstr(out, number == null ? "" : number);
		}
	}

	static int micro(String deg) {
		return (int) Math.round(Double.parseDouble(deg) * 100000.0);
	}

	static List<Place> allPlaces() {
		List<Place> list = new ArrayList<>();
		for (String[] r : rows("place")) {
			list.add(new Place(r));
		}
		return list;
	}

	/** Metres between two points in 1e-5 degrees. */
	static double distance(int lat1, int lon1, int lat2, int lon2) {
		double dLat = (lat2 - lat1) / 100000.0 * 111120.0;
		double dLon = (lon2 - lon1) / 100000.0 * 111120.0 * Math.cos(Math.toRadians((lat1 + lat2) / 200000.0));
		return Math.sqrt(dLat * dLat + dLon * dLon);
	}

	static void sortByDistance(List<Place> list, int[] from) {
		if (from != null) {
			list.sort(Comparator.comparingDouble(p -> distance(from[0], from[1], p.lat, p.lon)));
		}
	}

	static Place nearest(int[] p) {
		List<Place> list = allPlaces();
		sortByDistance(list, p);
		return list.isEmpty() ? null : list.get(0);
	}

	static String categoryName(int code) {
		for (String[] r : rows("category")) {
			if (Integer.parseInt(r[1]) == code) {
				return field(r, 2);
			}
		}
		return null;
	}

	/** "__myCurrentLocation,lat,lon" (degrees) as a position, else null. */
	static int[] myLocation(String s) {
		if (s != null && s.startsWith("__myCurrentLocation,")) {
			String[] p = s.split(",");
			return new int[] {micro(p[1]), micro(p[2])};
		}
		return null;
	}

	// ---- images ----

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static byte[] icon(Color c) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillOval(1, 1, 14, 14);
		g.dispose();
		return png(img);
	}

	static byte[] textImage(String text, int width) throws IOException {
		BufferedImage img = new BufferedImage(Math.max(width, 40), 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xDDEEFF));
		g.fillRect(0, 0, img.getWidth(), 40);
		g.setColor(Color.ORANGE);
		g.fillOval(6, 6, 28, 28);
		g.setColor(Color.BLACK);
		g.drawString(text, 40, 24);
		g.dispose();
		return png(img);
	}

	/** sprite: byte offX, byte offY, byte parent (-1), short length, PNG. */
	static void sprite(DataOutputStream out, byte[] png) throws IOException {
		out.writeByte(8);
		out.writeByte(8);
		out.writeByte(-1);
		out.writeShort(png.length);
		out.write(png);
	}

	static void blob(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b == null ? 0 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	// ---- answers ----

	static class Refused extends Exception {
		final int code;

		Refused(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	static byte[] answer(byte[] body, String transport) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		in.readShort();
		Received r = new Received(in.readShort());
		r.transport = transport;
		sstr(in); // version
		sstr(in); // licence key
		r.deviceId = sstr(in);
		bstr(in); // language
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int code = 0;
		String text = null;
		try {
			kind(r, in, new DataOutputStream(payload));
		} catch (Refused e) {
			code = e.code;
			text = e.getMessage();
		}
		received.add(r);
		if (verbose) {
			System.out.println("NavServer: " + r + (code != 0 ? " -> refused " + code : ""));
		}
		out.writeShort(code);
		if (code == 0) {
			out.write(payload.toByteArray());
		} else {
			sstr(out, text);
		}
		List<String[]> messages = new ArrayList<>();
		synchronized (messagesSent) {
			if (r.deviceId != null && messagesSent.add(r.deviceId)) {
				messages = rows("message");
			}
		}
		synchronized (commands) {
			messages.addAll(commands);
			commands.clear();
		}
		out.write(messages.size());
		for (String[] m : messages) {
			int type = Integer.parseInt(m[1]);
			out.write(type);
			out.write(0);
			if (type == 2) {
				out.writeShort(field(m, 5) == null ? 0 : Integer.parseInt(m[5])); // the services menu's help tile width
			}
			sstr(out, field(m, 2));
			if (type != 3) {
				sstr(out, field(m, 3));
			}
			if (type == 2) {
				sstr(out, field(m, 4));
			}
			if (type == 4) {
				for (int i = 4; i <= 6; i += 2) {
					bstr(out, field(m, i));
					if (field(m, i) != null) {
						bstr(out, field(m, i + 1));
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	static void kind(Received r, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		Map<String, Object> p = r.params;
		switch (r.kind) {
		case 1: { // address lookup
			String[] a = address(in);
			p.put("country", a[0]);
			p.put("area", a[2]);
			p.put("street", a[5]);
			p.put("number", a[6]);
			p.put("exact", in.readBoolean());
			addressList(out, a[0], a[2], a[5], null, a[6]);
			break;
		}
		case 3: // person and company directory
			directory(p, in, out);
			break;
		case 4: { // update at a position
			int[] pos = point(in);
			p.put("position", pos);
			Place n = pos == null ? null : nearest(pos);
			sstr(out, n == null ? "Thank you." : "Thank you. Nearest place: " + n.name + ".");
			break;
		}
		case 5: // route
			remember(r.deviceId, route(p, in, out));
			break;
		case 6: { // reverse lookup
			int[] pos = point(in);
			p.put("position", pos);
			Place n = nearest(pos);
			if (n == null) {
				throw new Refused(70, "No place known here.");
			}
			n.writeAddress(out);
			break;
		}
		case 7: // local search
			localSearch(p, in, out);
			break;
		case 8: { // three-field search
			String country = bstr(in), from = bstr(in), to = bstr(in), via = bstr(in);
			p.put("country", country);
			p.put("from", from);
			p.put("to", to);
			p.put("via", via);
			addressList(out, country, from, to, via, null);
			break;
		}
		case 9: { // a point from two street names: where they come closest
			String a = bstr(in), b = bstr(in);
			p.put("name", a);
			p.put("description", b);
			double best = Double.MAX_VALUE;
			int[] found = null;
			List<Place> all = allPlaces();
			for (Place x : all) {
				for (Place y : all) {
					double d = distance(x.lat, x.lon, y.lat, y.lon);
					if (x.matches(a) && y.matches(b) && d < best) {
						best = d;
						found = new int[] {(x.lat + y.lat) / 2, (x.lon + y.lon) / 2};
					}
				}
			}
			if (found == null) {
				throw new Refused(70, "No such place found.");
			}
			out.writeInt(found[0]);
			out.writeInt(found[1]);
			break;
		}
		case 10: { // traffic layer in bounds
			int[] min = point(in), max = point(in);
			p.put("min", min);
			p.put("max", max);
			p.put("scale", in.readFloat());
			p.put("filter", bstr(in));
			p.put("limit", in.readInt());
			List<String[]> list = new ArrayList<>();
			for (String[] t : rows("traffic")) {
				int lat = micro(t[3]), lon = micro(t[4]);
				if (lat >= min[0] && lat <= max[0] && lon >= min[1] && lon <= max[1]) {
					list.add(t);
				}
			}
			trafficSet(out, list, null);
			break;
		}
		case 11: { // position report
			p.put("pin", bstr(in));
			List<int[]> positions = new ArrayList<>();
			for (int n = in.readShort(); n > 0; n--) {
				positions.add(gpsPoint(in, true));
				in.readInt();
			}
			p.put("positions", positions);
			break;
		}
		case 12: // registration: never granted
			p.put("key", bstr(in));
			throw new Refused(12, "This test server registers no licence keys.");
		case 13: { // trip report
			p.put("trip", in.readInt());
			p.put("text", bstr(in));
			p.put("type", in.readByte());
			p.put("start", in.readLong());
			p.put("end", in.readLong());
			if (in.readBoolean()) {
				p.put("marker", place(in, false)[0]);
			}
			int points = 0;
			for (int s = in.readShort(); s > 0; s--) {
				in.readByte();
				int n = in.readShort();
				points += n;
				for (int i = 0; i < n; i++) {
					if (i == 0) {
						in.readInt();
						in.readInt();
					} else {
						in.readShort();
						in.readShort();
					}
				}
			}
			p.put("trackPoints", points);
			break;
		}
		case 14: // share
			share(p, in, out);
			break;
		case 15: { // per-leg estimates of an edited route
			int[] pos = point(in);
			int type = in.readByte();
			p.put("position", pos);
			p.put("type", type);
			p.put("hash", in.readInt());
			List<Object[]> legs = places(in, false);
			p.put("waypoints", legs.size());
			out.writeShort(legs.size());
			int[] prev = pos;
			for (Object[] w : legs) {
				int[] at = (int[]) w[1];
				out.writeInt(prev == null ? 0 : (int) distance(prev[0], prev[1], at[0], at[1]));
				out.writeInt(type == 7 ? 5 : 50);
				Place n = nearest(at);
				if (n == null) {
					for (int i = 0; i < 7; i++) {
						bstr(out, "");
					}
				} else {
					n.writeAddress(out);
				}
				prev = at;
			}
			break;
		}
		case 16: { // subscriptions: offers are listed
			sstr(out, "No subscription on this test server.");
			sstr(out, "Offers");
			List<String[]> offers = rows("offer");
			out.writeShort(offers.size());
			for (String[] o : offers) {
				out.writeByte(Integer.parseInt(o[1]));
				bstr(out, field(o, 2));
				for (int i = 3; i <= 10; i++) {
					sstr(out, field(o, i));
				}
			}
			break;
		}
		case 17: { // a service
			int type = in.readShort();
			String title = bstr(in);
			p.put("type", type);
			p.put("title", title);
			p.put("url", sstr(in));
			p.put("note", sstr(in));
			int[] pos = point(in);
			p.put("position", pos);
			Place n = pos == null ? null : nearest(pos);
			sstr(out, title);
			sstr(out, n == null ? "No position." : n.name + ", " + n.street + " " + n.number + ", " + n.area + " ("
					+ Math.round(distance(pos[0], pos[1], n.lat, n.lon)) + " m)");
			for (int i = 0; i < 5; i++) {
				sstr(out, null);
			}
			break;
		}
		case 18: // favourites sync and the server's configuration
			sync(p, in, out);
			break;
		case 19: // codes and purchases: never granted
			p.put("code", sstr(in));
			throw new Refused(69, "This test server accepts no codes and sells nothing.");
		case 20: // connection test
			p.put("protocol", in.readByte());
			p.put("alternate", in.readBoolean());
			break;
		case 21: // test key: never granted
			p.put("requestMode", in.readByte());
			throw new Refused(21, "This test server gives no test keys.");
		case 22: // detour around traffic messages
			remember(r.deviceId, detour(p, in, out));
			synchronized (avoided) {
				avoided.computeIfAbsent(r.deviceId, d -> new HashSet<>()).addAll(Arrays.asList(String.valueOf(p.get("ids")).replace(" ", "").split(",")));
			}
			break;
		case 23: // detail extras
			details(p, in, out);
			break;
		case 24: { // traffic along a route
			int[] pos = point(in);
			int type = in.readByte();
			p.put("position", pos);
			p.put("type", type);
			List<Object[]> way = places(in, false);
			p.put("waypoints", way.size());
			List<String[]> list = new ArrayList<>();
			List<Integer> along = new ArrayList<>();
			Set<String> skip;
			synchronized (avoided) {
				skip = new HashSet<>(avoided.getOrDefault(r.deviceId, Collections.emptySet()));
			}
			// The position is the route's start: distances count from there, along the route this device was given
			// from it, else along straight legs through the waypoints
			List<int[]> stops = new ArrayList<>();
			stops.add(pos);
			for (Object[] w : way) {
				stops.add((int[]) w[1]);
			}
			synchronized (routes) {
				for (List<int[]> given : routes.getOrDefault(r.deviceId, Collections.emptyList())) {
					if (pos != null && distance(pos[0], pos[1], given.get(0)[0], given.get(0)[1]) < 5) {
						stops = given;
					}
				}
			}
			for (String[] t : rows("traffic")) {
				if (skip.contains(t[1])) {
					continue;
				}
				// Along a leg where the message's foot point lies within the leg and 2 km from the message at most;
				// its distance is the one along the route to the foot point
				double done = 0;
				int lat = micro(t[3]), lon = micro(t[4]);
				for (int i = 1; i < stops.size(); i++) {
					int[] prev = stops.get(i - 1), at = stops.get(i);
					double leg = prev == null ? 0 : distance(prev[0], prev[1], at[0], at[1]);
					double f = prev == null ? -1 : foot(lat, lon, prev, at);
					if (f >= 0 && f <= 1 && distance(lat, lon, (int) (prev[0] + (at[0] - prev[0]) * f),
							(int) (prev[1] + (at[1] - prev[1]) * f)) < 2000) {
						list.add(t);
						along.add((int) (done + f * leg));
						break;
					}
					done += leg;
				}
			}
			trafficSet(out, list, type != -1 ? along : null);
			break;
		}
		case 25: { // texts of traffic messages
			List<String[]> found = new ArrayList<>();
			for (int n = in.readShort(); n > 0; n--) {
				int id = in.readInt();
				for (String[] t : rows("traffic")) {
					if (Integer.parseInt(t[1]) == id) {
						found.add(t);
					}
				}
			}
			p.put("ids", found.size());
			out.writeShort(found.size());
			for (String[] t : found) {
				out.writeInt(Integer.parseInt(t[1]));
				sstr(out, field(t, 8));
				sstr(out, field(t, 9));
			}
			out.writeShort(0);
			break;
		}
		case 26: // vector map tiles
			vectorTiles(p, in, out);
			break;
		case 27: // message
			sstr(out, first("news"));
			break;
		case 29: // start-up: the terms
			sstr(out, first("terms"));
			break;
		case 31: // information blocks
			infoBlocks(p, in, out);
			break;
		case 32: // map images
			tiles(p, in, out);
			break;
		case 35: // activation: never granted
			p.put("profile", sstr(in));
			throw new Refused(62, "This test server activates nothing.");
		default:
			throw new Refused(70, "Unknown request " + r.kind);
		}
	}

	/**
	 * util.Route(DataInputStream): short n, short flags, short current, sstr message, n places. An area that is
	 * "my current location" matches every area and sorts the hits by distance from there; no country (null or
	 * empty) matches every country.
	 */
	static void addressList(DataOutputStream out, String country, String area, String street, String via, String number)
			throws IOException, Refused {
		int[] from = myLocation(area);
		List<Place> hits = new ArrayList<>();
		for (Place x : allPlaces()) {
			if ((country == null || country.isEmpty() || country.equals(x.country)) && (from != null || x.matches(area)) && x.matches(street) && x.matches(via)) {
				hits.add(x);
			}
		}
		if (hits.isEmpty()) {
			throw new Refused(70, "No matching address found.");
		}
		sortByDistance(hits, from);
		out.writeShort(hits.size());
		out.writeShort(number != null && number.length() > 0 && !number.equals(hits.get(0).number) ? 1 : 0);
		out.writeShort(0);
		sstr(out, null);
		for (Place x : hits) {
			x.writeAddress(out);
			bstr(out, x.street + " " + x.number + ", " + x.area);
			bstr(out, x.name);
			out.writeInt(x.lat);
			out.writeInt(x.lon);
		}
	}

	static void directory(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		String country = bstr(in), what = bstr(in), where = bstr(in); // PlaceEntry name (directory key), description, address
		int kind = in.readByte();
		p.put("country", country);
		p.put("what", what);
		p.put("where", where);
		p.put("kind", kind);
		p.put("symbol", in.readInt());
		String area = bstr(in); // the choice made on the choices screen (12): an area
		p.put("extra", area);
		int page = in.readShort();
		p.put("page", page);
		int[] here = myLocation(where); // "my current location" entry of the second field
		List<Place> hits = new ArrayList<>();
		for (Place x : allPlaces()) {
			if ((kind == 0) == (x.category == 0) && (country == null || country.equals(x.country))
					&& (x.matches(what) || what != null && x.phone != null && x.phone.length() > 3 && what.endsWith(x.phone.substring(3)))
					&& (here != null || x.matches(where)) && (area == null || area.equals(x.area))) {
				hits.add(x);
			}
		}
		hits.sort(Comparator.comparing(x -> x.name));
		sortByDistance(hits, here);
		// Without a place to look in, hits in several areas are offered as choices (one per area) first.
		TreeMap<String, Integer> areas = new TreeMap<>();
		for (Place x : hits) {
			areas.merge(x.area, 1, Integer::sum);
		}
		boolean choose = (where == null || where.trim().isEmpty()) && area == null && areas.size() > 1;
		if (choose) {
			hits.clear();
		}
		int pages = Math.max(1, (hits.size() + PAGE - 1) / PAGE);
		page = Math.max(0, Math.min(page - 1, pages - 1)); // pages count from 1 (ItemSelectScreen asks page ± 1; 0 = the first)
		List<Place> shown = hits.subList(page * PAGE, Math.min(hits.size(), page * PAGE + PAGE));
		out.write(1);
		sprite(out, icon(Color.BLUE));
		out.writeByte(-1);
		sstr(out, null);
		out.writeShort(choose ? areas.size() : 0);
		if (choose) {
			bstr(out, "Where?");
			for (Map.Entry<String, Integer> e : areas.entrySet()) {
				bstr(out, e.getKey());
				out.write(0);
				bstr(out, e.getValue() + (e.getValue() == 1 ? " hit" : " hits"));
				bstr(out, e.getKey());
			}
		}
		out.writeBoolean(false);
		out.writeShort(0);
		out.writeShort(page + 1);
		out.writeShort(pages);
		out.writeShort(shown.size());
		for (Place x : shown) {
			out.writeBoolean(true);
			sstr(out, null);
			bstr(out, x.name);
			out.write(0);
			bstr(out, null);
			bstr(out, null);
			bstr(out, x.url);
			out.writeShort(kind);
			bstr(out, x.phone);
			sstr(out, x.text);
			out.writeBoolean(true);
			x.writeAddress(out);
			out.writeBoolean(true);
			out.writeInt(x.lat);
			out.writeInt(x.lon);
			out.writeBoolean(false);
			out.writeBoolean(false);
			sstr(out, WIDGETS);
			bstr(out, null);
		}
		sstr(out, null);
	}

	/** The detail-screen parts a search hit offers (PlaceEntry2.isHidden looks a part up in this list; never null). */
	static final String WIDGETS = "routeButtons,address,contact,image,info,weather,footer";

	static void localSearch(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		int limit = in.readByte();
		int category = in.readShort();
		String text = sstr(in);
		int[] pos = point(in);
		int type = in.readInt();
		String country = bstr(in);
		p.put("limit", limit);
		p.put("category", category);
		p.put("text", text);
		p.put("position", pos);
		p.put("type", type);
		p.put("country", country);
		List<Place> hits = new ArrayList<>();
		for (Place x : allPlaces()) {
			boolean inCategory = category == 0 || category == 1923 ? x.category != 0 : x.category == category;
			if (inCategory && x.matches(text) && (limit != 4 || country == null || country.equals(x.country))) {
				hits.add(x);
			}
		}
		sortByDistance(hits, pos);
		out.write(1);
		sprite(out, icon(Color.RED));
		out.writeByte(-1);
		out.writeShort(hits.size());
		out.writeInt(-1);
		if (pos != null) {
			out.writeByte(1);
			out.writeInt(pos[0]);
			out.writeInt(pos[1]);
			out.writeInt(hits.isEmpty() ? 0 : (int) distance(pos[0], pos[1], hits.get(hits.size() - 1).lat, hits.get(hits.size() - 1).lon));
		} else {
			out.writeByte(0);
		}
		out.writeByte(0);
		out.writeShort(0);
		bstr(out, text != null && text.length() > 0 ? text : categoryName(category));
		sstr(out, hits.isEmpty() ? "No places found near #destName." : null);
		for (Place x : hits) {
			bstr(out, x.name);
			out.writeByte(0);
			out.writeByte(0);
			out.writeBoolean(true);
			sstr(out, null);
			bstr(out, categoryName(x.category));
			bstr(out, x.phone);
			bstr(out, x.url);
			out.writeInt(0);
			sstr(out, x.text);
			out.writeBoolean(true);
			x.writeAddress(out);
			out.writeInt(x.lat);
			out.writeInt(x.lon);
			out.writeByte(0);
			out.writeBoolean(false);
			sstr(out, WIDGETS);
			bstr(out, x.text);
		}
	}

	/** Straight legs from the start through the waypoints; one maneuver a leg, the last stop is the arrival. */
	static List<int[]> route(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		int[] from = point(in);
		int type = in.readByte();
		List<Object[]> way = places(in, false);
		int options = in.readByte();
		p.put("from", from);
		p.put("type", type);
		p.put("waypoints", way.size());
		p.put("avoidMotorways", (options & 1) != 0);
		p.put("avoidFerries", (options & 2) != 0);
		p.put("avoidUnpaved", (options & 4) != 0);
		p.put("fast", (options & 8) != 0);
		if (from == null || way.isEmpty()) {
			throw new Refused(70, "No route: start or destination missing.");
		}
		return writeRoute(out, from, way, type);
	}

	/**
	 * A route (lp.route.Route.readFrom) from the start through the stops: {name, point} a waypoint, {name, point, "via"}
	 * a via point that is no waypoint (a turn). Returns its stops, the start first.
	 */
	static List<int[]> writeRoute(DataOutputStream out, int[] from, List<Object[]> way, int type) throws IOException {
		int speed = type == 7 ? 5 : 50;
		List<int[]> stops = new ArrayList<>();
		stops.add(from);
		int waypoints = 0;
		for (Object[] w : way) {
			stops.add((int[]) w[1]);
			waypoints += w.length == 2 ? 1 : 0;
		}
		int points = 0;
		int[] legPoints = new int[stops.size()];
		for (int i = 0; i + 1 < stops.size(); i++) {
			int[] a = stops.get(i), b = stops.get(i + 1);
			legPoints[i] = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])) / 100 + 1; // a point about every 100 m, as the map draws only the nodes near the position
			points += legPoints[i];
		}
		out.writeByte(0);
		bstr(out, (String) way.get(way.size() - 1)[0]);
		sstr(out, null);
		out.writeByte(waypoints);
		out.writeShort(stops.size());
		out.writeShort(stops.size());
		out.writeInt(stops.size() + points - (stops.size() - 1));
		for (int i = 0, waypoint = -1; i < stops.size(); i++) {
			int[] s = stops.get(i);
			boolean via = i > 0 && way.get(i - 1).length > 2;
			out.writeInt(s[0]);
			out.writeInt(s[1]);
			String name = i == 0 ? null : (String) way.get(i - 1)[0];
			bstr(out, name == null ? "" : name);
			out.writeByte(0);
			out.writeByte(speed / 2);
			out.writeByte(0);
			out.write(i == 0 ? 40 : via ? 4 : 44);
			bstr(out, null);
			bstr(out, null);
			out.writeByte(i == 0 || via ? -1 : ++waypoint);
			// The junction tail: side of the turn into the next leg, exit, lanes, flags (2 = announce), no outlines
			out.writeByte(i == 0 || i + 1 == stops.size() ? 0 : side(stops.get(i - 1), s, stops.get(i + 1)));
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(2);
			out.write(0);
			if (i + 1 < stops.size()) {
				int[] b = stops.get(i + 1);
				int n = legPoints[i];
				out.writeShort(n - 1);
				int lat = s[0], lon = s[1];
				for (int k = 1; k < n; k++) {
					int nlat = s[0] + (int) ((long) (b[0] - s[0]) * k / n), nlon = s[1] + (int) ((long) (b[1] - s[1]) * k / n);
					vint(out, nlat - lat);
					vint(out, nlon - lon);
					lat = nlat;
					lon = nlon;
				}
			} else {
				out.writeShort(0);
			}
		}
		for (int i = 0; i < 4; i++) {
			out.writeInt(0);
		}
		out.writeBoolean(true);
		return stops;
	}

	/** 1 left, 2 right: the side the way turns to at b, coming from a and going on to c. */
	static int side(int[] a, int[] b, int[] c) {
		long cross = (long) (b[1] - a[1]) * (c[0] - b[0]) - (long) (b[0] - a[0]) * (c[1] - b[1]);
		return cross > 0 ? 1 : cross < 0 ? 2 : 0;
	}

	static void share(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		String service = bstr(in);
		String message = sstr(in);
		String eta = bstr(in);
		int uid = in.readInt();
		p.put("service", service);
		p.put("message", message);
		p.put("eta", eta);
		p.put("uid", uid);
		p.put("tripStatus", in.readInt());
		String dest = null;
		int[] at = null;
		if (in.readBoolean()) {
			Object[] d = place(in, false);
			dest = (String) d[0];
			at = (int[]) d[1];
		}
		if (in.readBoolean()) {
			int[] fix = gpsPoint(in, false);
			at = at == null ? fix : at;
		}
		p.put("destination", dest);
		int id;
		synchronized (NavServer.class) {
			id = ++sharedCount;
		}
		String link = "http://127.0.0.1:" + server.getLocalPort() + "/share?id=" + id
				+ (at == null ? "" : "&lat=" + at[0] / 100000.0 + "&lon=" + at[1] / 100000.0);
		String text = (message == null ? "" : message + " ") + (dest == null ? "" : dest + " ") + (eta == null ? "" : eta + " ") + link;
		boolean web = "twitter".equals(service) || "facebook".equals(service);
		out.writeByte(0);
		sstr(out, web ? link : null);
		sstr(out, web ? "Open the page to post on " + service + "." : "Sent to " + service + ".");
		sstr(out, null);
		bstr(out, web ? null : service);
		sstr(out, web ? null : text);
		out.writeInt(web ? uid : 0);
	}

	static void sync(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		p.put("notModified", in.readBoolean());
		String profile = bstr(in);
		p.put("profile", profile);
		p.put("silent", in.readBoolean());
		p.put("changed", places(in, true).size());
		int categoryVersion = in.readInt();
		int countryVersion = in.readInt();
		out.writeBoolean(false);
		bstr(out, profile);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		if (categoryVersion != 1) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream c = new DataOutputStream(b);
			c.writeInt(1);
			c.write(1);
			sprite(c, icon(Color.RED));
			List<String[]> cats = rows("category");
			c.write(cats.size());
			for (String[] r : cats) {
				c.writeShort(Integer.parseInt(r[1]));
				bstr(c, field(r, 2));
				c.write(Integer.parseInt(r[3]));
				c.write(0);
				c.write(0);
			}
			blob(out, b.toByteArray());
		} else {
			blob(out, null);
		}
		out.writeBoolean(countryVersion != 1);
		if (countryVersion != 1) {
			out.writeInt(1);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(b);
			byte[] png = icon(Color.GREEN);
			s.write(1);
			s.writeShort(png.length);
			s.write(png);
			List<String[]> symbols = rows("symbol");
			s.write(symbols.size());
			for (String[] r : symbols) {
				s.writeShort(Integer.parseInt(r[1]));
				s.writeInt(-1); // title bar colour (-1 = the theme's)
				s.writeInt(-1); // title text colour
				for (int i = 2; i <= 5; i++) {
					bstr(s, field(r, i));
				}
				s.writeBoolean(true);
				s.writeByte(0);
				s.writeByte(-1);
			}
			blob(out, b.toByteArray());
			List<String[]> countries = rows("country");
			int visible = 0;
			for (String[] r : countries) {
				visible += (Integer.parseInt(r[3]) & 2) == 0 ? 1 : 0;
			}
			out.writeShort(countries.size());
			out.writeShort(visible);
			for (String[] r : countries) {
				bstr(out, field(r, 1));
				bstr(out, field(r, 2));
				out.write(Integer.parseInt(r[3]));
				out.writeByte(Integer.parseInt(r[4]));
				out.writeByte(Integer.parseInt(r[5]));
				out.write(0);
			}
		}
		List<String[]> services = rows("service");
		out.writeShort(services.size());
		for (String[] r : services) {
			out.writeShort(Integer.parseInt(r[1]));
			out.writeBoolean(r[2].equals("1"));
			bstr(out, field(r, 3));
			bstr(out, field(r, 4));
			sstr(out, field(r, 5));
			bstr(out, field(r, 6));
			bstr(out, field(r, 7));
			sstr(out, field(r, 8));
		}
	}

	/**
	 * A TrackSet as its read method reads it: unseen (each message carries its names); for a forecast
	 * (along: each message's metres from the route's start, else null) a header valid 300 s; the messages.
	 */
	static void trafficSet(DataOutputStream out, List<String[]> list, List<Integer> along) throws IOException {
		out.writeBoolean(true);
		if (along != null) {
			out.writeInt(1);
			out.writeShort(300);
			out.writeShort(0);
			out.writeBoolean(false);
		}
		out.writeShort(list.size());
		for (int i = 0; i < list.size(); i++) {
			trafficMessage(out, list.get(i), along == null ? -1 : along.get(i));
		}
	}

	/**
	 * TrafficMessage as its stream constructor reads it, located at one point. along >= 0: a message
	 * on the route, that many metres from its start (a 400 m stretch, heads-up 1000 m, warning 500 m).
	 */
	static void trafficMessage(DataOutputStream out, String[] t, int along) throws IOException {
		out.writeInt(Integer.parseInt(t[1]));
		sstr(out, field(t, 5));
		sstr(out, field(t, 6));
		out.write(Integer.parseInt(t[2]));
		out.write(0);
		bstr(out, field(t, 5));
		out.writeInt(0);
		out.writeByte(-1);
		bstr(out, field(t, 7));
		// Only a message along a route can be avoided
		out.writeBoolean(along >= 0);
		bstr(out, null);
		out.write(0);
		out.write(0);
		if (along >= 0) {
			out.writeInt(Math.max(0, along - 200));
			out.writeShort(4);
			out.writeShort(10);
			out.writeShort(5);
		}
		out.writeByte('P');
		out.writeInt(micro(t[3]));
		out.writeInt(micro(t[4]));
		out.writeByte(0);
	}

	/** Keeps the stops of a route a device was given. */
	static void remember(String device, List<int[]> stops) {
		if (stops != null) {
			synchronized (routes) {
				routes.computeIfAbsent(device, d -> new ArrayList<>()).add(stops);
			}
		}
	}

	/** Metres from a point to the straight leg a-b. */
	static double legDistance(int lat, int lon, int[] a, int[] b) {
		double best = Double.MAX_VALUE;
		for (int k = 0; k <= 20; k++) {
			best = Math.min(best, distance(lat, lon, a[0] + (b[0] - a[0]) * k / 20, a[1] + (b[1] - a[1]) * k / 20));
		}
		return best;
	}

	/** Where the point's foot on the straight leg a-b lies, as a share of the leg: 0 at a, 1 at b. */
	static double foot(int lat, int lon, int[] a, int[] b) {
		double c = Math.cos(Math.toRadians((a[0] + b[0]) / 200000.0));
		double x = (b[1] - a[1]) * c, y = b[0] - a[0];
		double square = x * x + y * y;
		return square == 0 ? 0 : ((lon - a[1]) * c * x + (lat - a[0]) * y) / square;
	}

	/** Metres from the point through the stops, along straight legs. */
	static double length(int[] from, List<Object[]> way) {
		double sum = 0;
		int[] prev = from;
		for (Object[] w : way) {
			int[] at = (int[]) w[1];
			sum += prev == null ? 0 : distance(prev[0], prev[1], at[0], at[1]);
			prev = at;
		}
		return sum;
	}

	/** Writes the detour's answer; returns the stops of its route, or null without one. */
	static List<int[]> detour(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		String ids = sstr(in);
		int[] from = point(in);
		int type = in.readByte();
		List<Object[]> way = places(in, false);
		p.put("ids", ids);
		p.put("position", from);
		p.put("type", type);
		p.put("waypoints", way.size());
		List<String[]> avoid = new ArrayList<>();
		for (String[] t : rows("traffic")) {
			for (String id : (ids == null ? "" : ids).split(",")) {
				if (id.trim().equals(t[1])) {
					avoid.add(t);
				}
			}
		}
		if (avoid.isEmpty()) {
			sstr(out, null);
			sstr(out, null);
			out.writeBoolean(false);
			out.writeShort(0);
			return null;
		}
		int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
		for (String[] t : avoid) {
			minLat = Math.min(minLat, micro(t[3]) - 300);
			maxLat = Math.max(maxLat, micro(t[3]) + 300);
			minLon = Math.min(minLon, micro(t[4]) - 300);
			maxLon = Math.max(maxLon, micro(t[4]) + 300);
		}
		// The route around them: a via point 1 km to the right of each message, on the first leg passing within 2 km of it
		List<String[]> left = new ArrayList<>(avoid);
		List<Object[]> stops = new ArrayList<>();
		int[] prev = from;
		for (Object[] w : way) {
			int[] a = prev, b = (int[]) w[1];
			List<String[]> near = new ArrayList<>();
			for (String[] t : left) {
				if (a != null && legDistance(micro(t[3]), micro(t[4]), a, b) < 2000) {
					near.add(t);
				}
			}
			left.removeAll(near);
			near.sort(Comparator.comparingDouble(t -> distance(a[0], a[1], micro(t[3]), micro(t[4]))));
			double length = Math.max(1, Math.hypot(b[0] - a[0], b[1] - a[1]));
			for (String[] t : near) {
				int[] beside = {micro(t[3]) - (int) ((b[1] - a[1]) * 1000 / length), micro(t[4]) + (int) ((b[0] - a[0]) * 1000 / length)};
				stops.add(new Object[] {"Detour", beside, "via"});
			}
			stops.add(w);
			prev = b;
		}
		// What the detour adds to the way from here through the waypoints: metres, and seconds at the speed its stops
		// carry (halved into a byte)
		double extra = length(from, stops) - length(from, way);
		sstr(out, "Detour");
		sstr(out, "The route avoids " + avoid.size() + " traffic message(s).");
		out.writeBoolean(true);
		bstr(out, "Detour");
		sstr(out, null);
		out.writeInt((int) extra);
		out.writeShort((int) (extra * 3.6 / ((type == 7 ? 5 : 50) / 2 * 2)));
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(minLat);
		out.writeInt(minLon);
		out.writeInt(maxLat);
		out.writeInt(maxLon);
		int[][] corners = {{minLat, minLon}, {minLat, maxLon}, {maxLat, maxLon}, {maxLat, minLon}};
		out.writeShort(corners.length);
		out.writeInt(corners[0][0]);
		out.writeInt(corners[0][1]);
		for (int i = 1; i < corners.length; i++) {
			vint(out, corners[i][0] - corners[i - 1][0]);
			vint(out, corners[i][1] - corners[i - 1][1]);
		}
		out.writeShort(0);
		out.writeByte(0);
		out.writeBoolean(from != null && !way.isEmpty());
		List<int[]> route = from != null && !way.isEmpty() ? writeRoute(out, from, stops, type) : null;
		out.writeShort(avoid.size());
		for (String[] t : avoid) {
			out.writeInt(Integer.parseInt(t[1]));
		}
		return route;
	}

	static void details(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		String name = bstr(in);
		int[] at = point(in);
		int[] from = point(in);
		p.put("name", name);
		p.put("location", at);
		p.put("from", from);
		p.put("session", bstr(in));
		p.put("flag", in.readBoolean());
		p.put("details", in.readBoolean());
		p.put("address", in.readBoolean());
		boolean weather = in.readBoolean();
		p.put("weather", weather);
		int window = in.readShort();
		p.put("height", in.readShort());
		p.put("lineHeight", in.readShort());
		p.put("color", in.readInt());
		if (from != null && at != null) {
			double d = distance(from[0], from[1], at[0], at[1]);
			String km = String.format(Locale.ROOT, "%.1f km", d / 1000);
			out.writeByte(0);
			sstr(out, km);
			sstr(out, Math.round(d / 1000 / 50 * 60) + " min");
			sstr(out, km);
			sstr(out, Math.round(d / 1000 / 5 * 60) + " min");
			sstr(out, null);
		} else {
			out.writeByte(1);
			Place n = weather && at != null ? nearest(at) : null;
			blob(out, n == null ? null : textImage(n.area, Math.min(window, 200)));
		}
	}

	static void infoBlocks(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		int[] at = point(in);
		int count = in.readByte();
		int height = in.readShort();
		p.put("position", at);
		p.put("count", count);
		p.put("height", height);
		p.put("lineHeight", in.readShort());
		p.put("color", in.readInt());
		p.put("flag", in.readBoolean());
		List<String[]> blocks = new ArrayList<>(rows("info"));
		if (at != null) {
			blocks.sort(Comparator.comparingDouble(r -> distance(at[0], at[1], micro(r[2]), micro(r[3]))));
		}
		int shown = 0;
		for (int i = 0; i < blocks.size() && i < count; i++) {
			String[] b = blocks.get(i);
			if (at != null && distance(at[0], at[1], micro(b[2]), micro(b[3])) > 50000) {
				break;
			}
			out.writeBoolean(true);
			bstr(out, field(b, 1));
			sstr(out, field(b, 4));
			blob(out, textImage(field(b, 1), 160));
			shown++;
		}
		if (shown == 0) {
			throw new Refused(70, "No weather or information within 50 km of this place.");
		}
		out.writeBoolean(false);
	}

	/** map.MapTile records: bounds and a blob of callouts (the places) in tiles of at most 0.25 degrees. */
	static void vectorTiles(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		int[] min = point(in), max = point(in);
		p.put("min", min);
		p.put("max", max);
		List<int[]> tiles = new ArrayList<>();
		for (int lat = min[0]; lat < max[0] || lat == min[0]; lat += 25000) {
			for (int lon = min[1]; lon < max[1] || lon == min[1]; lon += 25000) {
				tiles.add(new int[] {lat, lon, Math.min(lat + 25000, Math.max(max[0], lat + 1)), Math.min(lon + 25000, Math.max(max[1], lon + 1))});
			}
		}
		List<Place> places = allPlaces();
		out.writeShort(tiles.size());
		for (int[] t : tiles) {
			out.writeInt(t[0]);
			out.writeInt(t[1]);
			out.writeInt(t[2]);
			out.writeInt(t[3]);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			List<Place> inside = new ArrayList<>();
			for (Place x : places) {
				if (x.lat >= t[0] && x.lat < t[2] && x.lon >= t[1] && x.lon < t[3]) {
					inside.add(x);
				}
			}
			o.writeShort(inside.size());
			for (Place x : inside) {
				o.writeByte(3);
				o.writeShort(x.lat - t[0]);
				o.writeShort(x.lon - t[1]);
				o.writeByte(0);
				bstr(o, x.name);
			}
			out.writeShort(b.size());
			out.write(b.toByteArray());
		}
	}

	/** The client's map projection of a point (1e-5 degrees): x = lon * scale, y = mercator(lat) * scale (northwards). */
	static double[] pixel(int lat, int lon, float scale) {
		double r = Math.toRadians(lat / 100000.0);
		return new double[] {lon / 100000.0 * scale, Math.toDegrees(Math.log((1 + Math.sin(r)) / Math.cos(r))) * scale};
	}

	static double inverseMercator(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y))) - Math.PI / 2);
	}

	/** Map images in the client's projection (pixel), TILE pixels a tile. */
	static void tiles(Map<String, Object> p, DataInputStream in, DataOutputStream out) throws IOException {
		int[] center = point(in);
		float scale = in.readFloat();
		int width = in.readShort(), height = in.readShort();
		p.put("center", center);
		p.put("scale", scale);
		p.put("width", width);
		p.put("height", height);
		p.put("follow", in.readBoolean());
		p.put("speed", in.readShort());
		p.put("label", bstr(in));
		int mapType = in.readByte();
		p.put("mapType", mapType);
		List<int[]> keys = new ArrayList<>();
		int n = in.readShort();
		for (int i = 0; i < n; i++) {
			String[] k = bstr(in).split(",");
			keys.add(new int[] {Integer.parseInt(k[0]), Integer.parseInt(k[1])});
		}
		if (n < 0 && center != null) {
			double[] c = pixel(center[0], center[1], scale);
			int cx = (int) c[0], cy = (int) c[1];
			for (int tx = Math.floorDiv(cx - width / 2, TILE); tx <= Math.floorDiv(cx + width / 2, TILE); tx++) {
				for (int ty = Math.floorDiv(cy - height / 2, TILE); ty <= Math.floorDiv(cy + height / 2, TILE); ty++) {
					keys.add(new int[] {tx, ty});
				}
			}
		}
		p.put("tiles", keys.size());
		out.writeInt(mapType);
		out.writeBoolean(true);
		sstr(out, "NavServer");
		out.writeInt(0);
		for (int i = 0; i < 5; i++) {
			sstr(out, null);
		}
		out.write(1);
		out.write(mapType);
		out.writeInt(7560000);
		out.writeInt(2270);
		out.writeFloat(scale);
		List<Place> places = allPlaces();
		List<String[]> traffics = rows("traffic");
		for (int[] k : keys) {
			boolean traffic = false;
			for (String[] t : traffics) {
				double[] at = pixel(micro(t[3]), micro(t[4]), scale);
				double px = at[0] - (double) k[0] * TILE, py = at[1] - (double) k[1] * TILE;
				traffic |= px >= 0 && px < TILE && py >= 0 && py < TILE;
			}
			BufferedImage img = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xF2EFE9));
			g.fillRect(0, 0, TILE, TILE);
			g.setColor(new Color(0xD0CCC0));
			g.drawRect(0, 0, TILE - 1, TILE - 1);
			for (Place x : places) {
				double[] at = pixel(x.lat, x.lon, scale);
				double px = at[0] - (double) k[0] * TILE, py = TILE - (at[1] - (double) k[1] * TILE);
				if (px >= -40 && px < TILE + 40 && py >= -10 && py < TILE + 10) {
					g.setColor(Color.RED);
					g.fillOval((int) px - 3, (int) py - 3, 7, 7);
					g.setColor(Color.DARK_GRAY);
					g.drawString(x.name, (int) px + 5, (int) py + 4);
				}
			}
			g.dispose();
			out.writeBoolean(true);
			out.writeInt((int) Math.round(inverseMercator((k[1] * TILE + TILE / 2) / (double) scale) * 100000));
			out.writeInt((int) Math.round((k[0] * TILE + TILE / 2) / (double) scale * 100000));
			out.writeInt(k[0]);
			out.writeInt(k[1]);
			out.writeBoolean(traffic);
			blob(out, png(img));
		}
		out.writeBoolean(false);
	}
}
