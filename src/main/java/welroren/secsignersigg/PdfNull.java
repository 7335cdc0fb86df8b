/*
 * Represents the PDF null keyword through one shared instance.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The null object.
 */
public final class PdfNull extends PdfObject {

	public static final PdfNull INSTANCE = new PdfNull();

	private PdfNull() {
	}

	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write("null".getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The keyword has no closing delimiter, so a following token needs a space.
	 */
	@Override
	public boolean needsSeparator() {
		return true;
	}

	@Override
	public PdfNull copy() {
		// Hands back the shared instance, since there is no value to duplicate.
		return INSTANCE;
	}

	@Override
	public String toString() {
		return "null";
	}
}
