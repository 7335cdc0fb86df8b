package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A signature position template: the size of the annotation its objects are laid out in.
 */
public class WflSigPos extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"name",
			"width",
			"height"
	};

	/**
	 * Integer sizes, unlike the Double width and height of the signature annotations; null is
	 * accepted.
	 */
	private Integer width;
	private Integer height;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}
}
