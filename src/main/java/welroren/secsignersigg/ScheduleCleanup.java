package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.bo.OrgSchedule;

/**
 * <p>Keeps the schedules of an organisation one per kind: the extra data of a schedule type names
 * the one schedule of that kind ({@link ScheduleService#findSchedule}), and only that one is
 * started or stopped by the {@link ScheduleUpdater}.
 */
public final class ScheduleCleanup
{
	/**
	 * Only static methods; never instantiated.
	 */
	private ScheduleCleanup()
	{
	}

	/** The kinds of schedules that clean up an organisation's data. */
	private static final ScheduleType[] CLEANUP_TYPES = {
		new InactiveProfileScheduleType(), new InactiveExtUserScheduleType(), new InactiveUserLockScheduleType(),
		new UsageHistoryScheduleType(), new TransactionHistoryScheduleType(), new RemSigHistoryScheduleType(),
		new WorkflowHistoryScheduleType()
	};

	/**
	 * Creates the organisation's cleanup schedules, one of each kind it has none of, stopped: the
	 * {@link ScheduleUpdater} starts each once the organisation's config asks for its cleanup.
	 */
	public static void createDefaults(Long orgId, RequestContext requestContext, Connection connection) throws SQLException, ConfigException
	{
		Objects.requireNonNull(orgId, "Cannot create the cleanup schedules. OrgId is null.");
		ScheduleService scheduleService = new ScheduleService(requestContext, DbContext.current());
		for (ScheduleType type : CLEANUP_TYPES)
		{
			// A kind the org already has is skipped, so calling this again creates no second
			// schedule of it.
			if (scheduleService.findSchedule(type.getExtraData(), orgId, connection) != null)
			{
				continue;
			}
			OrgSchedule schedule = new OrgSchedule();
			schedule.setOrgId(orgId);
			schedule.setExtraData(type.getExtraData());
			schedule.setActive(Boolean.FALSE);
			try
			{
				scheduleService.insert(schedule, connection);
				// the schedule is named by its own id
				OrgSchedule values = new OrgSchedule();
				values.setScheduleId(schedule.getId());
				OrgSchedule byId = new OrgSchedule();
				byId.setId(schedule.getId());
				// Stores the row's new id as its scheduleId, which ScheduleService.setActive
				// matches on, so start and stop find this schedule.
				scheduleService.update(values, byId, connection);
			}
			catch (QueryException e)
			{
				// A failure ends the loop; the kinds created before it stay.
				throw new ConfigException("Cannot create the schedule '" + type.getExtraData() + "' of org " + orgId + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Deletes the organisation's further schedules of a kind, those besides the one its extra data
	 * finds, which would otherwise run, or stay stopped, against its config.
	 *
	 * @return the number of schedules deleted
	 */
	public static long cleanup(Long orgId, RequestContext requestContext, Connection connection) throws SQLException, ConfigException
	{
		Objects.requireNonNull(orgId, "Cannot clean up the schedules. OrgId is null.");
		ScheduleService scheduleService = new ScheduleService(requestContext, DbContext.current());
		OrgSchedule pattern = new OrgSchedule();
		pattern.setOrgId(orgId);
		// Each kind once, in the order its first schedule was found.
		Set<String> kinds = new LinkedHashSet<>();
		for (OrgSchedule schedule : scheduleService.find(pattern, connection))
		{
			kinds.add(schedule.getExtraData());
		}
		long deleted = 0;
		for (String extraData : kinds)
		{
			// Schedules with no extra data belong to no kind and are never deleted.
			if (extraData == null)
			{
				continue;
			}
			// The same query as findSchedule: its first row is the schedule of the kind.
			OrgSchedule sameKind = new OrgSchedule();
			sameKind.setOrgId(orgId);
			sameKind.setExtraData(extraData);
			List<OrgSchedule> found = scheduleService.find(sameKind, connection);
			// found holds at least the row that gave the kind; the first row, the one findSchedule
			// returns, is kept and every later one deleted.
			for (OrgSchedule further : found.subList(1, found.size()))
			{
				OrgSchedule byId = new OrgSchedule();
				byId.setId(further.getId());
				deleted += scheduleService.delete(byId, connection);
			}
		}
		if (deleted > 0)
		{
			Log.info("Deleted " + deleted + " further schedules of org " + orgId + " whose kind already has a schedule.");
		}
		return deleted;
	}
}
