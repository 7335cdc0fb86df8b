/*
 * REST handler that lists, reads, creates, updates and deletes UcPaymentItem records, each request
 * being checked against a permission before any data access. A GET with exactly one path parameter
 * loads one item into responseData, and renderPage then returns null; any other GET loads every
 * item of the organization sorted by orderNr, and renderPage renders it as a list. A POST reads
 * every form field as mandatory, builds one item and either updates it by id within the host
 * organization or inserts it when no id was sent. A DELETE takes a comma separated id list from
 * the first path parameter.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.UcPaymentItem;

/**
 * Restful api to manage a list of {@link UcPaymentItem}.
 */
public class UcPaymentItemSettingsHandler extends AbstractRestHandler {

    @Override
    protected void load(RequestContext ctx, Connection con) throws SQLException, ConfigException, PortalException {

        // Reading needs the getSettings permission, while POST and DELETE check changeSettings;
        // refusal is a 403.
        if(!session.hasPermission("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings", ctx, con)) {
            throw new PortalException("User " + session.getLoggedInUserName()
                    + " is not allowed to get the user contingent payment settings", 403);
        }

        // Exactly one path parameter selects the single item; zero or two and more fall through to
        // the full list.
        if(paramCount() == 1) {
            try {
                // Only SQL and config failures are wrapped as 500 here; the 400 from loadItem for
                // a foreign organization passes through unchanged.
                this.responseData = loadItem(con);
            }
            catch (SQLException | ConfigException e) {
                throw new PortalException("Can't get UserContingentPaymentConfiguration details", 500,
                        e);
            }
        }
        else {
            try {
                this.responseData = loadItemList(con);
            }
            catch (SQLException e) {
                throw new PortalException("Can't get UserContingentPaymentConfiguration list", 500, e);
            }
        }
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection con) throws SQLException, ConfigException, PortalException {

        if(!session.hasPermission("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings", ctx, con)) {
            throw new PortalException("User " + session.getLoggedInUserName()
                    + " is not allowed to change the user contingent payment settings", 403);
        }

        // input verification and extraction

        Long id = getLongParam(new String[] {"ucpayymentitemid"});

        // The id above comes from the inherited array overload and may be null, which later
        // chooses insert over update; every other field goes through the private helpers below and
        // is mandatory.
        String itemName = getParam("name");

        String currency = getParam("pricecurrency");
        // Case is ignored but the value is stored as trimmed, so "EUR" passes and is saved as
        // "EUR"; a missing value never reaches here because getParam already threw.
        if(!"eur".equalsIgnoreCase(currency) && !"usd".equalsIgnoreCase(currency)) {
            throw new PortalException("only 'eur' or 'usd' is supported as currency", 400);
        }

        String titleDe = getParam("titlegerman");
        String titleEn = getParam("titleenglish");
        // Each call stops the request with a 400 on the first missing or non-numeric field, before
        // the DAO is touched, so a bad request writes nothing.
        Long requestForSimpleSignature = getLongParam("simplesig");
        Long reqForAdvSignature = getLongParam("advancedsig");
        Long reqForAdvSealId = getLongParam("advancedseal");
        Long reqForQualSealId = getLongParam("qualifiedsealid");
        Long reqForQualSig = getLongParam("qualifiedsig");
        Long priceForQSealCert = getLongParam("qualifiedseal");

        Long priceForRmtSigSimp = getLongParam("simplermtsig");
        Long priceForRmtSigAdv = getLongParam("advancedrmtsig");
        Long rmtSigWithQualSig = getLongParam("qualifiedrmtsig");
        Long rmtSigWithQualSigAndQSeal = getLongParam("qualifiedrmtseal");

        Long priceIdentification = getLongParam("identification");

        Long priceSms = getLongParam("sms");
        Long order = getLongParam("orderby");

        Long price = getLongParam("priceamount");

        UcPaymentItemDao dao = DaoFactory.getDao(UcPaymentItemDao.class);

        // The update condition pairs the id with the host organization, so an id from another
        // organization matches no row.
        UcPaymentItem constraintCond = new UcPaymentItem();
        constraintCond.setOrgId(getHostOrgId());
        constraintCond.setId(id);

        // The id is not set on the value object; it only appears in the condition.
        UcPaymentItem obj = new UcPaymentItem();
        obj.setOrgId(getHostOrgId());
        obj.setName(itemName);
        obj.setPrice(price);
        obj.setCurrency(currency);

        obj.setTitleEnglish(titleEn);
        obj.setTitleGerman(titleDe);
        obj.setSimpleSig(requestForSimpleSignature);
        obj.setAdvancedSig(reqForAdvSignature);
        obj.setAdvancedSeal(reqForAdvSealId);
        obj.setQualifiedSealId(reqForQualSealId);
        obj.setQualifiedSig(reqForQualSig);
        obj.setQualifiedSeal(priceForQSealCert);

        obj.setSimpleRmtSig(priceForRmtSigSimp);
        obj.setAdvancedRmtSig(priceForRmtSigAdv);
        obj.setQualifiedRmtSig(rmtSigWithQualSig);
        obj.setQualifiedRmtSeal(rmtSigWithQualSigAndQSeal);

        obj.setIdentification(priceIdentification);
        obj.setSms(priceSms);
        obj.setOrderNr(order);

        // DAO save / create
        if(id != null) {
            Log.info("Updating UcPaymentItem " + itemName);
            try {
                long cnt = dao.update(obj, constraintCond, con);
                // Any count other than one, for example 0 when the id is unknown in this
                // organization, is turned into a 500.
                if(cnt != 1) {
                    throw new PortalException("Can't update UCPayment Item because update count is " + cnt, 500);
                }
            }
            catch (ConfigException | SQLException | QueryException e) {
                throw new PortalException("Can't update UCPayment Item", 500, e);
            }
        }
        else {
            Log.info("Creating UcPaymentItem " + itemName);
            try {
                dao.insert(obj, con);
            }
            catch (QueryException | ConfigException | SQLException e) {
                throw new PortalException("Can't create UCPayment Item", 500, e);
            }
        }
    }

    /**
     * Trims the value and rejects null or blank input with a 400, so "  Gold " becomes "Gold" and
     * "   " is refused.
     */
    private final String getParam( //
            String nameOfParamKey //
    ) throws PortalException {
        String s = getParam(new String[] {nameOfParamKey});
        if(s == null || s.trim().isEmpty()) {
            throw new PortalException("Parameter \"" + nameOfParamKey + "\" is not set", 400);
        }

        return s.trim();
    }

    /**
     * Never returns null: a missing value and a NumberFormatException both become a 400 naming the
     * field.
     */
    private final Long getLongParam( //
            String nameOfParamKey //
    ) throws PortalException {
        try {
            Long l = getLongParam(new String[] {nameOfParamKey});
            if(l == null) {
                throw new PortalException("Parameter \"" + nameOfParamKey + "\" is not set", 400);
            }

            return l;
        }
        catch (NumberFormatException e) {
            throw new PortalException("Parameter \"" + nameOfParamKey + "\" is not a number", 400, e);
        }
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection con) throws SQLException, ConfigException, PortalException {

        if(!session.hasPermission("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings", ctx, con)) {
            throw new PortalException("User " + session.getLoggedInUserName()
                    + " is not allowed to change the user contingent payment settings", 403);
        }

        // An input of "4,7" deletes id 4, then id 7, reusing one condition whose organization is
        // set once; a non-numeric entry makes Long.valueOf throw a NumberFormatException.
        String[] ids = getParam(0).split(",");

        UcPaymentItemDao dao = DaoFactory.getDao(UcPaymentItemDao.class);
        UcPaymentItem cond = new UcPaymentItem();

        cond.setOrgId(getHostOrgId());

        for(String id : ids) {
            cond.setId(Long.valueOf(id));

            long res = dao.delete(cond, con);

            // Each id must remove exactly one row of the host organization; the loop stops at the
            // first failure, after the earlier ids were already deleted by this method.
            if(res != 1) {
                throw new PortalException("Can't delete id " + id, 400);
            }
        }
    }

    @Override
    public StringBuilder renderPage() {
        // Matches the branch chosen in load: a single item yields null, the list is rendered
        // through the template.
        return paramCount() == 1 ? null : buildResponse();
    }

    /**
     * Get a list of all {@link UcPaymentItem} with additional properties for information display.
     * 
     * @return map with the id number as key value and its details in a sub map
     */
    private final Map<String,Object> loadItemList( //
            Connection con //
    ) throws SQLException {
        Log.debug("Get the list of UcPaymentItem.");

        UcPaymentItem crit = new UcPaymentItem();
        crit.setOrgId(getOrgId());
        // The list criteria restrict to the organization and sort ascending by orderNr.
        crit.setOrderBy("orderNr ASC");

        List<?> list = DaoFactory.getDao(UcPaymentItemDao.class).find(crit, con);
        Map<String,Object> resultingList = new LinkedHashMap<String,Object>();

        for(UcPaymentItem item : (List<UcPaymentItem>) list) {
            Map<String,Object> singleItem = toMap(item);
            // The LinkedHashMap keeps the orderNr order of the query, each entry keyed by the item
            // id as text.
            resultingList.put(item.getId().toString(), singleItem);
        }

        return resultingList;
    }

    private final StringBuilder buildResponse() {
        boolean outputAsListNode = true;
        // The true flag asks the template to output responseData as a list node.
        return renderTemplate(responseData, "usercontingentpaymentconfig", outputAsListNode);
    }

    /**
     * Loads the details of the requested item id.
     * 
     * @return the values of the item, also under the key 'ucpayymentitemid'
     * @throws PortalException if the item does not belong to the host organization
     */
    private final Map<String,Object> loadItem( //
            Connection con //
    ) throws SQLException, ConfigException, PortalException {

        // The id is the first path parameter; a missing value ends in a NullPointerException with
        // the given message.
        Long id = getLongParam(0);
        Objects.requireNonNull(id, "UcPaymentItem ID is null");

        UcPaymentItemDao dao = DaoFactory.getDao(UcPaymentItemDao.class);
        UcPaymentItem item = dao.findById(id, con);

        // An item of another organization is answered with the same 400 as an unknown id, with the
        // real mismatch only in the log.
        if(!getHostOrgId().equals(item.getOrgId())) {
            Log.error("The host org id " + getHostOrgId() + " does not match the BO orgid " + item.getOrgId());
            throw new PortalException("Unknown ID", 400);
        }

        Map<String,Object> chunk = toMap(item);
        // The id is copied under the same key handlePost reads, so the returned fields can be
        // posted back as an update.
        chunk.put("ucpayymentitemid", chunk.get("id"));

        return chunk;
    }

    @Override
    protected Set<Integer> getAllowedActions() {
        return defaultAllowedCodes;
    }
}
