package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sign-up configurations and invites (SignUpAdminResource) through the REST listener.
 */
class SignUpRestTest extends DatabaseTest
{
	RestServer rest;
	Long configId;

	@BeforeEach
	void listen() throws Exception
	{
		// org 1: SysAdmin 7, bob 8 without groups
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)");
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1)");
		}
		configId = ServiceLocator.getInstance().getSignUpConfigManager().loadLoginConfig(1L).getId();
		connection.commit();
		rest = RestServer.start(context, 0);
		RestServer.addSession(new ApplicationSession("s7", 1L, 7L));
		RestServer.addSession(new ApplicationSession("s8", 1L, 8L));
	}

	@AfterEach
	void stop()
	{
		rest.stop();
	}

	HttpResponse<String> call(String method, String path, String session, String json) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + path))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + session)
			.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
			HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void invitesAndConfigs() throws Exception
	{
		String configs = call("GET", "/rest/v1/SignUp/config", "s7", null).body();
		assertTrue(configs.contains("\"loginsignup\"") && configs.contains("\"" + configId + "\""), configs);

		HttpResponse<String> invite = call("POST", "/rest/v1/SignUp/emailinvite", "s7", "{\"configid\":" + configId + ",\"emailtoinvite\":\"new@example.org\"}");
		assertEquals(200, invite.statusCode(), invite.body());
		String invites = call("GET", "/rest/v1/SignUp/invites", "s7", null).body();
		assertTrue(invites.contains("new@example.org") && invites.contains("/signup?secret"), invites);

		assertEquals(200, call("DELETE", "/rest/v1/SignUp/config/" + configId, "s7", null).statusCode());
		assertTrue(new SignUpInviteDao(context, null).findActiveByOrgId(1L, connection).isEmpty());
	}

	@Test
	void refusals() throws Exception
	{
		assertEquals(403, call("GET", "/rest/v1/SignUp/invites", "s8", null).statusCode());
		assertEquals(403, call("POST", "/rest/v1/SignUp/emailinvite", "s8", "{\"emailtoinvite\":\"x@example.org\"}").statusCode());
		assertEquals(400, call("GET", "/rest/v1/SignUp/other", "s7", null).statusCode());
		assertEquals(400, call("POST", "/rest/v1/SignUp/emailinvite", "s7", "{\"configid\":" + configId + ",\"emailtoinvite\":\" \"}").statusCode());
	}
}
