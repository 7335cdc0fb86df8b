package welroren.secsignersigg;

import java.util.Map;

import welroren.bo.OrgInheritConfig;

/**
 * <p>How a tenant inherits one config type: the flags of its inheritance link (unset flags are
 * false) and the kind of inheritance, by the link's inheritance type: 1 the tenant reads the
 * parent's config until it may edit its own (override only), 2 it gets the config type's default,
 * 3 it gets the default merged with the field values the parent hands down.
 */
public class InheritedConfigTO
{
	/**
	 * These are the inheritance type values described in the class comment.
	 */
	private static final long OVERRIDE_ONLY = 1, DEFAULT = 2, MERGEABLE = 3;

	private String configName;
	private Long inheritanceType;
	private boolean visible;
	private boolean editable;
	private boolean hasCopy;

	public static InheritedConfigTO fromConfig(OrgInheritConfig config)
	{
		InheritedConfigTO to = new InheritedConfigTO();
		to.configName = config.getConfigName();
		to.inheritanceType = config.getInheritanceType();
		to.visible = BeanMapper.isTrue(config.getVisible());
		to.editable = BeanMapper.isTrue(config.getEditable());
		to.hasCopy = BeanMapper.isTrue(config.getHasCopy());
		return to;
	}

	/**
	 * How the tenant inherits the config type, from a REST request: the config type's name and
	 * its values ("inheritancetype", "visible", "editable"; keys in any case).
	 *
	 * @throws IllegalArgumentException if the inheritance type is no number
	 */
	public static InheritedConfigTO fromMap(String configName, Map<String, Object> values)
	{
		// Keys are lower-cased with Locale.ROOT, so "inheritanceType" and "INHERITANCETYPE" both
		// match. If two keys differ only in case, the one iterated last wins.
		Map<String, Object> lower = new java.util.HashMap<>();
		values.forEach((k, v) -> lower.put(k.toLowerCase(java.util.Locale.ROOT), v));
		InheritedConfigTO to = new InheritedConfigTO();
		to.configName = configName;
		Object type = lower.get("inheritancetype");
		// A number is truncated to long, so 2.9 gives 2. Text is trimmed and parsed, so " 3 "
		// gives 3, while "3.0" throws NumberFormatException, an IllegalArgumentException. A
		// missing key leaves the type null.
		to.inheritanceType = type == null ? null : type instanceof Number ? Long.valueOf(((Number) type).longValue()) : Long.valueOf(type.toString().trim());
		to.visible = BeanMapper.isTrue(lower.get("visible"));
		to.editable = BeanMapper.isTrue(lower.get("editable"));
		// hasCopy is not read from the request and stays false.
		return to;
	}

	public String getConfigName()
	{
		return configName;
	}

	public Long getInheritanceType()
	{
		return inheritanceType;
	}

	public boolean getVisible()
	{
		return visible;
	}

	public boolean getEditable()
	{
		return editable;
	}

	public boolean getHasCopy()
	{
		return hasCopy;
	}

	public boolean isOverrideOnly()
	{
		// A null type matches none of the three kinds; the Long is unboxed only after the null
		// check.
		return inheritanceType != null && inheritanceType == OVERRIDE_ONLY;
	}

	public boolean isDefault()
	{
		return inheritanceType != null && inheritanceType == DEFAULT;
	}

	public boolean isMergeable()
	{
		return inheritanceType != null && inheritanceType == MERGEABLE;
	}
}
