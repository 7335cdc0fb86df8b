package welroren.secsignersigg;

/**
 * A signature form field of a PDF document; an empty one can take a signature.
 */
public class SigFormField extends PdfFormField {

	public SigFormField(String name, int page, FieldRectangle rect, boolean signed) {
		// "Sig" is the PDF field type of signature fields. A null value marks an empty field that
		// can still take a signature.
		super(name, "Sig", page, rect, signed ? "signed" : null);
	}
}
