package welroren.secsignerext;

import welroren.secsignersigg.ReferenceType;

/**
 * The view settings of an org (PFViewSettings): by what the view is reached from and for whom,
 * users logged in (internal) or anyone (public).
 */
public enum ViewSettingKind {
	/**
	 * The view type texts must equal the values stored in PFViewSettings.viewType, since
	 * getSettings matches rows on them.
	 */
	QRCODE_INTERNAL_VIEW(ReferenceType.QRCODE, "INTERNAL"),
	QRCODE_PUBLIC_VIEW(ReferenceType.QRCODE, "PUBLIC");

	private final ReferenceType reference;
	private final String viewType;

	ViewSettingKind(ReferenceType reference, String viewType) {
		this.reference = reference;
		this.viewType = viewType;
	}

	public ReferenceType getReference() {
		return reference;
	}

	/** The settings' view type (PFViewSettings.viewType). */
	public String getViewType() {
		return viewType;
	}
}
