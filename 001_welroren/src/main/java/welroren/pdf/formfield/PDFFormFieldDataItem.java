package welroren.pdf.formfield;

import java.io.Serializable;

/**
 * <p>The value of one form field to fill in a PDF document that is signed; a document signature
 * carries them in its request. Its properties come with the classes that fill form fields.
 */
public class PDFFormFieldDataItem implements Serializable
{
	private static final long serialVersionUID = 1L;
}
