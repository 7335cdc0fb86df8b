package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import welroren.mobile.bo.SecSignID;

/**
 * Template mails, the confirmation of contingent users and the running tasks, through the
 * server's start, its mail settings (a local SMTP server) and its REST listener. User 7 (SysAdmin)
 * manages a contingent, user 8 ('member', German) waits for confirmation in it, user 9 has no
 * mail address.
 */
class TemplateMailTest extends MailServerTest
{
	@BeforeEach
	void start() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO UserId (UserIdId, orgId) VALUES (7, 1), (8, 1), (9, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId, language) VALUES ('manager', 7, 1, 'en'), ('member', 8, 1, 'de'), ('nomail', 9, 1, 'en')",
			"INSERT INTO IdProfile (userIdId, emailAddress) VALUES (7, 'manager@example.org'), (8, 'member@example.org'), (9, NULL)",
			"INSERT INTO UserContingent (orgId, admin, confirmRequired, invitecode) VALUES (1, 7, TRUE, 'abc')",
			"INSERT INTO UsrCntngntAssign (userContingentId, userIdID, confirmed) VALUES (1, 8, FALSE)");
		startRest(1, 7, 8);
	}

	SecSignID secSignId(String name) throws Exception
	{
		return DaoFactory.getDao(SecSignIdDao2.class).findByName(name, 1L, true, connection);
	}

	/** The phone number change mails the user, in his language, with the variables filled. */
	@Test
	void changedPhoneNumberIsMailed() throws Exception
	{
		new ChangeMobilePhoneNumberAction("+49 170 1234").execute(secSignId("member"), context, new EmailValidator(), connection);
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("Ihre Mobilfunknummer wurde geändert", smtp.getReceivedMessages()[0].getSubject());
		assertEquals("member@example.org", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		assertTrue(body.contains("SecSign ID member wurde in +49 170 1234") && !body.contains("%"), body);
	}

	@Test
	void refusesRecipientWithoutAddressAndUnknownMail() throws Exception
	{
		AuthException noMail = assertThrows(AuthException.class,
			() -> EmailSender.create(59, "en").setRecipient(secSignId("nomail")).send(connection));
		assertEquals(17, noMail.getCode());
		assertThrows(ConfigException.class, () -> EmailSender.create(4711, "en").to("a@example.org").send(connection));
		assertFalse(EmailSender.create(4711, secSignId("manager")).to("a@example.org").send(context, connection));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	/** The manager confirms the member: the assignment is confirmed and the member is told. */
	@Test
	void confirmedContingentUserIsTold() throws Exception
	{
		assertNotEquals(200, call("POST", "/rest/v2/UserContingentUsers/Confirm/manager", "s8", null).statusCode());
		assertEquals(200, call("POST", "/rest/v2/UserContingentUsers/Confirm/member", "s7", null).statusCode());
		try (ResultSet r = connection.createStatement().executeQuery("SELECT confirmed FROM UsrCntngntAssign WHERE userIdID = 8"))
		{
			assertTrue(r.next() && r.getBoolean(1));
		}
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("Sie wurden einem Signaturkontingent hinzugefügt", smtp.getReceivedMessages()[0].getSubject());
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("manager hat Ihre SecSign ID member"));
		// an unconfirmed assignment gets no mail
		assertFalse(new ContingentAssignmentService(context, null).execute(new ContingentUserPair(9L, 1L), connection));
	}

	/** The manager invites by mail: mail 61 with the contingent's invitation code and link. */
	@Test
	void managerInvitesByMail() throws Exception
	{
		assertEquals(400, call("GET", "/rest/v2/UserContingent?emailaddresstoinvite=nomail", "s7", null).statusCode());
		HttpResponse<String> invite = call("GET", "/rest/v2/UserContingent?emailaddresstoinvite=new@example.org", "s7", null);
		assertEquals(200, invite.statusCode(), invite.body());
		assertEquals("Invitation to the signature contingent of manager", smtp.getReceivedMessages()[0].getSubject());
		assertEquals("new@example.org", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		assertTrue(body.contains("/rest/v2/UserContingent?invitecode=abc to join it, or enter the invitation code abc."), body);
	}

	/** The manager deletes packages of his org and of its tenant; one of another org stays. */
	@Test
	void packageDeletedOnlyInTheOwnOrgAndItsTenants() throws Exception
	{
		rows("INSERT INTO Org (name, shortName, parentId) VALUES ('Tenant', 'tenant', 1), ('Other', 'other', NULL)",
			"INSERT INTO UsrCntngntPckg (userContingentId, orgId, simpleSig) VALUES (1, 1, 5), (2, 2, 5), (3, 3, 5)");
		assertEquals(403, call("DELETE", "/rest/v2/UserContingent/Package/3", "s7", null).statusCode());
		assertEquals(200, call("DELETE", "/rest/v2/UserContingent/Package/1", "s7", null).statusCode());
		assertEquals(200, call("DELETE", "/rest/v2/UserContingent/Package/2", "s7", null).statusCode());
		try (ResultSet r = connection.createStatement().executeQuery("SELECT orgId FROM UsrCntngntPckg"))
		{
			assertTrue(r.next() && r.getLong(1) == 3 && !r.next());
		}
	}

	/** A SysAdmin sees the running requests (his own among them); others are refused. */
	@Test
	void runningTasksForAdminsOnly() throws Exception
	{
		HttpResponse<String> tasks = call("GET", "/rest/v1/Task", "s7", null);
		assertEquals(200, tasks.statusCode(), tasks.body());
		assertTrue(tasks.body().contains("\"taskid\":\"SecAppServer\""), tasks.body());
		assertEquals(403, call("GET", "/rest/v1/Task", "s8", null).statusCode());
		assertEquals(400, call("DELETE", "/rest/v1/Task/nodash", "s7", null).statusCode());
		assertEquals("a\\22 b\\3c ", CssEscaper.escape("a\"b<"));
	}
}
