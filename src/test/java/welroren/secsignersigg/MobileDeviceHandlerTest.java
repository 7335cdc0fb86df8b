/*
 * Drives the device REST resource over real HTTP against DatabaseTest's server. Before each test
 * it seeds an org with a SysAdmin group, user 7 in that group with two devices, and user 8 with no
 * group and one device, then starts the REST listener. Each request carries its session id as a
 * cookie, and each response is judged by status code and body substrings. The tests cover a
 * counted list, one device's details, a date filter, and the refusals 403, 400 and 405.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /rest/v2/Device through the server's HTTP listener. */
class MobileDeviceHandlerTest extends DatabaseTest
{
	@BeforeEach
	void listen() throws Exception
	{
		// user 7 (SysAdmin of org 1) has an iOS device and an Android one; user 8 has no group
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (SecSignIDId, secSignId, userIdId, orgId) VALUES (7, 'admin', 7, 1), (8, 'bob', 8, 1)",
			"INSERT INTO MobileDevice (secSignIdId, mobileDeviceTypeId, publicKeyType, deviceModel, dateCreated) VALUES "
				+ "(7, 1, 2, 'iPhone', TIMESTAMP '2026-01-05 10:00:00'), (7, 2, 1, 'Pixel', TIMESTAMP '2026-03-01 10:00:00'), (8, 2, 1, 'Other', NULL)");
		startRest(1, 7, 8);
	}

	HttpResponse<String> get(String path, String session) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + path)).header("Cookie", RestServer.SESSION_COOKIE + "=" + session).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void listsAndShowsTheUsersDevices() throws Exception
	{
		HttpResponse<String> list = get("/rest/v2/Device?count=true", "s7");
		assertEquals(200, list.statusCode(), list.body());
		assertTrue(list.body().contains("iPhone") && list.body().contains("Pixel") && !list.body().contains("Other"), list.body());
		// Only user 7's two devices are counted; user 8's device is left out.
		assertTrue(list.body().contains("\"overallResultCount\":2"), list.body());
		HttpResponse<String> details = get("/rest/v2/Device/1", "s7");
		assertEquals(200, details.statusCode(), details.body());
		// Device 1 is the first row inserted, device type 1 with key type 2, shown here as IOS and
		// ECDSA.
		assertTrue(details.body().contains("\"username\":\"admin\"") && details.body().contains("IOS") && details.body().contains("ECDSA"), details.body());
	}

	@Test
	void filtersByDateAndRefusesOthers() throws Exception
	{
		// The begin date is day.month.year with a URL-encoded space, and only the later of user
		// 7's two devices lies after it.
		HttpResponse<String> list = get("/rest/v2/Device?dateCreatedBegin=01.02.2026%2000:00:00", "s7");
		assertTrue(list.body().contains("Pixel") && !list.body().contains("iPhone"), list.body());
		assertEquals(403, get("/rest/v2/Device", "s8").statusCode());
		// Device 3 belongs to user 8, so asking for it with s7 gives 400.
		assertEquals(400, get("/rest/v2/Device/3", "s7").statusCode());
		assertEquals(405, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + "/rest/v2/Device"))
				.header("Cookie", RestServer.SESSION_COOKIE + "=s7").DELETE().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
