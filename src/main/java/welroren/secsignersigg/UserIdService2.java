package welroren.secsignersigg;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

/**
 * Lookup, org check and display text for user ids.
 */
public interface UserIdService2 {
    UserId findUserId(Long userIdId, @NotNull Long orgId) throws PortalException;
    
    /**
     * With required false, a missing or failing lookup returns null instead of throwing.
     */
    UserId loadUserId(Long userIdId, @NotNull Long orgId, boolean required) throws PortalException;
    
    /**
     * Makes sure the given userId belongs to the given org.
     *
     * @throws PortalException if the userId does not belong to the given org
     */
    void requireUserIdOrg(UserId userId, @NotNull Long orgId) throws PortalException;
    
    /**
     * Returns the owner id of the user id linked to the email address, creating one first if none
     * is linked.
     */
    OwnerTO createExternalUser(String emailAddress, Long orgId) throws PortalException;
    
    String describeUserIdId(Long userIdId) throws SQLException, PortalException, ConfigException;
    
    String describeProfile(ProfileData profAdmin);
}
