/*
 * Drives logins through the running REST listener over real HTTP, with the idServer object
 * answering for the users' phones by accepting or denying auth sessions. A login starts with GET
 * /rest/v2/Login, which sets the session cookie and returns an auth session id; the test then
 * tells idServer how to answer and polls the login, after which the same cookie opens or is
 * refused protected resources. idServer is started inside settings() so its URL is in the
 * configuration before start() launches the listener, and it is stopped after each test. The lock
 * flow's mail is read from the SMTP server that MailServerTest provides.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import stubs.idserver.IdServerStandIn;

/**
 * Logins through the server's HTTP listener with the ID server stand-in as the users' phones:
 * accepted, denied, cancelled, by a locked SecSign ID; logout; two-step authentication; the
 * e-mail confirmation page.
 */
class LoginRestTest extends MailServerTest
{
	/**
	 * Serves the SecSign IDs alice and bob, the same two IDs that start() inserts as rows.
	 */
	IdServerStandIn idServer = new IdServerStandIn("alice", "bob");

	@Override
	Properties settings() throws Exception
	{
		Properties p = super.settings();
		// start(0) returns the URL idServer listens on, which the settings pass to the server
		// under test.
		p.setProperty(DefaultConfigValues.ID_SERVER_URL, idServer.start(0));
		return p;
	}

	@BeforeEach
	void start() throws Exception
	{
		// alice is a SysAdmin of org 1, bob a user without a group
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (SecSignIDId, secSignId, userIdId, orgId) VALUES (7, 'alice', 7, 1), (8, 'bob', 8, 1)",
			"INSERT INTO IdProfile (userIdId, emailAddress) VALUES (7, 'alice@example.org')");
		// The listener starts only after the rows exist, so the logins below can find alice and
		// bob.
		startRest(1);
	}

	@AfterEach
	void stop() throws Exception
	{
		idServer.stop();
	}

	HttpResponse<String> call(String method, String path, String cookie, String json, String accept) throws Exception
	{
		// Targets the listener's actual port; a null json sends no body, which the GET and DELETE
		// calls rely on.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + path))
			.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		if (cookie != null)
		{
			// The cookie is sent under the server's session cookie name, with the value cookie()
			// cut out of an earlier Set-Cookie header.
			request.header("Cookie", RestServer.SESSION_COOKIE + "=" + cookie);
		}
		if (accept != null)
		{
			request.header("Accept", accept);
		}
		// A new client per call keeps no cookies of its own, so each request carries only the
		// session passed in.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> get(String path, String cookie) throws Exception
	{
		return call("GET", path, cookie, null, null);
	}

	static Map<String, Object> json(HttpResponse<String> response)
	{
		return AbstractRestHandler.fromJson(response.body());
	}

	static String cookie(HttpResponse<String> response)
	{
		// Throws NoSuchElementException when the response sets no cookie.
		String set = response.headers().firstValue("Set-Cookie").orElseThrow();
		// Takes the text between the first '=' and the first ';': for "sid=abc; Path=/" this gives
		// "abc". A header without a ';' would make substring throw.
		return set.substring(set.indexOf('=') + 1, set.indexOf(';'));
	}

	/** Starts a login for the SecSign ID; returns the cookie and the auth session's id. */
	String[] startLogin(String secSignId) throws Exception
	{
		// Starting needs no cookie; this response creates the session and sets the cookie.
		HttpResponse<String> started = get("/rest/v2/Login?secsignid=" + secSignId, null);
		assertEquals(200, started.statusCode(), started.body());
		assertEquals(1L, ((Number) json(started).get("authsessionstate")).longValue());
		// Index 0 is the cookie and index 1 the auth session id as decimal text, which callers
		// parse back into a long for idServer.
		return new String[] { cookie(started), String.valueOf(((Number) json(started).get("authsessionid")).longValue()) };
	}

	@Test
	void acceptedLoginOpensTheResourcesUntilLogout() throws Exception
	{
		String[] login = startLogin("alice");
		// Before the phone has answered, the cookie's session is not logged in, so the dashboard
		// answers 401.
		assertEquals(401, get("/rest/custom/v1/DashboardSettings", login[0]).statusCode());
		idServer.accept(Long.parseLong(login[1]));
		// Polling after the accept finishes the login: the state is 3 and the body names org 1 and
		// user 7.
		HttpResponse<String> polled = get("/rest/v2/Login/" + login[1], login[0]);
		assertEquals(3L, ((Number) json(polled).get("authsessionstate")).longValue(), polled.body());
		assertTrue(polled.body().contains("\"orgId\":1,\"userIdId\":7"), polled.body());

		assertEquals(200, get("/rest/custom/v1/DashboardSettings", login[0]).statusCode());
		assertEquals(200, get("/rest/v1/TenantUsers/1", login[0]).statusCode());
		// Logout expires the cookie with Max-Age=0, and the same cookie is refused afterwards.
		HttpResponse<String> logout = call("DELETE", "/rest/v2/Login", login[0], null, null);
		assertTrue(logout.headers().firstValue("Set-Cookie").orElseThrow().contains("Max-Age=0"));
		assertEquals(401, get("/rest/custom/v1/DashboardSettings", login[0]).statusCode());
		// without a cookie, and a user without the right
		assertEquals(401, get("/rest/v2/UserContingent", null).statusCode());
		// bob can log in but belongs to no group, so he gets 403 rather than 401.
		String[] bob = startLogin("bob");
		idServer.accept(Long.parseLong(bob[1]));
		get("/rest/v2/Login/" + bob[1], bob[0]);
		assertEquals(403, get("/rest/custom/v1/DashboardSettings", bob[0]).statusCode());
	}

	@Test
	void logoutDropsTheSessionsCaches() throws Exception
	{
		String[] login = startLogin("alice");
		idServer.accept(Long.parseLong(login[1]));
		get("/rest/v2/Login/" + login[1], login[0]);
		// Looks up the server-side session by its cookie value, so the cache below is the one
		// scoped to alice's session.
		ApplicationSession session = context.getSessionManager().getSession(login[0]);
		CacheFactory.getInstance().getCache(getClass(), session, String.class, String.class).put("k", "v");
		call("DELETE", "/rest/v2/Login", login[0], null, null);
		// After logout that session's cache no longer holds the entry.
		assertTrue(CacheFactory.getInstance().getCache(getClass(), session, String.class, String.class).find("k").isEmpty());
	}

	@Test
	void deniedCancelledUnknownAndLockedLoginsGiveNoSession() throws Exception
	{
		String[] denied = startLogin("alice");
		idServer.deny(Long.parseLong(denied[1]));
		// A denied login polls as state 4 and leaves the cookie without a logged-in session.
		assertEquals(4L, ((Number) json(get("/rest/v2/Login/" + denied[1], denied[0])).get("authsessionstate")).longValue());
		assertEquals(401, get("/rest/custom/v1/DashboardSettings", denied[0]).statusCode());

		String[] cancelled = startLogin("alice");
		// A DELETE on the auth session cancels it with state 6; idServer then refuses to accept it
		// and throws IllegalStateException.
		assertEquals(6L, ((Number) json(call("DELETE", "/rest/v2/Login/" + cancelled[1], cancelled[0], null, null)).get("authsessionstate")).longValue());
		assertThrows(IllegalStateException.class, () -> idServer.accept(Long.parseLong(cancelled[1])));
		assertEquals(401, get("/rest/custom/v1/DashboardSettings", cancelled[0]).statusCode());

		// An unknown SecSign ID cannot start a login.
		assertEquals(404, get("/rest/v2/Login?secsignid=carol", null).statusCode());

		// alice locks her SecSign ID with the mailed ticket: her accepted login is refused
		assertEquals(200, call("POST", "/rest/v1/SecSignIdLock/Lock?SecSignId=alice", null, null, null).statusCode());
		// The lock code is taken from the first mail received; quoted-printable soft line breaks
		// (=\r\n) are removed first so that a wrapped code matches the pattern in one piece.
		Matcher code = Pattern.compile("lock code ([A-Za-z0-9_-]+)\\.").matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).replace("=\r\n", ""));
		assertTrue(code.find());
		// Sending the mailed code back as V completes the lock.
		HttpResponse<String> locked = call("POST", "/rest/v1/SecSignIdLock/Lock?SecSignId=alice&V=" + code.group(1), null, null, null);
		assertEquals(true, json(locked).get("locked"), locked.body());
		String[] refused = startLogin("alice");
		idServer.accept(Long.parseLong(refused[1]));
		// With the ID locked, even an accepted login's poll answers 404 and the cookie never gets
		// a session.
		assertEquals(404, get("/rest/v2/Login/" + refused[1], refused[0]).statusCode());
		assertEquals(401, get("/rest/custom/v1/DashboardSettings", refused[0]).statusCode());
	}

	@Test
	void twoStepAuthenticationGivesTheUserASession() throws Exception
	{
		// Gives bob a password, and below a mobile device row, then commits so the HTTP calls see
		// both.
		new SecSignIdDao2(RequestContext.current(), null).updatePassword(new SecSignIdDao2(RequestContext.current(), null).findById(8L, connection), "pw-bob", connection);
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO MobileDevice (secSignIdId, mobileDeviceTypeId) VALUES (8, 1)");
		}
		connection.commit();
		String[] admin = startLogin("alice");
		idServer.accept(Long.parseLong(admin[1]));
		get("/rest/v2/Login/" + admin[1], admin[0]);

		// A wrong password is answered with pwdcorrect false and starts no auth session.
		Map<String, Object> wrong = json(call("POST", "/rest/v2/TwoStepAuth", admin[0], "{\"secsignid\":\"bob\",\"password\":\"nope\"}", null));
		assertEquals(false, wrong.get("pwdcorrect"));
		assertNull(wrong.get("authsessionid"));
		HttpResponse<String> started = call("POST", "/rest/v2/TwoStepAuth", admin[0], "{\"secsignid\":\"bob\",\"password\":\"pw-bob\"}", null);
		assertEquals("ONBOARDING_FINISHED", json(started).get("status"), started.body());
		long id = ((Number) json(started).get("authsessionid")).longValue();
		// idServer accepts bob's new auth session the same way as a normal login.
		idServer.accept(id);
		Map<String, Object> state = json(get("/rest/v2/TwoStepAuth/" + id, admin[0]));
		assertEquals(3L, ((Number) state.get("authsessionstate")).longValue());
		// the started session is bob's; the admin's session stays his
		String bobSession = (String) state.get("sendredirect");
		// bob's new session, returned in sendredirect, has no dashboard right, while alice's
		// cookie still opens it, so the two-step login did not replace the caller's session.
		assertEquals(403, get("/rest/custom/v1/DashboardSettings", bobSession).statusCode());
		assertEquals(200, get("/rest/custom/v1/DashboardSettings", admin[0]).statusCode());
		// bob has not the right to start a two-step authentication
		assertEquals(403, call("POST", "/rest/v2/TwoStepAuth", bobSession, "{\"secsignid\":\"bob\",\"password\":\"pw-bob\"}", null).statusCode());
	}

	@Test
	void emailConfirmationLinkShowsTheConfirmationPage() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// A ticket t1 for user 7 carrying the new address, committed so the listener can read
			// it.
			s.execute("INSERT INTO UserIdOtp (userIdId, usecase, orgId, email, otp, dateCreated) VALUES (7, 3, 1, 'new@example.org', 't1', CURRENT_TIMESTAMP)");
		}
		connection.commit();
		// Accept text/html asks for the page form of the answer.
		HttpResponse<String> page = call("GET", "/rest/v1/SecSignIdLock/EmailConfirmation?V=t1", null, null, "text/html");
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("<h1>E-mail address confirmed</h1>"), page.body());
		// Confirming the ticket wrote its address into user 7's profile.
		try (Statement s = connection.createStatement(); java.sql.ResultSet r = s.executeQuery("SELECT emailAddress FROM IdProfile WHERE userIdId = 7"))
		{
			assertTrue(r.next());
			assertEquals("new@example.org", r.getString(1));
		}
		// a used ticket is refused
		assertEquals(400, call("GET", "/rest/v1/SecSignIdLock/EmailConfirmation?V=t1", null, null, "text/html").statusCode());
	}
}
