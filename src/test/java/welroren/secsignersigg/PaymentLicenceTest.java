/*
 * Starts the REST listener with an admin of org 1 but no licence, and checks that the Stripe
 * configuration resource answers 503 and stores nothing. call fixes the caller to s7, so every
 * request comes from the admin.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * No licence is installed: the payment resources refuse, before any permission or data is looked at.
 */
class PaymentLicenceTest extends DatabaseTest
{
	@BeforeEach
	void listen() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1)");
		startRest(1, 7);
	}

	HttpResponse<String> call(String method, String path, String json) throws Exception
	{
		return call(method, path, "s7", json);
	}

	@Test
	void paymentConfigRefusedWithoutLicence() throws Exception
	{
		// Both licence flags are off before any request is made.
		assertFalse(context.getLicence().isPaymentEnabled());
		assertFalse(context.getLicence().isStripeEnabled());
		assertEquals(503, call("GET", "/rest/v2/StripeConfiguration", null).statusCode());
		HttpResponse<String> post = call("POST", "/rest/v2/StripeConfiguration", "{\"stripeApiKeyTest\":\"sk_test_1\",\"liveEnv\":\"test\"}");
		assertEquals(503, post.statusCode());
		// The body carries the refusal text, and afterwards the Stripe service holds no config for
		// org 1, so the POST stored nothing.
		assertTrue(post.body().contains("Payment not enabled"), post.body());
		assertNull(ServiceLocator.getInstance().getStripeService().getConfig(1L));
		// The user-contingent payment resource answers 400 here rather than 503.
		assertEquals(400, call("POST", "/rest/v2/UserContingentPayment/Pack10", null).statusCode());
	}
}
