/*
 * Builds on DatabaseTest. Each test starts with the organisations, groups, roles and IDs inserted
 * in listen, the REST listener started through startRest, and session s9 added. Most tests fetch
 * the dashboard over HTTP with a session cookie and search the HTML for menu ids, links and
 * embedded JSON. One renders AdminDashboardPage directly around a handler, and one follows menu
 * links while collecting severe log records.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The admin dashboard: its start page through the HTTP listener, the sections that rights,
 * licence and org flags hide, and a REST handler's view inside it.
 */
class AdminDashboardTest extends DatabaseTest
{
	@BeforeEach
	void listen() throws Exception
	{
		// org 1 (the first) with tenant 2, org 3; user 7 is a SysAdmin of org 1, user 8 has no
		// group, user 9 is a SysAdmin of org 3
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO Org (name, shortName, parentId) VALUES ('Two', 'two', 1)",
			"INSERT INTO Org (name, shortName) VALUES ('Three', 'three')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin'), (3, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1), (9, 2)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1), ('carl', 9, 3)");
		startRest(1, 7, 8);
		// Session s9 ties user 9 to organisation 3, an org that is not the first and has no tenant
		// below it.
		RestServer.addSession(new ApplicationSession("s9", 3L, 9L));
	}

	HttpResponse<String> dashboard(String session) throws Exception
	{
		// Sends only the session cookie, so the page reflects that session's rights alone.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + "/rest/signatureportal/v1/ui/Dashboard/"))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + session).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void administratorOfTheFirstOrg() throws Exception
	{
		HttpResponse<String> page = dashboard("s7");
		assertEquals(200, page.statusCode(), page.body());
		String html = page.body();
		assertTrue(html.contains("<title>SecSign ID one</title>"), html);
		assertTrue(html.contains("<header>admin</header>"), html);
		assertTrue(html.contains("Signed in as admin."), html);
		assertTrue(html.contains("href=\"/logout\""), html);
		// Context names and presets are embedded as empty JSON arrays.
		assertTrue(html.contains("\"contextnames\":[],\"presets\":[]"), html);
		// rights held and org flags met: first org, with tenants
		for (String kept : List.of("menu-organizations", "menu-tenants", "menu-tasks", "menu-theme-org-config", "menu-orginheritconfig",
			"menu-devices", "standard-layout"))
		{
			assertTrue(html.contains(kept), kept);
		}
		// no licence is installed: what a licence gates is hidden whatever the rights
		for (String hidden : List.of("menu-signatureportal", "menu-oidc", "menu-payments", "menu-create-organization", "menu-contingent"))
		{
			assertFalse(html.contains(hidden), hidden);
		}
		// Every placeholder of the menu and dashboard templates must have been replaced.
		assertFalse(html.contains("%menu_template%") || html.contains("%dashboard_template%") || html.contains("%baseurl%"), html);
		// the session's sections, kept from the first page, stand for the next one
		html = dashboard("s7").body();
		assertTrue(html.contains("menu-organizations") && !html.contains("menu-oidc"), html);
	}

	@Test
	void rightsAndOrgFlagsHideSections() throws Exception
	{
		// no group, no rights: only what needs none
		String html = dashboard("s8").body();
		assertTrue(html.contains("id=\"menu\""), html);
		assertFalse(html.contains("menu-organizations") || html.contains("menu-tasks") || html.contains("menu-devices"), html);
		// an administrator of an org that is not the first and has no tenants
		html = dashboard("s9").body();
		assertTrue(html.contains("menu-organizations"), html);
		// Org 3's SysAdmin keeps the organisations section, but tasks and tenants drop for an org
		// that is neither first nor has tenants.
		assertFalse(html.contains("menu-tasks"), html);
		assertFalse(html.contains("menu-tenants"), html);
	}

	@Test
	void withoutSessionRefused() throws Exception
	{
		HttpResponse<String> page = dashboard("none");
		// An unknown session gets 401 and no menu markup; an unknown UI page name answers 404,
		// even without a cookie.
		assertEquals(401, page.statusCode());
		assertFalse(page.body().contains("menu"), page.body());
		assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort()
			+ "/rest/signatureportal/v1/ui/Nothing/")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void themeAndBrokerLogout() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// One stylesheet for every language (NULL language) and one icon only for de.
			s.execute("INSERT INTO ThemeLink (orgId, language, rel, href) VALUES (1, NULL, 'stylesheet', '/theme/one.css'), (1, 'de', 'icon', '/de.ico')");
		}
		connection.commit();
		String html = dashboard("s7").body();
		// A theme link replaces the standard layout, and only the language-neutral stylesheet is
		// embedded for this request.
		assertFalse(html.contains("standard-layout"), html);
		assertTrue(html.contains("\"themelinks\":[{\"rel\":\"stylesheet\",\"href\":\"/theme/one.css\"}]"), html);

		RestServer.addSession(new SamlBrokerSession("b7", 1L, 7L, "corp"));
		// The broker session's logout link carries its broker name, here corp.
		assertTrue(dashboard("b7").body().contains("href=\"/SamlIdentityBrokerLogout/corp\""));
		// a smartcard renewal gets no menu
		RestServer.addSession(new SmartcardRenewalSession("r7", 1L, 7L));
		assertFalse(dashboard("r7").body().contains("id=\"menu\""));
	}

	@Test
	void restHandlersViewInTheDashboard() throws Exception
	{
		AbstractRestHandler handler = new RunningTaskHandler()
		{
			@Override
			public StringBuilder renderPage()
			{
				return new StringBuilder("<p id=\"view\">tasks of %orgid%</p>");
			}
		};
		// Feeds the handler a GET for task 5 with a session of org 1, so the %orgid% in its page
		// becomes 1.
		handler.init(AbstractRestHandler.GET, "/rest/v1/Task/5", List.of("5"), Map.of(), Map.of(), new ApplicationSession("s7", 1L, 7L),
			"http://localhost", null, InetAddress.getLoopbackAddress(), connection);
		String html = new AdminDashboardPage(handler, connection).render().toString();
		assertTrue(html.contains("<main>\n<p id=\"view\">tasks of 1</p>"), html);
		// The view sits inside the dashboard with the collection URL, the item URL and a Back
		// link, all derived from path /rest/v1/Task/5.
		assertTrue(html.contains("data-resturl=\"/rest/v1/Task\" data-itemresturl=\"/rest/v1/Task/5\""), html);
		assertTrue(html.contains("<a href=\"/rest/v1/Task\">Back</a>"), html);
		// The menu is still rendered around the view.
		assertTrue(html.contains("menu-tasks"), html);
	}

	@Test
	void menuLinksOpenTheirViewsAndRendersLogNoTrace() throws Exception
	{
		// Gives the device list and detail views below a row named admin phone.
		rows("INSERT INTO MobileDevice (secSignIdId, mobileDeviceTypeId, deviceName, publicKeyType, dateCreated) VALUES (1, 2, 'admin phone', 2, CURRENT_TIMESTAMP)");
		List<LogRecord> severe = new ArrayList<>();
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				// Keeps records at SEVERE or above, comparing levels by intValue.
				if (record.getLevel().intValue() >= Level.SEVERE.intValue())
				{
					severe.add(record);
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		// Records of loggers below welroren reach this handler through java.util.logging's parent
		// handlers.
		Logger.getLogger("welroren").addHandler(handler);
		try
		{
			// Each pair is a path and a fragment its HTML must contain; each is requested as
			// session s7 with Accept text/html.
			for (String[] view : new String[][] { { "/rest/v1/Task", "id=\"list-task\"" }, { "/rest/v2/Device", "admin phone</a>" },
				{ "/rest/v2/Device/1", "&quot;devicename&quot;:&quot;admin phone&quot;" }, { "/rest/v1/Organization", "/rest/v1/Organization/2\">two</a>" },
				{ "/rest/v1/Organization/2?UserGroup", "<h2>Two (two)</h2>" }, { "/rest/v1/TenantUsers/1", "<h2>Users of one (2)</h2>" },
				{ "/rest/v1/TenantUsers/1/SecSignId/admin", "<h2>admin</h2>" } })
			{
				HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + view[0]))
					.header("Cookie", RestServer.SESSION_COOKIE + "=s7").header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, page.statusCode(), page.body());
				assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html") && page.body().contains(view[1]), page.body());
			}
			// Two more dashboard renders, so an error logged on a repeated render is also caught.
			dashboard("s7");
			dashboard("s7");
		}
		finally
		{
			// Removed in finally, so the handler stays off the shared logger after this test even
			// when an assertion fails.
			Logger.getLogger("welroren").removeHandler(handler);
		}
		// The message supplier reads the first record only when the list is not empty.
		assertTrue(severe.isEmpty(), () -> severe.get(0).getMessage() + ": " + severe.get(0).getThrown());
	}
}
