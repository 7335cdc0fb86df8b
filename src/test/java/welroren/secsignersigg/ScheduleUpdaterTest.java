/*
 * Checks that saving an org's user or workflow config turns that org's stored schedules on or off
 * to match. The helper schedule inserts an OrgSchedule row keyed by a schedule type's extra data,
 * and active reads that row's flag back. Saving a user config with a profile deletion period of 30
 * activates the inactive-profile schedule, and a usage-history period of 0 deactivates that
 * schedule. Org 6's row stays untouched. A workflow config with only a signature expiry reminder
 * activates the signature schedule and leaves the lock and fixed-image schedules as stored.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

class ScheduleUpdaterTest extends DatabaseTest
{
	/**
	 * Assigned in schedule, so active needs at least one earlier schedule call.
	 */
	private ScheduleService schedules;

	private void schedule(Long orgId, long scheduleId, ScheduleType type, boolean active) throws Exception
	{
		schedules = DaoFactory.getDao(ScheduleService.class);
		OrgSchedule s = new OrgSchedule();
		s.setOrgId(orgId);
		s.setScheduleId(scheduleId);
		s.setExtraData(type.getExtraData());
		s.setActive(active);
		schedules.insert(s, connection);
	}

	private boolean active(ScheduleType type, Long orgId) throws Exception
	{
		return schedules.findSchedule(type.getExtraData(), orgId, connection).getActive();
	}

	@Test
	void savedUserConfigStartsAndStopsTheOrgSchedules() throws Exception
	{
		schedule(5L, 1, new InactiveProfileScheduleType(), false);
		schedule(5L, 2, new UsageHistoryScheduleType(), true);
		// A second inactive-profile row for org 5; the count of 2 below shows saving leaves fewer
		// rows for the org than the three inserted.
		schedule(5L, 3, new InactiveProfileScheduleType(), false);
		schedule(6L, 4, new UsageHistoryScheduleType(), true);
		UserConfig config = new UserConfig();
		config.setOrgId(5L);
		// 30 turns the inactive-profile schedule on; 0 on the next line turns the usage-history
		// one off.
		config.setDelProfileAftrIna(30L);
		config.setDltUsageHistOlder(0L);

		UserConfigService2 service = service(UserConfigService2.class);
		service.saveUserConfig(config, 5L);
		service.resyncUserConfigs(5L);

		assertTrue(active(new InactiveProfileScheduleType(), 5L));
		assertFalse(active(new UsageHistoryScheduleType(), 5L));
		// Another org's schedule is not touched by org 5's config.
		assertTrue(active(new UsageHistoryScheduleType(), 6L));
		OrgSchedule ofOrg = new OrgSchedule();
		ofOrg.setOrgId(5L);
		assertEquals(2, schedules.count(ofOrg, connection));
		UserConfig pattern = new UserConfig();
		pattern.setOrgId(5L);
		// The saved value is read back through the other config service.
		assertEquals(30L, service(UserConfigService.class).findByExample(pattern).get(0).getDelProfileAftrIna());
	}

	@Test
	void workflowConfigStartsTheSignatureScheduleOnReminderAlone() throws Exception
	{
		schedule(5L, 1, new WorkflowSignatureScheduleType(), false);
		schedule(5L, 2, new WorkflowLockScheduleType(), true);
		schedule(5L, 3, new FixedSignatureImageScheduleType(), false);
		WorkflowConfigService service = service(WorkflowConfigService.class);
		// The fixed-image setting is enabled here, yet its schedule still stays inactive below.
		service.saveSetting("fixed_signature_image_enabled", "true", 5L);
		service.saveSetting("fixed_signature_images_activated_from_days", "3", 5L);
		WorkflowConf conf = new WorkflowConf();
		conf.setSignatureExpiryReminder(3);
		conf.setLockDuration(30);
		service.saveConfig(conf, 5L);

		// Applies org 5's stored workflow settings to its schedules.
		service.updatePortfolioConfigs(5L);

		assertTrue(active(new WorkflowSignatureScheduleType(), 5L));
		// The lock schedule inserted as active is still found active.
		assertTrue(active(new WorkflowLockScheduleType(), 5L), "the saved row is found");
		assertFalse(active(new FixedSignatureImageScheduleType(), 5L));
	}
}
