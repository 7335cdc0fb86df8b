package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.stripe.StripeStandIn;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeTA;

/**
 * The Stripe transactions resource (no licence check) through the REST listener: org 1 with its
 * tenant 2, and org 3; user 7 is a SysAdmin of org 1, user 8 has no group.
 */
class StripeTransactionRestTest extends DatabaseTest
{
	StripeStandIn stripe = new StripeStandIn("sk_test_abc");
	Long a, b, c;
	String session;

	@Override
	Properties settings() throws Exception
	{
		Properties settings = super.settings();
		settings.setProperty(DefaultConfigValues.STRIPE_API_URL, stripe.start());
		return settings;
	}

	@BeforeEach
	void start() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO Org (name, shortName, parentId) VALUES ('Two', 'two', 1)",
			"INSERT INTO Org (name, shortName) VALUES ('Three', 'three')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1), ('bob', 8, 1)");
		StripeConfig config = new StripeConfig();
		config.setOrgId(1L);
		config.setApiKeyTest("sk_test_abc");
		config.setLiveEnv(false);
		ServiceLocator.getInstance().getStripeService().saveConfig(config);
		session = PriceFormatter.createCheckout("eur", 500L, "P", "", "/s", "/f", 1L).getString("id");
		StripeTADao dao = DaoFactory.getDao(StripeTADao.class);
		// a belongs to org 1 (bob, unpaid, new), b to tenant 2 (carl, paid, complete) and c to org
		// 3 (bob, paid, complete).
		a = dao.insertStripeTA(1L, session, 8L, "bob", 1, false, "unpaid", "new", connection);
		b = dao.insertStripeTA(2L, "cs_b", 9L, "carl", 1, false, "paid", "complete", connection);
		c = dao.insertStripeTA(3L, "cs_c", 8L, "bob", 1, false, "paid", "complete", connection);
		StripeTA dated = new StripeTA();
		dated.setDateCreated(new java.text.SimpleDateFormat("dd.MM.yyyy").parse("10.02.2026"));
		StripeTA where = new StripeTA();
		where.setId(b);
		// Update by example: dated holds the new creation date and where selects b, so only b
		// falls into the February range queried below.
		dao.update(dated, where, connection);
		// Committed before the listener starts, so its calls see the rows.
		connection.commit();
		startRest(1, 7, 8);
	}

	@AfterEach
	void stop() throws Exception
	{
		stripe.stop();
	}

	/** An admin lists the transactions of the host org and its tenants, also by date; a user only his own completed ones. */
	@Test
	void listsByOrgAndDate() throws Exception
	{
		// The admin sees a and b, from the host org and its tenant, but not c from org 3;
		// count=true adds overallResultCount, which is 2.
		String all = call("GET", "/rest/v2/StripeTransaction?count=true", "s7", null).body();
		assertTrue(all.contains("\"" + a + "\":") && all.contains("\"" + b + "\":") && !all.contains("cs_c"), all);
		assertTrue(all.contains("\"overallResultCount\":2"), all);
		// Only b is expected in this February range; a was created when the test ran.
		String q = "?dateCreatedBegin=" + URLEncoder.encode("01.02.2026 00:00:00", StandardCharsets.UTF_8) + "&dateCreatedEnd="
			+ URLEncoder.encode("28.02.2026 00:00:00", StandardCharsets.UTF_8);
		String february = call("GET", "/rest/v2/StripeTransaction" + q, "s7", null).body();
		assertTrue(february.contains("cs_b") && !february.contains(session), february);
		// another org's list is refused (handleGet wraps the list's 403 into its 500)
		HttpResponse<String> foreign = call("GET", "/rest/v2/StripeTransaction?org=3", "s7", null);
		assertEquals(500, foreign.statusCode());
		assertFalse(foreign.body().contains("cs_c"), foreign.body());
		// The org list holds tenant 2 with its name but not org 3.
		String orgs = call("GET", "/rest/v2/StripeTransaction/orgs", "s7", null).body();
		assertTrue(orgs.contains("\"2\":\"Two\"") && !orgs.contains("Three"), orgs);

		// Bob's own list leaves out a, which is unpaid, and c, which is in org 3.
		String own = call("GET", "/rest/v2/StripeTransaction", "s8", null).body();
		assertTrue(own.contains("owntransactions") && !own.contains(session) && !own.contains("cs_c"), own);
	}

	/** A sync copies the unpaid session onto the transaction; a delete reaches only the host org's transactions. */
	@Test
	void syncAndDelete() throws Exception
	{
		assertEquals(200, call("POST", "/rest/v2/StripeTransaction/" + a, "s7", null).statusCode());
		StripeTADao dao = DaoFactory.getDao(StripeTADao.class);
		connection.commit();
		StripeTA synced = dao.findById(a, connection);
		assertEquals("open", synced.getCheckoutSessionStatus());
		assertFalse(synced.getFulfilled());
		// The admin cannot sync c (400) or delete it (500), and bob may not delete a (403).
		assertEquals(400, call("POST", "/rest/v2/StripeTransaction/" + c, "s7", null).statusCode());
		assertEquals(403, call("DELETE", "/rest/v2/StripeTransaction/" + a, "s8", null).statusCode());
		assertEquals(500, call("DELETE", "/rest/v2/StripeTransaction/" + c, "s7", null).statusCode());
		// Comma-separated ids delete a and b in one call, while c in org 3 remains.
		assertEquals(200, call("DELETE", "/rest/v2/StripeTransaction/" + a + "," + b, "s7", null).statusCode());
		connection.commit();
		assertNull(dao.findById(a, connection));
		assertNull(dao.findById(b, connection));
		assertEquals("cs_c", dao.findById(c, connection).getCheckoutSessionId());
	}
}
