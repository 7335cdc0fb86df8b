package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.StripeConfig;

/**
 * <p>The Stripe settings of the organizations (one {@link StripeConfig} row per org), read and
 * written with the request's connection.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class StripeService
{
	@Inject
	private Connection connection;

	/**
	 * The org's Stripe settings, or null if it has none.
	 */
	public StripeConfig getConfig(Long orgId) throws SQLException
	{
		StripeConfig pattern = new StripeConfig();
		pattern.setOrgId(orgId);
		List<StripeConfig> found = dao().find(pattern, connection);
		// The lookup uses a pattern that has only orgId set, so at most the org's own row matches.
		// The fallback supplier makes an org without settings give null instead of throwing.
		return BaseDao.firstOrDefault(found, "Stripe configs", orgId, () -> null);
	}

	/**
	 * Whether the org sells user contingents through Stripe: it has settings with an environment
	 * (live or test) chosen and the user contingent use case switched on.
	 */
	public boolean isUseCaseEnabled(Long orgId) throws SQLException
	{
		StripeConfig config = getConfig(orgId);
		// A null flag counts as off. A null liveEnv means no environment is chosen, so the use
		// case is off even if the flag is set.
		return config != null && config.getLiveEnv() != null && Boolean.TRUE.equals(config.getUserContingentEnabled());
	}

	/**
	 * Writes the set values (and the null fields) of the config to the row of its org, or inserts
	 * it if the org has none.
	 */
	public void saveConfig(StripeConfig config) throws ConfigException, SQLException
	{
		StripeConfig where = new StripeConfig();
		where.setOrgId(config.getOrgId());
		try
		{
			// The row is matched by orgId alone, so an org never gets a second settings row
			// through this method.
			if (dao().count(where, connection) == 0)
			{
				dao().insert(config, connection);
			}
			else
			{
				dao().update(config, where, connection);
			}
		}
		catch (QueryException e)
		{
			// Query errors become ConfigException with the org id. SQLException passes through
			// unchanged.
			throw new ConfigException("Cannot save the Stripe settings of org " + config.getOrgId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Removes the keys of one environment (live or test) from the org's settings; if that
	 * environment was in use, Stripe is switched off (no environment chosen).
	 */
	public void deleteEnvironment(Long orgId, boolean live) throws SQLException, ConfigException
	{
		StripeConfig config = getConfig(orgId);
		if (config == null)
		{
			// An org without settings has no keys to remove, so nothing is written.
			return;
		}
		StripeConfig values = new StripeConfig();
		values.setOrgId(orgId);
		if (live)
		{
			values.setNullFields("apiKeyLive", "webHookKeyLive");
		}
		else
		{
			values.setNullFields("apiKeyTest", "webHookKeyTest");
		}
		// The null check comes first because comparing a null Boolean with a boolean unboxes it
		// and throws NullPointerException.
		if (config.getLiveEnv() != null && config.getLiveEnv() == live)
		{
			// The environment's keys are named again together with liveEnv, so they are cleared
			// whether this call replaces or adds to the earlier list.
			values.setNullFields(live ? new String[] { "apiKeyLive", "webHookKeyLive", "liveEnv" } : new String[] { "apiKeyTest", "webHookKeyTest", "liveEnv" });
		}
		// values holds only orgId and the null fields, so the other settings stored for the org
		// stay as they are.
		saveConfig(values);
	}

	private BaseDao<StripeConfig> dao()
	{
		return OrgConfigInheritance.createRepository(StripeConfig.class);
	}
}
