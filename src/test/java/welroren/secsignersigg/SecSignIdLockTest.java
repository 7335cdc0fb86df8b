/*
 * Exercises SecSignIdLockHandler directly and through the REST listener, using the mail server and
 * database from MailServerTest. A POST without a code mails a lock code to the SecSign ID's
 * profile address. A second call that carries that code as V locks the ID, and FIDO authentication
 * is then refused. The seed rows give alice (id 11) a mail address and bob (id 12) none, so bob's
 * request shows the refusal for a missing address.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import welroren.secsignerext.FidoCredentialRepository;
import welroren.secsignerext.FidoService;

/** Locking a SecSign ID with a mailed lock ticket; a locked SecSign ID is refused a FIDO log-in. */
class SecSignIdLockTest extends MailServerTest
{
	SecSignIdLockTest()
	{
		super("https://portal.example.org/lock");
	}

	@BeforeEach
	void start() throws Exception
	{
		// Both SecSign IDs belong to org 1, but only user 11 gets an IdProfile row; the refusal
		// test depends on bob having no address.
		rows("INSERT INTO SecSignID (SecSignIDId, secSignId, userIdId, orgId) VALUES (11, 'alice', 11, 1), (12, 'bob', 12, 1)",
			"INSERT INTO IdProfile (userIdId, emailAddress) VALUES (11, 'alice@example.org')");
	}

	Map<String, Object> lock(int method, String secSignId, String code) throws Exception
	{
		SecSignIdLockHandler h = new SecSignIdLockHandler();
		// Map.of rejects null values, so V is added only when a code is given; without it the
		// handler mails a new lock ticket.
		Map<String, List<String>> query = code == null ? Map.of("SecSignId", List.of(secSignId)) : Map.of("SecSignId", List.of(secSignId), "V", List.of(code));
		// Builds a request as if it were routed to /rest/v1/SecSignIdLock/Lock from the loopback
		// address; process then runs it on the shared context and connection and returns the
		// answer fields as a map.
		h.init(method, "/rest/v1/SecSignIdLock/Lock", List.of("Lock"), query, Map.of(), null, "https://portal.example.org", null, InetAddress.getLoopbackAddress(), connection);
		return h.process(context, connection);
	}

	@Test
	void lockTicketMailedThenIdLockedAndRefusedAtLogin() throws Exception
	{
		lock(AbstractRestHandler.POST, "alice", null);
		// The first received message is the lock ticket sent by the first call.
		String mail = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		// Quoted-printable soft line breaks ("=" before CRLF) are removed first so a wrapped code
		// is whole again; the code is the run of letters, digits, underscores and hyphens between
		// "lock code " and the full stop.
		Matcher m = Pattern.compile("lock code ([A-Za-z0-9_-]+)\\.").matcher(mail.replace("=\r\n", ""));
		assertTrue(m.find(), mail);
		assertEquals(Boolean.TRUE, lock(AbstractRestHandler.POST, "alice", m.group(1)).get("locked"));
		welroren.mobile.bo.SecSignID alice = new SecSignIdDao2(context, null).findById(11L, connection);
		// After a confirmed code the test expects the stored lock state 3.
		assertEquals(3, alice.getLockState());
		// The locked ID fails at the start of FIDO authentication with exactly this message.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> FidoService.beginAuthentication("portal.example.org", alice, null, new FidoCredentialRepository(context, null), connection));
		assertEquals("SecSign ID is irrecoverably locked!", e.getMessage());
	}

	@Test
	void wrongCodeUnknownIdAndMissingAddressAreRefused() throws Exception
	{
		lock(AbstractRestHandler.POST, "alice", null);
		// A wrong code is refused with 6000002 even over GET, and the lock state stays null.
		PortalException wrong = assertThrows(PortalException.class, () -> lock(AbstractRestHandler.GET, "alice", "nope"));
		assertEquals(6000002, wrong.getErrorCode());
		assertNull(new SecSignIdDao2(context, null).findById(11L, connection).getLockState());
		// An unknown SecSign ID gives 2000000; bob, whose user has no mail address, gives 6500000.
		assertEquals(2000000, assertThrows(PortalException.class, () -> lock(AbstractRestHandler.POST, "nobody", null)).getErrorCode());
		assertEquals(6500000, assertThrows(PortalException.class, () -> lock(AbstractRestHandler.POST, "bob", null)).getErrorCode());
	}

	@Test
	void refusalsAnswer400WithTheirCodeThroughTheListener() throws Exception
	{
		// Adds org 1, user 11 and a SysAdmin role for that user; the calls below go out with
		// session s11.
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')", "INSERT INTO UserId (UserIdId, orgId) VALUES (11, 1)",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (11, 1)");
		startRest(1, 11);
		// a lock ticket for an unknown SecSign ID, a wrong lock code, an unknown confirmation
		// ticket, a contingent for an unknown SecSign ID
		for (String[] refused : new String[][] { { "POST", "/rest/v1/SecSignIdLock/Lock?SecSignId=nobody", "2000000" },
			{ "GET", "/rest/v1/SecSignIdLock/Lock?SecSignId=alice&V=nope", "6000002" }, { "GET", "/rest/v1/SecSignIdLock/EmailConfirmation?V=nope", "6" },
			{ "GET", "/rest/v2/UserContingent/Assign?username=nobody", "2" } })
		{
			// Each refusal must come back as HTTP 400, with its code as the last field of the JSON
			// body, for example "code":2000000}.
			HttpResponse<String> answer = call(refused[0], refused[1], "s11", null);
			assertEquals(400, answer.statusCode(), answer.body());
			assertTrue(answer.body().contains("\"code\":" + refused[2] + "}"), answer.body());
		}
	}
}
