/*
 * Sends themed HTML mails through a local SMTP server and checks the received MIME messages, whose
 * first part is the HTML and whose optional second part is the inline logo. start seeds org 1 with
 * user anna, her profile and a font row. It also writes a PNG logo as file 5 and a font as file 3
 * under the data directory's emailtheme folder. group inserts an email group that a test then
 * sends through, either by its id or as the org's default. The tests cover a saved group theme,
 * the fallback to default colors, and a German template with a given HTML body, plus the
 * ConfigException cases.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;
import welroren.secsignerext.AdminConfigNotification;
import welroren.secsignerext.EmailAssetStore;
import welroren.secsignerext.NotificationMailer;

/**
 * The themed HTML mails of an org's email groups, through the server's start and a local SMTP
 * server: org 1 has the user 'anna' (Anna Smith), a logo (id 5) and a font (id 3) in the theme
 * files of the data directory.
 */
class ThemedMailTest extends MailServerTest
{
	/**
	 * The notification test expects its admin configuration link to start with this base URL.
	 */
	ThemedMailTest()
	{
		super("https://portal.example.org");
	}

	@BeforeEach
	void start() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId, language) VALUES ('anna', 7, 1, 'en')",
			"INSERT INTO IdProfile (userIdId, firstName, lastName, emailAddress) VALUES (7, 'Anna', 'Smith', 'anna@example.org')",
			"INSERT INTO OrgThemeFont (OrgThemeFontId, name, orgId, fontStyle, fontWeight) VALUES (3, 'Brand \"Sans\"', 1, 'normal', '400')");
		// Theme files are named by their ids alone, with no extension: logo 5 and font 3, the font
		// matching OrgThemeFontId 3 above. The logo is a blank 200x100 image, which the invitation
		// test expects halved to 100x50. The font file holds only a short ASCII marker, enough to
		// check how it is embedded.
		Path files = Files.createDirectories(dataDirectory.resolve("emailtheme/logos"));
		ByteArrayOutputStream logo = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", logo);
		Files.write(files.resolve("5"), logo.toByteArray());
		Files.write(Files.createDirectories(dataDirectory.resolve("emailtheme/fonts")).resolve("3"), "wOF2font".getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * isDefault marks the org's default group, which the tests without withContextId depend on.
	 */
	private EMailGroup group(String shortName, boolean isDefault) throws Exception
	{
		EMailGroup g = new EMailGroup();
		g.setOrgId(1L);
		g.setShortName(shortName);
		g.setDefaultGroup(isDefault);
		new EMailGroupDao(context, null).insert(g, 1L, connection);
		return g;
	}

	/**
	 * Expects a MimeMultipart whose first part has String content; any other structure fails with
	 * a ClassCastException.
	 */
	private static String html(MimeMessage message) throws Exception
	{
		return (String) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
	}

	/** The group's theme (saved as the admin does) gives the invitation its look, texts and logo. */
	@Test
	void invitationInGroupTheme() throws Exception
	{
		EMailGroup g = group("sales", false);
		// Going by the assertions below, versionLabel becomes --email-bg and source becomes
		// --email-font. The note "right,bottom" puts an align='right' element after the closing
		// "Kind regards".
		EMailTheme theme = EMailGroupDao.buildTheme(g, "en", context, connection);
		theme.setTitle("Please sign %DOCUMENT_NAMES%");
		theme.setNote("right,bottom");
		theme.setStartTime(5L);
		theme.setEndTime(3L);
		theme.setVersionLabel("#102030");
		theme.setSource("#FAFAFA");
		theme.setTarget(null);
		new EMailGroupDao(context, null).saveTheme(g.getId(), "en", theme, 1L, connection);
		EmailRecipient anna = new EmailRecipient();
		anna.setName("anna");
		anna.setEmailAddress("anna@example.org");

		// The document name a<b>.pdf checks escaping: the subject keeps it as given, while the
		// HTML shows a&lt;b&gt;.pdf in both the heading and the body.
		EmailSenderBuilder mail = EmailSender.forTemplate(EmailTypes.INVITATION, "en", 1L).withContextId(g.getId()).withRecipient(anna)
				.withPatterns(Map.of("DOCUMENT_NAMES", "a<b>.pdf", "SIGNATURE_PORTAL_SIGNATURE_URL", "https://portal.example.org/sign/7"));
		mail.send(connection);

		MimeMessage received = smtp.getReceivedMessages()[0];
		assertEquals("Please sign a<b>.pdf", received.getSubject());
		assertEquals("anna@example.org", received.getAllRecipients()[0].toString());
		// The builder knows the Message-ID after sending, and it matches the header that arrived.
		assertEquals(mail.getMessageId(), received.getMessageID());
		String html = html(received);
		// the group's colors; the summary color it lacks is the theme's default
		assertTrue(html.contains(":root { --email-font-family: \"Brand \\22 Sans\\22 \"; --email-font: #FAFAFA; --email-summary-bg: #E8EFFD; --email-bg: #102030; --border-radius: 8px;}"), html);
		// The font file is embedded as a base64 data URL of type font/woff2; in the font-family
		// name, each double quote becomes the CSS escape \22 followed by a space.
		assertTrue(html.contains("src: url(\"data:font/woff2;base64,d09GMmZvbnQ=\")"), html);
		assertTrue(html.contains(".email-container {"), html);
		assertTrue(html.contains("<h4>Please sign a&lt;b&gt;.pdf</h4>"), html);
		// The greeting uses the first and last name from IdProfile, not the recipient name "anna"
		// set above.
		assertTrue(html.contains("<div>Hello Anna Smith,</div>"), html);
		// the default body lacks the link to sign: the theme adds it
		assertTrue(html.contains("You have been invited to sign the documents a&lt;b&gt;.pdf.<br><br>Open the documents to sign them: https://portal.example.org/sign/7"), html);
		assertTrue(html.indexOf("Kind regards") < html.indexOf("align='right'"), html);

		// The HTML refers to the logo by cid, which equals the part's Content-ID with its angle
		// brackets removed.
		BodyPart logo = ((MimeMultipart) received.getContent()).getBodyPart(1);
		assertTrue(html.contains("<img src='cid:" + logo.getHeader("Content-ID")[0].replaceAll("[<>]", "") + "'"), html);
		assertTrue(logo.getContentType().startsWith("image/png"));
		// The 200x100 logo arrives as 100x50, so the aspect ratio is kept.
		BufferedImage scaled = ImageIO.read(logo.getInputStream());
		assertEquals(100, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
	}

	/** Without a group of its own a mail takes the org's default group; its theme falls back to the defaults. */
	@Test
	void notificationInDefaultTheme() throws Exception
	{
		// No theme is saved for this default group, so the mail uses the default colors #15181E
		// and #FFFFFF. It has a single body part and no img tag.
		group("standard", true);
		NotificationMailer mailer = new NotificationMailer(context, new EmailAssetStore());
		assertTrue(mailer.send(new AdminConfigNotification(1L, 2L), Locale.ENGLISH, List.of("admin@example.org"), 1L, connection));

		MimeMessage received = smtp.getReceivedMessages()[0];
		assertEquals("Admin configuration incomplete", received.getSubject());
		assertEquals(1, ((MimeMultipart) received.getContent()).getCount());
		String html = html(received);
		assertTrue(html.contains("--email-font: #15181E; --email-summary-bg: #E8EFFD; --email-bg: #FFFFFF;"), html);
		// A recipient given only by address is greeted with that address.
		assertTrue(html.contains("<div>Hello admin@example.org,</div>"), html);
		assertTrue(html.contains("The mail configuration of the administrators is not complete.<br><br>Open the admin configuration: "
				+ "https://portal.example.org/rest/v1/ServerConfiguration?open=adminconfig"), html);
		assertFalse(html.contains("<img"), html);
	}

	/** A mail of the message texts in another language, with a body given as HTML. */
	@Test
	void givenBodyInGermanTexts() throws Exception
	{
		group("standard", true);
		// Template 59's German subject comes from the message texts. The given HTML has its
		// pattern filled and is wrapped in a paragraph, and the German closing is added after it.
		EmailSender.forTemplate(59, "de", 1L).to("anna@example.org").withHtml("Nummer <b>%MOBILE_PHONE_NUMBER%</b>")
				.withPatterns(Map.of("MOBILE_PHONE_NUMBER", "+49 170")).send(connection);
		String html = html(smtp.getReceivedMessages()[0]);
		assertEquals("Ihre Mobilfunknummer wurde geändert", smtp.getReceivedMessages()[0].getSubject());
		assertTrue(html.contains("<p>Nummer <b>+49 170</b></p>") && html.contains("<p>Mit freundlichen Grüßen</p>"), html);
		// An unknown template id (4711) and an unknown context group (99) both raise
		// ConfigException rather than sending.
		assertThrows(ConfigException.class, () -> EmailSender.forTemplate(4711, "de", 1L).to("anna@example.org").send(connection));
		assertThrows(ConfigException.class, () -> EmailSender.forTemplate(EmailTypes.INVITATION, "de", 1L).withContextId(99L)
				.to("anna@example.org").send(connection));
	}
}
