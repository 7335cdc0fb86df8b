package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * <p>Data access for the signers of workflow template steps.
 */
public class WorkflStepSignerDao extends BaseDao<WorkflStepSigner>
{
	public WorkflStepSignerDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflStepSigner newEntity()
	{
		return new WorkflStepSigner();
	}

	public List<WorkflStepSigner> getSigners(WorkflowStep step, Connection connection) throws SQLException
	{
		WorkflStepSigner pattern = new WorkflStepSigner();
		// step must not be null, since its id is read here.
		pattern.setStepId(step.getId());
		return find(pattern, connection);
	}

	/**
	 * Sets the attributes of the signer named (in any case) by the keys of the map.
	 *
	 * @return the signer
	 */
	public static WorkflStepSigner applyAttributes(Map<String, Object> values, WorkflStepSigner signer)
	{
		BaseConfig entity = signer;
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			// Keys that attributeName does not recognise give null and are skipped without error.
			String attribute = entity.attributeName(entry.getKey());
			// The id attribute is never assigned, so the map cannot point the signer at another
			// row.
			if (attribute != null && !attribute.equals(entity.getIdFieldName()))
			{
				entity.assignAttribute(attribute, entry.getValue());
			}
		}
		return signer;
	}
}
