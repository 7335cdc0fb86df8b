/*
 * Calls SignUpConfigManager and TrustCenterService directly on the test database. Loading an org's
 * login config yields a default with three items, saving replaces its items, and deleting leaves a
 * new default in its place. Login types resolve to groups through the users' SecSign IDs. For
 * trusted CAs, org 1 is given access and a check type, the access is withdrawn, and the validator
 * is rebuilt.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.user.bo.SignUpConf;

/**
 * The sign-up configurations (SignUpConfigManager) and the trusted CAs (TrustCenterService).
 */
class SignUpTrustServiceTest extends DatabaseTest
{
	@Test
	void signUpConfigsAreSeededSavedAndDeleted() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// Org 1 must exist before its login config is loaded.
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
		}
		SignUpConfigManager manager = ServiceLocator.getInstance().getSignUpConfigManager();
		SignUpConf conf = manager.loadLoginConfig(1L);
		// For a fresh org the loaded login config has three items.
		assertEquals(3, manager.getConfig(conf.getId(), 1L).getSignUpItems().size());
		conf.setName("Staff");
		// Saving with the first two default items replaces the stored list, so two remain.
		manager.saveConfig(conf.getId(), conf, SignUpItemDao.defaultItems().subList(0, 2), 1L);
		assertEquals(2, manager.getConfig(conf.getId(), 1L).getSignUpItems().size());
		assertEquals(1, manager.listConfigs(0, 1L).size());
		manager.deleteConfig(conf.getId(), 1L);
		// a new default is seeded in its place
		assertNotEquals(conf.getId(), manager.listConfigs(0, 1L).get(0).getId());
		// An unknown use case name gives a PortalException with code 400.
		assertEquals(400, assertThrows(PortalException.class, () -> SignUpConfigManager.usecaseFromName("none")).getErrorCode());
	}

	@Test
	void loginTypesSelectGroupsAndLogins() throws Exception
	{
		// group 1 has a password user (login type 2), group 2 a SecSigner user (6)
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'Pw'), (1, 'Signer')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (5, 1), (6, 2)");
			// User 5 is in group 1 with login type 2, and user 6 in group 2 with type 6, so a
			// config listing only "2" resolves to group 1.
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId, loginType) VALUES ('a', 5, 1, 2), ('b', 6, 1, 6)");
		}
		SignUpConf conf = new SignUpConf();
		conf.setOrgId(1L);
		conf.setLoginTypeIds("2");
		assertEquals(Set.of(1L), ServiceLocator.getInstance().getSignUpConfigManager().resolveLoginTypeGroupIds(conf));
		// A null login type passes, "6" is refused because the config does not list it, and with
		// only "99" listed the empty string is refused as well.
		assertTrue(SignUpConfigManager.isLoginTypeAllowed(conf, null));
		assertFalse(SignUpConfigManager.isLoginTypeAllowed(conf, "6"), "a login type the config does not list");
		conf.setLoginTypeIds("99");
		assertFalse(SignUpConfigManager.isLoginTypeAllowed(conf, ""));
	}

	@Test
	void trustedCAsAreAssignedCheckedAndLoaded() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO TrustedCA (name) VALUES ('CA One')");
			// A single certificate row for CA 1.
			s.execute("INSERT INTO TrustedCACerts (trustedCAId, certificate) VALUES (1, X'3003020101')");
		}
		TrustCenterService service = service(TrustCenterService.class);
		// Until access is granted, org 1 has no trusted certificates, and the service returns
		// null.
		assertNull(service.findTrustedCertificates(1L));
		// Granting org 1 access to CA 1 and setting check type 2 shows up in findTrustedCA, and
		// the certificates then hold one issuer.
		service.updateTrustCenterAccess(1L, true, 1L);
		service.updateCheckType(1L, 2, 1L);
		TrustedCATO ca = service.findTrustedCA(1L, 1L);
		assertTrue(ca.isAssigned());
		assertEquals(2, ca.getCheckType());
		assertEquals(1, service.findTrustedCertificates(1L).getIssuerCount());
		// Withdrawing the access clears the assigned flag in the list.
		service.updateTrustCenterAccess(1L, false, 1L);
		List<TrustedCATO> cas = service.findTrustedCAs(1L);
		assertFalse(cas.get(0).isAssigned());
		// The changes are committed before the validator is rebuilt, and a validator is then
		// available for the connection.
		connection.commit();
		service.reinitValidator();
		assertTrue(context.getCertificateValidator(connection) != null);
	}
}
