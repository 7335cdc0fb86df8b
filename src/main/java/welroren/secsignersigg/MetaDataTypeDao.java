package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflMetaDataType;

/**
 * <p>Data access for the types of portfolio metadata.
 */
public class MetaDataTypeDao extends BaseDao<WflMetaDataType>
{
	public MetaDataTypeDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflMetaDataType newEntity()
	{
		return new WflMetaDataType();
	}

	/**
	 * The org's type with the id, or null.
	 */
	public WflMetaDataType findById(Long id, Long orgId, Connection connection) throws SQLException
	{
		WflMetaDataType pattern = new WflMetaDataType();
		// Id and org are both in the pattern, so the id of another org's type gives null.
		pattern.setId(id);
		pattern.setOrgId(orgId);
		List<WflMetaDataType> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The org's first type with the short name, or null.
	 */
	public WflMetaDataType findByShortName(String shortName, Long orgId, Connection connection) throws SQLException
	{
		List<WflMetaDataType> found = findAllByShortName(shortName, orgId, connection);
		// The lowest id wins, since findAllByShortName sorts by wflMetaDataTypeId.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The org's types with the short name.
	 */
	public List<WflMetaDataType> findAllByShortName(String shortName, Long orgId, Connection connection) throws SQLException
	{
		WflMetaDataType pattern = new WflMetaDataType();
		pattern.setShortName(shortName);
		pattern.setOrgId(orgId);
		pattern.setOrderBy("wflMetaDataTypeId");
		return find(pattern, connection);
	}

	/**
	 * The org's types.
	 */
	public List<WflMetaDataType> findAll(Long orgId, Connection connection) throws SQLException
	{
		WflMetaDataType pattern = new WflMetaDataType();
		pattern.setOrgId(orgId);
		pattern.setOrderBy("wflMetaDataTypeId");
		return find(pattern, connection);
	}

	/**
	 * The type for the REST side: its values and the name of its data type ("datatype").
	 */
	public static Map<String, Object> toMapEntry(WflMetaDataType type)
	{
		Map<String, Object> map = AbstractRestHandler.toMap(type);
		// A null data type stays null under "datatype"; otherwise its int value gives the name.
		map.put("datatype", type.getDataType() == null ? null : UserSettingDataType.toTypeName(type.getDataType().intValue()));
		return map;
	}
}
