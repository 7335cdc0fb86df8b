/*
 * Tests the mobile beans and their data-access classes on a connection that is opened through
 * UserBeansTest.open before each test and closed after it. One test round-trips a list of bean
 * types through the shared UserBeansTest helper. The others insert beans and check specific
 * queries: device lookup by SecSignID id and hash, LDAP options and use-case permissions, mapping
 * generic groups to user groups, pending FIDO registrations, and the eID settings of an org.
 */
package welroren.mobile.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.secsignersigg.AuthException;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.EidConfigLoader;
import welroren.secsignersigg.ExtLdapUseCaseMapper;
import welroren.secsignersigg.GenericUserGroupMapper;
import welroren.secsignersigg.MobileDeviceDao;
import welroren.secsignersigg.UserGroupDao2;
import welroren.secsignerext.FidoCredentialRepository;
import welroren.user.bo.UserBeansTest;
import welroren.user.bo.UserGroup;

/**
 * The mobile beans stored and read back, and the queries their DAOs add.
 */
class MobileBeansTest
{
	Connection connection;

	@BeforeEach
	void openDatabase() throws Exception
	{
		connection = UserBeansTest.open();
	}

	@AfterEach
	void closeDatabase() throws Exception
	{
		connection.close();
	}

	@Test
	void beansRoundTrip() throws Exception
	{
		// The explicit type argument on List.of lets constructor references of different bean
		// classes share the element type Supplier<? extends BaseConfig>.
		for (Supplier<? extends BaseConfig> bean : List.<Supplier<? extends BaseConfig>>of(ContactDirConfig::new, EidConfig::new,
			ExtLdapAutoGroup::new, ExtLdapDir::new, ExtLdapUseCase::new, ExtUserGroup::new, FidoCredential::new, FidoSettings::new,
			GenericUserGroup::new, LicenceOldIds::new, MobileDevice::new, OidcIdentityProv::new, SecSignID::new, SecSignIDUse::new,
			SignUpInvite::new, StripeConfig::new, StripeTA::new, StripeTACntngnt::new, StripeTAType::new, UcPaymentItem::new,
			UsrGrpExtGrpMap::new))
		{
			// Runs the shared helper once per bean type on this test's single connection.
			UserBeansTest.roundTrip(bean, connection);
		}
	}

	@Test
	void devicesAreFoundByHashOfTheirSecSignId() throws Exception
	{
		MobileDeviceDao dao = new MobileDeviceDao(null, null);
		MobileDevice device = new MobileDevice();
		device.setSecSignIdId(3L);
		device.setDeviceHash(new byte[] { 9, 8 });
		dao.insert(device, connection);
		assertEquals(1, dao.findByDeviceHash(3L, new byte[] { 9, 8 }, connection).size());
		// A matching hash alone is not enough; SecSignID id 4 has no device, so the list is empty.
		assertTrue(dao.findByDeviceHash(4L, new byte[] { 9, 8 }, connection).isEmpty());
		assertEquals(1, dao.delete(device.getId(), connection));
		// Closing here makes the next DAO call fail; the @AfterEach close then runs on an already
		// closed connection, which JDBC treats as a no-op.
		connection.close();
		// The DAO reports the failure on the closed connection as AuthException.
		assertThrows(AuthException.class, () -> dao.findByDeviceHash(3L, new byte[] { 9, 8 }, connection));
	}

	@Test
	void ldapSettingsAndPermissions() throws Exception
	{
		ExtLdapDir dir = new ExtLdapDir();
		dir.setOptions("14=groupA;groupB\n3=x");
		// Options are lines of number=value; the value keeps everything after the equals sign,
		// semicolons included.
		assertEquals("groupA;groupB", dir.getOption(14));
		// A number with no line of its own gives null.
		assertNull(dir.getOption(2));
		ExtLdapUseCase useCase = new ExtLdapUseCase();
		useCase.setUseCaseType(5L);
		useCase.setPermission(14L);
		ExtLdapUseCaseMapper mapper = new ExtLdapUseCaseMapper(null, null);
		mapper.insert(useCase, connection);
		// Permission 14 was stored for use case type 5; permission 3 was not.
		assertTrue(mapper.hasPermission(5L, 14, connection));
		assertFalse(mapper.hasPermission(5L, 3, connection));
	}

	@Test
	void genericGroupIsMappedOnceToAUserGroup() throws Exception
	{
		UserGroup group = new UserGroup();
		group.setName("Sales");
		group.setOrgId(2L);
		new UserGroupDao2(null, null).insert(group, connection);
		GenericUserGroupMapper mapper = new GenericUserGroupMapper(null, null);
		GenericUserGroup generic = mapper.mapToGroup(1L, group.getId(), 2L, connection);
		// Mapping the same arguments again returns the existing generic group instead of creating
		// a second one.
		assertEquals(generic.getId(), mapper.mapToGroup(1L, group.getId(), 2L, connection).getId());
		// The name comes from the user group that was mapped.
		assertEquals("Sales", mapper.findNameById(generic.getId(), connection));
		GenericUserGroup external = mapper.mapToGroup(2L, 77L, 2L, connection);
		// No user group with id 77 was inserted, so looking up the name of that mapping throws
		// ConfigException, and the test expects error code 2.
		assertEquals(2, assertThrows(ConfigException.class, () -> mapper.findNameById(external.getId(), connection)).getErrorCode());
	}

	@Test
	void fidoRegistrationIsPendingUntilItHasACredentialId() throws Exception
	{
		FidoCredentialRepository repo = new FidoCredentialRepository(null, null);
		FidoCredential credential = new FidoCredential();
		credential.setSecSignIdId(5L);
		credential.setRpId("example.org");
		credential.setLastSentChallenge("c1");
		repo.insert(credential, connection);
		// A credential that has no credential id yet is not listed by findByRpId.
		assertTrue(repo.findByRpId(5L, "example.org", connection).isEmpty());
		// Found by SecSignID id, relying party and the last sent challenge; the challenge c2 does
		// not match.
		FidoCredential pending = repo.findPendingRegistration(5L, "example.org", "c1", connection);
		assertNull(repo.findPendingRegistration(5L, "example.org", "c2", connection));
		FidoCredential values = new FidoCredential();
		values.setCredentialId("cred");
		repo.update(values, pending, connection);
		// After the update the credential has the id cred: it is no longer pending, it is found by
		// that id, and findByRpId now lists it.
		assertNull(repo.findPendingRegistration(5L, "example.org", "c1", connection));
		assertEquals(credential.getId(), repo.findByCredentialId("cred", connection).getId());
		assertEquals(1, repo.findByRpId(5L, "example.org", connection).size());
	}

	@Test
	void eidSettingsOfTheOrg() throws Exception
	{
		EidConfig config = new EidConfig();
		config.setOrgId(1L);
		config.setActiveType(2L);
		config.setAlternateBaseUrl("https://eid.example.org/");
		EidConfigLoader loader = new EidConfigLoader(null, null);
		loader.insert(config, connection);
		// load reads the config of org 1, and the static getter takes the loaded result.
		assertEquals("https://eid.example.org/", EidConfigLoader.getAlternateBaseUrl(loader.load(1L, connection)));
		// Org 2 has no stored config, and getActiveType gives null for what load returns for it.
		assertNull(EidConfigLoader.getActiveType(loader.load(2L, connection)));
	}
}
