package welroren.secsignersigg;

import java.util.MissingResourceException;

import welroren.workflow.bo.WorkflowPreset;

/**
 * <p>Gives the workflow presets' data access; presets are an org config, so it comes from
 * OrgConfigInheritance (DaoFactory refuses the DAO class itself).
 */
public final class WorkflowPresetProvider
{
	private WorkflowPresetProvider()
	{
	}

	public static BaseDao<WorkflowPreset> get()
	{
		// The repository comes from OrgConfigInheritance on each call, because DaoFactory refuses
		// WorkflowPresetDao.
		return OrgConfigInheritance.createRepository(WorkflowPreset.class);
	}

	/**
	 * Whether the preset is a fallback: one without an action of its own (no action id and no
	 * action type), which stands in where no other preset applies and starts nothing itself.
	 */
	public static boolean isFallback(WorkflowPreset preset)
	{
		// Both must be null. A preset with just one of them set is not a fallback.
		return preset.getActionId() == null && preset.getActionType() == null;
	}

	/**
	 * The preset's text (a label or header) in the language: a message id is replaced by its
	 * message in the texts of the preset's org, any other text is given as it is.
	 */
	public static String localize(WorkflowPreset preset, String text, String language)
	{
		// Null and empty text are returned without a message lookup.
		if (text == null || text.isEmpty())
		{
			return text;
		}
		try
		{
			return RequestContext.current().getMessageSource(preset.getOrgId()).getMessage(text, language);
		}
		catch (MissingResourceException e)
		{
			// When the org's texts lack the message, the text itself is given back.
			return text;
		}
	}
}
