/*
 * Tests the user beans and their DAOs on a fresh H2 in-memory database, which open builds for each
 * test from the schema.sql resource and closeDatabase closes. roundTrip fills every attribute of a
 * bean by reflection, stores it through an anonymous BaseDao and compares it with what findById
 * reads back. The other tests insert rows through the concrete DAOs, then check their queries for
 * org scoping, case-insensitive names, duplicates and missing input. Lookups in the wrong org
 * either return null or throw ConfigException with error code 2, depending on the query.
 */
package welroren.user.bo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.AllSecSignIDUseDao;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.GroupTemplateRepository;
import welroren.secsignersigg.ProfileFactory;
import welroren.secsignersigg.SecSignIdDao2;
import welroren.secsignersigg.SignUpConfDao;
import welroren.secsignersigg.UserCertificateService;
import welroren.secsignersigg.UserContingentDao;
import welroren.secsignersigg.UserGroupDao2;
import welroren.secsignersigg.UserIdRepository;
import welroren.secsignersigg.UserRoleRepository;
import welroren.secsignersigg.UserStatusRepository;

/**
 * The user beans stored and read back through their DAOs, and the queries those DAOs add.
 */
public class UserBeansTest
{
	/**
	 * Set in openDatabase and closed in closeDatabase around each test, so no test sees another's
	 * rows.
	 */
	Connection connection;

	@BeforeEach
	void openDatabase() throws Exception
	{
		connection = open();
	}

	@AfterEach
	void closeDatabase() throws Exception
	{
		connection.close();
	}

	/**
	 * A new in-memory database with schema.sql applied.
	 */
	public static Connection open() throws Exception
	{
		// The random UUID name gives each call a database of its own. H2 shares a named in-memory
		// database only among connections that use the same name.
		Connection c = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID());
		// In multiline mode the regex blanks every line that starts, after optional spaces, with
		// "--", so those comments never reach execute. A "--" after code on the same line stays.
		String script = new String(UserBeansTest.class.getClassLoader().getResourceAsStream("schema.sql").readAllBytes(),
			StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
		try (Statement s = c.createStatement())
		{
			// The script is cut at every semicolon; pieces left blank, such as the one after the
			// last statement, are skipped.
			for (String sql : script.split(";"))
			{
				if (!sql.isBlank())
				{
					s.execute(sql);
				}
			}
		}
		return c;
	}

	/**
	 * Sets every attribute of a new entity to a sample value of its type, stores it and reads it
	 * back by id (through a plain DAO of its class); every attribute must come back as it was.
	 */
	public static void roundTrip(Supplier<? extends BaseConfig> entities, Connection connection) throws Exception
	{
		BaseConfig entity = entities.get();
		// defAttributes gives the attribute names; the setter of each one is found by accessor,
		// ignoring case.
		for (String attribute : entity.defAttributes())
		{
			Method setter = accessor(entity, "set", attribute);
			Class<?> type = setter.getParameterTypes()[0];
			// Sample values by parameter type: String gets the attribute's own name, Long 7,
			// Integer 3, Boolean TRUE and Date a fixed instant. Any other type gets the byte array
			// {1, 2, 3}, so a setter of yet another type makes invoke throw.
			setter.invoke(entity, type == String.class ? attribute : type == Long.class ? 7L : type == Integer.class ? 3
				: type == Boolean.class ? Boolean.TRUE : type == Date.class ? new Date(1_600_000_000_000L) : new byte[] { 1, 2, 3 });
		}
		// The override lets the DAO make new instances of the entity's own class from the same
		// supplier.
		BaseDao<BaseConfig> dao = new BaseDao<BaseConfig>(null, null)
		{
			@Override
			protected BaseConfig newEntity()
			{
				return entities.get();
			}
		};
		dao.insert(entity, connection);
		// This relies on insert having set the entity's id.
		BaseConfig read = dao.findById(entity.getId(), connection);
		for (String attribute : entity.defAttributes())
		{
			Method getter = accessor(entity, "get", attribute);
			Object expected = getter.invoke(entity);
			Object actual = getter.invoke(read);
			// Arrays are compared by content; assertEquals would compare byte arrays by identity.
			if (expected instanceof byte[])
			{
				assertArrayEquals((byte[]) expected, (byte[]) actual, attribute);
			}
			else
			{
				assertEquals(expected, actual, entity.getClass().getSimpleName() + "." + attribute);
			}
		}
	}

	private static Method accessor(Object entity, String prefix, String attribute)
	{
		for (Method m : entity.getClass().getMethods())
		{
			// Because && binds tighter than ||, the "is" prefix is tried only for getters. The
			// parameter count (one for set, none for get) skips overloads of the same name. The
			// first match in getMethods order wins.
			if ((m.getName().equalsIgnoreCase(prefix + attribute) || prefix.equals("get") && m.getName().equalsIgnoreCase("is" + attribute))
				&& m.getParameterCount() == (prefix.equals("set") ? 1 : 0))
			{
				return m;
			}
		}
		// Failing here names the class and the attribute that have no accessor.
		throw new AssertionError(entity.getClass().getSimpleName() + " has no " + prefix + " for " + attribute);
	}

	@Test
	void beansRoundTrip() throws Exception
	{
		// Each bean is round-tripped in turn, and the first mismatch stops the loop.
		for (Supplier<? extends BaseConfig> bean : List.<Supplier<? extends BaseConfig>>of(ExternalUser::new, GroupTemplate::new, IdCard::new,
			IdProfile::new, IdProfileConf::new, IpBlockConfig::new, IpBlockLog::new, Person::new, PersUsrIdSecSignId::new, SignUpConf::new,
			SignUpItem::new, SmsProvConfig::new, UserCertificate::new, UserConfig::new, UserContingent::new, UserContingentSU::new,
			UserGroup::new, UserId::new, UserIdLgnType::new, UserIdOtp::new, UserIdType::new, UserReminderType::new, UserRole::new,
			UserStatus::new, UserStatusHistory::new, UserStatusShadow::new, UserStatusType::new, UsrCntngntAssign::new,
			UsrCntngntHistry::new, UsrCntngntPckg::new, WorksFor::new))
		{
			roundTrip(bean, connection);
		}
	}

	@Test
	void secSignIdsAreSearchedWithTheirProfileAndStatus() throws Exception
	{
		// Only Jane.Doe gets a profile and a status. john is another user of org 1, and
		// jane.other.org belongs to org 2.
		SecSignID id = secSignId("Jane.Doe", 5L, 1L);
		IdProfile profile = new IdProfile();
		profile.setUserIdId(5L);
		profile.setFirstName("Jane");
		profile.setLastName("Doe");
		new ProfileFactory(null, null).insert(profile, connection);
		UserStatus status = new UserStatus();
		status.setUserIdId(5L);
		status.setUserStatusTypeId(1L);
		new UserStatusRepository(null, null).insert(status, connection);
		secSignId("john", 6L, 1L);
		secSignId("jane.other.org", 7L, 2L);

		AllSecSignIDUseDao dao = new AllSecSignIDUseDao(null, null);
		String[] fields = { "Username", "Firstname", "LastName" };
		// "JA" matches "Jane.Doe" although the name holds "Ja", so the search ignores case.
		// jane.other.org is left out because it is in org 2.
		List<AllSecSignIDUse> found = dao.search("JA", true, fields, "userName", true, 150L, 1L, connection);
		assertEquals(1, found.size());
		AllSecSignIDUse use = found.get(0);
		// The single hit carries the profile's last name and the status type, joined in with the
		// SecSignID's own id.
		assertEquals(List.of("Jane.Doe", "Doe", 1L, id.getId()), List.of(use.getUserName(), use.getLastName(), use.getUserStatusTypeId(), use.getId()));
		// Both org 1 names contain "o"; the false flag after the sort field is expected to give
		// john before Jane.Doe, the reverse of ascending name order.
		assertEquals(List.of("john", "Jane.Doe"), dao.search("o", false, fields, "userName", false, 150L, 1L, connection).stream().map(AllSecSignIDUse::getUserName).toList());
		// With 1L where the other calls pass 150L, one row is expected instead of two.
		assertEquals(1, dao.search("o", false, fields, null, true, 1L, 1L, connection).size());
	}

	/**
	 * Stores a SecSignID for the given user and org and returns it, with the id that insert gave
	 * it.
	 */
	private SecSignID secSignId(String name, Long userIdId, Long orgId) throws Exception
	{
		SecSignID id = new SecSignID();
		id.setSecSignId(name);
		id.setUserIdId(userIdId);
		id.setOrgId(orgId);
		new SecSignIdDao2(null, null).insert(id, connection);
		return id;
	}

	@Test
	void usersAreGroupedWithinTheirOrg() throws Exception
	{
		UserGroupDao2 groups = new UserGroupDao2(null, null);
		UserRoleRepository roles = new UserRoleRepository(null, null);
		UserGroup admins = group("Tenant Administrator", 1L);
		UserGroup other = group("Other", 2L);
		roles.addToGroup(5L, admins.getId(), 1L, connection);
		// The second identical add must not create a second role: findUserRoles below expects
		// exactly one.
		roles.addToGroup(5L, admins.getId(), 1L, connection);
		// The name is matched ignoring case, but only within the group's own org, as the null for
		// org 2 shows.
		assertEquals(admins.getId(), groups.findGroupId("tenant administrator", 1L, connection));
		assertNull(groups.findByName("Tenant Administrator", 2L, connection));
		assertTrue(groups.isMember(5L, admins.getId(), connection));
		assertArrayEquals(new Long[] { 5L }, groups.findUserIds(admins.getId(), connection));
		assertEquals(Set.of(admins.getId()), groups.findGroupIdsOfUser(5L, connection));
		assertEquals(1, roles.findUserRoles(5L, 1L, connection).size());
		assertEquals(0, roles.findUserRoles(5L, 2L, connection).size());
		// Adding user 5 in org 1 to a group of org 2 is refused with ConfigException error code 2.
		assertEquals(2, assertThrows(ConfigException.class, () -> roles.addToGroup(5L, other.getId(), 1L, connection)).getErrorCode());

		GroupTemplate template = new GroupTemplate();
		template.setOrgId(1L);
		// The id list has a space after the comma and the unknown id 999; loadGroups is expected
		// to keep only the stored group's id.
		template.setUserGroupIds(admins.getId() + ", 999");
		new GroupTemplateRepository(null, null).loadGroups(template, connection);
		assertEquals(Set.of(admins.getId()), template.getUserGroupIdsList());
	}

	private UserGroup group(String name, Long orgId) throws Exception
	{
		UserGroup group = new UserGroup();
		group.setName(name);
		group.setOrgId(orgId);
		new UserGroupDao2(null, null).insert(group, connection);
		return group;
	}

	@Test
	void passwordIsStoredAsSaltedKey() throws Exception
	{
		SecSignIdDao2 dao = new SecSignIdDao2(null, null);
		SecSignID id = secSignId("Jane", 5L, 1L);
		// The stored password is checked below by recomputing PBKDF2 with HMAC-SHA256, 100,000
		// iterations and a 256-bit key from the Base64 salt. The result must equal the
		// Base64-decoded psk.
		dao.updatePassword(id, "secret", connection);
		dao.updateLoginType(id, 2, connection);
		// "JANE" finds the stored "Jane", so the name lookup ignores case.
		SecSignID read = dao.findByName("JANE", 1L, true, connection);
		assertEquals(2L, read.getLoginType());
		byte[] salt = Base64.getDecoder().decode(read.getPskSalt());
		javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		assertArrayEquals(f.generateSecret(new javax.crypto.spec.PBEKeySpec("secret".toCharArray(), salt, 100_000, 256)).getEncoded(),
			Base64.getDecoder().decode(read.getPsk()));
		// The same name in org 2 throws ConfigException with code 2, while a null name with the
		// flag false just returns null.
		assertEquals(2, assertThrows(ConfigException.class, () -> dao.findByName("Jane", 2L, true, connection)).getErrorCode());
		assertNull(dao.findByName(null, 1L, false, connection));
	}

	@Test
	void contingentIsFoundByAdminAndTenant() throws Exception
	{
		UserContingentDao dao = new UserContingentDao(null, null);
		UserContingent contingent = new UserContingent();
		contingent.setAdmin(5L);
		contingent.setConfirmRequired(true);
		// The invite code is generated before insert and stored with the contingent.
		contingent.setInvitecode(dao.generateInviteCode(connection));
		dao.insert(contingent, connection);
		SecSignID admin = secSignId("jane", 5L, 1L);
		// The contingent is found through the SecSignID whose userIdId equals the contingent's
		// admin, 5.
		assertEquals(contingent.getId(), dao.findBySecSignId(admin, connection).getUserContingentId());
		assertNull(dao.findByTenantId(null, connection));
		// The toggle flips the stored true to false, as the fresh findById shows.
		dao.toggleConfirmRequired(admin, connection);
		assertFalse(dao.findById(contingent.getId(), connection).getConfirmRequired());
		// A second generated code is expected to differ from the stored one.
		assertFalse(contingent.getInvitecode().equals(dao.generateInviteCode(connection)));
		assertEquals(1, dao.deleteByUserId(5L, connection));
	}

	@Test
	void certificatesAreLookedUpWithinTheOrg() throws Exception
	{
		UserId user = new UserIdRepository(null, null).createUserId(1L, connection);
		UserCertificate cert = new UserCertificate();
		cert.setUserIdId(user.getId());
		cert.setHashCertificate(42L);
		cert.setIssuerCommonName("CA");
		cert.setSerialNumber("17");
		UserCertificateService dao = new UserCertificateService(null, null);
		dao.insert(cert, connection);
		// findByHash returns an array, and its first entry is expected to belong to the created
		// user. The same hash in org 2 throws ConfigException with code 2.
		assertEquals(user.getId(), dao.findByHash(42L, 1L, connection)[0].getUserIdId());
		assertEquals(2, assertThrows(ConfigException.class, () -> dao.findByHash(42L, 2L, connection)).getErrorCode());
		assertEquals(cert.getId(), dao.findCertificate("CA", "17", 1L, connection).getId());
		// Unlike findByHash, a miss in another org here gives null instead of an exception.
		assertNull(dao.findCertificate("CA", "17", 2L, connection));
	}

	@Test
	void profileIsMappedAndItsEmailFound() throws Exception
	{
		IdProfile profile = new IdProfile();
		profile.setUserIdId(5L);
		profile.setEmailAddress("jane@example.org");
		new ProfileFactory(null, null).insert(profile, connection);
		assertEquals("jane@example.org", new UserIdRepository(null, null).findEmail(5L, connection));
		// toMap keys are the attribute names in lower case, such as idprofileid and emailaddress.
		Map<String, Object> map = ProfileFactory.toMap(profile);
		assertEquals(List.of(profile.getId(), "jane@example.org"), List.of(map.get("idprofileid"), map.get("emailaddress")));
		SecSignID id = secSignId("jane", 5L, 1L);
		assertEquals(id, new ProfileFactory(null, null).createProfile(id, connection).getSecSignId());
	}

	@Test
	void defaultSignUpFormUsesTheEmailAsUserName()
	{
		SignUpConf conf = SignUpConfDao.createDefault(1L);
		assertEquals(0L, conf.getPubSignUpPath());
		// The default form takes the user name from the single sign-up item "email".
		assertArrayEquals(new String[] { "email" }, conf.getValueNamesOfSignUpItemsForUsername());
	}
}
