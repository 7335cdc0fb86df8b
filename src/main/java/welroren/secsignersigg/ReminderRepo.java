package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * <p>Data access for the reminders sent to the signers of portfolio steps.
 */
public class ReminderRepo extends BaseDao<WrkflPfSgnrRmdr>
{
	public ReminderRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WrkflPfSgnrRmdr newEntity()
	{
		return new WrkflPfSgnrRmdr();
	}

	/**
	 * The reminder record of the step, or null.
	 */
	public WrkflPfSgnrRmdr findReminder(WorkflPortfolio portfolio, Long stepId, Connection connection) throws SQLException
	{
		WrkflPfSgnrRmdr pattern = new WrkflPfSgnrRmdr();
		// The portfolio must not be null.
		pattern.setPortfolioId(portfolio.getId());
		pattern.setStepId(stepId);
		List<WrkflPfSgnrRmdr> found = find(pattern, connection);
		// If several rows match, only the first is used.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Records a reminder (or, for an inactive portfolio, an inactivity reminder) sent at the date
	 * as the count-th one.
	 */
	public void saveReminder(WorkflPortfolio portfolio, WorkflPfStep step, Date date, int count, boolean inactive, Connection connection)
		throws SQLException, QueryException, ConfigException
	{
		// Looked up first so that each portfolio step keeps a single reminder row.
		WrkflPfSgnrRmdr reminder = findReminder(portfolio, step.getId(), connection);
		WrkflPfSgnrRmdr values = new WrkflPfSgnrRmdr();
		// Only one pair of fields is set, so an update leaves the other kind's date and count as
		// they are.
		if (inactive)
		{
			values.setLastInactiveReminder(date);
			values.setInactiveReminderCount(count);
		}
		else
		{
			values.setLastReminder(date);
			values.setReminderCount(count);
		}
		// The first reminder of a step creates the row with its portfolio and step; later ones
		// update that row by its id.
		if (reminder == null)
		{
			values.setPortfolioId(portfolio.getId());
			values.setStepId(step.getId());
			insert(values, connection);
		}
		else
		{
			WrkflPfSgnrRmdr where = new WrkflPfSgnrRmdr();
			where.setId(reminder.getId());
			update(values, where, connection);
		}
	}
}
