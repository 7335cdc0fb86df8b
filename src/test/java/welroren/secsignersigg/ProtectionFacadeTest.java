/*
 * Checks that createProtection turns a portfolio and a date into protocol data holding a separate
 * protocolled portfolio, the session org's protocol config and the test's own connection, while
 * the portfolio passed in keeps its status.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The protocol data of a portfolio, made by the facade for the session's user and org.
 */
class ProtectionFacadeTest extends DatabaseTest
{
	@Test
	void protectionTakesSessionUserAndOrgConfig() throws Exception
	{
		// Registered first so the facade finds org 7 and user 42, as the starter and org asserts
		// below show.
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s", 7L, 42L));
		WorkflPortfolio pf = PortfolioNameBo.newPortfolio("Contract", 5L, 7L);
		Date date = new Date(1000);
		ProtectionData data = service(ProtectionFacade.class).createProtection(pf, date);
		WorkflPortfolio protocolled = data.getPortfolio();
		// The copy carries status 33, while the passed portfolio stays at 1.
		assertEquals(33, protocolled.getStatus());
		assertEquals(PortfolioStatusCodes.FILTER_CANCELED, protocolled.getStatusCode());
		assertEquals(42L, protocolled.getStarterUserIdId());
		assertEquals("Contract", protocolled.getName());
		assertEquals(1, pf.getStatus());
		assertEquals(7L, data.getProtocolConf().getOrgId());
		assertSame(connection, data.getConnection());
	}
}
