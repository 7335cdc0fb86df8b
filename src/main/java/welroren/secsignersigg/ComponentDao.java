/*
 * Ties the inherited data access of BaseDao to form components, with newEntity giving a new
 * Component.
 */
package welroren.secsignersigg;

import welroren.forms.bo.Component;

/**
 * Data access for form components.
 */
public class ComponentDao extends BaseDao<Component>
{
	public ComponentDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Component newEntity()
	{
		return new Component();
	}
}
