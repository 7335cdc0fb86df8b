package welroren.secsignersigg;

import welroren.forms.bo.FormSectionComp;

/**
 * Data access for the components of form sections.
 */
public class FormSectionCompQuery extends BaseDao<FormSectionComp>
{
	public FormSectionCompQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Returns a fresh instance on each call, so callers never share one entity.
	 */
	@Override
	protected FormSectionComp newEntity()
	{
		return new FormSectionComp();
	}
}
