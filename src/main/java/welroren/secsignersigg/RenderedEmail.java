package welroren.secsignersigg;

/**
 * <p>A mail built by {@link EmailHtmlBuilder}: its type, subject and HTML, and the logo the HTML
 * shows (null for none).
 */
public class RenderedEmail
{
	private final Integer typeId;

	private final String subject;

	private final String html;

	/**
	 * Null when the HTML shows no logo, so callers must check before attaching it.
	 */
	private final MailAttachment logo;

	/**
	 * Private, so instances come only from of(); every field is final and set once here.
	 */
	private RenderedEmail(Integer typeId, String subject, String html, MailAttachment logo)
	{
		this.typeId = typeId;
		this.subject = subject;
		this.html = html;
		this.logo = logo;
	}

	public static RenderedEmail of(Integer typeId, String subject, String html, MailAttachment logo)
	{
		return new RenderedEmail(typeId, subject, html, logo);
	}

	public Integer getTypeId()
	{
		return typeId;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getHtml()
	{
		return html;
	}

	public MailAttachment getLogo()
	{
		return logo;
	}
}
