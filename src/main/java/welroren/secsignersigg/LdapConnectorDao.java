package welroren.secsignersigg;

import java.util.Set;
import java.util.LinkedHashSet;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;

/**
 * DAO for the LDAP directories (ExtLdapDir).
 */
public class LdapConnectorDao extends BaseDao<ExtLdapDir>
{
	public LdapConnectorDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ExtLdapDir newEntity()
	{
		return new ExtLdapDir();
	}

	/**
	 * The search at the org's LDAP connector with the id.
	 *
	 * @param required whether a missing connector is an error; else null is returned
	 * @throws ConfigException if the org has no such connector and it is required
	 */
	public LdapUserSearch findConnector(Long ldapConnectorId, Long orgId, boolean required, Connection connection) throws SQLException, ConfigException
	{
		ExtLdapDir pattern = newEntity();
		pattern.setId(ldapConnectorId);
		pattern.setOrgId(orgId);
		// A null id counts as not found, and no query is run.
		List<ExtLdapDir> found = ldapConnectorId == null ? List.of() : find(pattern, connection);
		if (found.isEmpty())
		{
			if (required)
			{
				throw new ConfigException(2, "Org " + orgId + " has no LDAP connector " + ldapConnectorId + ".");
			}
			return null;
		}
		// If several connectors match, only the first one found is used.
		return new LdapUserSearch(found.get(0));
	}

	/**
	 * The searches at the org's LDAP connectors that are granted the use case.
	 */
	public List<LdapUserSearch> findConnectors(int useCase, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		ExtLdapDir pattern = newEntity();
		pattern.setOrgId(orgId);
		ExtLdapUseCase granted = new ExtLdapUseCase();
		granted.setPermission(Long.valueOf(useCase));
		ExtLdapUseCase selected = new ExtLdapUseCase();
		selected.setUseCaseType(0L);
		granted.setSelectPattern(selected);
		try
		{
			// Only connectors whose id is among the ids selected through granted are kept. A
			// failure while building the condition is reported as ConfigException.
			pattern.addCondition(pattern.getIdFieldName(), BaseConfig.IN, granted);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot select the LDAP connectors of use case " + useCase + ": " + e.getMessage(), e);
		}
		List<LdapUserSearch> searches = new ArrayList<>();
		for (ExtLdapDir dir : find(pattern, connection))
		{
			searches.add(new LdapUserSearch(dir));
		}
		return searches;
	}

	/**
	 * The searches at the org's LDAP connectors that are granted one of the use cases.
	 */
	public Set<LdapUserSearch> getLdapSearches(int[] useCases, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		// A connector granted several of the use cases is kept once, by directory id, in the order
		// it was first found.
		Set<Long> seen = new LinkedHashSet<>();
		Set<LdapUserSearch> searches = new LinkedHashSet<>();
		// One query runs per use case; an empty array gives an empty set.
		for (int useCase : useCases)
		{
			for (LdapUserSearch search : findConnectors(useCase, orgId, connection))
			{
				if (seen.add(search.getDirId()))
				{
					searches.add(search);
				}
			}
		}
		return searches;
	}
}
