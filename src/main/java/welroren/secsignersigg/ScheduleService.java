/*
 * Data access for organisation schedules: finds the schedule of a kind by its extra data and org,
 * and switches schedules on or off. findSchedule returns the first row of a pattern query, or
 * null. startSchedule and stopSchedule both go through setActive, which updates the active flag of
 * the rows matching a schedule id and org, and turns a query failure into a ConfigException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.OrgSchedule;

/**
 * Data access for the scheduled jobs of organisations.
 */
public class ScheduleService extends BaseDao<OrgSchedule>
{
	public ScheduleService(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OrgSchedule newEntity()
	{
		return new OrgSchedule();
	}

	/**
	 * The job of the organisation with the extra data of its type, or null.
	 */
	public OrgSchedule findSchedule(String extraData, Long orgId, Connection connection) throws SQLException
	{
		OrgSchedule pattern = new OrgSchedule();
		pattern.setExtraData(extraData);
		pattern.setOrgId(orgId);
		List<OrgSchedule> found = find(pattern, connection);
		// If an org has several schedules of one kind, only the first row found counts; no match
		// gives null rather than an exception.
		return found.isEmpty() ? null : found.get(0);
	}

	public void startSchedule(Long scheduleId, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		setActive(scheduleId, orgId, true, connection);
	}

	public void stopSchedule(Long scheduleId, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		setActive(scheduleId, orgId, false, connection);
	}

	private void setActive(Long scheduleId, Long orgId, boolean active, Connection connection) throws SQLException, ConfigException
	{
		// Rows are matched by scheduleId and orgId, not by the row's own id.
		OrgSchedule where = new OrgSchedule();
		where.setScheduleId(scheduleId);
		where.setOrgId(orgId);
		OrgSchedule values = new OrgSchedule();
		values.setActive(active);
		try
		{
			update(values, where, connection);
		}
		catch (QueryException e)
		{
			// The message says whether a start or a stop failed.
			throw new ConfigException("Cannot " + (active ? "start" : "stop") + " schedule " + scheduleId + " of org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
