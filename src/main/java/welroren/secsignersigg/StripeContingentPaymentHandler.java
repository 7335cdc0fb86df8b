package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.UcPaymentItem;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * The REST handler for Stripe payment for purchase of User Contingent packages.
 */
public class StripeContingentPaymentHandler extends AbstractRestHandler {

    /**
     * Returns the set of allowed states.
     */
    @Override
    protected Set<Integer> getAllowedActions() {
        return paymentStates;
    }

    /**
     * Returns the UC's payment items or the payment item with the particular name from the only parameter.
     */
    @Override
    protected void load(RequestContext context, Connection dbConn) throws SQLException, ConfigException, PortalException {
        // Reading needs Stripe both licensed and enabled; either one missing gives a 400 before
        // any data is loaded.
        if (!context.getLicence().isStripeLicensed() || !context.getLicence().isStripeEnabled()) {
            throw new PortalException("Stripe is disabled in the licence", 400);
        }
        
        // check if the payment item is specified in the parameter, thus this is a request for details of a payment item
        if (!hasParams()) {
            // No parameter means "get a list of the available UC payment options"
            result.put("packageitems", buildItemList(dbConn));
            
        } else if ("Success".equalsIgnoreCase(getParam(0)) && paramCount() == 2) {
            // Success requests carry the checkout session id as second parameter
            result.putAll(buildTransactionMap(getParam(1), dbConn));
            // The checkout is finished only after the transaction was found for this org, session
            // and user; an unknown session throws before this.
            finishCheckout();

        } else if ("Failure".equalsIgnoreCase(getParam(0))) {
            // if this is a failure, don't put any item description into the placeholderMap because it would not be used

        } else {
            // a request with an item's name as the parameter means "show details of the specified package item"
            result.putAll(buildPaymentItemMap(getParam(0), dbConn));
        }
    }

    /**
     * Starts the stripe checkout session.
     */
    @Override
    protected void handlePost(RequestContext context, Connection dbConn) throws SQLException, ConfigException, PortalException {
        if (!context.getLicence().isStripeLicensed() || !context.getLicence().isStripeEnabled()) {
            throw new PortalException("Stripe is disabled in the licence", 400);
        }
        
        // check payment use case
        boolean isUsecaseEnabled = ServiceLocator.getInstance().getStripeService().isUseCaseEnabled(getTenantId());
        if(!isUsecaseEnabled) {
            throw new PortalException("user contingents use case is disabled in the stripe config", 400);
        }
        
        
        // check if the payment item is specified in the parameter, thus this is a request for details of a payment item
        if (!hasParams()) {
            throw missingParamException("paymentitemname");
        }
        
        // load UC payment item by OrgId and Name
        Long orgId = getOrgId();
        // Payment items belong to the parent organization when there is one, so sub-organizations
        // see and buy the parent's items.
        if (OrgHierarchy.isTenant(orgId, dbConn)) {
            orgId = OrgHierarchy.getParent(orgId, dbConn);
        }
        UcPaymentItem item_ = new UcPaymentItem();
        item_.setOrgId(orgId);
        item_.setName(getParam(0));
        UcPaymentItemDao paymentItemDao = DaoFactory.getDao(UcPaymentItemDao.class);
        List<UcPaymentItem> items_ = paymentItemDao.find(item_, dbConn);
        // check if the payment item has been found
        if (items_.size() != 1) {
            throw new PortalException("Unknown Item", 400);
        }
        UcPaymentItem selectedPackageItem = items_.get(0);
        
        // load the stripe config
        StripeConfig stripeConfig = ServiceLocator.getInstance().getStripeService().getConfig(getTenantId());
        if (stripeConfig == null) {
            throw new PortalException("Stripe is not configured", 400);
        }
        Boolean isTestmode = stripeConfig.getLiveEnv();
        // Test mode must be set to true or false; null is taken to mean Stripe is off for the
        // tenant.
        if (isTestmode == null) {
            throw new PortalException("Stripe is disabled", 400);
        }

        // create a Stripe Checkout Session for the selected package
        CheckoutSession checkoutSession = PriceFormatter.createCheckout(
                selectedPackageItem.getCurrency(), selectedPackageItem.getPrice(),
                getItemName(selectedPackageItem),
                buildItemDescription(selectedPackageItem),
                "/rest/v2/UserContingentPayment/Success/{CHECKOUT_SESSION_ID}",
                "/rest/v2/UserContingentPayment/Failure/{CHECKOUT_SESSION_ID}",
                this.getTenantId()
        );
        // get the pending checkout session id
        String checkoutSessionId = checkoutSession.getString("id");
        // prepare database entries for the initiated transaction
        StripeTADao stripeTADao = DaoFactory.getDao(StripeTADao.class);
        // The transaction is stored with the checkout's payment and session status as they are at
        // creation; the Success request later finds it again by checkout session id.
        Long stripePaymentTAId = stripeTADao.insertStripeTA(this.getTenantId(), checkoutSessionId,
                session.getLoggedInSecSignId().getUserIdId(), session.getLoggedInSecSignId().getSecSignId(),
                1, isTestmode, checkoutSession.getString("payment_status"),
                checkoutSession.getString("status"), dbConn);
        // link the UcPaymentItem to the transaction
        StripeTACntngntDao stripeTACntngntDao = DaoFactory.getDao(StripeTACntngntDao.class);
        // The item link is stored separately so the purchased package can be found from the
        // transaction.
        stripeTACntngntDao.insertFromPaymentItem(selectedPackageItem, stripePaymentTAId, dbConn);
        // return the redirect url
        result.put("sendredirect", checkoutSession.getString("url"));
    }

    @Override
    protected void handleDelete(RequestContext context, Connection dbConn) throws SQLException, ConfigException, PortalException {
        throw unsupportedOperation();
    }
    
    /**
     * Returns the html page with the payment overview, the result of a payment
     * or the package information.
     */
    @Override
    public StringBuilder renderPage() {
        // The page choice must follow the same parameter rules as handleGet, so that each template
        // gets the result keys that handleGet put in.
        if (!hasParams()) {
            // if there's no parameter, then serve the payment overview page
            final StringBuilder cntngntHtml = loadPattern("pattern/pattern_usercontingentpayment_overview.html");
            Map<String, String> placeholderMap = toPlaceholderMap(result);
            // Only the overview uses fillPlaceholders; the other pages use replacePlaceholders.
            StringUtils.fillTemplate(cntngntHtml, placeholderMap, false);
            return cntngntHtml;
            
        } else if ("Success".equalsIgnoreCase(getParam(0)) && paramCount() == 2) {
            // Success requests carry the checkout session id as second parameter
            final StringBuilder successHtml = loadPattern("pattern/pattern_usercontingentpayment_success.html");
            Map<String, String> placeholderMap = toPlaceholderMap(result);
            StringUtils.replacePlaceholders(successHtml, placeholderMap);
            return successHtml;

        } else if ("Failure".equalsIgnoreCase(getParam(0))) {
            final StringBuilder failureHtml = loadPattern("pattern/pattern_usercontingentpayment_failure.html");
            Map<String, String> placeholderMap = toPlaceholderMap(result);
            StringUtils.replacePlaceholders(failureHtml, placeholderMap);
            return failureHtml;
        }

        // if there's any parameter, then serve the payment item page
        final StringBuilder cntngntHtml = loadPattern("pattern/pattern_usercontingentpayment_item.html");
        Map<String, String> placeholderMap = toPlaceholderMap(result);
        StringUtils.replacePlaceholders(cntngntHtml, placeholderMap);
        return cntngntHtml;
    }
    
    /**
     * Hands the checkout session of this Success request to the fulfillment queue, which puts
     * the bought package into the buyer's contingent once Stripe reports it paid.
     */
    private void finishCheckout() {
        StripeFulfillmentQueue.enqueue(getParam(1));
    }

    private final @NotNull String buildItemList(final @NotNull Connection dbConn) throws SQLException, ConfigException {
        Objects.requireNonNull(dbConn, "dbConn is null");
        Long orgId = getOrgId();
        if (OrgHierarchy.isTenant(orgId, dbConn)) {
            orgId = OrgHierarchy.getParent(orgId, dbConn);
        }
        // load available payment items
        UcPaymentItem item_ = new UcPaymentItem();
        item_.setOrgId(orgId);
        // Items are listed in their configured order; an organization without items returns an
        // empty string.
        item_.setOrderBy("orderNr ASC");
        UcPaymentItemDao paymentItemDao = DaoFactory.getDao(UcPaymentItemDao.class);
        List<UcPaymentItem> items_ = paymentItemDao.find(item_, dbConn);
        
        // iterate over items and create an HTML list with name and price
        StringBuilder itemsHtml = new StringBuilder();
        for (UcPaymentItem item : items_) {
            StringBuilder itemHtml = loadPattern("pattern/pattern_usercontingentpayment_overview_item.html");
            Map<String, String> placeholderMap = toPlaceholderMap(toMap(item));
            placeholderMap.put("%productname%", getItemName(item));
            // The price is cut to int before formatting, so a value beyond the int range would not
            // show correctly.
            placeholderMap.put("%pricestring%", PriceFormatter.format(item.getPrice().intValue(), item.getCurrency()));
            StringUtils.replacePlaceholders(itemHtml, placeholderMap);
            itemsHtml.append(itemHtml);
        }
        return itemsHtml.toString();
    }
    
    private final @NotNull Map<String, Object> buildPaymentItemMap(final @NotNull String name,
            final @NotNull Connection dbConn) throws SQLException, PortalException, ConfigException {
        Objects.requireNonNull(name, "name is null");
        Objects.requireNonNull(dbConn, "dbConn is null");
        // load UC payment item by OrgId and Name
        Long orgId = getOrgId();
        if (OrgHierarchy.isTenant(orgId, dbConn)) {
            orgId = OrgHierarchy.getParent(orgId, dbConn);
        }
        UcPaymentItem item_ = new UcPaymentItem();
        item_.setOrgId(orgId);
        item_.setName(name);
        UcPaymentItemDao paymentItemDao = DaoFactory.getDao(UcPaymentItemDao.class);
        List<UcPaymentItem> items_ = paymentItemDao.find(item_, dbConn);
        if (items_.size() != 1) {
            throw new PortalException("Unknown Item", 400);
        }
        UcPaymentItem selectedPackageItem = items_.get(0);
        Map<String, Object> itemMap = toMap(selectedPackageItem);
        itemMap.put("productname", getItemName(selectedPackageItem));
        // transform the price to a String
        itemMap.put("pricestring", PriceFormatter.format(selectedPackageItem.getPrice().intValue(), selectedPackageItem.getCurrency()));
        // check if the user is already in a contingent of another user
        itemMap.put("isguestincontingent", false);
        itemMap.put("isguestincontingentadmin", "");
        itemMap.put("contingentnotconfirmed", false);
        UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
        UsrCntngntAssign usrCntngntAssign = usrCntngntAssignDao.getByUserIdId(session.getUserIdId(), dbConn);
        if (usrCntngntAssign != null) {
            UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
            UserContingent userContingent = userContingentDao.findById(usrCntngntAssign.getUserContingentId(), dbConn);
            // An unconfirmed assignment shows only the confirmation alert; the guest check is
            // skipped.
            if (!usrCntngntAssign.getConfirmed()) {
                // not confirmed yet, fill placeholder to show alert
                itemMap.put("contingentnotconfirmed", true);

            } else if(!userContingent.getAdmin().equals(session.getUserIdId())) {
                // is a guest in a contingent
                SecSignIdDao2 secSignIdDao = DaoFactory.getDao(SecSignIdDao2.class);
                String adminUsername = secSignIdDao.findById(userContingent.getAdmin(), dbConn).getSecSignId();
                itemMap.put("isguestincontingent", true);
                itemMap.put("isguestincontingentadmin", adminUsername);
            }
        }
        return itemMap;
    }

    private final @NotNull Map<String, Object> buildTransactionMap(final @NotNull String checkoutSessionId,
            final @NotNull Connection dbConn) throws SQLException, PortalException {
        Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
        Objects.requireNonNull(dbConn, "dbConn is null");
        // load the Stripe transaction of the checkout session
        StripeTA stripeTA_ = new StripeTA();
        // The lookup also matches the org and the session user, so a checkout session id from
        // another user or org is not found and gives a 400.
        stripeTA_.setOrgId(getOrgId());
        stripeTA_.setCheckoutSessionId(checkoutSessionId);
        stripeTA_.setUserIdId(session.getUserIdId());
        StripeTADao stripeTADao = DaoFactory.getDao(StripeTADao.class);
        List<StripeTA> stripeTAList = stripeTADao.find(stripeTA_, dbConn);
        if (stripeTAList.size() != 1) {
            throw new PortalException("Unknown Stripe Transaction " + checkoutSessionId, 400);
        }
        Map<String, Object> stripeTAMap = toMap(stripeTAList.get(0));

        return stripeTAMap;
    }

    private final String getItemName(final @NotNull UcPaymentItem selectedPackageItem) {
        // Any language other than "de" falls back to the English name.
        if ("de".equalsIgnoreCase(getLanguage())) {
            return selectedPackageItem.getTitleGerman();
        } else {
            return selectedPackageItem.getTitleEnglish();
        }
    }

    private final String buildItemDescription(final @NotNull UcPaymentItem selectedPackageItem) {
        List<String> itemDescription = new LinkedList<>();
        // Only positive counts are listed, e.g. 5 simple and 2 SMS gives "5 x <text>, 2 x <text>";
        // an item with no positive counts gives an empty description.
        if (selectedPackageItem.getSimpleSig().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getSimpleSig().intValue() + " x " + getText("71000169"));
        }
        if (selectedPackageItem.getAdvancedSig().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getAdvancedSig().intValue() + " x " + getText("71000170"));
        }
        if (selectedPackageItem.getIdentification().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getIdentification().intValue() + " x " + getText("71000171"));
        }

        if (selectedPackageItem.getAdvancedSeal().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getAdvancedSeal().intValue() + " x " + getText("71000172"));
        }
        if (selectedPackageItem.getQualifiedSealId().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getQualifiedSealId().intValue() + " x " + getText("71000173"));
        }
        if (selectedPackageItem.getQualifiedSig().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getQualifiedSig().intValue() + " x " + getText("71000174"));
        }

        if (selectedPackageItem.getQualifiedSeal().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getQualifiedSeal().intValue() + " x " + getText("71000175"));
        }
        if (selectedPackageItem.getSimpleRmtSig().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getSimpleRmtSig().intValue() + " x " + getText("71000176"));
        }
        if (selectedPackageItem.getAdvancedRmtSig().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getAdvancedRmtSig().intValue() + " x " + getText("71000177"));
        }

        if (selectedPackageItem.getQualifiedRmtSig().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getQualifiedRmtSig().intValue() + " x " + getText("71000178"));
        }
        if (selectedPackageItem.getQualifiedRmtSeal().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getQualifiedRmtSeal().intValue() + " x " + getText("71000179"));
        }
        if (selectedPackageItem.getSms().intValue() > 0) {
            itemDescription.add(selectedPackageItem.getSms().intValue() + " x " + getText("94000068"));
        }
        return String.join(", ", itemDescription);
    }

}
