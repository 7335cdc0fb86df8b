package welroren.secsignersigg;

/**
 * The form of a document's signature: embedded into a PDF (PAdES), embedded into an XML document
 * (XAdES) or a CMS signature beside the document (CAdES detached).
 */
public enum SignatureFormat
{
	/**
	 * Reordering the constants changes their ordinal values.
	 */
	PADES,
	XADES,
	CADES_DETACHED
}
