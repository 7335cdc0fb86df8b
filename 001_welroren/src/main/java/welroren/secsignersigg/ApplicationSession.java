package welroren.secsignersigg;

import welroren.mobile.bo.ExtLdapDir;

/**
 * <p>The session of a logged-in user: who is logged in, for which organization. It belongs to one
 * request's registry; services that hold it are request-scoped.
 */
public class ApplicationSession
{
	private final String sessionId;
	private final Long orgId;
	private final Long userIdId;
	/** The LDAP directory the user logged in through, or null. */
	private final ExtLdapDir ldapDir;

	public ApplicationSession(String sessionId, Long orgId, Long userIdId)
	{
		this(sessionId, orgId, userIdId, null);
	}

	public ApplicationSession(String sessionId, Long orgId, Long userIdId, ExtLdapDir ldapDir)
	{
		this.sessionId = sessionId;
		this.orgId = orgId;
		this.userIdId = userIdId;
		this.ldapDir = ldapDir;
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

	/**
	 * The logged-in user's id: the id of its UserId row, as {@link #getUserIdId()}.
	 */
	public Long getUserId()
	{
		return userIdId;
	}

	/**
	 * The LDAP directory the user logged in through, or null.
	 */
	public ExtLdapDir getLdapDir()
	{
		return ldapDir;
	}
}
