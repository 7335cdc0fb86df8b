/*
 * Exercises several data-access helpers against a fresh test server: organisation hierarchy,
 * inherited actions, signature annotations, tenant limits, schedules and email group links, plus
 * the pure time arithmetic of SchedulePeriod. The @TempDir field gives each test its own
 * directory; start opens the connection before and close shuts it after every test, so no test
 * sees another's rows. Each database test inserts beans and then checks what the queries return,
 * row counts included.
 */
package welroren.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.BeanTestServer;
import welroren.secsignersigg.EMailGroupUserGrpsDao;
import welroren.secsignersigg.InheritActionRepository;
import welroren.secsignersigg.OrgHierarchy;
import welroren.secsignersigg.ScheduleService;
import welroren.secsignersigg.SigAnnotationDao;
import welroren.secsignersigg.TenantLimitDao;

class BoBeansTest
{
	@TempDir
	Path dir;
	Connection c;

	@BeforeEach
	void start() throws Exception
	{
		c = BeanTestServer.start(dir);
	}

	@AfterEach
	void close() throws Exception
	{
		c.close();
	}

	@Test
	void organisationsAndTenants() throws Exception
	{
		OrgHierarchy orgs = new OrgHierarchy(null, null);
		Org org = new Org();
		org.setName("Main");
		org.setShortName("main");
		orgs.insert(org, c);
		Org tenant = new Org();
		tenant.setShortName("t1");
		// Uses the id that insert set on org, so the parent must be inserted before the tenant.
		tenant.setParentId(org.getId());
		orgs.insert(tenant, c);

		// Only the org with a parent counts as a tenant; the root org does not.
		assertTrue(OrgHierarchy.isTenant(tenant.getId(), c));
		assertFalse(OrgHierarchy.isTenant(org.getId(), c));
		assertEquals(org.getId(), OrgHierarchy.getParent(tenant.getId(), c));
		// The root reports hierarchical once a tenant sits under it.
		assertTrue(OrgHierarchy.isHierarchical(org.getId(), c));
		assertEquals("t1", OrgHierarchy.getShortName(tenant.getId(), c));
		assertEquals(tenant.getId(), orgs.findIdByShortName(c, "t1"));
		assertFalse(orgs.existsShortName("t2", c));
		// loadAll returns a map keyed by org id.
		assertEquals("Main", orgs.loadAll(c).get(org.getId()).getName());
		orgs.delete(tenant.getId(), c);
		// After the tenant is deleted, its parent has no tenants left.
		assertTrue(orgs.findTenantsByOrgId(org.getId(), c).isEmpty());
	}

	@Test
	void beansWithKeywordAndBinaryColumnsComeBack() throws Exception
	{
		OrgInheritAction action = new OrgInheritAction();
		action.setOrgId(3L);
		action.setActionName("SignUp");
		action.setValue("true");
		InheritActionRepository actions = new InheritActionRepository(null, null);
		actions.insert(action, c);
		assertEquals("true", actions.findByOrgId(3L, c).get(0).getValue());
		// deleteByOrgId returns the number of removed rows, here the one inserted above.
		assertEquals(1, actions.deleteByOrgId(3L, c));

		SigAnnotation annotation = new SigAnnotation();
		annotation.setType(6);
		annotation.setSizeAdjustable(true);
		annotation.setSignerIcon(new byte[] { 1, 2 });
		SigAnnotationDao annotations = new SigAnnotationDao(null, null);
		annotations.insert(annotation, c);
		SigAnnotation read = annotations.findById(annotation.getId(), c);
		assertTrue(read.isSizeAdjustable());
		// Compares array contents, so both bytes must survive storage in their order.
		assertArrayEquals(new byte[] { 1, 2 }, read.getSignerIcon());
	}

	@Test
	void limitsAreInsertedThenUpdated() throws Exception
	{
		TenantLimitDao limits = new TenantLimitDao(null, null);
		OrgRestriction restriction = new OrgRestriction();
		restriction.setOrgId(5L);
		restriction.setMaxSecSignUsers(10L);
		limits.save(restriction, c);
		restriction.setMaxSecSignUsers(20L);
		// The second save of the same object updates the stored row instead of adding one, as the
		// size 1 and the value 20 below confirm.
		limits.save(restriction, c);
		// An empty OrgRestriction used as the pattern matches every row.
		List<OrgRestriction> all = limits.find(new OrgRestriction(), c);
		assertEquals(1, all.size());
		assertEquals(20L, all.get(0).getMaxSecSignUsers());
	}

	@Test
	void schedulesAreStartedAndStopped() throws Exception
	{
		ScheduleService schedules = new ScheduleService(null, null);
		OrgSchedule schedule = new OrgSchedule();
		schedule.setOrgId(1L);
		schedule.setScheduleId(9L);
		schedule.setExtraData("inactive-profiles");
		schedules.insert(schedule, c);
		// Activates schedule 9 of org 1; findSchedule looks it up by its extra data and org.
		schedules.startSchedule(9L, 1L, c);
		assertTrue(schedules.findSchedule("inactive-profiles", 1L, c).getActive());
		schedules.stopSchedule(9L, 1L, c);
		assertFalse(schedules.findSchedule("inactive-profiles", 1L, c).getActive());
		// The same extra data under org 2 finds nothing.
		assertNull(schedules.findSchedule("inactive-profiles", 2L, c));
	}

	@Test
	void emailGroupAssignmentsAreFoundAndDeletedByGroup() throws Exception
	{
		EMailGroupUserGrpsDao dao = new EMailGroupUserGrpsDao(null, null);
		for (long group : new long[] { 1, 2 })
		{
			EMailGroupUserGrps link = new EMailGroupUserGrps();
			link.setEmailGroupId(7L);
			link.setGenericUserGroupId(group);
			dao.insert(link, c);
		}
		assertEquals(2, dao.findByEmailGroupId(7L, c).size());
		// Deleting by email group removes both links and returns 2.
		assertEquals(2, dao.deleteByEmailGroupId(7L, c));
	}

	@Test
	void schedulePeriodTellsWhetherATimeLiesInside()
	{
		// Here day 1 is Monday and day 7 is Sunday, whereas Calendar.MONDAY is 2; the period runs
		// 120 minutes from 8:00, up to 10:00.
		SchedulePeriod monday = period(1, 8, 0, 120);
		// A time before the start gives -1, one inside gives 0 and one after gives 1; 10:00 itself
		// already counts as after, so the end is exclusive.
		assertEquals(-1, monday.compareWith(time(Calendar.MONDAY, 7, 59)));
		assertEquals(0, monday.compareWith(time(Calendar.MONDAY, 9, 30)));
		assertEquals(1, monday.compareWith(time(Calendar.MONDAY, 10, 0)));
		// a period late on Sunday runs on into Monday morning
		assertEquals(0, period(7, 23, 0, 120).compareWith(time(Calendar.MONDAY, 0, 30)));
		// Periods order by position in the week: Monday 8:00 comes before Tuesday 0:00.
		assertTrue(monday.compareTo(period(2, 0, 0, 60)) < 0);
	}

	private static SchedulePeriod period(int day, int hour, int minute, int duration)
	{
		SchedulePeriod p = new SchedulePeriod();
		p.setDayOfWeek(day);
		p.setHour(hour);
		p.setMinute(minute);
		p.setDuration(duration);
		return p;
	}

	private static java.util.Date time(int day, int hour, int minute)
	{
		// Fixes a week first; setting DAY_OF_WEEK then moves the date within that week while hour
		// and minute stay.
		Calendar cal = new GregorianCalendar(2025, Calendar.JANUARY, 6, hour, minute);
		cal.set(Calendar.DAY_OF_WEEK, day);
		return cal.getTime();
	}
}
