/*
 * Holds a whole number as a long, written in decimal; copy keeps the value and the reference
 * offset and count.
 */
package welroren.secsignersigg;

/**
 * An integer number.
 */
public class PdfInteger extends PdfNumber {

	public PdfInteger(long value) {
		super(value);
	}

	public long longValue() {
		return value.longValue();
	}

	@Override
	public PdfInteger copy() {
		PdfInteger copy = new PdfInteger(longValue());
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public String toString() {
		return Long.toString(longValue());
	}
}
