package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * REST requests through the server's HTTP listener to the admin resources.
 */
class RestAdminTest extends DatabaseTest
{
	@BeforeEach
	void listen() throws Exception
	{
		// org 1 with tenant 2; user 7 is a SysAdmin of org 1, user 8 has no group, user 9 is a
		// UserAdmin of org 1
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO Org (name, shortName, parentId) VALUES ('Two', 'two', 1)",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin'), (1, 'UserAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1), (9, 2)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1), ('carl', 9, 1)",
			"INSERT INTO OrgConfig (orgId, baseUrl) VALUES (1, 'https://one.example')");
		// The calls below use the sessions s7, s8 and s9 of these users; a session name not
		// started here, such as "none", gets 401.
		startRest(1, 7, 8, 9);
	}

	@Test
	void themeReadAndUpdateThroughTheListener() throws Exception
	{
		// Without an org id in the path, the theme of the session's own org is read (org 1).
		HttpResponse<String> read = call("GET", "/rest/custom/v1/DashboardSettings", "s7", null);
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"baseurl\":\"https://one.example\""), read.body());

		// User 9 reads the theme after user 7 writes it, so the new URL is stored for the org and
		// not for the session that wrote it.
		assertEquals(200, call("POST", "/rest/custom/v1/DashboardSettings", "s7", "{\"baseurl\":\"https://new.example\"}").statusCode());
		assertTrue(call("GET", "/rest/custom/v1/DashboardSettings", "s9", null).body().contains("https://new.example"));
	}

	@Test
	void rolesRefuseUsersWithoutTheRight() throws Exception
	{
		// no group: no right to read the theme
		assertEquals(403, call("GET", "/rest/custom/v1/DashboardSettings", "s8", null).statusCode());
		// a UserAdmin may read the own org's theme, but not another org's (SysAdmin only)
		assertEquals(200, call("GET", "/rest/custom/v1/DashboardSettings", "s9", null).statusCode());
		// The trailing "/2" addresses tenant org 2; only the SysAdmin of org 1 may read it.
		assertEquals(403, call("GET", "/rest/custom/v1/DashboardSettings/2", "s9", null).statusCode());
		assertEquals(200, call("GET", "/rest/custom/v1/DashboardSettings/2", "s7", null).statusCode());
		// no session at all
		assertEquals(401, call("GET", "/rest/custom/v1/DashboardSettings", "none", null).statusCode());
	}

	@Test
	void themeUpdateRefusedWithoutTheRight() throws Exception
	{
		assertEquals(403, call("POST", "/rest/custom/v1/DashboardSettings", "s8", "{\"baseurl\":\"https://new.example\"}").statusCode());
		// The refused update must leave the URL from the setup unchanged.
		assertTrue(call("GET", "/rest/custom/v1/DashboardSettings", "s7", null).body().contains("https://one.example"));
	}

	@Test
	void themeErrorPaths() throws Exception
	{
		// An empty baseurl answers 400, while a non-empty value that is no URL answers 500; both
		// codes are fixed here.
		assertEquals(400, call("POST", "/rest/custom/v1/DashboardSettings", "s7", "{\"baseurl\":\"\"}").statusCode());
		assertEquals(500, call("POST", "/rest/custom/v1/DashboardSettings", "s7", "{\"baseurl\":\"no url\"}").statusCode());
		assertEquals(405, call("DELETE", "/rest/custom/v1/DashboardSettings", "s7", null).statusCode());
		// Two id segments after the resource are one too many and answer 400.
		assertEquals(400, call("GET", "/rest/custom/v1/DashboardSettings/1/2", "s7", null).statusCode());
		// An unknown resource path answers 404, not 400.
		assertEquals(404, call("GET", "/rest/v9/Nothing", "s7", null).statusCode());
		// the failed update left the stored URL
		assertTrue(call("GET", "/rest/custom/v1/DashboardSettings", "s7", null).body().contains("https://one.example"));
	}

	@Test
	void rolesGrantTheirListsOnly() throws Exception
	{
		// user 10 is in the "Tenant Administrator" and "UserGroupAdmin" groups of org 1
		try (Statement s = connection.createStatement())
		{
			// These two groups get ids 3 and 4 after the two from the setup; the role rows below
			// refer to them by those ids.
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'Tenant Administrator'), (1, 'UserGroupAdmin')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (10, 3), (10, 4)");
		}
		// The checker is asked directly here, without going through the HTTP listener.
		AccessChecker tenantAdmin = new AccessChecker(new ApplicationSession("s10", 1L, 10L), connection);
		assertTrue(tenantAdmin.hasAccess("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", context, connection));
		assertFalse(tenantAdmin.hasAccess("welroren.secsignid.rest.v1.Task.getTaskList", context, connection));
		// UserGroupAdminRole accepts no context, so its list grants nothing
		assertFalse(tenantAdmin.hasAccess("welroren.secsignid.rest.v1.UserGroup.createUserGroup", context, connection));
		// a SysAdmin may call every method; groups of another org count for nothing
		assertTrue(new AccessChecker(new ApplicationSession("s7", 1L, 7L), connection).hasAccess("welroren.secsignid.rest.v1.Task.getTaskList", context, connection));
		// The same user in org 2 has no groups there; the SysAdmin group of org 1 gives him
		// nothing in org 2.
		assertFalse(new AccessChecker(new ApplicationSession("x", 2L, 7L), connection).hasAccess("welroren.secsignid.rest.v1.Task.getTaskList", context, connection));
		// the role groups are created for a new org once
		PermissionRole.createDefaults(2L, context, connection);
		PermissionRole.createDefaults(2L, context, connection);
		// Org 2 had no groups, so four means the first call created four groups and the second
		// call added none.
		assertEquals(4, new UserGroupDao2(context, null).findByOrg(connection, 2L).size());
	}

	@Test
	void tenantConfigReadAndUpdate() throws Exception
	{
		// Tenant configuration keys have the form "Section.key".
		HttpResponse<String> read = call("GET", "/rest/v1/TenantConfiguration/2", "s7", null);
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"SignUpConf.inheritancetype\""), read.body());

		// inheritancetype takes a number, visible and enabled take booleans.
		String update = "{\"SignUpConf.inheritancetype\":3,\"SignUpConf.visible\":true,\"SignUp.enabled\":true}";
		assertEquals(200, call("POST", "/rest/v1/TenantConfiguration/2", "s7", update).statusCode());
		read = call("GET", "/rest/v1/TenantConfiguration/2", "s7", null);
		// The two keys must be adjacent and in this order in the answer.
		assertTrue(read.body().contains("\"SignUpConf.inheritancetype\":3,\"SignUpConf.visible\":true"), read.body());
		assertTrue(read.body().contains("\"SignUp.enabled\":true"), read.body());
	}

	@Test
	void tenantConfigRulesAndErrors() throws Exception
	{
		// A UserAdmin may not read a tenant configuration.
		assertEquals(403, call("GET", "/rest/v1/TenantConfiguration/2", "s9", null).statusCode());
		// An unknown section and a key without a dot are both refused with 400.
		assertEquals(400, call("POST", "/rest/v1/TenantConfiguration/2", "s7", "{\"Nothing.x\":1}").statusCode());
		assertEquals(400, call("POST", "/rest/v1/TenantConfiguration/2", "s7", "{\"SignUpConf\":1}").statusCode());
		// storing needs the org in the path; deleting is not offered
		assertEquals(400, call("POST", "/rest/v1/TenantConfiguration", "s7", "{\"SignUp.enabled\":true}").statusCode());
		assertEquals(405, call("DELETE", "/rest/v1/TenantConfiguration/2", "s7", null).statusCode());
	}
}
