package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import welroren.secsignerext.FidoCredentialRepository;
import welroren.secsignerext.FidoService;

/** Locking a SecSign ID with a mailed lock ticket; a locked SecSign ID is refused a FIDO log-in. */
class SecSignIdLockTest
{
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;
	RequestContext context;
	Connection connection;

	@BeforeEach
	void start() throws Exception
	{
		Properties p = new Properties();
		p.setProperty(DefaultConfigValues.DATA_DIRECTORY, dir.toString());
		p.setProperty(DefaultConfigValues.DATABASE_URL, "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		p.setProperty(DefaultConfigValues.MAIL_SMTP_HOST, "localhost");
		p.setProperty(DefaultConfigValues.MAIL_SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
		p.setProperty(DefaultConfigValues.MAIL_SENDER_ADDRESS, "portal@example.org");
		p.setProperty(DefaultConfigValues.PORTAL_BASE_URL, "https://portal.example.org/lock");
		context = ServerMain.start(p);
		connection = ServerMain.openRequest(context);
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO SecSignID (SecSignIDId, secSignId, userIdId, orgId) VALUES (11, 'alice', 11, 1), (12, 'bob', 12, 1)");
			s.execute("INSERT INTO IdProfile (userIdId, emailAddress) VALUES (11, 'alice@example.org')");
		}
	}

	@AfterEach
	void close() throws Exception
	{
		connection.close();
	}

	Map<String, Object> lock(int method, String secSignId, String code) throws Exception
	{
		SecSignIdLockHandler h = new SecSignIdLockHandler();
		Map<String, List<String>> query = code == null ? Map.of("SecSignId", List.of(secSignId)) : Map.of("SecSignId", List.of(secSignId), "V", List.of(code));
		h.init(method, "/rest/v1/SecSignIdLock/Lock", List.of("Lock"), query, Map.of(), null, "https://portal.example.org", null, InetAddress.getLoopbackAddress(), connection);
		return h.process(context, connection);
	}

	@Test
	void lockTicketMailedThenIdLockedAndRefusedAtLogin() throws Exception
	{
		lock(AbstractRestHandler.POST, "alice", null);
		String mail = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		Matcher m = Pattern.compile("lock code ([A-Za-z0-9_-]+)\\.").matcher(mail.replace("=\r\n", ""));
		assertTrue(m.find(), mail);
		assertEquals(Boolean.TRUE, lock(AbstractRestHandler.POST, "alice", m.group(1)).get("locked"));
		welroren.mobile.bo.SecSignID alice = new SecSignIdDao2(context, null).findById(11L, connection);
		assertEquals(3, alice.getLockState());
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> FidoService.beginAuthentication("portal.example.org", alice, null, new FidoCredentialRepository(context, null), connection));
		assertEquals("SecSign ID is irrecoverably locked!", e.getMessage());
	}

	@Test
	void wrongCodeUnknownIdAndMissingAddressAreRefused() throws Exception
	{
		lock(AbstractRestHandler.POST, "alice", null);
		PortalException wrong = assertThrows(PortalException.class, () -> lock(AbstractRestHandler.GET, "alice", "nope"));
		assertEquals(6000002, wrong.getErrorCode());
		assertNull(new SecSignIdDao2(context, null).findById(11L, connection).getLockState());
		assertEquals(2000000, assertThrows(PortalException.class, () -> lock(AbstractRestHandler.POST, "nobody", null)).getErrorCode());
		assertEquals(6500000, assertThrows(PortalException.class, () -> lock(AbstractRestHandler.POST, "bob", null)).getErrorCode());
	}
}
