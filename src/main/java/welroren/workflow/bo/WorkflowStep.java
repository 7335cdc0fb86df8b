/*
 * Holds one step of a workflow template: the workflow and requirement it belongs to, its
 * stepOrder, three free-text notes, whether the note may be edited, and an initial state code. The
 * attribute list also names description and the created and changed dates and users, which have no
 * fields here. Validation runs the superclass checks and then checks the three notes against the
 * same limit of 4000. isTemplateStep answers true for instances of this class.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A step of a workflow template: its action requirement, order and notes for the signers.
 */
public class WorkflowStep extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"workflowId",
			"requirementId",
			"stepOrder",
			"description",
			"note",
			"welcomeNote",
			"uploadNote",
			"noteEditable",
			"initialState",
			"dateCreated",
			"createdBy",
			"dateChanged",
			"modifiedBy"
	};

	private Long workflowId;
	private Long requirementId;
	private Long stepOrder;
	private String note;
	private String welcomeNote;
	private String uploadNote;
	private Boolean noteEditable;
	private Integer initialState;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// Runs first, so a superclass failure stops validation before any note is checked.
		super.validate();
		// The three checks run in order note, welcomeNote, uploadNote; if one throws, the ones
		// after it are not reached.
		checkMaxLength("note", note, 4000);
		checkMaxLength("welcomeNote", welcomeNote, 4000);
		checkMaxLength("uploadNote", uploadNote, 4000);
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getRequirementId() {
		return requirementId;
	}

	public void setRequirementId(Long requirementId) {
		this.requirementId = requirementId;
	}

	public Long getStepOrder() {
		return stepOrder;
	}

	public void setStepOrder(Long stepOrder) {
		this.stepOrder = stepOrder;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getWelcomeNote() {
		return welcomeNote;
	}

	public void setWelcomeNote(String welcomeNote) {
		this.welcomeNote = welcomeNote;
	}

	public String getUploadNote() {
		return uploadNote;
	}

	public void setUploadNote(String uploadNote) {
		this.uploadNote = uploadNote;
	}

	public Boolean getNoteEditable() {
		return noteEditable;
	}

	public void setNoteEditable(Boolean noteEditable) {
		this.noteEditable = noteEditable;
	}

	public Integer getInitialState() {
		return initialState;
	}

	public void setInitialState(Integer initialState) {
		this.initialState = initialState;
	}

	/**
	 * A template step; portfolio steps override this.
	 */
	public boolean isTemplateStep() {
		return true;
	}
}
