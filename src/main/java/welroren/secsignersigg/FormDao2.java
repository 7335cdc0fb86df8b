package welroren.secsignersigg;

import welroren.forms.bo.FormComponent;

/**
 * Data access for the components placed on forms.
 */
public class FormDao2 extends BaseDao<FormComponent>
{
	public FormDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FormComponent newEntity()
	{
		// Returns a new, empty FormComponent on every call, never a shared one.
		return new FormComponent();
	}
}
