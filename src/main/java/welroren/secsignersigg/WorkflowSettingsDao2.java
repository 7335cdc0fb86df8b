package welroren.secsignersigg;

import java.util.Map;

import welroren.workflow.bo.WorkflowSettings;

/**
 * <p>Data access for the workflow settings of orgs.
 */
public class WorkflowSettingsDao2 extends BaseDao<WorkflowSettings>
{
	/**
	 * This class holds no state of its own; both contexts go to BaseDao.
	 */
	public WorkflowSettingsDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowSettings newEntity()
	{
		return new WorkflowSettings();
	}

	/**
	 * The settings that forbid the same signer twice, with the action type each applies to.
	 */
	public static final Map<String, Integer> knownSettings = Map.of(
		"forbidsamesigner_viewcheck", 1, "forbidsamesigner_simplesig", 2, "forbidsamesigner_advsig", 3,
		"forbidsamesigner_qualsig", 4, "forbidsamesigner_seal", 5, "forbidsamesigner_remote_advsig", 8,
		"forbidsamesigner_remote_qualsig", 9, "forbidsamesigner_remote_seal", 17, "forbidsamesigner_secsigner", 21,
		"forbidsamesigner_initials", 24);
}
