/*
 * Stores a message left in a portfolio step: the portfolio and step ids, a message id kept as a
 * string, and a body that validate limits to 4000 characters. Its attribute list names
 * dateCreated, createdBy, dateChanged and modifiedBy, none of which has a field here.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A message a signer left in a portfolio step.
 */
public class WorkflPfMessage extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"stepId",
			"messageId",
			"messageBody",
			"dateCreated",
			"createdBy",
			"dateChanged",
			"modifiedBy"
	};

	private Long portfolioId;
	private Long stepId;
	private String messageId;
	private String messageBody;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The inherited checks run first; the body limit is checked only if they pass.
		super.validate();
		checkMaxLength("messageBody", messageBody, 4000);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
}
