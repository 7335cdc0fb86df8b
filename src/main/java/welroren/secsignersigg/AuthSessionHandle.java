package welroren.secsignersigg;

import java.util.List;

/**
 * <p>What an {@link AuthService} gives back for a started auth session: the session, and for a
 * service that serves the sessions itself (local) the handler of the app's connection and the
 * actions to run once the session completes. A remote service gives neither.
 */
public class AuthSessionHandle
{
	private final AuthSession authSession;
	private final boolean local;
	private final ConnectionHandler connectionHandler;
	private final List<SessionAction> sessionActions;

	/**
	 * The flag, the handler and the actions are stored as given. For a remote service, the caller
	 * is given neither a handler nor actions.
	 */
	public AuthSessionHandle(AuthSession authSession, boolean local, ConnectionHandler connectionHandler, List<SessionAction> sessionActions)
	{
		this.authSession = authSession;
		this.local = local;
		this.connectionHandler = connectionHandler;
		this.sessionActions = sessionActions;
	}

	public AuthSession getAuthSession()
	{
		return authSession;
	}
}
