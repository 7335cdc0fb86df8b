/*
 * REST handler for the membership of a user contingent: it lists assignments, confirms invited
 * users and removes users. Every method first demands a session with a logged-in SecSign ID and
 * user id, and then works on contingents found through the contingent and assignment DAOs. A GET
 * from a caller with the getUserContingentUsers permission may name a contingent by numeric id or
 * by SecSign ID, and the result must belong to the caller's organization; any other GET shows the
 * contingent the caller manages. POST and DELETE only act on the contingent managed by the caller,
 * one listed user at a time. renderPage renders whatever load stored in responseData.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Rest service to manage the users of a user contingent.
 */
public class UserContingentUsersHandler extends AbstractRestHandler {

    @Override
    protected void load(RequestContext ctx, Connection con) throws SQLException, ConfigException, PortalException {

        // These checks fail with a NullPointerException before any DAO is created.
        Objects.requireNonNull(this.session, "Session is null.");
        Objects.requireNonNull(this.session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(this.session.getUserIdId(), "UserId in session is null.");
        Objects.requireNonNull(this.session.getUserIdId(), "UserIdId in session is null.");

        SecSignID loggedInSecSignId = this.session.getLoggedInSecSignId();

        UserContingentDao ucDao = new UserContingentDao(ctx, getSessionContext());
        UsrCntngntAssignDao ucaDao = new UsrCntngntAssignDao(ctx, getSessionContext());

        // True once at least one path parameter is present.
        boolean isParam0str1True = hasParams() && paramCount() >= 1;
        boolean allowedMgrOthers = session.hasPermission("welroren.secsignid.rest.v2.UserContingentUsers.getUserContingentUsers", ctx, con);
        // Without the permission the path parameter is ignored and the caller's own contingent is
        // shown.
        if(allowedMgrOthers && isParam0str1True) {

            Long cntngntId;
            try {
                // A numeric parameter such as "42" is taken directly as the contingent id.
                cntngntId = Long.valueOf(getParam(0));
            }
            catch (NumberFormatException e) {
                // if it is not the id
                // then it is maybe the username
                Log.info("UrlParam '" + getParam(0) + "' is not a UserContingent Id but maybe a username");

                // A non-numeric parameter is resolved as a SecSign ID; when that user manages no
                // contingent, the contingent of the caller's own assignment is used instead.
                UserContingent uc = ucDao.findBySecSignId(findSecSignId(getParam(0), true, ctx, con), con);
                if(uc == null) {
                    UsrCntngntAssign assi = ucaDao.getByUserIdId(loggedInSecSignId.getUserIdId(), con);
                    if(assi == null) {
                        // Error code 2000010 is raised when neither lookup yields a contingent.
                        throw new PortalException("No user contingent found to show users for",
                                2000010, e);
                    }
                    cntngntId = assi.getUserContingentId();
                }
                else {
                    cntngntId = uc.getUserContingentId();
                }
            }

            UserContingent requestedUc = ucDao.findById(cntngntId, con);
            // The organization check covers all three ways of choosing the id; a mismatch is a
            // 403.
            if(!requestedUc.getOrgId().equals(this.session.getLoggedInSecSignId().getOrgId())) {
                throw new PortalException("OrgId doesn't match", 403);
            }
            this.responseData = ucaDao.getConfirmationsByContingentId(cntngntId, con);
        }
        else {
            // The fallback needs the caller to manage a contingent, otherwise the same 2000010
            // error follows.
            UserContingent uc = ucDao.findBySecSignId(this.session.getLoggedInSecSignId(), con);
            if(uc != null) {
                this.responseData = ucaDao.getConfirmationsByContingentId(uc.getUserContingentId(), con);
            }
            else {
                throw new PortalException("No user contingent found to show users for", 2000010);
            }
        }
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection con) throws SQLException, ConfigException, PortalException {

        Objects.requireNonNull(this.session, "Session is null.");
        Objects.requireNonNull(this.session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(this.session.getUserIdId(), "UserId in session is null.");
        Objects.requireNonNull(this.session.getUserIdId(), "UserIdId in session is null.");

        SecSignID loggedInSecSignId = this.session.getLoggedInSecSignId();

        UserContingentDao ucDao = new UserContingentDao(ctx, getSessionContext());
        UsrCntngntAssignDao ucaDao = new UsrCntngntAssignDao(ctx, getSessionContext());

        // only the manager of a user contingent may confirm assignments
        UserContingent invitersUserContingent = ucDao.findBySecSignId(loggedInSecSignId, con);
        // Callers who manage no contingent are rejected before any parameter is read.
        if(invitersUserContingent == null) {
            throw new ConfigException("only the manager of an user contingent can confirm a user invite");
        }

        // Only a first parameter "confirm" in any case plus a second comma separated list acts;
        // any other shape returns without changes.
        if(paramCount() >= 2 && "Confirm".equalsIgnoreCase(getParam(0))) {

            String[] secSignEmailsArray = getParam(1).split(",");

            // The update template sets only confirmed, and the search condition is limited to the
            // caller's contingent, its user id replaced on every pass.
            UsrCntngntAssign cntngAssToUpdate = new UsrCntngntAssign();
            cntngAssToUpdate.setConfirmed(Boolean.TRUE);

            UsrCntngntAssign searchCntngAss = new UsrCntngntAssign();
            searchCntngAss.setUserContingentId(invitersUserContingent.getUserContingentId());

            for(String email : secSignEmailsArray) {

                SecSignID assSecSignId = findSecSignId(email, true, ctx, con);

                searchCntngAss.setUserIdID(assSecSignId.getUserIdId());

                try {
                    ucaDao.update(cntngAssToUpdate, searchCntngAss, con);
                }
                catch (QueryException e) {
                    // A failed update stops the loop, leaving the users confirmed before it
                    // unchanged.
                    throw new ConfigException("Can't update contingent assignment for secsignid " + assSecSignId.getSecSignId() + " and usercontingentId "
                            + invitersUserContingent.getUserContingentId() + ": " + e.getMessage(), e);
                }

                // The assignment service runs for each user right after that user's update.
                notifyUserAdded(assSecSignId.getUserIdId(), assSecSignId.getOrgId(), ctx, con);
            }
        }
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection con) throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(this.session, "Session is null.");
        Objects.requireNonNull(this.session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(this.session.getUserIdId(), "UserId in session is null.");
        Objects.requireNonNull(this.session.getUserIdId(), "UserIdId in session is null.");

        SecSignID loggedInSecSignId = this.session.getLoggedInSecSignId();

        // Without a path parameter nothing is deleted.
        boolean isParam0str1True = hasParams() && paramCount() >= 1;
        if(isParam0str1True) {
            UserContingentDao ucDao = new UserContingentDao(ctx, getSessionContext());

            UserContingent invitersUserContingent = ucDao.findBySecSignId(this.session.getLoggedInSecSignId(), con);
            if(invitersUserContingent == null) {
                String msg = "User '" + this.session.getLoggedInUserName() + "' got no user contingent to manage";
                msg += " and is not allowed to delete someone from a contingent";
                throw new PortalException(msg, 403);
            }

            String[] secsignids = getParam(0).split(",");

            UsrCntngntAssignDao ucaDao = new UsrCntngntAssignDao(ctx, getSessionContext());

            UsrCntngntAssign cntngAssToRemove = new UsrCntngntAssign();
            cntngAssToRemove.setUserContingentId(invitersUserContingent.getUserContingentId());

            for(String secsignid : secsignids) {
                SecSignID assSecSignId = findSecSignId(secsignid, true, ctx, con);

                // Checked per entry, so a list that names the caller stops there after the earlier
                // entries were already removed.
                if(assSecSignId.getUserIdId().equals(this.session.getLoggedInSecSignId().getUserIdId())) {
                    throw new PortalException("You can't remove yourself from the contingent because you are the admin.");
                }
                cntngAssToRemove.setUserIdID(assSecSignId.getUserIdId());
                long cntDelete = ucaDao.delete(cntngAssToRemove, con);
                // Each user must have exactly one assignment in the caller's contingent.
                if(cntDelete != 1) {
                    throw new PortalException("Contingent delete count is " + cntDelete + " but should only be 1");
                }
            }
        }
    }

    @Override
    public StringBuilder renderPage() {
        return renderTemplate(responseData, "user_contingent_manage_user", true);
    }

    /**
     * Hands the user and organization pair to ContingentAssignmentService on the same connection.
     */
    private final void notifyUserAdded( //
            Long userIdId, //
            Long orgId, //
            RequestContext ctx, //
            Connection con //
    ) {
        ContingentAssignmentService cas = new ContingentAssignmentService(ctx, getSessionContext());
        cas.execute(new ContingentUserPair(userIdId, orgId), con);
    }

    @Override
    protected Set<Integer> getAllowedActions() {
        return defaultAllowedCodes;
    }
}
