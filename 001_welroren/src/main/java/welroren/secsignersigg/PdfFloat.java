package welroren.secsignersigg;

import java.math.BigDecimal;

/**
 * A real number, written without exponent.
 */
public class PdfFloat extends PdfNumber {

	private final double value;

	public PdfFloat(double value) {
		this.value = value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public PdfFloat copy() {
		PdfFloat copy = new PdfFloat(value);
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public String toString() {
		String text = new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
		return text.equals("-0") ? "0" : text;
	}
}
