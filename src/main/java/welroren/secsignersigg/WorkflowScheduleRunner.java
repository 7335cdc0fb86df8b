package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * <p>The workflow jobs of the orgs whose active schedules ({@link OrgSchedule}) name one schedule:
 * the reminders of signers and of the starters of inactive portfolios ("workflow-reminder"), and
 * the release of portfolio locks held longer than the org's lock duration ("workflow-lock").
 */
public class WorkflowScheduleRunner extends ScheduleRunner
{
	private final RequestContext context;
	private final Long scheduleId;

	/**
	 * @param scheduleId the schedule whose orgs' jobs are run
	 */
	public WorkflowScheduleRunner(RequestContext context, Long scheduleId)
	{
		this.context = context;
		this.scheduleId = scheduleId;
	}

	@Override
	public boolean execute(boolean scheduled)
	{
		// The connection stays null until opened, so the catch and finally blocks check it before
		// a rollback or close.
		Connection connection = null;
		try
		{
			connection = ServerMain.openRequest(context);
			for (OrgSchedule schedule : activeSchedules(connection))
			{
				WorkflowConf config = ServiceLocator.getService(WorkflowConfigService.class).getConfig(schedule.getOrgId());
				// Any schedule that is not a reminder schedule is handled as a lock schedule.
				// activeSchedules loads only these two kinds.
				if (new WorkflowReminderScheduleType().getExtraData().equals(schedule.getExtraData()))
				{
					sendReminders(schedule.getOrgId(), config, connection);
				}
				else
				{
					releaseLocks(schedule.getOrgId(), config, connection);
				}
				// Each org is committed on its own. A failure ends the loop, so the orgs after it
				// wait for the next run.
				context.commit(connection);
			}
		}
		catch (SQLException | ConfigException | QueryException | PortalException | RuntimeException e)
		{
			Log.error(e, "The workflow jobs of schedule " + scheduleId + " failed.");
			if (connection != null)
			{
				context.rollback(connection, e);
			}
		}
		finally
		{
			if (connection != null)
			{
				context.close(connection);
			}
		}
		// The result is false both after success and after failure.
		return false;
	}

	private List<OrgSchedule> activeSchedules(Connection connection) throws SQLException, QueryException
	{
		OrgSchedule pattern = new OrgSchedule();
		pattern.setScheduleId(scheduleId);
		pattern.setActive(Boolean.TRUE);
		// Only schedules of the reminder and lock types are loaded.
		pattern.addCondition("extraData", BaseConfig.IN,
				Arrays.asList(new WorkflowReminderScheduleType().getExtraData(), new WorkflowLockScheduleType().getExtraData()));
		return new ScheduleService(context, null).find(pattern, connection);
	}

	/**
	 * The org's running portfolios.
	 */
	private List<WorkflPortfolio> runningPortfolios(Long orgId, Connection connection) throws SQLException, QueryException
	{
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setOrgId(orgId);
		pattern.addCondition("portfolioState", BaseConfig.IN, Arrays.asList(PortfolioTypeUtils.ACTIVE_STATES));
		return new PortfolioNameBo(context, null).find(pattern, connection);
	}

	/**
	 * Reminds the signers of the current steps of the org's running portfolios, and the starters of
	 * the inactive ones (as far as the org's workflow configuration allows).
	 */
	private void sendReminders(Long orgId, WorkflowConf config, Connection connection) throws SQLException, ConfigException, QueryException,
			PortalException
	{
		for (WorkflPortfolio portfolio : runningPortfolios(orgId, connection))
		{
			// a mailer of its own: a mailer sends each address one mail of a kind
			WorkflowMailer mailer = new WorkflowMailer(config, null);
			// A portfolio without a current step gets a null step and no lookup.
			WorkflPfStep step = portfolio.getCurrentStepId() == null ? null : new PortfolioStepBo(context, null).findById(portfolio.getCurrentStepId(), connection);
			// A missing maximum, or one of zero or less, turns signer reminders off.
			if (config.getMaxSignerReminders() != null && config.getMaxSignerReminders().intValue() > 0)
			{
				mailer.sendSignerReminders(portfolio, step, context, connection);
			}
			// Inactive reminders also need a current step.
			if (config.getMaxInactiveReminders() != null && config.getMaxInactiveReminders().intValue() > 0 && step != null)
			{
				mailer.sendInactiveReminders(portfolio, context, connection);
			}
		}
	}

	/**
	 * Unlocks the org's portfolios locked (status 7) longer than the lock duration (minutes).
	 */
	private void releaseLocks(Long orgId, WorkflowConf config, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// A lock duration of zero or less means locks are never released.
		if (config.getLockDuration() <= 0)
		{
			return;
		}
		WorkflPortfolio where = new WorkflPortfolio();
		where.setOrgId(orgId);
		where.setStatus(7);
		where.addCondition("dateLocked", BaseConfig.LT, new Date(System.currentTimeMillis() - config.getLockDuration() * 60_000L));
		WorkflPortfolio values = new WorkflPortfolio();
		values.setStatus(6);
		values.setNullFields("DateLocked", "LockedBy");
		// All matching portfolios are updated at once, and the count is logged only when it is
		// above zero.
		long released = new PortfolioNameBo(context, null).update(values, where, connection);
		if (released > 0)
		{
			Log.info("Released the locks of " + released + " portfolios of org " + orgId + " held longer than " + config.getLockDuration() + " minutes.");
		}
	}
}
