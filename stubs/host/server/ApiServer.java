// Stands in for the maker's HTTP APIs (the hosts ending in .example): every answer is computed from data.json beside this file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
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
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTTP server for all the maker's hosts. The app reaches it through the JVM's proxy settings, so
 * requests arrive with absolute URIs ("GET http://host/path?q HTTP/1.1") and are dispatched by host
 * and path. Coordinates are in the server plane (X = x + 262144, Y = 262144 - y; metres, Y grows
 * south). Every known request is answered with HTTP 200 and a JSON object; an unknown host or path
 * gets 404.
 */
public final class ApiServer {

	/** The version the version check serves; null serves the data file's. Tests may change it. */
	public static volatile String version;

	private static HttpServer server;
	private static int port;
	private static Data data;

	/** Largest distance (m) from a street at which reverse geocoding still finds an address. */
	static final double RGC_MAX = 300;
	/** Largest distance (m) from a road at which a route start or end is still snapped to it. */
	static final double SNAP_MAX = 1000;
	/** Largest walk (m) to the first stop or from the last one. */
	static final double WALK_TO_STOP_MAX = 1000;
	/** Largest walk (m) between two stops when changing lines. */
	static final double WALK_CHANGE_MAX = 400;
	static final double WALK_MPS = 5 / 3.6;
	static final double RIDE_MPS = 20 / 3.6;
	/** Minutes spent at each stop passed and waiting before each boarding. */
	static final double STOP_MIN = 0.5, BOARD_MIN = 3;

	private ApiServer() {
	}

	/** Starts the server once per JVM on 127.0.0.1 and points the JVM's HTTP proxy at it. */
	public static synchronized int start() {
		if (server == null) {
			try {
				data = Data.load();
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				s.createContext("/", ApiServer::handle);
				AtomicInteger n = new AtomicInteger();
				ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
					Thread t = new Thread(r, "api-server-" + n.incrementAndGet());
					t.setDaemon(true);
					return t;
				});
				s.setExecutor(pool);
				// The dispatcher thread takes its daemon flag from the thread that starts the
				// server: started from a daemon thread, the server never keeps the JVM alive.
				Thread starter = new Thread(s::start, "api-server-start");
				starter.setDaemon(true);
				starter.start();
				starter.join();
				server = s;
				port = s.getAddress().getPort();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException("API server did not start", e);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** Changes the version the version check serves (null: the data file's). */
	public static void setVersion(String v) {
		version = v;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println(start());
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host == null) host = "";
				int c = host.indexOf(':');
				if (c >= 0) host = host.substring(0, c);
			}
			Map<String, String> q = form(uri.getRawQuery());
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				q.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			}
			Object answer = answer(host.toLowerCase(Locale.ROOT), uri.getRawPath(), q);
			if (answer == null) {
				status = 404;
				answer = obj("error", "Nepoznata adresa");
			}
			body = Json.write(answer);
		} catch (RuntimeException e) {
			status = 500;
			body = Json.write(obj("error", String.valueOf(e)));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** Decodes a form or query string; '+' and %20 both give a space, %XX sequences are UTF-8. */
	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String part : s.split("&")) {
			if (part.isEmpty()) continue;
			int e = part.indexOf('=');
			String k = e < 0 ? part : part.substring(0, e);
			String v = e < 0 ? "" : part.substring(e + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The answer for one request, or null for an unknown host or path. */
	static Object answer(String host, String path, Map<String, String> q) {
		Data d = data;
		switch (host) {
		case "mobile-api.citymaps.example":
			switch (path) {
			case "/API/SearchMain": return d.searchMain(q.getOrDefault("text", ""), num(q, "x"), num(q, "y"));
			case "/API/SearchHints": return d.searchHints(q.getOrDefault("text", ""), num(q, "x"), num(q, "y"));
			case "/API/GetStreet": return d.getStreet(q.getOrDefault("id", ""), q.getOrDefault("number", ""));
			case "/API/GetObject": return d.getObject(q.getOrDefault("id", ""));
			case "/API/GetPlace": return d.getPlace(q.getOrDefault("id", ""));
			case "/API/SearchMoreObjects": return d.searchMoreObjects(q.getOrDefault("id", ""), num(q, "x"), num(q, "y"));
			default: return null;
			}
		case "mobile-api.maps.example":
			switch (path) {
			case "/API/Rgc": return d.rgc(num(q, "x"), num(q, "y"));
			case "/API/GetstreetBezier": return d.streetBezier(q.getOrDefault("id", ""));
			default: return null;
			}
		case "mobile-api.mapservice.example":
			return "/API/Nearby".equals(path) ? d.nearby(num(q, "x"), num(q, "y"), num(q, "radius")) : null;
		case "api.maps.example":
			switch (path) {
			case "/API/ShortestRoute": return d.carRoute(q);
			case "/API/Version": return obj("version", version != null ? version : d.version);
			default: return null;
			}
		case "mobile-api.routeplanner.example":
			return "/API/ShortestRoute".equals(path) ? d.busRoute(q) : null;
		case "mobile-api.transit.example":
			switch (path) {
			case "/API/GetCities": return d.cities();
			case "/API/GetTrafficLinesForCity": return d.linesForCity(q.getOrDefault("id", ""));
			case "/API/GetTrafficLine": return d.trafficLine(q.getOrDefault("id", ""));
			default: return null;
			}
		default:
			return null;
		}
	}

	/** A number parameter; a missing or malformed one counts as NaN. */
	static double num(Map<String, String> q, String k) {
		try {
			return Double.parseDouble(q.getOrDefault(k, "").trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static int id(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	// ---------------------------------------------------------------- small helpers

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> pt(double[] p) {
		return obj("x", Math.round(p[0]), "y", Math.round(p[1]));
	}

	static double dist(double[] a, double[] b) {
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	/** "350 m" below a kilometre (to 10 m), else "1.2 km"; never a comma (the app splits on it). */
	static String metres(double m) {
		if (m < 995) return Math.round(m / 10) * 10 + " m";
		return String.format(Locale.ROOT, "%.1f km", m / 1000);
	}

	static String minutes(double min) {
		long n = Math.max(1, (long) Math.ceil(min - 1e-9));
		if (n < 60) return n + " min";
		return n / 60 + " h " + n % 60 + " min";
	}

	/** Lower case without diacritics; \u0111 and "dj" both become "d"; other marks dropped. */
	static String norm(String s) {
		String t = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		StringBuilder b = new StringBuilder();
		for (char ch : t.toCharArray()) {
			if (ch == '\u0111') b.append('d');
			else if (Character.isLetterOrDigit(ch)) b.append(ch);
			else b.append(' ');
		}
		return b.toString().replace("dj", "d").trim().replaceAll("\\s+", " ");
	}

	static List<String> tokens(String normalized) {
		return normalized.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(normalized.split(" ")));
	}

	/** 0: the name starts with the query; 1: every query word starts a word of the name; -1: no match. */
	static int match(List<String> query, String name) {
		if (query.isEmpty() || name == null || name.isEmpty()) return -1;
		String n = norm(name);
		if (n.startsWith(String.join(" ", query))) return 0;
		List<String> words = tokens(n);
		for (String w : query) {
			boolean found = false;
			for (String nw : words) {
				if (nw.startsWith(w)) {
					found = true;
					break;
				}
			}
			if (!found) return -1;
		}
		return 1;
	}

	static int levenshtein(String a, String b) {
		int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) prev[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int c = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + c);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	/** Edit distance from the query to the whole name or to any run of as many of its words. */
	static int nearness(List<String> query, String name) {
		String q = String.join(" ", query);
		List<String> words = tokens(norm(name));
		int best = levenshtein(q, String.join(" ", words));
		for (int i = 0; i + query.size() <= words.size(); i++) {
			best = Math.min(best, levenshtein(q, String.join(" ", words.subList(i, i + query.size()))));
		}
		return best;
	}

	/** A query split into name words and a trailing house number ("Kralja Petra 12a"). */
	static final class Query {
		final List<String> all;
		final List<String> name;
		final String number;

		Query(String text) {
			all = tokens(norm(text));
			String[] raw = text.trim().split("\\s+");
			String last = raw[raw.length - 1];
			if (all.size() >= 2 && last.matches("\\d+[A-Za-z]?")) {
				number = last;
				name = new ArrayList<>(all.subList(0, all.size() - 1));
			} else {
				number = "";
				name = all;
			}
		}
	}

	// ---------------------------------------------------------------- JSON

	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json p = new Json(s);
			Object v = p.value();
			p.ws();
			if (p.i != s.length()) throw p.error("text after the value");
			return v;
		}

		private IllegalArgumentException error(String what) {
			return new IllegalArgumentException("data.json: " + what + " at " + i);
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private Object value() {
			ws();
			if (i >= s.length()) throw error("unexpected end");
			char c = s.charAt(i);
			switch (c) {
			case '{': {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					if (s.charAt(i) != '"') throw error("expected a key");
					String k = string();
					ws();
					if (s.charAt(i++) != ':') throw error("expected ':'");
					m.put(k, value());
					ws();
					char e = s.charAt(i++);
					if (e == '}') return m;
					if (e != ',') throw error("expected ',' or '}'");
				}
			}
			case '[': {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					char e = s.charAt(i++);
					if (e == ']') return l;
					if (e != ',') throw error("expected ',' or ']'");
				}
			}
			case '"':
				return string();
			case 't':
				return literal("true", Boolean.TRUE);
			case 'f':
				return literal("false", Boolean.FALSE);
			case 'n':
				return literal("null", null);
			default:
				return number();
			}
		}

		private Object literal(String word, Object v) {
			if (!s.startsWith(word, i)) throw error("bad literal");
			i += word.length();
			return v;
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			i++;
			while (true) {
				if (i >= s.length()) throw error("open string");
				char c = s.charAt(i++);
				if (c == '"') return b.toString();
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u':
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: b.append(e);
				}
			}
		}

		private Object number() {
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String t = s.substring(st, i);
			if (t.isEmpty()) throw error("unexpected character");
			if (t.matches("-?\\d+")) return Long.parseLong(t);
			return Double.parseDouble(t);
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v == null) {
				b.append("null");
			} else if (v instanceof String) {
				String t = (String) v;
				b.append('"');
				for (int k = 0; k < t.length(); k++) {
					char c = t.charAt(k);
					switch (c) {
					case '"': b.append("\\\""); break;
					case '\\': b.append("\\\\"); break;
					case '\n': b.append("\\n"); break;
					case '\r': b.append("\\r"); break;
					case '\t': b.append("\\t"); break;
					default:
						if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
						else b.append(c);
					}
				}
				b.append('"');
			} else if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) b.append(',');
					first = false;
					write(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first) b.append(',');
					first = false;
					write(b, o);
				}
				b.append(']');
			} else if (v instanceof Double || v instanceof Float) {
				double d = ((Number) v).doubleValue();
				if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
				else b.append(d);
			} else {
				b.append(v);
			}
		}
	}

	// ---------------------------------------------------------------- the data

	static final class Street {
		int id;
		String name, place, oldName, kind;
		double speed;
		boolean toll;
		int from, to;
		List<double[]> pts = new ArrayList<>();
		List<Integer> nodes = new ArrayList<>();
		double[] cum;
		double len;

		boolean numbered() {
			return to > from;
		}

		/** The point at distance s along the street. */
		double[] at(double s) {
			s = Math.max(0, Math.min(len, s));
			for (int k = 1; k < pts.size(); k++) {
				if (s <= cum[k] || k == pts.size() - 1) {
					double seg = cum[k] - cum[k - 1];
					double t = seg <= 0 ? 0 : (s - cum[k - 1]) / seg;
					double[] a = pts.get(k - 1), b = pts.get(k);
					return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
				}
			}
			return pts.get(0).clone();
		}

		/** Where house number n lies, or null when the street has no such number. */
		double[] house(String number) {
			if (!numbered() || number == null) return null;
			String digits = number.replaceAll("\\D.*$", "");
			if (digits.isEmpty()) return null;
			int n;
			try {
				n = Integer.parseInt(digits);
			} catch (NumberFormatException e) {
				return null;
			}
			if (n < from || n > to) return null;
			return at(len * (n - from) / (to - from));
		}

		double[] middle() {
			return at(len / 2);
		}

		/** Bounds of the street's points: xMin, yMin, xMax, yMax. */
		long[] box() {
			double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
			for (double[] p : pts) {
				r[0] = Math.min(r[0], p[0]);
				r[1] = Math.min(r[1], p[1]);
				r[2] = Math.max(r[2], p[0]);
				r[3] = Math.max(r[3], p[1]);
			}
			return new long[] {Math.round(r[0]), Math.round(r[1]), Math.round(r[2]), Math.round(r[3])};
		}
	}

	static final class Edge {
		int a, b;
		Street street;
		double len;
	}

	static final class Obj {
		int id, company;
		String name, number, phone, mobile, email, url;
		Street street;
		double[] at;

		String address() {
			return street.name + " " + number;
		}
	}

	static final class Place {
		int id;
		String name, region;
		double[] at;
		long[] bounds;
	}

	static final class Stop {
		int id;
		String title;
		double[] at;
		List<Line> lines = new ArrayList<>();
	}

	static final class Line {
		int id, city, type;
		String name, direction;
		List<double[]> pts = new ArrayList<>();
		List<Stop> stops = new ArrayList<>();
		/** Index in pts of each stop, in the order of stops. */
		List<Integer> stopPt = new ArrayList<>();
		/** Distance along the line of each stop. */
		double[] stopAt;

		/** The line's points from stop k0 to stop k1 (either direction). */
		List<double[]> between(int k0, int k1) {
			int p0 = stopPt.get(Math.min(k0, k1)), p1 = stopPt.get(Math.max(k0, k1));
			List<double[]> r = new ArrayList<>(pts.subList(p0, p1 + 1));
			if (k1 < k0) Collections.reverse(r);
			return r;
		}
	}

	static final class Data {
		String version = "1";
		final List<double[]> nodes = new ArrayList<>();
		final List<Street> streets = new ArrayList<>();
		final List<Edge> edges = new ArrayList<>();
		final List<Obj> objects = new ArrayList<>();
		final List<Place> places = new ArrayList<>();
		final List<Map<String, Object>> cities = new ArrayList<>();
		final List<Stop> stops = new ArrayList<>();
		final List<Line> lines = new ArrayList<>();

		static Data load() throws IOException {
			String text;
			try (InputStream in = ApiServer.class.getResourceAsStream("/server/data.json")) {
				if (in != null) {
					text = new String(readAll(in), StandardCharsets.UTF_8);
				} else {
					Path p = Paths.get(System.getProperty("apiserver.data", "stubs/host/server/data.json"));
					text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				}
			}
			return new Data((Map<?, ?>) Json.parse(text));
		}

		private static String str(Map<?, ?> m, String k) {
			Object v = m.get(k);
			return v == null ? "" : String.valueOf(v);
		}

		private static double dbl(Object v) {
			return ((Number) v).doubleValue();
		}

		private static int integer(Map<?, ?> m, String k, int def) {
			Object v = m.get(k);
			return v == null ? def : ((Number) v).intValue();
		}

		private static double[] point(Object v) {
			List<?> l = (List<?>) v;
			return new double[] {dbl(l.get(0)), dbl(l.get(1))};
		}

		Data(Map<?, ?> root) {
			if (root.get("version") != null) version = str(root, "version");

			Map<String, Integer> named = new HashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) root.get("nodes")).entrySet()) {
				named.put((String) e.getKey(), nodes.size());
				nodes.add(point(e.getValue()));
			}
			for (Object o : (List<?>) root.get("streets")) {
				Map<?, ?> m = (Map<?, ?>) o;
				Street s = new Street();
				s.id = integer(m, "id", 0);
				s.name = str(m, "name");
				s.place = str(m, "place");
				s.oldName = str(m, "oldName");
				s.kind = m.get("kind") == null ? "street" : str(m, "kind");
				s.speed = m.get("speed") == null ? 40 : dbl(m.get("speed"));
				s.toll = Boolean.TRUE.equals(m.get("toll"));
				if (m.get("numbers") != null) {
					List<?> n = (List<?>) m.get("numbers");
					s.from = ((Number) n.get(0)).intValue();
					s.to = ((Number) n.get(1)).intValue();
				}
				// A named point is a graph node shared by every street through it (a junction);
				// an [x, y] point is a bend of this street alone.
				for (Object p : (List<?>) m.get("points")) {
					int n;
					if (p instanceof String) {
						Integer k = named.get(p);
						if (k == null) throw new IllegalArgumentException("data.json: unknown node " + p);
						n = k;
					} else {
						n = nodes.size();
						nodes.add(point(p));
					}
					s.nodes.add(n);
					s.pts.add(nodes.get(n));
				}
				s.cum = new double[s.pts.size()];
				for (int k = 1; k < s.pts.size(); k++) {
					s.cum[k] = s.cum[k - 1] + dist(s.pts.get(k - 1), s.pts.get(k));
					Edge e = new Edge();
					e.a = s.nodes.get(k - 1);
					e.b = s.nodes.get(k);
					e.street = s;
					e.len = s.cum[k] - s.cum[k - 1];
					edges.add(e);
				}
				s.len = s.cum[s.pts.size() - 1];
				streets.add(s);
			}
			for (Object o : (List<?>) root.get("objects")) {
				Map<?, ?> m = (Map<?, ?>) o;
				Obj b = new Obj();
				b.id = integer(m, "id", 0);
				b.company = integer(m, "company", b.id);
				b.name = str(m, "name");
				b.number = str(m, "number");
				b.phone = str(m, "phone");
				b.mobile = str(m, "mobile");
				b.email = str(m, "email");
				b.url = str(m, "url");
				b.street = street(integer(m, "street", 0));
				b.at = b.street.house(b.number);
				if (b.at == null) throw new IllegalArgumentException("data.json: no house " + b.number + " in " + b.street.name);
				objects.add(b);
			}
			for (Object o : (List<?>) root.get("places")) {
				Map<?, ?> m = (Map<?, ?>) o;
				Place p = new Place();
				p.id = integer(m, "id", 0);
				p.name = str(m, "name");
				p.region = str(m, "region");
				p.at = point(m.get("at"));
				List<?> bb = (List<?>) m.get("bounds");
				p.bounds = new long[4];
				for (int k = 0; k < 4; k++) p.bounds[k] = ((Number) bb.get(k)).longValue();
				places.add(p);
			}
			for (Object o : (List<?>) root.get("cities")) {
				Map<?, ?> m = (Map<?, ?>) o;
				cities.add(obj("id", integer(m, "id", 0), "name", str(m, "name")));
			}
			for (Object o : (List<?>) root.get("stops")) {
				Map<?, ?> m = (Map<?, ?>) o;
				Stop s = new Stop();
				s.id = integer(m, "id", 0);
				s.title = str(m, "title");
				s.at = point(m.get("at"));
				stops.add(s);
			}
			for (Object o : (List<?>) root.get("lines")) {
				Map<?, ?> m = (Map<?, ?>) o;
				Line l = new Line();
				l.id = integer(m, "id", 0);
				l.city = integer(m, "city", 0);
				l.type = integer(m, "type", 1);
				l.name = str(m, "name");
				l.direction = str(m, "direction");
				// The path lists stop ids and [x, y] bends in the order the line runs.
				for (Object p : (List<?>) m.get("path")) {
					if (p instanceof Number) {
						Stop s = stop(((Number) p).intValue());
						if (s == null) throw new IllegalArgumentException("data.json: unknown stop " + p);
						l.stopPt.add(l.pts.size());
						l.stops.add(s);
						l.pts.add(s.at);
						if (!s.lines.contains(l)) s.lines.add(l);
					} else {
						l.pts.add(point(p));
					}
				}
				if (l.stops.size() < 2 || l.stopPt.get(0) != 0) {
					throw new IllegalArgumentException("data.json: line " + l.id + " must start at a stop and have two");
				}
				double[] cum = new double[l.pts.size()];
				for (int k = 1; k < l.pts.size(); k++) cum[k] = cum[k - 1] + dist(l.pts.get(k - 1), l.pts.get(k));
				l.stopAt = new double[l.stops.size()];
				for (int k = 0; k < l.stops.size(); k++) l.stopAt[k] = cum[l.stopPt.get(k)];
				lines.add(l);
			}
		}

		Street street(int id) {
			for (Street s : streets) if (s.id == id) return s;
			return null;
		}

		Obj object(int id) {
			for (Obj o : objects) if (o.id == id) return o;
			return null;
		}

		Place place(int id) {
			for (Place p : places) if (p.id == id) return p;
			return null;
		}

		Stop stop(int id) {
			for (Stop s : stops) if (s.id == id) return s;
			return null;
		}

		Line line(int id) {
			for (Line l : lines) if (l.id == id) return l;
			return null;
		}

		int branches(int company) {
			int n = 0;
			for (Obj o : objects) if (o.company == company) n++;
			return n;
		}

		// ------------------------------------------------------------ geometry answers

		/** A street as the callers' Bezier pieces: one list of straight cubic pieces. */
		static List<Object> bezier(List<double[]> pts) {
			List<Object> pieces = new ArrayList<>();
			for (int k = 1; k < pts.size(); k++) pieces.add(piece(pts.get(k - 1), pts.get(k), 0, false));
			return pieces;
		}

		/** A straight cubic piece from a to b: its controls lie at a third and two thirds. */
		static Map<String, Object> piece(double[] a, double[] b, int id, boolean withId) {
			Map<String, Object> m = new LinkedHashMap<>();
			if (withId) m.put("id", id);
			m.put("X1", Math.round(a[0]));
			m.put("Y1", Math.round(a[1]));
			m.put("X2", Math.round(b[0]));
			m.put("Y2", Math.round(b[1]));
			m.put("Xc1", Math.round(a[0] + (b[0] - a[0]) / 3));
			m.put("Yc1", Math.round(a[1] + (b[1] - a[1]) / 3));
			m.put("Xc2", Math.round(a[0] + (b[0] - a[0]) * 2 / 3));
			m.put("Yc2", Math.round(a[1] + (b[1] - a[1]) * 2 / 3));
			return m;
		}

		/** The nearest point of a street to p: {distance, distance along the street, x, y}. */
		static double[] project(Street s, double[] p) {
			double[] best = null;
			for (int k = 1; k < s.pts.size(); k++) {
				double[] q = onSegment(s.pts.get(k - 1), s.pts.get(k), p);
				double d = dist(q, p);
				if (best == null || d < best[0]) {
					best = new double[] {d, s.cum[k - 1] + dist(s.pts.get(k - 1), q), q[0], q[1]};
				}
			}
			return best;
		}

		static double[] onSegment(double[] a, double[] b, double[] p) {
			double dx = b[0] - a[0], dy = b[1] - a[1];
			double l2 = dx * dx + dy * dy;
			double t = l2 == 0 ? 0 : ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / l2;
			t = Math.max(0, Math.min(1, t));
			return new double[] {a[0] + dx * t, a[1] + dy * t, t};
		}

		Object streetBezier(String id) {
			Street s = street(id(id));
			List<Object> points = new ArrayList<>();
			if (s != null) points.add(bezier(s.pts));
			return obj("points", points);
		}

		Object rgc(double x, double y) {
			double[] p = {x, y};
			Street best = null;
			double[] bp = null;
			if (!Double.isNaN(x) && !Double.isNaN(y)) {
				for (Street s : streets) {
					double[] r = project(s, p);
					if (bp == null || r[0] < bp[0]) {
						bp = r;
						best = s;
					}
				}
			}
			if (best == null || bp[0] > RGC_MAX) {
				// No street near: the error text that the app shows as it is and refuses to save.
				return obj("error", "Ne postoji reverzni geokod za ovu tačku", "title", "", "x", Double.isNaN(x) ? 0 : Math.round(x), "y", Double.isNaN(y) ? 0 : Math.round(y));
			}
			if (!best.numbered()) {
				return obj("error", "", "title", best.name + ", " + best.place, "x", Math.round(bp[2]), "y", Math.round(bp[3]));
			}
			long n = Math.round(best.from + (best.to - best.from) * bp[1] / best.len);
			double[] h = best.house(String.valueOf(n));
			return obj("error", "", "title", best.name + " " + n + ", " + best.place, "x", Math.round(h[0]), "y", Math.round(h[1]));
		}

		Object nearby(double x, double y, double radius) {
			double[] p = {x, y};
			List<Object> objs = new ArrayList<>(), stopList = new ArrayList<>();
			if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(radius)) return obj("objects", objs, "trafficStops", stopList);
			List<Obj> near = new ArrayList<>();
			for (Obj o : objects) if (dist(o.at, p) <= radius) near.add(o);
			near.sort(Comparator.comparingDouble(o -> dist(o.at, p)));
			List<Stop> nearStops = new ArrayList<>();
			for (Stop s : stops) if (dist(s.at, p) <= radius) nearStops.add(s);
			nearStops.sort(Comparator.comparingDouble(s -> dist(s.at, p)));
			for (Stop s : nearStops) {
				stopList.add(obj("X", Math.round(s.at[0]), "Y", Math.round(s.at[1]), "title", s.title, "interchanges", interchanges(s)));
			}
			for (Obj o : near) {
				objs.add(obj("X", Math.round(o.at[0]), "Y", Math.round(o.at[1]), "label", o.name, "street", o.address(),
						"place", o.street.place, "phone", o.phone, "mobile", o.mobile, "url", o.url, "email", o.email));
			}
			return obj("objects", objs, "trafficStops", stopList);
		}

		static List<Object> interchanges(Stop s) {
			List<Object> r = new ArrayList<>();
			for (Line l : s.lines) r.add(obj("id", l.id, "name", l.name, "type", l.type));
			return r;
		}

		// ------------------------------------------------------------ search

		/** One search hit: a street (with a house point when asked), an object or a place. */
		private static final class Hit {
			int type, score;
			double distance;
			String sortName;
			Street street;
			double[] at;
			String number = "";
			Obj object;
			Place place;
		}

		private List<Hit> hits(Query q, double x, double y, boolean groupCompanies) {
			double[] from = {Double.isNaN(x) ? 0 : x, Double.isNaN(y) ? 0 : y};
			List<Hit> r = new ArrayList<>();
			for (Street s : streets) {
				int m = match(q.name, s.name);
				int mo = match(q.name, s.oldName);
				if (m < 0 && mo < 0) continue;
				Hit h = new Hit();
				h.type = 1;
				h.street = s;
				h.score = m < 0 ? mo : (mo < 0 ? m : Math.min(m, mo));
				h.at = s.house(q.number);
				if (h.at != null) h.number = q.number;
				else h.at = s.middle();
				h.sortName = s.name;
				r.add(h);
			}
			Map<Integer, Hit> byCompany = new HashMap<>();
			for (Obj o : objects) {
				int m = match(q.all, o.name);
				if (m < 0) continue;
				Hit h = new Hit();
				h.type = 2;
				h.object = o;
				h.score = m;
				h.at = o.at;
				h.sortName = o.name;
				h.distance = dist(o.at, from);
				if (groupCompanies) {
					// A company with several branches is one row: its branch nearest the map centre.
					Hit old = byCompany.get(o.company);
					if (old != null) {
						if (h.distance < old.distance) r.set(r.indexOf(old), h);
						else continue;
					} else {
						r.add(h);
					}
					byCompany.put(o.company, h);
				} else {
					r.add(h);
				}
			}
			for (Place p : places) {
				int m = match(q.all, p.name);
				if (m < 0) continue;
				Hit h = new Hit();
				h.type = 3;
				h.place = p;
				h.score = m;
				h.at = p.at;
				h.sortName = p.name;
				r.add(h);
			}
			for (Hit h : r) h.distance = dist(h.at, from);
			r.sort(Comparator.<Hit>comparingInt(h -> h.score).thenComparingDouble(h -> h.distance).thenComparing(h -> h.sortName));
			return r;
		}

		Object searchMain(String text, double x, double y) {
			Query q = new Query(text);
			List<Object> results = new ArrayList<>();
			if (q.all.isEmpty()) return obj("results", results);
			for (Hit h : hits(q, x, y, true)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("type", h.type);
				m.put("X", Math.round(h.at[0]));
				m.put("Y", Math.round(h.at[1]));
				if (h.type == 1) {
					m.put("label", h.number.isEmpty() ? h.street.name : h.street.name + " " + h.number);
					// For a street the app shows "street" as its old name.
					m.put("street", h.street.oldName);
					m.put("place", h.street.place);
					m.put("total", 0);
					m.put("companyId", 0);
					m.put("value", h.street.id);
					contacts(m, null);
				} else if (h.type == 2) {
					m.put("label", h.object.name);
					m.put("street", h.object.address());
					m.put("place", h.object.street.place);
					m.put("total", branches(h.object.company));
					m.put("companyId", h.object.company);
					contacts(m, h.object);
				} else {
					m.put("label", h.place.name);
					m.put("street", "");
					m.put("place", h.place.region);
					m.put("total", 0);
					m.put("companyId", 0);
					contacts(m, null);
				}
				results.add(m);
			}
			if (!results.isEmpty()) return obj("results", results);
			List<String> dym = didYouMean(q.name);
			return dym.isEmpty() ? obj("results", results) : obj("didYouMean", dym);
		}

		private static void contacts(Map<String, Object> m, Obj o) {
			m.put("phone", o == null ? "" : o.phone);
			m.put("url", o == null ? "" : o.url);
			m.put("email", o == null ? "" : o.email);
			m.put("mobile", o == null ? "" : o.mobile);
		}

		/** Names close to the query, as "Name - Place"; the app searches again with the text before " -". */
		private List<String> didYouMean(List<String> query) {
			String q = String.join(" ", query);
			// Up to one typing slip in a short word, two in a longer one, three in a long text.
			int limit = q.length() <= 3 ? 1 : q.length() <= 8 ? 2 : 3;
			Map<String, Integer> found = new LinkedHashMap<>();
			for (Street s : streets) {
				consider(found, query, s.name, s.name + " - " + s.place, limit);
				consider(found, query, s.oldName, s.name + " - " + s.place, limit);
			}
			for (Obj o : objects) consider(found, query, o.name, o.name + " - " + o.street.place, limit);
			for (Place p : places) consider(found, query, p.name, p.name + " - " + p.region, limit);
			List<String> r = new ArrayList<>(found.keySet());
			r.sort(Comparator.<String>comparingInt(found::get).thenComparing(Comparator.naturalOrder()));
			return r.size() > 5 ? new ArrayList<>(r.subList(0, 5)) : r;
		}

		private static void consider(Map<String, Integer> found, List<String> query, String name, String row, int limit) {
			if (name == null || name.isEmpty() || query.isEmpty()) return;
			int d = nearness(query, name);
			if (d <= limit && d < found.getOrDefault(row, Integer.MAX_VALUE)) found.put(row, d);
		}

		Object searchHints(String text, double x, double y) {
			Query q = new Query(text);
			List<Object> hints = new ArrayList<>();
			if (!q.all.isEmpty()) {
				for (Hit h : hits(q, x, y, false)) {
					if (hints.size() == 10) break;
					String s, id, type, id2 = "", oldName = "";
					long[] box;
					// How many results the hint stands for: the streets of its name, the objects of its company.
					int more = 0;
					if (h.type == 1) {
						s = (h.number.isEmpty() ? h.street.name : h.street.name + " " + h.number) + ", " + h.street.place;
						id = String.valueOf(h.street.id);
						type = "1";
						oldName = h.street.oldName;
						box = h.street.box();
						for (Street t : streets) if (t.name.equals(h.street.name)) more++;
					} else if (h.type == 2) {
						s = h.object.name + ", " + h.object.address();
						id = String.valueOf(h.object.id);
						type = "2";
						id2 = String.valueOf(h.object.company);
						more = branches(h.object.company);
						box = new long[] {Math.round(h.at[0]), Math.round(h.at[1]), Math.round(h.at[0]), Math.round(h.at[1])};
					} else {
						s = h.place.name + ", " + h.place.region;
						id = String.valueOf(h.place.id);
						type = "3";
						box = h.place.bounds;
					}
					hints.add(obj("s", s, "id", id, "type", type, "x", String.valueOf(Math.round(h.at[0])), "y", String.valueOf(Math.round(h.at[1])),
							"more", more > 1 ? String.valueOf(more) : "0", "id2", id2, "x1", String.valueOf(box[0]), "y1", String.valueOf(box[1]),
							"x2", String.valueOf(box[2]), "y2", String.valueOf(box[3]), "oldName", oldName));
				}
			}
			return obj("hints", hints);
		}

		Object getStreet(String id, String number) {
			Street s = street(id(id));
			if (s == null) return obj("error", "Ulica nije prona\u0111ena");
			String n = number.trim();
			double[] at = s.house(n);
			String label = (at == null ? s.name : s.name + " " + n) + ", " + s.place;
			if (at == null) at = s.middle();
			List<Object> points = new ArrayList<>();
			points.add(bezier(s.pts));
			return obj("label", label, "X", Math.round(at[0]), "Y", Math.round(at[1]), "points", points);
		}

		Object getObject(String id) {
			Obj o = object(id(id));
			if (o == null) return obj("error", "Objekat nije prona\u0111en");
			return obj("title", o.name, "X", Math.round(o.at[0]), "Y", Math.round(o.at[1]),
					"address", obj("street", o.address(), "place", o.street.place),
					"phone", o.phone, "mobile", o.mobile, "url", o.url, "email", o.email);
		}

		Object getPlace(String id) {
			Place p = place(id(id));
			if (p == null) return obj("error", "Mesto nije prona\u0111eno");
			return obj("title", p.name, "X", Math.round(p.at[0]), "Y", Math.round(p.at[1]),
					"xMin", p.bounds[0], "yMin", p.bounds[1], "xMax", p.bounds[2], "yMax", p.bounds[3]);
		}

		Object searchMoreObjects(String id, double x, double y) {
			int company = id(id);
			double[] from = {Double.isNaN(x) ? 0 : x, Double.isNaN(y) ? 0 : y};
			List<Obj> list = new ArrayList<>();
			for (Obj o : objects) if (o.company == company) list.add(o);
			list.sort(Comparator.comparingDouble(o -> dist(o.at, from)));
			List<Object> r = new ArrayList<>();
			for (Obj o : list) {
				r.add(obj("X", Math.round(o.at[0]), "Y", Math.round(o.at[1]), "label", o.name, "street", o.address(),
						"place", o.street.place, "phone", o.phone, "url", o.url, "email", o.email, "mobile", o.mobile));
			}
			return obj("results", obj("objects", r));
		}

		// ------------------------------------------------------------ public transport lists

		Object cities() {
			return obj("cities", new ArrayList<Object>(cities));
		}

		Object linesForCity(String id) {
			int city = id(id);
			List<Object> r = new ArrayList<>();
			for (Line l : lines) {
				if (l.city == city) r.add(obj("id", l.id, "name", l.name, "direction", l.direction, "type", l.type));
			}
			return obj("lines", r);
		}

		Object trafficLine(String id) {
			Line l = line(id(id));
			List<Object> pieces = new ArrayList<>(), stopList = new ArrayList<>();
			// Unknown line: an empty "line", which the app reports as an error.
			if (l == null) return obj("line", pieces, "stops", stopList);
			// The app puts the first piece's stop at its start and every other piece's stop at its
			// end, so a stop cannot end the first piece: such a first leg is split in two.
			List<double[]> pts = new ArrayList<>(l.pts);
			Map<Integer, Integer> stopAt = new HashMap<>();
			for (int k = 0; k < l.stops.size(); k++) stopAt.put(l.stopPt.get(k), l.stops.get(k).id);
			if (stopAt.containsKey(1)) {
				double[] a = pts.get(0), b = pts.get(1);
				pts.add(1, new double[] {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2});
				Map<Integer, Integer> shifted = new HashMap<>();
				for (Map.Entry<Integer, Integer> e : stopAt.entrySet()) shifted.put(e.getKey() == 0 ? 0 : e.getKey() + 1, e.getValue());
				stopAt = shifted;
			}
			for (int k = 1; k < pts.size(); k++) {
				int stopId = k == 1 ? stopAt.get(0) : stopAt.getOrDefault(k, 0);
				pieces.add(piece(pts.get(k - 1), pts.get(k), stopId, true));
			}
			for (Stop s : l.stops) stopList.add(obj("id", s.id, "title", s.title, "interchanges", interchanges(s)));
			return obj("line", pieces, "stops", stopList);
		}

		// ------------------------------------------------------------ car and walking routes

		private static final class Mode {
			boolean walk, toll, shortest;

			boolean allows(Edge e) {
				if (walk) return !"motorway".equals(e.street.kind);
				return !"pedestrian".equals(e.street.kind) && (toll || !e.street.toll);
			}

			double mps(Street s) {
				return walk ? WALK_MPS : s.speed / 3.6;
			}

			double weight(Street s, double len) {
				return walk || shortest ? len : len / mps(s);
			}
		}

		private static final class Snap {
			Edge edge;
			double[] at;
			double d, t, rank;
		}

		private Snap snap(double[] p, Mode mode) {
			Snap best = null;
			for (Edge e : edges) {
				if (!mode.allows(e)) continue;
				double[] q = onSegment(nodes.get(e.a), nodes.get(e.b), p);
				double d = dist(q, p);
				// A point is put on a motorway only when no other road is nearly as near.
				double rank = "motorway".equals(e.street.kind) ? d + 50 : d;
				if (best == null || rank < best.rank) {
					best = new Snap();
					best.edge = e;
					best.at = new double[] {q[0], q[1]};
					best.t = q[2];
					best.d = d;
					best.rank = rank;
				}
			}
			return best;
		}

		/** A stretch of the route on one street. */
		private static final class Leg {
			double[] a, b;
			Street street;
			Edge base;

			double len() {
				return dist(a, b);
			}
		}

		private static final class Arc {
			int to;
			Street street;
			Edge base;
			double len;
		}

		/** The legs from s to t over the allowed edges, with used edges made dearer; null: no path. */
		private List<Leg> path(Snap s, Snap t, Mode mode, Map<Edge, Double> penalty) {
			List<double[]> pos = new ArrayList<>(nodes);
			int S = pos.size();
			pos.add(s.at);
			int T = pos.size();
			pos.add(t.at);
			List<List<Arc>> adj = new ArrayList<>();
			for (int k = 0; k < pos.size(); k++) adj.add(new ArrayList<>());
			for (Edge e : edges) {
				if (!mode.allows(e)) continue;
				// The snapped ends split the edge they lie on.
				List<double[]> cuts = new ArrayList<>();
				if (s.edge == e) cuts.add(new double[] {s.t, S});
				if (t.edge == e) cuts.add(new double[] {t.t, T});
				cuts.sort(Comparator.comparingDouble(c -> c[0]));
				int prev = e.a;
				for (double[] c : cuts) {
					link(adj, pos, prev, (int) c[1], e);
					prev = (int) c[1];
				}
				link(adj, pos, prev, e.b, e);
			}
			double[] best = new double[pos.size()];
			Arrays.fill(best, Double.POSITIVE_INFINITY);
			Arc[] via = new Arc[pos.size()];
			int[] from = new int[pos.size()];
			best[S] = 0;
			PriorityQueue<double[]> queue = new PriorityQueue<>(Comparator.comparingDouble(v -> v[0]));
			queue.add(new double[] {0, S});
			while (!queue.isEmpty()) {
				double[] cur = queue.poll();
				int u = (int) cur[1];
				if (cur[0] > best[u]) continue;
				if (u == T) break;
				for (Arc a : adj.get(u)) {
					double w = mode.weight(a.street, a.len) * penalty.getOrDefault(a.base, 1.0);
					if (best[u] + w < best[a.to]) {
						best[a.to] = best[u] + w;
						via[a.to] = a;
						from[a.to] = u;
						queue.add(new double[] {best[a.to], a.to});
					}
				}
			}
			if (Double.isInfinite(best[T])) return null;
			List<Leg> legs = new ArrayList<>();
			for (int v = T; v != S; v = from[v]) {
				Leg l = new Leg();
				l.a = pos.get(from[v]);
				l.b = pos.get(v);
				l.street = via[v].street;
				l.base = via[v].base;
				legs.add(l);
			}
			Collections.reverse(legs);
			return legs;
		}

		private static void link(List<List<Arc>> adj, List<double[]> pos, int a, int b, Edge base) {
			double len = dist(pos.get(a), pos.get(b));
			Arc f = new Arc();
			f.to = b;
			f.street = base.street;
			f.base = base;
			f.len = len;
			adj.get(a).add(f);
			Arc r = new Arc();
			r.to = a;
			r.street = base.street;
			r.base = base;
			r.len = len;
			adj.get(b).add(r);
		}

		private static Map<String, Object> routeError(String text) {
			return obj("error", text, "routes", new ArrayList<>());
		}

		Object carRoute(Map<String, String> q) {
			double[] p1 = {num(q, "x1"), num(q, "y1")}, p2 = {num(q, "x2"), num(q, "y2")};
			if (Double.isNaN(p1[0] + p1[1] + p2[0] + p2[1])) return routeError("Neispravan zahtev");
			Mode mode = new Mode();
			mode.walk = "5".equals(q.getOrDefault("travelType", "").trim());
			mode.toll = "1".equals(q.getOrDefault("travelType", "").trim());
			mode.shortest = "2".equals(q.getOrDefault("tripType", "").trim());
			String noRoute = "Ruta nije prona\u0111ena";
			Snap s = snap(p1, mode), t = snap(p2, mode);
			if (s == null || t == null || s.d > SNAP_MAX || t.d > SNAP_MAX) return routeError(noRoute);
			// Alternatives, as for the bus (the app sends routeAlternative=0 to both): up to two more routes,
			// each the best with the roads used so far made dearer, if not much slower than the first.
			Map<Edge, Double> penalty = new HashMap<>();
			List<List<Leg>> found = new ArrayList<>();
			List<Object> routes = new ArrayList<>();
			double first = 0;
			for (int r = 0; r < 3; r++) {
				List<Leg> legs = path(s, t, mode, penalty);
				if (legs == null) break;
				List<Edge> used = new ArrayList<>();
				double cost = 0;
				for (Leg l : legs) {
					used.add(l.base);
					cost += mode.weight(l.street, l.len());
				}
				if (r == 0) first = cost;
				boolean seen = false;
				for (List<Leg> f : found) {
					List<Edge> fe = new ArrayList<>();
					for (Leg l : f) fe.add(l.base);
					seen |= fe.equals(used);
				}
				for (Edge e : used) penalty.put(e, penalty.getOrDefault(e, 1.0) * 3);
				if (seen || cost > first * 1.1) continue;
				found.add(legs);
				routes.add(carRouteJson(p1, p2, s, t, legs, mode));
			}
			// Both ends are on the road network but no road joins them: no routes, and no error text.
			return obj("error", "", "routes", routes);
		}

		/** One street's run of the route: its points from the step's breakpoint on. */
		private static final class Run {
			Street street;
			List<double[]> pts = new ArrayList<>();
			double len;
		}

		private Map<String, Object> carRouteJson(double[] p1, double[] p2, Snap s, Snap t, List<Leg> path, Mode mode) {
			// The requested points join the road at their snapped points, on the snapped street.
			List<Leg> legs = new ArrayList<>();
			Leg in = new Leg();
			in.a = p1;
			in.b = s.at;
			in.street = s.edge.street;
			legs.add(in);
			legs.addAll(path);
			Leg out = new Leg();
			out.a = t.at;
			out.b = p2;
			out.street = t.edge.street;
			legs.add(out);
			// Zero-length legs (a point right on the road, a junction) would make empty steps.
			List<Leg> kept = new ArrayList<>();
			for (Leg l : legs) if (l.len() >= 0.5) kept.add(l);
			if (kept.isEmpty()) {
				Leg l = new Leg();
				l.a = p1;
				l.b = p2;
				l.street = s.edge.street;
				kept.add(l);
			}
			legs = kept;
			List<Run> runs = new ArrayList<>();
			double seconds = 0, total = 0;
			for (Leg l : legs) {
				double len = l.len();
				total += len;
				seconds += len / mode.mps(l.street);
				Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
				if (last == null || last.street != l.street) {
					last = new Run();
					last.street = l.street;
					last.pts.add(l.a);
					runs.add(last);
				}
				last.pts.add(l.b);
				last.len += len;
			}
			// The app needs at least three steps: a route on one street is split at its middle.
			if (runs.size() == 1) {
				Run r = runs.get(0);
				double half = r.len / 2, run = 0;
				int k = 1;
				double[] mid = null;
				for (; k < r.pts.size(); k++) {
					double seg = dist(r.pts.get(k - 1), r.pts.get(k));
					if (run + seg >= half) {
						double f = seg == 0 ? 0 : (half - run) / seg;
						double[] a = r.pts.get(k - 1), b = r.pts.get(k);
						mid = new double[] {a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f};
						break;
					}
					run += seg;
				}
				if (mid == null) {
					mid = r.pts.get(r.pts.size() - 1);
					k = r.pts.size() - 1;
				}
				Run second = new Run();
				second.street = r.street;
				second.pts.add(mid);
				second.pts.addAll(r.pts.subList(k, r.pts.size()));
				second.len = r.len - half;
				List<double[]> first = new ArrayList<>(r.pts.subList(0, k));
				first.add(mid);
				r.pts = first;
				r.len = half;
				runs.add(second);
			}
			List<Object> itinerer = new ArrayList<>();
			// Element 0 is never read by the app.
			itinerer.add(step(0, "", "", p1, new ArrayList<>()));
			for (int k = 0; k < runs.size(); k++) {
				Run r = runs.get(k);
				String name = "<b>" + r.street.name + "</b>";
				boolean motorway = "motorway".equals(r.street.kind);
				int dir;
				String text;
				if (k == 0) {
					dir = 0;
					text = motorway ? "Krenite autoputem " + name : "Krenite ulicom " + name;
				} else {
					dir = runs.get(k - 1).street == r.street ? 0 : turn(runs.get(k - 1).pts, r.pts);
					text = turnText(dir, runs.get(k - 1).street == r.street, motorway) + name;
				}
				itinerer.add(step(dir, metres(r.len), text, r.pts.get(0), r.pts));
			}
			itinerer.add(step(0, "", "Stigli ste na cilj", p2, new ArrayList<>()));
			double min = seconds / 60;
			return obj("time", "<i>" + minutes(min) + "</i>", "distance", metres(total), "itinerer", itinerer);
		}

		private static Map<String, Object> step(int dir, String distance, String instruction, double[] at, List<double[]> seg) {
			List<Object> segment = new ArrayList<>();
			for (double[] p : seg) segment.add(pt(p));
			return obj("direction", dir, "distance", distance, "instruction", instruction, "breakpoint", pt(at), "segment", segment);
		}

		/**
		 * The turn from the end of one run into the next, as the direction code: 0 straight on, 1 slight
		 * right, 2 right, 3 sharp right, 4 slight left, 5 left, 6 sharp left, 7 turn back.
		 */
		static int turn(List<double[]> before, List<double[]> after) {
			double[] u = null, v = null;
			for (int k = before.size() - 1; k > 0 && u == null; k--) {
				if (dist(before.get(k - 1), before.get(k)) > 0.5) u = new double[] {before.get(k)[0] - before.get(k - 1)[0], before.get(k)[1] - before.get(k - 1)[1]};
			}
			for (int k = 1; k < after.size() && v == null; k++) {
				if (dist(after.get(k - 1), after.get(k)) > 0.5) v = new double[] {after.get(k)[0] - after.get(k - 1)[0], after.get(k)[1] - after.get(k - 1)[1]};
			}
			if (u == null || v == null) return 0;
			// Y grows south in the server plane, so flip it to measure angles counterclockwise.
			double cross = u[0] * -v[1] - -u[1] * v[0];
			double dot = u[0] * v[0] + u[1] * v[1];
			double deg = Math.toDegrees(Math.atan2(cross, dot));
			double a = Math.abs(deg);
			if (a < 20) return 0;
			if (a > 165) return 7;
			int side = deg > 0 ? 4 : 1;
			if (a < 60) return side;
			if (a <= 130) return side + 1;
			return side + 2;
		}

		static String turnText(int dir, boolean sameStreet, boolean motorway) {
			String into = motorway ? "na autoput " : "u ulicu ";
			switch (dir) {
			case 1: return "Blago desno " + into;
			case 2: return "Skrenite desno " + into;
			case 3: return "O\u0161tro desno " + into;
			case 4: return "Blago levo " + into;
			case 5: return "Skrenite levo " + into;
			case 6: return "O\u0161tro levo " + into;
			case 7: return "Okrenite se i vratite se " + (motorway ? "autoputem " : "ulicom ");
			default: return sameStreet ? "Nastavite pravo " + (motorway ? "autoputem " : "ulicom ") : "Nastavite pravo " + into;
			}
		}

		// ------------------------------------------------------------ bus routes

		/** One ride or walk of a bus route. */
		private static final class Part {
			Line line;
			int k0, k1;
			Stop stop0, stop1;
			double[] a, b;
			double minutes;
		}

		private static final class BusRoute {
			List<Part> parts = new ArrayList<>();
			double minutes;
			List<Integer> lineIds = new ArrayList<>();

			/** The stops of each ride and walk: two routes that ride between the same stops are one. */
			List<Integer> signature() {
				List<Integer> r = new ArrayList<>();
				for (Part p : parts) {
					r.add(p.line == null ? -1 : -2);
					r.add(p.stop0 == null ? 0 : p.stop0.id);
					r.add(p.stop1 == null ? 0 : p.stop1.id);
				}
				return r;
			}
		}

		/**
		 * Fastest walk-ride-walk from p1 to p2 avoiding the given lines, by Dijkstra over minutes.
		 * States: 0 start, 1 end; for each stop "on foot before any ride" and "on foot after a ride";
		 * for each line and stop position "just boarded", "riding on" and "riding back" (only a rider
		 * may get off and a rider keeps its direction, so every ride passes at least one stop).
		 */
		private BusRoute bus(double[] p1, double[] p2, Set<Integer> avoid) {
			int ns = stops.size();
			int foot0 = 2, foot1 = 2 + ns, board = 2 + 2 * ns;
			// For each on-board state: the line's index, the stop position, 0 boarded, 1 on, 2 back.
			List<int[]> onBoard = new ArrayList<>();
			Map<Line, Integer> lineBase = new HashMap<>();
			int n = board;
			for (int li = 0; li < lines.size(); li++) {
				Line l = lines.get(li);
				lineBase.put(l, n);
				for (int how = 0; how < 3; how++) {
					for (int k = 0; k < l.stops.size(); k++) onBoard.add(new int[] {li, k, how});
				}
				n += 3 * l.stops.size();
			}
			double[] best = new double[n];
			Arrays.fill(best, Double.POSITIVE_INFINITY);
			int[] from = new int[n];
			Arrays.fill(from, -1);
			best[0] = 0;
			PriorityQueue<double[]> queue = new PriorityQueue<>(Comparator.comparingDouble(v -> v[0]));
			queue.add(new double[] {0, 0});
			while (!queue.isEmpty()) {
				double[] cur = queue.poll();
				int u = (int) cur[1];
				if (cur[0] > best[u]) continue;
				if (u == 1) break;
				List<double[]> next = new ArrayList<>();
				if (u == 0) {
					for (int k = 0; k < ns; k++) {
						double d = dist(p1, stops.get(k).at);
						if (d <= WALK_TO_STOP_MAX) next.add(new double[] {foot0 + k, d / WALK_MPS / 60});
					}
				} else if (u < board) {
					boolean after = u >= foot1;
					Stop s = stops.get(after ? u - foot1 : u - foot0);
					for (Line l : s.lines) {
						if (avoid.contains(l.id)) continue;
						for (int k = 0; k < l.stops.size(); k++) {
							if (l.stops.get(k) == s) next.add(new double[] {lineBase.get(l) + k, BOARD_MIN});
						}
					}
					if (after) {
						double d = dist(s.at, p2);
						if (d <= WALK_TO_STOP_MAX) next.add(new double[] {1, d / WALK_MPS / 60});
						for (int k = 0; k < ns; k++) {
							double w = dist(s.at, stops.get(k).at);
							if (stops.get(k) != s && w <= WALK_CHANGE_MAX) next.add(new double[] {foot1 + k, w / WALK_MPS / 60});
						}
					}
				} else {
					int[] ob = onBoard.get(u - board);
					Line l = lines.get(ob[0]);
					int k = ob[1];
					int size = l.stops.size(), on = lineBase.get(l) + size, back = on + size;
					if (ob[2] != 0) next.add(new double[] {foot1 + stops.indexOf(l.stops.get(k)), 0});
					if (ob[2] != 2 && k + 1 < size) {
						next.add(new double[] {on + k + 1, (l.stopAt[k + 1] - l.stopAt[k]) / RIDE_MPS / 60 + STOP_MIN});
					}
					if (ob[2] != 1 && k > 0) {
						next.add(new double[] {back + k - 1, (l.stopAt[k] - l.stopAt[k - 1]) / RIDE_MPS / 60 + STOP_MIN});
					}
				}
				for (double[] e : next) {
					int v = (int) e[0];
					if (best[u] + e[1] < best[v]) {
						best[v] = best[u] + e[1];
						from[v] = u;
						queue.add(new double[] {best[v], v});
					}
				}
			}
			if (Double.isInfinite(best[1])) return null;
			List<Integer> states = new ArrayList<>();
			for (int v = 1; v != -1; v = from[v]) states.add(v);
			Collections.reverse(states);
			// Turn the states into parts: a walk to each new place on foot, one part per ride.
			BusRoute r = new BusRoute();
			r.minutes = best[1];
			double[] here = p1;
			Stop atStop = null;
			for (int i = 1; i < states.size(); i++) {
				int v = states.get(i), prev = states.get(i - 1);
				double spent = best[v] - best[prev];
				if (v >= board) {
					int[] ob = onBoard.get(v - board);
					Line l = lines.get(ob[0]);
					Stop s = l.stops.get(ob[1]);
					if (ob[2] == 0) {
						Part p = new Part();
						p.line = l;
						p.k0 = p.k1 = ob[1];
						p.stop0 = p.stop1 = s;
						p.a = p.b = s.at;
						p.minutes = spent;
						r.parts.add(p);
						r.lineIds.add(l.id);
					} else {
						Part p = r.parts.get(r.parts.size() - 1);
						p.k1 = ob[1];
						p.stop1 = s;
						p.b = s.at;
						p.minutes += spent;
					}
					here = s.at;
					atStop = s;
				} else {
					Stop target = v == 1 ? null : stops.get(v >= foot1 ? v - foot1 : v - foot0);
					// Getting off (from a riding state) is no walk, nor is a step of under a metre.
					if (prev < board && dist(here, target == null ? p2 : target.at) >= 1) {
						Part p = new Part();
						p.a = here;
						p.b = target == null ? p2 : target.at;
						p.stop0 = atStop;
						p.stop1 = target;
						p.minutes = spent;
						r.parts.add(p);
					}
					here = target == null ? p2 : target.at;
					atStop = target;
				}
			}
			return r;
		}

		Object busRoute(Map<String, String> q) {
			double[] p1 = {num(q, "x1"), num(q, "y1")}, p2 = {num(q, "x2"), num(q, "y2")};
			String none = "Nije prona\u0111ena ruta javnim prevozom";
			if (Double.isNaN(p1[0] + p1[1] + p2[0] + p2[1])) return routeError("Neispravan zahtev");
			BusRoute first = bus(p1, p2, new HashSet<>());
			if (first == null) return routeError(none);
			// Alternatives: the best route without each line the fastest one rides, if not much slower.
			List<BusRoute> found = new ArrayList<>();
			found.add(first);
			for (int lineId : first.lineIds) {
				Set<Integer> avoid = new HashSet<>();
				avoid.add(lineId);
				BusRoute alt = bus(p1, p2, avoid);
				if (alt == null || alt.minutes > first.minutes * 1.5 + 3) continue;
				boolean seen = false;
				for (BusRoute f : found) seen |= f.signature().equals(alt.signature());
				if (!seen) found.add(alt);
			}
			found.sort(Comparator.comparingDouble(b -> b.minutes));
			List<Object> routes = new ArrayList<>();
			for (BusRoute b : found) routes.add(busRouteJson(b, p1, p2));
			return obj("error", "", "routes", routes);
		}

		private Map<String, Object> busRouteJson(BusRoute r, double[] p1, double[] p2) {
			List<Object> items = new ArrayList<>();
			items.add(busItem(new ArrayList<>(), "Polazak", "", "", p1, new ArrayList<>()));
			int rides = 0;
			for (Part p : r.parts) {
				if (p.line == null) {
					String text = p.stop1 == null ? "Pe\u0161ice do cilja" : "Pe\u0161ice do stanice <b>" + p.stop1.title + "</b>";
					items.add(busItem(new ArrayList<>(), text, minutes(p.minutes), metres(dist(p.a, p.b)), p.a, Arrays.asList(p.a, p.b)));
				} else {
					rides++;
					List<Object> lineList = new ArrayList<>();
					// Every line that runs the same stops in a row serves this ride; the taken one first.
					List<Line> serving = new ArrayList<>();
					serving.add(p.line);
					List<Stop> run = p.k0 <= p.k1 ? p.line.stops.subList(p.k0, p.k1 + 1) : reversed(p.line.stops.subList(p.k1, p.k0 + 1));
					for (Line l : lines) {
						if (l != p.line && (Collections.indexOfSubList(l.stops, run) >= 0 || Collections.indexOfSubList(l.stops, reversed(run)) >= 0)) serving.add(l);
					}
					for (Line l : serving) {
						int k0 = l.stops.indexOf(p.stop0), k1 = l.stops.indexOf(p.stop1);
						List<Object> poly = new ArrayList<>();
						for (double[] q : l.between(k0, k1)) poly.add(pt(q));
						lineList.add(obj("name", l.name, "type", l.type, "stops", Math.abs(k1 - k0), "polyline", poly));
					}
					String text = "Od stanice <b>" + p.stop0.title + "</b> do stanice <b>" + p.stop1.title + "</b>";
					double len = Math.abs(p.line.stopAt[p.k1] - p.line.stopAt[p.k0]);
					items.add(busItem(lineList, text, minutes(p.minutes), metres(len), p.a, new ArrayList<>()));
				}
			}
			items.add(busItem(new ArrayList<>(), "Stigli ste na cilj", "", "", p2, new ArrayList<>()));
			return obj("time", "<i>" + minutes(r.minutes) + "</i>", "interchanges", Math.max(0, rides - 1), "itinerer", items);
		}

		private static List<Stop> reversed(List<Stop> l) {
			List<Stop> r = new ArrayList<>(l);
			Collections.reverse(r);
			return r;
		}

		private static Map<String, Object> busItem(List<Object> trafficLines, String instruction, String time, String distance, double[] at, List<double[]> seg) {
			List<Object> segment = new ArrayList<>();
			for (double[] p : seg) segment.add(pt(p));
			return obj("trafficLines", trafficLines, "direction", 0, "instruction", instruction, "time", time, "distance", distance,
					"breakpoint", pt(at), "segment", segment);
		}
	}
}
