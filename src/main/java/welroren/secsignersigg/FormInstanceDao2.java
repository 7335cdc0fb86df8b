/*
 * Data access for Field rows through the generic BaseDao, with newEntity supplying a fresh empty
 * Field.
 */
package welroren.secsignersigg;

import welroren.forms.bo.Field;

/**
 * Data access for form fields.
 */
public class FormInstanceDao2 extends BaseDao<Field>
{
	public FormInstanceDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Field newEntity()
	{
		return new Field();
	}
}
