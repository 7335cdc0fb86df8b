package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;
import java.util.Map;
import java.sql.SQLException;
import java.sql.Connection;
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

	/**
	 * Stores a new form of the user, named as the step's form ("formname"), else as its document
	 * ("docname").
	 */
	public Form createForm(Map<String, Object> step, SecSignID user, Connection connection) throws SQLException, ConfigException, QueryException
	{
		Form form = newEntity();
		String name = ParamUtils.getString(step, "formname", "docname");
		// Falls back to the literal "form" when the step has neither key.
		form.setName(name != null ? name : "form");
		// Without a user, the form is stored with a null creator.
		form.setCreatedBy(user == null ? null : user.getUserIdId());
		insert(form, connection);
		return form;
	}
}
