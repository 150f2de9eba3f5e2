package com.welvavex.stubs.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

/**
 * Stands in for the web service's binary objects: one framed object (the project's own
 * ObjectOutputStream/ObjectInputStream framing) as a type, its field values (null when absent)
 * and the objects that follow it in the stream (a track's positions, a POI's media, ...).
 */
final class Obj {

	/** Field kinds per type, in the order the app writes them: i int, S UTF, b byte, z boolean, d double. */
	static final Map<Integer, String> SCHEMAS = new HashMap<Integer, String>();
	static {
		SCHEMAS.put(1, "iiiSSiiiiiiiiiSiSiiiSi"); // trip
		SCHEMAS.put(2, "SSiiiiiiSiiiz"); // track: server id 5, local id 6
		SCHEMAS.put(3, "biiiiiSSi"); // position
		SCHEMAS.put(4, "iiiiiiSSziSS"); // POI: server id 0, local id 9
		SCHEMAS.put(5, "iSSSSiSiS"); // media
		SCHEMAS.put(9, "SSSS"); // trip source
		SCHEMAS.put(20, "SSii"); // route: server id 2, local id 3
		SCHEMAS.put(21, "iiiiiSSi"); // route point: server id 0, local id 7
		SCHEMAS.put(23, "dddi"); // precision location
		SCHEMAS.put(27, "iSSSiiS"); // custom map: server id 0, local id 5
	}

	/** Index of the server id field of each child type that carries one. */
	static int idField(int type) {
		return type == 2 ? 5 : type == 20 ? 2 : 0;
	}

	final int type;
	Object[] f;
	final List<Obj> children = new ArrayList<Obj>();

	Obj(int type, Object... values) {
		this.type = type;
		this.f = values;
	}

	Object get(int i) {
		return i < f.length ? f[i] : null;
	}

	int getInt(int i, int dflt) {
		Object v = get(i);
		return v instanceof Integer ? (Integer) v : dflt;
	}

	String getString(int i) {
		Object v = get(i);
		return v instanceof String ? (String) v : null;
	}

	void set(int i, Object v) {
		if (i >= f.length) {
			Object[] g = new Object[i + 1];
			System.arraycopy(f, 0, g, 0, f.length);
			f = g;
		}
		f[i] = v;
	}

	/** Copies every present field of other onto this object. */
	void merge(Obj other) {
		for (int i = 0; i < other.f.length; i++) {
			if (other.f[i] != null) {
				set(i, other.f[i]);
			}
		}
	}

	/** A copy of the fields, without children. */
	Obj copy() {
		return new Obj(type, f.clone());
	}

	/** Reads one object (type byte included) by its schema. */
	static Obj read(ObjectInputStream in) throws IOException {
		int type = in.readByte();
		String schema = SCHEMAS.get(type);
		in.startReadingObject();
		Object[] values = new Object[schema.length()];
		for (int i = 0; i < values.length; i++) {
			if (in.nextFieldPresent()) {
				switch (schema.charAt(i)) {
				case 'i': values[i] = in.readInt(); break;
				case 'S': values[i] = in.readUTF(); break;
				case 'b': values[i] = in.readByte(); break;
				case 'z': values[i] = in.readBoolean(); break;
				default: values[i] = in.readDouble(); break;
				}
			}
		}
		in.doneReadingObject();
		return new Obj(type, values);
	}

	/**
	 * Reads an uploaded trip: the trip object, then its children, each attached where the app
	 * writes it (positions to the last track, media to the last POI, points to the last route,
	 * a precision location to the object before it, the trip source last). Unknown types are skipped.
	 */
	static Obj readTrip(byte[] data) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new PositionalInputStream(data));
		Obj trip = null;
		Obj last = null;
		Obj[] lastOfType = new Obj[28];
		while (in.peek() != -1) {
			int t = in.peek();
			if (!SCHEMAS.containsKey(t)) {
				in.skipObject();
				continue;
			}
			Obj o = read(in);
			if (t == 1) {
				trip = o;
			} else if (trip == null) {
				throw new IOException("Objects before the trip");
			} else if (t == 3 || t == 5 || t == 21 || t == 23) {
				Obj parent = t == 3 ? lastOfType[2] : t == 5 ? lastOfType[4] : t == 21 ? lastOfType[20] : last;
				if (parent == null) {
					throw new IOException("Object of type " + t + " without its parent");
				}
				parent.children.add(o);
			} else {
				trip.children.add(o);
			}
			lastOfType[t] = o;
			last = o;
		}
		if (trip == null) {
			throw new IOException("No trip");
		}
		return trip;
	}

	/** Writes this object and, when deep, its children after it. */
	void write(ObjectOutputStream out, boolean deep) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		int count = f.length;
		while (count > 0 && f[count - 1] == null) {
			count--;
		}
		out.startObject((byte) type);
		for (int i = 0; i < count; i++) {
			Object v = f[i];
			out.addField(v != null);
			if (v instanceof Integer) {
				dos.writeInt((Integer) v);
			} else if (v instanceof String) {
				dos.writeUTF((String) v);
			} else if (v instanceof Byte) {
				dos.writeByte((Byte) v);
			} else if (v instanceof Boolean) {
				dos.writeBoolean((Boolean) v);
			} else if (v instanceof Double) {
				dos.writeDouble((Double) v);
			}
		}
		dos.flush();
		out.endObject();
		if (deep) {
			for (Obj c : children) {
				c.write(out, true);
			}
		}
	}
}
