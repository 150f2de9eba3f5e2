package com.welvavex.stubs.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the web service's JSON reading and writing: objects as LinkedHashMap, arrays as
 * List, numbers as BigDecimal (so they are written back as they came), true/false, null.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.space();
		if (p.i != p.s.length()) {
			throw new IllegalArgumentException("Trailing text at " + p.i);
		}
		return v;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private Object value() {
		space();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			space();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			do {
				space();
				String key = string();
				space();
				expect(':');
				m.put(key, value());
				space();
			} while (s.charAt(i++) == ',');
			check(s.charAt(i - 1) == '}');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			space();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
				space();
			} while (s.charAt(i++) == ',');
			check(s.charAt(i - 1) == ']');
			return l;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] {"true", "false", "null"}) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		// Any run of the characters +-0123456789.eE is handed to BigDecimal, so forms such as +1,
		// 01 or 1. are read as numbers here, which the JSON standard does not allow; a run
		// BigDecimal rejects throws NumberFormatException.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		return new BigDecimal(s.substring(start, i));
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		char c;
		while ((c = s.charAt(i++)) != '"') {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				// Any other escaped character, such as \x, is kept as itself, whereas JSON allows
				// only the escapes listed here plus \", \\ and \/.
				default: b.append(c);
				}
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private void expect(char c) {
		check(s.charAt(i++) == c);
	}

	private void check(boolean ok) {
		if (!ok) {
			throw new IllegalArgumentException("Malformed JSON at " + i);
		}
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map) {
			b.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				write(e.getKey(), b);
				b.append(':');
				write(e.getValue(), b);
				if (it.hasNext()) {
					b.append(',');
				}
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			for (int k = 0; k < ((List<?>) v).size(); k++) {
				if (k > 0) {
					b.append(',');
				}
				write(((List<?>) v).get(k), b);
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		} else {
			b.append(v);
		}
	}

	/** An object from alternating keys and values. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) {
			if (kv[k + 1] != null) {
				m.put((String) kv[k], kv[k + 1]);
			}
		}
		return m;
	}
}
