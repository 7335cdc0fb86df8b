package welroren.secsignerext;

/**
 * Offsets given for an automatic signature position instead of those of its annotation (in PDF
 * points); a missing one keeps the annotation's.
 */
public class SignaturePositionOverride {

	/**
	 * Boxed so that null can keep the annotation's offset.
	 */
	private final Double x;
	private final Double y;

	public SignaturePositionOverride(Double x, Double y) {
		this.x = x;
		this.y = y;
	}

	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}
}
