/*
 * Sets up org 1 with a SysAdmin (user 7, SecSign ID admin) and a user without groups (user 8,
 * bob). It loads the org's login sign-up config, commits and opens the REST listener for both
 * users. invitesAndConfigs takes the admin through listing configs, inviting by mail, listing
 * invites and deleting the config, after which no active invite is left. refusals covers a
 * non-admin and malformed requests.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sign-up configurations and invites (SignUpAdminResource) through the REST listener.
 */
class SignUpRestTest extends DatabaseTest
{
	/**
	 * Id of the login config that loadLoginConfig returns for org 1, set anew before each test.
	 */
	Long configId;

	@BeforeEach
	void listen() throws Exception
	{
		// org 1: SysAdmin 7, bob 8 without groups
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1)");
		// Loading the login config here gives org 1 a config whose id the requests use.
		configId = ServiceLocator.getInstance().getSignUpConfigManager().loadLoginConfig(1L).getId();
		// The seed rows and the config are committed before the listener starts, so its calls can
		// see them.
		connection.commit();
		startRest(1, 7, 8);
	}

	@Test
	void invitesAndConfigs() throws Exception
	{
		String configs = call("GET", "/rest/v1/SignUp/config", "s7", null).body();
		// The config list must name the loginsignup use case and carry the config id as a quoted
		// string.
		assertTrue(configs.contains("\"loginsignup\"") && configs.contains("\"" + configId + "\""), configs);

		HttpResponse<String> invite = call("POST", "/rest/v1/SignUp/emailinvite", "s7", "{\"configid\":" + configId + ",\"emailtoinvite\":\"new@example.org\"}");
		assertEquals(200, invite.statusCode(), invite.body());
		String invites = call("GET", "/rest/v1/SignUp/invites", "s7", null).body();
		assertTrue(invites.contains("new@example.org") && invites.contains("/signup?secret"), invites);

		// Deleting the config also leaves org 1 with no active invites, as read back through the
		// DAO.
		assertEquals(200, call("DELETE", "/rest/v1/SignUp/config/" + configId, "s7", null).statusCode());
		assertTrue(new SignUpInviteDao(context, null).findActiveByOrgId(1L, connection).isEmpty());
	}

	@Test
	void refusals() throws Exception
	{
		// Bob, who has no group, gets 403 for both admin calls; the admin gets 400 for an unknown
		// path and for a blank address.
		assertEquals(403, call("GET", "/rest/v1/SignUp/invites", "s8", null).statusCode());
		assertEquals(403, call("POST", "/rest/v1/SignUp/emailinvite", "s8", "{\"emailtoinvite\":\"x@example.org\"}").statusCode());
		assertEquals(400, call("GET", "/rest/v1/SignUp/other", "s7", null).statusCode());
		assertEquals(400, call("POST", "/rest/v1/SignUp/emailinvite", "s7", "{\"configid\":" + configId + ",\"emailtoinvite\":\" \"}").statusCode());
	}
}
