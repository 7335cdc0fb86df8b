/*
 * Data access for FormSection rows through the generic BaseDao, with newEntity supplying a fresh
 * empty FormSection.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormSection;

/**
 * Data access for form sections.
 */
public class FormSectionQuery extends BaseDao<FormSection>
{
	public FormSectionQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FormSection newEntity()
	{
		return new FormSection();
	}
}
