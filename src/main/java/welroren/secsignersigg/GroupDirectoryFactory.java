package welroren.secsignersigg;

/**
 * <p>Makes the {@link GroupDirectory} of a session in an organisation: either one of the chosen
 * kinds of directory ({@link #addDirectory(DirectoryType)}, ...) or the session's own
 * ({@link #getGroupDirectory()}).
 */
public class GroupDirectoryFactory
{
	private final ApplicationSession session;
	private final Long orgId;

	/**
	 * Instances come only from create.
	 */
	private GroupDirectoryFactory(ApplicationSession session, Long orgId)
	{
		this.session = session;
		this.orgId = orgId;
	}

	/**
	 * @param session the session whose user asks (may be null: then no Azure AD and no LDAP
	 *        directory of its own)
	 */
	public static GroupDirectoryFactory create(ApplicationSession session, Long orgId)
	{
		// Every directory this factory makes shares this session and org.
		return new GroupDirectoryFactory(session, orgId);
	}

	/**
	 * A directory over the kind: for LDAP the session's own LDAP directory.
	 */
	public GroupDirectory addDirectory(DirectoryType type)
	{
		// Each call builds a new GroupDirectory; further kinds are added on the returned object.
		return new GroupDirectory(session, orgId).addDirectory(type);
	}

	/**
	 * A directory over the kind: for LDAP the org's LDAP connectors granted the use case.
	 */
	public GroupDirectory addDirectory(DirectoryType type, int useCase)
	{
		return new GroupDirectory(session, orgId).addDirectory(type, useCase);
	}


	public GroupDirectory getGroupDirectory()
	{
		// The ID server always comes first. Azure AD wins over LDAP, so an Azure session never
		// also uses an LDAP directory.
		GroupDirectory directory = new GroupDirectory(session, orgId).addDirectory(DirectoryType.SECSIGNIDSERVER);
		if (session instanceof AzureSession)
		{
			directory.addDirectory(DirectoryType.AZUREAD);
		}
		else if (session != null && session.getLdapDir() != null)
		{
			directory.addDirectory(DirectoryType.LDAP);
		}
		return directory;
	}
}
