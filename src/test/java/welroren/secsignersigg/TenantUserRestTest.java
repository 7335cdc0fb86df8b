package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tenant users of an organisation (TenantUserHandler) through the REST listener.
 */
class TenantUserRestTest extends DatabaseTest
{
	@BeforeEach
	void tenantUser() throws Exception
	{
		// org 1 (SysAdmin 7, bob 8 without groups) with tenant 2; tom (user id 20) of tenant 2 is
		// in its group Staff (2); tenant 2 also has Sales (3)
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO Org (name, shortName, parentId) VALUES ('Two', 'two', 1)",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1)",
			"INSERT INTO UserGroup (orgId, name) VALUES (2, 'Staff'), (2, 'Sales')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (20, 2)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('tom', 20, 2)");
		startRest(1, 7, 8);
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
		// The delete removed tom's SecSign ID from tenant 2.
		assertNull(new SecSignIdDao2(context, null).findByName("tom", 2L, false, connection));
	}

	@Test
	void refusesOtherOrgsUnknownGroupsAndUsers() throws Exception
	{
		// no right; a tenant user may not reach the organisation above it
		assertEquals(403, call("GET", "/rest/v1/TenantUsers/2", "s8", null).statusCode());
		// A session for tom, a user of tenant 2.
		RestServer.addSession(new ApplicationSession("s20", 2L, 20L));
		// A tenant user cannot reach a user of the org above it.
		assertEquals(403, call("POST", "/rest/v1/TenantUsers/1/SecSignId/bob", "s20", "{\"update\":\"groups\",\"groups\":[]}").statusCode());
		// an unknown group changes nothing
		assertEquals(400, call("POST", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", "{\"update\":\"groups\",\"groups\":[\"Nope\"]}").statusCode());
		// The refused update left tom in Staff.
		assertTrue(call("GET", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", null).body().contains("\"Staff\""));
		// Only the "groups" update is allowed here; "name" is refused.
		assertEquals(403, call("POST", "/rest/v1/TenantUsers/2/SecSignId/tom", "s7", "{\"update\":\"name\"}").statusCode());
		// an unknown SecSign ID cannot be deleted: refused
		assertEquals(400, call("DELETE", "/rest/v1/TenantUsers/2/nobody", "s7", null).statusCode());
	}
}
