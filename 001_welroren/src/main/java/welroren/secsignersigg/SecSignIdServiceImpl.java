package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * The cache is created lazily and lives only as long as this request-scoped bean.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SecSignIdServiceImpl implements SecSignIdService2 {
    @Inject
    private Connection connection;
    private SecSignIdCache cache;
    
    /**
     * @see SecSignIdService2#findSecSignIdByUserIdId(Long, Long)
     */
    @Override
    public SecSignID findSecSignIdByUserIdId(Long userIdIdK, Long orgId) throws SQLException {
        if (userIdIdK == null) {
            Log.info("Could not get SecSign ID. UserIdId is null.");
            return null;
        }
        
        // Negative ids are never looked up and give null without logging.
        if (userIdIdK < 0) return null;
        
        // get SecSign ID bean from cache
        if (cache == null) {
            cache = new SecSignIdCache();
        }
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
            if (cascade) {
                result = dao.findByNameCascading(secSignID, orgId, required, connection);
            } else {
                result = dao.findByName(secSignID, orgId, required, connection);
            }
        } catch (Exception e) {
            if (required) {
                Log.error("Could not get SecSign ID '" + secSignID + "' from database");
                // ConfigException code 2 maps to 404; any other ConfigException maps to 500, and
                // all other errors to 404.
                if (e instanceof ConfigException && ((ConfigException) e).getErrorCode() != 2)
                    throw new PortalException(e.getMessage(), 500, e);
                else
                    throw new PortalException(e.getMessage(), 404, e);
            } else {
                Log.info("Could not get SecSign ID '" + secSignID + "' from database: " + e.getMessage());
            }
        }
        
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
        cache = null;
    }
}
