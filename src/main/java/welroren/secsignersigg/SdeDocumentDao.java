package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * Data access for the stored documents.
 */
public class SdeDocumentDao extends BaseDao<SdeDocument>
{
	/**
	 * Both contexts go to the base DAO unchanged.
	 */
	public SdeDocumentDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SdeDocument newEntity()
	{
		return new SdeDocument();
	}

	/**
	 * The sum of a numeric attribute (e.g. "size") over the documents matching the pattern; 0 for none.
	 */
	public long sum(SdeDocument pattern, String attribute, Connection connection) throws SQLException
	{
		long sum = 0;
		for (SdeDocument document : find(pattern, connection))
		{
			// Each found document is cast to BaseConfig, and each non-null value to Number; any
			// other type throws ClassCastException.
			Object value = ((BaseConfig) document).attributeValue(attribute);
			// Documents without the attribute add nothing, so no matches or only nulls sum to 0.
			if (value != null)
			{
				sum += ((Number) value).longValue();
			}
		}
		return sum;
	}
}
