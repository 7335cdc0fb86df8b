package welroren.secsignersigg;

/**
 * An integer number.
 */
public class PdfInteger extends PdfNumber {

	private final long value;

	public PdfInteger(long value) {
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

	public long longValue() {
		return value;
	}

	@Override
	public PdfInteger copy() {
		PdfInteger copy = new PdfInteger(value);
		copy.offsetRefs(refOffset, refCount);
		return copy;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
