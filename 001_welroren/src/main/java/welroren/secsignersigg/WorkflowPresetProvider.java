package welroren.secsignersigg;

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
		return OrgConfigInheritance.createRepository(WorkflowPreset.class);
	}
}
