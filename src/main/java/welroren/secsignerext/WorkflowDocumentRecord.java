package welroren.secsignerext;

import welroren.secsignersigg.DocumentRecord;

/**
 * A portfolio's document as the signature helpers read it: its ID and name, and the workflow
 * context of its portfolio (which gives the annotation styles of its signatures).
 */
public interface WorkflowDocumentRecord extends DocumentRecord
{
	/**
	 * The ID of the document itself. The portfolio comes in only through getContextId.
	 */
	Long getId();

	String getName();

	/**
	 * The ID of the workflow context of the document's portfolio.
	 */
	Long getContextId();
}
