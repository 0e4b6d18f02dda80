// Stand-in for the app's back end (stubs/README.md); not part of the app.
package stub.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's back end: text helpers (lenient XML reading, XML/JSON writing, Base64,
 * gzip). The app builds its XML by plain concatenation, so user text may hold a raw '&' or '<';
 * leaf elements are therefore read with a pattern instead of a strict parser.
 */
final class Text {
	private Text() {}

	static final Pattern LEAF = Pattern.compile(
			"<([A-Za-z_][\\w.:-]*)(?:\\s[^<>]*?)?>(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))</\\1\\s*>", Pattern.DOTALL);
	static final Pattern ROOT = Pattern.compile("<([A-Za-z_][\\w.:-]*)");
	static final Pattern FILE = Pattern.compile("<\\s*file\\s+compressed=\"([^\"]*)\"\\s*>(.*?)<\\s*/\\s*file\\s*>", Pattern.DOTALL);

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Name of the root element, after any prolog and comments. */
	static String root(String xml) {
		String s = xml.replaceAll("(?s)<\\?.*?\\?>|<!--.*?-->", "");
		Matcher m = ROOT.matcher(s);
		return m.find() ? m.group(1) : "";
	}

	/** Every element holding only text, in document order; the first of a repeated name wins. */
	static Map<String, String> leaves(String xml) {
		Map<String, String> map = new LinkedHashMap<>();
		Matcher m = LEAF.matcher(xml);
		while (m.find()) {
			String v = m.group(2) != null ? m.group(2) : unescape(m.group(3));
			map.putIfAbsent(m.group(1), v.trim());
		}
		return map;
	}

	/** The leaves of each &lt;tag&gt;…&lt;/tag&gt; block. */
	static List<Map<String, String>> blocks(String xml, String tag) {
		List<Map<String, String>> list = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + "\\s*>", Pattern.DOTALL).matcher(xml);
		while (m.find()) list.add(leaves(m.group(1)));
		return list;
	}

	/** The attached &lt;file&gt; of an APECOMM message (also the app's "&lt; file" form): {compressed, data}. */
	static String[] file(String xml) {
		Matcher m = FILE.matcher(xml);
		return m.find() ? new String[] { m.group(1), m.group(2).trim() } : null;
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static String b64(String s) {
		return b64(s.getBytes(StandardCharsets.UTF_8));
	}

	static String unb64(String s) {
		return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}

	static byte[] gzip(byte[] b) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(b); }
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] gunzip(byte[] b) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
			return in.readAllBytes();
		}
	}

	static String sha256(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whole number of a decimal text ("12500.000000" gives 12500); anything else gives 0. */
	static long num(String s) {
		try {
			return Math.round(Double.parseDouble(s.trim()));
		} catch (Exception e) {
			return 0;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String fmt(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	/** The keys of a flat JSON object; nested values are kept as their raw text. */
	static Map<String, String> json(String s) {
		Map<String, String> map = new LinkedHashMap<>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\]]+)").matcher(s == null ? "" : s);
		while (m.find()) {
			String v = m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : m.group(2).trim();
			map.put(m.group(1), v.equals("null") ? "" : v);
		}
		return map;
	}

	static String jsonString(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** A JSON array of objects; Number and null values are written bare, the rest as strings. */
	static String jsonArray(List<? extends Map<String, ?>> rows) {
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, ?> row : rows) {
			if (sb.length() > 1) sb.append(',');
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, ?> e : row.entrySet()) {
				if (!first) sb.append(',');
				first = false;
				Object v = e.getValue();
				sb.append(jsonString(e.getKey())).append(':');
				sb.append(v == null || v instanceof Number || v instanceof Boolean ? String.valueOf(v) : jsonString(String.valueOf(v)));
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}
}
