/*
 * Configuration handler for workflow presets. It loads presets through WorkflowPresetLoader,
 * stores preset-to-group links as children, and serves a CRUD handler cached for the last
 * organization opened. When an organization is assigned, all of its existing presets are deleted
 * first. Read, create, update and delete permissions map to the signature-portal preset REST
 * methods, and the handler reports itself copyable.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

public class WorkflowPresetConfigHandler extends ConfigService<WorkflowPreset, WorkflowPresetDao> {

	@NotNull
	private static Set<String> readPermissions = CollectionUtils.asSet("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails");

	@NotNull
	private static Set<String> writePermissions = CollectionUtils.asSet("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset");

	/**
	 * This cache is filled on an openHandler call and reused for later calls with the same
	 * orgId.
	 */
	private CrudService<WorkflowPreset> cache;

	/**
	 * The organization the cache was built for; this field and the cache are set together inside
	 * the synchronized openHandler.
	 */
	private Long cacheOrgId;

	@NotNull
	@Override
	public ConfigType getType() {
		return ConfigType.WORKFLOW_PRESET_CONFIG;
	}

	@Override
	public WorkflowPreset createDefault(@NotNull Long orgId) {
		return null;
	}

	@NotNull
	@Override
	public Class<WorkflowPreset> getEntityClass() {
		return WorkflowPreset.class;
	}

	@NotNull
	@Override
	public Class<WorkflowPresetDao> getDaoClass() {
		return WorkflowPresetDao.class;
	}

	@NotNull
	@Override
	public Set<String> getReadPermissions() {
		return readPermissions;
	}

	@NotNull
	@Override
	public Set<String> getWritePermissions() {
		return writePermissions;
	}

	@NotNull
	@Override
	public List<WorkflowPreset> loadByOrgId(@NotNull Long orgId, Connection con) {
		// The connection is not passed on: WorkflowPresetLoader builds the presets from the
		// organization's default workflow configuration.
		return WorkflowPresetLoader.load(orgId, WorkflowConfDao.createDefault(orgId));
	}

	@NotNull
	@Override
	public WorkflowPreset newEntity() {
		return new WorkflowPreset();
	}

	@NotNull
	@Override
	public List<String> getTransientFields() {
		// GenericUserGroupId is the single field reported as transient.
		return Collections.singletonList("GenericUserGroupId");
	}

	@NotNull
	@Override
	public List<ConfigService.KeyedEntry<WflPresetGrps>> loadChildren(@NotNull Long id, Connection connection) {
		try {
			// Each group link found for the organization becomes a KeyedEntry under the key
			// WorkflowPresetId; lookup failures give an empty list.
			return DaoFactory.getDao(WflPresetGrpsDao.class).findByOrgId(id, connection).stream().map(wpg -> new KeyedEntry<WflPresetGrps>("WorkflowPresetId", wpg)).collect(Collectors.toList());
		} catch (ConfigException | SQLException ex) {
			Log.error(ex, "Cannot get referenced entities.");
			return Collections.emptyList();
		}
	}

	@Override
	public <B extends BaseConfig> void prepareFor(B child, Connection connection) {
		if (child == null || child.getClass() != WflPresetGrps.class) {
			return;
		}
		WflPresetGrps wpg = (WflPresetGrps) child;
		try {
			// A failed insert is only logged and the method returns normally, so the surrounding
			// operation goes on without that link.
			DaoFactory.getDao(WflPresetGrpsDao.class).insert(wpg, connection);
		} catch (QueryException | ConfigException | SQLException ex) {
			Log.error(ex, "Cannot add referenced entity " + child);
		}
	}

	@Override
	public void onOrgAssigned(@NotNull Long orgId, Connection connection) {
		try {
			// Failures are rethrown as an unchecked ConfigRuntimeException that carries the cause.
			ServiceLocator.getInstance().getWorkflowService().deleteWorkflowPresets(orgId);
		} catch (ConfigException | SQLException | PortalException ex) {
			throw new ConfigRuntimeException("Cannot delete workflow presets in tenant in prerequisites check.", ex);
		}
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

	@Override
	public synchronized CrudService<WorkflowPreset> openHandler(@NotNull Long orgId, Connection connection) throws CrudException {
		// A cached handler is returned only if it was built for the same organization.
		if (cache != null && orgId.equals(cacheOrgId)) {
			return cache;
		} else {
			// A fresh provider is filled with every preset loaded for the organization. Only one
			// organization is kept, so opening org 1, then org 2, then org 1 reloads on the third
			// call.
			WorkflowPresetProvider2 wpp = new WorkflowPresetProvider2();
			wpp.saveAll(loadByOrgId(orgId, connection));
			cache = wpp;
			cacheOrgId = orgId;
			return wpp;
		}
	}
}
