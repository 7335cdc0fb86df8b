package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Turns an org's inheritance into the flat map of the REST resource TenantConfiguration: per
 * config type "&lt;Type&gt;.inheritancetype", "&lt;Type&gt;.visible", "&lt;Type&gt;.editable"; per action
 * "&lt;Action&gt;.enabled". The same keys are accepted when the inheritance is stored.
 */
public final class ConfigMapConverter
{
	private ConfigMapConverter()
	{
	}

	/**
	 * The inheritance as a map under the default keys.
	 */
	public static Map<String, Object> toMapDefault(OrgInheritanceTO inheritance)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (InheritedConfigTO config : inheritance.getConfigs())
		{
			// The map keeps insertion order: all configs, then all actions. A later entry with the
			// same name overwrites an earlier one, and null values are kept.
			map.put(config.getConfigName() + ".inheritancetype", config.getInheritanceType());
			map.put(config.getConfigName() + ".visible", config.getVisible());
			map.put(config.getConfigName() + ".editable", config.getEditable());
		}
		for (InheritedActionTO action : inheritance.getActions())
		{
			map.put(action.getActionName() + ".enabled", action.getEnabled());
		}
		return map;
	}
}
