package welroren.secsignersigg;

/**
 * A page of a PDF document: its index (from 0) and its visible size in PDF points (a rotated page
 * reports the size as shown).
 */
public class PdfPage extends PdfAnnotationElement {

	private final int index;

	public PdfPage(int index, float width, float height) {
		super(width, height);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
