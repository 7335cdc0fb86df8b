package welroren.secsignersigg;

import welroren.forms.bo.FieldOption;

/**
 * Data access for the options of form fields.
 */
public class FieldOptionMapper extends BaseDao<FieldOption>
{
	public FieldOptionMapper(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FieldOption newEntity()
	{
		// Each call returns a new entity, so patterns share no state.
		return new FieldOption();
	}
}
