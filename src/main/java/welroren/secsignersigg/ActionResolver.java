package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;

/**
 * <p>The action types of the workflow actions (the requirements of steps) of the current request.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class ActionResolver
{
	@Inject
	private RequestContext requestContext;
	@Inject
	private Connection connection;

	/**
	 * The action types of the workflow action's alternatives, the default first.
	 */
	public List<Long> getActionTypes(Long workflowActionId) throws SQLException
	{
		// A new DAO per call; distinct keeps the first occurrence of each type, so the options'
		// order is kept and duplicates are dropped.
		return new StepRequirementDao(requestContext, null).getActionOptions(workflowActionId, connection).stream()
			.map(WflActionOption::getWflActionTypeId).distinct().collect(Collectors.toList());
	}

	/**
	 * The action type of the workflow action (of its default alternative), or null for an unknown
	 * action.
	 */
	public Long getActionType(Long workflowActionId) throws SQLException
	{
		// Null for an unknown action, so callers must check before unboxing.
		return new StepRequirementDao(requestContext, null).getActionTypeId(workflowActionId, connection);
	}
}
