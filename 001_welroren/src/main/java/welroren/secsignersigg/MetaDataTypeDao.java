package welroren.secsignersigg;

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
}
