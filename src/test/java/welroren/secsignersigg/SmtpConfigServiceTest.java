/*
 * Tests SmtpConfigService on the test database. It stores and reads an org's SMTP sign, check and
 * mail-admin settings, and checks the per-user action states (SmtpSign, SmtpCheck, MailAdmin) that
 * each update decides for the org's users. It also runs ActionRunner with SmtpSignAction for one
 * user, checks a user of a tenant org, and covers null ids and a map value that cannot be
 * converted. user() creates a user with a profile address, and state() reads back the stored state
 * of an action.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.user.bo.ActionState;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

class SmtpConfigServiceTest extends DatabaseTest
{
	static final Long ORG = 5L, ADMIN = 9L;

	/**
	 * Inserts a UserId in the org and an IdProfile with the address, and returns the id that the
	 * insert set on the user.
	 */
	Long user(Long orgId, String email) throws Exception
	{
		UserId user = new UserId();
		user.setOrgId(orgId);
		DaoFactory.getDao(UserIdRepository.class).insert(user, connection);
		IdProfile profile = new IdProfile();
		profile.setUserIdId(user.getId());
		profile.setEmailAddress(email);
		DaoFactory.getDao(ProfileFactory.class).insert(profile, connection);
		return user.getId();
	}

	/** The stored state of the action for the user: null if none, else whether it applies. */
	Boolean state(String action, Long userIdId) throws Exception
	{
		// The action type is looked up or created, so its id exists even before any rule has run.
		Long type = DaoFactory.getDao(ActionTypeRepository.class).findOrCreate(action, connection).getId();
		ActionState s = DaoFactory.getDao(ActionStateRepository.class).findState(type, userIdId, connection);
		return s == null ? null : s.getActive();
	}

	/**
	 * Builds a sign config whose field names are the client addresses that should get the SmtpSign
	 * rule. It also holds fixed attributes and metadata, one signature condition, and one
	 * encryption option whose condition is "encrypt-" plus the given one.
	 */
	static SmtpSignConfigTO signConfig(List<String> clients, String condition)
	{
		SmtpSignConfigTO to = new SmtpSignConfigTO();
		to.setFieldNames(clients);
		to.setAttributes(Map.of("boss@example.com", "office@example.com"));
		to.setMetadata(Map.of("[secret]", "[signed]"));
		EmailSignTO sign = new EmailSignTO();
		sign.setCondition(condition);
		EmailEncrConTO encr = new EmailEncrConTO();
		encr.setCondition("encrypt-" + condition);
		to.setSignatures(List.of(sign));
		to.setOptions(List.of(encr));
		return to;
	}

	@Test
	void signSettingsAreStoredReadBackAndDecideTheUsersRule() throws Exception
	{
		// Ann's address is stored with capitals yet matches the lower-case entry in the list
		// below, so the match ignores case.
		Long ann = user(ORG, "Ann@Example.com"), bob = user(ORG, "bob@example.com");
		SmtpConfigService service = service(SmtpConfigService.class);
		// Before any update the org reads an empty field list; the id of that config is kept
		// through the update.
		SmtpSignConfigTO empty = service.getSmtpSignConfig(ORG);
		assertEquals(List.of(), empty.getFieldNames());

		service.updateSmtpSignConfig(signConfig(List.of("ann@example.com"), "c1"), ORG, ADMIN);
		SmtpSignConfigTO read = service.getSmtpSignConfig(ORG);
		assertEquals(empty.getId(), read.getId());
		assertEquals(List.of("ann@example.com"), read.getFieldNames());
		assertEquals(Map.of("boss@example.com", "office@example.com"), read.getAttributes());
		assertEquals(Map.of("[secret]", "[signed]"), read.getMetadata());
		assertEquals("c1", read.getSignatures().get(0).getCondition());
		assertEquals("encrypt-c1", read.getOptions().get(0).getCondition());
		// The update also refreshes the sign config held in the org context.
		assertEquals(List.of("ann@example.com"), context.getOrgContext(ORG).getSmtpSignConfig().getFieldNames());
		// Both users get a stored state: Ann, who is listed, is active, and Bob is inactive rather
		// than null.
		assertEquals(List.of(true, false), List.of(state("SmtpSign", ann), state("SmtpSign", bob)));

		// A second update replaces the list and the signatures, so the states swap and one
		// signature remains.
		service.updateSmtpSignConfig(signConfig(List.of("bob@example.com"), "c2"), ORG, ADMIN);
		assertEquals(List.of(false, true), List.of(state("SmtpSign", ann), state("SmtpSign", bob)));
		assertEquals(1, service.getSmtpSignConfig(ORG).getSignatures().size());
	}

	@Test
	void checkAndMailAdminSettingsAreStoredAndDecideTheUsersRules() throws Exception
	{
		Long ann = user(ORG, "ann@example.com");
		SmtpConfigService service = service(SmtpConfigService.class);
		SmtpCheckConfigTO check = service.getSmtpCheckConfig(ORG);
		// Ignored fields are stored in the case given, and ann still gets an active SmtpCheck
		// state.
		check.setIgnoredFields(List.of("ANN@example.com"));
		service.updateSmtpCheckConfig(check, ORG);
		assertEquals(List.of("ANN@example.com"), service.getSmtpCheckConfig(ORG).getIgnoredFields());
		assertEquals(true, state("SmtpCheck", ann));

		// A fresh org has no mail-admin settings id; storing them assigns org 5, puts them into
		// the org context and makes MailAdmin active for ann.
		SmtpSettings none = service.getMailAdminConfig(ORG);
		assertNull(none.getId());
		service.updateMailAdminConfig(none, ORG);
		SmtpSettings stored = service.getMailAdminConfig(ORG);
		assertEquals(ORG, stored.getOrgId());
		assertEquals(stored.getId(), context.getOrgContext(ORG).getMailAdminConfig().getId());
		assertEquals(true, state("MailAdmin", ann));
	}

	@Test
	void theRunnerDecidesOneUserAndTheOrgRunCoversTenants() throws Exception
	{
		// Carl belongs to a tenant of org 5; a sign config that lists only dora gives him an
		// inactive state, so the org's update reached the tenant's user.
		Org tenant = new Org();
		tenant.setParentId(ORG);
		DaoFactory.getDao(OrgHierarchy.class).insert(tenant, connection);
		Long carl = user(tenant.getId(), "carl@example.com");
		service(SmtpConfigService.class).updateSmtpSignConfig(signConfig(List.of("dora@example.com"), "c"), ORG, ADMIN);
		assertEquals(false, state("SmtpSign", carl));

		// Dora is created after the update, so she has no state until the runner decides it for
		// her.
		Long dora = user(ORG, "dora@example.com");
		assertNull(state("SmtpSign", dora));
		service(ActionRunner.class).runAction(dora, new SmtpSignAction(context, connection));
		assertEquals(true, state("SmtpSign", dora));
		// a new server holds no org context: the stored settings decide
		context.getOrgContext(ORG).setSmtpSignConfig(null);
		// With the context's sign config cleared, the runner still makes dora active.
		service(ActionRunner.class).runAction(dora, new SmtpSignAction(context, connection));
		assertEquals(true, state("SmtpSign", dora));
	}

	@Test
	void refusesMissingIdsAndValuesThatDoNotFit() throws Exception
	{
		SmtpConfigService service = service(SmtpConfigService.class);
		// Null org or user ids raise NullPointerException with messages that name the operation,
		// and none of these calls leaves a sign config stored.
		assertEquals("Cannot get SMTP sign config. OrgId is null.", assertThrows(NullPointerException.class, () -> service.getSmtpSignConfig(null)).getMessage());
		assertThrows(NullPointerException.class, () -> service.updateSmtpCheckConfig(new SmtpCheckConfigTO(), null));
		assertThrows(NullPointerException.class, () -> service.getMailAdminConfig(null));
		assertEquals("Cannot update SMTP sign config. UserIdId is null.",
				assertThrows(NullPointerException.class, () -> service.updateSmtpSignConfig(signConfig(List.of(), "c"), ORG, null)).getMessage());
		assertEquals(0, DaoFactory.getDao(SmtpSignConfigDao.class).find(new SmtpSignConfig(), connection).size());
		// fromMap refuses a non-numeric orgId with ConditionException.
		assertThrows(ConditionException.class, () -> BaseDao.fromMap(Map.of("orgId", "five"), new SmtpSignConfig()));
		// getOrgContext returns the same instance on each call for the same org.
		assertSame(context.getOrgContext(ORG), context.getOrgContext(ORG));
	}
}
