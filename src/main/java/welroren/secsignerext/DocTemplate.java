package welroren.secsignerext;

import java.util.Date;
import java.util.Map;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * A template document of a workflow as the document services see it: its content, form, type
 * and the access of the portfolio steps to it.
 */
public interface DocTemplate {

	Long getWorkflDocPatternId();

	void setWorkflDocPatternId(Long workflDocPatternId);

	String getNote();

	Integer getWorkflDocTypeId();

	void setWorkflDocTypeId(Integer workflDocTypeId);

	String getDescription();

	byte[] getDocument();

	byte[] getStoredDocument();

	String getDocumentFileName();

	String getDocStoredFileName();

	Long getFormId();

	Long getFormInstanceId();

	Date getDateCreated();

	void setDateCreated(Date dateCreated);

	Long getEntityId();

	Long getParentId();

	String getDescriptionText();

	byte[] getDocumentData();

	String getDocumentHash();

	String getDocumentType();

	Long getWorkflowStepId();

	/**
	 * The access for one portfolio transaction ID; getPfDocAccessMap returns all of them keyed by
	 * a Long ID.
	 */
	WorkflPfDocAccess getPfDocAccess(Long wflPfTransactionId);

	Map<Long, WorkflPfDocAccess> getPfDocAccessMap();

	/**
	 * Boxed Boolean, so a null result is possible; unboxing it in a condition throws
	 * NullPointerException.
	 */
	Boolean isSignInWorkflow();

	/**
	 * Also boxed and so possibly null, unlike isTemplate, which returns a primitive.
	 */
	Boolean isDeleted();

	boolean isTemplate();

	DocTemplate asDocTemplate();

	void copyFrom(DocTemplate docTemplate);

	Long getOwnerId();
}
