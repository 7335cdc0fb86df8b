/*
 * Stores and changes sign-up invites and sign-up requests of an organisation through the inherited
 * find, count, insert, update and delete calls, each of which is given a partly filled
 * SignUpInvite as its filter or as its new values. A request is written at state 4 and moved to
 * state 5 by acceptSignUpRequest. createInvite writes new invites directly at state 0. States 0
 * and 5 count as active, and cancelInvite writes state 2. The batch methods startSignUpRequests
 * and getOrCreateInvites first collect the OTPs of the org's active invites, then draw each new
 * OTP through generateUniqueOtp and add it to that set, so one batch never reuses an OTP already
 * held by an active invite or by an earlier entry of the same batch.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.UserContingentSU;

public class SignUpInviteDao extends BaseDao<SignUpInvite> {
    public SignUpInviteDao(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    /**
     * Supplies the base class with a fresh, empty entity of this type.
     */
    @Override
    protected SignUpInvite newEntity() {
        return new SignUpInvite();
    }

    /**
     * Find a signup invite by orgId and otp.
     */
    public SignUpInvite findByOtp(@NotNull String otp, @NotNull Long orgId, Connection connection) throws ConfigException, SQLException {
        // A blank OTP or a null org id fails with ConfigException before any query runs.
        if (StringUtils.isBlank(otp) || orgId == null) {
            throw new ConfigException("Can't find active invites for the provided values!");
        }
        SignUpInvite si = new SignUpInvite();
        si.setOtp(otp);
        si.setOrgId(orgId);
        // The filter carries only otp and orgId and no state, so invites in any state, cancelled
        // ones included, can match.
        List<SignUpInvite> signups = find(si, connection);

        // No match gives null rather than an exception, so callers must check the result.
        if (signups.isEmpty()) {
            return null;
        }

        // Two or more rows for one OTP within an org raise ConfigException instead of one of them
        // being picked.
        if (signups.size() > 1) {
            throw new ConfigException("Found " + signups.size() + " signup invite entries for otp '" + otp + "' and orgid '" + orgId + "' in database. Must be exactly 1.");
        }

        return signups.get(0);
    }

    /**
     * Find all signup invites by orgId with state 0 or 5
     */
    @NotNull
    public List<SignUpInvite> findActiveByOrgId(@NotNull Long orgId, Connection connection) throws ConfigException {
        // Rows at state 0 come first, then rows at state 5. A null orgId surfaces as
        // ConfigException from findByStateAndOrgId, and SQL errors arrive already wrapped in
        // ConfigException.
        List<SignUpInvite> ret = new LinkedList<>();

        ret.addAll(findByStateAndOrgId(0L, orgId, connection));
        ret.addAll(findByStateAndOrgId(5L, orgId, connection));
        return ret;
    }

    /**
     * Count all signup invites by orgId with state 0 or 5
     */
    public long countActiveByOrgId(@NotNull Long orgId, Connection connection) throws SQLException {
        // Unlike the find variants, a null orgId here fails with NullPointerException, and
        // SQLException passes through unwrapped.
        Objects.requireNonNull(orgId, "Can't get count of active invites for null orgId");

        SignUpInvite s = new SignUpInvite();
        s.setOrgId(orgId);
        s.setState(0L);
        long count = count(s, connection);

        // The same example entity is reused and only its state changes, so the sum matches the
        // size of findActiveByOrgId's list; for example, 3 invites at state 0 and 2 at state 5
        // give 5.
        s.setState(5L);
        count += count(s, connection);

        return count;
    }

    /**
     * Find all signup requests by orgId with state 4 (requested)
     */
    @NotNull
    public List<SignUpInvite> findRequestedByOrgId(@NotNull Long orgId, Connection connection) throws ConfigException {
        // State 4 is what createSignUpRequest writes; startSignUpRequests uses this list to decide
        // which request ids can be started.
        return findByStateAndOrgId(4L, orgId, connection);
    }

    /**
     * Find by state and orgId
     */
    @NotNull
    public List<SignUpInvite> findByStateAndOrgId(@NotNull Long state, @NotNull Long orgId, Connection connection) throws ConfigException {
        // Both checks run before the filter is built, so a null argument never reaches find; an
        // SQLException from find becomes ConfigException carrying the org id.
        if (orgId == null) {
            throw new ConfigException("No OrgId provided!");
        }

        if (state == null) {
            throw new ConfigException("No SignUpState provided!");
        }

        SignUpInvite si = new SignUpInvite();
        si.setOrgId(orgId);
        si.setState(state);

        try {
            return find(si, connection);
        } catch (SQLException ex) {
            throw new ConfigException("Could not find the active SignUp invites for the Org: " + orgId, ex);
        }
    }

    /**
     * Cancel a signup invite by changing its state to 2
     */
    public void cancelInvite(Long userId, Long signUpInviteId, Long orgId, Connection connection) throws ConfigException {
        // changeInviteState checks that the stored invite belongs to orgId before writing state 2
        // together with the user and the time of the change.
        changeInviteState(2L, userId, signUpInviteId, orgId, connection);
    }

    /**
     * Check if invite was active
     */
    public static boolean isActive(SignUpInvite i) {
        // The two states checked here are the same two that findActiveByOrgId and
        // countActiveByOrgId query; the invite and its state must be non-null, otherwise this
        // throws NullPointerException.
        return i.getState().equals(5L) || i.getState().equals(0L);
    }

    /**
     * Change a signup state
     */
    private final void changeInviteState(Long state, Long userId, Long signUpInviteId, Long orgId, Connection connection)
            throws ConfigException {
        // Both ids are needed because the row is loaded by id and then compared against the org.
        if (orgId == null || signUpInviteId == null) {
            throw new ConfigException("No OrgId and signUpInviteID provided!");
        }
        Log.info("SignUp: Attempting to change the state of the SignUpInvite to '" + state + "' for the id:" + signUpInviteId);
        SignUpInvite inviteToUpdate;

        try {
            // The stored row is loaded first so that its orgId can be compared; SQL errors from
            // the load become ConfigException.
            inviteToUpdate = findById(signUpInviteId, connection);
        } catch (SQLException ex) {
            throw new ConfigException("Could not find the SignUp invites for the Org: " + orgId, ex);
        }

        // An invite whose stored orgId differs from the caller's org is rejected here, before any
        // write happens.
        if (!orgId.equals(inviteToUpdate.getOrgId())) {
            throw new ConfigException("The signUpInvite does not belong to the provided org. The state will not be changed!");
        }

        // Only state, modifiedDate and modifiedBy are set on the change entity; the loaded row
        // itself is passed to update as the filter.
        SignUpInvite changedValue = new SignUpInvite();
        changedValue.setState(state);
        changedValue.setModifiedDate(new Date());
        changedValue.setModifiedBy(userId);

        long updated;
        try {
            updated = update(changedValue, inviteToUpdate, connection);
        } catch (SQLException | QueryException e) {
            throw new ConfigException("Couldn't update the state to '" + state + "' for the SignUpInvite: " + signUpInviteId, e);
        }

        // If zero rows were updated, the method ends without a log line or an error.
        if (updated > 0) {
            Log.info("SignUp: Successfully changed the state of the SignUpInvite to '" + state + "' for the id:" + signUpInviteId);
        }
    }

    /**
     * Create a new signup invite
     */
    public SignUpInvite createInvite(@NotNull String otp, @NotNull String email, @NotNull Long signUpConfigId,
                                     Long createdBy, @NotNull Long orgId, Connection connection) throws ConfigException, SQLException {
        // orgId and signUpConfigId fail fast with NullPointerException; otp and email are checked
        // together just below.
        Objects.requireNonNull(orgId, "Can't save new signup invite because orgid is null");
        Objects.requireNonNull(signUpConfigId, "Can't save new signup invite because configId is null");

        if (StringUtils.allBlank(new String[] {otp, email})) {
            throw new ConfigException("No otp and email provided!");
        }
        SignUpInvite si = new SignUpInvite();
        si.setOrgId(orgId);
        si.setOtp(otp);
        si.setEmail(email);
        si.setSignUpConfigId(signUpConfigId);
        // New invites start at state 0, so they count as active and are included in
        // findActiveByOrgId and in later OTP caches.
        si.setState(0L);
        // dateCreated and modifiedDate come from two separate Date objects and can differ by a
        // millisecond.
        si.setDateCreated(new Date());
        si.setModifiedDate(new Date());
        si.setCreatedBy(createdBy);
        try {
            // The inserted entity itself is returned, and getOrCreateInvites reads its id to
            // attach contingents. A QueryException becomes ConfigException, while an SQLException
            // passes through.
            insert(si, connection);
            return si;
        } catch (QueryException e) {
            throw new ConfigException("Could not insert the invitation.", e);
        }
    }

    /**
     * Update a signup invite.
     */
    public void refreshInvite(@NotNull Long signUpInviteToUpdate, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(signUpInviteToUpdate, "Can't refresh the signup invite because signUpInviteToUpdate is null");

        // The filter holds only the id, so the match is on id alone; the change touches
        // modifiedDate and nothing else.
        SignUpInvite inviteToUpdate = new SignUpInvite();
        inviteToUpdate.setId(signUpInviteToUpdate);

        SignUpInvite changedInviteValues = new SignUpInvite();
        changedInviteValues.setModifiedDate(new Date());
        try {
            update(changedInviteValues, inviteToUpdate, connection);
        } catch (QueryException e) {
            throw new ConfigException("Failed to refresh the signup invite: " + signUpInviteToUpdate, e);
        }
    }

    /**
     * Update a signup invite with a new signup config id.
     */
    public void updateSignUpConfig(@NotNull Long signUpInviteToUpdate, @NotNull Long configId, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(configId, "Can't update the signup invite because configId is null");
        Objects.requireNonNull(signUpInviteToUpdate, "Can't update the signup invite because signUpInviteToUpdate is null");

        // Matches on id alone and writes the new config id together with a fresh modifiedDate;
        // getOrCreateInvites calls this for every invite it reuses.
        SignUpInvite inviteToUpdate = new SignUpInvite();
        inviteToUpdate.setId(signUpInviteToUpdate);

        SignUpInvite changedInviteValues = new SignUpInvite();
        changedInviteValues.setSignUpConfigId(configId);
        changedInviteValues.setModifiedDate(new Date());
        try {
            update(changedInviteValues, inviteToUpdate, connection);
        } catch (QueryException e) {
            throw new ConfigException("Failed to update the signUpConfig for the signup invite: " + signUpInviteToUpdate, e);
        }
    }

    /**
     * Update a signup request to become an invite (started state).
     */
    public SignUpInvite acceptSignUpRequest(@NotNull Long requestId, @NotNull String otp, @NotNull Long signUpConfigId, @NotNull Long orgId,
                                            Long createdBy, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(orgId, "Can't update signup request to signup invite because orgid is null");
        Objects.requireNonNull(requestId, "Can't update signup request to signup invite because requestId is null");
        Objects.requireNonNull(signUpConfigId, "Can't update signup request to signup invite because configId is null");

        // Only a blank otp is rejected here, because the null checks above already covered
        // requestId, orgId and signUpConfigId.
        if (StringUtils.isBlank(otp)) {
            throw new ConfigException("No otp, requestId and orgId provided!");
        }
        // The filter pairs the request id with the org, so a request of another org matches no
        // row; state is not part of the filter.
        SignUpInvite filter = new SignUpInvite();
        filter.setId(requestId);
        filter.setOrgId(orgId);

        // Writes the new OTP, moves the row to state 5 and stores createdBy as acceptedBy.
        SignUpInvite si = new SignUpInvite();
        si.setOtp(otp);
        si.setAcceptedBy(createdBy);
        si.setSignUpConfigId(signUpConfigId);
        si.setState(5L);
        try {
            update(si, filter, connection);
        } catch (QueryException e) {
            throw new ConfigException("Could not update the invitation.", e);
        }
        // Reloads the row by id so the caller gets every stored field, such as the email that
        // startSignUpRequests logs, rather than the partial change entity.
        return findById(requestId, connection);
    }

    /**
     * Create a signup request (requested state).
     */
    public SignUpInvite createSignUpRequest(@NotNull String email, @NotNull Long signUpConfigId, @NotNull Long orgId, Connection connection)
            throws SQLException, ConfigException {
        Objects.requireNonNull(orgId, "Can't save signup request because orgid is null");
        Objects.requireNonNull(signUpConfigId, "Can't save signup request because configId is null");

        // Only a blank email is rejected here, because orgId and signUpConfigId were null-checked
        // above.
        if (StringUtils.isBlank(email)) {
            throw new ConfigException("No email and orgId provided!");
        }
        // Looks for pending rows at state 4 with the same email in the org, so a repeated request
        // updates the existing row instead of adding another.
        SignUpInvite sis = new SignUpInvite();
        sis.setEmail(email);
        sis.setState(4L);
        sis.setOrgId(orgId);
        List<SignUpInvite> signUpRequests = find(sis, connection);
        if (!signUpRequests.isEmpty()) {

            SignUpInvite si = new SignUpInvite();
            si.setSignUpConfigId(signUpConfigId);
            try {
                // The search entity doubles as the update filter, so every pending row for this
                // email and org gets the new config id, not just the one returned.
                update(si, sis, connection);
            } catch (QueryException e) {
                throw new ConfigException("Could not update pending invitation.", e);
            }
            Log.info("SignUp: " + email + "already has a pending signUpRequest.");
            // The returned row was read before the update and still holds its previous
            // signUpConfigId.
            return signUpRequests.get(0);
        }

        SignUpInvite si = new SignUpInvite();
        si.setOrgId(orgId);
        si.setSignUpConfigId(signUpConfigId);
        // Because the OTP is drawn against a new empty set, the first generated value is always
        // taken.
        si.setOtp(generateUniqueOtp(new HashSet<>(), 42));
        si.setEmail(email);
        // New requests start at state 4, the state that findRequestedByOrgId reads.
        si.setState(4L);
        try {
            insert(si, connection);
            return si;
        } catch (QueryException e) {
            throw new ConfigException("Could not insert the invitation and update invitation state.", e);
        }
    }

    /**
     * Update a collection of signup requests to signup invites (started state).
     */
    public List<SignUpInvite> startSignUpRequests(@NotNull List<Long> requestIds, int otpLength, @NotNull Long configId, Long createdBy,
                                                  @NotNull Long orgId, Connection connection) throws ConfigException, SQLException {
        Set<String> knownOtps = new HashSet<>();
        // create a list of known otps to make sure that all requests get an unique one
        List<SignUpInvite> knownInvites = findActiveByOrgId(orgId, connection);

        // An org with no active invites leaves the set empty, so at first any drawn OTP is
        // accepted.
        if (!knownInvites.isEmpty()) {
            Log.info("SignUp: Building the cache to create new SignUp invite(s)");
            for (SignUpInvite si : knownInvites) {
                knownOtps.add(si.getOtp());
            }
        }

        List<SignUpInvite> signUpRequests = findRequestedByOrgId(orgId, connection);
        // With no pending requests the result is empty, whatever requestIds holds; otherwise the
        // result has one entry per requested id.
        if (signUpRequests.isEmpty()) {
            Log.info("There are currently no pending requested SignUp invites.");
            return new ArrayList<>();
        }

        // Map RequestId to signUpRequest
        Map<Long, SignUpInvite> reqIdMap = new HashMap<>();
        for (SignUpInvite i : signUpRequests) {
            // Indexes the pending requests by id; any id that is not a pending request of this org
            // stays absent from the map.
            reqIdMap.put(i.getId(), i);
        }
        List<SignUpInvite> s = new ArrayList<>();
        Log.info("SignUp: There were '" + requestIds.size() + "' SignUp requests provided to be started.");

        // Ids are processed in the given order, and the result follows that order, holding null
        // for each id that was not found among the pending requests.
        for (Long requestId : requestIds) {
            Log.info("SignUp: Starting the SignUp request: " + requestId);
            SignUpInvite si = reqIdMap.get(requestId);
            if (si != null) {
                // The map is never updated, so an id listed twice is accepted twice, the second
                // time with another OTP.
                String otp = generateUniqueOtp(knownOtps, otpLength);
                si = acceptSignUpRequest(requestId, otp, configId, orgId, createdBy, connection);
                Log.info("SignUp: Started the SignUp request for: " + si.getEmail());
                // The OTP joins the set only after acceptSignUpRequest returns, so later requests
                // in the batch draw a different one. An exception stops the loop, and requests
                // started before it stay started.
                knownOtps.add(otp);
            } else {
                Log.info("SignUp: The request (" + requestId +") doesn't exist or is not pending anymore.");
            }

            s.add(si);
        }
        return s;
    }
    /**
     * @param emails unique set of emails
     */
    public List<SignUpInvite> getOrCreateInvites(@NotNull Collection<String> emails, int otpLength, Long createdBy, @NotNull Long configId, @NotNull Long orgId,
                                                 List<UserContingentSU> contingentList, Connection connection) throws SQLException, ConfigException {
        // A null config id or org id fails here with NullPointerException, before any query runs.
        Objects.requireNonNull(configId, "Cannot get signup OTPs for emails. SignUpConfigId is null.");
        Objects.requireNonNull(orgId, "Cannot get signup OTPs for emails. OrgId is null.");

        // create a map of known emails and signups to make sure that all emails get an unique otp
        Map<String, SignUpInvite> knownInvitesMap = new HashMap<>();
        Set<String> knownOtps = new HashSet<>();
        List<SignUpInvite> knownInvites = findActiveByOrgId(orgId, connection);
        if (!knownInvites.isEmpty()) {
            Log.info("SignUp: Building the cache to create new SignUp invite(s)");
            for (SignUpInvite si : knownInvites) {
                knownOtps.add(si.getOtp());
                // State 0 rows are put into the map before state 5 rows, so when one email has
                // both, the state 5 invite is the one kept.
                knownInvitesMap.put(si.getEmail(), si);
            }
        }

        List<SignUpInvite> s = new ArrayList<>();
        Log.info("SignUp: There were '" + emails.size() + "' unique emails provided to be invited.");

        for (String email : emails) {
            Log.info("SignUp: Getting/Creating a SignUp invite for: " + email);
            // A known email reuses its invite, while an unknown one gets a new state 0 invite with
            // a fresh OTP.
            SignUpInvite si = knownInvitesMap.get(email);

            if (si == null) {
                //New Invite will not be created in StartSignUp
                String otp = generateUniqueOtp(knownOtps, otpLength);
                si = createInvite(otp, email, configId, createdBy, orgId, connection);
                // Contingents are attached only to invites created in this call, and a null
                // contingentList skips them; this method leaves the contingents of reused invites
                // unchanged.
                if (contingentList != null) {
                    try {
                        UserContingentSUDao contingentDao = DaoFactory.getDao(UserContingentSUDao.class);
                        contingentDao.createContingents(si.getId(), contingentList, connection);
                    } catch (QueryException e) {
                        throw new ConfigException("Can't create User Contingent for sign up", e);
                    }
                }
                Log.info("SignUp: Created a SignUp invite for: " + email);
                knownOtps.add(otp);
                // Putting the new invite into both caches means a repeated email later in the
                // collection reuses it instead of creating a second invite.
                knownInvitesMap.put(email, si);
            } else {
                Log.info("SignUp: " + email + "already had a valid invite and it will be reused.");
                // Reused invites are switched to the requested config id, while their OTP and
                // state stay as they were.
                updateSignUpConfig(si.getId(), configId, connection);
            }
            // The result holds one entry per element of emails, in its iteration order.
            s.add(si);
        }
        return s;
    }


    /**
     * Delete a signup invite.
     */
    public void deleteInvite(@NotNull Long signUpInviteId, @NotNull Long orgId, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(orgId, "Can't delete the SignUp invite because orgid is null");
        Objects.requireNonNull(signUpInviteId, "Can't delete the SignUp invite because signUpInviteId is null");

        // The filter pairs the id with the org, so an id from another org deletes nothing; the log
        // line below is written whatever the deleted count.
        SignUpInvite si = new SignUpInvite();
        si.setId(signUpInviteId);
        si.setOrgId(orgId);

        delete(si, connection);
        Log.info("Deleted the SignUp invite with the id ID:" + signUpInviteId);
    }

    /**
     * Delete all signup invites with a particular SignUpConfig ID.
     */
    public void deleteInvitesByConfig(@NotNull Long signUpConfigId, @NotNull Long orgId, Connection connection) throws SQLException, ConfigException {
        Objects.requireNonNull(orgId, "Can't delete all the SignUp invites for a Config preset because orgid is null");
        Objects.requireNonNull(signUpConfigId, "Can't delete all the SignUp invites for a Config preset because configId is null");

        // Removes every invite of this config in the org, whatever its state, and logs the number
        // removed.
        SignUpInvite si = new SignUpInvite();
        si.setSignUpConfigId(signUpConfigId);
        si.setOrgId(orgId);
        long deleted = delete(si, connection);
        Log.info("Deleted " + deleted + " SignUp invites for the SignUp config with the ID:" + signUpConfigId);
    }

    /**
     * Draws otpLength random bytes, Base64-encodes them and retries while the result is in
     * knownOtps. The set is only read, so callers add the returned value themselves to keep later
     * draws distinct.
     */
    private static String generateUniqueOtp(Set<String> knownOtps, int otpLength) {
        String otp;
        // Generate as many OTP as needed but ensure that every single one is unique
        do {
            otp = Base64Codec.encode(RandomBytes.generate(otpLength));
        } while (knownOtps.contains(otp));
        return otp;
    }

    /**
     * Deletes all SignUp Invites by a given orgId.
     *
     * @return Amount of deleted SignUp Invites.
     */
    public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, ConfigException {
        Objects.requireNonNull(orgId, "Can't delete all the SignUp invites for an orgid because orgid is null");

        SignUpInvite si = new SignUpInvite();
        // The filter is orgId alone, so invites in every state are covered.
        si.setOrgId(orgId);

        UserContingentSUDao userContingentDao = DaoFactory.getDao(UserContingentSUDao.class);
        // Invites are listed before any delete so that their ids can drive the contingent deletes;
        // once the invite rows are gone, these ids could no longer be found this way.
        List<SignUpInvite> findResult = find(si, connection);
        long deletedContingents = 0;
        for (SignUpInvite invite : findResult) {
            deletedContingents += userContingentDao.deleteByInviteId(invite.getId(), connection);
        }
        Log.debug("Deleted " + deletedContingents + " UserContingentSU objects from DB");

        // Returns only the number of invite rows removed; the contingent count goes to the debug
        // log.
        return delete(si, connection);
    }

}
