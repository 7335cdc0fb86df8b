package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Tells a user who has been added to a user contingent (the manager confirmed the assignment)
 * about it: mail 62 to the user's e-mail address, in the language of the user's SecSign ID,
 * naming the contingent's manager. A user whose assignment is not (yet) confirmed gets no mail.
 * The assignment stands whether the mail can be sent or not; a failure is only logged.
 */
public class ContingentAssignmentService {

    /** The template mail "added to a signature contingent". */
    static final int USER_ADDED_MAIL = 62;

    private final RequestContext requestContext;

    private final DbContext dbContext;

    public ContingentAssignmentService(RequestContext requestContext, DbContext dbContext) {
        this.requestContext = requestContext;
        this.dbContext = dbContext;
    }

    /**
     * @return whether the user was told (false: no confirmed assignment, no SecSign ID in the org,
     *         or the mail could not be sent)
     */
    public boolean execute(ContingentUserPair user, Connection connection) {
        try {
            // Each call builds its own DAOs from the request and database contexts and uses the
            // caller's connection.
            UsrCntngntAssign assignment = new UsrCntngntAssignDao(requestContext, dbContext).getByUserIdId(user.getUserIdId(), connection);
            // A null confirmed flag counts as not confirmed.
            if (assignment == null || !Boolean.TRUE.equals(assignment.getConfirmed())) {
                Log.debug("User id " + user.getUserIdId() + " has no confirmed contingent assignment; no mail is sent.");
                return false;
            }
            SecSignIdDao2 secSignIds = new SecSignIdDao2(requestContext, dbContext);
            SecSignID pattern = secSignIds.newEntity();
            pattern.setUserIdId(user.getUserIdId());
            pattern.setOrgId(user.getOrgId());
            List<SecSignID> found = secSignIds.find(pattern, connection);
            if (found.isEmpty()) {
                Log.warn("User id " + user.getUserIdId() + " has no SecSign ID in org " + user.getOrgId() + "; no contingent mail is sent.");
                return false;
            }
            // With several SecSign IDs in the org, the first one found is used, so the find order
            // decides which one gets the mail.
            SecSignID secSignId = found.get(0);
            UserContingent contingent = new UserContingentDao(requestContext, dbContext).findById(assignment.getUserContingentId(), connection);
            // When the contingent is gone or its admin has no SecSign ID, the mail names "Admin"
            // as manager.
            SecSignID manager = contingent == null ? null : secSignIds.findByUserIdId(contingent.getAdmin(), connection);
            return EmailSender.create(USER_ADDED_MAIL, secSignId)
                    .setRecipient(secSignId)
                    .setVariable("SECSIGNID", secSignId.getSecSignId())
                    .setVariable("USER_NAME", secSignId.getSecSignId())
                    .setVariable("MANAGER_NAME", manager != null ? manager.getSecSignId() : "Admin")
                    .send(requestContext, connection);
        }
        catch (SQLException | AuthException e) {
            // Only SQL and auth failures are caught and logged. Other runtime exceptions reach the
            // caller.
            Log.error(e, "Cannot tell user id " + user.getUserIdId() + " about the contingent assignment");
            return false;
        }
    }
}
