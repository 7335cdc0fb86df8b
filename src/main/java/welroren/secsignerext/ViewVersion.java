package welroren.secsignerext;

/**
 * The version of a view's page: the first one, or the preview an admin sees while setting it up.
 */
public enum ViewVersion {
	/**
	 * The first page version, as opposed to the admin's setup preview.
	 */
	V1,
	PREVIEW
}
