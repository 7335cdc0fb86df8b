/*
 * Holds a text and writes it as a PDF literal string. encoded picks Latin-1 bytes when every
 * character fits, else UTF-16BE after the FE FF byte order mark, then escapes the bytes.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A text string, written as a literal string ((text)): Latin-1 where it fits, else UTF-16BE with
 * byte order mark.
 */
public class PdfString extends PdfText {

	private final String text;

	public PdfString(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write(encoded());
	}

	private byte[] encoded() {
		// A single character outside Latin-1 makes the whole string UTF-16.
		boolean latin1 = StandardCharsets.ISO_8859_1.newEncoder().canEncode(text);
		byte[] bytes;
		if (latin1) {
			bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		} else {
			byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
			bytes = new byte[utf16.length + 2];
			bytes[0] = (byte) 0xFE;
			bytes[1] = (byte) 0xFF;
			System.arraycopy(utf16, 0, bytes, 2, utf16.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('(');
		for (byte b : bytes) {
			// The check runs on encoded bytes, so a UTF-16 byte equal to '(' , ')' or '\' is
			// escaped too, keeping the parentheses balanced.
			if (b == '(' || b == ')' || b == '\\') {
				out.write('\\');
			}
			out.write(b);
		}
		out.write(')');
		return out.toByteArray();
	}

	@Override
	public PdfString copy() {
		PdfString copy = new PdfString(text);
		// The copy keeps the reference offset and count of the original.
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public String toString() {
		// Decoding as ISO-8859-1 shows each written byte as exactly one char.
		return new String(encoded(), StandardCharsets.ISO_8859_1);
	}
}
