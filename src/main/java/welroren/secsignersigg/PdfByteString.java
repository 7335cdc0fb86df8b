package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * A string of bytes, written in hex (&lt;0A1B&gt;); as text its bytes are read as UTF-16 (with
 * byte order mark) or else Latin-1.
 */
public class PdfByteString extends PdfText {

	private final byte[] bytes;

	public PdfByteString(byte[] bytes) {
		// The bytes are cloned here and in getBytes, so later changes to either array do not reach
		// the stored bytes. A null array throws.
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public String getText() {
		// FE FF is the UTF-16BE byte order mark and is dropped from the text. Anything else, FF FE
		// included, is read as Latin-1.
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		}
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write(toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public PdfByteString copy() {
		PdfByteString copy = new PdfByteString(bytes);
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public String toString() {
		return "<" + HexFormat.of().withUpperCase().formatHex(bytes) + ">";
	}
}
