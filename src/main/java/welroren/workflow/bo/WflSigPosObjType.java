package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A type of signature position objects.
 */
public class WflSigPosObjType extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * LABEL is a Long, so compare it with WflSigPosObj type ids using equals, not ==.
	 */
	private static final String[] attributeNames = {
			"name"
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The type of text labels. */
	public static final Long LABEL = 1L;
}
