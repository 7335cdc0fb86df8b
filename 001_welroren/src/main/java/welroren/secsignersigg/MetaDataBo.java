package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflPfMetaData;

/**
 * <p>Data access for the metadata of portfolios.
 */
public class MetaDataBo extends BaseDao<WorkflPfMetaData>
{
	public MetaDataBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfMetaData newEntity()
	{
		return new WorkflPfMetaData();
	}

	/**
	 * Stores the value under the name for the portfolio, replacing an earlier one.
	 */
	public void putMetaData(Long portfolioId, String name, String value, Long userId, Connection connection)
		throws SQLException, QueryException, ConfigException
	{
		WorkflPfMetaData key = new WorkflPfMetaData();
		key.setPortfolioId(portfolioId);
		key.setName(name);
		delete(key, connection);
		key.setMetaDataValue(value);
		key.setCreatedBy(userId);
		insert(key, connection);
	}

	/**
	 * The values by name.
	 */
	public static Map<String, String> toKeyValueMap(List<WorkflPfMetaData> metaData)
	{
		Map<String, String> values = new LinkedHashMap<>();
		metaData.forEach(m -> values.put(m.getName(), m.getMetaDataValue()));
		return values;
	}
}
