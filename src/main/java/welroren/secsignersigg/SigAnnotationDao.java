/*
 * Ties BaseDao to SigAnnotation settings, which SigAnnotationService looks up by org and
 * annotation type through find with its own connection.
 */
package welroren.secsignersigg;

import welroren.bo.SigAnnotation;

/**
 * Data access for the signature annotation settings.
 */
public class SigAnnotationDao extends BaseDao<SigAnnotation>
{
	/**
	 * Both contexts go to BaseDao as given; SigAnnotationService passes a null DbContext here.
	 */
	public SigAnnotationDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SigAnnotation newEntity()
	{
		return new SigAnnotation();
	}
}
