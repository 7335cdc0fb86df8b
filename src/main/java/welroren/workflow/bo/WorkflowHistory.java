/*
 * Holds one history record as plain values: portfolio, step, status code with its message, action
 * code, user id and client info. Every field is a nullable wrapper type with its own getter and
 * setter. The class adds no checks; it only overrides defAttributes to report its attribute list.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An entry in the history of a portfolio: a status change by a user in a step.
 */
public class WorkflowHistory extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Only the last name, dateCreated, has no field in this class; the other seven match the
	 * fields below.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"stepId",
			"status",
			"statusMsg",
			"action",
			"userIdId",
			"clientInfo",
			"dateCreated"
	};

	private Long portfolioId;
	private Long stepId;
	private Integer status;
	private String statusMsg;
	private Integer action;
	private Long userIdId;
	private String clientInfo;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array itself, not a copy, so writing into the result changes
		// it for every instance.
		return attributeNames;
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

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
	}
}
