package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
 * No licence is installed: the payment resources refuse, before any permission or data is looked at.
 */
class PaymentLicenceTest extends DatabaseTest
{
	RestServer rest;

	@BeforeEach
	void listen() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)");
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('admin', 7, 1)");
		}
		connection.commit();
		rest = RestServer.start(context, 0);
		RestServer.addSession(new ApplicationSession("s7", 1L, 7L));
	}

	@AfterEach
	void stop()
	{
		rest.stop();
	}

	HttpResponse<String> call(String method, String path, String json) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + path))
			.header("Cookie", RestServer.SESSION_COOKIE + "=s7")
			.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void paymentConfigRefusedWithoutLicence() throws Exception
	{
		assertFalse(context.getLicence().isPaymentEnabled());
		assertFalse(context.getLicence().isStripeEnabled());
		assertEquals(503, call("GET", "/rest/v2/StripeConfiguration", null).statusCode());
		HttpResponse<String> post = call("POST", "/rest/v2/StripeConfiguration", "{\"stripeApiKeyTest\":\"sk_test_1\",\"liveEnv\":\"test\"}");
		assertEquals(503, post.statusCode());
		assertTrue(post.body().contains("Payment not enabled"), post.body());
		assertNull(ServiceLocator.getInstance().getStripeService().getConfig(1L));
		assertEquals(400, call("POST", "/rest/v2/UserContingentPayment/Pack10", null).statusCode());
	}
}
