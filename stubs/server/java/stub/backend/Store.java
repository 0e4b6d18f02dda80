// Stand-in for the app's back end (stubs/README.md); not part of the app.
package stub.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the app's back end: its state, a set of tables kept in one file (state.csv) in
 * the data dir. The file uses the block layout of the app's CSV (db/Csv2Sql.java); values are
 * percent-encoded for '%', ';' and line breaks. A data dir without state.csv gets a copy of the
 * seed (seed/state.csv with {YEAR} set to the current year, plus the price list files).
 * Columns whose name starts with '_' never leave the server.
 */
final class Store {
	/** The tables the app imports (DatabaseHandler.java), in the order they go into the CSV. */
	static final List<String> APP_TABLES = Arrays.asList("piirit", "autovaakat", "tuotantokaudet", "tyonjohtajat",
			"tyonjohtajan_piirit", "tyonumerot", "vaakamateriaalit", "materiaaliryhmat", "vehicleTypes",
			"rape_station_addresses", "rape_piiri_km_link", "kpn_omatAsiakkaat", "kpn_omatTuotteet", "kpn_tyonumerot",
			"kpn_ppaikat", "kpn_product_tprice", "kpn_pricelist", "kpn_prices_named", "kpn_prices_travel");

	private final File dir;
	private final File file;
	private final Map<String, Set<String>> columns = new LinkedHashMap<>();
	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

	Store(File dataDir, File seedDir) throws IOException {
		this.dir = dataDir;
		this.file = new File(dataDir, "state.csv");
		if (!file.exists()) {
			dataDir.mkdirs();
			String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
			for (File f : seedDir.listFiles()) {
				if (f.getName().equals("state.csv")) {
					String seed = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{YEAR}", year);
					Files.write(file.toPath(), seed.getBytes(StandardCharsets.UTF_8));
				} else if (f.isFile()) {
					Files.copy(f.toPath(), new File(dataDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		load();
	}

	File dir() {
		return dir;
	}

	private void load() throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			if (!lines.get(i).startsWith("BEG_CSV_TABLE:")) continue;
			String table = lines.get(i).substring(14);
			String[] cols = lines.get(++i).split(";", -1);
			Set<String> cs = cols(table);
			cs.addAll(Arrays.asList(cols));
			while (++i < lines.size() && !lines.get(i).startsWith("END_CSV_TABLE:")) {
				String[] vals = lines.get(i).split(";", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int c = 0; c < cols.length && c < vals.length; c++) row.put(cols[c], decode(vals[c]));
				rows(table).add(row);
			}
		}
	}

	private void save() {
		StringBuilder sb = new StringBuilder("# Stand-in for the app's back end: state (rewritten on every change)\n");
		for (String table : tables.keySet()) {
			Set<String> cols = cols(table);
			sb.append("BEG_CSV_TABLE:").append(table).append('\n').append(String.join(";", cols)).append('\n');
			for (Map<String, String> row : rows(table)) {
				List<String> vals = new ArrayList<>();
				for (String c : cols) vals.add(encode(row.getOrDefault(c, "")));
				sb.append(String.join(";", vals)).append('\n');
			}
			sb.append("END_CSV_TABLE:").append(table).append('\n');
		}
		try {
			File tmp = new File(dir, "state.csv.tmp");
			Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("saving " + file, e);
		}
	}

	private static String encode(String v) {
		return v.replace("%", "%25").replace(";", "%3B").replace("\n", "%0A").replace("\r", "%0D");
	}

	private static String decode(String v) {
		return v.replace("%0D", "\r").replace("%0A", "\n").replace("%3B", ";").replace("%25", "%");
	}

	private Set<String> cols(String table) {
		return columns.computeIfAbsent(table, t -> new LinkedHashSet<>());
	}

	private List<Map<String, String>> rows(String table) {
		cols(table);
		return tables.computeIfAbsent(table, t -> new ArrayList<>());
	}

	/** Copies of the rows that match. */
	synchronized List<Map<String, String>> select(String table, Predicate<Map<String, String>> where) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : rows(table)) if (where.test(row)) out.add(new LinkedHashMap<>(row));
		return out;
	}

	synchronized List<Map<String, String>> all(String table) {
		return select(table, r -> true);
	}

	/** A copy of the first row whose column equals the value, or null. */
	synchronized Map<String, String> find(String table, String column, String value) {
		for (Map<String, String> row : rows(table)) if (value != null && value.equals(row.get(column))) return new LinkedHashMap<>(row);
		return null;
	}

	/** Adds a row stamped with _mtime; a new column is added to the table. */
	synchronized Map<String, String> insert(String table, Map<String, String> row) {
		Map<String, String> r = new LinkedHashMap<>(row);
		r.put("_mtime", Text.now());
		cols(table).addAll(r.keySet());
		rows(table).add(r);
		save();
		return new LinkedHashMap<>(r);
	}

	/** Puts the changes into every matching row and stamps it; returns how many rows changed. */
	synchronized int update(String table, Predicate<Map<String, String>> where, Map<String, String> changes) {
		int n = 0;
		for (Map<String, String> row : rows(table)) {
			if (!where.test(row)) continue;
			row.putAll(changes);
			row.put("_mtime", Text.now());
			cols(table).addAll(row.keySet());
			n++;
		}
		if (n > 0) save();
		return n;
	}

	/** One more than the largest whole number in the column. */
	synchronized long nextId(String table, String column) {
		long max = 0;
		for (Map<String, String> row : rows(table)) max = Math.max(max, Text.num(row.getOrDefault(column, "0")));
		return max + 1;
	}

	/**
	 * The reference tables for the company in the app's CSV: all rows for a full update, else the
	 * rows changed in since's second or later (the app's stamp has second resolution; a repeat is
	 * replaced on its key), seed rows carry no _mtime and count as old. Values lose ';' and
	 * line breaks, because the app splits on them without quoting.
	 */
	synchronized String csv(String yid, boolean full, String since) {
		StringBuilder sb = new StringBuilder();
		for (String table : APP_TABLES) {
			List<String> cols = new ArrayList<>();
			for (String c : cols(table)) if (!c.startsWith("_")) cols.add(c);
			List<String> lines = new ArrayList<>();
			for (Map<String, String> row : rows(table)) {
				String ryid = row.getOrDefault("_yid", "");
				String mtime = row.getOrDefault("_mtime", "");
				if (!ryid.isEmpty() && !ryid.equals(yid)) continue;
				if (!full && (mtime.isEmpty() || mtime.compareTo(since) < 0)) continue;
				List<String> vals = new ArrayList<>();
				for (String c : cols) vals.add(row.getOrDefault(c, "").replaceAll("[;\\r\\n]", " "));
				lines.add(String.join(";", vals));
			}
			if (cols.isEmpty() || (!full && lines.isEmpty())) continue;
			sb.append("BEG_CSV_TABLE:").append(table).append('\n').append(String.join(";", cols)).append('\n');
			for (String l : lines) sb.append(l).append('\n');
			sb.append("END_CSV_TABLE:").append(table).append('\n');
		}
		return sb.toString();
	}
}
