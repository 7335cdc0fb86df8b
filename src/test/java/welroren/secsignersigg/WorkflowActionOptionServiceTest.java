/*
 * Checks how WorkflowActionOptionService reads the stored options of a workflow action. The helper
 * option() saves one default option row per call, for an action with a given type, approval and
 * access id. With one row, the getters return that row's ids. Differing rows for one action, or
 * none at all, are refused with IllegalAccessError.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflActionOption;

class WorkflowActionOptionServiceTest extends DatabaseTest
{
	private void option(long actionId, long type, long approval, long access) throws Exception
	{
		WflActionOption o = new WflActionOption();
		o.setWorkflowActionId(actionId);
		o.setWflActionTypeId(type);
		o.setSigApprovalId(approval);
		o.setAccessTypeId(access);
		o.setDfltAlternative(Boolean.TRUE);
		service(WflActionOptionDao.class).save(o);
	}

	@Test
	void typesOfTheActionAreRead() throws Exception
	{
		option(11L, 4L, 2L, 3L);
		WorkflowActionOptionService service = service(WorkflowActionOptionService.class);
		assertEquals(4L, service.getActionTypeId(11L));
		assertEquals(3L, service.getAccessTypeId(11L));
		assertEquals(2L, service.getSigApprovalTypeId(11L));
		assertFalse(service.hasMultipleOptions(11L));
	}

	@Test
	void differingOrMissingRowsAreRefused() throws Exception
	{
		option(12L, 4L, 2L, 3L);
		// A second row for action 12 with the same approval id but a differing type and access id.
		option(12L, 5L, 2L, 5L);
		WorkflowActionOptionService service = service(WorkflowActionOptionService.class);
		assertTrue(service.hasMultipleOptions(12L));
		assertThrows(IllegalAccessError.class, () -> service.getActionTypeId(12L));
		assertThrows(IllegalAccessError.class, () -> service.getAccessTypeId(12L));
		// For an action without rows, even hasMultipleOptions throws instead of returning false.
		assertThrows(IllegalAccessError.class, () -> service.hasMultipleOptions(99L));
	}
}
