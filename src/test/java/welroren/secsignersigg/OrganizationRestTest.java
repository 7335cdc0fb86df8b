package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;

/**
 * Organisations and tenants (OrganizationHandler) through the server's start, its mail settings (a
 * local SMTP server) and its REST listener. Org 1 has the SysAdmin 'admin' (user 7) and 'bob'
 * (user 8) without groups.
 */
class OrganizationRestTest extends MailServerTest
{
	OrganizationRestTest()
	{
		super("https://id.example.org");
	}

	@BeforeEach
	void start() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO OrgConfig (orgId, baseUrl) VALUES (1, 'https://one.example')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO UserId (UserIdId, orgId) VALUES (7, 1), (8, 1)",
			"INSERT INTO SecSignID (SecSignIDId, secSignId, userIdId, orgId) VALUES (7, 'admin', 7, 1), (8, 'bob', 8, 1)");
		// The calls below use sessions s7 and s8 for these two users.
		startRest(1, 7, 8);
	}

	long count(String sql) throws Exception
	{
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery(sql))
		{
			r.next();
			return r.getLong(1);
		}
	}

	static String newOrg(String shortName, String admin, String extra)
	{
		return "{\"name\":\"Org " + shortName + "\",\"shortname\":\"" + shortName + "\",\"baseurl\":\"https://" + shortName + ".example\","
			+ "\"secsignid\":\"" + admin + "\",\"firstname\":\"Ann\",\"lastname\":\"Admin\",\"email\":\"" + admin + "@example.org\"" + extra + "}";
	}

	@Test
	void createsTenantWithAdminDefaultsAndMailThenUpdatesAndDeletes() throws Exception
	{
		HttpResponse<String> created = call("POST", "/rest/v1/Organization/Tenant", "s7", newOrg("two", "tadmin", ",\"parentorgid\":1,\"maxsecsignusers\":1"));
		assertEquals(200, created.statusCode(), created.body());
		// A successful creation carries no warnings in its body.
		assertFalse(created.body().contains("warnings"), created.body());

		// the admin: activated, in the tenant's administrator group, with a password and an activation OTP
		SecSignID tadmin = new SecSignIdDao2(context, null).findByName("tadmin", 2L, true, connection);
		Long tadminId = tadmin.getUserIdId();
		assertNotNull(tadmin.getPsk());
		assertEquals(2L, tadmin.getLoginType());
		assertEquals(1, count("SELECT userStatusTypeId FROM UserStatus WHERE userIdId = " + tadminId));
		assertEquals(1, count("SELECT COUNT(*) FROM UserRole r JOIN UserGroup g ON g.UserGroupId = r.userGroupId WHERE r.userIdId = " + tadminId
			+ " AND g.name = 'Tenant Administrator' AND g.orgId = 2"));
		// its defaults: role groups, email group, cleanup schedules, receipts and settings, the org's contact directory
		assertEquals(1, count("SELECT COUNT(*) FROM EMailGroup WHERE orgId = 2 AND defaultGroup"));
		// All seven schedules are inactive and each refers to itself through scheduleId.
		assertEquals(7, count("SELECT COUNT(*) FROM OrgSchedule WHERE orgId = 2 AND scheduleId = OrgScheduleId AND NOT active"));
		assertEquals(19, count("SELECT COUNT(*) FROM WorkflowSettings WHERE orgId = 2 AND \"VALUE\" = 'true'"));
		assertEquals(1, count("SELECT COUNT(*) FROM ContactDirectory WHERE orgId = 2 AND directoryTypeId = 1 AND ownerId = " + tadminId));

		// the activation mail, with its OTP link
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("tadmin@example.org", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		String body = (String) smtp.getReceivedMessages()[0].getContent();
		// The stored OTP must appear URL-encoded in the link.
		String otp = new welroren.secsignerext.UserIdOtpDao(context, null).findActiveOtps(1L, 2L, connection).get(0).getOtp();
		assertTrue(body.contains("SecSign ID tadmin") && body.contains("https://id.example.org?otp=" + java.net.URLEncoder.encode(otp, "UTF-8"))
			&& body.contains("https://two.example/rest/signatureportal/v1/ui/Dashboard"), body);

		// the tenant's limit: one user, so its admin may invite no one
		RestServer.addSession(new ApplicationSession("t", 2L, tadminId));
		HttpResponse<String> invite = call("POST", "/rest/v1/SignUp/emailinvite", "t", "{\"emailtoinvite\":\"new@example.org\"}");
		assertEquals(403, invite.statusCode(), invite.body());
		assertTrue(invite.body().contains("user limit"), invite.body());

		// list, read, update, delete
		assertTrue(call("GET", "/rest/v1/Organization", "s7", null).body().contains("\"shortname\":\"two\""));
		// The UserGroup parameter adds the org's groups to the details.
		String details = call("GET", "/rest/v1/Organization/2?UserGroup", "s7", null).body();
		assertTrue(details.contains("\"maxsecsignusers\":1") && details.contains("\"Tenant Administrator\""), details);
		HttpResponse<String> updated = call("POST", "/rest/v1/Organization/2", "s7", "{\"name\":\"Two\",\"shortname\":\"second\",\"baseurl\":\"https://2.example\",\"maxsecsignusers\":5}");
		assertEquals(200, updated.statusCode(), updated.body());
		details = call("GET", "/rest/v1/Organization/2", "s7", null).body();
		assertTrue(details.contains("\"shortname\":\"second\"") && details.contains("\"baseurl\":\"https://2.example\"") && details.contains("\"maxsecsignusers\":5"), details);
		// Deleting the tenant also removes its admin, his roles, its groups, config, schedules,
		// settings and email groups (checked below); org 1's two IDs stay.
		assertEquals(200, call("DELETE", "/rest/v1/Organization/2", "s7", null).statusCode());
		assertFalse(call("GET", "/rest/v1/Organization", "s7", null).body().contains("second"));
		// with what belonged to it: its admin (whom a login no longer finds), his roles, its groups, config and defaults
		assertEquals(0, count("SELECT (SELECT COUNT(*) FROM SecSignID WHERE orgId = 2) + (SELECT COUNT(*) FROM UserId WHERE orgId = 2)"
			+ " + (SELECT COUNT(*) FROM UserRole WHERE userIdId = " + tadminId + ") + (SELECT COUNT(*) FROM UserGroup WHERE orgId = 2)"
			+ " + (SELECT COUNT(*) FROM OrgConfig WHERE orgId = 2) + (SELECT COUNT(*) FROM OrgSchedule WHERE orgId = 2)"
			+ " + (SELECT COUNT(*) FROM WorkflowSettings WHERE orgId = 2) + (SELECT COUNT(*) FROM EMailGroup WHERE orgId = 2)"));
		assertEquals(2, count("SELECT COUNT(*) FROM SecSignID WHERE orgId = 1"));
	}

	@Test
	void topLevelOrgAdminIsSysAdmin() throws Exception
	{
		HttpResponse<String> created = call("POST", "/rest/v1/Organization", "s7", newOrg("three", "boss", ""));
		assertEquals(200, created.statusCode(), created.body());
		// As in the test above, the new org gets id 2.
		SecSignID boss = new SecSignIdDao2(context, null).findByName("boss", 2L, true, connection);
		assertEquals(1, count("SELECT COUNT(*) FROM UserRole r JOIN UserGroup g ON g.UserGroupId = r.userGroupId WHERE r.userIdId = " + boss.getUserIdId()
			+ " AND g.name = 'SysAdmin' AND g.orgId = 2"));
		// a top-level org's admin gets no contact directory; his org may not manage the others
		assertEquals(0, count("SELECT COUNT(*) FROM ContactDirectory"));
		RestServer.addSession(new ApplicationSession("b", 2L, boss.getUserIdId()));
		// Asked for org 1, the answer holds only the caller's own org.
		String own = call("GET", "/rest/v1/Organization/1", "b", null).body();
		assertTrue(own.contains("\"shortname\":\"three\"") && !own.contains("\"one\""), own);
	}

	@Test
	void refusals() throws Exception
	{
		// the admin's name is missing; the short name is taken; no SysAdmin; no right to read
		assertEquals(400, call("POST", "/rest/v1/Organization", "s7", newOrg("four", "", "")).statusCode());
		assertEquals(409, call("POST", "/rest/v1/Organization", "s7", newOrg("one", "x", "")).statusCode());
		assertEquals(403, call("POST", "/rest/v1/Organization", "s8", newOrg("four", "y", "")).statusCode());
		assertEquals(403, call("GET", "/rest/v1/Organization", "s8", null).statusCode());
		// A base URL over http is refused.
		assertEquals(400, call("POST", "/rest/v1/Organization", "s7", newOrg("four", "z", "").replace("https://", "http://")).statusCode());
		// the first org stays; one id only
		assertEquals(403, call("DELETE", "/rest/v1/Organization/1", "s7", null).statusCode());
		assertEquals(400, call("DELETE", "/rest/v1/Organization", "s7", null).statusCode());
		assertEquals(1, count("SELECT COUNT(*) FROM Org"));
		// None of the refused creations sent mail.
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void theDatabaseStaysOpenWhileTheServerRuns() throws Exception
	{
		// H2 closes a database with its last connection (an in-memory one is gone, a file another
		// process may open): a write between requests stays only while the server holds it open
		Properties settings = settings();
		settings.setProperty(DefaultConfigValues.DATA_DIRECTORY, dataDirectory.toString());
		// A new database name per run, so no other test shares it.
		settings.setProperty(DefaultConfigValues.DATABASE_URL, "jdbc:h2:mem:" + UUID.randomUUID());
		RequestContext server = ServerMain.start(settings);
		try (Connection c = server.openConnection(); Statement s = c.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('Two', 'two')");
			c.commit();
		}
		// This connection opens after the first one closed; it sees the row only because the
		// server keeps the database open.
		try (Connection c = server.openConnection())
		{
			assertEquals(1, new OrgHierarchy(server, null).loadAll(c).size());
		}
	}
}
