package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A type of workflow step actions.
 */
public class WorkflActionType extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"name"
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The action types the code refers to by name.
	 */
	public enum Type {
		/**
		 * getId returns a boxed Long, so compare it with equals rather than ==. A new constant
		 * needs an id of its own.
		 */
		VIEW_AND_CHECK(1L);

		private final Long id;

		Type(Long id) {
			this.id = id;
		}

		public Long getId() {
			return id;
		}
	}
}
