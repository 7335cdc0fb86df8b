package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.WflActionOption;

/**
 * <p>Finds the workflow action (a step's requirement id) for an action type, an access method and a
 * signature approval method, or for lists of alternatives of each: a workflow action is the set of
 * its WflActionOption rows, the first of them the default alternative. An action with the same set
 * of options is reused; else a new one is stored under a new id drawn from a sequence.
 */
public class StepIdResolver extends StepRequirementDao
{
	public StepIdResolver(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * The workflow action of the one alternative.
	 *
	 * @param create whether a missing action is stored; else null is returned for it
	 */
	public Long resolveActionId(Long accessTypeId, Long actionTypeId, Long approvalId, boolean create, Connection connection) throws SQLException, ConfigException,
			QueryException
	{
		List<WflActionOption> options = Collections.singletonList(newOption(accessTypeId, actionTypeId, approvalId));
		Long found = findAction(options, connection);
		return found != null || !create ? found : insertAction(options, connection);
	}

	/**
	 * The workflow action with every combination of the alternatives, the first of each list
	 * making the default alternative.
	 */
	public Long resolveActionId(List<Long> accessTypeIds, List<Long> actionTypeIds, List<Long> approvalIds, Connection connection)
			throws SQLException, ConfigException, QueryException
	{
		List<WflActionOption> options = new ArrayList<>();
		for (Long action : actionTypeIds)
		{
			for (Long approval : approvalIds)
			{
				for (Long access : accessTypeIds)
				{
					options.add(newOption(access, action, approval));
				}
			}
		}
		Long found = findAction(options, connection);
		return found != null ? found : insertAction(options, connection);
	}

	/**
	 * The workflow action that has the options of the given one, with the access, action type and
	 * approval replaced by those that are given (not null).
	 */
	public Long resolveStepId(Long workflowActionId, Long accessTypeId, Long actionTypeId, Long approvalId, Connection connection)
			throws SQLException, ConfigException, QueryException
	{
		List<WflActionOption> options = new ArrayList<>();
		for (WflActionOption option : getActionOptions(workflowActionId, connection))
		{
			options.add(newOption(accessTypeId != null ? accessTypeId : option.getAccessTypeId(),
					actionTypeId != null ? actionTypeId : option.getWflActionTypeId(), approvalId != null ? approvalId : option.getSigApprovalId()));
		}
		if (options.isEmpty())
		{
			throw new QueryException("There is no workflow action with ID '" + workflowActionId + "'.");
		}
		Long found = findAction(options, connection);
		return found != null ? found : insertAction(options, connection);
	}

	/**
	 * The state a portfolio step starts in: the initial state of its template step, 0 if that has
	 * none.
	 */
	public Integer resolveState(Integer initialState, Long stepPositionId, Long workflowActionId, Long assignedPersonId, Connection connection)
	{
		return initialState != null ? initialState : Integer.valueOf(0);
	}

	private static WflActionOption newOption(Long accessTypeId, Long actionTypeId, Long approvalId)
	{
		WflActionOption option = new WflActionOption();
		option.setAccessTypeId(accessTypeId);
		option.setWflActionTypeId(actionTypeId);
		option.setSigApprovalId(approvalId);
		return option;
	}

	/**
	 * The stored action with the same options (the same default and the same set), or null.
	 */
	private Long findAction(List<WflActionOption> options, Connection connection) throws SQLException
	{
		WflActionOption pattern = new WflActionOption();
		pattern.setDfltAlternative(Boolean.TRUE);
		pattern.setWflActionTypeId(options.get(0).getWflActionTypeId());
		for (WflActionOption candidate : find(pattern, connection))
		{
			List<WflActionOption> stored = getActionOptions(candidate.getWorkflowActionId(), connection);
			if (sameOption(stored.get(0), options.get(0)) && keys(stored).equals(keys(options)))
			{
				return candidate.getWorkflowActionId();
			}
		}
		return null;
	}

	private static boolean sameOption(WflActionOption a, WflActionOption b)
	{
		return Objects.equals(a.getWflActionTypeId(), b.getWflActionTypeId()) && Objects.equals(a.getAccessTypeId(), b.getAccessTypeId())
				&& Objects.equals(a.getSigApprovalId(), b.getSigApprovalId());
	}

	private static Set<List<Long>> keys(List<WflActionOption> options)
	{
		Set<List<Long>> keys = new LinkedHashSet<>();
		for (WflActionOption option : options)
		{
			keys.add(java.util.Arrays.asList(option.getWflActionTypeId(), option.getAccessTypeId(), option.getSigApprovalId()));
		}
		return keys;
	}

	/**
	 * Stores the options under a new workflow action id, the first as the default. The id is drawn
	 * from the sequence WorkflowActionIdSeq, which no other transaction gets too, and drawn again
	 * while it is not above the stored ids (some are stored with their id given).
	 */
	private Long insertAction(List<WflActionOption> options, Connection connection) throws SQLException, ConfigException, QueryException
	{
		long max;
		try (PreparedStatement ps = connection.prepareStatement("SELECT MAX(workflowActionId) FROM WflActionOption");
				ResultSet rs = ps.executeQuery())
		{
			max = rs.next() ? rs.getLong(1) : 0;
		}
		long id;
		try (PreparedStatement ps = connection.prepareStatement("SELECT NEXT VALUE FOR WorkflowActionIdSeq"))
		{
			do
			{
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					id = rs.getLong(1);
				}
			}
			while (id <= max);
		}
		boolean first = true;
		for (WflActionOption option : options)
		{
			option.setWorkflowActionId(id);
			option.setDfltAlternative(first);
			insert(option, connection);
			first = false;
		}
		return id;
	}
}
