package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

/**
 * Workflow templates of the current request's org: reading them, copying their managers and
 * observers to a portfolio, and removing the org's presets.
 */
public interface WorkflowService {

	void copyManagersToPortfolio(Long templateId, Long portfolioId, List<WorkflowManager> additionalManagers) throws SQLException, PortalException;

	void copyObserversToPortfolio(Long workflowTemplateId, Long portfolioId, List<WorkflowObserver> additionalObservers) throws SQLException, PortalException;

	Workflow getWorkflow(Long workflowId, Long orgId) throws SQLException, PortalException;

	List<Workflow> getWorkflows(Set<Long> workflowIds) throws PortalException;

	/**
	 * Deletes the org's workflow presets and the links of their user groups.
	 */
	void deleteWorkflowPresets(Long orgId) throws ConfigException, SQLException, PortalException;
}
