package welroren.secsignerext;

import welroren.secsignersigg.DbContext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.QueryException;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.BaseDao;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroupType;

/**
 * Data access for EMailGroupType rows.
 */
public class EMailGroupTypeDao extends BaseDao<EMailGroupType> {

    /**
     * Product types with their IDs.
     */
    public enum ProductType {
		/**
		 * The IDs are fixed numbers that identify these product types.
		 */
		SecSignID(2),
    	SignaturePortal(3);

    	/**
    	 * Product type ID.
    	 */
        public  final int id;
    	/**
    	 * Create product type.<br><br>
    	 *
    	 * @param id        Product type ID
    	 */
        private ProductType(int id) {
            this.id = id;
        }
        /**
         * @return	Product type ID
         */
		public int getId() {
			return id;
	
		}
    }

	public EMailGroupTypeDao(RequestContext appContext, DbContext sessionContext) {
		super(appContext, sessionContext);
    }

	@Override
	protected EMailGroupType createEntity() {
		return new EMailGroupType();
	}


	@NotNull
    public List<EMailGroupType> findAllTypes(Connection dbc) throws SQLException {
        return selectAll(dbc);
	}
    
    /**
     * Inserts the given EMailGroupType. A type with an ID is only inserted if no type with that ID exists yet.
     * @param emailGroupType the type to insert
     * @throws ConfigException if a type with the given ID already exists
     */
    public void insertType(@NotNull EMailGroupType emailGroupType, Connection dbc) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(emailGroupType, "Given mailGroupType must not be null.");

        // Without an ID, a new ID is assigned. With a preset ID, the insert goes ahead only after
        // a count check finds no existing type with that ID.
        if (emailGroupType.getId() == null) {
            insertNew(emailGroupType, dbc);
        } else {
            EMailGroupType typeCheck = new EMailGroupType();
            typeCheck.setId(emailGroupType.getId());

            // Checking before inserting turns a duplicate ID into a ConfigException with
            // a readable message.
            if (countMatching(typeCheck, dbc) > 0) {
                throw new ConfigException("EMailGroupType with ID " + emailGroupType.getId() + " already exists.");
            }
            insertWithId(emailGroupType, dbc);
        }
    }

}
