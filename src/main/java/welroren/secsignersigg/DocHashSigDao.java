package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.portal.bo.DocHashSig;

/**
 * Data access for the signatures over document hashes.
 */
public class DocHashSigDao extends BaseDao<DocHashSig>
{
	public DocHashSigDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected DocHashSig newEntity()
	{
		return new DocHashSig();
	}

	/**
	 * The hash signature of the document, or null.
	 */
	public DocHashSig findByDocumentId(long documentId, Connection connection) throws SQLException
	{
		DocHashSig pattern = new DocHashSig();
		pattern.setDocumentId(documentId);
		List<DocHashSig> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}
}
