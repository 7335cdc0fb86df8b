/*
 * Holds an organisation's view settings for one reference and view type: whether the view is
 * accessible, which sections it shows, whether download and sharing links are enabled, and default
 * title and note texts. It serves the ViewSettings interface by turning each nullable Boolean into
 * a plain boolean, with null counting as false. The optional texts come back empty when blank.
 */
package welroren.secpki.bo;

import java.util.Date;
import java.util.Optional;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ReferenceType;

public class PFViewSettings extends BaseConfig implements welroren.secsignerext.ViewSettings {
	
	private static final long serialVersionUID = 20250113001L;
	/**
	 * Includes dateCreated, which this class keeps in its own field through overridden accessors.
	 */
	private static final String[] attributeNames = new String[] { "dateCreated", "orgId", "reference", "viewType", "isAccessible", "showInfo", "showDetails", "enableDownload", "enableSharingLink", "defaultTitle", "defaultNote" };
	
	private Date dateCreated;
	private Long orgId;
	private String reference;
	private String viewType;
	
	private Boolean isAccessible;
	private Boolean showInfo;
	private Boolean showDetails;
	private Boolean enableDownload;
	private Boolean enableSharingLink;
	private String defaultTitle;
	private String defaultNote;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public Date getDateCreated() {
		return dateCreated;
	}

	@Override
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
	
	public Boolean getIsAccessible() {
		return isAccessible;
	}

	public void setIsAccessible(Boolean isAccessible) {
		this.isAccessible = isAccessible;
	}

	public Boolean getShowInfo() {
		return showInfo;
	}

	public void setShowInfo(Boolean showInfo) {
		this.showInfo = showInfo;
	}

	public Boolean getShowDetails() {
		return showDetails;
	}

	public void setShowDetails(Boolean showDetails) {
		this.showDetails = showDetails;
	}

	public Boolean getEnableDownload() {
		return enableDownload;
	}

	public void setEnableDownload(Boolean enableDownload) {
		this.enableDownload = enableDownload;
	}

	public Boolean getEnableSharingLink() {
		return enableSharingLink;
	}

	public void setEnableSharingLink(Boolean enableSharingLink) {
		this.enableSharingLink = enableSharingLink;
	}

    /**
     * A null, empty or whitespace-only title gives an empty Optional; a non-blank title is
     * returned untrimmed, so "  Report " stays "  Report ".
     */
    public Optional<String> getDefaultTitle() {
        return Optional.ofNullable(this.defaultTitle)
        		.filter(str -> str != null && !str.trim().isEmpty());
    }
	
	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

    /**
     * Same rule as the title: "   " trims to "" and is dropped, so a blank note reads as no note.
     */
    public Optional<String> getDefaultNote() {
        return Optional.ofNullable(this.defaultNote)
        		.filter(str -> !str.trim().isEmpty());
    }
	
	public void setDefaultNote(String defaultNote) {
		this.defaultNote = defaultNote;
	}
	
    public boolean isDownloadOrSharingEnabled() {
		return this.enableSharingLink || this.enableDownload;
    }
	
    /**
     * Passes the stored reference, which may be null, to ReferenceType.parse on each call; nothing
     * is cached.
     */
    public ReferenceType resolveReferenceType() {
    	return ReferenceType.parse(this.reference);
    }
    

	@Override
	public boolean isEnabled() {
		// Boolean.TRUE.equals makes an unset flag count as false instead of throwing on unboxing.
		return Boolean.TRUE.equals(isAccessible);
	}

	@Override
	public Optional<String> getNote() {
		// The interface's note is the default note, with the same blank filtering.
		return getDefaultNote();
	}

	@Override
	public boolean isGeneralInfo() {
		return Boolean.TRUE.equals(showInfo);
	}

	@Override
	public boolean isSignatories() {
		return Boolean.TRUE.equals(showDetails);
	}

	@Override
	public boolean isActions() {
		// True when either download or sharing is enabled, each flag read null-safely.
		return isDownload() || isShare();
	}

	@Override
	public boolean isDownload() {
		return Boolean.TRUE.equals(enableDownload);
	}

	@Override
	public boolean isShare() {
		return Boolean.TRUE.equals(enableSharingLink);
	}
}
