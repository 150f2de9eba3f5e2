package com.welvavex.stubs.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.URLEncoder;
import com.welvavex.outdoors.gpsapp.ActivityManager;

/**
 * Stands in for the product's web service on this machine: the REST methods under
 * /WebServices/Api/Rest/ (plain or encryptedData queries; binary, JSON or XML answers; errors as
 * the lower-case x-trimbleexception header), the map-pack API under /WebServices/Rest/MapPack and
 * the GeoNames search (/search) that org.geonames.WebService calls, and the static files under
 * /WebServices/Api/StaticXml/Files/ and /WebServices/Api/Resource/Files/ from the data folder (If-Modified-Since). Accounts, tokens, trips, media,
 * custom maps, map packs, messages, teams and live tracking live in memory; each account gets the messages of messages.tsv and joins the
 * teams of teams.tsv that name it. It is also a licence server that always refuses: no purchase, licence,
 * entitlement, premium layer or SD-card activation is ever granted.
 * Start: java ... com.welvavex.stubs.server.WebService with -Dserver.port=PORT (default 8089) and
 * -Dserver.data=DIR (the folder of places.tsv and the other data files, default stubs/server).
 */
public class WebService {

	static final String ERROR_HEADER = "x-trimbleexception";
	static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;
	static final int BINARY = 1, XML = 2, JSON = 3, NONE = 0;
	/** The trip flag (bit index) of a trip uploaded without an account. */
	static final int ANONYMOUS_FLAG = 12;
	static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	static final Set<String> PREMIUM_LAYERS = new HashSet<String>(Arrays.asList("PublicLandUse", "PublicLandOverlay",
			"LakeContours", "ForestRoads", "Plat", "WeatherDopplerRadar", "WeatherCanadaDopplerRadar", "WeatherIrSatellite",
			"WeatherCurrentWindSpeed", "WeatherCurrentTemperature", "WeatherOceanTemperature"));

	/** An error answer: its type is one of the exception names the app knows. */
	static final class Fault extends Exception {
		final String type;

		Fault(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	static final class Answer {
		int status = 200;
		String contentType;
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<String, String>();
	}

	static final class Req {
		String verb, path, host;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, String> h = new HashMap<String, String>();
		byte[] body = new byte[0];
		int format;
		Session session;

		String p(String name) {
			return p.get(name);
		}

		String need(String name) throws Fault {
			String v = p.get(name);
			if (v == null) {
				throw new Fault("MissingParameterException", "Missing parameter " + name);
			}
			return v;
		}

		int num(String name) throws Fault {
			try {
				return Integer.parseInt(need(name).trim());
			} catch (NumberFormatException e) {
				throw new Fault("ParameterException", "Not a number: " + name);
			}
		}

		double real(String name, double dflt) throws Fault {
			String v = p.get(name);
			try {
				return v == null || v.trim().isEmpty() ? dflt : Double.parseDouble(v.trim());
			} catch (NumberFormatException e) {
				throw new Fault("ParameterException", "Not a number: " + name);
			}
		}

		Session session() throws Fault {
			if (session == null) {
				throw new Fault("NotAuthorizedException", "An auth token is required");
			}
			return session;
		}

		User user() throws Fault {
			if (session().user == null) {
				throw new Fault("NotAuthorizedException", "Log in first");
			}
			return session.user;
		}
	}

	interface Method {
		Answer call(Req r) throws Exception;
	}

	static final class Session {
		String token, device;
		User user;
		long issued;
	}

	static final class User {
		int id, weight;
		String email, username, displayName, passwordHash, units, region;
		boolean newsletter;
		final Set<String> networks = new LinkedHashSet<String>();
		final List<Obj> messages = new ArrayList<Obj>();
		final Map<String, Object> mapPacks = new LinkedHashMap<String, Object>();
		Map<String, Object> live;
	}

	static final class TripRec {
		int id, rev, owner;
		boolean shared;
		Integer team;
		String secret;
		Obj obj, source;
	}

	static final class Team {
		int id;
		String name;
		final Set<Integer> members = new LinkedHashSet<Integer>();
		/** The user names of teams.tsv, in lower case: each such account joins as it registers. */
		final Set<String> names = new HashSet<String>();
	}

	private final Places places;
	private final File dataDir;
	private final List<String[]> tripProducts, messages;
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> deviceOwners = new HashMap<String, Integer>();
	private final Map<Integer, TripRec> trips = new TreeMap<Integer, TripRec>();
	private final Map<Integer, Obj> media = new HashMap<Integer, Obj>();
	private final Map<Integer, byte[]> blobs = new HashMap<Integer, byte[]>();
	private final Map<Integer, Integer> blobTrip = new HashMap<Integer, Integer>();
	private final Map<Integer, Team> teams = new LinkedHashMap<Integer, Team>();
	private final List<String> outbox = new ArrayList<String>();
	private int lastId = 1000;
	private ServerSocket serverSocket;

	public static void main(String[] args) throws Exception {
		WebService service = new WebService(new File(System.getProperty("server.data", "stubs/server")));
		int port = service.start(Integer.parseInt(System.getProperty("server.port", "8089")));
		System.out.println("Web service replacement listening on http://localhost:" + port);
		Thread.currentThread().join();
	}

	public WebService(File dataDir) throws IOException {
		this.dataDir = dataDir;
		places = new Places(new File(dataDir, "places.tsv"));
		tripProducts = rows("trip-products.tsv");
		messages = rows("messages.tsv");
		for (String[] c : rows("teams.tsv")) {
			Team team = new Team();
			team.id = Integer.parseInt(c[0]);
			team.name = c[1];
			team.names.addAll(Arrays.asList(c[2].toLowerCase(Locale.US).split(",")));
			teams.put(team.id, team);
		}
		register();
	}

	/** The tab-separated rows of a data file, without its # comments and blank lines. */
	private List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	/** Starts listening on the port (0 for any free one) of this machine and returns the port. */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("web-service-accept") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread("web-service-request") {
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	// ---------------------------------------------------------------- HTTP/1.1, one request per connection

	private void serve(Socket socket) {
		// Each connection carries exactly one request and is closed once its answer is written
		// (the answer always says connection: close), whereas HTTP/1.1 keeps connections open by
		// default; a client must open a new connection for every call.
		try {
			InputStream in = socket.getInputStream();
			Req r = new Req();
			String head = readHead(in);
			String[] lines = head.split("\r\n");
			String[] first = lines[0].split(" ");
			r.verb = first[0];
			String target = lines[0].substring(r.verb.length() + 1, lines[0].lastIndexOf(" HTTP/"));
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					// A header sent more than once keeps only its last value here, whereas HTTP
					// lets repeated fields be combined into one comma-separated list.
					r.h.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
				}
			}
			r.host = r.h.get("host");
			r.body = readBody(in, r.h);
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			Answer a;
			try {
				if (q >= 0) {
					parseQuery(target.substring(q + 1), r.p);
				}
				synchronized (this) {
					a = dispatch(r);
				}
			} catch (Fault f) {
				a = fault(r.format, f.type, f.getMessage());
			} catch (Exception e) {
				a = fault(r.format, "RequestException", String.valueOf(e));
			}
			write(socket.getOutputStream(), a);
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** The request line and headers; lines end in CR LF, so a raw LF inside the query stays in the line. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c, n = 0;
		while ((c = in.read()) != -1) {
			b.write(c);
			n = (c == '\r' && (n == 0 || n == 2)) || (c == '\n' && (n == 1 || n == 3)) ? n + 1 : 0;
			if (n == 4) {
				break;
			}
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1).trim();
	}

	private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			while (true) {
				String size = readLine(in);
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					while (!readLine(in).isEmpty()) {
						// trailers
					}
					break;
				}
				copy(in, b, n);
				readLine(in);
			}
		} else if (h.containsKey("content-length")) {
			copy(in, b, Integer.parseInt(h.get("content-length")));
		}
		return b.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder s = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				s.append((char) c);
			}
		}
		return s.toString();
	}

	private static void copy(InputStream in, OutputStream out, int n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int k = in.read(buf, 0, Math.min(n, buf.length));
			if (k < 0) {
				throw new IOException("Body shorter than announced");
			}
			out.write(buf, 0, k);
			n -= k;
		}
	}

	/** Parameters from the URL only, decoded with the app's own URLEncoder; empty parts (as in "?&authToken=") are skipped. */
	private static void parseQuery(String query, Map<String, String> into) throws Exception {
		for (String part : query.split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			String key = URLEncoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLEncoder.decode(part.substring(eq + 1), "UTF-8"));
		}
	}

	/** Header names are written byte for byte in lower case, as the app looks them up. */
	private static void write(OutputStream out, Answer a) throws IOException {
		StringBuilder s = new StringBuilder("HTTP/1.1 ").append(a.status).append(a.status == 200 ? " OK" : a.status == 204 ? " No Content" : " Error").append("\r\n");
		if (a.contentType != null) {
			s.append("content-type: ").append(a.contentType).append("\r\n");
		}
		for (Map.Entry<String, String> e : a.headers.entrySet()) {
			s.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		if (a.status != 204) {
			s.append("content-length: ").append(a.body.length).append("\r\n");
		}
		s.append("connection: close\r\n\r\n");
		out.write(s.toString().getBytes(StandardCharsets.UTF_8));
		if (a.status != 204) {
			out.write(a.body);
		}
		out.flush();
	}

	// ---------------------------------------------------------------- routing and answers

	private Answer dispatch(Req r) throws Exception {
		String accept = r.h.get("accept");
		r.format = "binary".equals(r.p("format")) ? BINARY : "xml".equals(r.p("format")) ? XML
				: accept != null && accept.contains("json") ? JSON : NONE;
		if (r.path.equals("/search")) {
			// Only q and maxRows are read here; the GeoNames search service also takes username,
			// country, style and other parameters, and this answer ignores them all (its XML
			// always says style FULL).
			return text(places.geoNamesXml(r.p("q"), r.p("maxRows") == null ? 100 : r.num("maxRows")), "text/xml; charset=UTF-8");
		}
		if (r.path.startsWith("/WebServices/Api/StaticXml/Files/") || r.path.startsWith("/WebServices/Api/Resource/Files/")) {
			return file(r);
		}
		session(r);
		if (r.path.startsWith("/WebServices/Rest/MapPack")) {
			r.format = JSON;
			return mapPacks(r);
		}
		if (!r.path.startsWith("/WebServices/Api/Rest")) {
			Answer a = new Answer();
			a.status = 404;
			return a;
		}
		if (r.p.containsKey("encryptedData")) {
			String plain;
			try {
				plain = new Encryptor().decryptString(Base64.getDecoder().decode(r.p("encryptedData")));
			} catch (Exception e) {
				throw new Fault("ParameterException", "encryptedData can not be decrypted");
			}
			parseQuery(plain, r.p);
			session(r);
		}
		Method m = methods.get(r.p("method"));
		if (m == null) {
			throw new Fault("RequestException", "Unknown method " + r.p("method"));
		}
		return m.call(r);
	}

	/** A file of the data folder by its path under /WebServices/Api/, typed by its extension; 304 when not changed since If-Modified-Since (to the second). */
	private Answer file(Req r) throws Exception {
		File f = new File(dataDir, r.path.substring("/WebServices/Api/".length()));
		Answer a = new Answer();
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		String since = r.h.get("if-modified-since");
		if (r.path.contains("..") || !f.isFile()) {
			a.status = 404;
		} else if (since != null && f.lastModified() / 1000 <= http.parse(since).getTime() / 1000) {
			a.status = 304;
		} else {
			String name = f.getName();
			byte[] body = Files.readAllBytes(f.toPath());
			if (name.endsWith(".json")) {
				// the links of a JSON file (the promo banner's image) name this server as {host}
				body = new String(body, StandardCharsets.UTF_8).replace("{host}", r.host).getBytes(StandardCharsets.UTF_8);
			}
			a = raw(body, name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") ? "text/html; charset=UTF-8"
					: name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "text/plain");
			a.headers.put("last-modified", http.format(new Date(f.lastModified())));
		}
		return a;
	}

	/** Finds the session of the authToken, if any: unknown tokens are invalid, old ones expired. */
	private void session(Req r) throws Fault {
		String token = r.p("authToken");
		if (token == null) {
			return;
		}
		Session s = sessions.get(token);
		if (s == null) {
			throw new Fault("InvalidAuthTokenException", "Unknown auth token");
		}
		if (System.currentTimeMillis() - s.issued > TOKEN_LIFETIME_MS) {
			sessions.remove(token);
			throw new Fault("ExpiredAuthTokenException", "The auth token has expired");
		}
		r.session = s;
	}

	private Session newSession(User user, String device) {
		Session s = new Session();
		s.token = UUID.randomUUID().toString().replace("-", "");
		s.user = user;
		s.device = device;
		s.issued = System.currentTimeMillis();
		sessions.put(s.token, s);
		return s;
	}

	/** Owner of the caller's trips and packs: the user id, or a negative id per anonymous device. */
	private int owner(Req r) throws Fault {
		Session s = r.session();
		if (s.user != null) {
			return s.user.id;
		}
		Integer id = deviceOwners.get(s.device);
		if (id == null) {
			id = -nextId();
			deviceOwners.put(s.device, id);
		}
		return id;
	}

	private int nextId() {
		return ++lastId;
	}

	static Answer fault(int format, String type, String message) {
		Answer a = new Answer();
		a.status = 500;
		a.headers.put(ERROR_HEADER, type);
		String msg = message == null ? type : message;
		if (format == BINARY) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			try {
				d.writeUTF(type);
				d.writeUTF(msg);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			a.body = b.toByteArray();
			a.contentType = "application/octet-stream";
		} else if (format == JSON) {
			a.body = Json.write(Json.obj("exception", type, "message", msg)).getBytes(StandardCharsets.UTF_8);
			a.contentType = "application/json";
		} else {
			StringBuilder x = new StringBuilder("<r><err type=\"").append(type).append("\" msg=\"");
			x.append(msg.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/></r>");
			a.body = x.toString().getBytes(StandardCharsets.UTF_8);
			a.contentType = "text/xml";
		}
		return a;
	}

	static Answer raw(byte[] body, String contentType) {
		Answer a = new Answer();
		a.body = body;
		a.contentType = contentType;
		return a;
	}

	static Answer text(String body, String contentType) {
		return raw(body.getBytes(StandardCharsets.UTF_8), contentType);
	}

	static Answer json(Object value) {
		return text(Json.write(value), "application/json");
	}

	static Answer done() {
		Answer a = new Answer();
		a.status = 204;
		return a;
	}

	/** Objects written one after another, each with its children when deep. */
	static Answer bin(List<Obj> objs, boolean deep) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream();
		for (Obj o : objs) {
			o.write(out, deep);
		}
		return raw(out.toByteArray(), "application/octet-stream");
	}

	static Answer bin(Obj... objs) throws IOException {
		return bin(Arrays.asList(objs), true);
	}

	/** An object whose one field holds a run of values to the end of the data (id/revision pairs, network names). */
	static Answer run(int type, List<?> values) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		out.startObject((byte) type);
		out.addField(!values.isEmpty());
		for (Object v : values) {
			if (v instanceof Integer) {
				d.writeInt((Integer) v);
			} else {
				d.writeUTF((String) v);
			}
		}
		out.endObject();
		return raw(out.toByteArray(), "application/octet-stream");
	}

	// ---------------------------------------------------------------- the methods, by wire name

	private void on(String name, Method m) {
		methods.put(name, m);
	}

	private void register() {
		// accounts and tokens
		on("Account.GetTimestamp", r -> bin(new Obj(0, (int) (System.currentTimeMillis() / 1000))));
		on("Account.GetAnonymousAuthToken", r -> {
			Map<String, String> info = new HashMap<String, String>();
			try {
				String plain = new Encryptor().decryptString(Base64.getDecoder().decode(r.need("encryptedDeviceInfo")));
				for (String part : plain.split("&")) {
					int eq = part.indexOf('=');
					if (eq > 0) {
						info.put(part.substring(0, eq), part.substring(eq + 1));
					}
				}
			} catch (Fault f) {
				throw f;
			} catch (Exception e) {
				throw new Fault("ParameterException", "encryptedDeviceInfo can not be decrypted");
			}
			if (info.get("hardwareID") == null) {
				throw new Fault("MissingParameterException", "No hardwareID in the device info");
			}
			return bin(new Obj(0, newSession(null, info.get("hardwareID")).token));
		});
		Method login = r -> {
			String name = r.p("emailAddress") != null ? r.p("emailAddress") : r.need("username");
			User u = findUser(name);
			if (u == null || !u.passwordHash.equals(hash(r.need("password")))) {
				throw new Fault("InvalidCredentialsException", "Wrong user name or password");
			}
			updateUser(r, u);
			return bin(new Obj(0, newSession(u, r.p("hardwareID")).token, u.weight, u.units, u.id));
		};
		on("Account.LoginBP", login);
		on("Account.Login", login);
		Method registerUser = r -> {
			String email = r.need("emailAddress").trim(), username = r.need("username").trim();
			String displayName = r.p("displayName") != null ? r.p("displayName").trim() : username;
			if (!email.matches(EMAIL)) {
				throw new Fault("EmailAddressFormatException", "Not an e-mail address");
			}
			if (username.isEmpty()) {
				throw new Fault("UsernameFormatException", "The user name is empty");
			}
			if (r.need("password").length() < 4) {
				throw new Fault("PasswordFormatException", "The password needs at least 4 characters");
			}
			for (User o : users.values()) {
				if (o.email.equalsIgnoreCase(email)) {
					throw new Fault("DuplicateEmailAddressException", "The e-mail address is taken");
				}
				if (o.username.equalsIgnoreCase(username)) {
					throw new Fault("DuplicateUsernameException", "The user name is taken");
				}
				if (o.displayName.equalsIgnoreCase(displayName)) {
					throw new Fault("DuplicateDisplayNameException", "The display name is taken");
				}
			}
			User u = new User();
			u.id = nextId();
			u.email = email;
			u.username = username;
			u.displayName = displayName;
			u.passwordHash = hash(r.p("password"));
			u.units = "imperial";
			updateUser(r, u);
			u.region = r.p("stateOrRegionCode");
			u.newsletter = "true".equals(r.p("newsLetterOptIn")) || "true".equals(r.p("welvavexOutdoorsNewsLetterOptIn"));
			users.put(u.id, u);
			message(u, nextId(), "Service", "Welcome", "Your account " + u.username + " is ready; trips you record are kept in sync with it.");
			for (String[] c : messages) {
				message(u, Integer.parseInt(c[0]), c[1], c[2], c[3]);
			}
			for (Team team : teams.values()) {
				if (team.names.contains(username.toLowerCase(Locale.US))) {
					team.members.add(u.id);
				}
			}
			return bin(new Obj(0, newSession(u, r.p("hardwareID")).token, u.id));
		};
		on("Account.RegisterBP", registerUser);
		on("Account.Register", registerUser);
		on("Account.Update", r -> {
			User u = r.user();
			String email = r.p("emailAddress");
			if (email != null && !email.equalsIgnoreCase(u.email)) {
				if (findUser(email) != null) {
					throw new Fault("DuplicateEmailAddressException", "The e-mail address is taken");
				}
				u.email = email;
			}
			updateUser(r, u);
			return done();
		});
		on("Accounts.Find", r -> {
			User u = r.user();
			return json(Json.obj("id", u.id, "name", u.displayName, "contactName", u.displayName, "contactEmail", u.email));
		});
		// team features belong to paid accounts: none are granted
		on("Authz.GetFeatures", r -> {
			r.user();
			return json(Arrays.asList(Json.obj("name", "maxUsers", "value", 0), Json.obj("name", "teams", "value", false),
					Json.obj("name", "users", "value", false)));
		});

		// trips
		on("Trip.GetTripListIDsAndRevisionNumber", r -> {
			int owner = owner(r);
			List<Integer> pairs = new ArrayList<Integer>();
			for (TripRec t : trips.values()) {
				if (t.owner == owner) {
					pairs.add(t.id);
					pairs.add(t.rev);
				}
			}
			return run(15, pairs);
		});
		on("Trip.GetTripList", r -> {
			List<Obj> list = new ArrayList<Obj>();
			for (String id : r.need("tripIDList").split(",")) {
				TripRec t = id.trim().isEmpty() ? null : trips.get(Integer.valueOf(id.trim()));
				if (t != null && canRead(r, t)) {
					list.add(t.obj);
				}
			}
			return bin(list, false);
		});
		on("Trip.GetTrip", r -> {
			TripRec t = readable(r, r.num("tripID"));
			List<Obj> list = new ArrayList<Obj>();
			list.add(t.obj);
			if (t.source != null) {
				list.add(t.source);
			}
			return bin(list, true);
		});
		on("Trip.SynchronizedSave", r -> bin(synchronizedSave(r, Obj.readTrip(r.body))));
		on("Trip.Delete", r -> {
			trips.remove(own(r, r.num("tripID")).id);
			return done();
		});
		on("Trip.AddMedia", r -> {
			TripRec t = own(r, r.num("tripID"));
			String type = r.need("contentType");
			int id = nextId();
			String kind = type.startsWith("image/") ? "Photo" : type.startsWith("video/") ? "Video" : type.startsWith("audio/") ? "Audio" : "Other";
			media.put(id, new Obj(5, id, r.p("author"), kind, type, r.p("copyright"), time(r.p("timestamp")), r.p("filename"),
					r.body.length, type.equals("video/youtube") ? new String(r.body, StandardCharsets.UTF_8) : null));
			blobs.put(id, r.body);
			blobTrip.put(id, t.id);
			t.rev++;
			return bin(new Obj(0, id));
		});
		on("Trip.AddPoi", r -> {
			TripRec t = own(r, r.num("tripID"));
			double lat = r.real("latitude", 0), lon = r.real("longitude", 0);
			Integer mediaId = r.p("mediaId") == null ? null : r.num("mediaId");
			Obj m = mediaId == null ? null : media.get(mediaId);
			if (mediaId != null && (m == null || !Integer.valueOf(t.id).equals(blobTrip.get(mediaId)))) {
				throw new Fault("MediaToPoiException", "No media " + mediaId + " in trip " + t.id);
			}
			int id = nextId();
			Obj poi = new Obj(4, id, time(r.p("timestamp")), coord(lat), coord(lon),
					r.p("altitude") == null ? null : (int) Math.round(r.real("altitude", 0) * 10), r.p("poiOrder") == null ? null : r.num("poiOrder"),
					r.p("name"), r.p("description"), m != null, null, r.p("pointOfInterestType"));
			if (m != null) {
				poi.children.add(m);
			}
			if (r.p("accuracy") != null || r.p("mode") != null) {
				poi.children.add(new Obj(23, lat, lon, r.p("accuracy") == null ? null : r.real("accuracy", 0), r.p("mode") == null ? null : r.num("mode")));
			}
			t.obj.children.add(poi);
			t.rev++;
			return bin(new Obj(0, id));
		});
		on("Trip.AddCustomMap", r -> {
			TripRec t = own(r, r.num("tripID"));
			int id = nextId();
			t.obj.children.add(new Obj(27, id, r.p("filename"), r.p("author"), r.p("notes"), (int) (System.currentTimeMillis() / 1000)));
			blobs.put(id, r.body);
			blobTrip.put(id, t.id);
			t.rev++;
			return bin(new Obj(0, id));
		});
		on("Trip.GetCustomMap", r -> raw(blob(r, r.num("customMapID")), "application/octet-stream"));
		on("Trip.getMedia", r -> {
			int id = r.num("mediaID");
			byte[] data = blob(r, id);
			String type = media.get(id).getString(3);
			Matcher size = Pattern.compile("Size(\\d+)x(\\d+)").matcher(String.valueOf(r.p("size")));
			return size.matches() && type.startsWith("image/") ? raw(scaled(data, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))), "image/jpeg")
					: raw(data, type);
		});
		on("Trip.Share", r -> {
			TripRec t = own(r, r.num("tripID"));
			t.shared = Boolean.parseBoolean(r.need("share"));
			if (r.p("publishTo") != null) {
				for (String network : r.p("publishTo").split(",")) {
					if (!r.user().networks.contains(network.trim())) {
						throw new Fault("NotAuthorizedException", "Not connected to " + network);
					}
				}
			}
			t.rev++;
			return done();
		});
		on("Trip.GetSecretLink", r -> {
			TripRec t = own(r, r.num("tripId"));
			if (t.secret == null) {
				t.secret = UUID.randomUUID().toString();
			}
			return json(Json.obj("secretLink", "http://" + r.host + "/Trip/" + t.id + "?key=" + t.secret));
		});
		on("Search.FindTrips", this::findTrips);

		// teams (from teams.tsv) and live tracking
		on("Teams.Find", r -> {
			int me = r.user().id;
			List<Object> list = new ArrayList<Object>();
			for (Team team : teams.values()) {
				if (team.members.contains(me)) {
					list.add(Json.obj("id", team.id, "name", team.name));
				}
			}
			return json(list);
		});
		on("AccountUsers.GetByTeamId", r -> {
			List<Object> list = new ArrayList<Object>();
			for (int id : team(r).members) {
				User u = users.get(id);
				list.add(Json.obj("id", u.id, "firstName", u.displayName, "lastName", "", "userName", u.username, "email", u.email));
			}
			return json(list);
		});
		on("TeamTrips.GetTripListIDsAndRevisionNumber", r -> {
			Team team = team(r);
			List<Integer> pairs = new ArrayList<Integer>();
			for (TripRec t : trips.values()) {
				if (Integer.valueOf(team.id).equals(t.team)) {
					pairs.add(t.id);
					pairs.add(t.rev);
				}
			}
			return run(15, pairs);
		});
		on("TeamTrips.Get", r -> {
			Team team = team(r);
			Set<String> wanted = r.p("tripIds") == null ? null : new HashSet<String>(Arrays.asList(r.p("tripIds").split(",")));
			List<Obj> list = new ArrayList<Obj>();
			for (TripRec t : trips.values()) {
				if (Integer.valueOf(team.id).equals(t.team) && (wanted == null || wanted.contains(String.valueOf(t.id)))) {
					list.add(t.obj);
				}
			}
			return bin(list, false);
		});
		on("TeamTrips.Add", r -> {
			Team team = team(r);
			TripRec t = own(r, r.num("tripId"));
			if (Integer.valueOf(team.id).equals(t.team)) {
				throw new Fault("DuplicateValueException", "The trip is already in the team");
			}
			t.team = team.id;
			return done();
		});
		on("LiveTracking.Update", r -> {
			User u = r.user();
			@SuppressWarnings("unchecked")
			Map<String, Object> report = (Map<String, Object>) Json.parse(new String(r.body, StandardCharsets.UTF_8));
			report.put("userId", u.id);
			u.live = report;
			return done();
		});
		on("LiveTracking.Get", r -> {
			Set<Integer> ids = new LinkedHashSet<Integer>();
			if (r.p("teamId") != null) {
				ids.addAll(team(r).members);
			} else {
				int me = r.user().id;
				for (String id : r.need("userId").replaceAll("[<>\\s]", "").split(",")) {
					int other = Integer.parseInt(id.trim());
					if (other == me || sharesTeam(me, other)) {
						ids.add(other);
					}
				}
			}
			List<Object> list = new ArrayList<Object>();
			for (int id : ids) {
				User u = users.get(id);
				if (u != null && u.live != null) {
					Map<String, Object> report = new LinkedHashMap<String, Object>(u.live);
					report.put("userId", u.id);
					report.put("messageType", report.containsKey("messageType") ? report.get("messageType") : "");
					list.add(report);
				}
			}
			return json(list);
		});

		// map tiles: plain generated images; premium layers are never granted
		on("Mapping.GetTile", r -> {
			r.session();
			String type = r.need("mapType");
			if (PREMIUM_LAYERS.contains(type)) {
				throw new Fault("NotAuthorizedException", "No subscription for " + type);
			}
			int x, y, z;
			if (r.p("quadKey") != null) {
				String key = r.p("quadKey");
				x = 0;
				y = 0;
				z = key.length();
				for (int i = 0; i < z; i++) {
					int digit = key.charAt(i) - '0', mask = 1 << (z - 1 - i);
					if (digit < 0 || digit > 3) {
						throw new Fault("ParameterException", "Not a quad key: " + key);
					}
					x |= (digit & 1) != 0 ? mask : 0;
					y |= (digit & 2) != 0 ? mask : 0;
				}
			} else {
				x = r.num("x");
				y = r.num("y");
				z = r.num("z");
			}
			if (z < 0 || z > 22 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
				throw new Fault("ParameterOutOfRangeException", "No tile " + z + "/" + x + "/" + y);
			}
			Answer a = raw(tile(type, x, y, z), "image/png");
			a.headers.put("cache-control", "max-age=86400");
			return a;
		});

		// purchases, licences, entitlements, activation: this licence server always refuses
		on("Drm.GetInAppPurchases", r -> {
			r.session();
			return bin(new ArrayList<Obj>(), false);
		});
		on("Drm.InAppPurchase", r -> {
			r.session();
			throw new Fault("InAppPurchaseException", "The purchase of " + r.p("productId") + " can not be verified");
		});
		on("Drm.ClaimDevicePurchases", r -> {
			r.user();
			return done();
		});
		on("Licenses.Find", r -> {
			r.user();
			return json(new ArrayList<Object>());
		});
		on("Entitlements.Get", r -> {
			r.user();
			return json(new ArrayList<Object>());
		});
		on("Drm.GetDownloadUrl", r -> {
			r.session();
			return json(Json.obj("hasAccess", false, "totalSize", 0));
		});
		on("Drm.ActivateSDCard", r -> {
			r.session();
			throw new Fault("SDCardDecryptException", "The activation key " + r.p("sdKey") + " is not valid");
		});
		on("Drm.GetInAppProductContent", r -> {
			r.session();
			throw new Fault("NotAuthorizedException", "Product " + r.p("productId") + " was not purchased");
		});
		on("Drm.GetInAppTripProductsForTripPack", r -> {
			r.session();
			List<Obj> list = new ArrayList<Obj>();
			for (String[] c : tripProducts) {
				if (c[0].equals(String.valueOf(r.num("tripPackProductID")))) {
					list.add(new Obj(18, 0));
					list.add(new Obj(17, Integer.valueOf(c[1]), c[2], c[3], Double.valueOf(c[4]), c[5], c[6], Integer.valueOf(c[7]), c[8], c[9], c[10]));
					list.add(new Obj(1, null, null, null, c[5], c[6], ActivityManager.HIKING_ID, Integer.valueOf(c[11]) * 10)); // the trip's metadata: a hike of that distance
				}
			}
			return bin(list, false);
		});
		on("Places.GetPlatCounties", r -> text("<ArrayOfString/>", "text/xml"));

		// geocoding and weather from the gazetteer
		on("Mapping.ReverseGeocode", r -> {
			r.session();
			return bin(Places.location(places.nearest(r.real("latitude", 0), r.real("longitude", 0))));
		});
		on("Mapping.ForwardGeocode", r -> {
			r.session();
			List<Obj> list = new ArrayList<Obj>();
			for (Places.Place p : places.search(r.need("freeFormAddress"), 10)) {
				list.add(Places.location(p));
			}
			return bin(list, false);
		});
		on("Weather.GetCurrentByLatLon", r -> {
			double lat = r.real("latitude", 0), lon = r.real("longitude", 0);
			return bin(Places.current(places.nearest(lat, lon), lat, lon, System.currentTimeMillis()));
		});
		on("Weather.GetForecastByLatLon", r -> {
			double lat = r.real("latitude", 0), lon = r.real("longitude", 0);
			return bin(Places.forecast(places.nearest(lat, lon), lat, lon, System.currentTimeMillis()), false);
		});

		// messages, social networks, e-mail
		on("Messaging.GetMessageList", r -> {
			boolean unreadOnly = "true".equals(r.p("unreadOnly"));
			Integer since = r.p("date") == null ? null : time(r.p("date"));
			List<Obj> list = new ArrayList<Obj>();
			for (Obj m : r.session().user == null ? new ArrayList<Obj>() : r.session().user.messages) {
				if ((!unreadOnly || !(Boolean) m.get(3)) && (since == null || m.getInt(2, 0) >= since)) {
					list.add(m);
				}
			}
			return bin(list, false);
		});
		on("Messaging.GetMessage", r -> {
			Obj m = message(r);
			if ("true".equals(r.p("autoMarkAsRead"))) {
				m.set(3, true);
			}
			return bin(m);
		});
		on("Messaging.MarkAsRead", r -> {
			message(r).set(3, true);
			return done();
		});
		on("Messaging.DeleteMessage", r -> {
			r.user().messages.remove(message(r));
			return done();
		});
		on("SocialNetworking.GetConnectedNetworks", r -> run(0, new ArrayList<String>(r.user().networks)));
		on("SocialNetworking.ConnectFacebookUser", r -> {
			r.need("facebookUserId");
			r.need("facebookAccessToken");
			r.user().networks.add("Facebook");
			return done();
		});
		// the Twitter name and password come encrypted; nothing here can check them with Twitter
		on("SocialNetworking.ConnectTwitterUser", r -> {
			r.need("twitterUsername");
			r.need("twitterPassword");
			r.user().networks.add("Twitter");
			return done();
		});
		on("SocialNetworking.DisconnectFromNetwork", r -> {
			r.user().networks.remove(r.need("network"));
			return done();
		});
		on("SocialNetworking.PostMediaToFacebook", r -> {
			if (!r.user().networks.contains("Facebook")) {
				throw new Fault("NotAuthorizedException", "Not connected to Facebook");
			}
			int poi = r.num("poiID");
			for (TripRec t : trips.values()) {
				if (t.owner == r.user().id && find(t.obj.children, 4, poi) != null) {
					t.rev++;
					return done();
				}
			}
			throw new Fault("RecordNotFoundException", "No point " + poi);
		});
		// e-mail templates are accepted and kept in the outbox, not sent
		on("Email.SendTemplate", r -> {
			if (!r.need("emailAddress").trim().matches(EMAIL)) {
				throw new Fault("EmailAddressFormatException", "Not an e-mail address");
			}
			outbox.add(r.need("emailTemplate") + " to " + r.p("emailAddress"));
			return done();
		});
	}

	// ---------------------------------------------------------------- helpers of the methods

	private User findUser(String name) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(name.trim()) || u.username.equalsIgnoreCase(name.trim())) {
				return u;
			}
		}
		return null;
	}

	/** Weight (sent as text, kept ×10) and unit system, when the request sends them. */
	private static void updateUser(Req r, User u) {
		try {
			if (r.p("weight") != null && !r.p("weight").trim().isEmpty()) {
				u.weight = (int) Math.round(Double.parseDouble(r.p("weight").trim()) * 10);
			}
		} catch (NumberFormatException e) {
			// an unreadable weight leaves the stored one
		}
		if (r.p("units") != null && !r.p("units").isEmpty()) {
			u.units = r.p("units");
		}
	}

	private static String hash(String password) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(d);
	}

	private void message(User u, int id, String from, String subject, String text) {
		u.messages.add(new Obj(7, id, from, (int) (System.currentTimeMillis() / 1000), false, subject, id, text));
	}

	private Obj message(Req r) throws Fault {
		int id = r.num("messageID");
		for (Obj m : r.user().messages) {
			if (m.getInt(0, 0) == id) {
				return m;
			}
		}
		throw new Fault("RecordNotFoundException", "No message " + id);
	}

	private Team team(Req r) throws Fault {
		Team team = teams.get(r.num("teamId"));
		if (team == null || !team.members.contains(r.user().id)) {
			throw new Fault("NotAuthorizedException", "Not a member of team " + r.p("teamId"));
		}
		return team;
	}

	private boolean sharesTeam(int a, int b) {
		for (Team t : teams.values()) {
			if (t.members.contains(a) && t.members.contains(b)) {
				return true;
			}
		}
		return false;
	}

	private boolean canRead(Req r, TripRec t) throws Fault {
		if (t.shared || t.owner == owner(r)) {
			return true;
		}
		return t.team != null && r.session().user != null && teams.get(t.team).members.contains(r.session().user.id);
	}

	/** A trip of the caller's device from before the log-in passes to the user who logs in on it. */
	private TripRec readable(Req r, int id) throws Fault {
		TripRec t = trips.get(id);
		if (t == null) {
			throw new Fault("RecordNotFoundException", "No trip " + id);
		}
		Session s = r.session();
		if (s.user != null && s.device != null && Integer.valueOf(t.owner).equals(deviceOwners.get(s.device))) {
			t.owner = s.user.id;
			t.obj.set(0, t.obj.getInt(0, 0) & ~(1 << ANONYMOUS_FLAG));
			t.obj.set(19, t.owner);
		}
		if (!canRead(r, t)) {
			throw new Fault("NotAuthorizedException", "Trip " + id + " is private");
		}
		return t;
	}

	private TripRec own(Req r, int id) throws Fault {
		TripRec t = readable(r, id);
		if (t.owner != owner(r)) {
			throw new Fault("NotAuthorizedException", "Trip " + id + " belongs to someone else");
		}
		return t;
	}

	private byte[] blob(Req r, int id) throws Fault {
		Integer trip = blobTrip.get(id);
		if (trip == null || !trips.containsKey(trip)) {
			throw new Fault("RecordNotFoundException", "No file " + id);
		}
		readable(r, trip);
		return blobs.get(id);
	}

	static int coord(double degrees) {
		return (int) Math.round(degrees * 1e7);
	}

	/** Seconds since the epoch of "yyyy-MM-ddTHH:mm:ss" (UTC, a trailing Z allowed); now when absent. */
	static Integer time(String text) throws Fault {
		if (text == null || text.isEmpty()) {
			return (int) (System.currentTimeMillis() / 1000);
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return (int) (f.parse(text).getTime() / 1000);
		} catch (ParseException e) {
			throw new Fault("ParameterException", "Not a time: " + text);
		}
	}

	private static Obj find(List<Obj> list, int type, int id) {
		for (Obj o : list) {
			if (o.type == type && o.getInt(Obj.idField(type), 0) == id) {
				return o;
			}
		}
		return null;
	}

	private static Obj findByGuid(List<Obj> list, Obj like) {
		int g = like.type == 2 ? 8 : like.type == 4 ? 11 : like.type == 27 ? 6 : -1;
		String guid = g < 0 ? null : like.getString(g);
		for (Obj o : list) {
			if (guid != null && o.type == like.type && guid.equals(o.getString(g))) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Applies an uploaded trip: a new trip starts at revision 1, each later save adds 1. Absent fields
	 * stay as they were; a child with a negative server id is deleted, one with a known id is
	 * updated (positions appended), one without is created. The answer is the trip with the server
	 * ids of the uploaded children, which keep the client's local ids.
	 */
	private Obj synchronizedSave(Req r, Obj up) throws Fault {
		int owner = owner(r);
		int sid = up.getInt(1, -1);
		TripRec t;
		if (sid <= 0) {
			t = new TripRec();
			t.id = nextId();
			t.owner = owner;
			t.rev = 1;
			t.obj = up.copy();
			t.obj.set(1, t.id);
			if (r.session().user != null) {
				t.obj.set(19, owner);
			} else {
				t.obj.set(0, t.obj.getInt(0, 0) | 1 << ANONYMOUS_FLAG);
			}
			trips.put(t.id, t);
		} else {
			t = own(r, sid);
			t.obj.merge(up);
			t.rev++;
		}
		Obj answer = t.obj.copy();
		for (Obj c : up.children) {
			if (c.type == 9) {
				t.source = c;
				continue;
			}
			answer.children.add(saveChild(t.obj.children, c));
		}
		answer.children.removeIf(o -> o == null);
		return answer;
	}

	/** Saves one child (and its own children) into list; returns what the answer echoes, or null for a deletion. */
	private Obj saveChild(List<Obj> list, Obj c) {
		int idx = Obj.idField(c.type);
		int cid = c.getInt(idx, 0);
		if (cid < 0) {
			Obj gone = find(list, c.type, -cid);
			list.remove(gone);
			return null;
		}
		Obj stored = cid > 0 ? find(list, c.type, cid) : findByGuid(list, c);
		if (stored == null) {
			stored = c.copy();
			stored.set(idx, nextId());
			list.add(stored);
		} else {
			stored.merge(c);
		}
		Obj echo = stored.copy();
		for (Obj g : c.children) {
			if (g.type == 3) {
				stored.children.add(g);
			} else if (g.type == 21) {
				echo.children.add(saveChild(stored.children, g));
			} else {
				// a POI's media or precision location, a point's precision location: updated in place
				Obj old = null;
				for (Obj o : stored.children) {
					old = o.type == g.type ? o : old;
				}
				if (old != null) {
					old.merge(g);
				} else {
					stored.children.add(g);
				}
			}
		}
		echo.children.removeIf(o -> o == null);
		return echo;
	}

	/** Public trips matching the search screen's text and filters (miles, hours, difficulty 0-10), then a page of them. */
	private Answer findTrips(Req r) throws Exception {
		String q = r.need("query").trim().toLowerCase(Locale.US);
		Set<String> activities = r.p("activities") == null || r.p("activities").isEmpty() ? null
				: new HashSet<String>(Arrays.asList(r.p("activities").split(",")));
		double minMi = r.real("minDistanceOfTrip", 0), maxMi = r.real("maxDistanceOfTrip", Double.MAX_VALUE);
		double minH = r.real("minDurationOfTrip", 0), maxH = r.real("maxDurationOfTrip", Double.MAX_VALUE);
		double minD = r.real("minDifficultyOfTrip", 0), maxD = r.real("maxDifficultyOfTrip", 10);
		double near = r.real("maxDistanceFromMe", Double.MAX_VALUE);
		double myLat = r.real("currentLatitude", Double.NaN), myLon = r.real("currentLongitude", Double.NaN);
		List<Obj> found = new ArrayList<Obj>();
		for (TripRec t : trips.values()) {
			Obj o = t.obj;
			String text = (o.getString(3) + " " + o.getString(4) + " " + o.getString(14) + " " + o.getString(16)).toLowerCase(Locale.US);
			double miles = o.getInt(6, 0) / 10.0 / 1609.344, hours = o.getInt(8, 0) / 3600.0;
			double difficulty = Math.min(10, miles / 2 + o.getInt(11, 0) / 10.0 / 300);
			boolean ok = t.shared && (q.isEmpty() || text.contains(q))
					&& (activities == null || activities.contains(String.valueOf(o.getInt(5, 26))))
					&& miles >= minMi && miles <= maxMi && hours >= minH && hours <= maxH && difficulty >= minD && difficulty <= maxD;
			if (ok && near != Double.MAX_VALUE && !Double.isNaN(myLat)) {
				double[] start = start(o);
				ok = start != null && Places.distanceKm(myLat, myLon, start[0], start[1]) / 1.609344 <= near;
			}
			if (ok) {
				found.add(o);
			}
		}
		int offset = r.p("offset") == null ? 0 : r.num("offset"), size = r.p("pageSize") == null ? 20 : r.num("pageSize");
		List<Obj> answer = new ArrayList<Obj>();
		answer.add(new Obj(0, found.size()));
		answer.addAll(found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size())));
		return bin(answer, false);
	}

	/** The trail head, or else the first position of the first track. */
	private static double[] start(Obj trip) {
		if (trip.get(17) != null && trip.get(18) != null) {
			return new double[] {trip.getInt(17, 0) / 1e7, trip.getInt(18, 0) / 1e7};
		}
		for (Obj track : trip.children) {
			for (Obj p : track.children) {
				if (p.type == 3 && p.get(2) != null) {
					return new double[] {p.getInt(2, 0) / 1e7, p.getInt(3, 0) / 1e7};
				}
			}
		}
		return null;
	}

	/** GET lists the caller's packs, POST stores the posted array by Uuid (UpdatedAt kept as sent), DELETE /MapPack/uuid removes one. */
	private Answer mapPacks(Req r) throws Exception {
		Map<String, Object> packs = r.user().mapPacks;
		if (r.verb.equals("GET")) {
			return json(new ArrayList<Object>(packs.values()));
		}
		if (r.verb.equals("POST")) {
			for (Object o : (List<?>) Json.parse(new String(r.body, StandardCharsets.UTF_8))) {
				Object uuid = ((Map<?, ?>) o).get("Uuid");
				if (uuid == null) {
					throw new Fault("MissingParameterException", "A map pack without Uuid");
				}
				packs.put(uuid.toString(), o);
			}
			return done();
		}
		if (r.verb.equals("DELETE") && r.path.startsWith("/WebServices/Rest/MapPack/")) {
			if (packs.remove(r.path.substring("/WebServices/Rest/MapPack/".length())) == null) {
				throw new Fault("RecordNotFoundException", "No such map pack");
			}
			return done();
		}
		throw new Fault("RequestException", r.verb + " " + r.path);
	}

	/** The photo scaled down to fit width × height, as JPEG; the original bytes when it is no image ImageIO reads. */
	static byte[] scaled(byte[] photo, int width, int height) throws IOException {
		BufferedImage in = ImageIO.read(new ByteArrayInputStream(photo));
		if (in == null) {
			return photo;
		}
		double f = Math.min(1, Math.min((double) width / in.getWidth(), (double) height / in.getHeight()));
		int w = Math.max(1, (int) Math.round(in.getWidth() * f)), h = Math.max(1, (int) Math.round(in.getHeight() * f));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(in, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", b);
		return b.toByteArray();
	}

	/** A 256×256 PNG in the map type's colour, its cells shaded by position, with a darker border. */
	static byte[] tile(String mapType, int x, int y, int z) throws IOException {
		int h = mapType.hashCode();
		int base = mapType.equals("Topo") ? 0xd2e1be : mapType.equals("Aerial") || mapType.equals("Hybrid") ? 0x5a6e50
				: 0x808080 | (h & 0x7f7f7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int row = 0; row < 256; row++) {
			raw.write(0);
			for (int col = 0; col < 256; col++) {
				int shade = row == 0 || col == 0 || row == 255 || col == 255 ? -60 : ((x + y + z) & 1) * 16 + ((row / 32 + col / 32) & 1) * 8;
				for (int k = 16; k >= 0; k -= 8) {
					raw.write(Math.max(0, Math.min(255, ((base >> k) & 0xff) + shade)));
				}
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(idat);
		raw.writeTo(deflate);
		deflate.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, 1, 0, 0, 0, 1, 0, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(png);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
