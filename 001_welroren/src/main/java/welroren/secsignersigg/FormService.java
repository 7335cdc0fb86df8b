package welroren.secsignersigg;

import welroren.forms.bo.Form;

/**
 * Data access for forms.
 */
public class FormService extends BaseDao<Form>
{
	public FormService(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Form newEntity()
	{
		return new Form();
	}
}
