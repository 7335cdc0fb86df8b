package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.List;

/**
 * <p>An authentication session of a SecSign ID, known by the ID the authentication server gave it:
 * the user of the SecSign ID is asked on his phone to accept the login (with the message's title,
 * text and caption) to the service, from the client's address, within the timeout.
 */
public class AuthSession
{
	/**
	 * The session ID is the only field both constructors set from their arguments.
	 */
	private final long sessionId;
	private Long orgId;
	/**
	 * Starts at -1, the same value as a remote server, until the full constructor sets it.
	 */
	private int serverNo = -1;
	private String messageTitle;
	private String messageText;
	private InetAddress ownTimeoutIp;
	private String messageCaption;
	private String secSignId;
	private boolean restored;
	private boolean mandatoryStatusCheck;
	private String serviceUrl;
	private InetAddress clientAddress;
	/**
	 * The array is stored as given and returned by its getter as the same array, so changes to it
	 * show in the session.
	 */
	private byte[] sessionKey;
	private boolean requireConfirmation;
	private int timeoutSeconds;
	private ClientInfo clientInfo;
	private int attempts;
	private List<String> labels;

	/**
	 * This constructor leaves orgId null, serverNo at -1, the flags false, timeoutSeconds 0 and
	 * the other fields null.
	 */
	public AuthSession(long sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * @param serverNo             the number of the local server keeping the session; -1 for a remote one
	 * @param ownTimeoutIp         the address the session's timeout is reported to, or null
	 * @param restored             whether the session was taken over from an earlier one
	 * @param mandatoryStatusCheck whether the service must ask for the session's state
	 * @param serviceUrl           the service the user logs in to
	 * @param clientAddress        the address of the client that asked for the login
	 * @param sessionKey           the key the session is known by between the portal and the ID server
	 * @param requireConfirmation  whether the user must confirm the login with his password as well
	 * @param timeoutSeconds       the seconds the session waits for the user
	 */
	public AuthSession(Long orgId, long sessionId, int serverNo, String messageTitle, String messageText, InetAddress ownTimeoutIp,
			String messageCaption, String secSignId, boolean restored, boolean mandatoryStatusCheck, String serviceUrl,
			InetAddress clientAddress, byte[] sessionKey, boolean requireConfirmation, int timeoutSeconds)
	{
		this.orgId = orgId;
		this.sessionId = sessionId;
		this.serverNo = serverNo;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.ownTimeoutIp = ownTimeoutIp;
		this.messageCaption = messageCaption;
		this.secSignId = secSignId;
		this.restored = restored;
		this.mandatoryStatusCheck = mandatoryStatusCheck;
		this.serviceUrl = serviceUrl;
		this.clientAddress = clientAddress;
		this.sessionKey = sessionKey;
		this.requireConfirmation = requireConfirmation;
		this.timeoutSeconds = timeoutSeconds;
	}

	public long getSessionId()
	{
		return sessionId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public byte[] getSessionKey()
	{
		return sessionKey;
	}

	public int getTimeoutSeconds()
	{
		return timeoutSeconds;
	}

	/** What the app shows the user about the transaction he approves. */
	public void setClientInfo(ClientInfo clientInfo)
	{
		this.clientInfo = clientInfo;
	}

	/** The level of assurance the session was asked with. */
	public void setAttempts(int attempts)
	{
		this.attempts = attempts;
	}

	/** The names of the individual information the session is tagged with. */
	public void setLabels(List<String> labels)
	{
		// The list is kept as given, not copied.
		this.labels = labels;
	}
}
