package welroren.secsignerext;

/**
 * Whether a view can be shown to its viewer.
 */
public enum ViewAvailability {
	/**
	 * Can be shown now, with no login or setup needed.
	 */
	AVAILABLE,
	/** Shown only after the viewer logs in. */
	REQUIRES_LOGIN,
	/** Not set up by the org yet. */
	REQUIRES_CONFIGURATION
}
