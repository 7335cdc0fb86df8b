package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.UcPaymentItem;

/**
 * The payment items (packages for sale) of the host org through the REST listener: user 7 is a
 * SysAdmin of org 1, user 8 has no group.
 */
class PaymentItemRestTest extends DatabaseTest
{
	static final String ITEM = "{\"name\":\"Pack10\",\"pricecurrency\":\"%s\",\"priceamount\":1990,\"titlegerman\":\"Paket\",\"titleenglish\":\"Pack\","
		+ "\"simplesig\":10,\"advancedsig\":0,\"advancedseal\":0,\"qualifiedsealid\":0,\"qualifiedsig\":0,\"qualifiedseal\":0,\"simplermtsig\":0,"
		+ "\"advancedrmtsig\":0,\"qualifiedrmtsig\":0,\"qualifiedrmtseal\":0,\"identification\":0,\"sms\":%s,\"orderby\":1%s}";

	RestServer rest;

	@BeforeEach
	void listen() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)");
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1)");
		}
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

	int call(String method, String path, String user, String json) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + "/rest/v2/UserContingentPaymentConfiguration" + path))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + user)
			.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	List<UcPaymentItem> items() throws Exception
	{
		connection.commit();
		return DaoFactory.getDao(UcPaymentItemDao.class).find(new UcPaymentItem(), connection);
	}

	/** An admin creates and updates a package in eur or usd; other currencies, missing counts and other users are refused. */
	@Test
	void itemsCreatedUpdatedAndRefused() throws Exception
	{
		assertEquals(200, call("POST", "", "s7", String.format(ITEM, "eur", "2", "")));
		UcPaymentItem item = items().get(0);
		assertEquals(1L, item.getOrgId());
		assertEquals(10L, item.getSimpleSig());
		assertEquals(200, call("POST", "", "s7", String.format(ITEM, "usd", "5", ",\"ucpayymentitemid\":" + item.getId())));
		assertEquals("usd", items().get(0).getCurrency());
		assertEquals(5L, items().get(0).getSms());

		assertEquals(400, call("POST", "", "s7", String.format(ITEM, "gbp", "2", "")));
		assertEquals(400, call("POST", "", "s7", String.format(ITEM, "eur", "\"many\"", "")));
		assertEquals(500, call("POST", "", "s7", String.format(ITEM, "eur", "2", ",\"ucpayymentitemid\":999")));
		assertEquals(403, call("POST", "", "s8", String.format(ITEM, "eur", "2", "")));
		assertEquals(403, call("GET", "", "s8", null));
		assertEquals(200, call("GET", "/" + item.getId(), "s7", null));
		assertEquals(1, items().size());

		assertEquals(400, call("DELETE", "/999", "s7", null));
		assertEquals(200, call("DELETE", "/" + item.getId(), "s7", null));
		assertTrue(items().isEmpty());
	}
}
