/*
 * Records payment checkouts as StripeTA rows and keeps them in step with checkout session data.
 * insertStripeTA creates a row keyed by checkout session id. updateFromSession later copies the
 * status, payment intent and customer details of a CheckoutSession into the row with the same
 * session id, and findByCheckoutSessionId reads that row back. deleteStripeTA removes the row's
 * StripeTACntngnt child first and then the row itself, limited to a list of org ids. The lookup
 * and the session update log failures and return, while insert and delete raise PortalException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeTA;

public class StripeTADao extends BaseDao<StripeTA> {

    public StripeTADao(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    @NotNull
    protected StripeTA newEntity() {
        return new StripeTA();
    }

    public Long insertStripeTA(@NotNull Long orgId, @NotNull String checkoutSessionId, @NotNull Long userId, @NotNull String userName, int type,
                               @NotNull Boolean liveEnv, @NotNull String paymentStatus, @NotNull String checkoutSessionStatus,
                               @NotNull Connection connection) throws PortalException {
        // Every argument except type must be non-null; a null one fails with NullPointerException
        // naming the field, before any row is built.
        Objects.requireNonNull(orgId, "orgId is null");
        Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
        Objects.requireNonNull(userId, "userIdId is null");
        Objects.requireNonNull(userName, "userName is null");
        Objects.requireNonNull(liveEnv, "liveEnv is null");
        Objects.requireNonNull(paymentStatus, "paymentStatus is null");
        Objects.requireNonNull(checkoutSessionStatus, "checkoutSessionStatus is null");

        StripeTA stripeTA = new StripeTA();
        stripeTA.setOrgId(orgId);
        stripeTA.setDateCreated(new Date());
        stripeTA.setCheckoutSessionId(checkoutSessionId);
        stripeTA.setUserIdId(userId);
        stripeTA.setUserName(userName);
        // A new row starts not deleted, with dateCreated set to now; the int type is widened to
        // Long, and 1 is the only code StripeTATypeDao gives a name.
        stripeTA.setDeleted(false);
        stripeTA.setType(Long.valueOf(type));
        stripeTA.setLiveEnv(liveEnv);
        stripeTA.setPaymentStatus(paymentStatus);
        stripeTA.setCheckoutSessionStatus(checkoutSessionStatus);
        try {
            insert(stripeTA, connection);
            // Returns the id read from the entity after insert; QueryException, ConfigException
            // and SQLException become PortalException with status 500.
            return stripeTA.getId();
        } catch (QueryException | ConfigException | SQLException e) {
            throw new PortalException("Can't insert StripeTA", 500, e);
        }
    }

    public void deleteStripeTA(@NotNull List<Long> orgIdL, @NotNull Long stripeTAId, @NotNull Connection connection) throws PortalException {
        Objects.requireNonNull(orgIdL, "orgId is null");
        Objects.requireNonNull(stripeTAId, "stripeTAId is null");

        // The child rows are deleted first and outside the try, so a PortalException from that
        // step propagates as it is, and the StripeTA row is not deleted.
        DaoFactory.getDao(StripeTACntngntDao.class).deleteByStripeTaId(stripeTAId, connection);
        try {
            StripeTA stripeTA = new StripeTA();
            stripeTA.setId(stripeTAId);
            // The delete requires both the id and an orgId contained in orgIdL; for example, with
            // orgIdL [7, 9] and a row at org 12, the count is 0 and PortalException follows.
            stripeTA.addCondition("orgId", BaseConfig.IN, orgIdL);
            long count = delete(stripeTA, connection);
            if (count != 1) {
                throw new PortalException("Delete Count of " + count + " of StripeTA object for stripeTAId " + stripeTAId + " is unexcepted", 500);
            }
            Log.info("Delete 1 StripeTA object for stripeTAId " + stripeTAId);
        } catch (ConfigException | SQLException | QueryException e) {
            throw new PortalException("Can't delete StripeTA", 500, e);
        }
    }

    public StripeTA findByCheckoutSessionId(@NotNull String checkoutSessionId, @NotNull Connection connection) {
        Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
        StripeTA stripeTA = new StripeTA();
        stripeTA.setCheckoutSessionId(checkoutSessionId);
        try {
            List<StripeTA> res = find(stripeTA, connection);
            // Exactly one match returns the row. No match, several matches and an SQLException are
            // all logged and give null, so the result cannot tell these cases apart.
            if (res.size() == 1) {
                return res.get(0);
            } else {
                Log.error("Can't find checkoutSessionId " + checkoutSessionId + ". Size is " + res.size());
                return null;
            }
        } catch (SQLException e) {
            Log.error(e, "Can't get StripeTA for checkoutSessionId " + checkoutSessionId);
            return null;
        }
    }

    public void updateFromSession(@NotNull CheckoutSession session, Boolean liveEnv, Date updatedDate, @NotNull Connection connection) {
        Objects.requireNonNull(session, "session is null");
        String paymentIntentStatus = null;
        String paymentIntentId = null;
        String paymentMethodType = null;
        // A nested object is read only when its node is a CheckoutSession; any other node, or a
        // missing one, leaves the fields derived from it null.
        JsonNode paymentIntent = session.getNode("payment_intent");
        if (paymentIntent instanceof CheckoutSession) {
            CheckoutSession piSession = (CheckoutSession) paymentIntent;
            paymentIntentStatus = piSession.getString("status");
            paymentIntentId = piSession.getString("id");
            // The payment method type sits two levels down: session, then payment_intent, then
            // payment_method.
            JsonNode paymentMethod = piSession.getNode("payment_method");
            if (paymentMethod instanceof CheckoutSession) {
                CheckoutSession pmSession = (CheckoutSession) paymentMethod;
                paymentMethodType = pmSession.getString("type");
            }
        }
        String customerEmail = null;
        String customerName = null;
        String customerPhone = null;
        String country = null;
        String city = null;
        String addressLine1 = null;
        String addressLine2 = null;
        String postalCode = null;
        String stateProvince = null;
        // Customer details and their address are unpacked the same way, each level guarded by its
        // own instanceof check.
        JsonNode customerDetails = session.getNode("customer_details");
        if (customerDetails instanceof CheckoutSession) {
            CheckoutSession cdSession = (CheckoutSession) customerDetails;
            customerEmail = cdSession.getString("email");
            customerName = cdSession.getString("name");
            customerPhone = cdSession.getString("phone");
            JsonNode address = cdSession.getNode("address");
            if (address instanceof CheckoutSession) {
                CheckoutSession addressSession = (CheckoutSession) address;
                country = addressSession.getString("country");
                city = addressSession.getString("city");
                stateProvince = addressSession.getString("state");
                postalCode = addressSession.getString("postal_code");
                addressLine2 = addressSession.getString("line2");
                addressLine1 = addressSession.getString("line1");
            }
        }

        StripeTA whereStripeta = new StripeTA();
        // The row is matched by the session's own id, the value that insertStripeTA stored as
        // checkoutSessionId.
        whereStripeta.setCheckoutSessionId(session.getString("id"));

        // Every field is set on the change entity, including the ones left null when a nested
        // object was absent.
        StripeTA updateStripeta = new StripeTA();
        updateStripeta.setCheckoutSessionStatus(session.getString("status"));
        updateStripeta.setPaymentStatus(session.getString("payment_status"));
        updateStripeta.setPaymentIntentId(paymentIntentId);
        updateStripeta.setPaymentIntentStatus(paymentIntentStatus);
        updateStripeta.setPaymentMethodType(paymentMethodType);
        updateStripeta.setCustomerEmail(customerEmail);
        updateStripeta.setCustomerName(customerName);
        updateStripeta.setCustomerPhone(customerPhone);
        updateStripeta.setCountry(country);
        updateStripeta.setCity(city);
        updateStripeta.setAddressLine1(addressLine1);
        updateStripeta.setAddressLine2(addressLine2);
        updateStripeta.setPostalCode(postalCode);
        updateStripeta.setStateProvince(stateProvince);
        // The Boolean is the fulfilled flag (the fulfillment queue passes it; null keeps the stored one).
        updateStripeta.setFulfilled(liveEnv);
        // updatedDate comes from the caller rather than from the clock.
        updateStripeta.setUpdatedDate(updatedDate);

        try {
            // Errors are logged rather than thrown and the updated count is ignored, so a session
            // id with no matching row passes without notice.
            update(updateStripeta, whereStripeta, connection);
        } catch (SQLException | ConfigException | QueryException e) {
            Log.error(e, "Can't update StripeTA for checkoutSessionId " + session.getString("id"));
        }
    }
}
