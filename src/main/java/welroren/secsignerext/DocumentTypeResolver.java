package welroren.secsignerext;

/**
 * The kinds of a portfolio's documents (WorkflDocument.documentType: 1 a document, 2 a form), with
 * the text id of the message telling that one was revoked (its name, the date and who revoked it).
 */
public enum DocumentTypeResolver {
	DOCUMENT(1, "80002431"),
	FORM(2, "80002432");

	private final int type;
	private final String messageKey;

	DocumentTypeResolver(int type, String messageKey) {
		this.type = type;
		this.messageKey = messageKey;
	}

	/**
	 * The kind of the document type; a document's for a type without one of its own.
	 */
	public static DocumentTypeResolver resolve(Integer documentType) {
		// Null and every value other than FORM's type 2 resolve to DOCUMENT; the null check runs
		// before the Integer is unboxed.
		return documentType != null && documentType == FORM.type ? FORM : DOCUMENT;
	}

	public String getMessageKey() {
		return messageKey;
	}
}
