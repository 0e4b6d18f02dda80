// Stand-in for the app's back end (stubs/README.md); not part of the app.
package stub.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the app's back end: TMCP over TLS 1.2 on two ports (the app's connections 1 and
 * 2, same code and state), HTTPS for the Volley calls, HTTP for the APK download, and an admin
 * HTTP port on 127.0.0.1 for what the real back end starts by itself. All listeners bind to the
 * loopback address; a hosts file (stubs/hosts, -Djdk.net.hosts.file) points the app's host names
 * there. Port 0 takes a free port (see the port accessors).
 *
 * <pre>
 *   BackEnd be = new BackEnd(new File("target/backend")).start();
 *   ... be.pushCargobook("ABC-123", Map.of()); be.table("rape_travels"); ...
 *   be.stop();
 * </pre>
 */
public final class BackEnd {
	public static final int TMCP_PORT = 6666, TMCP_PORT2 = 6668, HTTPS_PORT = 443, HTTP_PORT = 80, ADMIN_PORT = 8088;
	static final String STORE_PASSWORD = "changeit";

	final Store store;
	final Office office;
	final File home;
	private final int[] ports;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final AtomicInteger seqnum = new AtomicInteger();
	private SSLContext tls;
	private Web web;
	private ScheduledExecutorService timer;
	private volatile boolean running;
	private final Object gate = new Object();
	private boolean held;

	/** A back end on the default ports with its state in dataDir (seeded there when empty). */
	public BackEnd(File dataDir) throws IOException {
		this(dataDir, TMCP_PORT, TMCP_PORT2, HTTPS_PORT, HTTP_PORT, ADMIN_PORT);
	}

	public BackEnd(File dataDir, int tmcpPort, int tmcpPort2, int httpsPort, int httpPort, int adminPort) throws IOException {
		home = new File(System.getProperty("stub.home", "stubs/server"));
		store = new Store(dataDir, new File(home, "seed"));
		office = new Office(this);
		ports = new int[] { tmcpPort, tmcpPort2, httpsPort, httpPort, adminPort };
	}

	public synchronized BackEnd start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(home, "backend.p12"))) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		tls = SSLContext.getInstance("TLSv1.2");
		tls.init(kmf.getKeyManagers(), null, null);
		running = true;
		for (int i = 0; i < 2; i++) {
			SSLServerSocket ss = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(ports[i], 50, InetAddress.getLoopbackAddress());
			ss.setEnabledProtocols(new String[] { "TLSv1.2" });
			ports[i] = ss.getLocalPort();
			listeners.add(ss);
			boolean main = i == 0;
			Thread t = new Thread(() -> accept(ss, main), "tmcp-" + ports[i]);
			t.setDaemon(true);
			t.start();
		}
		web = new Web(this, tls);
		int[] bound = web.start(ports[2], ports[3], ports[4]);
		System.arraycopy(bound, 0, ports, 2, 3);
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "tmcp-ping");
			t.setDaemon(true);
			return t;
		});
		// the app counts the link dead after 120 s of silence and sends no PING of its own
		timer.scheduleAtFixedRate(() -> {
			for (Session s : sessions) if (s.ready()) s.send("PING");
		}, 30, 30, TimeUnit.SECONDS);
		log("started: tmcp " + ports[0] + "/" + ports[1] + ", https " + ports[2] + ", http " + ports[3] + ", admin 127.0.0.1:" + ports[4]
				+ ", data " + store.dir());
		return this;
	}

	public synchronized void stop() {
		running = false;
		if (timer != null) timer.shutdownNow();
		for (ServerSocket ss : listeners) try { ss.close(); } catch (IOException e) { }
		listeners.clear();
		for (Session s : sessions) s.close();
		if (web != null) web.stop();
	}

	private void accept(ServerSocket ss, boolean main) {
		while (running) {
			try {
				Socket so = ss.accept();
				Session s = new Session(this, so, main);
				sessions.add(s);
				Thread t = new Thread(s, "tmcp-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) log("accept: " + e);
			}
		}
	}

	public int tmcpPort() { return ports[0]; }
	public int tmcpPort2() { return ports[1]; }
	public int httpsPort() { return ports[2]; }
	public int httpPort() { return ports[3]; }
	public int adminPort() { return ports[4]; }
	public File dataDir() { return store.dir(); }

	void ended(Session s) {
		sessions.remove(s);
	}

	List<Session> sessions() {
		return sessions;
	}

	int sessionCount() {
		return sessions.size();
	}

	List<Session> sessionsOf(String shortUserId) {
		List<Session> out = new ArrayList<>();
		for (Session s : sessions) if (s.authed() && String.valueOf(s.shortUserId()).equals(shortUserId)) out.add(s);
		return out;
	}

	void log(String msg) {
		System.err.println("[backend " + Text.now() + "] " + msg);
	}

	/** The newest logged-in session of the car (any car when null), connection 1 first. */
	private Session target(String carReg, boolean mainOnly) {
		List<Session> list = new ArrayList<>(sessions);
		Collections.reverse(list);
		for (int pass = 0; pass < (mainOnly ? 1 : 2); pass++)
			for (Session s : list)
				if (s.authed() && (pass == 1 || s.main) && (carReg == null || s.car.get("reg").equalsIgnoreCase(carReg))) return s;
		throw new IllegalStateException("no logged-in session" + (carReg == null ? "" : " for car " + carReg) + (mainOnly ? " on connection 1" : ""));
	}

	private int request(String carReg, String action, String params) {
		int seq = seqnum.incrementAndGet();
		target(carReg, false).apecomm(action, "Q", seq, params, null, null);
		return seq;
	}

	private static String confItems(Map<String, String> items) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : items.entrySet())
			sb.append("<confItem key=\"").append(Text.esc(e.getKey())).append("\" value=\"").append(Text.esc(e.getValue())).append("\"/>");
		return sb.toString();
	}

	/**
	 * Holds everything the back end sends until release(), as a slow link would: a test starts a
	 * screen inside hold/release, so that answers to what its onCreate asks for arrive after its
	 * onResume, as on a device, where a round trip outlasts the start of a screen.
	 */
	public void hold() {
		synchronized (gate) { held = true; }
	}

	public void release() {
		synchronized (gate) { held = false; gate.notifyAll(); }
	}

	void awaitRelease() throws InterruptedException {
		synchronized (gate) { while (held) gate.wait(); }
	}

	// ---- what the real back end starts by itself (also on the admin port) ----

	/**
	 * A weighing for the car (fields: id, tyonumero, tyonjohtajanumero, vaakanro, massatunnus,
	 * nettopainon, nettopainop, autotyyppi, kuormasuunta, vaakatilnro, ce; the rest from the
	 * reference tables, the foreman from the worksite),
	 * stored undelivered and offered to the car's connection-1 session as PATSDataUpdate (plain
	 * Base64 Xml2Sql). Returns the stored cargobook plus "delivered" (false when the car is not
	 * logged in; it then still shows in getOpenCargobooks and getFirstTripInfo).
	 */
	public Map<String, String> pushCargobook(String carReg, Map<String, String> fields) {
		Map<String, String> car = null;
		for (Map<String, String> c : store.all("cars")) if (carReg == null || c.get("reg").equalsIgnoreCase(carReg)) car = c;
		if (car == null) throw new IllegalArgumentException("unknown car " + carReg);
		Map<String, String> cb = office.newCargobook(car, fields);
		boolean delivered = false;
		try {
			Session s = target(car.get("reg"), true);
			delivered = s.apecomm("PATSDataUpdate", "I", seqnum.incrementAndGet(), null, Text.b64(Office.xml2sql(cb)), "None");
		} catch (IllegalStateException e) {
			log(e.getMessage());
		}
		Map<String, String> out = new LinkedHashMap<>(cb);
		out.put("delivered", String.valueOf(delivered));
		return out;
	}

	/** IMsg from the dispatcher (senderUid 0) to the driver's sessions, or to everyone when null. */
	public int sendIMsg(String toShortUserId, String text) {
		List<Session> to = new ArrayList<>();
		for (Session s : sessions) if (s.authed() && (toShortUserId == null || String.valueOf(s.shortUserId()).equals(toShortUserId))) to.add(s);
		return office.imsg(to, 0, "Ajojarjestely", toShortUserId == null ? "*" : toShortUserId, text);
	}

	/** cancelTrip to the car's connection-1 session: the meter drops the trip it is on. */
	public boolean cancelTrip(String carReg) {
		return target(carReg, true).apecomm("cancelTrip", "Q", seqnum.incrementAndGet(), null, null, null);
	}

	/** GETORDERMANUALLY (a TDS order, Base64) to the car's connection-1 session: the app stops accepting orders. */
	public boolean getOrderManually(String carReg, String order) {
		if (order.isEmpty()) throw new IllegalArgumentException("the app needs the order text");
		return target(carReg, true).send("GETORDERMANUALLY\n" + Text.b64(order));
	}

	/** DupeHandler to the car's connection-1 session, at most once per session (the app has no null check). */
	public boolean dupe(String carReg) {
		Session s = target(carReg, true);
		synchronized (s) {
			if (s.dupeSent) return false;
			s.dupeSent = true;
		}
		return s.apecomm("DupeHandler", "Q", seqnum.incrementAndGet(), null, null, null);
	}

	/** ChConf: Conf keys set ("true"/"false" become booleans); answered "New conf saved". */
	public int chConf(String carReg, Map<String, String> items) {
		return request(carReg, "ChConf", confItems(items));
	}

	/** updateRegional: sub-region keys; one SqlMessageResponse per item (seqnum 0, matched in order). */
	public int updateRegional(String carReg, Map<String, String> items) {
		return untagged(carReg, false, items.size(), (s, seq) -> s.apecomm("updateRegional", "Q", seq, confItems(items), null, null));
	}

	/** updateRegional with its params as the given XML text (e.g. confItems on lines of their own); replies as above. */
	public int updateRegional(String carReg, String params, int items) {
		return untagged(carReg, false, items, (s, seq) -> s.apecomm("updateRegional", "Q", seq, params, null, null));
	}

	public int updateRegionID(String carReg, int regionId) {
		return untagged(carReg, false, 1, (s, seq) -> s.apecomm("updateRegionID", "Q", seq, Text.el("regionID", regionId), null, null));
	}

	public int reloadPricelist(String carReg) {
		return request(carReg, "ReloadPricelist", null);
	}

	public int getCarInfo(String carReg) {
		return request(carReg, "GetCarInfo", null);
	}

	/** GetConf: ask only for keys the app has (a missing key throws on the app side). */
	public int getConf(String carReg, String key) {
		return request(carReg, "GetConf", Text.el("key", key));
	}

	/** APECOMM GetFile: the app answers with the file (or "ls" listing), seqnum 0, matched in order. */
	public int getFile(String carReg, String path) {
		return untagged(carReg, false, 1, (s, seq) -> s.apecomm("GetFile", "Q", seq, Text.el("path", path), null, null));
	}

	/** TMCP FILE_GET: as getFile. */
	public int fileGet(String carReg, String name) {
		return untagged(carReg, false, 1, (s, seq) -> s.send("FILE_GET\n" + name));
	}

	public int deleteFile(String carReg, String path) {
		return request(carReg, "DeleteFile", Text.el("path", path));
	}

	public int writeFile(String carReg, String path, String data) {
		return request(carReg, "WriteFile", Text.el("path", path) + Text.el("data", data));
	}

	/** CHCONF_SET key=value (no '"' or line break, value not empty); answered by CHCONF_RESULT. */
	public int chconfSet(String carReg, String key, String value) {
		String kv = key + "=" + value;
		if (value.isEmpty() || kv.matches("(?s).*[\"\r\n].*")) throw new IllegalArgumentException("the app rejects " + kv);
		return untagged(carReg, true, 1, (s, seq) -> s.send("CHCONF_SET\n" + Text.b64(kv)));
	}

	public int chconfGet(String carReg) {
		return untagged(carReg, true, 1, (s, seq) -> s.send("CHCONF_GET"));
	}

	/**
	 * Sends a request whose answers carry no seqnum of their own (seqnum 0, or CHCONF_RESULT when
	 * chconf): they are matched to this seqnum in order.
	 */
	private int untagged(String carReg, boolean chconf, int replies, BiConsumer<Session, Integer> send) {
		Session s = target(carReg, false);
		int seq = seqnum.incrementAndGet();
		s.expectUntagged(chconf, seq, replies);
		send.accept(s, seq);
		return seq;
	}

	/** APP_VERSION_UPDATE: on connection 1 the app offers the url in a browser. */
	public boolean appVersionUpdate(String carReg, int versionCode, String url) {
		return target(carReg, false).send("APP_VERSION_UPDATE\n" + versionCode + "\n" + url);
	}

	// ---- what the app sent ----

	/** The app's answers (SqlMessageResponse, CHCONF_RESULT) to the request with this seqnum. */
	public List<Map<String, String>> replies(int seqnum) {
		return store.select("replies", r -> r.get("seqnum").equals(String.valueOf(seqnum)));
	}

	/**
	 * Rows of a table, e.g. uploads (every document received: name, kind, root, xml), rape_travels,
	 * cargobooks, statuses, messages, apeShift, tm_waypoints, tm_car_quiz, rape_tempstorages,
	 * travel_tickets, logins, replies, PATSUpdateAck, cars.
	 */
	public List<Map<String, String>> table(String name) {
		return store.all(name);
	}

	public List<Map<String, String>> uploads() {
		return store.all("uploads");
	}

	/** Logged-in sessions: car, driver, port, state. */
	public List<Map<String, String>> sessionList() {
		List<Map<String, String>> out = new ArrayList<>();
		for (Session s : sessions) {
			if (!s.authed()) continue;
			Map<String, String> m = new LinkedHashMap<>();
			m.put("car", s.car.get("reg"));
			m.put("userId", s.driver.get("userId"));
			m.put("port", String.valueOf(s.socket.getLocalPort()));
			m.put("state", String.valueOf(s.state));
			out.add(m);
		}
		return out;
	}

	/**
	 * Command line: [--data DIR] [--tmcp N] [--tmcp2 N] [--https N] [--http N] [--admin N].
	 * The data dir defaults to stubs/data; run from the project root (or set -Dstub.home).
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> a = new LinkedHashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
		BackEnd be = new BackEnd(new File(a.getOrDefault("--data", "stubs/data")),
				Integer.parseInt(a.getOrDefault("--tmcp", "" + TMCP_PORT)), Integer.parseInt(a.getOrDefault("--tmcp2", "" + TMCP_PORT2)),
				Integer.parseInt(a.getOrDefault("--https", "" + HTTPS_PORT)), Integer.parseInt(a.getOrDefault("--http", "" + HTTP_PORT)),
				Integer.parseInt(a.getOrDefault("--admin", "" + ADMIN_PORT))).start();
		Runtime.getRuntime().addShutdownHook(new Thread(be::stop));
		Thread.currentThread().join();
	}
}
