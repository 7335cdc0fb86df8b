package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A number: an integer or a real.
 */
public abstract class PdfNumber extends PdfObject {

	/** A Long for an integer, a Double for a real */
	protected final Number value;

	protected PdfNumber(Number value) {
		this.value = value;
	}

	public int intValue() {
		return value.intValue();
	}

	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public void writeTo(OutputStream out, PdfWriterState context) throws IOException {
		out.write(toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public boolean needsSeparator() {
		// A number has no closing delimiter, so the next token needs a space.
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// Integers and reals compare by double value, so 2 equals 2.0.
		return obj instanceof PdfNumber && ((PdfNumber) obj).doubleValue() == doubleValue();
	}

	@Override
	public int hashCode() {
		return Double.hashCode(doubleValue());
	}
}
