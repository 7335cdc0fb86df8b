package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocument;

/**
 * <p>What a portfolio's document is: a filled web form (it belongs to a form instance), a sealed
 * document (its category), whether it has content.
 */
public final class DocumentChecks
{
	/** The category of documents sealed by the portal. */
	public static final int CATEGORY_SEALED = 2;

	private DocumentChecks()
	{
	}

	public static boolean isWebForm(WorkflDocument document)
	{
		return document != null && document.getFormId() != null;
	}

	public static boolean isSealedDocument(WorkflDocument document)
	{
		return document != null && document.getDocCategory() != null && document.getDocCategory().intValue() == CATEGORY_SEALED;
	}

	/**
	 * Whether the document has content: in the row or in a file of the storage.
	 */
	public static boolean hasContent(WorkflDocument document)
	{
		return document != null && (document.getContent() != null && document.getContent().length > 0
				|| document.getStoragePath() != null && !document.getStoragePath().isEmpty());
	}
}
