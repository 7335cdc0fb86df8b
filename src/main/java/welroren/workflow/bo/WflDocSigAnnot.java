/*
 * Keeps one signature position on a template document for a template step. It holds a page, a
 * rectangle given by posX, posY, width and height, a label, a key id, and flags for endorsement,
 * initials, QR code, sign stack and edit. Its validation adds a length limit on the annotation
 * text to the inherited checks.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A signature position on a template document for a template step.
 */
public class WflDocSigAnnot extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * The names follow the order of the fields below, and every name here has a field in this
	 * class.
	 */
	private static final String[] attributeNames = {
			"documentId",
			"stepId",
			"annotation",
			"referenceId",
			"endorsement",
			"initials",
			"qrCode",
			"signStack",
			"editFlag",
			"keyId",
			"page",
			"label",
			"posX",
			"posY",
			"width",
			"height"
	};

	private Long documentId;
	private Long stepId;
	/**
	 * The 4000-character limit is applied by validate, not by the setter, so a longer value can be
	 * held until validate runs.
	 */
	private String annotation;
	private Long referenceId;
	private Boolean endorsement;
	private Boolean initials;
	private Boolean qrCode;
	private Boolean signStack;
	private Boolean editFlag;
	private Long keyId;
	/**
	 * The page is an Integer, while the rectangle uses Doubles so that fractional positions are
	 * kept. AutoSigPos stores its positions as Longs instead.
	 */
	private Integer page;
	private String label;
	private Double posX;
	private Double posY;
	private Double width;
	private Double height;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Runs the inherited checks first; if they throw ValidationException2, the length check is
	 * never reached. After that, annotation is checked against a length of 4000, reported under
	 * the attribute name annotation.
	 */
	@Override
	public void validate() throws ValidationException2 {
		super.validate();
		checkMaxLength("annotation", annotation, 4000);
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

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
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

	public Long getKeyId() {
		return keyId;
	}

	public void setKeyId(Long keyId) {
		this.keyId = keyId;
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
