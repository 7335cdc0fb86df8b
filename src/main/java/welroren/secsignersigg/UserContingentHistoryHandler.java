/*
 * Returns the history of one user contingent, choosing the contingent and whose entries to include
 * from the caller's rights and the path parameter. Callers with the getUserContingentHistory
 * permission may name a contingent by id or username, limited to their organization or its
 * tenants. "Manage" shows the full history of the contingent the caller administers. Any other
 * single parameter is read as a contingent id, open to that tenant's admins or to users assigned
 * to it. Otherwise the caller's own contingent, or else their assignment, is used. Each route
 * feeds buildHistoryMap, which pairs every entry with a localized text from buildHistoryText and
 * appendSignatureCount.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * RestHandler for the user contingent history.
 */
public class UserContingentHistoryHandler extends AbstractRestHandler {

    /**
     * Returns the set of allowed states.
     */
    @Override
    protected Set<Integer> getAllowedActions() {
        return loggedInStates;
    }

    /**
     * Loads the history of the user contingent that the logged-in user may see.
     */
    @Override
    protected void load(RequestContext context, Connection dbConn) throws SQLException, ConfigException, PortalException {
        // These checks fail with NullPointerException before any database access if the session
        // lacks a logged-in user.
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(),
                "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserIdId(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserIdId(),
                "UserIdId in session is null.");
        SecSignID actor = session.getLoggedInSecSignId();

        UsrCntngntHistoryDao usrCntngntHistryDao =
                DaoFactory.getDao(UsrCntngntHistoryDao.class);
        // With the permission, any non-Manage first parameter takes this route, even with extra
        // parameters. A Manage request falls through to the routes below.
        if (session.hasPermission("welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory", context,
                dbConn) && hasParams() && paramCount() >= 1 && !"Manage".equalsIgnoreCase(getParam(0))) {
            UserContingentDao userContingentDao =
                    DaoFactory.getDao(UserContingentDao.class);
            // view of a user contingent of the own organization without requirement of own uc admin/assignment
            Long ucId;
            try {
                // A numeric parameter is taken as a contingent id. Anything else is treated as a
                // username.
                ucId = Long.valueOf(getParam(0));
            } catch (NumberFormatException e) {
                Log.debug("UrlParam '" + getParam(0) + "' is not a UserContingent Id but maybe a username");
                // try get SecSignId from Username
                SecSignID namedSecSignId = findSecSignId(getParam(0), true, context, dbConn);
                // The contingent found for the named user's SecSign ID wins. The assignment lookup
                // is only a fallback.
                UserContingent userUc = userContingentDao.findBySecSignId(namedSecSignId, dbConn);
                if (userUc != null) {
                    ucId = userUc.getUserContingentId();
                } else {
                    // get userContingentId by assignment
                    UsrCntngntAssignDao usrCntngntAssignDao =
                            DaoFactory.getDao(UsrCntngntAssignDao.class);
                    // The fallback uses the named user's assignment.
                    UsrCntngntAssign usrCntngntAssign = namedSecSignId == null ? null
                            : usrCntngntAssignDao.getByUserIdId(namedSecSignId.getUserIdId(), dbConn);
                    // An unknown username and a user without a contingent or assignment both end
                    // here, with the parse failure kept as the cause.
                    if (usrCntngntAssign == null) {
                        throw new PortalException("No user contingent found to show history for", 2000010, e);
                    }
                    ucId = usrCntngntAssign.getUserContingentId();
                    
                }
            }
            // Access is allowed when the contingent's organization is the caller's, or when it is
            // a tenant whose parent is the caller's. For example, caller org 10 and contingent org
            // 42, a tenant under 10, passes.
            UserContingent userContingent = userContingentDao.findById(ucId, dbConn);
            // check orgId matches
            if (!userContingent.getOrgId().equals(session.getLoggedInSecSignId().getOrgId()) &&
                    !(OrgHierarchy.isTenant(userContingent.getOrgId(), dbConn) &&
                            session.getLoggedInSecSignId().getOrgId().equals(
                                    OrgHierarchy.getParent(userContingent.getOrgId(), dbConn)))) {
                // OrgId does not match
                throw new PortalException("OrgId doesn't match", 403);
            }
            // A null user filter is passed, the same value the later routes use for callers
            // entitled to the whole contingent.
            List<UsrCntngntHistry> history = usrCntngntHistryDao.getHistory(
                    ucId, null, dbConn);

            result = buildHistoryMap(history);
            return;
        }

        // get userContingentId by contingent admin
        UserContingentDao userContingentDao = 
                DaoFactory.getDao(UserContingentDao.class);
        // get userContingentId by assignment
        UsrCntngntAssignDao usrCntngntAssignDao =
                DaoFactory.getDao(UsrCntngntAssignDao.class);
        // Only exactly one parameter reaches this route. Without the permission, two or more
        // parameters fall through to the caller's own contingent below.
        if (hasParams() && paramCount() == 1) {
            if ("Manage".equalsIgnoreCase(getParam(0))) {
                // Manage needs a contingent found for the caller's own SecSign ID. Otherwise the
                // request is refused with 403.
                UserContingent userContingent = userContingentDao.findBySecSignId(actor, dbConn);
                if (userContingent != null) {
                    List<UsrCntngntHistry> result_ = usrCntngntHistryDao.getHistory(
                        userContingent.getUserContingentId(), null, dbConn);
                    result = buildHistoryMap(result_);
                    return;
                }
                throw new PortalException("UC Manage is not allowed for user", 403);
            }
            UserContingent userContingent = userContingentDao.findById(getLongParam(0), dbConn);
            UsrCntngntAssign usrCntngntAssign = usrCntngntAssignDao.getByUserIdId(
                    actor.getUserIdId(), dbConn);
            // The filter starts as the caller's own user id, so by default only the caller's
            // entries are returned. Setting it to null widens the result to the whole contingent.
            Long userIdId = session.getLoggedInSecSignId().getUserIdId();
            // case 1: currently logged-in user is tenant admin for this uc's tenant
            boolean isTenantAdmin = userContingent.getTenantId() != null
                    && userContingent.getTenantId().equals(getTenantId());
            // isTenantAdmin only compares tenants. A caller of that tenant who is outside the
            // admin group still passes the access check below, but keeps the filter and sees only
            // their own entries.
            if (isTenantAdmin) {
                String tenantAdminGroup = "Tenant Administrator";
                UserGroupDao2 userGroupDao = DaoFactory.getDao(UserGroupDao2.class);
                SecSignIdDao2 secSignIdDao = DaoFactory.getDao(SecSignIdDao2.class);
                Long tenantAdminGroupId = userGroupDao.findGroupId(tenantAdminGroup, userContingent.getTenantId(), dbConn);
                if(userGroupDao.isMember(session.getLoggedInSecSignId().getUserIdId(), tenantAdminGroupId, dbConn)) {
                    userIdId = null;
                }
            }
            // case 2: currently logged-in user is assigned to this uc
            boolean isUcAdmin = usrCntngntAssign != null && userContingent.getId().equals(
                	usrCntngntAssign.getUserContingentId());
            // An assigned caller gets the full history only if they are also the contingent's
            // admin. Otherwise the filter stays on their own id.
            if (isUcAdmin) {
                if (userContingent.getAdmin().equals(userIdId)) {
                    userIdId = null;
                }
            }
            // Access needs at least one of the two cases. Being in the admin group alone is not
            // checked separately from the tenant match.
            if (!isTenantAdmin && !isUcAdmin) {
                // access denied, user is not in the uc member list
                throw new PortalException("UC ID is not allowed for user", 403);
            }
            List<UsrCntngntHistry> result_ = usrCntngntHistryDao.getHistory(
                    userContingent.getUserContingentId(), userIdId, dbConn);

            result = buildHistoryMap(result_);
            return;
        } 
        // With no usable parameter, a contingent found for the caller's SecSign ID gives its full
        // history.
        UserContingent userContingent = userContingentDao.findBySecSignId(actor, dbConn);
        if (userContingent != null) {
            List<UsrCntngntHistry> result_ = usrCntngntHistryDao.getHistory(
                    userContingent.getUserContingentId(), null, dbConn);
            result = buildHistoryMap(result_);
            return;
        }
        UsrCntngntAssign usrCntngntAssign = 
                usrCntngntAssignDao.getByUserIdId(actor.getUserIdId(), dbConn);
        // A caller who is only assigned sees entries filtered by the user id stored on the
        // assignment.
        if (usrCntngntAssign != null) {
            List<UsrCntngntHistry> result_ = usrCntngntHistryDao.getHistory(
                    usrCntngntAssign.getUserContingentId(), usrCntngntAssign.getUserIdID(), dbConn);

            result = buildHistoryMap(result_);
            return;
        }
        throw new PortalException("No user contingent found to show history for", 403);
    }

    @Override
    protected void handlePost(RequestContext context, Connection dbConn) throws PortalException {
        throw unsupportedOperation();
    }

    @Override
    protected void handleDelete(RequestContext context, Connection dbConn) throws PortalException {
        throw unsupportedOperation();
    }
    
    /**
     * Returns the rendered HTML page.
     */
    @Override
    public StringBuilder renderPage() {
        return renderTemplate(result, "user_contingent_history", true).append("</div>");
    }
    
    /**
     * LinkedHashMap keeps the order returned by the DAO. Entries are keyed by their id string, so
     * two entries with the same id would leave only the later one. A null list yields an empty
     * map.
     */
    private final @NotNull Map<String, Object> buildHistoryMap(final @Nullable List<UsrCntngntHistry> history) {
        final Map<String, Object> result_ = new LinkedHashMap<>();
        if (history != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (UsrCntngntHistry usrCntngnt : history) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("id", usrCntngnt.getId().toString());
                entry.put("dateCreated", sdf.format(usrCntngnt.getDateCreated()));
                entry.put("content", buildHistoryText(usrCntngnt));
                result_.put(usrCntngnt.getId().toString(), entry);
            }
        }
        return result_;
    }

    private final @NotNull String buildHistoryText(final @NotNull UsrCntngntHistry usrCntngnt) {
        // generate detailed Text about used/freed SignatureCount, use plural when more than 1
        StringBuilder sigCount = new StringBuilder();
        appendSignatureCount(sigCount, usrCntngnt.getSimpleSig(), "71000119", "71000132");
        appendSignatureCount(sigCount, usrCntngnt.getAdvancedSig(), "71000120", "71000133");
        appendSignatureCount(sigCount, usrCntngnt.getAdvancedSeal(), "71000122", "71000135");
        appendSignatureCount(sigCount, usrCntngnt.getQualifiedSealId(), "71000123", "71000136");
        appendSignatureCount(sigCount, usrCntngnt.getQualifiedSig(), "71000124", "71000137");
        appendSignatureCount(sigCount, usrCntngnt.getQualifiedSeal(), "71000125", "71000138");
        appendSignatureCount(sigCount, usrCntngnt.getSimpleRmtSig(), "71000126", "71000139");
        appendSignatureCount(sigCount, usrCntngnt.getAdvancedRmtSig(), "71000127", "71000140");
        appendSignatureCount(sigCount, usrCntngnt.getQualifiedRmtSig(), "71000128", "71000141");
        appendSignatureCount(sigCount, usrCntngnt.getQualifiedRmtSeal(), "71000129", "71000142");
        appendSignatureCount(sigCount, usrCntngnt.getIdentification(), "71000121", "71000134");
        appendSignatureCount(sigCount, usrCntngnt.getSms(), "71000550", "71000550");
        // replace the last comma added by appendSignatureCount()
        if (sigCount.lastIndexOf(",") != -1) {
            // Turns the last separator into the conjunction text, e.g. "2 A, 1 B, 3 C" becomes "2
            // A, 1 B <text> 3 C". With one segment there is no comma and nothing changes.
            sigCount.replace(sigCount.lastIndexOf(","), sigCount.lastIndexOf(",") + 1, " " + getText("71000143"));
        }
        // check if no signatures were added or changed
        if (usrCntngnt.getSimpleSig().intValue() <= 0 && usrCntngnt.getAdvancedSig().intValue() <= 0 &&
                usrCntngnt.getAdvancedSeal().intValue() <= 0 && usrCntngnt.getQualifiedSealId().intValue() <= 0 &&
                usrCntngnt.getQualifiedSig().intValue() <= 0 && usrCntngnt.getQualifiedSeal().intValue() <= 0 &&
                usrCntngnt.getSimpleRmtSig().intValue() <= 0 && usrCntngnt.getAdvancedRmtSig().intValue() <= 0 &&
                usrCntngnt.getQualifiedRmtSig().intValue() <= 0 && usrCntngnt.getQualifiedRmtSeal().intValue() <= 0 &&
                usrCntngnt.getIdentification().intValue() <= 0 && usrCntngnt.getSms().intValue() <= 0) {
            // if something was removed/decreased
            if (usrCntngnt.getSimpleSig().intValue() != 0 || usrCntngnt.getAdvancedSig().intValue() != 0 ||
                    usrCntngnt.getAdvancedSeal().intValue() != 0 || usrCntngnt.getQualifiedSealId().intValue() != 0 ||
                    usrCntngnt.getQualifiedSig().intValue() != 0 || usrCntngnt.getQualifiedSeal().intValue() != 0 ||
                    usrCntngnt.getSimpleRmtSig().intValue() != 0 || usrCntngnt.getAdvancedRmtSig().intValue() != 0 ||
                    usrCntngnt.getQualifiedRmtSig().intValue() != 0 || usrCntngnt.getQualifiedRmtSeal().intValue() != 0 ||
                    usrCntngnt.getIdentification().intValue() != 0 || usrCntngnt.getSms().intValue() != 0) {
                // Reached only when no count is positive and at least one is negative. A stored
                // external signer email selects the text that names both the email and the user.
                if (usrCntngnt.getExtSignerEmail() != null) {
                    // external person removal
                    return String.format(getText("71000131"), usrCntngnt.getExtSignerEmail(), sigCount, usrCntngnt.getUsername());
                } else {
                    // user removal, include permanently free or returned assigned
                    return String.format(getText("71000130"), usrCntngnt.getUsername(), sigCount);
                }
            } else {
                // no change
                return String.format(getText("71000235"), usrCntngnt.getUsername());
            }
        }
        // check if this is an entry for a user paying the remaining due amount with Stripe
        if (BeanMapper.isTrue(usrCntngnt.getStripePayment())) {
            // Reached whenever any count is positive, including mixed entries that also hold
            // negative counts. The Stripe flag only switches which localized text is used.
            return String.format(getText("71000435"), usrCntngnt.getUsername(), sigCount);
        } else {
            return String.format(getText("71000118"), usrCntngnt.getUsername(), sigCount);
        }
    }

    /**
     * A count of zero adds nothing. Negative counts are shown by their absolute value, so -3 picks
     * the plural text with 3. A count of 1 or -1 picks the singular.
     */
    private final void appendSignatureCount(final @NotNull StringBuilder sigCount,
            final @NotNull Long sigCountSeg, final @NotNull String singular, final @NotNull String plural) {
        if (sigCountSeg.intValue() != 0) {
            int sigCountSegPos = sigCountSeg.intValue();
            if (sigCountSegPos < 0) {
                sigCountSegPos = Math.abs(sigCountSegPos);
            }
            if (sigCount.length() > 0) {
                sigCount.append(", ");
            }
            // The localized text is used as a format string, with the positive count as its
            // argument.
            sigCount.append(String.format(getText(sigCountSegPos > 1 ? plural : singular), sigCountSegPos));
        }
    }

}
