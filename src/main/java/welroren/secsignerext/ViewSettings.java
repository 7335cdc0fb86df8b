package welroren.secsignerext;

import java.util.Optional;

/**
 * What an org's view (see {@link ViewSettingKind}) shows: whether it is enabled, its note, its
 * parts and its actions.
 */
public interface ViewSettings {

	/**
	 * Whether the org's view is enabled at all.
	 */
	boolean isEnabled();

	/**
	 * The note shown under the title, if any.
	 */
	Optional<String> getNote();

	/** Whether the portfolio's name, status and dates are shown. */
	boolean isGeneralInfo();

	/** Whether the signatories are shown. */
	boolean isSignatories();

	/** Whether actions (download, share) are offered at all. */
	boolean isActions();

	/**
	 * Whether download is offered, within the actions that isActions switches on or off as a
	 * whole.
	 */
	boolean isDownload();

	/**
	 * Whether share is offered, within the actions that isActions switches on or off as a whole.
	 */
	boolean isShare();
}
