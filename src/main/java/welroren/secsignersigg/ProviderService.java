package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * <p>Finds the remote signature providers of an org (through the config inheritance, so a tenant
 * sees what its org lets it see) that serve a workflow action type.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ProviderService
{
	@Inject
	private Connection connection;

	@Inject
	private OrgConfigInheritance inheritance;

	/**
	 * The org's providers that allow the signature of the remote action type: 8 advanced,
	 * 9 qualified, 17 digital seal. No provider serves another action type.
	 *
	 * @param activeOnly whether only activated providers count
	 */
	public List<RemoteSigProv> findRemoteProviders(int actionTypeId, boolean activeOnly, @NotNull Long orgId)
			throws SQLException, ConfigException, PortalException
	{
		RemoteSigProv pattern = new RemoteSigProv();
		// Each action type sets one allowed flag of the pattern, so only providers with that flag
		// match.
		switch (actionTypeId)
		{
			case 8:
				pattern.setAdvancedSigAllowed(Boolean.TRUE);
				break;
			case 9:
				pattern.setQualSigAllowed(Boolean.TRUE);
				break;
			case 17:
				pattern.setDigSealSigAllowed(Boolean.TRUE);
				break;
			default:
				// Any other action type gets an immutable empty list without a query.
				return Collections.emptyList();
		}
		if (activeOnly)
		{
			// When active is left unset, activated and inactive providers match alike.
			pattern.setActive(Boolean.TRUE);
		}
		return inheritance.getConfigListByPattern(orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, pattern, connection);
	}

	/**
	 * The org's remote signature providers (of every kind).
	 *
	 * @param activeOnly whether only activated providers count
	 */
	public List<RemoteSigProv> getProviders(boolean activeOnly, @NotNull Long orgId) throws SQLException, ConfigException, PortalException
	{
		RemoteSigProv pattern = new RemoteSigProv();
		if (activeOnly)
		{
			pattern.setActive(Boolean.TRUE);
		}
		return inheritance.getConfigListByPattern(orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, pattern, connection);
	}

	/**
	 * The org's remote signature provider of the id, or null if the org has none of the id (or, with
	 * activeOnly, it is not activated).
	 */
	public RemoteSigProv find(Long providerId, boolean activeOnly, @NotNull Long orgId) throws SQLException, ConfigException, PortalException
	{
		// Loads all of the org's providers and compares ids in memory.
		for (RemoteSigProv provider : getProviders(activeOnly, orgId))
		{
			// A null providerId never matches, so the result is then null.
			if (provider.getId().equals(providerId))
			{
				return provider;
			}
		}
		return null;
	}
}
