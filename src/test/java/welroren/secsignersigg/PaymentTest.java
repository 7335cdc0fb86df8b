/*
 * Runs the Stripe checkout and fulfilment path against a local Stripe server, without the database
 * test base. start boots a bean server in a temporary directory, points its Stripe API URL at that
 * server, and saves a test-mode config for org 7. The checkout test creates a session, stores a
 * transaction row and its item counts, then feeds the session id to StripeFulfillmentQueue. The
 * queue works apart from the test, so waitFor polls the row until the expected status shows. Only
 * a queue run after markPaid assigns the package, and later runs add nothing.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.stripe.StripeStandIn;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.UcPaymentItem;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Payments go to the Stripe stand-in, which never takes a payment by itself.
 */
class PaymentTest
{
	static final Long ORG = 7L, USER = 70L;

	@TempDir
	Path dataDirectory;
	/**
	 * The server accepts this key, and the config below uses the same one.
	 * pricesAndRefusedCheckouts saves a different key to provoke a refusal.
	 */
	StripeStandIn stripe = new StripeStandIn("sk_test_abc");
	Connection connection;

	@BeforeEach
	void start() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty(DefaultConfigValues.STRIPE_API_URL, stripe.start());
		connection = BeanTestServer.start(dataDirectory, settings);
		StripeConfig config = new StripeConfig();
		config.setOrgId(ORG);
		config.setApiKeyTest("sk_test_abc");
		config.setLiveEnv(false);
		config.setUserContingentEnabled(true);
		ServiceLocator.getInstance().getStripeService().saveConfig(config);
	}

	@AfterEach
	void stop() throws Exception
	{
		connection.close();
		stripe.stop();
	}

	StripeTA waitFor(String sessionId, String status) throws Exception
	{
		// Polls up to 100 times at 100 ms, about ten seconds. Each commit starts a new transaction
		// so rows written by the queue become visible.
		for (int i = 0; i < 100; i++)
		{
			connection.commit();
			StripeTA ta = DaoFactory.getDao(StripeTADao.class).findByCheckoutSessionId(sessionId, connection);
			if (status.equals(ta.getCheckoutSessionStatus()))
			{
				return ta;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The fulfillment queue did not process " + sessionId);
	}

	/** A checkout stays unpaid, and buys nothing, until the buyer pays; then the package goes to the buyer's new contingent, once. */
	@Test
	void checkoutFulfilledOnlyWhenPaid() throws Exception
	{
		UcPaymentItem item = new UcPaymentItem();
		// Every count named in ContingentTest.COUNTS is first set to 0, so only simpleSig carries
		// a value.
		for (String c : ContingentTest.COUNTS)
		{
			BaseDao.fromMap(java.util.Map.of(c, 0L), item);
		}
		item.setSimpleSig(10L);
		item.setName("Pack10");
		item.setPrice(1990L);
		item.setCurrency("eur");
		SecSignID buyer = new SecSignID();
		buyer.setSecSignId("buyer");
		buyer.setUserIdId(USER);
		buyer.setLoginType(1L);
		DaoFactory.getDao(SecSignIdDao2.class).insert(buyer, connection);

		// Prices are in minor units, so 1990 in eur is 19,90. The {CHECKOUT_SESSION_ID}
		// placeholder in both return paths is left for Stripe to fill.
		CheckoutSession session = PriceFormatter.createCheckout("eur", 1990L, "Pack10", "10 x Simple", "/rest/v2/UserContingentPayment/Success/{CHECKOUT_SESSION_ID}",
			"/rest/v2/UserContingentPayment/Failure/{CHECKOUT_SESSION_ID}", ORG);
		String id = session.getString("id");
		assertEquals("unpaid", session.getString("payment_status"));
		// Records the session for the buyer as unpaid and new, and returns the id that the item
		// counts are linked to. The commit makes both rows visible to the queue.
		Long ta = DaoFactory.getDao(StripeTADao.class).insertStripeTA(ORG, id, USER, "buyer", 1, false, "unpaid", "new", connection);
		DaoFactory.getDao(StripeTACntngntDao.class).insertFromPaymentItem(item, ta, connection);
		connection.commit();

		StripeFulfillmentQueue.enqueue(id);
		// While unpaid, the session comes back open, nothing is fulfilled, and the buyer has no
		// contingent assignment.
		StripeTA open = waitFor(id, "open");
		assertFalse(open.getFulfilled());
		assertNull(DaoFactory.getDao(UsrCntngntAssignDao.class).getByUserIdId(USER, connection));

		stripe.markPaid(id);
		StripeFulfillmentQueue.enqueue(id);
		// Once paid, the run marks the row complete and fulfilled and records the payment method.
		// It gives the buyer a confirmed assignment to a contingent the buyer administers, holding
		// one package of 10 simple signatures, and the link row's status becomes 1.
		StripeTA paid = waitFor(id, "complete");
		assertTrue(paid.getFulfilled());
		assertEquals("paid", paid.getPaymentStatus());
		assertEquals("card", paid.getPaymentMethodType());
		UsrCntngntAssign assign = DaoFactory.getDao(UsrCntngntAssignDao.class).getByUserIdId(USER, connection);
		assertTrue(assign.getConfirmed());
		assertEquals(USER, DaoFactory.getDao(UserContingentDao.class).findById(assign.getUserContingentId(), connection).getAdmin());
		List<UsrCntngntPckg> packages = DaoFactory.getDao(UsrCntngntPckgDao.class).getValidPackages(assign.getUserContingentId(), connection);
		assertEquals(10L, packages.get(0).getSimpleSig());
		assertEquals("1", DaoFactory.getDao(StripeTACntngntDao.class).findByStripeTaId(ta, connection).getStatus());

		// Re-queuing the same session and queuing an unknown one must leave exactly one package.
		// There is no status to wait for, so a fixed pause is used.
		StripeFulfillmentQueue.enqueue(id);
		StripeFulfillmentQueue.enqueue("cs_unknown");
		Thread.sleep(500);
		assertEquals(1, DaoFactory.getDao(UsrCntngntPckgDao.class).getPackages(assign.getUserContingentId(), connection).size());
	}

	/** Prices show in their currency; an org without Stripe settings, or a wrong key, gets no checkout. */
	@Test
	void pricesAndRefusedCheckouts() throws Exception
	{
		// Amounts are in minor units and formatted per currency: 1990 eur gives 19,90 € and 500
		// usd gives $5.00.
		assertEquals("19,90 €", PriceFormatter.format(1990, "eur"));
		assertEquals("$5.00", PriceFormatter.format(500, "usd"));
		// Org 99 has no Stripe config, so no checkout is created and the error code is 400.
		assertEquals(400, assertThrows(PortalException.class, () -> PriceFormatter.createCheckout("eur", 1L, "x", "", "/s", "/f", 99L)).getErrorCode());
		StripeConfig wrong = new StripeConfig();
		wrong.setOrgId(ORG);
		wrong.setApiKeyTest("sk_test_wrong");
		// After a config with another key is saved for org 7, the server refuses the session
		// lookup, which shows as 502.
		ServiceLocator.getInstance().getStripeService().saveConfig(wrong);
		assertEquals(502, assertThrows(PortalException.class, () -> PriceFormatter.retrieveCheckoutSession("cs_1", true, ORG)).getErrorCode());
		// The use case stays enabled after that save and goes off once deleteEnvironment removes
		// the org's environment.
		assertTrue(ServiceLocator.getInstance().getStripeService().isUseCaseEnabled(ORG));
		ServiceLocator.getInstance().getStripeService().deleteEnvironment(ORG, false);
		assertFalse(ServiceLocator.getInstance().getStripeService().isUseCaseEnabled(ORG));
	}
}
