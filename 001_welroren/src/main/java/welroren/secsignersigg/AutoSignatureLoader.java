package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.workflow.bo.AutoSigPos;

/**
 * <p>Data access for the automatic signature positions of workflow templates.
 */
public class AutoSignatureLoader extends BaseDao<AutoSigPos>
{
	public AutoSignatureLoader(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected AutoSigPos newEntity()
	{
		return new AutoSigPos();
	}

	public List<AutoSigPos> findBySignerId(Long signerId, Connection connection) throws SQLException
	{
		AutoSigPos pattern = new AutoSigPos();
		pattern.setSignerId(signerId);
		return find(pattern, connection);
	}

	public List<AutoSigPos> findByWorkflowId(Long workflowId, Connection connection) throws SQLException
	{
		AutoSigPos pattern = new AutoSigPos();
		pattern.setWorkflowId(workflowId);
		return find(pattern, connection);
	}

	/**
	 * Deletes the row with the id.
	 */
	public long delete(Long id, Connection connection) throws SQLException, ConfigException
	{
		AutoSigPos pattern = new AutoSigPos();
		pattern.setId(id);
		return delete(pattern, connection);
	}

	/**
	 * The positions as attribute maps (lower-cased attribute names, with "id").
	 */
	public static List<Map<String, Object>> entries(List<AutoSigPos> positions)
	{
		return positions.stream().map(AutoSignatureLoader::toAttributeMap).collect(Collectors.toList());
	}

	/**
	 * The id ("id") and the attributes of the entity, keyed by lower-cased name.
	 */
	static Map<String, Object> toAttributeMap(BaseConfig entity)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", entity.getId());
		try
		{
			for (String attribute : entity.defAttributes())
			{
				map.put(attribute.toLowerCase(), getFieldValue(entity, attribute));
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot read " + entity.getClass().getSimpleName(), e);
		}
		return map;
	}
}
