/*
 * Lists, shows, re-syncs and deletes Stripe payment transactions through one REST resource. load
 * chooses one of four views from the caller's permission and the path arguments and leaves the
 * result in the model field. renderPage then reads the same model keys and arguments to pick the
 * matching template, so the two must stay in step. Callers without the list permission see only
 * their own completed transactions. Others can filter by fields, date range and org, page through
 * 50 rows at a time, or open one transaction. handlePost reads a transaction's checkout session
 * from Stripe again and either queues it for fulfillment or copies its state into the stored row.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;

public class StripeTransactionResource extends AbstractRestHandler {

    @Override
    protected Set<Integer> getAllowedActions() {
        return allowedIds;
    }

    /**
     * <code>
     * <pre>
     * GET - List all transactions
     * GET {id} - Details about a transaction
     * </pre>
     * </code>
     *
     * @throws PortalException
     */
    @Override
    protected void load(RequestContext context, Connection con) throws PortalException {
        // The "owntransactions" marker put here is what renderPage tests first. Errors, a
        // PortalException from the builder included, all leave load as a 500.
        if (!accessChecker.hasAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", context, con)) {
            // Without the permission the user only gets his own transactions
            try {
                model.put("owntransactions", Boolean.TRUE);
                model.put("list", buildUserTransactionList(context, con));
                return;
            } catch (PortalException | SQLException | QueryException e) {
                throw new PortalException("Can't get transaction list", 500, e);
            }
        }
        // The single argument "orgs" replaces the model with a one-entry map of the org list.
        if (paramCount() == 1 && "orgs".equals(getParam(0))) {
            model = Collections.singletonMap("orglist", OrgHierarchy.getOrgList(getHostOrgId(), con));
            return;
        }
        // Any other single argument is taken as a transaction id. With no arguments, or with more
        // than one, the full list below is built.
        if (paramCount() == 1) {
            try {
                model = buildTransactionDetails(context, con);
                return;
            } catch (SQLException | ConfigException e) {
                throw new PortalException("Can't get transaction details", 500, e);
            }
        }
        try {
            model = buildTransactionList(context, con);
        } catch (PortalException | SQLException | QueryException e) {
            throw new PortalException("Can't get transaction list", 500, e);
        }
    }

    /**
     * <code>
     * <pre>
     * POST {id} - Update Status of a transaction from Stripe API
     * </pre>
     * </code>
     *
     * @throws PortalException
     */
    @Override
    protected void handlePost(RequestContext context, Connection con) throws SQLException, ConfigException, PortalException {
        // Re-syncing is guarded by the list permission, not by a separate one.
        if (!accessChecker.hasAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", context, con)) {
            throw new PortalException("User " + accessChecker.getUserName() + " is not allowed to update the Stripe transactions", 403);
        }
        // Only a request with exactly one argument, the id, does anything. Any other count returns
        // without error.
        if (paramCount() == 1) {
            try {
                syncTransaction(con);
            } catch (SQLException | ConfigException e) {
                throw new PortalException("Can't update transaction details", 500, e);
            }
        }
    }

    /**
     * <code>
     * <pre>
     * DELETE {id1},{id2},..,{idN} - Delete a transactions
     * </pre>
     * </code>
     *
     * @throws PortalException
     */
    @Override
    protected void handleDelete(RequestContext context, Connection con) throws SQLException, ConfigException, PortalException {
        if (!accessChecker.hasAccess("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions", context, con)) {
            throw new PortalException("User " + accessChecker.getUserName() + " is not allowed to delete the Stripe transactions", 403);
        }
        // The sub-org list is extended with the host org, so the returned list must be mutable.
        // Each delete call then gets the host org and all its sub-orgs.
        List orgIds = OrgHierarchy.getSubOrgIds(getHostOrgId());
        orgIds.add(getHostOrgId());
        // The ids come comma-separated, so "12,13" deletes 12 and then 13. Each part goes through
        // Long.valueOf, so a non-numeric part throws NumberFormatException and the loop stops
        // there.
        String[] ids = getParam(0).split(",");
        StripeTADao taDao = DaoFactory.getDao(StripeTADao.class);
        for (String id : ids) {
            taDao.deleteStripeTA(orgIds, Long.valueOf(id), con);
        }
    }

    @Override
    public StringBuilder renderPage() {
        // The marker key decides the table first. Otherwise one argument other than "orgs" means
        // details, because the details model has no "owntransactions" key.
        if (model.containsKey("owntransactions")) {
            // Only the inner list is rendered, with the user template, not the whole model that
            // also holds the marker.
            return renderTable((Map) model.get("list"), "stripetransactionuser", true);
        }
        if (paramCount() == 1 && !"orgs".equals(getParam(0))) {
            return renderTransactionDetails();
        }
        // Here the model itself is the id-keyed map, which also holds the count keys when a count
        // was requested.
        return renderTable(model, "stripetransaction", true);
    }

    private final Map<String, Object> buildUserTransactionList(RequestContext context, Connection con) throws PortalException, SQLException, QueryException {
        Long userIdId = accessChecker.getCurrentUser().getUserIdId();
        Objects.requireNonNull(userIdId, "UserIdId is null");
        Log.debug("Get the list of Stripe Transactions for userIdId " + userIdId);
        StripeTA filter = new StripeTA();
        // The filter is fixed: the caller's own org (getOrgId, not the host org), the caller's
        // user id, completed sessions only, newest first, with no paging.
        filter.setOrderBy("dateCreated DESC");
        filter.setOrgId(getOrgId());
        filter.setUserIdId(userIdId);
        filter.setCheckoutSessionStatus("complete");
        StripeTADao taDao = DaoFactory.getDao(StripeTADao.class);
        StripeTACntngntDao contingentDao = DaoFactory.getDao(StripeTACntngntDao.class);
        List transactions = taDao.find(filter, con);
        // A LinkedHashMap keeps the DAO's newest-first order, with each row keyed by its id as a
        // string.
        Map result = new LinkedHashMap<>();
        for (StripeTA ta : (List<StripeTA>) transactions) {
            Map taMap = toMap(ta);
            result.put(ta.getId().toString(), taMap);
            // Each row needs one extra lookup. When a contingent exists, the row gets a formatted
            // price and a title, German when the language is "de" and English otherwise.
            StripeTACntngnt contingent = contingentDao.findByStripeTaId(ta.getId(), con);
            if (contingent != null) {
                taMap.put("pricestring", PriceFormatter.format(contingent.getPrice().intValue(), contingent.getCurrency()));
                taMap.put("title", "de".equalsIgnoreCase(getLanguage()) ? contingent.getTitleDe() : contingent.getTitleEn());
            }
        }
        return result;
    }

    private final Map<String, Object> buildTransactionList(RequestContext context, Connection con) throws PortalException, SQLException, QueryException {
        if (!accessChecker.hasAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", context, con)) {
            throw new PortalException("User '" + accessChecker.getUserName() + "' is not allowed to get list of stripe transactions.", 403);
        }
        Log.debug("Get the list of Stripe Transactions.");
        StripeTA filter = new StripeTA();
        // Each filter value comes from the request parameter of the matching name.
        filter.setFulfilled(getBooleanParam(new String[]{"fulfilled"}));
        filter.setType(getLongParam(new String[]{"paymentType"}));
        filter.setPaymentStatus(getParam(new String[]{"paymentStatus"}));
        filter.setUserName(getParam(new String[]{"userName"}));
        filter.setCheckoutSessionId(getParam(new String[]{"checkoutSessionId"}));
        filter.setCheckoutSessionStatus(getParam(new String[]{"checkoutSessionStatus"}));
        Date dateCreatedBegin = null;
        String dateCreatedBeginParam = getParam(new String[]{"dateCreatedBegin"});
        // A date is parsed only when its parameter is present. A bad value returns 400 rather than
        // being ignored.
        if (null != dateCreatedBeginParam) {
            try {
                dateCreatedBegin = parseDate(dateCreatedBeginParam);
            } catch (ParseException e) {
                throw new PortalException("Could not parse the specified dateCreatedBegin date to filter Stripe Transactions", 400,
                        e);
            }
        }
        Date dateCreatedEnd = null;
        String dateCreatedEndParam = getParam(new String[]{"dateCreatedEnd"});
        if (null != dateCreatedEndParam) {
            try {
                dateCreatedEnd = parseDate(dateCreatedEndParam);
            } catch (ParseException e) {
                throw new PortalException("Could not parse the specified dateCreatedEnd date to filter Stripe Transactions", 400, e);
            }
        }
        // Both dates give BETWEEN, only the end date gives LE, only the begin date gives GE, and
        // neither adds no date condition.
        if (null != dateCreatedEnd) {
            if (null != dateCreatedBegin) {
                filter.addCondition("dateCreated", BaseConfig.BETWEEN, dateCreatedBegin, dateCreatedEnd);
            } else {
                filter.addCondition("dateCreated", BaseConfig.LE, dateCreatedEnd);
            }
        } else if (null != dateCreatedBegin) {
            filter.addCondition("dateCreated", BaseConfig.GE, dateCreatedBegin);
        }
        filter.setOrderBy("dateCreated DESC");
        // Without an org parameter the list covers the caller's org and all its sub-orgs. With
        // one, it must be the caller's org or a sub-org. For example, with org 7 and sub-orgs [8,
        // 9], org=9 is allowed and org=10 gives 403.
        Long orgId = getLongParam(new String[]{"org"});
        List subOrgIds = OrgHierarchy.getSubOrgIds(getOrgId());
        if (orgId == null) {
            if (subOrgIds.isEmpty()) {
                filter.setOrgId(getOrgId());
            } else {
                subOrgIds.add(getOrgId());
                filter.addCondition("orgId", BaseConfig.IN, subOrgIds);
            }
        } else {
            if (!orgId.equals(getOrgId()) && !subOrgIds.contains(orgId)) {
                throw new PortalException("The orgid " + orgId + " is not allowed for this user.", 403);
            }
            filter.setOrgId(orgId);
        }
        // The page size is fixed at 50, and the offset falls back to 0 when none is given.
        Long startIndex = getOffset();
        Long maxLen = 50L;
        filter.setLimit(maxLen.longValue());
        if (null != startIndex) {
            filter.setOffset(startIndex.longValue());
        } else {
            filter.setOffset(0L);
        }
        StripeTADao taDao = DaoFactory.getDao(StripeTADao.class);
        List transactions = taDao.find(filter, con);
        Map result = new LinkedHashMap<>();
        for (StripeTA ta : (List<StripeTA>) transactions) {
            Map taMap = toMap(ta);
            result.put(ta.getId().toString(), taMap);
        }
        // Count all matching transactions without paging and ordering
        filter.setLimit(0L);
        filter.setOrderBy(null);
        filter.setOffset(0L);
        // The count is computed on every call but is added only when requested.
        // resultListStartIndex stays null when no offset was sent.
        long overallCount = taDao.count(filter, con);
        if (isCountRequested()) {
            // These keys share the map with the transaction ids, so a reader of the result has to
            // tell the two kinds apart.
            result.put("overallResultCount", overallCount);
            result.put("resultListMaxLen", maxLen);
            result.put("resultListStartIndex", startIndex);
        }
        return result;
    }

    private final Map<String, Object> buildTransactionDetails(RequestContext context, Connection con) throws SQLException, ConfigException, PortalException {
        Long id = getLongParam(0);
        Objects.requireNonNull(id, "Stripe Transaction ID is null");
        StripeTA ta = DaoFactory.getDao(StripeTADao.class).findById(id, con);
        // A transaction outside the host's accessible orgs is logged and rejected with 400
        // "Unknown ID".
        if (!OrgHierarchy.isAccessibleOrg(getHostOrgId(), ta.getOrgId())) {
            Log.warn("The host org id " + getHostOrgId() + " does not match the BO orgid " + ta.getOrgId());
            throw new PortalException("Unknown ID", 400);
        }
        // renderTransactionDetails and renderUserContingent read the "stripeta" and
        // "usercontingent" keys set here.
        Map result = new HashMap<>();
        result.put("stripeta", toMap(ta));
        StripeTACntngnt contingent = DaoFactory.getDao(StripeTACntngntDao.class).findByStripeTaId(id, con);
        if (contingent != null) {
            result.put("usercontingent", toMap(contingent));
        }
        return result;
    }

    private final void syncTransaction(Connection con) throws SQLException, ConfigException, PortalException {
        Long id = getLongParam(0);
        Objects.requireNonNull(id, "Stripe Transaction ID is null");
        StripeTADao taDao = DaoFactory.getDao(StripeTADao.class);
        StripeTA ta = taDao.findById(id, con);
        // Access is checked as "host org or one of its sub-orgs", with the same 400 answer as the
        // details view.
        if (!getHostOrgId().equals(ta.getOrgId()) && !OrgHierarchy.getSubOrgIds(getHostOrgId()).contains(ta.getOrgId())) {
            Log.warn("The host org id " + getHostOrgId() + " does not match the BO orgid " + ta.getOrgId());
            throw new PortalException("Unknown ID", 400);
        }
        CheckoutSession session = PriceFormatter.retrieveCheckoutSession(ta.getCheckoutSessionId(), true, getHostOrgId());
        // A session that is "complete" (ignoring case) and not yet fulfilled goes to the
        // fulfillment queue. Every other case updates the stored row from the session. For
        // example, "complete" with fulfilled false is queued, while "open" is copied into the row.
        // getFulfilled is unboxed, so it must not be null.
        if ("complete".equalsIgnoreCase(session.getString("status")) && !ta.getFulfilled()) {
            // Completed but not yet fulfilled sessions are handed to the fulfillment queue
            if (!StripeFulfillmentQueue.enqueue(session.getString("id"))) {
                // enqueue returns false when the queue limit is reached; that is logged and turned
                // into a 500.
                Log.warn("Can't add Stripe Checkout Session " + session.getString("id")
                        + " to fulfillment queue because the limit is reached.");
                throw new PortalException("Can't fulfill the checkout session because the queue is full", 500);
            }
        } else {
            taDao.updateFromSession(session, null, null, con);
        }
    }

    private final StringBuilder renderTransactionDetails() {
        StringBuilder builder = loadPattern("pattern/pattern_stripetransaction_details.html");
        Map ta = (Map) model.get("stripeta");
        Map placeholders = toPlaceholderMap(ta);
        // The stored payment type is a Long, narrowed to int to look up its display name.
        placeholders.put("%paymenttype%", StripeTATypeDao.getTypeName(((Long) ta.get("paymenttype")).intValue()));
        placeholders.put("%paymentcontent%", renderUserContingent());
        // liveenv chooses between the live and the test dashboard path for the payment link.
        if ((Boolean) ta.get("liveenv")) {
            placeholders.put("%paymentsintenturl%", "https://dashboard.stripe.com/payments/");
        } else {
            placeholders.put("%paymentsintenturl%", "https://dashboard.stripe.com/test/payments/");
        }
        StringUtils.insertValues(builder, placeholders, false);
        return builder;
    }

    @NotNull
    private final String renderUserContingent() {
        // Without a contingent the placeholder gets an empty string, so the details page shows no
        // contingent section.
        Map contingent = (Map) model.get("usercontingent");
        if (contingent != null) {
            StringBuilder builder = loadPattern("pattern/pattern_stripetransaction_details_user_contingent.html");
            StringUtils.appendMap(builder, toPlaceholderMap(contingent));
            return String.valueOf(builder);
        }
        return "";
    }
}
