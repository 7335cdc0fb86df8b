/*
 * Holds a real number as a double and writes it in plain decimal form.
 */
package welroren.secsignersigg;

import java.math.BigDecimal;

/**
 * A real number, written without exponent.
 */
public class PdfFloat extends PdfNumber {

	public PdfFloat(double value) {
		super(value);
	}

	@Override
	public PdfFloat copy() {
		PdfFloat copy = new PdfFloat(doubleValue());
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public String toString() {
		// Removes any exponent and trailing zeros: Double.toString gives 1.0E-5, which becomes
		// 0.00001, and 3.0 becomes 3.
		String text = new BigDecimal(Double.toString(doubleValue())).stripTrailingZeros().toPlainString();
		return text.equals("-0") ? "0" : text;
	}
}
