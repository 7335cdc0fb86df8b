/*
 * Drives the payment-item resource over HTTP and checks both the status codes and the rows left in
 * the table. ITEM is a JSON template with three placeholders: the currency, the sms count, and any
 * extra trailing fields, such as the id that turns a create into an update. Before the listener
 * starts, listen stores the org, its SysAdmin group holding user 7, and a SecSignID for each of
 * users 7 and 8.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.UcPaymentItem;

/**
 * The payment items (packages for sale) of the host org through the REST listener: user 7 is a
 * SysAdmin of org 1, user 8 has no group.
 */
class PaymentItemRestTest extends DatabaseTest
{
	/**
	 * The third %s is spliced in after orderby, so it must start with a comma or be empty.
	 */
	static final String ITEM = "{\"name\":\"Pack10\",\"pricecurrency\":\"%s\",\"priceamount\":1990,\"titlegerman\":\"Paket\",\"titleenglish\":\"Pack\","
		+ "\"simplesig\":10,\"advancedsig\":0,\"advancedseal\":0,\"qualifiedsealid\":0,\"qualifiedsig\":0,\"qualifiedseal\":0,\"simplermtsig\":0,"
		+ "\"advancedrmtsig\":0,\"qualifiedrmtsig\":0,\"qualifiedrmtseal\":0,\"identification\":0,\"sms\":%s,\"orderby\":1%s}";

	@BeforeEach
	void listen() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1)");
		startRest(1, 7, 8);
	}

	int status(String method, String path, String user, String json) throws Exception
	{
		// Returns only the status code; every path hangs off the
		// UserContingentPaymentConfiguration resource.
		return call(method, "/rest/v2/UserContingentPaymentConfiguration" + path, user, json).statusCode();
	}

	List<UcPaymentItem> items() throws Exception
	{
		// Ends the test connection's open transaction so the find can read what the listener has
		// stored since.
		connection.commit();
		return DaoFactory.getDao(UcPaymentItemDao.class).find(new UcPaymentItem(), connection);
	}

	/** An admin creates and updates a package in eur or usd; other currencies, missing counts and other users are refused. */
	@Test
	void itemsCreatedUpdatedAndRefused() throws Exception
	{
		assertEquals(200, status("POST", "", "s7", String.format(ITEM, "eur", "2", "")));
		UcPaymentItem item = items().get(0);
		assertEquals(1L, item.getOrgId());
		assertEquals(10L, item.getSimpleSig());
		// Posting the stored id under ucpayymentitemid updates that row instead of adding one, so
		// the table still holds a single item.
		assertEquals(200, status("POST", "", "s7", String.format(ITEM, "usd", "5", ",\"ucpayymentitemid\":" + item.getId())));
		assertEquals("usd", items().get(0).getCurrency());
		assertEquals(5L, items().get(0).getSms());

		// An unsupported currency and a non-numeric sms count give 400, and an unknown id gives
		// 500. The user without a group gets 403 for both writing and reading.
		assertEquals(400, status("POST", "", "s7", String.format(ITEM, "gbp", "2", "")));
		assertEquals(400, status("POST", "", "s7", String.format(ITEM, "eur", "\"many\"", "")));
		assertEquals(500, status("POST", "", "s7", String.format(ITEM, "eur", "2", ",\"ucpayymentitemid\":999")));
		assertEquals(403, status("POST", "", "s8", String.format(ITEM, "eur", "2", "")));
		assertEquals(403, status("GET", "", "s8", null));
		assertEquals(200, status("GET", "/" + item.getId(), "s7", null));
		assertEquals(1, items().size());

		// Deleting an unknown id gives 400; deleting the stored one empties the table.
		assertEquals(400, status("DELETE", "/999", "s7", null));
		assertEquals(200, status("DELETE", "/" + item.getId(), "s7", null));
		assertTrue(items().isEmpty());
	}
}
