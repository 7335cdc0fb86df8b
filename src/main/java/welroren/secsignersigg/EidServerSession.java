package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The session of an eID identification (session type {@value #TYPE}) of a user: the data asked
 * of the ID card, the flow of the org's eID settings (1 TCToken, 2 alternate), where the eID
 * server sends the user back (redirect URL) and where the wizard leads back (back URL), its state,
 * and whether the user switched to his mobile device. When the identification fails, the abort
 * listener (if any) is told.
 */
public class EidServerSession extends ApplicationSession
{
	/** The session type of eID identifications. */
	public static final int TYPE = 21;

	private final String userName;
	/**
	 * state and switchedToMobile are volatile, so a write in one thread is seen by a later read in
	 * another. The other fields have no such guarantee.
	 */
	private volatile EidState state = EidState.STARTED;
	private EidRequestAttributes requestAttributes;
	private Long configType;
	private String backUrl;
	private String redirectUrl;
	private EidTcTokenBuilder tcTokenBuilder;
	/**
	 * The insertion order of the parameters is kept. The getter returns this live map, so callers
	 * change it in place.
	 */
	private final Map<String, String> additionalParams = new LinkedHashMap<>();
	private volatile boolean switchedToMobile;
	private Runnable abortListener;
	private String abortReason;
	private String switchMessage;

	/**
	 * @param userName the user to identify, or null
	 */
	public EidServerSession(String sessionId, Long orgId, String userName)
	{
		super(sessionId, orgId, null);
		this.userName = userName;
	}

	public String getUserName()
	{
		return userName;
	}

	public EidState getState()
	{
		return state;
	}

	/** Sets the state; a failed identification tells the abort listener. */
	public void setState(EidState state)
	{
		this.state = state;
		// The listener is read once, so the null check and the call use the same value even if
		// setAbortListener runs in between.
		Runnable listener = abortListener;
		if (state == EidState.FAILED && listener != null)
		{
			// The listener runs on the caller's thread after the state has changed. Every call
			// with FAILED runs it again, and an exception it throws reaches the caller of
			// setState.
			listener.run();
		}
	}

	public void setRequestAttributes(EidRequestAttributes requestAttributes)
	{
		this.requestAttributes = requestAttributes;
	}

	public EidRequestAttributes getRequestAttributes()
	{
		return requestAttributes;
	}

	/** The flow: 1 TCToken, 2 alternate. */
	public Long getConfigType()
	{
		return configType;
	}

	public void setConfigType(Long configType)
	{
		this.configType = configType;
	}

	public String getBackUrl()
	{
		return backUrl;
	}

	public void setBackUrl(String backUrl)
	{
		this.backUrl = backUrl;
	}

	public String getRedirectUrl()
	{
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl)
	{
		this.redirectUrl = redirectUrl;
	}

	/** The builder of the TCToken URLs of the alternate flow, or null. */
	public EidTcTokenBuilder getTcTokenBuilder()
	{
		return tcTokenBuilder;
	}

	public void setTcTokenBuilder(EidTcTokenBuilder tcTokenBuilder)
	{
		this.tcTokenBuilder = tcTokenBuilder;
	}

	/** The further parameters of the TCToken URL of the alternate flow. */
	public Map<String, String> getAdditionalParams()
	{
		return additionalParams;
	}

	/** Whether the user went on on his mobile device (with the QR code of the wizard). */
	public boolean isSwitchedToMobile()
	{
		return switchedToMobile;
	}

	/**
	 * This is the only writer of switchedToMobile, and nothing here resets it to false.
	 */
	public void markSwitchedFromDesktop()
	{
		switchedToMobile = true;
	}

	/** Who is told when the identification fails; null for none. */
	public void setAbortListener(Runnable abortListener)
	{
		// EidHandler clears the listener before it sets FAILED on abort, so a user abort does not
		// run it.
		this.abortListener = abortListener;
	}

	public String getAbortReason()
	{
		return abortReason;
	}

	public void setAbortReason(String abortReason)
	{
		this.abortReason = abortReason;
	}

	/** The id of the text shown when the user switches devices, or null. */
	public String getSwitchMessage()
	{
		return switchMessage;
	}

	public void setSwitchMessage(String switchMessage)
	{
		this.switchMessage = switchMessage;
	}
}
