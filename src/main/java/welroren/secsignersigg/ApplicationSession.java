package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

/**
 * <p>The session of a user: who is logged in, for which organization. A visitor's session has no
 * user until his login is accepted ({@link #logIn}); while a login runs it holds the login's auth
 * session. It belongs to one request's registry; services that hold it are request-scoped.
 */
public class ApplicationSession implements UiStateStore
{
	private final String sessionId;
	/**
	 * These fields are volatile so that other threads see the values a logIn writes. The two
	 * fields are written one after the other, not as one step.
	 */
	private volatile Long orgId;
	private volatile Long userIdId;
	/**
	 * Guarded by getCsrfToken's lock.
	 */
	private String csrfToken;
	/** The auth session of the login running in this session; 0 for none. */
	private volatile long authSessionId;
	/** The LDAP directory the user logged in through, or null. */
	private final ExtLdapDir ldapDir;
	/** The states of the portal's pages the user saved, by page and step. */
	private final transient Map<UiStateKey, SavedUiState> uiStates = new ConcurrentHashMap<>();
	/** The version of the product the user logged in with; 0 when the login did not tell. */
	private int productVersion;

	public ApplicationSession(String sessionId, Long orgId, Long userIdId)
	{
		// Without a directory, isLdapSearchEnabled is true and getLdapServer is null.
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

	/** Whether a user is logged in in this session. */
	public boolean isLoggedIn()
	{
		// userIdId is null for a visitor and for an org's session.
		return userIdId != null;
	}

	/**
	 * The user of the UserId row of the org has logged in in this session; its login ends.
	 */
	public void logIn(Long orgId, Long userIdId)
	{
		this.orgId = orgId;
		this.userIdId = userIdId;
		// The login has ended, so the auth session resets to 0 (none).
		this.authSessionId = 0;
	}

	/** The auth session of the login running in this session; 0 for none. */
	public long getAuthSessionId()
	{
		return authSessionId;
	}

	public void setAuthSessionId(long authSessionId)
	{
		this.authSessionId = authSessionId;
	}

	/** The login running in this session has ended without the user logging in. */
	public void clearAuthSession()
	{
		this.authSessionId = 0;
	}

	/**
	 * The id of the logged-in user's UserId row.
	 */
	public Long getUserIdId()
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


	/**
	 * The logged-in user's UserId row, read on the request's connection; null if it is gone.
	 */
	public UserId getLoggedInUserId()
	{
		try
		{
			// The connection is the one the ServiceLocator holds for this request.
			return DaoFactory.getDao(UserIdRepository.class).findById(userIdId, ServiceLocator.getService(Connection.class));
		}
		catch (ConfigException | SQLException e)
		{
			// Checked failures become unchecked so the getter needs no throws clause.
			throw new IllegalStateException("Cannot read the user of session " + sessionId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The logged-in user's UserId row with its PIN account (the account of an API user), read on
	 * the request's connection; null if the user is gone.
	 */
	public UserId getPinAccount()
	{
		UserId user = getLoggedInUserId();
		// The PIN is read only when the row does not already carry one; a null user is returned as
		// is.
		if (user != null && user.getPin() == null)
		{
			try
			{
				user.setPin(DaoFactory.getDao(PinRepository.class).findPin(user.getId(), user.getOrgId(), ServiceLocator.getService(Connection.class)));
			}
			catch (ConfigException | SQLException e)
			{
				throw new IllegalStateException("Cannot read the PIN account of session " + sessionId + ": " + e.getMessage(), e);
			}
		}
		return user;
	}

	/**
	 * The id the user's profile is kept under: the user's id.
	 */
	public Long getProfileId()
	{
		return userIdId;
	}

	/**
	 * How the session was opened: 19 by an API user (a PIN account), else 1 by a user's login (an
	 * external signer's session tells its own type).
	 */
	public int getLoginType()
	{
		// Only the apiSession flag decides this: true gives 19, false gives 1.
		return isApiSession() ? 19 : 1;
	}

	/**
	 * The id the user logged in with: the user's id.
	 */
	public Long getLoginId()
	{
		return userIdId;
	}

	/**
	 * The logged-in user's SecSign ID, read on the request's connection; null if the user has none.
	 */
	public SecSignID getLoggedInSecSignId()
	{
		try
		{
			return DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(userIdId, ServiceLocator.getService(Connection.class));
		}
		catch (ConfigException | SQLException e)
		{
			throw new IllegalStateException("Cannot read the SecSign ID of session " + sessionId + ": " + e.getMessage(), e);
		}
	}


	/**
	 * The name of the logged-in user's SecSign ID, or null if the user has none.
	 */
	public String getLoggedInUserName()
	{
		SecSignID secSignId = getLoggedInSecSignId();
		return secSignId == null ? null : secSignId.getSecSignId();
	}


	/**
	 * Whether the logged-in user has the right (a REST method permission, see
	 * {@link AccessChecker#hasAccess(String, RequestContext, Connection)}).
	 */
	public boolean hasPermission(String right, RequestContext context, Connection connection)
	{
		// Each call builds a new checker; hasPermissionList shares one across its whole list.
		return new AccessChecker(this, connection).hasAccess(right, context, connection);
	}


	/**
	 * Whether the logged-in user has all the rights of the list.
	 */
	public boolean hasPermissionList(List<String> rights, RequestContext context, Connection connection)
	{
		AccessChecker checker = new AccessChecker(this, connection);
		// An empty list yields true; the loop stops at the first right that is missing.
		for (String right : rights)
		{
			if (!checker.hasAccess(right, context, connection))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the session is one of an org rather than of a user: it has an org but no user (and
	 * is no signer's session).
	 */
	public static boolean isOrgSession(ApplicationSession session)
	{
		// A SecSignerSession never counts, even with an org and no user.
		return session != null && !(session instanceof SecSignerSession) && session.getOrgId() != null && session.getUserIdId() == null;
	}

	/**
	 * Whether the session is restricted to one task outside the dashboard (a smartcard renewal):
	 * its pages show no admin sections to hide.
	 */
	public static boolean isRestricted(ApplicationSession session)
	{
		return session instanceof SmartcardRenewalSession;
	}

	/**
	 * Whether the server grants the right at all: a role of the server that applies in the
	 * context has it.
	 */
	public static boolean isGranted(String right, RequestContext context)
	{
		// Stops at the first role that applies and grants the right; with no roles this is false.
		for (PermissionRole role : PermissionRole.getRoles())
		{
			if (role.accepts(context) && role.grants(right))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The version of the product the user logged in with; 0 when the login did not tell.
	 */
	public int getProductVersion()
	{
		return productVersion;
	}

	public void setProductVersion(int productVersion)
	{
		this.productVersion = productVersion;
	}

	/**
	 * The placeholders of the session for its pages: "%secsignid%" (the user's SecSign ID, empty
	 * without one), "%userid%" and "%orgid%".
	 */
	public Map<String, Object> getSessionPlaceholders(RequestContext context, Connection connection)
	{
		Map<String, Object> placeholders = new LinkedHashMap<>();
		String name = getLoggedInUserName();
		// An empty string stands in for a missing SecSign ID, so the value is never null.
		placeholders.put("%secsignid%", name == null ? "" : name);
		// The user and org ids are null when the session has none.
		placeholders.put("%userid%", userIdId);
		placeholders.put("%orgid%", orgId);
		return placeholders;
	}

	/**
	 * Whether the user's logins into SAML service providers may be started by the server as
	 * identity provider (IdP-initiated): the SAML identity provider is licensed.
	 */
	public boolean isIdpInitiatedSamlAllowed(RequestContext context, Connection connection)
	{
		return context.getLicence().isSamlIdpLicensed();
	}

	/**
	 * Whether the logged-in user is a system administrator: a member of the SysAdmin group of his
	 * org.
	 */
	public boolean isSysAdmin(RequestContext context, Connection connection) throws SQLException
	{
		return new AccessChecker(this, connection).isMember(PermissionRole.SYSADMIN_GROUP, context, connection);
	}

	/**
	 * Whether the logged-in user is a tenant administrator: a member of his org's tenant
	 * administrator group.
	 */
	public boolean isTenantAdmin() throws ConfigException, SQLException
	{
		Connection connection = ServiceLocator.getService(Connection.class);
		UserGroupDao2 groups = new UserGroupDao2(RequestContext.current(), DbContext.current());
		// If the org has no tenant administrator group, this is false and no membership is read.
		Long groupId = groups.findGroupId(TenantRoleType.TENANT_ADMIN.getDisplayName(), orgId, connection);
		return groupId != null && groups.isMember(userIdId, groupId, connection);
	}

	/**
	 * Whether the logged-in user may see all user groups of a tenant: a member of his org's
	 * SysAdmin or tenant administrator group (found through the group service).
	 */
	public boolean isPrivileged(UserGroupService groups, Connection connection)
	{
		welroren.user.bo.UserGroup pattern = new welroren.user.bo.UserGroup();
		pattern.setOrgId(orgId);
		try
		{
			UserGroupDao2 members = new UserGroupDao2(RequestContext.current(), DbContext.current());
			for (welroren.user.bo.UserGroup group : groups.findByExample(pattern))
			{
				// Groups are matched by name, and membership in either group is enough.
				if ((PermissionRole.SYSADMIN_GROUP.equals(group.getName()) || TenantRoleType.TENANT_ADMIN.getDisplayName().equals(group.getName()))
					&& members.isMember(userIdId, group.getId(), connection))
				{
					return true;
				}
			}
			return false;
		}
		catch (CrudException | SQLException e)
		{
			throw new IllegalStateException("Cannot read the user groups of session " + sessionId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Whether this is the session of an external signer, who is no user of the portal and opened a
	 * workflow step through the link of a mail ({@link SecSignerSession}).
	 */
	public boolean isExternSignerSession()
	{
		// Subclasses for external signers override this; the base session is never one.
		return false;
	}

	/**
	 * Whether the session is that of an external signer; false for none.
	 */
	public static boolean isExternalSession(ApplicationSession session)
	{
		return session != null && session.isExternSignerSession();
	}

	/** Whether the session is that of a client of the portal's API (not of a user at its pages). */
	private volatile boolean apiSession;

	/**
	 * Whether the session is that of a client of the portal's API rather than of a user at the
	 * portal's pages; the API's clients may override some of the workflow settings only where the
	 * workflow config allows it to them.
	 */
	public boolean isApiSession()
	{
		return apiSession;
	}

	public void setApiSession(boolean apiSession)
	{
		this.apiSession = apiSession;
	}

	/**
	 * Whether users unknown to the portal may be looked up in the org's LDAP directories: when the
	 * user logged in through none of them.
	 */
	public boolean isLdapSearchEnabled()
	{
		// ldapDir is final, so this stays the same for the whole session.
		return ldapDir == null;
	}

	/**
	 * The session's values a document's form fields may be filled with: the session, org and user
	 * ids.
	 */
	public Map<String, Object> getSessionData()
	{
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("sessionid", sessionId);
		data.put("orgid", orgId);
		data.put("useridid", userIdId);
		return data;
	}

	/**
	 * Whether the session has no user: nobody logged in and no external signer's link opened it.
	 */
	public boolean isAnonymous()
	{
		return !isLoggedIn() && !isExternSignerSession();
	}

	/**
	 * The search at the LDAP server of the directory the user logged in through, or null if he
	 * logged in through none (or the org has removed it).
	 */
	public LdapUserSearch getLdapServer() throws SQLException, ConfigException
	{
		return ldapDir == null ? null
			: new LdapConnectorDao(RequestContext.current(), DbContext.current()).findConnector(ldapDir.getId(), orgId, false, ServiceLocator.getService(Connection.class));
	}

	/**
	 * The searches at the org's LDAP directories its users log in through (use case 14), which may
	 * approve a signature; null if the org has none.
	 */
	public List<LdapUserSearch> getAuthDirConfs() throws SQLException, ConfigException
	{
		List<LdapUserSearch> directories = new LdapConnectorDao(RequestContext.current(), DbContext.current()).findConnectors(14, orgId,
			ServiceLocator.getService(Connection.class));
		// An empty list becomes null; callers test for null, not for empty.
		return directories.isEmpty() ? null : directories;
	}

	/**
	 * The directory of {@link #getAuthDirConfs()} that approves the user's signatures: the one he
	 * logged in through, else the first; null if the org has none.
	 */
	public LdapUserSearch getDefaultAuthDirConf() throws SQLException, ConfigException
	{
		List<LdapUserSearch> directories = getAuthDirConfs();
		if (directories == null)
		{
			return null;
		}
		for (LdapUserSearch directory : directories)
		{
			// When the user logged in through no directory, no entry matches and the first is
			// used.
			if (ldapDir != null && ldapDir.getId().equals(directory.getDirId()))
			{
				return directory;
			}
		}
		// The first is whichever findConnectors returns first.
		return directories.get(0);
	}

	@Override
	public void saveUiState(UiStateKey key, UiState state)
	{
		// ConcurrentHashMap rejects null keys. A later save under the same key replaces the
		// earlier one.
		uiStates.put(key, new SavedUiState(state));
	}

	@Override
	public SavedUiState loadUiState(UiStateKey key)
	{
		// Null when nothing was saved under the key.
		return uiStates.get(key);
	}

	/**
	 * The session's CSRF token, made when first asked for: a random value forms posted back in
	 * the session carry.
	 */
	public synchronized String getCsrfToken()
	{
		// The method is synchronized so two first calls at the same time cannot make two different
		// tokens.
		if (csrfToken == null)
		{
			csrfToken = SecSignerSession.createAccessToken();
		}
		return csrfToken;
	}
}
