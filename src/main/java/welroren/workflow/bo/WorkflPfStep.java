/*
 * Extends WorkflowStep with the state a step takes on inside one running portfolio: the portfolio
 * and template step it came from, status flags, who completed it and a signer note. Steps can be
 * chained through transient next and previous references and can carry a transient list of
 * WflPfStepSigner; these are not in the attribute list, and setting one link does not set the
 * reverse link. isTemplateStep returns false, which sets these steps apart from template steps.
 */
package welroren.workflow.bo;

import java.util.List;

/**
 * A step of a portfolio, copied from its template step; holds its progress.
 */
public class WorkflPfStep extends WorkflowStep {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * workflowId, requirementId, stepOrder, description, the notes, noteEditable and the date and
	 * author names have no field in this class; the transient links and signers are not listed.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"workflowStepId",
			"workflowId",
			"requirementId",
			"stepOrder",
			"description",
			"note",
			"welcomeNote",
			"uploadNote",
			"noteEditable",
			"signerNote",
			"profileId",
			"state",
			"finished",
			"skipped",
			"active",
			"deleted",
			"completedById",
			"sigPosBySigner",
			"dateCreated",
			"createdBy",
			"dateChanged",
			"modifiedBy"
	};

	private Long portfolioId;
	private Long workflowStepId;
	private String signerNote;
	private Long profileId;
	private Integer state;
	private Boolean finished;
	private Boolean skipped;
	private Boolean active;
	private Boolean deleted;
	private Long completedById;
	private Boolean sigPosBySigner;
	/**
	 * Transient: Java serialization skips these three, so a restored step has null links and
	 * signers until they are set again.
	 */
	private transient WorkflPfStep next;
	private transient WorkflPfStep previous;
	private transient List<WflPfStepSigner> signers;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public String getSignerNote() {
		return signerNote;
	}

	public void setSignerNote(String signerNote) {
		this.signerNote = signerNote;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Boolean getFinished() {
		return finished;
	}

	public void setFinished(Boolean finished) {
		this.finished = finished;
	}

	public Boolean getSkipped() {
		return skipped;
	}

	public void setSkipped(Boolean skipped) {
		this.skipped = skipped;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Long getCompletedById() {
		return completedById;
	}

	public void setCompletedById(Long completedById) {
		this.completedById = completedById;
	}

	/**
	 * Whether the step's signers place their signatures themselves; not when unset.
	 */
	public boolean isSigPosBySigner() {
		return Boolean.TRUE.equals(sigPosBySigner);
	}

	public void setSigPosBySigner(Boolean sigPosBySigner) {
		this.sigPosBySigner = sigPosBySigner;
	}

	public WorkflPfStep getNext() {
		return next;
	}

	/**
	 * Sets only this side; the caller must also call setPrevious on the other step, or walking the
	 * chain backwards misses this one.
	 */
	public void setNext(WorkflPfStep next) {
		this.next = next;
	}

	public WorkflPfStep getPrevious() {
		return previous;
	}

	public void setPrevious(WorkflPfStep previous) {
		this.previous = previous;
	}

	public List<WflPfStepSigner> getSigners() {
		return signers;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes to that list show through
	 * getSigners.
	 */
	public void setSigners(List<WflPfStepSigner> signers) {
		this.signers = signers;
	}

	@Override
	public boolean isTemplateStep() {
		return false;
	}
}
