package welroren.secsignersigg;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import welroren.bo.OrgInheritAction;
import welroren.bo.OrgInheritConfig;

/**
 * <p>What an org inherits from its parent: per config type how (see {@link InheritedConfigTO}) and
 * per action whether it may use it (see {@link InheritedActionTO}).
 */
public class OrgInheritanceTO
{
	private Long orgId;
	private Long parentOrgId;
	private List<InheritedConfigTO> configs;
	private List<InheritedActionTO> actions;

	/**
	 * The inheritance of the org from its config links (not the inherited field values) and its
	 * action settings, one per name in name order; a stored one is taken before a default one.
	 */
	public static OrgInheritanceTO create(Long orgId, Long parentOrgId, Set<OrgInheritConfig> configs, Set<OrgInheritAction> actions)
	{
		OrgInheritanceTO to = new OrgInheritanceTO();
		to.orgId = orgId;
		to.parentOrgId = parentOrgId;
		// one entry per name: a stored one (with id) before a default one
		Map<String, OrgInheritConfig> links = new TreeMap<>();
		for (OrgInheritConfig config : configs)
		{
			// Links with a config field hold single field values and are left out. Of the rest, a
			// stored link replaces whatever is there and a default only fills an empty name; of
			// two stored links for one name, the one iterated last is kept.
			if (config.getConfigField() == null && (config.getId() != null || !links.containsKey(config.getConfigName())))
			{
				links.put(config.getConfigName(), config);
			}
		}
		Map<String, OrgInheritAction> settings = new TreeMap<>();
		for (OrgInheritAction action : actions)
		{
			// Same rule for actions, which have no field level.
			if (action.getId() != null || !settings.containsKey(action.getActionName()))
			{
				settings.put(action.getActionName(), action);
			}
		}
		// The TreeMaps give both lists in name order.
		to.configs = links.values().stream().map(InheritedConfigTO::fromConfig).collect(Collectors.toList());
		to.actions = settings.values().stream().map(InheritedActionTO::fromAction).collect(Collectors.toList());
		return to;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public Long getParentOrgId()
	{
		return parentOrgId;
	}

	public List<InheritedConfigTO> getConfigs()
	{
		return configs;
	}

	public List<InheritedActionTO> getActions()
	{
		return actions;
	}
}
