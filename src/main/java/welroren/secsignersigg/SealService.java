package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

/**
 * <p>Finds the local digital seals of an org: its soft sign units (soft tokens) that are seals.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SealService
{
	@Inject
	private Connection connection;

	@Inject
	private OrgConfigInheritance inheritance;

	/**
	 * The org's active soft token seals (through the config inheritance, so a tenant sees what its
	 * org lets it see).
	 */
	public List<SoftSignUnit> findSeals(@NotNull Long orgId) throws SQLException, ConfigException, PortalException
	{
		// Both flags must match, so inactive units and soft tokens that are not seals are left
		// out.
		SoftSignUnit pattern = new SoftSignUnit();
		pattern.setIsSeal(Boolean.TRUE);
		pattern.setActive(Boolean.TRUE);
		// The injected request-scoped connection is used, and orgId must not be null.
		return inheritance.getConfigListByPattern(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, pattern, connection);
	}
}
