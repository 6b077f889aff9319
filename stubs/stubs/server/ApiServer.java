// Stand-in for the app's own servers, which can't be had: the sync, async and tiles hosts under
// BrilevexApplication.getDomainForApis(), the tile CDN, the crash and portal hosts and the speed-test
// control server with its HTTP test targets. It does the work of each endpoint the V3 code calls and
// keeps what it receives in memory, where tests can read it.
//
// Start: ApiServer.start(port) (0 picks a free port), or `java stubs.server.ApiServer [port [controlPort]]`,
// which prints the ports. Everything listens on 127.0.0.1.
//
// How the app reaches it (never the fixed addresses in the code):
// - remote config: prefs "conf_hash" (any value) and "config_url" = url() + "/json/remoteconfig"; without
//   them the app asks https://sync5.api.vendor.example/json/remoteconfig (startHttps(443))
// - tiles: prefs "use_tile_cdn" = true and "tile_cdn_url" = url() + "/tile/any/"
// - portal (pairing, out-of-band reports): pref "p_url" = url()
// - speed tests: prefs "st_controlserver" = "127.0.0.1" and "st_controlport" (int) = controlPort();
//   the control server's reply points the HTTP download, upload and ping at this server,
//   the FTP ones at the FTP server named in ftpTarget, the UDP ones at a UDP port of this server that
//   counts what it receives (udpBytes)
// - crash reports: BrilevexApplication.REPORT_CRASHES_URL / TraceConfig.reportUrl = url() + "/crashes.php"
// - hosts built only from getDomainForApis() (sync5/async5/tiles5.api.vendor.example) and the crash,
//   portal and CDN hosts: -Djdk.net.hosts.file=stubs/stubs/server/hosts maps them to 127.0.0.1; the
//   server must then listen on port 80 (start(80)), since those URLs carry no port.
// - the NEW program's SDK: "configUrl" = url() + "/sdk/config" in the SDK's remote prefs
//   ("com.brilevex.sdk.brilevexRemote"); the config it serves points every other SDK URL here
// - Google's geocoding and Foursquare's venue search (Places.java): startHttps(443) and addPlace.
// - news (https://sync5.api.vendor.example/news): startHttps(443).
// Requests in proxy form (absolute URI) are served by their path as well.
//
// Endpoints: /json/remoteconfig (the config set with setConfig, plus its conf_hash; 304 when "lkh"
// matches), /json/maplist and /json/maplist/lastmodified (the overlays added with addOverlay),
// /json/<message> (NetworkMessagingService uploads, GET or POST: stored in messages; 503 while
// refuseUploads counts down), /news (addNews records; 304 when "lkh" matches), /getcov and /compare
// (coverage shares per network computed from the stored messages, with the month of the newest),
// /getst (speed tests measured by this server, placed by their session's message),
// /tile/.../<key>/<z>/<x%16384>/<x>/<y%16384>/<y>.png (dots of the stored measurements),
// /speed/<token>/download|upload|ping (test targets handed out by the control server),
// /crashes.php, /brilevex_ws/pair*, /ws/oob/report (stored in requests); over HTTPS /maps/api/geocode/json
// and /v2/venues/search (the places added with addPlace).
// SDK: /sdk/config (its URLs, the performance-test targets and the entries set with setSdkConfig),
// /sdk/scans, /sdk/reports, /sdk/errors (uploads; the scans are kept in sdkScans), /sdk/networks
// (?bbox=: ids of the networks added with addNetwork that have an uploaded scan inside; ?ids=: those
// networks with their layers), /sdk/tiles/<layer>/<z>/<x>/<y>.png (a dot per uploaded located scan of
// the layer's network), /sdk/download (streams bytes), /sdk/upload (takes them); the ping test
// connects to the HTTP port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

	/** One HTTP request as received. */
	public static class Request {
		public final String method, path;
		public final Map<String, String> params;
		public final String body;

		Request(String method, String path, Map<String, String> params, String body) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
		}
	}

	/** One message uploaded to /json/&lt;name&gt; by NetworkMessagingService. */
	public static class Message {
		public final String name;
		public final Map<String, String> params;
		public final long receivedAt = System.currentTimeMillis();

		Message(String name, Map<String, String> params) {
			this.name = name;
			this.params = params;
		}

		public String get(String key) {
			return params.get(key);
		}

		double num(String key) {
			try {
				return Double.parseDouble(params.get(key));
			} catch (RuntimeException e) {
				return Double.NaN;
			}
		}
	}

	/** One bandwidth reservation made on the control server, with the transfers made against it. */
	public static class Reservation {
		public final String token, phase;
		public final Map<String, String> details;
		public final long createdAt = System.currentTimeMillis();
		public volatile long bytes, first = -1, last = -1;
		public volatile int requests;

		Reservation(String token, String phase, Map<String, String> details) {
			this.token = token;
			this.phase = phase;
			this.details = details;
		}

		public boolean isUpload() {
			return "true".equals(details.get("upload"));
		}

		/** Server-side throughput in Mb/s, NaN before any byte moved. */
		public float mbps() {
			return bytes == 0 || last <= first ? Float.NaN : (float) (bytes * 8.0 / ((last - first) * 1000.0));
		}

		synchronized void add(long start, long end, long n) {
			bytes += n;
			requests++;
			first = first == -1 ? start : Math.min(first, start);
			last = Math.max(last, end);
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	public final List<Message> messages = new CopyOnWriteArrayList<Message>();
	public final List<Reservation> reservations = new CopyOnWriteArrayList<Reservation>();
	/** Remote config lines by key, each "section;TYPE;key=value". */
	private final Map<String, String> config = new TreeMap<String, String>();
	private final List<String> news = new CopyOnWriteArrayList<String>();
	private final List<Map<String, Object>> overlays = new CopyOnWriteArrayList<Map<String, Object>>();
	private volatile long mapListModified = System.currentTimeMillis();
	/** Cutoffs in Mb/s: download red, orange, upload red, orange, then the four limits. */
	private volatile float[] cutoffs = {1f, 5f, 0.5f, 2f, 1f, 5f, 0.5f, 2f};
	private final AtomicLong tokens = new AtomicLong();
	/** When set, a "start" reservation is answered with this line alone (e.g. "UNAVAILABLE"). */
	public volatile String refusal;
	/** Number of the next /json/&lt;message&gt; uploads to refuse with 503 (not stored). */
	public final AtomicInteger refuseUploads = new AtomicInteger();
	/**
	 * When set, an FTP reservation points at an FTP server on 127.0.0.1 (the app's client dials port
	 * 21): directory, file to download, user, password; uploads are stored as "upload.bin".
	 */
	public volatile String[] ftpTarget;
	/** Bytes received on the UDP test port. */
	public final AtomicLong udpBytes = new AtomicLong();
	private final Map<String, Reservation> byToken = new ConcurrentHashMap<String, Reservation>();

	/** SDK config entries set by tests, over the defaults of /sdk/config. */
	private final Map<String, Object> sdkConfig = new ConcurrentHashMap<String, Object>();
	/** Networks by id, as added with addNetwork. */
	private final Map<Integer, Map<String, Object>> networks = new ConcurrentHashMap<Integer, Map<String, Object>>();
	/** Every scan uploaded to /sdk/scans. */
	public final List<JsonObject> sdkScans = new CopyOnWriteArrayList<JsonObject>();

	private final Places places = new Places();

	private HttpServer http, https;
	private ServerSocket control;
	private DatagramSocket udp;

	public static ApiServer start(int port) throws IOException {
		return start(port, 0);
	}

	public static ApiServer start(int port, int controlPort) throws IOException {
		ApiServer s = new ApiServer();
		InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		s.http = HttpServer.create(new InetSocketAddress(local, port), 50);
		s.http.createContext("/", s::handle);
		s.http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ApiServer");
			t.setDaemon(true);
			return t;
		}));
		s.http.start();
		s.control = new ServerSocket(controlPort, 50, local);
		Thread t = new Thread(s::acceptControl, "ApiServer-control");
		t.setDaemon(true);
		t.start();
		s.udp = new DatagramSocket(0, local);
		t = new Thread(s::receiveUdp, "ApiServer-udp");
		t.setDaemon(true);
		t.start();
		return s;
	}

	/**
	 * Serves the same endpoints over HTTPS on the port (443 for the outside services' and the news URLs), with the
	 * key of the trust store the JVM is given (javax.net.ssl.trustStore, stubs/stubs/server/outside.p12).
	 */
	public ApiServer startHttps(int port) throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stand-in").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stubs/server/outside.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
		((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.setExecutor(http.getExecutor());
		https.start();
		return this;
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("port " + s.port() + " controlport " + s.controlPort());
		Thread.currentThread().join();
	}

	public void stop() {
		http.stop(0);
		if (https != null)
			https.stop(0);
		try {
			control.close();
		} catch (IOException e) {
		}
		udp.close();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int controlPort() {
		return control.getLocalPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** Sets one remote config entry; an empty value makes the app remove the pref. */
	public synchronized void setConfig(String section, String type, String key, String value) {
		config.put(key, section + ";" + type + ";" + key + "=" + value);
	}

	public synchronized void removeConfig(String key) {
		config.remove(key);
	}

	public synchronized String configHash() {
		return hash(String.join("\n", config.values()));
	}

	/**
	 * Adds a news record: the 31 fields NewsDatabase.syncNews reads (timestamp, validity start and
	 * end, kind, ... min since last CTA touched), then the English title, text and CTA text.
	 */
	public void addNews(String... fields) {
		news.add(String.join("\u0B06", fields));
	}

	/**
	 * Adds an overlay to the map list: the fields ApiRequest reads (key, display_name, country_code,
	 * test_type, technology, ...), and optionally "mccmnc", which ties the overlay to the measurements
	 * of that network.
	 */
	public void addOverlay(Map<String, Object> overlay) {
		overlays.add(new LinkedHashMap<String, Object>(overlay));
		mapListModified = System.currentTimeMillis();
	}

	/** Adds a place the geocoding and venue search stand-ins (Places) answer with; the address reads "street, city, country". */
	public void addPlace(String name, String address, String category, double lat, double lng) {
		places.places.add(new Places.Place(name, address, category, lat, lng));
	}

	public void setSdkConfig(String key, Object value) {
		sdkConfig.put(key, value);
	}

	/**
	 * Adds a network the SDK's network API knows: id, name, country, country code, priority and its
	 * mccmnc; its one coverage layer has the network's id. Scans uploaded with that mccmnc place it.
	 */
	public void addNetwork(int id, String name, String country, String countryCode, boolean priority, String mccmnc) {
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("id", id);
		n.put("name", name);
		n.put("country", country);
		n.put("country_code", countryCode);
		n.put("priority", priority);
		n.put("mccmnc", mccmnc);
		networks.put(id, n);
	}

	public void setCutoffs(float... values) {
		cutoffs = values.clone();
	}

	public List<Message> messages(String name) {
		List<Message> found = new ArrayList<Message>();
		for (Message m : messages)
			if (m.name.equals(name))
				found.add(m);
		return found;
	}

	// ---- HTTP

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> q = parse(x.getRequestURI().getRawQuery());
			if (path.startsWith("/speed/") || path.equals("/sdk/download") || path.equals("/sdk/upload")) {
				speed(x, path, q);
				return;
			}
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(new Request(x.getRequestMethod(), path, q, body));
			if (path.equals("/json/remoteconfig")) {
				String hash = configHash();
				if (hash.equals(q.get("lkh")))
					reply(x, 304, null);
				else
					reply(x, 200, String.join("\n", config.values()) + "\ndefault;STRING;conf_hash=" + hash + "\n");
			} else if (path.equals("/json/maplist/lastmodified")) {
				reply(x, 200, String.valueOf(mapListModified));
			} else if (path.equals("/json/maplist")) {
				reply(x, 200, mapList(q.get("exclude")));
			} else if (path.startsWith("/json/") && refuseUploads.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				reply(x, 503, "busy");
			} else if (path.startsWith("/json/")) {
				Map<String, String> p = new LinkedHashMap<String, String>(q);
				p.putAll(parse(body));
				messages.add(new Message(path.substring("/json/".length()), p));
				reply(x, 200, "[ \"OK\" ]");
			} else if (path.equals("/news")) {
				String hash = hash(String.join("\n", news));
				if (hash.equals(q.get("lkh")))
					reply(x, 304, null);
				else
					reply(x, 200, "LANGUAGES=en\nHASH:" + hash + "\n" + String.join("\n", news) + "\n");
			} else if (path.equals("/getcov")) {
				double n = d(q, "lat1"), s = d(q, "lat2"), w = d(q, "long1"), e = d(q, "long2");
				reply(x, 200, coverage(coverageType(overlay(q.get("overlay"))), q.get("overlay"), s, w, n, e));
			} else if (path.equals("/compare")) {
				double lat = d(q, "lat"), lng = d(q, "long"), r = "0".equals(q.get("am")) ? 0.01 : 0.5;
				reply(x, 200, coverage(Integer.parseInt(q.get("s")), String.format(Locale.US, "%.4f,%.4f", lat, lng),
						lat - r, lng - r, lat + r, lng + r));
			} else if (path.equals("/getst")) {
				reply(x, 200, speedTests(q));
			} else if (path.startsWith("/tile/") && path.endsWith(".png")) {
				tile(x, path.substring(0, path.length() - 4).split("/"));
			} else if (path.startsWith("/sdk/")) {
				sdk(x, path, q, body);
			} else if (path.equals("/maps/api/geocode/json")) {
				reply(x, 200, places.geocode(q));
			} else if (path.equals("/v2/venues/search")) {
				reply(x, 200, places.venues(q));
			} else if (path.equals("/crashes.php") || path.startsWith("/brilevex_ws/") || path.startsWith("/ws/")) {
				reply(x, 200, "OK");
			} else {
				reply(x, 404, "unknown " + path);
			}
		} catch (Exception e) {
			reply(x, 500, String.valueOf(e));
		} finally {
			x.close();
		}
	}

	private static void reply(HttpExchange x, int code, String body) throws IOException {
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, code == 304 ? -1 : b.length == 0 ? -1 : b.length);
		if (code != 304 && b.length > 0)
			x.getResponseBody().write(b);
	}

	public static Map<String, String> parse(String query) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty())
			return m;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			try {
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				m.put(pair, "");
			}
		}
		return m;
	}

	private static double d(Map<String, String> q, String key) {
		return Double.parseDouble(q.get(key));
	}

	static String hash(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String mapList(String exclude) {
		List<String> excluded = exclude == null ? Collections.<String>emptyList() : Arrays.asList(exclude.split(","));
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, Object> o : overlays) {
			sb.append(sb.length() > 1 ? ",{" : "{");
			boolean first = true;
			for (Map.Entry<String, Object> e : o.entrySet()) {
				if (excluded.contains(e.getKey()))
					continue;
				sb.append(first ? "" : ",").append(json(e.getKey())).append(':');
				sb.append(e.getValue() instanceof Number || e.getValue() instanceof Boolean ? String.valueOf(e.getValue()) : json(String.valueOf(e.getValue())));
				first = false;
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	private Map<String, Object> overlay(String key) {
		for (Map<String, Object> o : overlays)
			if (String.valueOf(o.get("key")).equals(key))
				return o;
		return null;
	}

	/** An overlay without "mccmnc" takes every network. */
	private static boolean matches(Map<String, Object> overlay, String mccmnc) {
		return overlay == null || overlay.get("mccmnc") == null || String.valueOf(overlay.get("mccmnc")).equals(mccmnc);
	}

	// ---- coverage

	/** CoverageCell type of an overlay: 0 for 2G/3G, 1 for 4G, 2 for Wi-Fi. */
	private static int coverageType(Map<String, Object> overlay) {
		String t = overlay == null ? "" : (overlay.get("technology") + " " + overlay.get("network_type")).toUpperCase(Locale.US);
		return t.contains("WIFI") ? 2 : t.contains("4G") || t.contains("LTE") ? 1 : 0;
	}

	/**
	 * The technology a measurement saw: 5 for Wi-Fi (connectivity type 1), 2, 3 or 4 for the
	 * generation of its mobile network type ("nst"), 0 for none.
	 */
	static int generation(Message m) {
		if ("1".equals(m.get("nt")))
			return 5;
		switch ((int) (Double.isNaN(m.num("nst")) ? 0 : m.num("nst"))) {
			case 1: case 2: case 4: case 7: case 11: case 16:
				return 2;
			case 3: case 5: case 6: case 8: case 9: case 10: case 12: case 14: case 15: case 17: case 30:
				return 3;
			case 13: case 18: case 19: case 20:
				return 4;
			default:
				return 0;
		}
	}

	private static boolean located(Message m) {
		return !Double.isNaN(m.num("latitude")) && !Double.isNaN(m.num("longitude")) && m.get("mccmnc") != null && !m.get("mccmnc").isEmpty();
	}

	private static boolean inside(double lat, double lng, double s, double w, double n, double e) {
		return lat >= s && lat <= n && lng >= w && lng <= e;
	}

	/**
	 * The coverage answer for an area: a header, then one row per network seen there with the share
	 * of its measurements on no network, 2G, 3G, 4G and Wi-Fi.
	 */
	private String coverage(int type, String label, double s, double w, double n, double e) {
		Map<String, int[]> counts = new TreeMap<String, int[]>();
		int total = 0;
		long newest = 0;
		for (Message m : messages) {
			if (located(m) && inside(m.num("latitude"), m.num("longitude"), s, w, n, e)) {
				counts.computeIfAbsent(m.get("mccmnc"), k -> new int[6])[generation(m)]++;
				total++;
				newest = Math.max(newest, m.receivedAt);
			}
		}
		// the month of the newest measurement, as yyyymm (0: none)
		int level = newest == 0 ? 0 : Integer.parseInt(new java.text.SimpleDateFormat("yyyyMM", Locale.US).format(new java.util.Date(newest)));
		StringBuilder sb = new StringBuilder(String.format(Locale.US, "%d;200;%d;%s;%d;%s;%s;%s;%s;%d\n",
				type, System.currentTimeMillis(), label, total, w, s, e, n, level));
		for (Map.Entry<String, int[]> c : counts.entrySet()) {
			int[] k = c.getValue();
			float all = k[0] + k[2] + k[3] + k[4] + k[5];
			String title = c.getKey();
			for (Map<String, Object> o : overlays)
				if (c.getKey().equals(o.get("mccmnc")) && o.get("display_name") != null)
					title = String.valueOf(o.get("display_name"));
			sb.append(String.format(Locale.US, "%s;%.1f;%d;%.1f;%.1f;0;%.1f;%.1f\n", title.replace(';', ','),
					100 * k[0] / all, (int) all, 100 * k[2] / all, 100 * k[3] / all, 100 * k[4] / all, 100 * k[5] / all));
		}
		return sb.toString();
	}

	// ---- speed tests

	/** The message of the test session that carries the location, or null. */
	private Message sessionMessage(Reservation r) {
		for (Message m : messages)
			if (r.details.get("sessionId") != null && r.details.get("sessionId").equals(m.get("session")) && !Double.isNaN(m.num("latitude")))
				return m;
		return null;
	}

	/** A finished transfer test as ConsolidatedSpeedTestData.serialize writes it. */
	private static String record(Reservation r, Message m) {
		Map<String, String> d = r.details;
		float v = r.mbps();
		String[] f = {d.get("origin"), m.get("ssv"), d.get("deviceId"), String.valueOf(r.first), d.get("sessionId"), m.get("pm"),
				"null", d.get("home_mccmnc"), d.get("network_type"), d.get("network_subtype"),
				String.valueOf(r.isUpload() ? Float.NaN : v), String.valueOf(r.isUpload() ? v : Float.NaN),
				m.get("longitude"), m.get("latitude"), String.valueOf((int) (Double.isNaN(m.num("accuracy")) ? 0 : m.num("accuracy"))),
				m.get("pm"), "NaN", "127.0.0.1", "127.0.0.1", "null", "null", d.get("mccmnc"), "null", "null", "null", "null", "null", "null", "null"};
		StringBuilder sb = new StringBuilder();
		for (String s : f)
			sb.append(s == null || s.isEmpty() ? "null" : s).append('\t');
		return sb.toString();
	}

	/**
	 * The speed-test answer for an area: header, the best tests, this device's tests, the share of
	 * slow/medium/fast download and upload tests, the min;max line.
	 */
	private String speedTests(Map<String, String> q) {
		double n = d(q, "lat1"), s = d(q, "lat2"), w = d(q, "long1"), e = d(q, "long2");
		int max = q.get("max") == null ? 20 : Integer.parseInt(q.get("max"));
		Map<String, Object> overlay = overlay(q.get("overlay_id"));
		String testType = overlay == null ? null : String.valueOf(overlay.get("test_type"));
		List<Reservation> found = new ArrayList<Reservation>();
		Map<Reservation, Message> where = new LinkedHashMap<Reservation, Message>();
		for (Reservation r : reservations) {
			Message m = sessionMessage(r);
			if (r.bytes > 0 && m != null && "HTTP".equals(r.details.get("kind")) && matches(overlay, r.details.get("mccmnc"))
					&& inside(m.num("latitude"), m.num("longitude"), s, w, n, e)
					&& (testType == null || testType.equals(r.isUpload() ? "HTTP_UPLOAD_TEST" : "HTTP_DOWNLOAD_TEST"))) {
				found.add(r);
				where.put(r, m);
			}
		}
		List<Reservation> best = new ArrayList<Reservation>(found);
		best.sort(Comparator.comparing(Reservation::mbps).reversed());
		List<Reservation> mine = new ArrayList<Reservation>();
		for (Reservation r : found)
			if (r.details.get("deviceId") != null && r.details.get("deviceId").equals(q.get("id")))
				mine.add(0, r);
		best = best.subList(0, Math.min(max, best.size()));
		mine = mine.subList(0, Math.min(max, mine.size()));
		float[] c = cutoffs;
		float top = 0;
		for (Reservation r : found)
			top = Math.max(top, r.mbps());
		StringBuilder sb = new StringBuilder(String.format(Locale.US, "200;%d;%d;%d;%d;%b;%s;%s;%s;%s;0;%d;%s;%s;%s;%s;0\n",
				found.size(), best.size(), mine.size(), System.currentTimeMillis(), !found.isEmpty(),
				c[0], c[1], c[2], c[3], (int) Math.ceil(top), c[4], c[5], c[6], c[7]));
		for (Reservation r : best)
			sb.append(record(r, where.get(r))).append('\n');
		for (Reservation r : mine)
			sb.append(record(r, where.get(r))).append('\n');
		if (!found.isEmpty()) {
			sb.append(percents(found, false, c[4], c[5])).append('\n');
			sb.append(percents(found, true, c[6], c[7])).append('\n');
		}
		return sb.append("0;").append((int) Math.ceil(top)).append('\n').toString();
	}

	private static String percents(List<Reservation> tests, boolean upload, float low, float high) {
		int[] k = new int[3];
		float max = 0;
		for (Reservation r : tests) {
			if (r.isUpload() == upload) {
				k[r.mbps() < low ? 0 : r.mbps() < high ? 1 : 2]++;
				max = Math.max(max, r.mbps());
			}
		}
		int all = Math.max(1, k[0] + k[1] + k[2]);
		return String.format(Locale.US, "%d;%d;%d;%s;%s;%s;%d;%d", 100 * k[0] / all, 100 * k[1] / all, 100 * k[2] / all,
				low, high, max, k[0] + k[1] + k[2], k[0] + k[1] + k[2]);
	}

	// ---- the NEW program's SDK

	private void sdk(HttpExchange x, String path, Map<String, String> q, String body) throws IOException {
		if (path.equals("/sdk/config")) {
			JsonObject c = new JsonObject();
			c.addProperty("configID", q.get("configID") == null || q.get("configID").isEmpty() ? "default" : q.get("configID"));
			c.addProperty("networkApiUrl", url() + "/sdk/networks");
			c.addProperty("tileApiUrl", url() + "/sdk/tiles");
			c.addProperty("errorUploadUrl", url() + "/sdk/errors");
			c.addProperty("scanUploadUrl", url() + "/sdk/scans");
			c.addProperty("reportUploadUrl", url() + "/sdk/reports");
			c.addProperty("downloadUrl", url() + "/sdk/download");
			c.addProperty("uploadUrl", url() + "/sdk/upload");
			c.addProperty("pingHost", "127.0.0.1:" + port());
			c.addProperty("uploadConfigId", "upload-" + hash(q.get("deviceId") == null ? "" : q.get("deviceId")).substring(0, 8));
			for (Map.Entry<String, Object> e : sdkConfig.entrySet())
				c.add(e.getKey(), new Gson().toJsonTree(e.getValue()));
			reply(x, 200, c.toString());
		} else if (path.equals("/sdk/scans")) {
			for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("scans"))
				sdkScans.add(e.getAsJsonObject());
			reply(x, 200, "{}");
		} else if (path.equals("/sdk/reports") || path.equals("/sdk/errors")) {
			reply(x, 200, "{}");
		} else if (path.equals("/sdk/networks") && q.get("bbox") != null) {
			String[] b = q.get("bbox").split(",");
			JsonArray ids = new JsonArray();
			for (Map<String, Object> n : networks.values()) {
				for (JsonObject scan : scansOf(n)) {
					JsonObject l = scan.getAsJsonObject("location");
					if (inside(l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble(), Double.parseDouble(b[1]),
							Double.parseDouble(b[0]), Double.parseDouble(b[3]), Double.parseDouble(b[2]))) {
						ids.add((Integer) n.get("id"));
						break;
					}
				}
			}
			JsonObject o = new JsonObject();
			o.add("operators", ids);
			reply(x, 200, o.toString());
		} else if (path.equals("/sdk/networks")) {
			JsonArray list = new JsonArray();
			for (String id : (q.get("ids") == null ? "" : q.get("ids")).split(",")) {
				Map<String, Object> n = id.isEmpty() ? null : networks.get(Integer.parseInt(id.trim()));
				if (n == null)
					continue;
				JsonObject o = new Gson().toJsonTree(n).getAsJsonObject();
				JsonObject layer = new JsonObject();
				layer.addProperty("id", (Integer) n.get("id"));
				layer.addProperty("network_class", "LTE");
				layer.addProperty("type", "coverage");
				JsonArray buckets = new JsonArray();
				String[][] levels = {{"poor", "-110", "#ff0000"}, {"fair", "-95", "#ffa500"}, {"good", "-80", "#00ff00"}};
				for (String[] level : levels) {
					JsonObject bucket = new JsonObject();
					bucket.addProperty("network_class", "LTE");
					bucket.addProperty("category", level[0]);
					bucket.addProperty("threshold", Float.parseFloat(level[1]));
					bucket.addProperty("color", level[2]);
					buckets.add(bucket);
				}
				layer.add("buckets", buckets);
				JsonArray layers = new JsonArray();
				layers.add(layer);
				o.add("layers", layers);
				list.add(o);
			}
			JsonObject o = new JsonObject();
			o.add("operators", list);
			reply(x, 200, o.toString());
		} else if (path.startsWith("/sdk/tiles/") && path.endsWith(".png")) {
			String[] p = path.substring(0, path.length() - 4).split("/");
			int z = Integer.parseInt(p[4]), tx = Integer.parseInt(p[5]), ty = Integer.parseInt(p[6]);
			Map<String, Object> n = networks.get(Integer.parseInt(p[3]));
			if (n == null) {
				reply(x, 404, "no layer " + p[3]);
				return;
			}
			BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			for (JsonObject scan : scansOf(n)) {
				JsonObject l = scan.getAsJsonObject("location");
				dot(g, Color.GREEN, l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble(), z, tx, ty);
			}
			g.dispose();
			replyPng(x, img);
		} else {
			reply(x, 404, "unknown " + path);
		}
	}

	/** The uploaded located scans made on a network (by the network operator, mccmnc, of the scan). */
	private List<JsonObject> scansOf(Map<String, Object> network) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject scan : sdkScans) {
			JsonObject l = scan.getAsJsonObject("location"), d = scan.getAsJsonObject("deviceInfo");
			JsonObject cell = d == null ? null : d.getAsJsonObject("cellInfo");
			if (l != null && l.has("latitude") && l.has("longitude") && cell != null && cell.has("networkOperator")
					&& cell.get("networkOperator").getAsString().equals(network.get("mccmnc")))
				found.add(scan);
		}
		return found;
	}

	// ---- tiles

	/**
	 * A 256 px tile (path .../key/zoom/x%16384/x/y%16384/y) with a dot per measurement of the
	 * overlay in it: coverage dots coloured by generation, speed dots by the cutoffs.
	 */
	private void tile(HttpExchange x, String[] p) throws IOException {
		int z = Integer.parseInt(p[p.length - 5]), tx = Integer.parseInt(p[p.length - 3]), ty = Integer.parseInt(p[p.length - 1]);
		Map<String, Object> overlay = overlay(p[p.length - 6]);
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		String testType = overlay == null ? "COVERAGE" : String.valueOf(overlay.get("test_type"));
		if ("COVERAGE".equals(testType)) {
			Color[] colours = {Color.RED, null, new Color(255, 140, 0), Color.YELLOW, Color.GREEN, Color.BLUE};
			for (Message m : messages)
				if (located(m) && matches(overlay, m.get("mccmnc")))
					dot(g, colours[generation(m)], m.num("latitude"), m.num("longitude"), z, tx, ty);
		} else {
			boolean upload = "HTTP_UPLOAD_TEST".equals(testType);
			float[] c = cutoffs;
			for (Reservation r : reservations) {
				Message m = r.bytes > 0 && r.isUpload() == upload && matches(overlay, r.details.get("mccmnc")) ? sessionMessage(r) : null;
				if (m != null)
					dot(g, r.mbps() < c[upload ? 6 : 4] ? Color.RED : r.mbps() < c[upload ? 7 : 5] ? Color.ORANGE : Color.GREEN,
							m.num("latitude"), m.num("longitude"), z, tx, ty);
			}
		}
		g.dispose();
		replyPng(x, img);
	}

	private static void replyPng(HttpExchange x, BufferedImage img) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		x.getResponseHeaders().set("Content-Type", "image/png");
		x.sendResponseHeaders(200, png.size());
		x.getResponseBody().write(png.toByteArray());
	}

	/** Draws a dot at a position given in Web Mercator tile coordinates. */
	private static void dot(Graphics2D g, Color colour, double lat, double lng, int z, int tx, int ty) {
		double scale = 256 * Math.pow(2, z), sin = Math.sin(Math.toRadians(lat));
		double px = (lng + 180) / 360 * scale - tx * 256.0;
		double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale - ty * 256.0;
		if (px < -8 || py < -8 || px > 264 || py > 264)
			return;
		g.setColor(colour);
		g.fillOval((int) px - 6, (int) py - 6, 12, 12);
	}

	// ---- speed-test control server and targets

	private void acceptControl() {
		while (!control.isClosed()) {
			try {
				Socket socket = control.accept();
				new Thread(() -> reserve(socket), "ApiServer-reserve").start();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Answers a reservation: reads the phase line and the "key=value;" line, and for "start" returns
	 * the target lines SpeedTestTask.parseReservation reads (address, label, path, resource, attempts).
	 */
	private void reserve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String phase = in.readLine(), line = in.readLine();
			Map<String, String> details = new LinkedHashMap<String, String>();
			for (String pair : line == null ? new String[0] : line.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					details.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			Reservation r = new Reservation(String.valueOf(tokens.incrementAndGet()), phase, details);
			reservations.add(r);
			if (!"start".equals(phase)) {
				out.println(line == null ? "FAIL" : "OK");
				return;
			}
			if (refusal != null) {
				out.println(refusal);
				return;
			}
			if ("UDP_DUPLEX".equals(details.get("kind"))) {
				// the UDP test's own form: the host, then the port
				out.println("127.0.0.1");
				out.println(udp.getLocalPort());
				return;
			}
			if ("FTP".equals(details.get("kind")) && ftpTarget != null) {
				out.println("127.0.0.1");
				out.println("127.0.0.1");
				out.println(ftpTarget[0]);
				out.println(r.isUpload() ? "upload.bin" : ftpTarget[1]);
				out.println("3");
				out.println(ftpTarget[2]);
				out.println(ftpTarget[3]);
				return;
			}
			byToken.put(r.token, r);
			String resource = "HTTP_PING".equals(details.get("kind")) ? "ping" : r.isUpload() ? "upload" : "download";
			out.println("127.0.0.1");
			out.println("127.0.0.1:" + port());
			out.println(":" + port() + "/speed/" + r.token + "/");
			out.println(resource);
			out.println("3");
		} catch (IOException e) {
		}
	}

	private void receiveUdp() {
		DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
		while (!udp.isClosed()) {
			try {
				udp.receive(p);
				udpBytes.addAndGet(p.getLength());
			} catch (IOException e) {
			}
		}
	}

	/** /speed/&lt;token&gt;/download streams bytes, /upload takes them, /ping answers at once. */
	private void speed(HttpExchange x, String path, Map<String, String> q) throws IOException {
		String[] p = path.split("/");
		Reservation r = p.length > 3 ? byToken.get(p[2]) : null;
		if (path.startsWith("/sdk/"))
			p = new String[] {"", "sdk", "", p[2]};
		requests.add(new Request(x.getRequestMethod(), path, q, null));
		long start = System.currentTimeMillis(), n = 0;
		try {
			if (r == null && !"sdk".equals(p[1])) {
				reply(x, 404, "no reservation");
			} else if ("download".equals(p[3])) {
				x.sendResponseHeaders(200, 0);
				byte[] chunk = new byte[64 * 1024];
				Arrays.fill(chunk, (byte) 'x');
				OutputStream out = x.getResponseBody();
				try {
					// At most 60 s; the client stops reading long before (no size cap: on a warm loopback
					// 1 GiB arrives in under 500 ms, a transfer too short for the app to count).
					while (System.currentTimeMillis() - start < 60000) {
						out.write(chunk);
						n += chunk.length;
					}
					out.close();
				} catch (IOException closedByClient) {
				}
			} else if ("upload".equals(p[3])) {
				InputStream in = x.getRequestBody();
				byte[] buf = new byte[64 * 1024];
				try {
					for (int k; (k = in.read(buf)) != -1; )
						n += k;
				} catch (IOException closedByClient) {
				}
				reply(x, 200, "OK " + n);
			} else {
				reply(x, 200, "pong " + System.currentTimeMillis());
			}
		} finally {
			if (r != null)
				r.add(start, System.currentTimeMillis(), n);
			x.close();
		}
	}
}
