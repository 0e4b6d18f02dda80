// Stand-in for the app's back end (stubs/README.md); not part of the app.
package stub.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's back end: its web side. HTTPS answers the Volley calls of
 * volley/VolleyRequests.java (POST, form field "json", a top-level JSON array back); HTTP serves
 * the APK of UpdateApp.java; the admin port (127.0.0.1 only) runs the BackEnd admin methods,
 * /admin/&lt;method&gt;?car=REG&amp;…, and shows what the app sent.
 */
final class Web {
	/** Open-cargobook fields the app turns into ints with Integer.parseInt (BaseActivity). */
	static final List<String> INT_FIELDS = Arrays.asList("vaakakirjat_taarapaino_nuppi", "vaakakirjat_nettopaino_nuppi",
			"vaakakirjat_taarapaino_pera", "vaakakirjat_nettopaino_pera", "vaakakirjat_kuormasuunta",
			"vaakakirjat_materiaaliryhmat_id", "vaakakirjat_autotyyppi");
	static final List<String> CARGOBOOK_FIELDS = Arrays.asList("vaakakirjat_pats_id", "vaakakirjat_aika",
			"vaakakirjat_koneasema_piirinumero", "vaakakirjat_vaakanumero", "vaakakirjat_vaakausaikaleima",
			"vaakakirjat_rekisterinumero", "vaakakirjat_taarapaino_nuppi", "vaakakirjat_nettopaino_nuppi",
			"vaakakirjat_taarapaino_pera", "vaakakirjat_nettopaino_pera", "vaakakirjat_tilaavapiiri_piirinumero",
			"vaakakirjat_tuotantokaudet_kausinumero", "vaakakirjat_tyonumerot_tyonumero",
			"vaakakirjat_tyonjohtajat_tyonjohtajanumero", "vaakakirjat_massatunnus", "vaakakirjat_massanimi",
			"vaakakirjat_vaakatilausnumero", "vaakakirjat_hinnastosektori", "vaakakirjat_kuormasuunta",
			"vaakakirjat_materiaaliryhmat_id", "vaakakirjat_autotyyppi", "vaakakirjat_ce_todistusnumero_dop");

	private final BackEnd be;
	private final Store store;
	private final SSLContext tls;
	private final List<HttpServer> servers = new ArrayList<>();

	Web(BackEnd be, SSLContext tls) {
		this.be = be;
		this.store = be.store;
		this.tls = tls;
	}

	int[] start(int httpsPort, int httpPort, int adminPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = tls.getDefaultSSLParameters();
				p.setProtocols(new String[] { "TLSv1.2" });
				params.setSSLParameters(p);
			}
		});
		https.createContext("/", ex -> serve(ex, this::portal));
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", ex -> serve(ex, this::download));
		HttpServer admin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), adminPort), 0);
		admin.createContext("/admin/", ex -> serve(ex, this::admin));
		int[] bound = new int[3];
		int i = 0;
		for (HttpServer s : new HttpServer[] { https, http, admin }) {
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-web");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			servers.add(s);
			bound[i++] = s.getAddress().getPort();
		}
		return bound;
	}

	void stop() {
		for (HttpServer s : servers) s.stop(0);
		servers.clear();
	}

	interface Handler {
		/** {status, content type, body}; the body is a String or byte[]. */
		Object[] handle(String path, Map<String, String> params) throws Exception;
	}

	private void serve(HttpExchange ex, Handler h) throws IOException {
		Object[] r;
		try {
			Map<String, String> params = new LinkedHashMap<>();
			form(ex.getRequestURI().getRawQuery(), params);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (body.trim().startsWith("{")) params.put("json", body);
			else form(body, params);
			r = h.handle(ex.getRequestURI().getPath(), params);
		} catch (Exception e) {
			be.log("http " + ex.getRequestURI() + ": " + e);
			r = new Object[] { 500, "text/plain; charset=utf-8", String.valueOf(e.getMessage()) };
		}
		byte[] out = r[2] instanceof byte[] ? (byte[]) r[2] : String.valueOf(r[2]).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (String) r[1]);
		ex.sendResponseHeaders((Integer) r[0], out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
			into.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static Object[] json(List<? extends Map<String, ?>> rows) {
		return new Object[] { 200, "application/json; charset=utf-8", Text.jsonArray(rows) };
	}

	/** The portal calls; /kpn/ajax/… is taken as /ajax/…. */
	private Object[] portal(String path, Map<String, String> params) {
		Map<String, String> q = Text.json(params.get("json"));
		List<Map<String, Object>> out = new ArrayList<>();
		switch (path.replaceFirst("^/kpn/", "/")) {
			case "/ajax/AndroidAPE/getVersion.php": {
				Map<String, String> v = store.find("app_versions", "channel", q.getOrDefault("channel", ""));
				if (v == null) v = store.find("app_versions", "channel", "");
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("current_version", Text.num(v.get("current_version")));
				m.put("current_version_server", Text.num(v.get("current_version_server")));
				m.put("download_url", v.get("download_url"));
				m.put("download_url_play", v.get("download_url_play"));
				out.add(m);
				break;
			}
			case "/ajax/AndroidAPE/getFirstTripInfo.php": {
				Map<String, String> car = store.find("cars", "carId", q.getOrDefault("carId", ""));
				String today = Text.today();
				List<Map<String, String>> cbs = car == null ? new ArrayList<>() : store.select("cargobooks", r -> "pushed".equals(r.get("origin"))
						&& "0".equals(r.get("state")) && car.get("reg").equalsIgnoreCase(r.getOrDefault("vaakakirjat_rekisterinumero", ""))
						&& r.getOrDefault("vaakakirjat_aika", "").startsWith(today));
				if (!cbs.isEmpty()) {
					Map<String, String> cb = cbs.get(0);
					Map<String, String> district = store.find("piirit", "piirinumero", cb.get("vaakakirjat_koneasema_piirinumero"));
					Map<String, String> mat = store.find("vaakamateriaalit", "tunnus", cb.get("vaakakirjat_massatunnus"));
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("arrivalTime", cb.get("vaakakirjat_aika"));
					m.put("piirit_piirinimi", district == null ? "" : district.get("piirinimi"));
					m.put("vaakamat_tunnus", mat == null ? null : mat.get("tunnus"));
					m.put("vaakamat_nimi", mat == null ? null : mat.get("nimi"));
					out.add(m);
				}
				break;
			}
			case "/ajax/AndroidAPE/getOpenCargobooks.php":
				for (Map<String, String> cb : store.select("cargobooks", r -> (r.get("state").equals("0") || r.get("state").equals("1"))
						&& r.getOrDefault("vaakakirjat_rekisterinumero", "").equalsIgnoreCase(q.getOrDefault("carReg", ""))
						&& !r.getOrDefault("vaakakirjat_aika", "").isEmpty())) {
					Map<String, Object> m = new LinkedHashMap<>();
					for (String k : CARGOBOOK_FIELDS) m.put(k, INT_FIELDS.contains(k) ? (Object) Text.num(cb.getOrDefault(k, "0")) : cb.getOrDefault(k, ""));
					out.add(m);
				}
				break;
			case "/ajax/Android/getTempStorages.php":
				for (Map<String, String> t : store.select("rape_tempstorages", r -> "0".equals(r.get("state")) && r.get("yid").equals(q.getOrDefault("yid", "")))) {
					Map<String, Object> m = new LinkedHashMap<>();
					for (Map.Entry<String, String> e : t.entrySet()) if (!e.getKey().startsWith("_")) m.put(e.getKey(), e.getValue());
					m.put("id", Text.num(t.get("id")));
					out.add(m);
				}
				break;
			case "/ajax/Android/setTempStorageState.php": {
				String id = q.getOrDefault("id", "");
				int n = store.update("rape_tempstorages", r -> id.equals(r.get("id")) && "0".equals(r.get("state")), Map.of("state", q.getOrDefault("state", "1")));
				out.add(Map.of("result", n > 0 ? 1 : 0));
				break;
			}
			case "/ajax/Android/getShiftReport.php":
				for (Map<String, String> s : store.select("apeShift", r -> r.getOrDefault("driver_id", "").equals(q.get("driverId")))) {
					String day = s.getOrDefault("shift_start_time", "");
					if (day.length() < 10 || day.substring(0, 10).compareTo(q.getOrDefault("startDate", "")) < 0
							|| day.substring(0, 10).compareTo(q.getOrDefault("endDate", "")) > 0) continue;
					long secs = Math.max(0, seconds(s.get("shift_end_time")) - seconds(day));
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("shift_start_time", day);
					m.put("shift_end_time", s.get("shift_end_time"));
					m.put("duration", String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60));
					m.put("shift_break_time", Text.num(s.getOrDefault("shift_break_time", "0")));
					m.put("shift_wait_time", Text.num(s.getOrDefault("shift_wait_time", "0")));
					out.add(m);
				}
				break;
			case "/ajax/Android/getDriverReport.php": {
				long count = 0, metres = 0, work = 0, wait = 0, trip = 0;
				double tn = 0, kg = 0, m3 = 0;
				for (Map<String, String> t : be.office.travels(q.getOrDefault("driverId", ""), q.getOrDefault("startDate", ""), q.getOrDefault("endDate", ""))) {
					count++;
					metres += Text.num(t.getOrDefault("travels_trip_distance", "0"));
					work += Text.num(t.getOrDefault("travels_work_time", "0"));
					wait += Text.num(t.getOrDefault("travels_wait_time", "0"));
					trip += Text.num(t.getOrDefault("travels_trip_time", "0"));
					double mass = Text.dbl(t.getOrDefault("travels_dropped_mass_f", "0")) + Text.dbl(t.getOrDefault("travels_dropped_mass_r", "0"));
					String unit = t.getOrDefault("travels_mass_type", "kg");
					if (unit.equals("tn")) tn += mass;
					else if (unit.equals("m3")) m3 += mass;
					else kg += mass;
				}
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("travel_count", count);
				m.put("distance_total", metres);
				m.put("work_time_total", work);
				m.put("wait_time_total", wait);
				m.put("trip_time_total", trip);
				m.put("mass_total_tn", tn);
				m.put("mass_total_kg", kg);
				m.put("mass_total_m3", m3);
				out.add(m);
				break;
			}
			default:
				return new Object[] { 404, "text/plain", "no such call: " + path };
		}
		return json(out);
	}

	private static long seconds(String time) {
		try {
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	/** The APK of UpdateApp (any bytes; the app needs a Content-Length for its progress bar). */
	private Object[] download(String path, Map<String, String> params) {
		if (!path.equals("/source/apk/app-release.apk")) return new Object[] { 404, "text/plain", "not found" };
		Map<String, String> v = store.find("app_versions", "channel", "");
		byte[] apk = ("stand-in APK from the back-end stub, version " + v.get("current_version_server") + "\n").repeat(64).getBytes(StandardCharsets.US_ASCII);
		return new Object[] { 200, "application/vnd.android.package-archive", apk };
	}

	/** /admin/&lt;name&gt;: car= picks the car (default: the newest session), other params as listed. */
	@SuppressWarnings("unchecked")
	private Object[] admin(String path, Map<String, String> p) {
		String car = p.remove("car");
		String name = path.substring("/admin/".length());
		Object r;
		switch (name) {
			case "cargobook": r = be.pushCargobook(car, p); break;
			case "imsg": r = be.sendIMsg(p.get("to"), p.getOrDefault("text", "")); break;
			case "cancelTrip": r = be.cancelTrip(car); break;
			case "dupe": r = be.dupe(car); break;
			case "getOrderManually": r = be.getOrderManually(car, p.getOrDefault("order", "")); break;
			case "chConf": r = be.chConf(car, p); break;
			case "updateRegional": r = be.updateRegional(car, p); break;
			case "updateRegionID": r = be.updateRegionID(car, Integer.parseInt(p.get("id"))); break;
			case "reloadPricelist": r = be.reloadPricelist(car); break;
			case "getCarInfo": r = be.getCarInfo(car); break;
			case "getConf": r = be.getConf(car, p.get("key")); break;
			case "getFile": r = be.getFile(car, p.get("path")); break;
			case "fileGet": r = be.fileGet(car, p.get("name")); break;
			case "deleteFile": r = be.deleteFile(car, p.get("path")); break;
			case "writeFile": r = be.writeFile(car, p.get("path"), p.getOrDefault("data", "")); break;
			case "chconfSet": r = be.chconfSet(car, p.get("key"), p.getOrDefault("value", "")); break;
			case "chconfGet": r = be.chconfGet(car); break;
			case "appVersionUpdate": r = be.appVersionUpdate(car, Integer.parseInt(p.get("version")), p.getOrDefault("url", "")); break;
			case "replies": return json(be.replies(Integer.parseInt(p.get("seqnum"))));
			case "table": return json(be.table(p.get("name")));
			case "sessions": return json(be.sessionList());
			default: return new Object[] { 404, "text/plain", "admin: cargobook imsg cancelTrip dupe getOrderManually chConf updateRegional updateRegionID "
					+ "reloadPricelist getCarInfo getConf getFile fileGet deleteFile writeFile chconfSet chconfGet appVersionUpdate replies table sessions" };
		}
		if (r instanceof Map) return json(List.of((Map<String, String>) r));
		return new Object[] { 200, "application/json; charset=utf-8", "{\"result\":" + r + "}" };
	}
}
