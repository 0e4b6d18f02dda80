// Stand-in for the app's back end (stubs/README.md); not part of the app.
package stub.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the app's back end: what it does with the app's documents and requests (SEND
 * documents and APECOMM actions, ApeComm.java and the callers named in each method). Answers are
 * computed from the app's input and the Store.
 */
final class Office {
	/** Columns UpdateTravel/I may change (ApeComm.updateTravel). */
	static final Set<String> TRAVEL_COLUMNS = new TreeSet<>(Arrays.asList("travels_start_time", "travels_stop_time",
			"travels_mass_type", "travels_vaakakirjat_pats_id", "travels_dropped_mass_f", "travels_dropped_mass_r",
			"travels_trip_distance", "travels_work_price"));
	/** Correction fields of UpdateTravel/U and the travel columns they set ("" means unchanged). */
	static final String[][] CORRECTIONS = { { "worksiteId", "travels_tyonumerot_id" },
			{ "foremanNumber", "travels_tyonjohtajat_tyonjohtajanumero" }, { "productId", "_massatunnus" },
			{ "massAmountFront", "travels_dropped_mass_f" }, { "massAmountRear", "travels_dropped_mass_r" },
			{ "machineAmount", "travels_dropped_cargounits" }, { "distanceM", "travels_trip_distance" },
			{ "distanceS", "travels_trip_distance_siirtoajo" }, { "hourWork", "travels_work_time" },
			{ "hourWorkSecondary", "travels_work_time_secondary" }, { "waitTime", "travels_wait_time" },
			{ "waitTimeSecondary", "travels_wait_time_secondary" }, { "extraTime", "travels_night_time" },
			{ "pricingMethod", "travels_pricing_method" }, { "priceParams", "travels_priceparams_serial" } };
	/** Integer fields of a ReportTravels Travel taken from the travel itself (TravelsActivity). */
	static final String[] TRAVEL_INTS = { "travels_sign_status", "travels_work_time", "travels_wait_time", "travels_bail_time",
			"travels_work_time_secondary", "travels_wait_time_secondary", "travels_night_time", "ticket_id", "originalId",
			"travels_car_type", "travels_travel_type", "travels_trip_time", "travels_trip_time_siirtoajo",
			"travels_dropped_mass_f", "travels_dropped_mass_r", "travels_dropped_cargounits", "travels_trip_distance",
			"travels_trip_distance_siirtoajo" };
	static final String[] TRAVEL_PRICES = { "travels_wait_price", "travels_work_price", "travels_carry_price",
			"travels_mass_price", "travels_night_price" };

	private final BackEnd be;
	private final Store store;

	Office(BackEnd be) {
		this.be = be;
		this.store = be.store;
	}

	/**
	 * A document from the app. A queued one (with a name) that repeats the last payload under its
	 * name is a resend and not handled again; each is acknowledged every time: SREP for CB_*,
	 * QSENDREP for other SENDs, APECOMMACK for APECOMM.
	 */
	void upload(Session s, String kind, String name, String xml) {
		String error = "";
		synchronized (this) {
			String hash = Text.sha256(xml);
			String root = Text.root(xml);
			List<Map<String, String>> earlier = name == null ? List.of() : store.select("uploads", r -> name.equals(r.get("name")));
			if (earlier.isEmpty() || !hash.equals(earlier.get(earlier.size() - 1).get("hash")))
				error = handle(s, kind, name, xml, hash, root);
		}
		if (name == null) return;
		if (kind.equals("APECOMM")) s.send("APECOMMACK\n" + name);
		else if (name.startsWith("CB_")) s.send("SREP\n" + (error.isEmpty() ? "OK" : "ERROR") + "\n" + name);
		else s.send("QSENDREP\n" + name);
	}

	/** Processes a new document and logs it in "uploads" (a failed CB_ is not logged, so its resend is tried again). */
	private String handle(Session s, String kind, String name, String xml, String hash, String root) {
		String error = "";
		try {
			if (kind.equals("APECOMM")) apecomm(s, xml);
			else document(s, root, xml);
		} catch (RuntimeException | IOException e) {
			error = e.toString();
			be.log(kind + " " + name + " failed: " + e);
		}
		if (!error.isEmpty() && name != null && name.startsWith("CB_")) return error;
		Map<String, String> u = new LinkedHashMap<>();
		u.put("time", Text.now());
		u.put("kind", kind);
		u.put("name", name == null ? "" : name);
		u.put("root", kind.equals("APECOMM") ? Text.leaves(xml).getOrDefault("action", "") : root);
		u.put("hash", hash);
		u.put("carId", s.car == null ? "" : s.car.get("carId"));
		u.put("error", error);
		u.put("xml", xml);
		store.insert("uploads", u);
		return error;
	}

	/** A SEND document, by its root element. */
	private void document(Session s, String root, String xml) {
		Map<String, String> f = Text.leaves(xml);
		switch (root) {
			case "rape_travels":
				for (String k : new String[] { "travels_trip_distance", "travels_trip_distance_siirtoajo" })
					if (f.containsKey(k)) f.put(k, String.valueOf(Text.num(f.get(k))));
				f.putIfAbsent("travels_sign_status", "0");
				f.put("travels_id", String.valueOf(store.nextId("rape_travels", "travels_id")));
				f.put("ticket_id", "0");
				f.put("originalId", "0");
				f.put("_yid", s.yid());
				store.insert("rape_travels", f);
				break;
			case "pats_vaakakirjat":
				String id = f.get("vaakakirjat_pats_id");
				if (id == null || id.isEmpty()) throw new IllegalArgumentException("cargobook without vaakakirjat_pats_id");
				f.remove("vaakakirjat_tila");
				if (store.find("cargobooks", "vaakakirjat_pats_id", id) == null) {
					f.put("state", "1");
					f.put("origin", "manual");
					f.put("_yid", s.yid());
					store.insert("cargobooks", f);
				} else {
					store.update("cargobooks", r -> id.equals(r.get("vaakakirjat_pats_id")), f);
					cargobookState(s, id, 1, "", "true");
				}
				break;
			case "rape_tempstorages":
				f.put("id", String.valueOf(store.nextId("rape_tempstorages", "id")));
				f.put("state", "0");
				if (f.getOrDefault("yid", "").isEmpty()) f.put("yid", s.yid());
				store.insert("rape_tempstorages", f);
				break;
			default:
				f.put("_yid", s.yid());
				store.insert(root.isEmpty() ? "unknown" : root, f);
		}
	}

	private static String section(String xml, String tag) {
		int a = xml.indexOf("<" + tag + ">"), b = xml.lastIndexOf("</" + tag + ">");
		return a < 0 || b < a ? "" : xml.substring(a + tag.length() + 2, b);
	}

	/** An APECOMM message (the XML envelope of ApeCommBlob.java), by its action. */
	private void apecomm(Session s, String xml) throws IOException {
		Map<String, String> m = Text.leaves(xml);
		String action = m.getOrDefault("action", "");
		int seq = (int) Text.num(m.getOrDefault("seqnum", "0"));
		String params = section(xml, "params");
		Map<String, String> p = Text.leaves(params);
		switch (action) {
			case "SetStatus":
				if (p.containsKey("state")) s.state = (int) Text.num(p.get("state"));
				p.put("carId", s.car.get("carId"));
				p.put("userId", s.driver.get("userId"));
				p.put("time", Text.now());
				store.insert("statuses", p);
				break;
			case "PATSUpdateRequest_CSV":
				boolean full = p.getOrDefault("fullUpdate", "True").equalsIgnoreCase("true");
				String csv = store.csv(s.yid(), full, p.getOrDefault("since", ""));
				s.apecomm("PATSDataUpdate_CSV", "R", seq, Text.el("fullUpdate", full ? "True" : "False"),
						Text.b64(Text.gzip(csv.getBytes(StandardCharsets.UTF_8))), "GZip");
				break;
			case "GetPricelist":
				pricelist(s, seq, s.car.get("pricelistId"), p.getOrDefault("myVersion", ""));
				break;
			case "GetPricelistByPreset":
				pricelist(s, seq, p.get("pricelistId"), "");
				break;
			case "GetLocations":
				locations(s, seq);
				break;
			case "Cargobook":
				cargobookState(s, p.get("id"), (int) Text.num(p.get("cargobookState")), p.getOrDefault("cargobookOrigin", ""), p.getOrDefault("isManual", ""));
				break;
			case "GetReport":
				if ("Travels".equals(p.get("reportType"))) travelsReport(s, seq, p.get("date"), p.get("driverId"));
				else driverReport(s, seq, p);
				break;
			case "UpdateTravel":
				if (p.containsKey("column")) editTravel(s, seq, p);
				else correctTravel(s, seq, p);
				break;
			case "UpdateCargobook":
				Map<String, String> c = new LinkedHashMap<>();
				c.put("vaakakirjat_tyonumerot_tyonumero", p.getOrDefault("worksiteNumber", ""));
				c.put("vaakakirjat_massatunnus", p.getOrDefault("massId", ""));
				c.put("vaakakirjat_massanimi", p.getOrDefault("massName", ""));
				c.put("vaakakirjat_kommentti", p.getOrDefault("comment", ""));
				for (String k : new String[] { "worksiteId", "monttuId", "customerId", "worksiteName" }) c.put(k, p.getOrDefault(k, ""));
				store.update("cargobooks", r -> r.get("vaakakirjat_pats_id").equals(p.get("patsId")), c);
				break;
			case "GetBulletins":
				StringBuilder b = new StringBuilder();
				String yid = p.getOrDefault("yid", s.yid());
				for (Map<String, String> r : store.select("bulletins", r -> r.get("yid").equals(yid)))
					b.append("<bulletin>").append(Text.el("timestamp", r.get("timestamp"))).append(Text.el("message_subject", r.get("message_subject")))
							.append(Text.el("message_body", r.get("message_body"))).append("</bulletin>");
				s.apecomm("CompanyBulletin", "R", seq, b.toString(), null, null);
				break;
			case "MJ_CREATE_CUSTOMER":
				s.apecomm(action, "R", seq, Text.el("creation_result", createCustomer(s, p.getOrDefault("customer_name", "").trim()) ? 1 : 0), null, null);
				break;
			case "MJ_CREATE_WORKSITE":
				s.apecomm(action, "R", seq, Text.el("creation_result_name", createWorksite(s, p) ? 1 : 0), null, null);
				break;
			case "SendCargoIds":
				for (Map<String, String> u : Text.blocks(params, "cargoUnit")) {
					u.put("carId", s.car.get("carId"));
					store.insert("cargo_units", u);
				}
				break;
			case "SqlMessageResponse":
				String[] file = Text.file(xml);
				reply(s, s.replySeqnum(seq), action, p.getOrDefault("result", ""), file == null ? "" : Text.unb64(file[1]));
				break;
			default:
				p.put("carId", s.car == null ? "" : s.car.get("carId"));
				store.insert(action.isEmpty() ? "unknown" : action, p);
		}
	}

	/** Keeps an answer of the app to a server request (SqlMessageResponse, CHCONF_RESULT). */
	void reply(Session s, int seqnum, String action, String result, String message) {
		Map<String, String> r = new LinkedHashMap<>();
		r.put("seqnum", String.valueOf(seqnum));
		r.put("action", action);
		r.put("result", result);
		r.put("message", message);
		r.put("carId", s.car == null ? "" : s.car.get("carId"));
		r.put("time", Text.now());
		store.insert("replies", r);
	}

	private void pricelist(Session s, int seq, String id, String myVersion) throws IOException {
		Map<String, String> pl = store.find("pricelists", "id", id);
		if (pl == null || pl.get("version").compareTo(myVersion == null ? "" : myVersion) <= 0) {
			s.apecomm("Pricelist", "R", seq, Text.el("attached", "no"), null, null);
			return;
		}
		byte[] xml = Files.readAllBytes(new File(store.dir(), pl.get("file")).toPath());
		s.apecomm("Pricelist", "R", seq, Text.el("attached", "yes") + Text.el("version", pl.get("version")) + Text.el("pricelistId", id),
				Text.b64(Text.gzip(xml)), "GZip");
	}

	/** LocationsDatabase: the stations of rape_station_addresses (the app reloads them from its DB). */
	private void locations(Session s, int seq) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><locations version=\"" + Text.now() + "\">");
		for (Map<String, String> r : store.all("rape_station_addresses")) {
			x.append("<location");
			for (String k : new String[] { "id", "name", "latitude", "longitude", "piirinumero", "masstype" })
				x.append(' ').append(k).append("=\"").append(Text.esc(r.getOrDefault(k, ""))).append('"');
			x.append("/>");
		}
		x.append("</locations>");
		s.apecomm("LocationsDatabase", "R", seq, Text.el("version", Text.now()),
				Text.b64(Text.gzip(x.toString().getBytes(StandardCharsets.UTF_8))), "GZip");
	}

	/** Order of cargobook states; a state only moves forward (a late 1 must not undo a 2), except that an aborted trip's 3 gives way to any next state (1 when the trip is continued). */
	private static int rank(int state) {
		return state == -2 ? 2 : state;
	}

	void cargobookState(Session s, String id, int state, String origin, String isManual) {
		if (id == null || id.isEmpty()) return;
		Map<String, String> cb = store.find("cargobooks", "vaakakirjat_pats_id", id);
		if (cb == null) {
			Map<String, String> r = new LinkedHashMap<>();
			r.put("vaakakirjat_pats_id", id);
			r.put("vaakakirjat_tuotantokaudet_kausinumero", origin);
			r.put("state", String.valueOf(state));
			r.put("origin", isManual.equals("true") ? "manual" : "pushed");
			r.put("_yid", s.yid());
			store.insert("cargobooks", r);
		} else if (rank(state) > rank((int) Text.num(cb.get("state"))) || "3".equals(cb.get("state"))) {
			store.update("cargobooks", r -> id.equals(r.get("vaakakirjat_pats_id")), Map.of("state", String.valueOf(state)));
		}
	}

	/** The travels still in force (a correction replaces the travel it corrects). */
	List<Map<String, String>> travels(String driverId, String from, String to) {
		List<Map<String, String>> list = store.select("rape_travels", r -> !r.containsKey("_superseded") || r.get("_superseded").isEmpty());
		list.removeIf(r -> !r.getOrDefault("travels_drivers_id", "").equals(driverId));
		list.removeIf(r -> {
			String day = r.getOrDefault("travels_start_time", "");
			day = day.length() >= 10 ? day.substring(0, 10) : day;
			return day.compareTo(from) < 0 || day.compareTo(to) > 0;
		});
		list.sort(Comparator.comparing(r -> r.getOrDefault("travels_start_time", "")));
		return list;
	}

	private static double price(Map<String, String> t) {
		double sum = 0;
		for (String k : TRAVEL_PRICES) sum += Text.dbl(t.getOrDefault(k, "0"));
		return sum;
	}

	/** Report (AccountViewerDialog): the driver's travels in the date range, summed into lines. */
	private void driverReport(Session s, int seq, Map<String, String> p) {
		String from = p.getOrDefault("startDate", Text.today()), to = p.getOrDefault("endDate", from);
		Map<String, String> d = store.find("drivers", "shortUserId", p.getOrDefault("DriverID", ""));
		List<Map<String, String>> list = travels(p.getOrDefault("DriverID", ""), from, to);
		long kg = 0, metres = 0, seconds = 0;
		double euros = 0;
		StringBuilder x = new StringBuilder(line("Ajot " + from + " - " + to, null));
		x.append(line("Kuljettaja", d == null ? "?" : d.get("fullName"))).append(line("Auto", p.getOrDefault("CarReg", "")));
		for (Map<String, String> t : list) {
			long m = Text.num(t.getOrDefault("travels_dropped_mass_f", "0")) + Text.num(t.getOrDefault("travels_dropped_mass_r", "0"));
			kg += m;
			metres += Text.num(t.getOrDefault("travels_trip_distance", "0")) + Text.num(t.getOrDefault("travels_trip_distance_siirtoajo", "0"));
			for (String k : new String[] { "travels_trip_time", "travels_work_time", "travels_wait_time", "travels_bail_time" })
				seconds += Text.num(t.getOrDefault(k, "0"));
			euros += price(t);
			x.append(line(t.getOrDefault("travels_start_time", "") + " " + massName(t), Text.fmt(m / 1000.0) + " t"));
		}
		x.append(line("Kuormia", String.valueOf(list.size()))).append(line("Tonnit", Text.fmt(kg / 1000.0)))
				.append(line("Kilometrit", Text.fmt(metres / 1000.0)))
				.append(line("Tunnit", String.format("%d:%02d", seconds / 3600, seconds / 60 % 60)));
		if (d != null && d.get("privileges").startsWith("1")) x.append(line("Hinta", Text.fmt(euros) + " \u20ac"));
		s.apecomm("Report", "R", seq, x.toString(), null, null);
	}

	private static String line(String l, String r) {
		return "<Line>" + Text.el("L", l) + (r == null ? "" : Text.el("R", r)) + "</Line>";
	}

	private String massName(Map<String, String> t) {
		Map<String, String> cb = store.find("cargobooks", "vaakakirjat_pats_id", t.getOrDefault("travels_vaakakirjat_pats_id", ""));
		String own = t.getOrDefault("_massanimi", "");
		return !own.isEmpty() ? own : cb == null ? "" : cb.getOrDefault("vaakakirjat_massanimi", "");
	}

	/** ReportTravels (TravelsActivity): every field it reads, whole numbers where it parses ints. */
	private void travelsReport(Session s, int seq, String date, String driverId) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Travels>");
		for (Map<String, String> t : travels(driverId, date, date)) {
			Map<String, String> cb = cbOf(t.get("travels_vaakakirjat_pats_id"));
			Map<String, String> cb2 = cbOf(t.get("travels_vaakakirjat_pats_secondary_id"));
			Map<String, String> ws = store.find("tyonumerot", "id", t.getOrDefault("travels_tyonumerot_id", ""));
			String foremanNo = t.getOrDefault("travels_tyonjohtajat_tyonjohtajanumero", "");
			if (foremanNo.isEmpty()) foremanNo = cb.getOrDefault("vaakakirjat_tyonjohtajat_tyonjohtajanumero", "");
			Map<String, String> foreman = store.find("tyonjohtajat", "tyonjohtajanumero", foremanNo);
			x.append("<Travel>");
			for (String k : TRAVEL_INTS) x.append(Text.el(k, Text.num(t.getOrDefault(k, "0"))));
			x.append(Text.el("tilaava_piiri", Text.num(cb.getOrDefault("vaakakirjat_tilaavapiiri_piirinumero", "0"))));
			x.append(Text.el("tilaava_piiri2", Text.num(cb2.getOrDefault("vaakakirjat_tilaavapiiri_piirinumero", "0"))));
			x.append(Text.el("koneasema_piiri", Text.num(cb.getOrDefault("vaakakirjat_koneasema_piirinumero", "0"))));
			x.append(Text.el("koneasema_piiri2", Text.num(cb2.getOrDefault("vaakakirjat_koneasema_piirinumero", "0"))));
			x.append(Text.el("materiaaliryhma", Text.num(cb.getOrDefault("vaakakirjat_materiaaliryhmat_id", "0"))));
			x.append(Text.el("materiaaliryhma2", Text.num(cb2.getOrDefault("vaakakirjat_materiaaliryhmat_id", "0"))));
			for (String k : TRAVEL_PRICES) x.append(Text.el(k, Text.dbl(t.getOrDefault(k, "0"))));
			String own = t.getOrDefault("_massatunnus", "");
			x.append(Text.el("massatunnus", own.isEmpty() ? cb.getOrDefault("vaakakirjat_massatunnus", "") : own));
			x.append(Text.el("massanimi", massName(t)));
			x.append(Text.el("massatunnus2", cb2.getOrDefault("vaakakirjat_massatunnus", "")));
			x.append(Text.el("massanimi2", cb2.getOrDefault("vaakakirjat_massanimi", "")));
			x.append(Text.el("tyonumerot_tyonumero", ws != null ? ws.get("tyonumero") : cb.getOrDefault("vaakakirjat_tyonumerot_tyonumero", "")));
			x.append(Text.el("tyonumerot_nimi", ws != null ? ws.get("nimi") : ""));
			x.append(Text.el("tyonjohtajat_tyonjohtajanumero", foremanNo));
			x.append(Text.el("tyonjohtajat_tyonjohtajanimi", foreman != null ? foreman.get("tyonjohtajanimi") : ""));
			String serial = t.getOrDefault("travels_priceparams_serial", "");
			x.append(Text.el("travels_priceparams_serial", serial.isEmpty() ? "{}" : serial));
			for (String k : new String[] { "travels_id", "travels_vaakakirjat_pats_id", "travels_tyonumerot_id", "travels_pricing_method",
					"travels_price_breakdown", "travels_start_time", "travels_stop_time" })
				x.append(Text.el(k, t.getOrDefault(k, "")));
			x.append("</Travel>");
		}
		x.append("</Travels>");
		s.apecomm("ReportTravels", "R", seq, Text.el("result", Text.b64(x.toString())), null, null);
	}

	private Map<String, String> cbOf(String id) {
		Map<String, String> cb = id == null || id.isEmpty() ? null : store.find("cargobooks", "vaakakirjat_pats_id", id);
		return cb == null ? new LinkedHashMap<>() : cb;
	}

	/** UpdateTravel/U: keeps the ticket and puts a corrected copy of the travel in its place. */
	private void correctTravel(Session s, int seq, Map<String, String> p) {
		String id = p.getOrDefault("travelId", "");
		List<Map<String, String>> old = store.select("rape_travels", r -> id.equals(r.get("travels_id")) && r.getOrDefault("_superseded", "").isEmpty());
		String answer;
		if (old.isEmpty()) {
			answer = "Matkaa " + id + " ei loytynyt.";
		} else {
			Map<String, String> ticket = Text.leaves(Text.unb64(p.getOrDefault("ticket", "")));
			ticket.put("ticket_id", String.valueOf(store.nextId("travel_tickets", "ticket_id")));
			store.insert("travel_tickets", ticket);
			Map<String, String> t = old.get(0);
			t.remove("_mtime");
			for (String[] c : CORRECTIONS) {
				String v = p.getOrDefault(c[0], "");
				if (!v.isEmpty()) t.put(c[1], v);
			}
			if (!p.getOrDefault("productId", "").isEmpty()) t.put("_massanimi", p.getOrDefault("productName", ""));
			String newId = String.valueOf(store.nextId("rape_travels", "travels_id"));
			t.put("travels_id", newId);
			t.put("originalId", id);
			t.put("ticket_id", ticket.get("ticket_id"));
			t.put("travels_sign_status", "0");
			store.update("rape_travels", r -> id.equals(r.get("travels_id")), Map.of("_superseded", newId));
			store.insert("rape_travels", t);
			answer = "Tiedot p\u00e4ivitetty.";
		}
		s.apecomm("UpdateTravelAnswer", "R", seq, Text.el("result", answer), null, null);
	}

	/** UpdateTravel/I (KPN): one column of the travel found by cargobook id, start and stop. */
	private void editTravel(Session s, int seq, Map<String, String> p) {
		String col = p.getOrDefault("column", "");
		int n = !TRAVEL_COLUMNS.contains(col) ? 0 : store.update("rape_travels",
				r -> p.getOrDefault("cargobook_id", "").equals(r.get("travels_vaakakirjat_pats_id"))
						&& p.getOrDefault("start_time", "").equals(r.get("travels_start_time"))
						&& p.getOrDefault("stop_time", "").equals(r.get("travels_stop_time"))
						&& r.getOrDefault("_superseded", "").isEmpty(),
				Map.of(col, p.getOrDefault("value", "")));
		s.apecomm("UpdateTravel", "R", seq, Text.el("result", n > 0), null, null);
	}

	private boolean createCustomer(Session s, String name) {
		if (name.isEmpty() || !store.select("kpn_omatAsiakkaat", r -> r.get("nimi").equalsIgnoreCase(name)).isEmpty()) return false;
		Map<String, String> r = new LinkedHashMap<>();
		r.put("id", String.valueOf(store.nextId("kpn_omatAsiakkaat", "id")));
		r.put("nimi", name);
		r.put("tapahtumakoodi", "I");
		r.put("_yid", s.yid());
		store.insert("kpn_omatAsiakkaat", r);
		return true;
	}

	private boolean createWorksite(Session s, Map<String, String> p) {
		String name = p.getOrDefault("worksite_name", "").trim(), customer = p.getOrDefault("customer_id", "");
		if (name.isEmpty() || store.find("kpn_omatAsiakkaat", "id", customer) == null
				|| !store.select("kpn_tyonumerot", r -> r.get("nimi").equalsIgnoreCase(name) && customer.equals(r.get("customer_id"))).isEmpty())
			return false;
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		Map<String, String> r = new LinkedHashMap<>();
		r.put("id", String.valueOf(store.nextId("kpn_tyonumerot", "id")));
		r.put("piirinumero", "0");
		r.put("tuotantokausi", year);
		r.put("tyonumero", p.getOrDefault("worksite_number", ""));
		r.put("nimi", name);
		r.put("hinnastosektori", "KY");
		r.put("aloituspvm", year + "-01-01 00:00:00");
		r.put("tehtypvm", "2037-01-01 00:00:00");
		r.put("tapahtumakoodi", "I");
		r.put("aika", Text.now());
		r.put("file_seq", "0");
		r.put("customer_id", customer);
		r.put("_yid", s.yid());
		store.insert("kpn_tyonumerot", r);
		return true;
	}

	/** BTLK (ids null: the whole company) or MTLK: an IMsg to each recipient's live session. */
	void message(Session from, String[] ids, String text) {
		List<Session> to = new ArrayList<>();
		for (Session t : be.sessions()) {
			if (!t.authed() || !t.yid().equals(from.yid())) continue;
			if (ids == null || Arrays.asList(ids).contains(String.valueOf(t.shortUserId()))) to.add(t);
		}
		imsg(to, from.shortUserId(), from.driver.get("fullName"), ids == null ? "*" : String.join(",", ids), text);
	}

	/** Stores the message and sends IMsg (senderUid must be a decimal int, Mailbox.java). */
	int imsg(List<Session> to, int senderUid, String senderName, String recipients, String text) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("id", String.valueOf(store.nextId("messages", "id")));
		m.put("senderUid", String.valueOf(senderUid));
		m.put("senderName", senderName);
		m.put("recipients", recipients);
		m.put("message", text);
		m.put("timestamp", Text.now());
		store.insert("messages", m);
		int n = 0;
		for (Session t : to) {
			String params = Text.el("id", m.get("id")) + Text.el("message", text) + Text.el("senderUid", senderUid)
					+ Text.el("senderName", senderName) + Text.el("timestamp", m.get("timestamp"));
			if (t.apecomm("IMsg", "I", 0, params, null, null)) n++;
		}
		return n;
	}

	/**
	 * A weighing for the car (CargoBookManager.createFromXML): worksite, foreman, scale and material
	 * come from the reference tables unless given; net weights default to the car's minimum cargo.
	 */
	Map<String, String> newCargobook(Map<String, String> car, Map<String, String> opt) {
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		Map<String, String> ws = store.find("tyonumerot", "tyonumero", opt.get("tyonumero"));
		if (ws == null) ws = store.select("tyonumerot", r -> year.equals(r.get("tuotantokausi"))).get(0);
		Map<String, String> scale = store.find("autovaakat", "autovaakanumero", opt.get("vaakanro"));
		if (scale == null) scale = store.all("autovaakat").get(0);
		String scaleNo = scale.get("autovaakanumero");
		Map<String, String> mat = store.find("vaakamateriaalit", "tunnus", opt.get("massatunnus"));
		if (mat == null) mat = store.select("vaakamateriaalit", r -> scaleNo.equals(r.get("autovaakanumero"))).get(0);
		long id = Math.max(100001, store.nextId("cargobooks", "vaakakirjat_pats_id"));
		Map<String, String> cb = new LinkedHashMap<>();
		cb.put("vaakakirjat_pats_id", opt.getOrDefault("id", String.valueOf(id)));
		cb.put("vaakakirjat_aika", Text.now());
		cb.put("vaakakirjat_koneasema_piirinumero", scale.get("autovaakapiiri"));
		cb.put("vaakakirjat_vaakanumero", scaleNo);
		cb.put("vaakakirjat_vaakausaikaleima", Text.now());
		cb.put("vaakakirjat_rekisterinumero", car.get("reg"));
		cb.put("vaakakirjat_taarapaino_nuppi", car.get("tareFrontWeight"));
		cb.put("vaakakirjat_nettopaino_nuppi", opt.getOrDefault("nettopainon", car.get("minimumCargoWeight")));
		cb.put("vaakakirjat_taarapaino_pera", opt.containsKey("nettopainop") ? car.get("tareRearWeight") : "0");
		cb.put("vaakakirjat_nettopaino_pera", opt.getOrDefault("nettopainop", "0"));
		cb.put("vaakakirjat_tilaavapiiri_piirinumero", ws.get("piirinumero"));
		cb.put("vaakakirjat_tuotantokaudet_kausinumero", ws.get("tuotantokausi"));
		cb.put("vaakakirjat_tyonumerot_tyonumero", ws.get("tyonumero"));
		cb.put("vaakakirjat_tyonjohtajat_tyonjohtajanumero", opt.getOrDefault("tyonjohtajanumero", ws.get("oletustyonjohtaja")));
		cb.put("vaakakirjat_massatunnus", mat.get("tunnus"));
		cb.put("vaakakirjat_massanimi", mat.get("nimi"));
		cb.put("vaakakirjat_vaakatilausnumero", opt.getOrDefault("vaakatilnro", "T" + id));
		cb.put("vaakakirjat_hinnastosektori", ws.get("hinnastosektori"));
		cb.put("vaakakirjat_kuormasuunta", opt.getOrDefault("kuormasuunta", "0"));
		cb.put("vaakakirjat_materiaaliryhmat_id", mat.get("materiaaliryhma"));
		cb.put("vaakakirjat_autotyyppi", opt.getOrDefault("autotyyppi", opt.containsKey("nettopainop") ? "2" : "0"));
		cb.put("vaakakirjat_ce_todistusnumero_dop", opt.getOrDefault("ce", ""));
		cb.put("tyo_osoite1", ws.get("osoite1"));
		cb.put("tyo_osoite2", ws.get("osoite2"));
		cb.put("tyo_postipaikka", ws.get("postitoimipaikka"));
		cb.put("state", "0");
		cb.put("origin", "pushed");
		cb.put("_yid", car.get("yid"));
		return store.insert("cargobooks", cb);
	}

	/** The Xml2Sql record of PATSDataUpdate, short element names as CargoBookManager reads them. */
	static String xml2sql(Map<String, String> cb) {
		String[][] names = { { "id", "pats_id" }, { "aika", "aika" }, { "autotyyppi", "autotyyppi" }, { "hinnastosektori", "hinnastosektori" },
				{ "koneasemapiiri", "koneasema_piirinumero" }, { "kuormasuunta", "kuormasuunta" }, { "massanimi", "massanimi" },
				{ "massatunnus", "massatunnus" }, { "materiaaliryhma", "materiaaliryhmat_id" }, { "nettopainon", "nettopaino_nuppi" },
				{ "nettopainop", "nettopaino_pera" }, { "rekisterinumero", "rekisterinumero" }, { "taarapainon", "taarapaino_nuppi" },
				{ "taarapainop", "taarapaino_pera" }, { "tilaavapiiri", "tilaavapiiri_piirinumero" },
				{ "tuotantokausi", "tuotantokaudet_kausinumero" }, { "tyonjohtajanumero", "tyonjohtajat_tyonjohtajanumero" },
				{ "tyonumero", "tyonumerot_tyonumero" }, { "vaakanro", "vaakanumero" }, { "vaakatilnro", "vaakatilausnumero" },
				{ "vaakausaikaleima", "vaakausaikaleima" } };
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Xml2Sql><vaakakirjat><vaakakirja>");
		for (String[] n : names) x.append(Text.el(n[0], cb.getOrDefault("vaakakirjat_" + n[1], "")));
		for (String k : new String[] { "tyo_osoite1", "tyo_osoite2", "tyo_postipaikka" }) x.append(Text.el(k, cb.getOrDefault(k, "")));
		return x.append("<tapahtumakoodi>I</tapahtumakoodi></vaakakirja></vaakakirjat></Xml2Sql>").toString();
	}
}
