// Stand-in for the app's back end (stubs/README.md); not part of the app.
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's back end: one TMCP connection (ApeComm.java). Tokens are TYPE, then
 * "\n"-separated params, then "&lt;EOF&gt;". Before AREP the server sends nothing; after AREP it
 * waits at least a second before anything else, because the app drops every byte that arrives
 * with AREP in the same read (ApeComm.syncWaitForAREP). Everything but AREP's name is ASCII.
 */
final class Session implements Runnable {
	static final byte[] EOF = "<EOF>".getBytes(StandardCharsets.US_ASCII);

	final BackEnd be;
	final Socket socket;
	/** True on the first TMCP port (the app's connection 1, MainActivity); false on the KPN port. */
	final boolean main;
	volatile Map<String, String> driver;
	volatile Map<String, String> car;
	volatile String device = "";
	volatile int state;
	volatile boolean closed;
	boolean dupeSent;
	private volatile long readyAt = Long.MAX_VALUE;
	/** Server requests the app answers without their seqnum: {seqnum, replies still due}. */
	private final Deque<int[]> untaggedSql = new ArrayDeque<>(), untaggedChconf = new ArrayDeque<>();

	Session(BackEnd be, Socket socket, boolean main) {
		this.be = be;
		this.socket = socket;
		this.main = main;
	}

	boolean authed() {
		return car != null && !closed;
	}

	String yid() {
		return car == null ? "" : car.get("yid");
	}

	int shortUserId() {
		return driver == null ? 0 : (int) Text.num(driver.get("shortUserId"));
	}

	@Override
	public void run() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		try (InputStream in = socket.getInputStream()) {
			int n;
			while ((n = in.read(chunk)) > 0) {
				buf.write(chunk, 0, n);
				byte[] all = buf.toByteArray();
				int start = 0, end;
				while ((end = indexOf(all, EOF, start)) >= 0) {
					handle(new String(all, start, end - start, StandardCharsets.UTF_8));
					start = end + EOF.length;
				}
				buf.reset();
				buf.write(all, start, all.length - start);
			}
		} catch (IOException e) {
			// the app closed or lost the link; it reconnects with a new AUTH
		} finally {
			close();
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	void close() {
		if (closed) return;
		closed = true;
		try { socket.close(); } catch (IOException e) { }
		be.ended(this);
	}

	/** Writes at once; only for the login replies. */
	private synchronized void write(String token) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((token + "<EOF>").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Sends once the session is at least a second past AREP; false if the link is gone. */
	synchronized boolean send(String token) {
		try {
			if (closed || readyAt == Long.MAX_VALUE) return false;
			long wait = readyAt - System.currentTimeMillis();
			if (wait > 0) Thread.sleep(wait);
			be.awaitRelease();
			write(token);
			return true;
		} catch (Exception e) {
			close();
			return false;
		}
	}

	boolean ready() {
		return authed() && System.currentTimeMillis() >= readyAt;
	}

	/** Sends an APECOMM message: the XML envelope, Base64 on the wire. */
	boolean apecomm(String action, String type, int seqnum, String params, String file, String compressed) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><message>");
		x.append(Text.el("action", action)).append(Text.el("type", type)).append(Text.el("seqnum", seqnum));
		if (params != null) x.append("<params>").append(params).append("</params>");
		if (file != null) x.append("<file compressed=\"").append(compressed).append("\">").append(file).append("</file>");
		x.append("</message>");
		return send("APECOMM\n" + Text.b64(x.toString()));
	}

	/** Notes a request answered by SqlMessageResponses with seqnum 0, or (chconf) by CHCONF_RESULT. */
	void expectUntagged(boolean chconf, int seqnum, int replies) {
		synchronized (untaggedSql) {
			(chconf ? untaggedChconf : untaggedSql).add(new int[] { seqnum, replies });
		}
	}

	private int untaggedSeqnum(boolean chconf) {
		synchronized (untaggedSql) {
			Deque<int[]> q = chconf ? untaggedChconf : untaggedSql;
			int[] p = q.peek();
			if (p == null) return 0;
			if (--p[1] <= 0) q.poll();
			return p[0];
		}
	}

	private void handle(String token) {
		String[] p = token.split("\n");
		try {
			switch (p[0]) {
				case "ACAR": acar(p); break;
				case "AUTH": auth(p); break;
				case "PONG": break;
				case "QUIT": close(); break;
				case "SEND": be.office.upload(this, "SEND", p[2], Text.unb64(p[1])); break;
				case "APECOMM": be.office.upload(this, "APECOMM", p.length > 2 ? p[2] : null, Text.unb64(p[1])); break;
				case "GETP": phonebook(); break;
				case "BTLK": be.office.message(this, null, Text.unb64(p[1])); break;
				case "MTLK": be.office.message(this, Arrays.copyOfRange(p, 3, p.length - 1), Text.unb64(p[p.length - 1])); break;
				case "GetKalustoFeatures": kalusto(); break;
				case "KalustoQueryReport": be.office.upload(this, "KalustoQueryReport", null, Text.unb64(p[1])); break;
				case "GET_APP_VERSION_UPDATE": appVersion(p); break;
				case "CHCONF_RESULT": be.office.reply(this, untaggedSeqnum(true), "CHCONF_RESULT", "", Text.unb64(p[1])); break;
				default: be.log("ignored " + p[0]);
			}
		} catch (RuntimeException | IOException e) {
			be.log("token " + p[0] + " failed: " + e);
		}
	}

	/** Seqnum for a SqlMessageResponse: its own, or the oldest request answered with 0. */
	int replySeqnum(int seqnum) {
		return seqnum != 0 ? seqnum : untaggedSeqnum(false);
	}

	/** Car registration on a one-shot socket: binds the device to the car found by reg + PIN. */
	private void acar(String[] p) throws IOException {
		String reg = p.length > 1 ? p[1].trim() : "", pin = p.length > 2 ? p[2] : "", imei = p.length > 3 ? p[3] : "";
		Map<String, String> c = null;
		for (Map<String, String> r : be.store.all("cars")) if (r.get("reg").equalsIgnoreCase(reg) && r.get("pin").equals(pin)) c = r;
		if (c == null) {
			write("ACARREP\n0");
			return;
		}
		String id = c.get("carId");
		for (Map<String, String> r : be.store.all("cars")) {
			String devices = r.getOrDefault("devices", "").replace("," + imei + ",", ",");
			if (r.get("carId").equals(id)) devices = (devices.isEmpty() ? "," : devices) + imei + ",";
			if (devices.equals(",")) devices = "";
			if (!devices.equals(r.getOrDefault("devices", ""))) be.store.update("cars", x -> x.get("carId").equals(r.get("carId")), Map.of("devices", devices));
		}
		write("ACARREP\n1\n" + c.get("pin") + "\n" + id + "\n" + c.get("reg") + "\n" + c.get("yid"));
	}

	/** AUTH: driver by userId + PIN, car by the device that ACAR bound; AREP or FAIL. */
	private void auth(String[] p) throws IOException {
		String userId = p.length > 2 ? p[2] : "", pin = p.length > 5 ? p[5] : "";
		device = p.length > 7 ? p[7] : "";
		Map<String, String> d = null, c = null;
		for (Map<String, String> r : be.store.all("drivers")) if (r.get("userId").equals(userId) && r.get("pin").equals(pin)) d = r;
		for (Map<String, String> r : be.store.all("cars")) if (r.getOrDefault("devices", "").contains("," + device + ",")) c = r;
		if (d == null) {
			write("FAIL\nUnknown user or PIN");
			return;
		}
		if (c == null || !c.get("yid").equals(d.get("yid"))) {
			write("FAIL\nDevice is not registered to a car of the company");
			return;
		}
		String[] f = { Text.now(), String.valueOf(be.sessionCount()), d.get("shortUserId"), d.get("fullName"),
				c.get("maxFrontWeight"), c.get("maxRearWeight"), c.get("tareFrontWeight"), c.get("tareRearWeight"),
				c.get("lavettiTyyppi"), d.get("privileges"), c.get("minimumCargoWeight"), c.get("axleCount"), c.get("carFlags"),
				c.get("minimumCargoWeightKasetti"), c.get("minimumCargoWeightPuolipera"), c.get("carId"), c.get("reg"), c.get("yid"),
				c.get("murskeAlePros"), c.get("axleCountCombination"), c.get("priceCalcType"), c.get("billingCompanyId"),
				c.get("presets").replaceAll("[\r\n]", " ") };
		driver = d;
		car = c;
		readyAt = System.currentTimeMillis() + 1100;
		write("AREP\n" + String.join("\n", f));
		Map<String, String> login = new LinkedHashMap<>();
		login.put("time", Text.now());
		login.put("userId", userId);
		login.put("carId", c.get("carId"));
		login.put("device", device);
		login.put("version", p.length > 4 ? p[4] : "");
		login.put("port", String.valueOf(socket.getLocalPort()));
		be.store.insert("logins", login);
	}

	/** PHBK: the company's drivers, "online id name" per line (PhonebookFragment.java). */
	private void phonebook() {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> d : be.store.select("drivers", r -> r.get("yid").equals(yid()))) {
			boolean online = !be.sessionsOf(d.get("shortUserId")).isEmpty();
			if (sb.length() > 0) sb.append('\n');
			sb.append(String.format("%d %-4d %s", online ? 1 : 0, Text.num(d.get("shortUserId")), d.get("fullName")));
		}
		send("PHBK\n" + Text.b64(sb.toString()));
	}

	/** The company's equipment-check features; each item has its id as its only attribute. */
	private void kalusto() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><features>");
		List<Map<String, String>> rows = be.store.select("kalusto_features", r -> r.get("yid").equals(yid()));
		for (Map<String, String> r : rows) sb.append("<item id=\"").append(Text.esc(r.get("id"))).append("\">").append(Text.esc(r.get("name"))).append("</item>");
		send("GetKalustoFeatures\n" + Text.b64(sb.append("</features>").toString()));
	}

	/** Answers only when the configured version of the rank's channel is newer than the app's. */
	private void appVersion(String[] p) {
		Map<String, String> v = be.store.find("app_versions", "channel", p.length > 2 ? p[2] : "");
		if (v == null) v = be.store.find("app_versions", "channel", "");
		long mine = Text.num(p.length > 1 ? p[1] : "0");
		long newest = Math.max(Text.num(v.get("current_version")), Text.num(v.get("current_version_server")));
		if (newest > mine) send("APP_VERSION_UPDATE\n" + newest + "\n" + v.get("download_url"));
	}
}
