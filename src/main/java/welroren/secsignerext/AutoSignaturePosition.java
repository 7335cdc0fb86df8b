/*
 * A signature position found in a PDF, built from its page, its coordinates and its alignments.
 * The data of the configured position it matched is copied in afterwards through the setters. The
 * id is drawn at construction and cannot be changed, while autoSigPosId refers to the configured
 * position that this placement was found for.
 */
package welroren.secsignerext;

import java.security.SecureRandom;

import welroren.secsignersigg.HorizontalAlignment;
import welroren.secsignersigg.VerticalAlignment;

/**
 * An automatic signature position found in a PDF document: where the signature goes, with the
 * data of the configured position it was found for (its search phrase, teaser text, action type,
 * signer and step). Each found position gets an ID of its own.
 */
public class AutoSignaturePosition extends PlacementResult {

	/**
	 * One SecureRandom is shared by all instances, so drawing an id does not create a new
	 * generator each time.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Masking with Long.MAX_VALUE clears the sign bit, so the id lies between 0 and 2^63 − 1. For
	 * example, a draw of −1 becomes Long.MAX_VALUE.
	 */
	private final Long id = RANDOM.nextLong() & Long.MAX_VALUE;
	/**
	 * This and the other descriptive fields stay null until their setter is called.
	 */
	private String searchPhrase;
	private Long autoSigPosId;
	private String teaserText;
	private Boolean autoSeal;
	private Long actionTypeId;
	private String signerName;
	private Long workflowStepId;
	private String signerFirstName;
	private String signerLastName;
	private Boolean autoCompletion;

	/**
	 * Only the placement goes to PlacementResult. The fields of the matched configuration are left
	 * for the caller to set.
	 */
	public AutoSignaturePosition(int page, float left, float top, HorizontalAlignment horizontalAlignment,
			VerticalAlignment verticalAlignment) {
		super(page, left, top, horizontalAlignment, verticalAlignment);
	}

	public Long getId() {
		return id;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}

	public void setSearchPhrase(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public Long getAutoSigPosId() {
		return autoSigPosId;
	}

	public void setAutoSigPosId(Long autoSigPosId) {
		this.autoSigPosId = autoSigPosId;
	}

	public String getTeaserText() {
		return teaserText;
	}

	public void setTeaserText(String teaserText) {
		this.teaserText = teaserText;
	}

	public Boolean getAutoSeal() {
		return autoSeal;
	}

	public void setAutoSeal(Boolean autoSeal) {
		this.autoSeal = autoSeal;
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public String getSignerFirstName() {
		return signerFirstName;
	}

	public void setSignerFirstName(String signerFirstName) {
		this.signerFirstName = signerFirstName;
	}

	public String getSignerLastName() {
		return signerLastName;
	}

	public void setSignerLastName(String signerLastName) {
		this.signerLastName = signerLastName;
	}

	public Boolean getAutoCompletion() {
		return autoCompletion;
	}

	public void setAutoCompletion(Boolean autoCompletion) {
		this.autoCompletion = autoCompletion;
	}
}
