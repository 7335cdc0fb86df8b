package welroren.secsignersigg;

/**
 * A stored document of the signature portal: a portfolio's document (WorkflDocument) or a
 * workflow template's document (WorkflDocTmplt). Lists of either are handed on, filtered and
 * carried from step to step under this common type.
 */
public interface DocumentRecord {

	/**
	 * The id of the stored document.
	 */
	default Long getDocumentId() {
		return ((BaseConfig) this).getId();
	}
}
