package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import welroren.mobile.bo.SecSignID;

/**
 * Template mails, the confirmation of contingent users and the running tasks, through the
 * server's start, its mail settings (a local SMTP server) and its REST listener. User 7 (SysAdmin)
 * manages a contingent, user 8 ('member', German) waits for confirmation in it, user 9 has no
 * mail address.
 */
class TemplateMailTest
{
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	RequestContext context;
	Connection connection;
	RestServer rest;

	@BeforeEach
	void start() throws Exception
	{
		Properties p = new Properties();
		p.setProperty(DefaultConfigValues.DATA_DIRECTORY, dir.toString());
		p.setProperty(DefaultConfigValues.DATABASE_URL, "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		p.setProperty(DefaultConfigValues.MAIL_SMTP_HOST, "127.0.0.1");
		p.setProperty(DefaultConfigValues.MAIL_SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		p.setProperty(DefaultConfigValues.MAIL_SENDER_ADDRESS, "portal@example.org");
		context = ServerMain.start(p);
		connection = ServerMain.openRequest(context);
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)");
			s.execute("INSERT INTO UserId (UserIdId, orgId) VALUES (7, 1), (8, 1), (9, 1)");
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId, language) VALUES ('manager', 7, 1, 'en'), ('member', 8, 1, 'de'), ('nomail', 9, 1, 'en')");
			s.execute("INSERT INTO IdProfile (userIdId, emailAddress) VALUES (7, 'manager@example.org'), (8, 'member@example.org'), (9, NULL)");
			s.execute("INSERT INTO UserContingent (orgId, admin, confirmRequired, invitecode) VALUES (1, 7, TRUE, 'abc')");
			s.execute("INSERT INTO UsrCntngntAssign (userContingentId, userIdID, confirmed) VALUES (1, 8, FALSE)");
		}
		connection.commit();
		rest = RestServer.start(context, 0);
		RestServer.addSession(new ApplicationSession("s7", 1L, 7L));
		RestServer.addSession(new ApplicationSession("s8", 1L, 8L));
	}

	@AfterEach
	void stop() throws Exception
	{
		rest.stop();
		connection.close();
	}

	HttpResponse<String> call(String method, String path, String session) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + path))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + session).method(method, HttpRequest.BodyPublishers.noBody()).build(),
			HttpResponse.BodyHandlers.ofString());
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
		assertNotEquals(200, call("POST", "/rest/v2/UserContingentUsers/Confirm/manager", "s8").statusCode());
		assertEquals(200, call("POST", "/rest/v2/UserContingentUsers/Confirm/member", "s7").statusCode());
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
		assertEquals(400, call("GET", "/rest/v2/UserContingent?emailaddresstoinvite=nomail", "s7").statusCode());
		HttpResponse<String> invite = call("GET", "/rest/v2/UserContingent?emailaddresstoinvite=new@example.org", "s7");
		assertEquals(200, invite.statusCode(), invite.body());
		assertEquals("Invitation to the signature contingent of manager", smtp.getReceivedMessages()[0].getSubject());
		assertEquals("new@example.org", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		assertTrue(body.contains("/rest/v2/UserContingent?invitecode=abc to join it, or enter the invitation code abc."), body);
	}

	/** A SysAdmin sees the running requests (his own among them); others are refused. */
	@Test
	void runningTasksForAdminsOnly() throws Exception
	{
		HttpResponse<String> tasks = call("GET", "/rest/v1/Task", "s7");
		assertEquals(200, tasks.statusCode(), tasks.body());
		assertTrue(tasks.body().contains("\"taskid\":\"SecAppServer\""), tasks.body());
		assertEquals(403, call("GET", "/rest/v1/Task", "s8").statusCode());
		assertEquals(400, call("DELETE", "/rest/v1/Task/nodash", "s7").statusCode());
		assertEquals("a\\22 b\\3c ", CssEscaper.escape("a\"b<"));
	}
}
