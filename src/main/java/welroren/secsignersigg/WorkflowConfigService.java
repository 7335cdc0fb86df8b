/*
 * Loads, caches and stores each organization's workflow configuration, and answers flag questions
 * from it. A config is built by merging the organization's single WorkflowConf row (or defaults
 * when there is none) with its name/value WorkflowSettings rows. It is then served through the
 * OrgConfigInheritance cache and a per-instance OrgCache. On load, licence and installation
 * settings switch off signing and timestamp flags, and switch off sealing flags when no seal
 * provider or seal exists. Saves go through the inheritance cache's update methods, which call the
 * upsert helpers, and refreshConfig drops that cache's entries for both tables.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowSettings;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowConfigService {
	
	/**
	 * Supplies the licence and installation config checked in loadConfig, and is handed to the DAO
	 * in getWorkflowCfg.
	 */
	@Inject
	private RequestContext settingsHolder;
	/**
	 * Every DAO and cache call in this class is passed this injected connection.
	 */
	@Inject
	private Connection connection;
	@Inject
	private ProviderService providerService;	
	
	/**
	 * Inheritance-aware config cache; loadConfig, loadRawConfig, saveConfig, saveSetting and
	 * refreshConfig all go through it under ConfigType.WORKFLOW_CONFIG.
	 */
	@Inject
	private OrgConfigInheritance cache;
	/**
	 * Used only by updatePortfolioConfigs, to update workflow schedules with each org's config.
	 */
	@Inject
	private ScheduleUpdater stepService;

	/**
	 * Instance-level cache in front of loadConfig; nothing in this class removes entries from it,
	 * so saveConfig, saveSetting and refreshConfig do not change what getConfig returns from an
	 * already filled entry.
	 */
	private OrgCache<WorkflowConf> configCache = new OrgCache<>();
	
	/**
	 * The cast relies on OrgConfigInheritance returning a WorkflowConfDao as the repository for
	 * WorkflowConf.
	 */
	public static WorkflowConfDao getConfigFactory() {
    	return (WorkflowConfDao) OrgConfigInheritance.createRepository(WorkflowConf.class);
    }

	public static WorkflowSettingsDao2 getSettingsFactory() {
    	return (WorkflowSettingsDao2) OrgConfigInheritance.createRepository(WorkflowSettings.class);
    }	

	/**
	 * Computes the config with loadConfig only for an org not yet in configCache; load failures
	 * surface as the unchecked WorkflowConfigException.
	 */
	public @NotNull WorkflowConf getConfig(final @NotNull Long orgId){
		return configCache.getOrCompute(orgId, i -> loadConfig(orgId));
	}
	
	/**
	 * The config of the org the workflow (template or portfolio's workflow) belongs to.
	 *
	 * @throws PortalException if there is no such workflow
	 */
	public @NotNull WorkflowConf getConfigOfWorkflow(final Long workflowId) throws PortalException {
		final Workflow workflow;
		try {
			// A null ID skips the lookup and falls through to the "no workflow" error below, so
			// null and unknown IDs fail the same way.
			workflow = null == workflowId ? null : DaoFactory.getDao(WorkflowDao.class).findById(workflowId, connection);
		} catch (SQLException e) {
			throw new PortalException("Cannot read the workflow " + workflowId + ": " + e.getMessage(), e);
		}
		if (null == workflow) {
			throw new PortalException("No workflow with the ID " + workflowId);
		}
		// The org comes from the stored workflow, not from the caller.
		return getConfig(workflow.getOrgId());
	}

	/**
	 * The inheritance cache supplies the merged config, calling buildConfig when it needs one, and
	 * runtime conditions then clear flags. Checked exceptions are wrapped in
	 * WorkflowConfigException so this method can serve as the getOrCompute function.
	 */
	private final @NotNull WorkflowConf loadConfig(final @NotNull Long orgId) {
		final WorkflowConf result;
		try {
			// The lambda builds for the org ID carried by the object the cache passes in.
			result = cache.getConfig(orgId, ConfigType.WORKFLOW_CONFIG, p -> {
				try {
					return buildConfig(p.getOrgId());
				} catch (ConfigException | SQLException ex) {
					throw new WorkflowConfigException(ex.getMessage(), ex);
				}}, connection);
		} catch (SQLException | ConfigException e) {
			throw new WorkflowConfigException("Cannot load config: "+e.getMessage(), e);
		}
		
		// Signature generation is disabled without a signing license
		if (! settingsHolder.getLicence().isSigningAllowed()) {
			result.setLocalSignaturesAllowed(Boolean.FALSE);
			result.setRemoteSignaturesAllowed(Boolean.FALSE);
		}
		
		// A missing or empty timestamp server URL disables both document and protocol timestamps.
		if (StringUtils.isEmpty(settingsHolder.getConfig().getOversigTimeStampServerUrl())) {
			Log.info("No timestamp server available. Will set timestamping to false in the config.");
			result.setCreateTsp(Boolean.FALSE);
			result.setProtocolTsp(Boolean.FALSE);
		}
		
		// No signing documents and protocols without a digital seal
		if (settingsHolder.getLicence().isSealingAllowed()) {
			// Sealing flags are cleared only when sealing is licensed yet neither a remote sealing
			// provider nor a local seal exists for the org; without the sealing licence they are
			// left as loaded.
			List<?> sealProviders;
			try {
				sealProviders = providerService.findRemoteProviders(17, true, orgId);
			} catch (SQLException | ConfigException | PortalException e) {
				throw new WorkflowConfigException("Cannot load sealing remote signature provider for org id '"+orgId+"' from database: "+e.getMessage(), e);
			}
			if (CollectionUtils.isEmpty(sealProviders)) {
				List<?> seals;
				try {
					seals = ServiceLocator.getInstance().getSealService().findSeals(orgId);
				} catch (SQLException | ConfigException | PortalException e) {
					throw new WorkflowConfigException("Cannot load seals: "+e.getMessage(), e);
				}
				if (seals.isEmpty()) {
					Log.info("Neither a remote signature provider for digital seals nor a local softtoken digitial seal available. Will set signing documents and protocols to false in the config.");
					result.setSealDocsAtEnd(Boolean.FALSE);
					result.setSealProtocolAtEnd(Boolean.FALSE);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Fails on more than one WorkflowConf row and uses WorkflowConfDao defaults when there is
	 * none. Package-private so the cache lambdas in this class can call it.
	 */
	final @NotNull WorkflowConf buildConfig(final @NotNull Long orgId) throws ConfigException, SQLException {
		Objects.requireNonNull(orgId, "Cannot get workflow config for org. OrgId is null.");
		final WorkflowConf pattern = new WorkflowConf();
		pattern.setOrgId(orgId);
		final List<WorkflowConf> found = getConfigFactory().find(pattern, connection);
		final WorkflowConf result;
		if (found.isEmpty()) {
			// if there is no entry in "WorkflowConf" table, use default values
			result = WorkflowConfDao.createDefault(orgId);
		} else if( found.size() != 1) {
			throw new ConfigException("Found "+found.size()+" entries in database table WorkflowConf for orgid '"+orgId+"'. Must be exactly 1." );
		} else {
			result = found.get(0);
		}
		
		// read values in WorkflowSettings table
		final WorkflowSettings settingsPattern = new WorkflowSettings();
		settingsPattern.setOrgId(orgId);
		// Collects settings into a name-to-value map; if two rows share a name, the one streamed
		// last is kept.
		final Map<String, String> settings = getSettingsFactory().find(settingsPattern, connection)
				.stream().collect(HashMap::new, (m,s) -> m.put(s.getName(), s.getValue()), HashMap::putAll);
		
		// merge WorkflowConf and WorkflowSettings entries
		final Map<String, String> merged = new HashMap<>();
		merged.putAll(result.getColumnValues());
		// Settings are put after the column values, so a key present in both takes the setting's
		// value.
		merged.putAll(settings);
		// The merged map replaces the config's values and is what getConfigValues returns.
		result.setValues(merged);
		
		return result;
	}
	
	/**
	 * Uses the same cache key as loadConfig, but when the lambda runs it empties the merged values
	 * map. None of the licence, timestamp or sealing adjustments are applied, and configCache is
	 * bypassed.
	 */
	public WorkflowConf loadRawConfig(@NotNull Long orgId) throws SQLException, ConfigException {
		final WorkflowConf result = cache.getConfig(orgId, ConfigType.WORKFLOW_CONFIG, p -> {
			try {
				final WorkflowConf config = buildConfig(p.getOrgId());
				config.setValues(new HashMap<>());
				return config;
			} catch (ConfigException | SQLException ex) {
				throw new WorkflowConfigException(ex.getMessage(), ex);
			}}, connection);
		
		return result;
	}
	
	public Map<String, String> getConfigValues(@NotNull Long orgId) throws PortalException{
		return getConfig(orgId).getValues();
	}



	public String getConfigValue(@NotNull final String key, @NotNull final Long orgId) throws PortalException {
		return getConfig(orgId).getString(key);
	}

	/**
	 * Writes through the inheritance cache, whose updater callback upserts the row for the
	 * callback's org. ConfigException and SQLException inside the callback become
	 * WorkflowConfigException.
	 */
	public void saveConfig(@NotNull WorkflowConf toSave, @NotNull final Long orgId) throws PortalException, SQLException, ConfigException {
		this.cache.updateConfigWithUpdater(orgId, ConfigType.WORKFLOW_CONFIG, toSave, (p, conf) -> {
			try {
				upsertConfig(conf, p.getOrgId());
				return 1l;
			} catch (ConfigException | SQLException ex) {
				throw new WorkflowConfigException(ex.getMessage(), ex);
			}
		}, connection);
	}

	/**
	 * More than one row is an error, matching buildConfig's rule of at most one WorkflowConf row
	 * per org.
	 */
	private final boolean configExists(@NotNull final Long orgId) throws ConfigException, SQLException {
		Objects.requireNonNull(orgId, "Cannot check workflow configuration for org. OrgId is null.");
		final WorkflowConf pattern = new WorkflowConf();
		pattern.setOrgId(orgId);
		final long count = getConfigFactory().count(pattern, connection);
		if(count > 1 ) {
			throw new ConfigException("Found "+count+" workflow configurations for org with ID '"+orgId+"'. Must be exactly 1!");
		}
		return count > 0;
	}
	
	/**
	 * A conf without an org ID is accepted. One whose org ID differs from orgId is rejected,
	 * because the update below matches rows by orgId alone.
	 */
	private final void upsertConfig(@NotNull final WorkflowConf workflowConf, @NotNull final Long orgId) throws ConfigException, SQLException {
		Objects.requireNonNull(workflowConf, "Given workflowConf BO must not be null.");
		Objects.requireNonNull(orgId, "Given orgID must not be null.");
		if(workflowConf.getOrgId() != null && !orgId.equals(workflowConf.getOrgId())) {
			throw new ConfigException("Cannot update workflow configuration, because given orgID is different than the orgID in the update pattern!" );
		}
		// Inserting defaults first gives the update below a row to match when the org had none.
		if(! configExists(orgId)) {
			final WorkflowConf defaultConf = WorkflowConfDao.createDefault(orgId);
			try {
				getConfigFactory().insert(defaultConf, connection);
			} catch (QueryException ex) {
				throw new ConfigException("Cannot insert default workflow config: "+ex.getMessage(), ex);
			}
		}
		final WorkflowConf pattern = new WorkflowConf();
		pattern.setOrgId(orgId);
		try {
			getConfigFactory().update(workflowConf, pattern, connection);
		}catch(QueryException ex) {
			throw new ConfigException("Cannot update workflow config: "+ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * The value may be null and is stored as given; only ConfigException from the upsert is
	 * wrapped for the cache callback.
	 */
	public void saveSetting(@NotNull String key, @Nullable String value, @NotNull final Long orgId) throws PortalException, SQLException, ConfigException {
		this.cache.updateConfigWithSupplier(orgId, ConfigType.WORKFLOW_CONFIG, p -> {
			try {
				upsertSetting(key, value, p.getOrgId());
				return 1l;
			} catch (ConfigException ex) {
				throw new WorkflowConfigException(ex.getMessage(), ex);
			}
		}, connection);
	}

	/**
	 * Replaces the setting by deleting every row with that org and name, then inserting one row
	 * stamped with the current date. Duplicate rows for the name are therefore reduced to one.
	 * Delete and insert are separate calls on the shared connection.
	 */
	final void upsertSetting(@NotNull String key, String value, @NotNull final Long orgId) throws ConfigException {
		Objects.requireNonNull(orgId, "Cannot update the workflow setting '" + key + "'. Org ID is null.");
		Objects.requireNonNull(key, "Cannot update the workflow setting. Setting name is null.");
		//remove entry for the specified key
		final WorkflowSettings pattern = new WorkflowSettings();
		pattern.setOrgId(orgId);
		pattern.setName(key);
		final long deleteCount;
		try {
			deleteCount = getSettingsFactory().delete(pattern, connection);
		} catch (ConfigException | SQLException ex) {
			throw new ConfigException("Cannot delete existing entries in WorkflowSettings for '"+key+"'.", ex);
		}
		Log.info("Deleted "+deleteCount+" entries in WorkflowSettings to store a new entry for '"+key+"'.");
		//store value in DB table
		final WorkflowSettings newSetting = new WorkflowSettings();
		newSetting.setOrgId(orgId);
		newSetting.setName(key);
		newSetting.setValue(value);
		newSetting.setDateChanged(new Date());
		try {
			getSettingsFactory().insert(newSetting, connection);
		} catch (QueryException|ConfigException|SQLException ex) {
			throw new ConfigException("Cannot insert entry in WorkflowSettings for '"+key+"': "+ex.getMessage(), ex);
		}
	}

	/**
	 * Updates workflow schedules for each org returned by OrgAccess.collectOrgIds, passing each
	 * one its own config.
	 */
	public void updatePortfolioConfigs(@NotNull final Long orgId) throws ConfigException, SQLException, PortalException {
		for(final Long o : OrgAccess.collectOrgIds(orgId)) {
			stepService.updateWorkflowSchedules(getConfig(o), connection);
		}
	}

	/**
	 * Drops the cache entries for settings first, then for the config; only the second call's
	 * count is returned.
	 */
	public long refreshConfig(@NotNull final Long orgId) throws ConfigException, SQLException {
		this.cache.deleteConfigFromSupplier(orgId, ConfigType.WORKFLOW_CONFIG, WorkflowConfigService::getSettingsFactory, connection);
		return this.cache.deleteConfigFromSupplier(orgId, ConfigType.WORKFLOW_CONFIG, WorkflowConfigService::getConfigFactory, connection);
	}
	
	/**
	 * A seal-documents-at-end value set on the portfolio wins over the config's. For example,
	 * portfolio false with config true gives false. A null config or portfolio gives false.
	 */
	public static boolean isWorkflowFlagEnabled(final WorkflowConf config, final WorkflPortfolio pf) {
		if (config == null || pf == null) {
			return false;
		}
		else {
			if (pf.getSealDocsAtEnd() != null) {
				return pf.getSealDocsAtEnd();
			}
			else {
				return BeanMapper.isTrue(config.getSealDocsAtEnd());
			}
		}
	}

	/**
	 * Same precedence as isWorkflowFlagEnabled, but for the seal-protocol-at-end flag.
	 */
	public static boolean isPortfolioFlagEnabled(final WorkflowConf config, final WorkflPortfolio pf) {
		if (config == null || pf == null) {
			return false;
		}
		else {
			if (pf.getSealProtocolAtEnd() != null) {
				return pf.getSealProtocolAtEnd();
			}
			else {
				return BeanMapper.isTrue(config.getSealProtocolAtEnd());
			}
		}
	}
	
	/**
	 * Maps a workflow action type ID to its forbid-same-signer setting key and returns whether
	 * that setting is enabled; an ID without a case is logged and gives false.
	 */
	public static boolean isSameSignerForbidden(final WorkflowConf config, final int actionTypeId) {
		switch (actionTypeId) {
			case 1:		
				return config.isEnabled("forbidsamesigner_viewcheck");
			case 2:
				return config.isEnabled("forbidsamesigner_simplesig");
			case 3:
				return config.isEnabled("forbidsamesigner_advsig");
			case 4:
				return config.isEnabled("forbidsamesigner_qualsig");	
			case 5:
				return config.isEnabled("forbidsamesigner_seal");							
			case 8:
				return config.isEnabled("forbidsamesigner_remote_advsig");
			case 9:
				return config.isEnabled("forbidsamesigner_remote_qualsig");			
			case 17:
				return config.isEnabled("forbidsamesigner_remote_seal");							
			case 24:
				return config.isEnabled("forbidsamesigner_initials");
			case 21:
				return config.isEnabled("forbidsamesigner_secsigner");			
			default:
				Log.info("Unknown workflow action type " + actionTypeId);
				return false;
		}
	}
	
	/**
	 * Returns true at the first enabled setting among the keys of
	 * WorkflowSettingsDao2.knownSettings.
	 */
	public static boolean isAnySameSignerForbidden(final WorkflowConf config) {
		for (String setting : WorkflowSettingsDao2.knownSettings.keySet()) {
			if (config.isEnabled(setting)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a non-empty value is parsed, and Boolean.parseBoolean gives true just for "true" in any
	 * case, so a missing, empty or other value gives false.
	 */
	public boolean isPermissionCheckOnStart(@NotNull final Long orgId) throws PortalException {
		String permissonCheckOnStart = getConfigValue("check_permissions_on_wf_start", orgId);
		return StringUtils.isNotEmpty(permissonCheckOnStart) ? Boolean.parseBoolean(permissonCheckOnStart) : false;
	}

	public boolean isPermissionCheckEnabled(@NotNull final Long orgId) throws PortalException {
		String isChkPermissionEnabled = getConfigValue("check_permissions", orgId);
		return StringUtils.isNotEmpty(isChkPermissionEnabled) ? Boolean.parseBoolean(isChkPermissionEnabled) : false;
	}
	
	/**
	 * Unchecked wrapper that lets checked config and SQL errors escape from the cache lambdas and
	 * loadConfig.
	 */
	static class WorkflowConfigException extends ServiceStateException {
		private static final long serialVersionUID = 2851807669927698927L;

		public WorkflowConfigException(String msg, Throwable cause) {
			super(msg, cause);
		}
		
	}

	/**
	 * The stored workflow configuration (row) with the id, or null.
	 */
	public WorkflowConf getWorkflowCfg(Long id) throws SQLException
	{
		// Reads the row by its own ID directly, bypassing both caches and the settings merge.
		return id == null ? null : new WorkflowConfDao(settingsHolder, null).findById(id, connection);
	}
}
