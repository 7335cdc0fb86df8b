package welroren.secsignersigg;

import java.util.Properties;

import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Starts the server as DatabaseTest does, its mails sent from portal@example.org through a local
 * SMTP server (GreenMail) that receives them for the test.
 */
abstract class MailServerTest extends DatabaseTest
{
	/**
	 * One SMTP server serves the whole class. It uses a dynamic port, read in settings().
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	/** The portal's base URL, or null for none */
	private final String baseUrl;

	MailServerTest()
	{
		// Without a base URL, the portal base URL setting stays unset.
		this(null);
	}

	MailServerTest(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	@Override
	Properties settings() throws Exception
	{
		Properties p = super.settings();
		p.setProperty(DefaultConfigValues.MAIL_SMTP_HOST, "127.0.0.1");
		p.setProperty(DefaultConfigValues.MAIL_SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		p.setProperty(DefaultConfigValues.MAIL_SENDER_ADDRESS, "portal@example.org");
		if (baseUrl != null)
		{
			p.setProperty(DefaultConfigValues.PORTAL_BASE_URL, baseUrl);
		}
		return p;
	}
}
