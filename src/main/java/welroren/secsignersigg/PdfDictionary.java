/*
 * Models a PDF dictionary as a map from key strings to objects, kept in insertion order so it is
 * written back in that order. Copying and reference offsetting both walk the values, passing one
 * offset and count down into nested objects but not into references.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A dictionary (&lt;&lt; /Key value ... &gt;&gt;), its entries in the order read or put.
 */
public class PdfDictionary extends PdfObject {

	private final Map<String, PdfObject> entries = new LinkedHashMap<>();

	public PdfObject get(String key) {
		return entries.get(key);
	}

	public boolean has(String key) {
		return entries.containsKey(key);
	}

	public Set<String> getKeys() {
		return entries.keySet();
	}

	public void put(String key, PdfObject value) {
		entries.put(key, value);
	}

	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write("<<".getBytes(StandardCharsets.US_ASCII));
		for (Map.Entry<String, PdfObject> entry : entries.entrySet()) {
			new PdfName(entry.getKey()).writeTo(out, context);
			out.write(PdfConstants.SPACE);
			entry.getValue().writeTo(out, context);
			// Numbers, null and other values without a closing delimiter get a trailing space, as
			// in /Count 3 /Kids, so the next token stays apart.
			if (entry.getValue().needsSeparator()) {
				out.write(PdfConstants.SPACE);
			}
		}
		out.write(">>".getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public PdfDictionary copy() {
		PdfDictionary copy = new PdfDictionary();
		entries.forEach((k, v) -> copy.put(k, v.copy()));
		// Gives the copy this dictionary's offset and count, which the override below also hands
		// to each copied value that is not a reference.
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public void offsetRefs(int add, int count) {
		super.offsetRefs(add, count);
		for (PdfObject value : entries.values()) {
			if (!(value instanceof PdfReference)) {
				value.offsetRefs(add, count);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Compares entries only; their order and the reference offset and count play no part.
		return obj instanceof PdfDictionary && ((PdfDictionary) obj).entries.equals(entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<<");
		entries.forEach((k, v) -> sb.append(new PdfName(k)).append(' ').append(v).append(' '));
		return sb.append(">>").toString();
	}
}
