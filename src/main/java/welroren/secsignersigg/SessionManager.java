package welroren.secsignersigg;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>The server's sessions by id: the sessions of users (named by the cookie
 * {@value RestServer#SESSION_COOKIE}) and of the flows that run for them (e.g. an eID
 * identification).
 */
public class SessionManager
{
	private final Map<String, ApplicationSession> sessions = new ConcurrentHashMap<>();

	/** A new session id: 128 random bits. */
	public static String newSessionId()
	{
		byte[] id = new byte[16];
		RequestContext.secureRandom().nextBytes(id);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
	}

	/** The session with the id, or null. */
	public ApplicationSession getSession(String sessionId)
	{
		return sessionId == null ? null : sessions.get(sessionId);
	}

	/** The session with the id if it belongs to the org (null: to none), else null. */
	public ApplicationSession getSession(String sessionId, Long orgId)
	{
		ApplicationSession session = getSession(sessionId);
		return session != null && Objects.equals(session.getOrgId(), orgId) ? session : null;
	}

	public void addSession(ApplicationSession session)
	{
		sessions.put(session.getSessionId(), session);
	}

	/** Ends the session with the id and drops its caches. */
	public void removeSession(String sessionId)
	{
		ApplicationSession session = sessions.remove(sessionId);
		if (session != null)
		{
			CacheFactory.getInstance().removeSessionCaches(session);
		}
	}
}
