/*
 * Holds one email group's theme and its texts in one language. The constructor looks up each text
 * once through EmailThemeResources.getText, so each text getter returns a stored value, which is
 * null where no text exists. The look getters instead read the wrapped EMailTheme on each call.
 * The org id used for the lookups comes from the theme, and getOrgId returns that same value.
 */
package welroren.secsignersigg;

/**
 * <p>The theme of an email group in one language as its mails show it: the theme of the group
 * ({@link EMailTheme}: logo, logo position, font, colors) and the theme's texts around the mail's
 * own text (salutation, closing, labels, footer; {@link EmailThemeResources#getText}). The
 * header (the mail's subject above its text) is shown when the theme shows its branding.
 */
public class EmailThemeTexts
{
	private final EMailTheme theme;

	private final Boolean personalSalutation;

	private final String salutation;

	private final String userGroupSignerHint;

	private final String previousSignerLabel;

	private final String nextSignerLabel;

	private final String attachmentLabel;

	private final String attachmentOmittedLabel;

	private final String downloadText;

	private final String downloadLinkText;

	private final String closing;

	private final String footerText;

	private final String footerLink1Text;

	private final String footerLink1Url;

	private final String footerLink2Text;

	private final String footerLink2Url;

	private final String footerLink3Text;

	private final String placeholderFormat;

	public EmailThemeTexts(EMailTheme theme, EmailThemeResources resources, String language)
	{
		this.theme = theme;
		// The lookups below use this org id, read from the theme's deadline field; getOrgId reads
		// the same field, so the two agree.
		Long orgId = theme.getDeadline();
		// Boolean.valueOf gives TRUE only for "true" in any letter case; a missing text (null) or
		// "yes" gives FALSE, so the salutation without the recipient's name is the default.
		this.personalSalutation = Boolean.valueOf(resources.getText("salutation.withname", orgId, language));
		this.salutation = resources.getText("salutation", orgId, language);
		this.userGroupSignerHint = resources.getText("usergroupsignerhint", orgId, language);
		this.previousSignerLabel = resources.getText("previoussigner", orgId, language);
		this.nextSignerLabel = resources.getText("nextsigner", orgId, language);
		this.attachmentLabel = resources.getText("attachment", orgId, language);
		this.attachmentOmittedLabel = resources.getText("attachment.omitted", orgId, language);
		this.downloadText = resources.getText("download", orgId, language);
		this.downloadLinkText = resources.getText("downloadlink", orgId, language);
		this.closing = resources.getText("closing", orgId, language);
		this.footerText = resources.getText("footer", orgId, language);
		this.footerLink1Text = resources.getText("footer.link1.text", orgId, language);
		this.footerLink1Url = resources.getText("footer.link1.url", orgId, language);
		this.footerLink2Text = resources.getText("footer.link2.text", orgId, language);
		this.footerLink2Url = resources.getText("footer.link2.url", orgId, language);
		this.footerLink3Text = resources.getText("footer.link3.text", orgId, language);
		// getText adds the prefix "emailtheme." to each key, e.g. "placeholderformat" is looked up
		// as "emailtheme.placeholderformat"; a text missing for the org and language leaves its
		// field null.
		this.placeholderFormat = resources.getText("placeholderformat", orgId, language);
	}

	/**
	 * The group's theme, with its mail texts.
	 */
	public EMailTheme getTheme()
	{
		return theme;
	}

	public Long getOrgId()
	{
		return theme.getDeadline();
	}

	public Boolean isShowLogo()
	{
		// Read from the theme's archived field; EmailThemeResources shows a logo only when
		// BooleanUtil.isTrue accepts this value and getLogoId is non-null.
		return theme.getArchived();
	}

	public Long getLogoId()
	{
		// Read from the theme's start time field; EmailThemeResources loads the logo from the path
		// "logos/" plus this id.
		return theme.getStartTime();
	}

	/**
	 * "horizontal,vertical", e.g. "center,top".
	 */
	public String getLogoPosition()
	{
		return theme.getNote();
	}

	public Long getFontId()
	{
		return theme.getEndTime();
	}

	public String getBackground()
	{
		return theme.getVersionLabel();
	}

	public String getFontColor()
	{
		return theme.getSource();
	}

	public String getSummaryBackground()
	{
		return theme.getTarget();
	}

	public Boolean isHeaderEnabled()
	{
		// Read from the theme's deleted field on each call, not stored at construction like the
		// texts.
		return theme.getDeleted();
	}

	public Boolean isPersonalSalutation()
	{
		return personalSalutation;
	}

	public String getSalutation()
	{
		return salutation;
	}

	public String getUserGroupSignerHint()
	{
		return userGroupSignerHint;
	}

	public String getPreviousSignerLabel()
	{
		return previousSignerLabel;
	}

	public String getNextSignerLabel()
	{
		return nextSignerLabel;
	}

	public String getAttachmentLabel()
	{
		return attachmentLabel;
	}

	public String getAttachmentOmittedLabel()
	{
		return attachmentOmittedLabel;
	}

	public String getDownloadText()
	{
		return downloadText;
	}

	public String getDownloadLinkText()
	{
		return downloadLinkText;
	}

	public String getClosing()
	{
		return closing;
	}

	public String getFooterText()
	{
		return footerText;
	}

	public String getFooterLink1Text()
	{
		return footerLink1Text;
	}

	public String getFooterLink1Url()
	{
		return footerLink1Url;
	}

	public String getFooterLink2Text()
	{
		return footerLink2Text;
	}

	public String getFooterLink2Url()
	{
		return footerLink2Url;
	}

	public String getFooterLink3Text()
	{
		return footerLink3Text;
	}

	/**
	 * The format of the hint added for a placeholder the mail must hold ("{0}" stands for the
	 * hint).
	 */
	public String getPlaceholderFormat()
	{
		return placeholderFormat;
	}

	@Override
	public String toString()
	{
		// Returns the theme's summary, so logging this object shows that summary and none of the
		// texts.
		return theme.getSummary();
	}
}
