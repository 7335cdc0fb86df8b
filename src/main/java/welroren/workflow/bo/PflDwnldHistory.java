/*
 * Holds one download record: when a document was downloaded, and who downloaded it by sign id,
 * email, API user or login. It also names the document, portfolio, step and workflow involved.
 * portfolioId, loginId and workflowId have setters but no getters here.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignerext.IdLookup;

public class PflDwnldHistory extends BaseConfig {

	private static final long serialVersionUID = 20240716001L;
	
	/**
	 * No check in this class requires any field, so each one may stay null.
	 */
	private Date dateDownloaded;
	private String secSignId;
	private String emailAddress;
	private String apiUserName;
	/**
	 * Integer code, set directly or copied from an IdLookup's id.
	 */
	private Integer documentType;
	private String documentName;
	private Long portfolioId;
	private Long wflPortfolioStepId;
	private String loginId;
	private Long workflowId;

	/**
	 * Attribute names in this list match the fields below.
	 */
	private static final String[] defaultAttributes = new String[] {
				"dateDownloaded",
				"secSignId",
				"emailAddress",
				"apiUserName",
				"documentType",
				"documentName",
				"portfolioId",
				"wflPortfolioStepId",
				"loginId",
				"workflowId"
	};
	
	@Override
	public String[] defAttributes() {
		return defaultAttributes;
	}

	public Date getDateDownloaded() {
		return dateDownloaded;
	}

	public void setDateDownloaded(Date dateDownloaded) {
		this.dateDownloaded = dateDownloaded;
	}

	public Integer getDocumentType() {
		return documentType;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWflPortfolioStepId() {
		return wflPortfolioStepId;
	}

	public void setWflPortfolioStepId(Long wflPortfolioStepId) {
		this.wflPortfolioStepId = wflPortfolioStepId;
	}

	/**
	 * Copies the lookup's id field. A null lookup throws NullPointerException, and a null id
	 * leaves documentType null.
	 */
	public void setDocumentTypeFrom(IdLookup documentType) {
		this.documentType = documentType.id;
	}

	/**
	 * Takes the code as is; if both this and setDocumentTypeFrom are called, the later call wins.
	 */
	public void setDocumentType(Integer documentType) {
		this.documentType = documentType;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
		
	public String getApiUserName() {
		return apiUserName;
	}

	public void setApiUserName(String apiUserName) {
		this.apiUserName = apiUserName;
	}

}
