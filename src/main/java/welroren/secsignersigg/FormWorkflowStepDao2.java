package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormWorkflowStep;

/**
 * Data access for the forms of workflow template steps.
 */
public class FormWorkflowStepDao2 extends BaseDao<FormWorkflowStep>
{
	public FormWorkflowStepDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FormWorkflowStep newEntity()
	{
		return new FormWorkflowStep();
	}

	/**
	 * The form of the workflow template step, or null.
	 */
	public Form getForm(Long stepId, Connection connection) throws SQLException
	{
		FormWorkflowStep pattern = new FormWorkflowStep();
		pattern.setStepId(stepId);
		// If a step is linked to several forms, only the first link found is used. With no link,
		// the result is null.
		List<FormWorkflowStep> found = find(pattern, connection);
		return found.isEmpty() ? null : DaoFactory.getDao(FormService.class).findById(found.get(0).getFormId(), connection);
	}
}
