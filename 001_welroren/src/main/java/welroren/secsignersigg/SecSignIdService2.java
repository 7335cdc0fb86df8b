package welroren.secsignersigg;

import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Lookup of SecSign IDs by user id or by username, with an optional cache.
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
}
