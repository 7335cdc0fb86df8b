package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>Data access for the metadata of portfolios.
 */
public class MetaDataBo extends BaseDao<WorkflPfMetaData>
{
	/** The names of the redirect settings start with it. */
	private static final String REDIRECT_PREFIX = "redirectToApplicationAtWorkflowEnd.";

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
		throws SQLException, ConfigException
	{
		WorkflPfMetaData key = new WorkflPfMetaData();
		key.setPortfolioId(portfolioId);
		key.setName(name);
		// Replacing means a delete by portfolio and name, then an insert, both on the caller's
		// connection; one transaction there makes them a single step.
		delete(key, connection);
		key.setMetaDataValue(value);
		key.setCreatedBy(userId);
		try
		{
			insert(key, connection);
		}
		catch (QueryException e)
		{
			// Only QueryException is rewrapped with the name and portfolio; SQLException passes as
			// it is.
			throw new ConfigException("Cannot store the metadata '" + name + "' of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The metadata of the portfolio, in the order stored; every entry of a portfolio is visible to
	 * the users who may see the portfolio (the user is not checked here).
	 */
	public List<WorkflPfMetaData> getMetaDataList(Long portfolioId, Long userId, Connection connection) throws SQLException
	{
		WorkflPfMetaData pattern = new WorkflPfMetaData();
		pattern.setPortfolioId(portfolioId);
		// Sorted by the id field, so the list comes in a fixed order.
		pattern.setOrderBy(pattern.getIdFieldName());
		return find(pattern, connection);
	}

	/**
	 * The values by name.
	 */
	public static Map<String, String> toKeyValueMap(List<WorkflPfMetaData> metaData)
	{
		Map<String, String> values = new LinkedHashMap<>();
		// A repeated name keeps its first position but takes its last value.
		metaData.forEach(m -> values.put(m.getName(), m.getMetaDataValue()));
		return values;
	}

	/**
	 * The metadata of the portfolio in the order stored; withTypes sets each value's metadata type
	 * (a type of the org).
	 */
	public List<WorkflPfMetaData> findMetaData(Long portfolioId, Long orgId, boolean withTypes, Connection connection) throws SQLException
	{
		WorkflPfMetaData pattern = new WorkflPfMetaData();
		pattern.setPortfolioId(portfolioId);
		pattern.setOrderBy("workflPfMetaDataId");
		List<WorkflPfMetaData> metaData = find(pattern, connection);
		MetaDataTypeDao types = new MetaDataTypeDao(requestContext, dbContext);
		// Without types the loop runs over an empty list, and the entries keep their metadata type
		// as loaded.
		for (WorkflPfMetaData data : withTypes ? metaData : List.<WorkflPfMetaData>of())
		{
			// One lookup per entry, with nothing cached between them.
			WflMetaDataType type = data.getMetaDataTypeId() == null ? null : types.findById(data.getMetaDataTypeId(), connection);
			// A type of another org is not attached, so that value has no type; orgId must not be
			// null once a type is found.
			data.setMetaDataType(type != null && orgId.equals(type.getOrgId()) ? type : null);
		}
		return metaData;
	}

	/**
	 * Whether the metadata is a setting of the redirect to the application at the portfolio's end
	 * ("redirectToApplicationAtWorkflowEnd.Url", ...).
	 */
	public static boolean isRedirectData(String name)
	{
		// A case-sensitive prefix test; null is no redirect data.
		return name != null && name.startsWith(REDIRECT_PREFIX);
	}

	/**
	 * Whether the portal itself keeps the metadata for the portfolio (its redirect settings).
	 */
	public static boolean isAppData(String name)
	{
		return isRedirectData(name);
	}

	/**
	 * Whether the metadata is the customer's own (any not kept by the portal).
	 */
	public static boolean isCustomerData(String name)
	{
		// A null name counts as customer data, since it is no app data.
		return !isAppData(name);
	}

	/**
	 * Stores the value under the name for the portfolio of the org, replacing an earlier one, with
	 * its metadata type, the type's setting and who gave it (a user, or an external user).
	 *
	 * @throws ConfigException if the portfolio is no portfolio of the org or the value cannot be
	 *         stored
	 */
	public void store(Long portfolioId, String name, String value, Long metaDataTypeId, Long settingId, Long authorId, Long externalAuthorId, Long orgId,
		Connection connection) throws SQLException, ConfigException
	{
		// Ownership is checked before anything is deleted, so a foreign portfolio is left
		// untouched.
		WorkflPortfolio portfolio = new PortfolioNameBo(requestContext, dbContext).findById(portfolioId, connection);
		// orgId must not be null once the portfolio exists.
		if (portfolio == null || !orgId.equals(portfolio.getOrgId()))
		{
			throw new ConfigException("Cannot store metadata of portfolio " + portfolioId + ": it is no portfolio of org " + orgId + ".");
		}
		WorkflPfMetaData key = new WorkflPfMetaData();
		key.setPortfolioId(portfolioId);
		key.setName(name);
		// Same delete-then-insert replace as putMetaData, on the caller's connection.
		delete(key, connection);
		key.setMetaDataValue(value);
		key.setMetaDataTypeId(metaDataTypeId);
		key.setSettingId(settingId);
		key.setCreatedBy(authorId);
		key.setExternalAuthorId(externalAuthorId);
		try
		{
			insert(key, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot store the metadata '" + name + "' of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}
}
