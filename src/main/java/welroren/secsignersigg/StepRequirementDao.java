package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowStep;

/**
 * <p>Data access for the options (action, access and approval type) of the workflow actions steps require.
 */
public class StepRequirementDao extends BaseDao<WflActionOption>
{
	public StepRequirementDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflActionOption newEntity()
	{
		return new WflActionOption();
	}

	/**
	 * The options of the workflow action, the default alternative first.
	 */
	public List<WflActionOption> getActionOptions(Long workflowActionId, Connection connection) throws SQLException
	{
		WflActionOption pattern = new WflActionOption();
		pattern.setWorkflowActionId(workflowActionId);
		// DESC puts true before false, so the default alternative comes first. Every get(0) on
		// these options relies on this order.
		pattern.setOrderBy("dfltAlternative DESC");
		return find(pattern, connection);
	}

	/**
	 * Makes the option of the action and signature approval type the workflow action's default
	 * alternative (the one its step does), the others none.
	 *
	 * @throws PortalException (400) if the workflow action has no such option
	 */
	public void selectActionOption(Long workflowActionId, Long actionTypeId, Long sigApprovalId, Connection connection) throws SQLException, ConfigException,
			PortalException
	{
		List<WflActionOption> options = getActionOptions(workflowActionId, connection);
		// Checked before any update, so an unknown alternative changes no row. Both ids must not
		// be null. The access type is not compared, so every option with this pair becomes a
		// default.
		if (options.stream().noneMatch(o -> actionTypeId.equals(o.getWflActionTypeId()) && sigApprovalId.equals(o.getSigApprovalId())))
		{
			throw new PortalException("The workflow action " + workflowActionId + " has no alternative " + actionTypeId + "," + sigApprovalId + ".", 400);
		}
		for (WflActionOption option : options)
		{
			// The values carry only the flag and the condition only the row id, so each row gets
			// its own flag.
			WflActionOption values = newEntity();
			values.setDfltAlternative(actionTypeId.equals(option.getWflActionTypeId()) && sigApprovalId.equals(option.getSigApprovalId()));
			WflActionOption where = newEntity();
			where.setId(option.getId());
			try
			{
				update(values, where, connection);
			}
			catch (QueryException e)
			{
				// Rewrapped because the method declares no QueryException.
				throw new SQLException("Cannot choose the alternative of workflow action " + workflowActionId + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The options with one entry per action type: the first (default) alternative of each.
	 */
	public static List<WflActionOption> normalize(List<WflActionOption> options)
	{
		// putIfAbsent keeps the first option per action type in input order. Given options from
		// getActionOptions, the default alternative survives for its own type.
		Map<Long, WflActionOption> byType = new LinkedHashMap<>();
		for (WflActionOption option : options)
		{
			byType.putIfAbsent(option.getWflActionTypeId(), option);
		}
		return new ArrayList<>(byType.values());
	}

	/**
	 * The action type of the workflow action (its default alternative), or null.
	 */
	public Long getActionTypeId(Long workflowActionId, Connection connection) throws SQLException
	{
		List<WflActionOption> options = getActionOptions(workflowActionId, connection);
		// An unknown action has no options and gives null.
		return options.isEmpty() ? null : options.get(0).getWflActionTypeId();
	}

	/**
	 * The access type of the default alternative, or null.
	 */
	public Long getAccessMethod(Long workflowActionId, Connection connection) throws SQLException
	{
		List<WflActionOption> options = getActionOptions(workflowActionId, connection);
		return options.isEmpty() ? null : options.get(0).getAccessTypeId();
	}

	/**
	 * The signature approval type of the default alternative, or null.
	 */
	public Long getSigApprovalMethod(Long workflowActionId, Connection connection) throws SQLException
	{
		List<WflActionOption> options = getActionOptions(workflowActionId, connection);
		return options.isEmpty() ? null : options.get(0).getSigApprovalId();
	}

	public List<Long> getAccessTypes(Long workflowActionId, Connection connection) throws SQLException
	{
		// distinct keeps the first-seen order, so the default's access type comes first.
		return getActionOptions(workflowActionId, connection).stream().map(WflActionOption::getAccessTypeId).distinct().collect(Collectors.toList());
	}

	public List<Long> getSigApprovalIds(Long workflowActionId, Connection connection) throws SQLException
	{
		return getActionOptions(workflowActionId, connection).stream().map(WflActionOption::getSigApprovalId).distinct().collect(Collectors.toList());
	}

	/**
	 * The options of the workflow action of the template step, none for an unknown step.
	 */
	public List<WflActionOption> findByStepId(Long workflowStepId, Connection connection) throws SQLException
	{
		WorkflowStep step = new TemplateRepo(requestContext, dbContext).findById(workflowStepId, connection);
		// The template step's requirementId is its workflow action; an unknown step gives an empty
		// list.
		return step == null ? new ArrayList<>() : getActionOptions(step.getRequirementId(), connection);
	}

	/**
	 * The access method of the template step (see {@link #getAccessMethod}), or null for an unknown
	 * step.
	 */
	public Long getStepAccessRequirement(Long workflowStepId, Connection connection) throws SQLException
	{
		List<WflActionOption> options = findByStepId(workflowStepId, connection);
		return options.isEmpty() ? null : options.get(0).getAccessTypeId();
	}

	/**
	 * The signature approval method of the template step (see {@link #getSigApprovalMethod}), or
	 * null for an unknown step.
	 */
	public Long getSigApprovalRequirement(Long workflowStepId, Connection connection) throws SQLException
	{
		List<WflActionOption> options = findByStepId(workflowStepId, connection);
		return options.isEmpty() ? null : options.get(0).getSigApprovalId();
	}
}
