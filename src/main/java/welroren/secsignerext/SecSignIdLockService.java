package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecSignIdDao2;

/**
 * The lock states of SecSign IDs as stored: 0 not locked, 2 locked, 3 irrecoverably locked.
 */
public class SecSignIdLockService {
    private final RequestContext context;

    public SecSignIdLockService(RequestContext context) {
        this.context = context;
    }

    /**
     * The stored lock state of the SecSign ID (read anew, not from the given object); 0 if none is
     * stored.
     *
     * @throws SQLException if the SecSign ID cannot be read
     */
    public int getLockState(SecSignID secSignId, Connection connection) throws SQLException {
        // Only the id of the given object is used. Its own lock state is ignored in favour of the
        // stored one.
        SecSignID stored = new SecSignIdDao2(context, null).findById(secSignId.getId(), connection);
        // A missing SecSign ID or a null stored state reads as 0, meaning not locked.
        return stored == null || stored.getLockState() == null ? 0 : stored.getLockState();
    }
}
