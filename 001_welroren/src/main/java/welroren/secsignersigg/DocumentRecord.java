package welroren.secsignersigg;

/**
 * A stored document of the signature portal: a portfolio's document (WorkflDocument) or a
 * workflow template's document (WorkflDocTmplt). Lists of either are handed on, filtered and
 * carried from step to step under this common type.
 */
public interface DocumentRecord {

	/** The file name of the document. */
	String getFileName();

	/** The file name of the document's signature (the signed document or a detached signature), or null. */
	String getSignatureFileName();

	/** The id of the record. */
	Long getRecordId();
}
