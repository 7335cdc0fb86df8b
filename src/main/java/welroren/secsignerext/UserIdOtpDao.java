/*
 * Stores and looks up one-time tokens tied to a user, a usecase and an organisation, using
 * BaseDao's find, insert and delete on a Connection the caller passes in. generateOtp reads the
 * stored tokens for usecase 1 in the organisation and draws random 21-byte values, Base64-encoded,
 * until one is not among them. It then inserts a row with that token and returns it. SQL errors
 * from lookups and query errors from the insert are rethrown as ConfigException with the original
 * cause kept.
 */
package welroren.secsignerext;

import welroren.secsignersigg.DbContext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.QueryException;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.BaseDao;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserIdOtp;
import welroren.secsignersigg.RandomBytes;
import welroren.secsignersigg.Base64Codec;
import welroren.secsignersigg.Log;

public class UserIdOtpDao extends BaseDao<UserIdOtp> {
    public UserIdOtpDao(RequestContext appContext, DbContext sessionContext) {
        super(appContext, sessionContext);
    }

    @Override
    protected UserIdOtp newEntity() {
        return new UserIdOtp();
    }

    // query by otp
    @NotNull
    public List<UserIdOtp> findByOtp(String otp, Connection connection) throws ConfigException {

        // Only the otp field is set on this probe entity, so it is the sole criterion handed to
        // find; the returned list may be empty or hold several rows.
        UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setOtp(otp);

        try {
            return find(userIdOtp, connection);
        } catch (SQLException ex) {
            // A SQLException from the lookup is wrapped so callers only have to handle
            // ConfigException.
            throw new ConfigException("Could not find the Otp" + ex.getMessage(), ex);
        }
    }

    // Query by usecase and organisation to find the OTPs
    public List<UserIdOtp> findActiveOtps(final Long usecase, final Long orgId,
                                                     Connection connection) throws ConfigException {

        // Both keys are required; a null in either throws before any query runs.
        if (usecase == null || orgId == null) {
            throw new ConfigException("Can't find an active otps for the provided values!");
        }

        UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setUsecase(usecase);
        userIdOtp.setOrgId(orgId);

        try {
            return find(userIdOtp, connection);
        } catch (SQLException ex) {
            throw new ConfigException("Could not find Otps for the usecase '" + usecase + "':" + ex.getMessage(), ex);
        }
    }

    // delete otps by userId
    public long deleteByUserId(final Long userIdId, Connection connection) throws ConfigException, SQLException {

        // A null id is rejected before delete is reached.
        if (userIdId == null) {
            throw new ConfigException("A userIdId must be provided when deleting otps");
        }

        UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setUserIdId(userIdId);
        return delete(userIdOtp, connection);

    }

    /**
     * The creation time is set to the current moment here, and the same entity passed to insert is
     * returned to the caller.
     */
    private final UserIdOtp createOtp(String otp, Long userIdId, Long usecase, Long orgId,
                                      String email, Connection connection) throws ConfigException, SQLException, QueryException {
        UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setUserIdId(userIdId);
        userIdOtp.setUsecase(usecase);
        userIdOtp.setOtp(otp);
        userIdOtp.setDateCreated(new Date());
        userIdOtp.setOrgId(orgId);
        userIdOtp.setEmail(email);

        insert(userIdOtp, connection);
        return userIdOtp;
    }

    /**
     * Null arguments fail fast with a NullPointerException carrying the given message; the
     * connection itself is not checked.
     */
    public String generateOtp(@NotNull Long userIdId, @NotNull String email, @NotNull Long orgId, Connection connection) throws ConfigException, SQLException {

        Objects.requireNonNull(userIdId, "Can't generate a otp for the create user mail because userIdId is null");
        Objects.requireNonNull(email, "Can't generate a otp for the create user mail because email is null");
        Objects.requireNonNull(orgId, "Can't generate a otp for the create user mail because orgId is null");


        // Get list of otp values
        final List<UserIdOtp> activeOtps = findActiveOtps(1L, orgId, connection);
        // Collecting the values into a set turns each uniqueness check in the loop below into a
        // single lookup.
        final Set<String> activeOtpValues = activeOtps.stream()
                .map(UserIdOtp::getOtp)
                .collect(Collectors.toSet());

        boolean foundUnusedOtp = false;
        // Generate random otps until one is not in use yet:
        String otp = "";
        // The set is read once before the loop, so a token stored by another caller after that
        // read is not seen by this check.
        while (!foundUnusedOtp) {
            byte[] randomTokenBytes = RandomBytes.generate(21);
            otp = Base64Codec.encode(randomTokenBytes);

            foundUnusedOtp = !activeOtpValues.contains(otp);
        }

        Log.info("Found an unused otp. Attempts to write otp + useridid + usecase to the database.");
        try {
            // The row is stored under usecase 1, the same value queried above, so later calls for
            // this organisation avoid this token.
            createOtp(otp, userIdId, 1L, orgId, email, connection);
        } catch (QueryException e) {
            throw new ConfigException("Failed to save the otp for the created user mail.", e);
        }
        Log.info("Otp was successfully written to the database for :" + userIdId);
        return otp;
    }
}
