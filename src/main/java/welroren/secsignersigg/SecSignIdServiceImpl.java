/*
 * Finds, creates and activates SecSign IDs. Lookups by user id or by name first check a
 * SecSignIdCache held in a field. That cache is created lazily by whichever lookup needs it first
 * and dropped by clearCache. Misses go to the SecSign ID DAO on the injected connection, and found
 * entries are put into the cache, which lives as long as this request-scoped instance. Creation
 * and activation write rows through DAOs on the connection passed to them, and wrap DAO failures
 * in PortalException with a status code such as 404 or 500.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SecSignIdServiceImpl implements SecSignIdService2 {
    @Inject
    private Connection connection;
    /**
     * Null until a lookup needs it, and null again after clearCache.
     */
    private SecSignIdCache cache;
    
    /**
     * @see SecSignIdService2#findSecSignIdByUserIdId(Long, Long)
     */
    @Override
    public SecSignID findSecSignIdByUserIdId(Long userIdIdK, Long orgId) throws SQLException {
        // A null id is logged and returns null. A negative id returns null silently, without
        // touching the cache or the database. Zero still goes to the lookup.
        if (userIdIdK == null) {
            Log.info("Could not get SecSign ID. UserIdId is null.");
            return null;
        }
        
        if (userIdIdK < 0) return null;
        
        // get SecSign ID bean from cache
        if (cache == null) {
            cache = new SecSignIdCache();
        }
        // The cache lookup uses both the user id and the org, but only a miss reaches the DAO,
        // which looks up by user id alone.
        SecSignID secSignID = cache.getByUserIdId(userIdIdK, orgId);
        
        if (secSignID != null) {
            // User in cache.
            Log.debug("Use SecSign ID from cache for userIdId " + userIdIdK);
            return secSignID;
        }
        // User not in cache, get SecSign ID bean from database.
        SecSignIdDao2 dao = DaoFactory.getDao(SecSignIdDao2.class);
        secSignID = dao.findByUserIdId(userIdIdK, connection);
        if (secSignID != null) {
            // add SecSign Id to cache
            cache.put(secSignID);
            Log.info("Use SecSign ID '" + secSignID.getSecSignId() + "' from database for userIdId " + userIdIdK);
            return secSignID;
        } else {
            Log.warn("Did not find a SecSign ID from database for userIdId " + userIdIdK);
            return null;
        }
    }
    
    /**
     * @see SecSignIdService2#findSecSignIdByUsername(String, Long, boolean)
     */
    @Override
    public SecSignID findSecSignIdByUsername(String secSignID, Long orgId, boolean required) throws PortalException {
        return getSecSignId(secSignID, orgId, required, false);
    }
    
    /**
     * @see SecSignIdService2#getSecSignId(String, Long, boolean, boolean)
     */
    @Override
    public SecSignID getSecSignId(String secSignID, Long orgId, boolean required, boolean cascade) throws PortalException {
        // An empty or null name gives a 404 when required is true, and null otherwise.
        if (StringUtils.isEmpty(secSignID)) {
            if (required) {
                throw new PortalException("Cannot get a SecSign ID with an empty or null username.", 404);
            } else {
                return null;
            }
        }
        
        if (cache == null) {
            cache = new SecSignIdCache();
        }
        SecSignID secSignID2 = cache.getByName(secSignID, orgId);
        
        if (secSignID2 == null) {
            // User not in cache, get user bean from database.
            secSignID2 = loadSecSignId(secSignID, orgId, required, cascade);
            // add user to cache
            cache.put(secSignID2);
        }
        return secSignID2;
    }
    
    /**
     * @see SecSignIdService2#loadSecSignId(String, Long, boolean, boolean)
     */
    @Override
    public SecSignID loadSecSignId(String secSignID, Long orgId, boolean required, boolean cascade) throws PortalException {
        SecSignID result = null;
        try {
            SecSignIdDao2 dao = DaoFactory.getDao(SecSignIdDao2.class);
            // cascade chooses between the DAO's cascading and plain name lookups; required is
            // passed through to both.
            if (cascade) {
                result = dao.findByNameCascading(secSignID, orgId, required, connection);
            } else {
                result = dao.findByName(secSignID, orgId, required, connection);
            }
        } catch (Exception e) {
            if (required) {
                Log.error("Could not get SecSign ID '" + secSignID + "' from database");
                // With required true, a ConfigException whose error code is not 2 becomes a 500,
                // and every other failure, code 2 included, becomes a 404. With required false the
                // failure is only logged and null is returned.
                if (e instanceof ConfigException && ((ConfigException) e).getErrorCode() != 2)
                    throw new PortalException(e.getMessage(), 500, e);
                else
                    throw new PortalException(e.getMessage(), 404, e);
            } else {
                Log.info("Could not get SecSign ID '" + secSignID + "' from database: " + e.getMessage());
            }
        }
        
        // A lookup that returned null is a 404 only when required is true; otherwise null is
        // returned and nothing is cached.
        if (result == null) {
            if (required) {
                throw new PortalException("SecSignID '" + secSignID + "' not found.", 404);
            }
        } else {
            // add SecSign ID to cache
            if (cache == null) {
                cache = new SecSignIdCache();
            }
            cache.put(result);
        }
        return result;
    }
    
    /**
     * @see SecSignIdService2#clearCache()
     */
    @Override
    public void clearCache() {
        // Drops the whole cache; the next lookup starts with an empty one.
        cache = null;
    }

    /** The number of characters of a generated password. */
    static final int PASSWORD_LENGTH = 12;

    /** The characters of generated passwords. */
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /** The user status type of an active user (see UserStatusHistoryDao2#getLastActiveUserStatus). */
    static final long STATUS_ACTIVE = 1L;

    /**
     * @see SecSignIdService2#createSecSignId
     */
    @Override
    public void createSecSignId(String userName, String idServerUrl, Long orgId, IdProfile profile, boolean validateName, byte[] deviceHash,
            boolean createdByApp, String ssoProviderId, Long createdBy, ChangeReason reason, Connection connection) throws PortalException {
        // Rejected with 400 before any lookup or write when an SSO provider is named.
        if (ssoProviderId != null) {
            throw new PortalException("Cannot create SecSign ID '" + userName + "' for the SSO provider '" + ssoProviderId + "': its users are created by their login.", 400);
        }
        // All lookups and writes below use the connection parameter, which shadows the injected
        // field of the same name.
        try {
            if (validateName) {
                new NameValidator().validateUsername(userName, orgId, connection);
            }
            SecSignIdDao2 secSignIds = DaoFactory.getDao(SecSignIdDao2.class);
            // Checked after name validation and before any insert, so a taken name leaves no rows
            // behind.
            if (secSignIds.findByName(userName, orgId, false, connection) != null) {
                throw new PortalException("Org " + orgId + " already has a SecSign ID '" + userName + "'.", 409);
            }
            // The user id row is created first because the SecSign ID, profile and status all
            // refer to its id.
            Long userIdId = DaoFactory.getDao(UserIdRepository.class).createUserId(orgId, connection).getId();
            SecSignID secSignId = new SecSignID();
            secSignId.setSecSignId(userName);
            secSignId.setUserIdId(userIdId);
            secSignId.setOrgId(orgId);
            secSignId.setIdServerUrl(idServerUrl);
            secSignIds.insert(secSignId, connection);
            // Setting the user id on the new object leaves the caller's IdProfile unchanged.
            IdProfile userProfile = BaseDao.copyProperties(profile, new IdProfile());
            userProfile.setUserIdId(userIdId);
            DaoFactory.getDao(ProfileFactory.class).insert(userProfile, connection);
            UserStatus status = new UserStatus();
            status.setUserIdId(userIdId);
            status.setStatusChangeDate(new Date());
            // A null reason gives a status with no description.
            status.setStatusDescription(reason == null ? null : reason.getDescription());
            status.setModifiedBy(createdBy);
            DaoFactory.getDao(UserStatusRepository.class).insert(status, connection);
            // Without a device hash no mobile device row is written; otherwise the device points
            // at the new SecSign ID's id.
            if (deviceHash != null) {
                MobileDevice device = new MobileDevice();
                device.setSecSignIdId(secSignId.getId());
                device.setDeviceHash(deviceHash);
                device.setCreatedByApp(createdByApp);
                DaoFactory.getDao(MobileDeviceDao.class).insert(device, connection);
            }
            Log.info("Created SecSign ID '" + userName + "' (user id " + userIdId + ") in org " + orgId + ".");
        } catch (ServiceException e) {
            // ServiceException maps to 404, and SQL, config and query failures map to 500, each
            // keeping the cause.
            throw new PortalException("Cannot create SecSign ID '" + userName + "': " + e.getMessage(), 404, e);
        } catch (SQLException | ConfigException | QueryException e) {
            throw new PortalException("Cannot create SecSign ID '" + userName + "': " + e.getMessage(), 500, e);
        }
    }

    /**
     * @see SecSignIdService2#generatePassword
     */
    @Override
    public String generatePassword(String userName, int loginType, Long orgId, Connection connection) {
        // A null user name counts as empty, which skips the name check. The name is compared
        // lowercased, as is each candidate.
        String lowerName = userName == null ? "" : userName.toLowerCase(Locale.ROOT);
        while (true) {
            StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
            // Each of the 12 characters is drawn independently and uniformly from the 57 allowed
            // characters, using the request context's secure random.
            for (int i = 0; i < PASSWORD_LENGTH; i++) {
                password.append(PASSWORD_CHARACTERS.charAt(RequestContext.secureRandom().nextInt(PASSWORD_CHARACTERS.length())));
            }
            String candidate = password.toString();
            boolean hasLetter = candidate.chars().anyMatch(Character::isLetter);
            boolean hasDigit = candidate.chars().anyMatch(Character::isDigit);
            // Candidates are redrawn until one has a letter, a digit, and no case-insensitive copy
            // of the user name. For example, for user 'ab', a draw containing 'AB' is thrown away.
            if (hasLetter && hasDigit && (lowerName.isEmpty() || !candidate.toLowerCase(Locale.ROOT).contains(lowerName))) {
                return candidate;
            }
        }
    }

    /**
     * @see SecSignIdService2#activate
     */
    @Override
    public void activate(SecSignID secSignId, Long activatedBy, Long activationRequestId, Date activationDate, String description,
            Connection connection) throws PortalException {
        UserStatus values = new UserStatus();
        values.setUserStatusTypeId(STATUS_ACTIVE);
        values.setStatusChangeDate(activationDate != null ? activationDate : new Date());
        values.setStatusDescription(description);
        values.setConfirmedBy(activatedBy);
        values.setModifiedBy(activatedBy);
        // The where object carries only the user id, so the update targets that user's status
        // rows.
        UserStatus where = new UserStatus();
        where.setUserIdId(secSignId.getUserIdId());
        try {
            UserStatusRepository statuses = DaoFactory.getDao(UserStatusRepository.class);
            // The update runs first; only when it matched no row is a status row inserted, with
            // the user id set on it.
            if (statuses.update(values, where, connection) == 0) {
                values.setUserIdId(secSignId.getUserIdId());
                statuses.insert(values, connection);
            }
            UserStatusHistory history = BaseDao.copyProperties(values, new UserStatusHistory());
            // values carries a user id only after the insert branch, so the history row gets it
            // set explicitly.
            history.setUserIdId(secSignId.getUserIdId());
            DaoFactory.getDao(UserStatusHistoryDao2.class).insert(history, connection);
        } catch (SQLException | ConfigException | QueryException e) {
            throw new PortalException("Cannot activate SecSign ID '" + secSignId.getSecSignId() + "': " + e.getMessage(), 500, e);
        }
    }
}
