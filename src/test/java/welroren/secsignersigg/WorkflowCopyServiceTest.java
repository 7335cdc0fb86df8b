/*
 * Tests WorkflowService against the database. copyManagersToPortfolio is expected to copy the
 * template's stored managers and then the passed extra ones into the portfolio. getWorkflow is
 * expected to refuse another org's workflow with 403 and a null id with 400, and an unknown id
 * with a plain PortalException. getWorkflows is expected to skip ids it cannot find.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;

class WorkflowCopyServiceTest extends DatabaseTest
{
	@Test
	void templateAndAdditionalManagersAreCopiedToThePortfolio() throws Exception
	{
		WorkflowManager manager = new WorkflowManager();
		manager.setWorkflowId(3L);
		manager.setUserIdId(41L);
		// Only this manager is stored under workflow 3; the extra one below reaches the service
		// solely as an argument.
		DaoFactory.getDao(WorkflowManagerDao.class).insert(manager, connection);
		WorkflowManager extra = new WorkflowManager();
		extra.setUserGroupId(9L);

		service(WorkflowService.class).copyManagersToPortfolio(3L, 77L, List.of(extra));

		List<WorkflPfManager> copied = DaoFactory.getDao(ManagerRepo.class).findByPortfolio(77L, connection);
		assertEquals(2, copied.size());
		// The stored template manager is expected first and the passed extra second.
		assertEquals(41L, copied.get(0).getUserIdId());
		assertEquals(9L, copied.get(1).getUserGroupId());
	}

	@Test
	void workflowOfAnotherOrgIsRefused() throws Exception
	{
		Workflow workflow = new Workflow();
		workflow.setOrgId(5L);
		DaoFactory.getDao(WorkflowDao.class).insert(workflow, connection);
		WorkflowService service = service(WorkflowService.class);
		assertEquals(5L, service.getWorkflow(workflow.getId(), 5L).getOrgId());
		assertEquals(403, assertThrows(PortalException.class, () -> service.getWorkflow(workflow.getId(), 6L)).getErrorCode());
		assertEquals(400, assertThrows(PortalException.class, () -> service.getWorkflow(null, 5L)).getErrorCode());
		// assertSame on the class proves the exception is exactly PortalException, not one of its
		// subclasses.
		assertSame(PortalException.class, assertThrows(PortalException.class, () -> service.getWorkflow(999L, 5L)).getClass());
		// Of the two ids, 999 has no row, so only the stored workflow comes back.
		assertEquals(1, service.getWorkflows(java.util.Set.of(workflow.getId(), 999L)).size());
	}
}
