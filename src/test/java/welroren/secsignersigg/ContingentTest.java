/*
 * Exercises the contingent DAOs against the test database. One test builds a contingent with a
 * package, two assignments and three history rows. One checks that a user holds only a single
 * assignment, and one checks which packages are valid now and in what order. The helpers set every
 * count to zero and every unlimited flag to false, so each test sets only the values it asserts.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;
import welroren.user.bo.UsrCntngntPckg;

class ContingentTest extends DatabaseTest
{
	/**
	 * Builds an unsaved assignment; the DAO call stores it.
	 */
	UsrCntngntAssign assign(Long user, Long contingent, boolean confirmed)
	{
		UsrCntngntAssign a = new UsrCntngntAssign();
		a.setUserIdID(user);
		a.setUserContingentId(contingent);
		a.setConfirmed(confirmed);
		return a;
	}

	/**
	 * Names of the count properties; pckg also forms each unlimited flag by prefixing ul, so
	 * simpleSig gives the key ulsimpleSig.
	 */
	static final String[] COUNTS = { "simpleSig", "advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal",
		"simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms" };

	/**
	 * Offsets are milliseconds from now: -60000 puts the start a minute back and 3600000 puts the
	 * end an hour ahead.
	 */
	UsrCntngntPckg pckg(Long contingent, String name, long fromNowMs, long untilNowMs, long simple, boolean ulSms) throws Exception
	{
		Map<String, Object> none = new java.util.HashMap<>();
		for (String c : COUNTS)
		{
			none.put(c, 0L);
			none.put("ul" + c, false);
		}
		// fromMap fills the package first, so every count is 0 and every flag false before the
		// chosen simple count and SMS flag are set.
		UsrCntngntPckg p = BaseDao.fromMap(none, new UsrCntngntPckg());
		p.setUserContingentId(contingent);
		p.setName(name);
		p.setNotValidBefore(new Date(System.currentTimeMillis() + fromNowMs));
		p.setNotValidAfter(new Date(System.currentTimeMillis() + untilNowMs));
		p.setSimpleSig(simple);
		p.setUlSms(ulSms);
		return p;
	}

	/** A contingent with a package: one user confirmed, one waiting until confirmed; its history per user, newest first. */
	@Test
	void contingentAssignedConfirmedAndHistory() throws Exception
	{
		UserContingentDao ucDao = DaoFactory.getDao(UserContingentDao.class);
		UsrCntngntAssignDao aDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
		UserContingent uc = new UserContingent();
		uc.setOrgId(1L);
		uc.setAdmin(10L);
		uc.setConfirmRequired(true);
		uc.setInvitecode(ucDao.generateInviteCode(connection));
		ucDao.insert(uc, connection);
		Long id = uc.getId();
		DaoFactory.getDao(UsrCntngntPckgDao.class).insert(pckg(id, "Starter", -60000, 3600000, 5, true), connection);

		aDao.insertAssignment(assign(10L, id, true), connection, false);
		aDao.insertAssignment(assign(11L, id, false), connection, false);
		// countConfirmed counts by the state given: one each before user 11 is confirmed, then two
		// confirmed.
		assertEquals(1, aDao.countConfirmed(id, true, connection));
		assertEquals(1, aDao.countConfirmed(id, false, connection));
		aDao.updateConfirmed(aDao.getByUserIdId(11L, connection).getId(), true, connection);
		assertEquals(2, aDao.countConfirmed(id, true, connection));
		// The argument is user 11; the expected list holds both users of that user's contingent.
		assertEquals(List.of(10L, 11L), aDao.getUserIdsByContingentId(11L, connection));

		// The second argument is the text for unlimited counts: sms has ulSms set and comes back
		// as "unlimited", while simpleSig comes back as the string "5".
		Map<String, Object> pk = DaoFactory.getDao(UsrCntngntPckgDao.class).getPackageSignatureMaps(id, "unlimited", connection).get(0);
		assertEquals("5", pk.get("simpleSig"));
		assertEquals("unlimited", pk.get("sms"));

		UsrCntngntHistoryDao hDao = DaoFactory.getDao(UsrCntngntHistoryDao.class);
		for (long user : new long[] { 10, 11, 10 })
		{
			UsrCntngntHistry h = new UsrCntngntHistry();
			h.setUserContingentId(id);
			h.setUserIdID(user);
			h.setSimpleSig(1L);
			// Times step by user id times a second plus the rows already stored: about now+10000,
			// now+11001 and now+10002 ms for users 10, 11, 10. User 11's row is newest and so
			// comes first.
			h.setDateCreated(new Date(System.currentTimeMillis() + user * 1000 + hDao.getHistory(id, null, connection).size()));
			hDao.insert(h, connection);
		}
		List<UsrCntngntHistry> all = hDao.getHistory(id, null, connection);
		assertEquals(3, all.size());
		assertEquals(11L, all.get(0).getUserIdID());
		// Filtering by user 10 returns only that user's two rows.
		assertEquals(2, hDao.getHistory(id, 10L, connection).size());
		// A null contingent id is refused even when a user is given.
		assertThrows(IllegalArgumentException.class, () -> hDao.getHistory(null, 10L, connection));
	}

	/** A user is in one contingent only: a second assignment is refused unless it replaces the first. */
	@Test
	void oneContingentPerUser() throws Exception
	{
		UsrCntngntAssignDao aDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
		aDao.insertAssignment(assign(20L, 1L, true), connection, false);
		// A second assignment for user 20 without the replace flag is refused.
		assertThrows(ConfigException.class, () -> aDao.insertAssignment(assign(20L, 2L, true), connection, false));
		// With the last argument true, the new assignment replaces the old one, leaving contingent
		// 1 with no confirmed user.
		aDao.insertAssignment(assign(20L, 2L, false), connection, true);
		assertEquals(2L, aDao.getByUserIdId(20L, connection).getUserContingentId());
		assertEquals(0, aDao.countConfirmed(1L, true, connection));
		// A missing contingent id fails validation.
		assertThrows(ValidationException2.class, () -> aDao.insertAssignment(assign(21L, null, true), connection, false));
	}

	/** Only packages valid now count, the soonest to expire first; a package of year 9999 never expires. */
	@Test
	void validPackages() throws Exception
	{
		UsrCntngntPckgDao dao = DaoFactory.getDao(UsrCntngntPckgDao.class);
		// Four packages of contingent 3: two valid now and ending in two hours and one hour, one
		// already over, one not yet begun.
		dao.insert(pckg(3L, "later", -1000, 7200000, 1, false), connection);
		dao.insert(pckg(3L, "expired", -7200000, -1000, 1, false), connection);
		dao.insert(pckg(3L, "future", 3600000, 7200000, 1, false), connection);
		dao.insert(pckg(3L, "sooner", -1000, 3600000, 1, false), connection);
		List<UsrCntngntPckg> valid = dao.getValidPackages(3L, connection);
		// Only the two current packages remain, the earlier end first: sooner (1 h) before later
		// (2 h).
		assertEquals(List.of("sooner", "later"), valid.stream().map(UsrCntngntPckg::getName).toList());
		// An end date of 31.12.9999 counts as never expiring.
		assertTrue(UsrCntngntPckgDao.isNeverExpiring(DateUtils.parseDateTime("31.12.9999 00:00:00")));
		// The delete removes all four packages, not only the valid ones.
		assertEquals(4, dao.deletePackagesByContingentId(3L, connection));
	}
}
