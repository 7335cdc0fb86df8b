package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * <p>The workflow presets the user of the request may start: those of his org (through the
 * config inheritance, so a tenant sees what its org lets it see).
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class PresetService
{
	@Inject
	private Connection connection;

	@Inject
	private ApplicationSession session;

	@Inject
	private OrgConfigInheritance inheritance;

	/**
	 * The presets of the session's org for direct signatures or for workflows.
	 *
	 * @param directSig         true for the direct signature presets, false for the others
	 * @param groupsRestricted  whether a preset given to user groups (WflPresetGrps) counts only
	 *                          for their members; a preset given to no group is for everybody
	 */
	public List<WorkflowPreset> getPresets(boolean directSig, Boolean groupsRestricted) throws SQLException, ConfigException, PortalException
	{
		WorkflowPreset pattern = new WorkflowPreset();
		// Keeps the menu order; the filters below only remove presets, so they never reorder them.
		pattern.setOrderBy("menuItemIndex");
		List<WorkflowPreset> presets = new ArrayList<>();
		for (WorkflowPreset preset : inheritance.getConfigListByPattern(session.getOrgId(), ConfigType.WORKFLOW_PRESET_CONFIG, pattern, connection))
		{
			// A null direct-signature flag counts as false, so such a preset is listed only when
			// directSig is false.
			if (Boolean.TRUE.equals(preset.getDirectSig()) == directSig)
			{
				presets.add(preset);
			}
		}
		// Without the restriction (false or null), or with nothing left to filter, the group
		// tables are not read.
		if (!Boolean.TRUE.equals(groupsRestricted) || presets.isEmpty())
		{
			return presets;
		}
		Map<Long, Set<Long>> groupsOfPreset = new HashMap<>();
		for (WflPresetGrps group : DaoFactory.getDao(WflPresetGrpsDao.class).findByOrgId(session.getOrgId(), connection))
		{
			groupsOfPreset.computeIfAbsent(group.getWorkflowPresetId(), id -> new HashSet<>()).add(group.getUserGroupId());
		}
		Set<Long> userGroups = new UserGroupDao2(RequestContext.current(), DbContext.current()).findGroupIdsOfUser(session.getUserIdId(), connection);
		// A preset stays if it is given to no group or to at least one of the user's groups. For
		// example, a preset given to groups 4 and 7 stays for a member of 7.
		presets.removeIf(preset -> groupsOfPreset.containsKey(preset.getId()) && groupsOfPreset.get(preset.getId()).stream().noneMatch(userGroups::contains));
		return presets;
	}
}
