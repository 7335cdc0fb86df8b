/*
 * Exercises notifications: texts built per locale from the message store, mail delivery through a
 * GreenMail SMTP server on a dynamic port, permission checks on who may read a notification, and
 * an HTML list builder. The mailer helper starts BeanTestServer in a temporary directory with SMTP
 * host, port, sender and portal base URL, then builds a NotificationMailer on
 * RequestContext.current(). It keeps the returned connection so close can release it after each
 * test. Some notification types are not mailed and send returns false. A missing sender or an
 * unreachable server throws PortalException with 400 or 500.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import welroren.secsignerext.*;

/**
 * Notifications rendered from the message texts and sent as mail through a local SMTP server.
 */
class NotificationMailTest
{
	/**
	 * Static, so all tests share one SMTP server; its dynamic port is read each time a mailer is
	 * built.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	/**
	 * Set by mailer and closed after each test; stays null when a test never starts the server.
	 */
	Connection connection;

	private NotificationMailer mailer(String sender, int port) throws Exception
	{
		Properties p = new Properties();
		p.setProperty(DefaultConfigValues.MAIL_SMTP_HOST, "127.0.0.1");
		p.setProperty(DefaultConfigValues.MAIL_SMTP_PORT, String.valueOf(port));
		p.setProperty(DefaultConfigValues.MAIL_SENDER_ADDRESS, sender);
		p.setProperty(DefaultConfigValues.PORTAL_BASE_URL, "https://portal.example.org/");
		// Starting the server is what gives RequestContext.current() these settings on the next
		// line.
		connection = BeanTestServer.start(dir, p);
		return new NotificationMailer(RequestContext.current(), new EmailAssetStore());
	}

	@AfterEach
	void close() throws Exception
	{
		if (connection != null)
		{
			connection.close();
		}
	}

	@Test
	void sendsNotificationAsMail() throws Exception
	{
		assertTrue(mailer("portal@example.org", smtp.getSmtp().getPort())
				.send(new AdminConfigNotification(1L, 2L), Locale.ENGLISH, List.of("admin@example.org")));
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Admin configuration incomplete", received[0].getSubject());
		assertEquals("admin@example.org", received[0].getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(received[0]);
		assertTrue(body.contains("The mail configuration of the administrators is not complete."), body);
		// The link is the base URL followed by the REST path, and the base's trailing slash is not
		// doubled.
		assertTrue(body.contains("Open the admin configuration: https://portal.example.org/rest/v1/ServerConfiguration?open=adminconfig"), body);
	}

	@Test
	void fillsParametersInReadersLanguage() throws Exception
	{
		EmailAssetStore store = new EmailAssetStore();
		Notification n = new CertificatePropertyNotification(1L, 2L, "push.keystore", "CN=Push");
		assertEquals("Das Zertifikat CN=Push passt nicht zur Einstellung push.keystore.", n.buildText(Locale.GERMAN, store).toString());
		Notification push = new PushCertificateExpiringNotification(1L, 2L, java.time.Instant.parse("2026-06-01T12:00:00Z"), "APNS");
		assertEquals("Push certificate expires", push.buildMessage(Locale.ENGLISH, store).get().getTitle());
		assertEquals("The push certificate for APNS expires on Monday, 1 June 2026.", push.buildText(Locale.ENGLISH, store).toString());
		RequestContext context = new RequestContext(new DefaultConfigValues(new Properties()));
		// A known message id gives the text in language 2, and an unknown id falls back to the
		// given default.
		assertEquals("Lizenzdetails öffnen", context.forLanguage(2L).getString("95000058", "x"));
		assertEquals("x", context.forLanguage(2L).getString("99999999", "x"));
	}

	@Test
	void unmailedNotificationSendsNothing() throws Exception
	{
		NotificationMailer mailer = mailer("portal@example.org", smtp.getSmtp().getPort());
		// For these two types send returns false and no message reaches the server.
		assertFalse(mailer.send(new ServerConfigurationNotification(1L, 2L), Locale.ENGLISH, List.of("admin@example.org")));
		assertFalse(mailer.send(new ChangelogNotification(1L, 2L, new Release("R", "9.1", java.time.LocalDate.of(2026, 1, 5))),
				Locale.ENGLISH, List.of("admin@example.org")));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void permissionsDecideWhoReads()
	{
		Set<Permission> notes = Set.of(Permission.GET_ADMIN_NOTIFICATIONS);
		assertTrue(new ChangelogNotification(1L, 2L, new Release("R", "9.1", java.time.LocalDate.of(2026, 1, 5)))
				.getPermissions().allows(false, false, notes));
		PermissionSet admin = new AdminConfigNotification(1L, 2L).getPermissions();
		// Admin config notifications are refused with false as the second flag even with every
		// permission. With both flags true they also need the mail config permission besides the
		// notification one.
		assertFalse(admin.allows(true, false, Set.of(Permission.values())));
		assertFalse(admin.allows(true, true, notes));
		assertTrue(admin.allows(true, true, Set.of(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION)));
	}

	@Test
	void refusesMailWithoutSenderOrServer() throws Exception
	{
		PortalException noSender = assertThrows(PortalException.class, () -> mailer("", smtp.getSmtp().getPort())
				.send(new AdminConfigNotification(1L, 2L), Locale.ENGLISH, List.of("admin@example.org")));
		assertEquals(400, noSender.getErrorCode());
		// The first server's connection is closed here because the next mailer call overwrites the
		// field.
		connection.close();
		// Port 1 has no SMTP server, which gives 500 rather than the 400 of an empty sender.
		PortalException noServer = assertThrows(PortalException.class, () -> mailer("portal@example.org", 1)
				.send(new AdminConfigNotification(1L, 2L), Locale.ENGLISH, List.of("admin@example.org")));
		assertEquals(500, noServer.getErrorCode());
	}

	@Test
	void licenceNotificationsOnlyReport() throws Exception
	{
		NotificationMailer mailer = mailer("portal@example.org", smtp.getSmtp().getPort());
		Notification exceeded = new LicenceExceededNotification(1L, 2L, LimitType.QUALIFIED_SIGNATURE, 12L);
		assertTrue(mailer.send(exceeded, Locale.ENGLISH, List.of("admin@example.org")));
		assertEquals("Licence limit exceeded: Qualified signatures", smtp.getReceivedMessages()[0].getSubject());
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).startsWith("The licence limit for Qualified signatures has been exceeded by 12."));
		assertEquals(List.of("EXCEEDED_BY"), exceeded.getParamKeys());
		assertTrue(exceeded.isRepeatable());
		assertEquals("Only 3 of the licence quota for SMS remain.",
				new RemainingQuotaAlert(1L, 2L, LimitType.SMS, 3L).buildText(Locale.ENGLISH, new EmailAssetStore()).toString());
		LicenceConfig licence = RequestContext.current().getLicence();
		// The test server's licence allows none of signing, sealing or user contingents.
		assertFalse(licence.isSigningAllowed() || licence.isSealingAllowed() || licence.isUserContingentAllowed());
	}

	@Test
	void buildsNestedHtmlList()
	{
		// A nested item before any item is dropped. addSubItem and addNestedItem each open a
		// deeper list under the last item, while addItem returns to the top level, so d sits
		// beside a.
		HtmlListBuilder list = new HtmlListBuilder().addNestedItem("lost").addItem("a").addSubItem("b").addNestedItem("c").addItem("d");
		assertEquals("<ul><li>a<ul><li>b<ul><li>c</li></ul></li></ul></li><li>d</li></ul>", list.render());
	}
}
