package welroren.secsignersigg;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WflPfDocSigAnnot;
import java.util.stream.Collectors;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.sql.Connection;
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

	/**
	 * The signer's values for the REST side (its columns, lower-cased).
	 */
	default Map<String, Object> getSignerMap(WorkflStepSigner signer)
	{
		return AbstractRestHandler.toMap(signer);
	}

	/**
	 * The action types of the workflow action (a step's requirement), the default first.
	 */
	default List<Long> getActionTypeIds(Long workflowActionId) throws SQLException, ConfigException
	{
		// distinct keeps the first occurrence of each type, so the order of the options, default
		// first, is kept.
		return DaoFactory.getDao(StepRequirementDao.class).getActionOptions(workflowActionId, ServiceLocator.getService(Connection.class)).stream()
			.map(o -> o.getWflActionTypeId()).distinct().collect(Collectors.toList());
	}

	/**
	 * The signature positions of the portfolio's documents by the id of the step they belong to;
	 * with a step, only that step's.
	 */
	default Map<Long, List<WflPfDocSigAnnot>> getPfDocSigAnnots(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, PortalException
	{
		List<WflPfDocSigAnnot> annotations;
		try
		{
			// A null step id reads the signature positions of all steps.
			annotations = DaoFactory.getDao(DocSigAnnotBo.class).getAnnotations(portfolio.getId(), step == null ? null : step.getId(),
				ServiceLocator.getService(Connection.class));
		}
		catch (ConfigException e)
		{
			// A ConfigException from the DAO lookup becomes a PortalException, while an
			// SQLException passes through.
			throw new PortalException("Cannot read the signature positions of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
		// The steps keep the order of their first annotation. Annotations without a step id are
		// grouped under a null key, and no annotations give an empty map.
		Map<Long, List<WflPfDocSigAnnot>> byStep = new LinkedHashMap<>();
		for (WflPfDocSigAnnot annotation : annotations)
		{
			byStep.computeIfAbsent(annotation.getStepId(), id -> new ArrayList<>()).add(annotation);
		}
		return byStep;
	}

	/**
	 * The portfolio step's values for the REST side, with its signers' ("signers").
	 */
	default Map<String, Object> getPfStepMap(WorkflPfStep step, WorkflPortfolio portfolio) throws SQLException, PortalException
	{
		Map<String, Object> map = AbstractRestHandler.toMap(step);
		List<Map<String, Object>> signers = new ArrayList<>();
		try
		{
			// The signers are read on the connection that ServiceLocator gives, not on one of the
			// caller's.
			for (WflPfStepSigner signer : DaoFactory.getDao(StepSignerLoader.class).findByStep(step.getId(), portfolio.getId(),
				ServiceLocator.getService(Connection.class)))
			{
				signers.add(getSignerMap(signer));
			}
		}
		catch (ConfigException e)
		{
			throw new PortalException("Cannot read the signers of step " + step.getId() + ": " + e.getMessage(), e);
		}
		// This overwrites any "signers" value the step's own columns put in the map.
		map.put("signers", signers);
		return map;
	}
}
