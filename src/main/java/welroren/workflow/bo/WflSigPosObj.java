/*
 * Describes one object of a signature position template: the template it belongs to (by
 * wflSigPosId), a type id, an optional label, and its rectangle as x, y, width and height. The
 * fields are nullable and are listed in this order by defAttributes.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An object (label or field) of a signature position template.
 */
public class WflSigPosObj extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"wflSigPosId",
			"type",
			"label",
			"x",
			"y",
			"width",
			"height"
	};

	private Long wflSigPosId;
	/**
	 * The type id is a Long. The one type constant in this package, WflSigPosObjType.LABEL, has
	 * the value 1.
	 */
	private Long type;
	private String label;
	private Double x;
	private Double y;
	private Double width;
	private Double height;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflSigPosId() {
		return wflSigPosId;
	}

	public void setWflSigPosId(Long wflSigPosId) {
		this.wflSigPosId = wflSigPosId;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Double getX() {
		return x;
	}

	public void setX(Double x) {
		this.x = x;
	}

	public Double getY() {
		return y;
	}

	public void setY(Double y) {
		this.y = y;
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
