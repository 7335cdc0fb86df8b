/*
 * Holds a PDF name as a string and writes it with a leading slash, escaping bytes that may not
 * stand in a name; equality and hashing use the string only.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A name (/Type); characters outside the regular ones are written as #xx.
 */
public class PdfName extends PdfObject {

	private final String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write(toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public PdfName copy() {
		PdfName copy = new PdfName(name);
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfName && ((PdfName) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("/");
		// Works on UTF-8 bytes: only 0x21 to 0x7E outside the listed delimiters and # stay as they
		// are, so a space becomes #20 and é becomes #C3#A9.
		for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c > 0x20 && c < 0x7F && "()<>[]{}/%#".indexOf(c) < 0) {
				sb.append((char) c);
			} else {
				sb.append(String.format("#%02X", c));
			}
		}
		return sb.toString();
	}
}
