package welroren.secsignersigg;

import java.sql.SQLException;
import java.sql.Connection;
import welroren.workflow.bo.WflDocSigAnnot;

/**
 * <p>Data access for the signature positions on template documents.
 */
public class WflDocSigAnnotDao extends BaseDao<WflDocSigAnnot>
{
	public WflDocSigAnnotDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflDocSigAnnot newEntity()
	{
		return new WflDocSigAnnot();
	}

	/**
	 * Stores the signature position: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WflDocSigAnnot entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// Whether the entity is inserted or updated is decided by whether it already has an id.
		return insertOrUpdate(entity, connection);
	}
}
