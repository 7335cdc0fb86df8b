/*
 * Holds one procuration pattern's data: the owning customer and workflow ids, the principal, the
 * text added to the signer name, and an index. All five are nullable fields listed in the same
 * order by defAttributes, and the class adds no validation of its own.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A procuration pattern: the addition to the signer name when signing on behalf of a principal.
 */
public class WflProcurePttrn extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"customerId",
			"workflowId",
			"principal",
			"signerNameAddition",
			"procurePttrnIndex"
	};

	private Long customerId;
	private Long workflowId;
	private String principal;
	private String signerNameAddition;
	/**
	 * The pattern's index is kept as a Long. Nothing here keeps it unique or within a range.
	 */
	private Long procurePttrnIndex;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getSignerNameAddition() {
		return signerNameAddition;
	}

	public void setSignerNameAddition(String signerNameAddition) {
		this.signerNameAddition = signerNameAddition;
	}

	public Long getProcurePttrnIndex() {
		return procurePttrnIndex;
	}

	public void setProcurePttrnIndex(Long procurePttrnIndex) {
		this.procurePttrnIndex = procurePttrnIndex;
	}
}
