package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import stubs.eid.EidServerStandIn;

/**
 * eID identifications: refused by the licence check (no licence: eID is not enabled, no units);
 * behind it, the eID session's steps and its TCToken URLs, fetched from the eID server stand-in.
 */
class EidTest extends DatabaseTest
{
	EidHandler handler(Map<String, List<String>> query)
	{
		EidHandler handler = new EidHandler();
		handler.init(AbstractRestHandler.GET, "/rest/v2/Eid", List.of(), query, Map.of(), new ApplicationSession("s7", 1L, 7L),
			"http://localhost", null, InetAddress.getLoopbackAddress(), connection);
		return handler;
	}

	String fetch(String url) throws Exception
	{
		HttpResponse<String> token = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, token.statusCode(), token.body());
		return token.body();
	}

	@Test
	void eidIsRefusedWithoutLicence() throws Exception
	{
		EidHandler status = handler(Map.of("eidSessionId", List.of("x"), "Status", List.of("")));
		assertEquals(503, assertThrows(PortalException.class, () -> status.process(context, connection)).getErrorCode());
		assertEquals(503, assertThrows(PortalException.class,
			() -> EidHandler.startEidSession(status, "alice", new EidRequestAttributes("GivenNames"), "/done", null, connection)).getErrorCode());
		assertThrows(LicenceExhaustedException.class, () -> LicenceManager.getInstance().consume(1));
	}

	@Test
	void sessionStepsAndTcTokensBehindTheLicenceCheck() throws Exception
	{
		EidServerStandIn eidServer = new EidServerStandIn("https://portal.example.org/rest/v2/Eid");
		String base = eidServer.start();
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO EidConfig (orgId, activeType, baseUrl, alternateBaseUrl) VALUES (1, 1, '" + base + "', '" + base + "')");
		}
		EidServerSession session = (EidServerSession) handler(Map.of()).createSession(null, "alice", EidServerSession.TYPE, false);
		assertSame(session, context.getSessionManager().getSession(session.getSessionId(), 1L));
		assertNull(context.getSessionManager().getSession(session.getSessionId(), 2L));

		// TCToken flow: the eID client's URL names the TCToken endpoint; reading the card sends the user back
		session.setConfigType(1L);
		String client = EidHandler.buildTcTokenUrl(session, 1L, connection);
		assertTrue(client.startsWith("http://127.0.0.1:24727/eID-Client?tcTokenURL="), client);
		String token = fetch(URLDecoder.decode(client.substring(client.indexOf('=') + 1), StandardCharsets.UTF_8));
		assertTrue(token.contains("<RefreshAddress>https://portal.example.org/rest/v2/Eid?eidSessionId=" + session.getSessionId() + "</RefreshAddress>"), token);
		Matcher id = Pattern.compile("<SessionIdentifier>(.+)</SessionIdentifier>").matcher(token);
		assertTrue(id.find());
		assertTrue(eidServer.readCard(id.group(1)).endsWith("&ResultMajor=ok"));
		assertThrows(IllegalStateException.class, () -> eidServer.readCard(id.group(1)));

		// alternate flow: the TCToken URL itself, with the session as the redirect value
		session.setConfigType(2L);
		session.setTcTokenBuilder(EidTcTokenBuilder.create());
		String alternate = EidHandler.buildTcTokenUrl(session, 1L, connection);
		assertTrue(alternate.startsWith(base + "/tcToken?requestId="), alternate);
		assertTrue(fetch(alternate).contains("eidSessionId=" + session.getSessionId()));
		session.setConfigType(3L);
		assertEquals(503, assertThrows(PortalException.class, () -> EidHandler.buildTcTokenUrl(session, 1L, connection)).getErrorCode());

		// abort: the listener is told once the identification fails
		AtomicBoolean told = new AtomicBoolean();
		session.setAbortListener(() -> told.set(true));
		session.setState(EidState.USER_OPENED_STARTING_PAGE);
		assertFalse(told.get());
		session.setState(EidState.FAILED);
		assertTrue(told.get());
		eidServer.stop();
	}
}
