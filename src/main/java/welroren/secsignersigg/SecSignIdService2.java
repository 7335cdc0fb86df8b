package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Lookup of SecSign IDs by user id or by username, with an optional cache; creation and activation of new ones.
 */
public interface SecSignIdService2 {
    SecSignID findSecSignIdByUserIdId(Long userIdId, Long orgId) throws SQLException;
    
    SecSignID findSecSignIdByUsername(String username, Long orgId, boolean required) throws PortalException;
    
    /**
     * Gets a SecSign ID by username, from the cache if available.
     */
    SecSignID getSecSignId(String username, Long orgId, boolean required, boolean cascade) throws PortalException;
    
    /**
     * Loads a SecSign ID by username from the database.
     */
    SecSignID loadSecSignId(String username, Long orgId, boolean required, boolean cascade) throws PortalException;
    
    /**
     * Drops the cache; the next lookup builds a new, empty one.
     */
    void clearCache();

    /**
     * Creates the SecSign ID of a new user of the org: its user id, the SecSign ID, the user's
     * profile (a copy of the given one) and status (with the reason), and, where a device key hash
     * is given, the user's first mobile device.
     *
     * @param idServerUrl    the URL of the ID server the SecSign ID is served by; null for this server
     * @param validateName   whether the name must be one the org may give (see NameValidator)
     * @param deviceHash     the hash of the device's key, or null for no device
     * @param createdByApp   whether the device's key was created by the app
     * @param ssoProviderId  must be null: no SecSign ID is created for an SSO provider here
     * @throws PortalException (409) if the org has a SecSign ID of the name; (400) if the name is
     *             not allowed
     */
    void createSecSignId(String userName, String idServerUrl, Long orgId, IdProfile profile, boolean validateName, byte[] deviceHash,
            boolean createdByApp, String ssoProviderId, Long createdBy, ChangeReason reason, Connection connection) throws PortalException;

    /**
     * A new random password of the user for the login type: {@value SecSignIdServiceImpl#PASSWORD_LENGTH}
     * letters and digits, at least one of each, that do not hold the user name.
     */
    String generatePassword(String userName, int loginType, Long orgId, Connection connection);

    /**
     * Activates the SecSign ID: its user's status becomes active (status type 1), as confirmed by
     * the user id that activated it, for the activation request given.
     *
     * @param activationDate  the time of the activation; null for now
     */
    void activate(SecSignID secSignId, Long activatedBy, Long activationRequestId, Date activationDate, String description,
            Connection connection) throws PortalException;
}
