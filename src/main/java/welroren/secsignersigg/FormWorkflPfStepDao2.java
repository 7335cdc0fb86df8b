/*
 * Data access for FormWorkflPfStep link rows through the generic BaseDao; both newEntity and the
 * static newStep return a fresh empty link.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormWorkflPfStep;

/**
 * Data access for the forms of workflow portfolio steps.
 */
public class FormWorkflPfStepDao2 extends BaseDao<FormWorkflPfStep>
{
	public FormWorkflPfStepDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FormWorkflPfStep newEntity()
	{
		return new FormWorkflPfStep();
	}

	/**
	 * Static, so it needs no DAO instance or request context.
	 */
	public static FormWorkflPfStep newStep()
	{
		return new FormWorkflPfStep();
	}
}
