package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request to the ID server to start an auth session for a SecSign ID: the user is asked on
 * his phone to accept the login to the service, with the message the request gives.
 */
public class AuthSessionRequest extends SecPKIRequest
{
	/**
	 * Serialization checks this number, so changing it makes requests serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String secSignId;
	/**
	 * Title, text and caption together make up the message the request gives the user.
	 */
	private String messageTitle;
	private String messageText;
	private String messageCaption;
	/**
	 * Every field here is optional to the setters: a field that is never set stays null, or false
	 * for the flag.
	 */
	private String language;
	private String clientHost;
	private String serviceUrl;
	private boolean requireConfirmation;


	/** The SecSign ID whose user is asked. */
	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public String getMessageTitle()
	{
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle)
	{
		this.messageTitle = messageTitle;
	}

	public void setMessageText(String messageText)
	{
		this.messageText = messageText;
	}

	public void setMessageCaption(String messageCaption)
	{
		this.messageCaption = messageCaption;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setClientHost(String clientHost)
	{
		this.clientHost = clientHost;
	}

	/** The service the user logs in to. */
	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public void setRequireConfirmation(boolean requireConfirmation)
	{
		this.requireConfirmation = requireConfirmation;
	}
}
