package welroren.secsignersigg;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * <p>The generic user groups of users, looked up in the directories of the request's session (see
 * {@link GroupDirectoryFactory#getGroupDirectory()}).
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class GroupLookupService
{
	@Inject
	private Connection connection;

	@Inject
	private ApplicationSession session;

	/**
	 * The IDs of the generic user groups of the groups the user of the SecSign ID belongs to; none
	 * for no SecSign ID. A directory that cannot be asked is left out.
	 */
	public Set<Long> getGenericGroupIds(SecSignID secSignId) throws ConfigException
	{
		Set<Long> ids = new LinkedHashSet<>();
		// A SecSign ID without a user id gives an empty set, not an error.
		if (secSignId != null && secSignId.getUserIdId() != null)
		{
			// Not strict: a failing directory is logged and skipped. The org is the session's.
			ids.addAll(GroupDirectoryFactory.create(session, session.getOrgId()).getGroupDirectory().getGroupIds(secSignId.getUserIdId(), connection, false));
		}
		return ids;
	}
}
