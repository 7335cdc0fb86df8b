package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>Checks the REST method permissions ("welroren.secsignid.rest.&lt;v&gt;.&lt;Resource&gt;.&lt;method&gt;")
 * of the user of one request against the {@link PermissionRole}s of his user groups. Without a
 * logged-in user nothing is allowed.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class AccessChecker {

	@Inject
	private ApplicationSession session;
	@Inject
	private Connection connection;
	private Set<String> groupNames;
	private SecSignID currentUser;

	/**
	 * The checker of the request's session and connection, as the services of a request inject them.
	 */
	public AccessChecker() {
	}

	/**
	 * @param session     the session of the request's user, or null for none
	 * @param connection  the request's database connection
	 */
	public AccessChecker(final ApplicationSession session, final Connection connection) {
		this.session = session;
		this.connection = connection;
	}

	/**
	 * Whether the user of the request may call the method.
	 */
	public boolean hasAccess(final String permission, final RequestContext context, final Connection connection) {
		// No user id means no logged-in user: nothing is granted, and the group lookup, which
		// needs the id, is never reached.
		if (session == null || session.getUserIdId() == null) {
			return false;
		}
		try {
			return PermissionRole.isGranted(getGroupNames(context, connection), permission, context);
		}
		catch (final SQLException e) {
			Log.warn("Cannot read the user groups of user id " + session.getUserIdId() + ": " + e.getMessage());
			// A failed lookup refuses access rather than granting it.
			return false;
		}
	}



	/**
	 * Whether the user is a member of the group of his org with the name.
	 */
	public boolean isMember(final String groupName, final RequestContext context, final Connection connection) throws SQLException {
		return session != null && session.getUserIdId() != null && getGroupNames(context, connection).contains(groupName);
	}

	/**
	 * Whether the user started the portfolio (or made it).
	 */
	public boolean isCreator(final WorkflPortfolio portfolio, final WorkflPfStep step) {
		final Long userId = session == null ? null : session.getUserIdId();
		// The user id may be null here; only the creator comparison guards against it.
		return portfolio.isStarter(userId) || userId != null && userId.equals(portfolio.getCreatedBy());
	}

	/**
	 * Whether the user edits the portfolio: he manages it, named as one of its managers or through one
	 * of his user groups.
	 */
	public boolean isEditor(final WorkflPortfolio portfolio, final WorkflPfStep step) throws SQLException {
		final Long userId = session == null ? null : session.getUserIdId();
		if (userId == null) {
			return false;
		}
		final Set<Long> groups = new UserGroupDao2(RequestContext.current(), DbContext.current()).findGroupIdsOfUser(userId, connection);
		for (final WorkflPfManager manager : new ManagerRepo(RequestContext.current(), DbContext.current()).findByPortfolio(portfolio.getId(), connection)) {
			// A manager entry naming either the user himself or one of his groups suffices; the
			// first match ends the search.
			if (userId.equals(manager.getUserIdId()) || manager.getUserGroupId() != null && groups.contains(manager.getUserGroupId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The names of the user's groups in his org.
	 */
	private Set<String> getGroupNames(final RequestContext context, final Connection connection) throws SQLException {
		// The names are read once and kept for the rest of the request, whatever context or
		// connection later calls pass, so membership changes during the request are not seen.
		if (groupNames == null) {
			final UserGroupDao2 groups = new UserGroupDao2(context, DbContext.current());
			final Set<String> names = new LinkedHashSet<>();
			for (final Long groupId : groups.findGroupIdsOfUser(session.getUserIdId(), connection)) {
				try {
					// Groups are looked up within the session's org; an id whose group comes back
					// null is skipped.
					final UserGroup group = groups.findGroup(groupId, session.getOrgId(), connection);
					if (group != null) {
						names.add(group.getName());
					}
				}
				catch (final ConfigException e) {
					// Wrapped as SQLException so hasAccess treats it like a database failure:
					// logged, and access refused.
					throw new SQLException("Cannot read user group " + groupId + ": " + e.getMessage(), e);
				}
			}
			// Assigned only after every group was read, so a failure leaves the cache unset and
			// the next call reads again.
			groupNames = names;
		}
		return groupNames;
	}

	/**
	 * The SecSign ID of the logged-in user, or null without one.
	 */
	public SecSignID getCurrentUser() {
		// A failed read is logged and leaves currentUser null, so the next call tries again, as it
		// does for a user without SecSign ID.
		if (currentUser == null && session != null && session.getUserIdId() != null) {
			try {
				currentUser = DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(session.getUserIdId(), connection);
			}
			catch (final SQLException e) {
				Log.warn("Cannot read the SecSign ID of user id " + session.getUserIdId() + ": " + e.getMessage());
			}
		}
		return currentUser;
	}


	/**
	 * The session of the logged-in user.
	 */
	public ApplicationSession getLoginUser() {
		return session;
	}

	/**
	 * The name of the logged-in user (his SecSign ID), for messages; "anonymous" without one.
	 */
	public String getUserName() {
		final SecSignID user = getCurrentUser();
		// Falls back to the user id when no SecSign ID was found, so messages still name the user.
		return user != null ? user.getSecSignId() : session != null && session.getUserIdId() != null ? "user id " + session.getUserIdId() : "anonymous";
	}

	/**
	 * Refuses (403) a user of the request who may not call the method.
	 */
	public void checkPermission(final String permission) throws PortalException {
		if (!hasAccess(permission, RequestContext.current(), connection)) {
			throw new PortalException("The user " + getUserName() + " may not call " + permission + ".", 403);
		}
	}

	/**
	 * Whether the checked session is that of a client of the portal's API.
	 */
	public boolean isApiSession() {
		return session != null && session.isApiSession();
	}

	/**
	 * The CSRF token of the request's session (a form posted back must carry it), or null
	 * without session.
	 */
	public String getCsrfToken() {
		return session == null ? null : session.getCsrfToken();
	}
}
