package welroren.secsignersigg;

/**
 * <p>The signer that takes the place of a workflow step's placeholder: its type, name, contact data
 * and the mail it is invited with (the placeholder's own mail sender, subject and text).
 */
public class PlaceholderSigner
{
	private String placeholderName;
	/**
	 * All fields start null and none is checked. PlaceholderMapper leaves the null ones out of the
	 * signer's parameters.
	 */
	private String name;
	private String signerType;
	private String title;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String mobilePhoneNr;
	private String mailSender;
	private String mailSubject;
	private String mailText;

	/** Sets the name of the placeholder the signer fills. */
	public void setPlaceholderName(String placeholderName)
	{
		this.placeholderName = placeholderName;
	}

	/** The signer's name (a user's or a group's name). */
	public String getSignerName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSignerType()
	{
		return signerType;
	}

	public void setSignerType(String signerType)
	{
		this.signerType = signerType;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public String getMobilePhoneNr()
	{
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr)
	{
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getMailSender()
	{
		return mailSender;
	}

	public void setMailSender(String mailSender)
	{
		this.mailSender = mailSender;
	}

	public String getMailSubject()
	{
		return mailSubject;
	}

	public void setMailSubject(String mailSubject)
	{
		this.mailSubject = mailSubject;
	}

	public String getMailText()
	{
		return mailText;
	}

	public void setMailText(String mailText)
	{
		this.mailText = mailText;
	}
}
