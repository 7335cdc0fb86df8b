package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ContactDirConfig;

/**
 * <p>The contact directory feature of an org: whether its users have contact directories, as its
 * contact directory settings (ContactDirConfig, for a tenant as the tenant configuration inherits
 * them) say.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirectoryFeature
{
	@Inject
	private OrgConfigInheritance inheritance;

	@Inject
	private Connection connection;

	private Long orgId;

	/**
	 * The feature of the org.
	 */
	public ContactDirectoryFeature forOrg(Long orgId)
	{
		// A new instance carries the org, so this request-scoped service keeps no org of its own
		// and can hand out features for several orgs in one request.
		ContactDirectoryFeature feature = new ContactDirectoryFeature();
		feature.inheritance = inheritance;
		feature.connection = connection;
		feature.orgId = orgId;
		return feature;
	}

	/**
	 * Whether the org's contact directory settings are active.
	 *
	 * @throws PortalException if they cannot be read
	 */
	public boolean isEnabled() throws PortalException
	{
		try
		{
			ContactDirConfig config = inheritance.getConfigForOrg(orgId, ConfigType.CONTACT_DIR_CONFIG, connection);
			// A missing config counts as disabled, and so does an active flag that is null.
			return config != null && Boolean.TRUE.equals(config.getActive());
		}
		catch (SQLException | ConfigException e)
		{
			throw new PortalException("Cannot read the contact directory settings of org " + orgId + ": " + e.getMessage(), 500, e);
		}
	}
}
