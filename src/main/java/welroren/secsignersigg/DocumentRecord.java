package welroren.secsignersigg;

import java.util.Map;

/**
 * A stored document of the signature portal: a portfolio's document (WorkflDocument) or a
 * workflow template's document (WorkflDocTmplt). Lists of either are handed on, filtered and
 * carried from step to step under this common type.
 */
public interface DocumentRecord {

	Long getId();

	String getName();

	/** The document's file name. */
	String getFileName();

	/** The content the row holds; null if it is in a file. */
	byte[] getBytes();

	/** The path of the file that holds the content; null if the row holds it. */
	String getStoredData();

	/** The detached signature the document came with; null for none. */
	byte[] getSignature();

	/**
	 * The id of the stored document.
	 */
	default Long getDocumentId() {
		// Every implementing class must also be a BaseConfig, or this cast throws
		// ClassCastException.
		return ((BaseConfig) this).getId();
	}

	/**
	 * The portfolio the document belongs to; null for a template's document.
	 */
	Long getWorkflPortfolioId();

	/**
	 * The document's values for the REST side (see {@link BaseDao#toDetailMap}), without its
	 * content and other binary data.
	 */
	static Map<String, Object> toMap(DocumentRecord document) {
		// The same cast applies here: a record that is no BaseConfig fails.
		Map<String, Object> map = BaseDao.toDetailMap((BaseConfig) document);
		// Removing through the values view drops every byte[] entry from the map itself, so
		// content and signature bytes never reach the REST side.
		map.values().removeIf(value -> value instanceof byte[]);
		return map;
	}

	/** The file name of the document's signature (the signed document or a detached signature), or null. */
	String getSignatureFileName();
}
