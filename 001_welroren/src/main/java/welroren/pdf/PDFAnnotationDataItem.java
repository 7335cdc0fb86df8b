package welroren.pdf;

import java.io.Serializable;

/**
 * <p>The data of one visible annotation (signature appearance) to place in a PDF document that is
 * signed; a document signature carries them in its request. Its properties come with the classes
 * that build and render annotations.
 */
public class PDFAnnotationDataItem implements Serializable
{
	private static final long serialVersionUID = 1L;
}
