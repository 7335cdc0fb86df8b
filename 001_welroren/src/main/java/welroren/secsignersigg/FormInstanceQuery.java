package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Data access for form instances.
 */
public class FormInstanceQuery extends BaseDao<FormInstance>
{
	public FormInstanceQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FormInstance newEntity()
	{
		return new FormInstance();
	}

	/**
	 * The form instances linked to the workflow portfolio step.
	 */
	public List<FormInstance> findForPortfolio(Long pfStepId, Connection connection) throws SQLException, QueryException
	{
		FormWorkflPfStep link = new FormWorkflPfStep();
		link.setPfStepId(pfStepId);
		FormWorkflPfStep selected = new FormWorkflPfStep();
		selected.setFormInstanceId(1L);
		link.setSelectPattern(selected);
		FormInstance pattern = new FormInstance();
		pattern.addCondition("formInstanceId", BaseConfig.IN, link);
		return find(pattern, connection);
	}

	/**
	 * Inserts and returns a new instance of the form.
	 */
	public FormInstance createForForm(Long formId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		FormInstance instance = new FormInstance();
		instance.setFormId(formId);
		insert(instance, connection);
		return instance;
	}
}
