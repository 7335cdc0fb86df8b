/*
 * Records where and how a signature is placed for one portfolio step on a portfolio document. It
 * holds ids tying it to the portfolio, document, step and sig annotation, a set of Boolean display
 * options, a page, and a rectangle given by position and size as doubles. validate runs the
 * inherited checks first and then applies a 4000-character limit to the free-text annotation.
 * Every getter returns the stored wrapper value unchanged, so any of them can be null.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A signature position on a portfolio document for a portfolio step.
 */
public class WflPfDocSigAnnot extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Seventeen attribute names, one for each field below and in the same order.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"documentId",
			"stepId",
			"sigAnnotId",
			"annotation",
			"endorsement",
			"initials",
			"qrCode",
			"signStack",
			"editFlag",
			"forAllDocs",
			"page",
			"label",
			"posX",
			"posY",
			"width",
			"height"
	};

	private Long portfolioId;
	private Long documentId;
	private Long stepId;
	private Long sigAnnotId;
	private String annotation;
	private Boolean endorsement;
	private Boolean initials;
	private Boolean qrCode;
	private Boolean signStack;
	private Boolean editFlag;
	private Boolean forAllDocs;
	private Integer page;
	private String label;
	/**
	 * The signature rectangle, posX/posY plus width/height, is stored as nullable doubles.
	 */
	private Double posX;
	private Double posY;
	private Double width;
	private Double height;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The inherited validation runs before this class's own length check on annotation.
		super.validate();
		// The limit is 4000 characters, so an annotation of 4001 characters exceeds it.
		checkMaxLength("annotation", annotation, 4000);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Long getSigAnnotId() {
		return sigAnnotId;
	}

	public void setSigAnnotId(Long sigAnnotId) {
		this.sigAnnotId = sigAnnotId;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public Boolean getEndorsement() {
		return endorsement;
	}

	public void setEndorsement(Boolean endorsement) {
		this.endorsement = endorsement;
	}

	public Boolean getInitials() {
		return initials;
	}

	public void setInitials(Boolean initials) {
		this.initials = initials;
	}

	public Boolean getQrCode() {
		return qrCode;
	}

	public void setQrCode(Boolean qrCode) {
		this.qrCode = qrCode;
	}

	public Boolean getSignStack() {
		return signStack;
	}

	public void setSignStack(Boolean signStack) {
		this.signStack = signStack;
	}

	public Boolean getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(Boolean editFlag) {
		this.editFlag = editFlag;
	}

	/**
	 * Named like a boolean query but returns the wrapper Boolean, so it yields null when unset. A
	 * caller that unboxes it in a condition gets a NullPointerException on null.
	 */
	public Boolean isForAllDocs() {
		return forAllDocs;
	}

	public void setForAllDocs(Boolean forAllDocs) {
		this.forAllDocs = forAllDocs;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Double getPosX() {
		return posX;
	}

	public void setPosX(Double posX) {
		this.posX = posX;
	}

	public Double getPosY() {
		return posY;
	}

	public void setPosY(Double posY) {
		this.posY = posY;
	}

	public Double getWidth() {
		return width;
	}

	public void setWidth(Double width) {
		this.width = width;
	}

	public Double getHeight() {
		return height;
	}

	public void setHeight(Double height) {
		this.height = height;
	}
}
