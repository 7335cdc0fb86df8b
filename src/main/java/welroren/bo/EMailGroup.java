/*
 * Holds an email group of an organisation as a flat set of values: the owning org, a short name, a
 * group type id, thirteen label ids, archived and deleted flags, and the theme of its mails (logo,
 * font, alignment, colours, customised flag). defAttributes returns 28 attribute names, and name
 * is the only one with no field declared here. Every value is a boxed type, so each can be null.
 * Only isDefaultGroup turns a null into a definite answer; every other getter returns its field
 * unchanged.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Email group of an organisation: the text keys (Text ids) and styling of its mails.
 */
public class EMailGroup extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * defaultGroup is listed fifth here although its field is declared at the end of the class, so
	 * the order of this array does not follow the order of the fields.
	 */
	private static final String[] attributeNames = { "orgId", "name", "shortName", "eMailGroupTypeId", "defaultGroup", "titleTranslationId", "descriptionTranslationId", "ownerTranslationId", "creatorTranslationId", "statusTranslationId", "categoryTranslationId", "commentTranslationId", "referenceTranslationId", "regionTranslationId", "languageTranslationId", "priorityTranslationId", "colorTranslationId", "locationTranslationId", "archived", "deleted", "emailLogoId", "emailFontId", "horizontalAlign", "verticalAlign", "bgColor", "fontColor", "summaryBgColor", "themeCustomized" };

	private Long orgId;
	private String shortName;
	/**
	 * The getter and setter spell this EMailGroupTypeId with capital E and M, while the field and
	 * its attribute name begin with a lowercase e.
	 */
	private Long eMailGroupTypeId;
	/**
	 * The thirteen ids from here down to locationTranslationId each hold a Long id rather than
	 * text, one per label used in the group's mails; each may be null and is returned as stored.
	 */
	private Long titleTranslationId;
	private Long descriptionTranslationId;
	private Long ownerTranslationId;
	private Long creatorTranslationId;
	private Long statusTranslationId;
	private Long categoryTranslationId;
	private Long commentTranslationId;
	private Long referenceTranslationId;
	private Long regionTranslationId;
	private Long languageTranslationId;
	private Long priorityTranslationId;
	private Long colorTranslationId;
	private Long locationTranslationId;
	/**
	 * archived and deleted are boxed Booleans and may be null; unlike defaultGroup their getters
	 * return the raw value, so a caller must handle null before unboxing.
	 */
	private Boolean archived;
	private Boolean deleted;
	/**
	 * OrgConfig has fields with the same two names; these two belong to this group alone, and
	 * nothing in this class reads the organisation's values.
	 */
	private Long emailLogoId;
	private Long emailFontId;
	/**
	 * Both alignments are stored as Long codes; this class gives no meaning to any code and checks
	 * no range.
	 */
	private Long horizontalAlign;
	private Long verticalAlign;
	/**
	 * The three colours are plain strings, stored and returned without any parsing or format
	 * check.
	 */
	private String bgColor;
	private String fontColor;
	private String summaryBgColor;
	/**
	 * Boxed like the other flags, so it may be null as well as true or false.
	 */
	private Boolean themeCustomized;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getShortName()
	{
		return shortName;
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	/**
	 * The getter reads the lowercase field eMailGroupTypeId; a rename of either side must keep the
	 * attribute name in attributeNames in step.
	 */
	public Long getEMailGroupTypeId()
	{
		return eMailGroupTypeId;
	}

	public void setEMailGroupTypeId(Long eMailGroupTypeId)
	{
		this.eMailGroupTypeId = eMailGroupTypeId;
	}

	public Long getTitleTranslationId()
	{
		return titleTranslationId;
	}

	public void setTitleTranslationId(Long titleTranslationId)
	{
		this.titleTranslationId = titleTranslationId;
	}

	public Long getDescriptionTranslationId()
	{
		return descriptionTranslationId;
	}

	public void setDescriptionTranslationId(Long descriptionTranslationId)
	{
		this.descriptionTranslationId = descriptionTranslationId;
	}

	public Long getOwnerTranslationId()
	{
		return ownerTranslationId;
	}

	public void setOwnerTranslationId(Long ownerTranslationId)
	{
		this.ownerTranslationId = ownerTranslationId;
	}

	public Long getCreatorTranslationId()
	{
		return creatorTranslationId;
	}

	public void setCreatorTranslationId(Long creatorTranslationId)
	{
		this.creatorTranslationId = creatorTranslationId;
	}

	public Long getStatusTranslationId()
	{
		return statusTranslationId;
	}

	public void setStatusTranslationId(Long statusTranslationId)
	{
		this.statusTranslationId = statusTranslationId;
	}

	public Long getCategoryTranslationId()
	{
		return categoryTranslationId;
	}

	public void setCategoryTranslationId(Long categoryTranslationId)
	{
		this.categoryTranslationId = categoryTranslationId;
	}

	public Long getCommentTranslationId()
	{
		return commentTranslationId;
	}

	public void setCommentTranslationId(Long commentTranslationId)
	{
		this.commentTranslationId = commentTranslationId;
	}

	public Long getReferenceTranslationId()
	{
		return referenceTranslationId;
	}

	public void setReferenceTranslationId(Long referenceTranslationId)
	{
		this.referenceTranslationId = referenceTranslationId;
	}

	public Long getRegionTranslationId()
	{
		return regionTranslationId;
	}

	public void setRegionTranslationId(Long regionTranslationId)
	{
		this.regionTranslationId = regionTranslationId;
	}

	public Long getLanguageTranslationId()
	{
		return languageTranslationId;
	}

	public void setLanguageTranslationId(Long languageTranslationId)
	{
		this.languageTranslationId = languageTranslationId;
	}

	public Long getPriorityTranslationId()
	{
		return priorityTranslationId;
	}

	public void setPriorityTranslationId(Long priorityTranslationId)
	{
		this.priorityTranslationId = priorityTranslationId;
	}

	public Long getColorTranslationId()
	{
		return colorTranslationId;
	}

	public void setColorTranslationId(Long colorTranslationId)
	{
		this.colorTranslationId = colorTranslationId;
	}

	public Long getLocationTranslationId()
	{
		return locationTranslationId;
	}

	public void setLocationTranslationId(Long locationTranslationId)
	{
		this.locationTranslationId = locationTranslationId;
	}

	/**
	 * Returns the boxed value; a null field comes back as null, not false.
	 */
	public Boolean getArchived()
	{
		return archived;
	}

	public void setArchived(Boolean archived)
	{
		this.archived = archived;
	}

	/**
	 * Returns the boxed value; a null field comes back as null, not false.
	 */
	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}

	public Long getEmailLogoId()
	{
		return emailLogoId;
	}

	public void setEmailLogoId(Long emailLogoId)
	{
		this.emailLogoId = emailLogoId;
	}

	public Long getEmailFontId()
	{
		return emailFontId;
	}

	public void setEmailFontId(Long emailFontId)
	{
		this.emailFontId = emailFontId;
	}

	public Long getHorizontalAlign()
	{
		return horizontalAlign;
	}

	public void setHorizontalAlign(Long horizontalAlign)
	{
		this.horizontalAlign = horizontalAlign;
	}

	public Long getVerticalAlign()
	{
		return verticalAlign;
	}

	public void setVerticalAlign(Long verticalAlign)
	{
		this.verticalAlign = verticalAlign;
	}

	public String getBgColor()
	{
		return bgColor;
	}

	public void setBgColor(String bgColor)
	{
		this.bgColor = bgColor;
	}

	public String getFontColor()
	{
		return fontColor;
	}

	public void setFontColor(String fontColor)
	{
		this.fontColor = fontColor;
	}

	public String getSummaryBgColor()
	{
		return summaryBgColor;
	}

	public void setSummaryBgColor(String summaryBgColor)
	{
		this.summaryBgColor = summaryBgColor;
	}

	public Boolean getThemeCustomized()
	{
		return themeCustomized;
	}

	public void setThemeCustomized(Boolean themeCustomized)
	{
		this.themeCustomized = themeCustomized;
	}

	/**
	 * Declared apart from the other fields; its reader is isDefaultGroup returning a primitive
	 * boolean rather than a getDefaultGroup returning Boolean.
	 */
	private Boolean defaultGroup;

	/**
	 * Whether this is the organisation's default group (a null flag counts as not).
	 */
	public boolean isDefaultGroup()
	{
		// Boolean.TRUE.equals never unboxes, so it cannot throw: null gives false, FALSE gives
		// false, only TRUE gives true.
		return Boolean.TRUE.equals(defaultGroup);
	}

	/**
	 * Stores null as is; only the reader above maps it to false.
	 */
	public void setDefaultGroup(Boolean defaultGroup)
	{
		this.defaultGroup = defaultGroup;
	}
}
