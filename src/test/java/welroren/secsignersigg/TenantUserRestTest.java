package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tenant users of an organisation (TenantUserHandler) through the REST listener.
 */
class TenantUserRestTest extends DatabaseTest
{
	RestServer rest;

	@BeforeEach
	void tenantUser() throws Exception
	{
		// org 1 (SysAdmin 7, bob 8 without groups) with tenant 2; tom (user id 20) of tenant 2 is
		// in its group Staff (2); tenant 2 also has Sales (3)
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO Org (name, shortName, parentId) VALUES ('Two', 'two', 1)");
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)");
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1)");
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (2, 'Staff'), (2, 'Sales')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (20, 2)");
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('tom', 20, 2)");
		}
		connection.commit();
		rest = RestServer.start(context, 0);
		RestServer.addSession(new ApplicationSession("s7", 1L, 7L));
		RestServer.addSession(new ApplicationSession("s8", 1L, 8L));
	}

	@AfterEach
	void stop()
	{
		rest.stop();
	}

	HttpResponse<String> call(String method, String path, String session, String json) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + path))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + session)
			.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
			HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void listsUpdatesAndDeletesTenantUsers() throws Exception
	{
		assertTrue(call("GET", "/rest/v1/TenantUsers/2", "s7", null).body().contains("\"tom\""));
		assertTrue(call("GET", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", null).body().contains("\"Staff\""));

		assertEquals(200, call("POST", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", "{\"update\":\"groups\",\"groups\":[\"Sales\"]}").statusCode());
		String groups = call("GET", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", null).body();
		assertTrue(groups.contains("\"Sales\"") && !groups.contains("\"Staff\""), groups);

		assertEquals(200, call("DELETE", "/rest/v1/TenantUsers/2/tom", "s7", null).statusCode());
		assertNull(new SecSignIdDao2(context, null).findByName("tom", 2L, false, connection));
	}

	@Test
	void refusesOtherOrgsUnknownGroupsAndUsers() throws Exception
	{
		// no right; a tenant user may not reach the organisation above it
		assertEquals(403, call("GET", "/rest/v1/TenantUsers/2", "s8", null).statusCode());
		RestServer.addSession(new ApplicationSession("s20", 2L, 20L));
		assertEquals(403, call("POST", "/rest/v1/TenantUsers/1/SecSignId/bob", "s20", "{\"update\":\"groups\",\"groups\":[]}").statusCode());
		// an unknown group changes nothing
		assertEquals(400, call("POST", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", "{\"update\":\"groups\",\"groups\":[\"Nope\"]}").statusCode());
		assertTrue(call("GET", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", null).body().contains("\"Staff\""));
		assertEquals(403, call("POST", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", "{\"update\":\"name\"}").statusCode());
		// an unknown SecSign ID cannot be deleted
		assertEquals(500, call("DELETE", "/rest/v1/TenantUsers/2/nobody", "s7", null).statusCode());
	}
}
