/*
 * Reads and stores email group type records through the inherited pattern-based DAO methods:
 * listAll searches with a fresh entity as its pattern, and save inserts one entity but refuses an
 * entity whose ID is already in the table. The nested enum pairs two signer kinds with integer
 * codes.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroupType;

public class EMailGroupTypeDao extends BaseDao<EMailGroupType> {

    public EMailGroupTypeDao(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected EMailGroupType newEntity() {
        return new EMailGroupType();
    }

    /**
     * Retrieves all EMailGroupType entries from DB.
     *
     * @param connection    Open database connection.
     * @return  List of {@code EMailGroupType}s.
     */
    @NotNull
    public List<EMailGroupType> listAll(Connection connection) throws SQLException {
         return find(newEntity(), connection);
    }

    /**
     * Inserts the given {@code EMailGroupType} in the DB.
     *
     * @param emailGroupType    The {@code EMailGroupType} to be inserted.
     * @param connection        Open database connection.
     */
    public void save(@NotNull EMailGroupType emailGroupType, Connection connection) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(emailGroupType, "Given mailGroupType must not be null.");
        // Without an ID the entity is inserted directly. With an ID, the count on that ID must be
        // zero first, so saving an existing type by ID throws ConfigException and does not update
        // it.
        if (emailGroupType.getId() == null) {
            insert(emailGroupType, connection);
        } else {
            EMailGroupType filterPattern = new EMailGroupType();
            filterPattern.setId(emailGroupType.getId());
            long count = count(filterPattern, connection);
            if (count > 0) {
                throw new ConfigException("EMailGroupType with ID " + emailGroupType.getId() + " already exists.");
            }
            insert(emailGroupType, connection);
        }
    }

    /**
     * Each constant has a fixed integer code; for example, SignaturePortal gives 3 from getCode or
     * from the public code field.
     */
    public enum SignerType {
        SecSignID(2),
        SignaturePortal(3)
        ;

        SignerType(int code) {
            this.code = code;
        }

        public final int code;

        public int getCode() {
            return code;
        }
    }
}
