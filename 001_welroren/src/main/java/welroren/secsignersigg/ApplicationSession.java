package welroren.secsignersigg;

/**
 * <p>The session of a logged-in user: who is logged in, for which organization. It belongs to one
 * request's registry; services that hold it are request-scoped.
 */
public class ApplicationSession
{
	private final String sessionId;
	private final Long orgId;
	private final Long userIdId;

	public ApplicationSession(String sessionId, Long orgId, Long userIdId)
	{
		this.sessionId = sessionId;
		this.orgId = orgId;
		this.userIdId = userIdId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	/**
	 * The id of the logged-in user's UserId row.
	 */
	public Long getUserIdId()
	{
		return userIdId;
	}
}
