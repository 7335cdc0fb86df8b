/*
 * Holds one earlier note of a portfolio as a config record: the portfolio's id and the note text,
 * which validate limits to 4000 characters after the inherited checks.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * An earlier note of a portfolio.
 */
public class WorkflNotesHistory extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * The names defAttributes hands to the base class; dateCreated and createdBy have no field in
	 * this class.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"note",
			"dateCreated",
			"createdBy"
	};

	private Long portfolioId;
	private String note;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		super.validate();
		checkMaxLength("note", note, 4000);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
