/*
 * Sets up one contingent of org 1 run by user 7, with an assignment and a history row each for
 * users 7 and 8. It commits them before starting the REST listener with sessions s7, s8 and s9.
 * Each request sends the session cookie, and replies are judged by status code and by the number
 * of entries in the JSON body.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntHistry;

/**
 * The history of a user contingent through the REST listener: user 7 manages it, user 8 is
 * assigned to it, user 9 is in none. The SecSign IDs' ids differ from the user ids.
 */
class ContingentHistoryRestTest extends DatabaseTest
{
	/**
	 * Id of the contingent made in listen(), used in the request paths.
	 */
	Long uc;

	@BeforeEach
	void listen() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('x', 99, 1), ('manager', 7, 1), ('member', 8, 1), ('other', 9, 1)");
		UserContingent contingent = new UserContingent();
		contingent.setOrgId(1L);
		contingent.setAdmin(7L);
		contingent.setConfirmRequired(false);
		contingent.setInvitecode("abc");
		DaoFactory.getDao(UserContingentDao.class).insert(contingent, connection);
		uc = contingent.getId();
		UsrCntngntAssignDao assign = DaoFactory.getDao(UsrCntngntAssignDao.class);
		for (long user : new long[] { 7, 8 })
		{
			welroren.user.bo.UsrCntngntAssign a = new welroren.user.bo.UsrCntngntAssign();
			a.setUserIdID(user);
			a.setUserContingentId(uc);
			a.setConfirmed(true);
			assign.insertAssignment(a, connection, false);
			UsrCntngntHistry h = new UsrCntngntHistry();
			for (String c : ContingentTest.COUNTS)
			{
				// Sets each count to zero through fromMap, one key at a time, reusing
				// ContingentTest.COUNTS; simpleSig is then set to -1.
				BaseDao.fromMap(java.util.Map.of(c, 0L), h);
			}
			h.setUserContingentId(uc);
			h.setUserIdID(user);
			h.setUsername(user == 7 ? "manager" : "member");
			h.setSimpleSig(-1L);
			DaoFactory.getDao(UsrCntngntHistoryDao.class).insert(h, connection);
		}
		connection.commit();
		startRest(1, 7, 8, 9);
	}

	HttpResponse<String> get(String path, String user) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + "/rest/v2/UserContingentHistory" + path))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + user).GET();
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Counts the "content" keys: splitting on the key gives one more piece than there are keys, so
	 * two entries give three pieces.
	 */
	static int entries(String json)
	{
		return json.split("\"content\"").length - 1;
	}

	/** The manager sees the whole history, a member only his own entries, anyone else nothing. */
	@Test
	void historyByRole() throws Exception
	{
		HttpResponse<String> manage = get("/Manage", "s7");
		assertEquals(200, manage.statusCode(), manage.body());
		assertEquals(2, entries(manage.body()), manage.body());
		// The manager gets the same two entries through the contingent's own path.
		assertEquals(2, entries(get("/" + uc, "s7").body()));
		String own = get("/" + uc, "s8").body();
		assertEquals(1, entries(own), own);
		assertTrue(own.contains("member") && !own.contains("manager"), own);
		// With no path suffix, member s8 gets its single entry.
		assertEquals(1, entries(get("", "s8").body()));
		assertEquals(403, get("/Manage", "s8").statusCode());
		// User 9 has no assignment, so this contingent's history is forbidden to them.
		assertEquals(403, get("/" + uc, "s9").statusCode());
	}
}
