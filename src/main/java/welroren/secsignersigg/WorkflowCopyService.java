/*
 * Copies a workflow template's managers and observers onto a portfolio, reads workflows with an
 * org check, and removes an org's workflow presets. Both copy methods read the template's rows and
 * add the caller's extra entries. They then drop duplicates by equals and insert one portfolio row
 * per remaining entry, copying properties across and setting the portfolio ID. getWorkflow keeps
 * found workflows in a CacheFactory cache for this class and checks the org on cache hits and
 * database reads alike.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowPreset;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowCopyService implements WorkflowService{
	
	@Inject
	private Connection connection;
	@Inject
	private WorkflowService2 workflowDao;
	
	@Override
	public void copyManagersToPortfolio(Long templateId, Long portfolioId,
			List<WorkflowManager> additionalManagers) throws SQLException, PortalException {
		WorkflowManager wflManager = new WorkflowManager();
		wflManager.setWorkflowId(templateId);
		WorkflowManagerDao managerRepo = DaoFactory.getDao(WorkflowManagerDao.class);
		Collection<WorkflowManager> managers = managerRepo.find(wflManager, connection);
		List<WorkflowManager> managerList = new ArrayList<WorkflowManager>(managers);
		// When the template has no managers the caller's list is taken as is; otherwise it is
		// appended. A null or empty extra list leaves only the template managers.
		if(CollectionUtils.isNotEmpty(additionalManagers)){
			if(managerList.isEmpty()){
				managerList = additionalManagers;
			}else{
				managerList.addAll(additionalManagers);
			}
		}
		if(CollectionUtils.isNotEmpty(managerList)){
			// copy template managers to portfolio managers
			managerList = managerList.stream().distinct().collect(Collectors.toList());
			for(WorkflowManager manager : managerList){
				WorkflPfManager pfManager = new WorkflPfManager();
				BaseDao.copyProperties(manager, pfManager);
				pfManager.setPortfolioId(portfolioId);
				// Each manager is inserted separately; if one insert fails, earlier inserts are
				// not undone here.
				try {
					DaoFactory.getDao(ManagerRepo.class).insert(pfManager, connection);
				} catch (QueryException|ConfigException|SQLException e) {
					throw new PortalException("Cannot copy workflow manager to portfolio manager", e);
				}
			}
		}
	}
	
	@Override
	public void copyObserversToPortfolio(@NotNull Long workflowTemplateId, @NotNull Long portfolioId, @NotNull List<WorkflowObserver> additionalObservers) throws SQLException, PortalException {
		WorkflowObserver wflObserver = new WorkflowObserver();
		wflObserver.setWorkflowId(workflowTemplateId);
		WorkflowObserverDao observerRepo = DaoFactory.getDao(WorkflowObserverDao.class);
		Collection<WorkflowObserver> observers = observerRepo.find(wflObserver, connection);
		List<WorkflowObserver> observerList = new ArrayList<>(observers);
		// Unlike the manager copy, there is no null check before addAll, so a null
		// additionalObservers throws NullPointerException.
		observerList.addAll(additionalObservers);
		if(CollectionUtils.isNotEmpty(observerList)){
			// copy template observers to portfolio observers
			observerList = observerList.stream().distinct().collect(Collectors.toList());
			for(WorkflowObserver observer : observerList){
				WorkflPfObserver pfObserver = new WorkflPfObserver();
				BaseDao.copyProperties(observer, pfObserver);
				pfObserver.setPortfolioId(portfolioId);
				try {
					DaoFactory.getDao(ObserverRepo.class).insert(pfObserver, connection);
				} catch (QueryException|ConfigException|SQLException e) {
					throw new PortalException("Error while copying observer information from workflow to portfolio: ", e);
				}
			}
		}
	}
	
	@Override
	public Workflow getWorkflow(Long workflowId, Long orgId) throws SQLException, PortalException {
		// A null ID fails with status 400; a workflow of another org fails with 403 whether it
		// came from the cache or the database.
		if (workflowId == null) {
			throw new PortalException(
					"Cannot get workflow. Workflow ID is null.", 400);
		}
		CacheMap<Long, Workflow> cache = CacheFactory.getInstance()
				.getCache(this.getClass(), Long.class, Workflow.class);
		final Workflow cached = cache.get(workflowId);
		if (cached != null) {
			if (!BeanMapper.isEqual(cached.getOrgId(), orgId)) {
				throw new PortalException(
						"Cannot get workflow template with ID '" + workflowId + ".", 403);
			}
			return cached;
		}
		final WorkflowDao dao = DaoFactory.getDao(WorkflowDao.class);
		Workflow result;
		result = dao.findById(workflowId, connection);
		if (result == null) {
			// An unknown ID throws without a status argument, unlike the other two failures.
			throw new PortalException("Did not find workflow/workflow template with ID '" + workflowId + "'.");
		}
		if (!BeanMapper.isEqual(result.getOrgId(), orgId)) {
			throw new PortalException(
					"Cannot get workflow template with ID '" + workflowId + ".", 403);
		}
		// Only workflows that passed the org check are cached.
		cache.put(workflowId, result);
		return result;
	}
	
	@Override 
	public @NotNull List<Workflow> getWorkflows(@NotNull Set<Long> workflowIds) throws PortalException {
		// Unlike getWorkflow, no org check is made and the cache is not used; a CrudException
		// becomes a PortalException.
		Objects.requireNonNull(workflowIds, "WorkflowIds must not be null.");
		try {
			return workflowDao.findByIds(workflowIds); 
		} catch (CrudException ex) {
			throw new PortalException("Could not read Workflows with the specified IDs from the database: "+ex.getMessage(), ex);
		}
	}

	@Override
	public void deleteWorkflowPresets(Long orgId) throws ConfigException, SQLException {
		// Deletes the org's preset groups one by one, then every preset matching the org with a
		// single pattern delete.
		WflPresetGrpsDao groups = DaoFactory.getDao(WflPresetGrpsDao.class);
		for (WflPresetGrps group : groups.findByOrgId(orgId, connection)) {
			groups.delete(group, connection);
		}
		WorkflowPreset presets = new WorkflowPreset();
		presets.setOrgId(orgId);
		OrgConfigInheritance.createRepository(WorkflowPreset.class).delete(presets, connection);
	}
}
