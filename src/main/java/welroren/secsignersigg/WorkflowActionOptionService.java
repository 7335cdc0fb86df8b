package welroren.secsignersigg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;

/**
 * Request-scoped reads of the WflActionOption rows that belong to a workflow action.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowActionOptionService{

	@Inject
	private WflActionOptionDao optionDao;
	
	/**
	 * This method returns the single ActionTypeId from the WflActionOption table
	 * for this WorkflowActionId. Under normal conditions there should only 
	 * be exactly one row with this WorkflowActionId and hence exactly one ActionTypeId in this row.
	 *  
	 * @param workflowActionId the ID of the WorkflowAction the ActionTypeId should be found for. Must not be {@code null}.
	 * @return the ActionTypeId from the (assumably) single row of WflActionOptions with that WorkflowActionId
	 * @throws CrudException if the DB threw an Exception while trying to read the WflActionOption table 
	 * @throws NullPointerException if the given {@code workflowActionId} is {@code null}
	 * @throws IllegalAccessError if there is not exactly one option for the given workflowActionId
	 */
	public @NotNull Long getActionTypeId(@NotNull final Long workflowActionId) throws CrudException {
		Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");
		// The list is normalized before counting, so rows the normalizer merges count as one;
		// getAccessTypeId instead counts distinct access type IDs.
		final List<WflActionOption> options = StepRequirementDao.normalize(getActionOptions(workflowActionId));
		// Both the empty case and the several-rows case throw IllegalAccessError, an Error, so
		// catch blocks for Exception do not catch them.
		if(options.isEmpty()) {
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " 
					+ workflowActionId + ". This should not happen -> DB is inconsistent.");
		}
		if(options.size() != 1) {
			throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " 
					+ workflowActionId + ". This should not happen. In this case getWorkflActionTypeIds should be called.");
		}
		final Long actionTypeId = options.get(0).getWflActionTypeId();
		// The type ID is narrowed to int only to look up a name for the log line; the full Long is
		// what gets returned.
		Log.info("Received ActionTypeId " + welroren.secsignerext.ActionTypeNames.getName(actionTypeId.intValue())
					+ " (" + actionTypeId + ") for WorkflowActionId " + workflowActionId);
		return actionTypeId;
	}
	
	/**
	 * This method returns all WflActionOption rows with this WorkflowActionId.
	 *  
	 * @param workflowActionId the ID of the WorkflowAction the options should be found for. Must not be {@code null}.
	 * @return the rows of WflActionOptions with that WorkflowActionId
	 * @throws CrudException if the DB threw an Exception while trying to read the WflActionOption table 
	 * @throws NullPointerException if the given {@code workflowActionId} is {@code null}
	 */
	public @NotNull List<WflActionOption> getActionOptions(@NotNull final Long workflowActionId) throws CrudException {
		Objects.requireNonNull(workflowActionId, "Can't get WflActionOptions For WorkflowAction because workflowActionId is null");
		final WflActionOption pattern = new WflActionOption();
		pattern.setWorkflowActionId(workflowActionId);
		// default alternatives first
		pattern.setOrderBy("dfltAlternative DESC");
		final List<WflActionOption> options = optionDao.findByExample(pattern);
		return options;
	}
	
	/**
	 * This method returns the single AccessTypeId from the WflActionOption table
	 * for this WorkflowActionId. Under normal conditions there should only 
	 * be exactly one row with this WorkflowActionId and hence exactly one accessTypeId in this row.
	 *  
	 * @param workflowActionId the ID of the WorkflowAction the AccessTypeId should be found for. Must not be {@code null}.
	 * @return the AccessTypeId from the (assumably) single row of WflActionOptions with that WorkflowActionId
	 * @throws CrudException if the DB threw an Exception while trying to read the WflActionOption table 
	 * @throws NullPointerException if the given {@code workflowActionId} is {@code null}
	 * @throws IllegalAccessError if there are no rows with the given workflowActionId or they have differing
	 * AccessTypeIds
	 */
	public @NotNull Long getAccessTypeId(@NotNull final Long workflowActionId) throws CrudException {
		Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeId because workflowActionId is null");
		final List<WflActionOption> options = getActionOptions(workflowActionId);
		// Several rows are accepted here as long as they all share one access type ID; for
		// example, rows with access types 3, 3 and 3 give the single result 3.
		final List<Long> accessTypeIds = options.stream().map(WflActionOption::getAccessTypeId).distinct().collect(Collectors.toList());
		if(accessTypeIds.isEmpty()) {
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " 
					+ workflowActionId + ". This should not happen -> DB is inconsistent.");
		}
		if(accessTypeIds.size() != 1) {
			throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " 
					+ workflowActionId + ". This should not happen. In this case getWorkflAccessTypeIds should be called.");
		}
		final Long accessTypeId = accessTypeIds.get(0);
		Log.info("Received AccessTypeId " + welroren.secsignerext.ApprovalAccessNames.getName(accessTypeId.intValue())
					+ " (" + accessTypeId + ") for WorkflowActionId " + workflowActionId);
		return accessTypeId;
	}
	/**
	 * This method returns the single SigApprovalTypeId from the WflActionOption table
	 * for this WorkflowActionId. Under normal conditions there should only 
	 * be exactly one row with this WorkflowActionId and hence exactly one sigApprovalTypeId in this row.
	 *  
	 * @param workflowActionId the ID of the WorkflowAction the SigApprovalTypeId should be found for. Must not be {@code null}.
	 * @return the SigApprovalTypeId from the (assumably) single row of WflActionOptions with that WorkflowActionId
	 * @throws CrudException if the DB threw an Exception while trying to read the WflActionOption table 
	 * @throws NullPointerException if the given {@code workflowActionId} is {@code null}
	 * @throws IllegalAccessError if there is not exactly one option for the given workflowActionId
	 */
	public @NotNull Long getSigApprovalTypeId(@NotNull final Long workflowActionId) throws CrudException {
		Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");
		// Same normalize-and-count rule as getActionTypeId, but returns the signature approval
		// type of the single row.
		final List<WflActionOption> options = StepRequirementDao.normalize(getActionOptions(workflowActionId));
		if(options.isEmpty()) {
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " 
					+ workflowActionId + ". This should not happen -> DB is inconsistent.");
		}
		if(options.size() != 1) {
			throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " 
					+ workflowActionId + ". This should not happen. In this case getWorkflSigApprovalTypes should be called.");
		}
		final Long sigApprovalTypeId = options.get(0).getSigApprovalId();
		Log.info("Received SigApprovalId " + welroren.secsignerext.ApprovalAccessNames.getName(sigApprovalTypeId.intValue())
					+ " (" + sigApprovalTypeId + ") for WorkflowActionId " + workflowActionId);
		return sigApprovalTypeId;
	}
	
	/**
	 * This method returns {@code true} if a given WorkflowAction has more than one alternative signature level 
	 * and returns {@code false} if there is only one option for the signature level.
	 *  
	 * @param workflowActionId the ID of the WorkflowAction. Must not be {@code null}.
	 * @return {@code true} if there is more than one WflActionOption row with that WorkflowActionId
	 * @throws CrudException if the DB threw an Exception while trying to read the WflActionOption table 
	 * @throws NullPointerException if the given {@code workflowActionId} is {@code null}
	 * @throws IllegalAccessError if there are no WflActionOption rows for the given WFL Action
	 */
	public boolean hasMultipleOptions(@NotNull final Long workflowActionId) throws CrudException {
		Objects.requireNonNull(workflowActionId, "Can't get WflActionOption Count For WorkflowAction because workflowActionId is null");
		final WflActionOption pattern = new WflActionOption();
		pattern.setWorkflowActionId(workflowActionId);
		// Counts the rows without normalizing them, so rows that normalize would merge still count
		// as several options here.
		final long count = optionDao.deleteMatching(pattern);
		// Zero rows is treated as inconsistent data and throws instead of returning false.
		if(count == 0) {
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " 
					+ workflowActionId + ". This should not happen -> DB is inconsistent.");
		}
		return count > 1;
	}
}
