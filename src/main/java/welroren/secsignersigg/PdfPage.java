package welroren.secsignersigg;

/**
 * A page of a PDF document: its index (from 0) and its visible size in PDF points (a rotated page
 * reports the size as shown).
 */
public class PdfPage extends PdfAnnotationElement {

	private final int index;
	/** The document the page belongs to, where it was read from one. */
	private PdfDocument document;

	public PdfPage(int index, float width, float height) {
		super(width, height);
		this.index = index;
	}

	PdfPage(PdfDocument document, int index, float width, float height) {
		this(index, width, height);
		// Only this package constructor sets the document; the public one leaves it null.
		this.document = document;
	}

	/**
	 * The document the page belongs to, or null for a page of no document.
	 */
	public PdfDocument getDocument() {
		return document;
	}

	public int getIndex() {
		return index;
	}
}
