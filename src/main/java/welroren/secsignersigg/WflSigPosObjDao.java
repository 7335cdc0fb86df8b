/*
 * Reads the objects of one signature position template, using the base data access and a pattern
 * holding only that template's id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflSigPosObj;

/**
 * <p>Data access for the objects of signature position templates.
 */
public class WflSigPosObjDao extends BaseDao<WflSigPosObj>
{
	public WflSigPosObjDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflSigPosObj newEntity()
	{
		return new WflSigPosObj();
	}

	public List<WflSigPosObj> findObjects(Long wflSigPosId, Connection connection) throws SQLException
	{
		// The template id is the pattern's only set field, so the lookup depends on nothing else.
		WflSigPosObj pattern = new WflSigPosObj();
		pattern.setWflSigPosId(wflSigPosId);
		return find(pattern, connection);
	}
}
