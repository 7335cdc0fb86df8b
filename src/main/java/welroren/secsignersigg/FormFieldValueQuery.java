package welroren.secsignersigg;

import welroren.forms.bo.FormFieldValue;

/**
 * Data access for the values of form fields.
 */
public class FormFieldValueQuery extends BaseDao<FormFieldValue>
{
	public FormFieldValueQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Returns a fresh instance on each call, so no two callers share one entity.
	 */
	@Override
	protected FormFieldValue newEntity()
	{
		return new FormFieldValue();
	}
}
