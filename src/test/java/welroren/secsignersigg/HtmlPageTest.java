/*
 * Renders the admin dashboard template around a RunningTaskHandler's GET on the task resource,
 * then checks how the page's placeholders are filled from the session. The helper gives the
 * handler the session and the shared connection, renders, inserts a small template at the
 * dashboard placeholder and finalizes only afterwards, so the %orgid% inside the inserted text is
 * still replaced. One test stores a SecSign ID whose name holds markup and expects it escaped in
 * the header. The other passes no session and expects both fields empty.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The dashboard page around a REST request's view, with the page's placeholders filled.
 */
class HtmlPageTest extends DatabaseTest
{
	StringBuilder page(ApplicationSession session) throws Exception
	{
		RunningTaskHandler handler = new RunningTaskHandler();
		handler.init(AbstractRestHandler.GET, "/rest/v1/Task", List.of(), Map.of(), Map.of(), session, "http://localhost", null,
			InetAddress.getLoopbackAddress(), connection);
		// An empty anonymous subclass, so AbstractHtmlPage can be instantiated with its own
		// rendering.
		AbstractHtmlPage page = new AbstractHtmlPage(handler, "secsignid-admin-dashboard.html", connection) {};
		StringBuilder buf = page.render();
		page.insertTemplate(new StringBuilder("<p>tasks of %orgid%</p>"), buf, "%dashboard_template%");
		page.finalizePage(buf);
		return buf;
	}

	@Test
	void pageOfTheSessionsUser() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			// The name contains a tag so the header check proves escaping, and user 7 in org 1
			// matches the session built below.
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('ann<b>', 7, 1)");
		}
		String html = page(new ApplicationSession("s7", 1L, 7L)).toString();
		assertTrue(html.contains("<html lang=\"en\">"), html);
		assertTrue(html.contains("<p>tasks of 1</p>"), html);
		assertTrue(html.contains("<header>ann&lt;b&gt;</header>"), html);
		assertFalse(html.contains("%dashboard_template%"), html);
	}

	@Test
	void withoutSessionNoUserAndNoOrg() throws Exception
	{
		String html = page(null).toString();
		assertTrue(html.contains("<header></header>"), html);
		assertTrue(html.contains("<p>tasks of </p>"), html);
		assertEquals(-1, html.indexOf("%secsignid%"));
	}
}
