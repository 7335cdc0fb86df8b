/*
 * Tests how an org reads configuration inherited from its parent org and what it may change or do.
 * Orgs are inserted through OrgHierarchy with a parent id. InheritConfigRepository rows link a
 * tenant to a config type, and OrgConfigInheritance resolves reads and writes through those links,
 * copying the parent's row to the tenant on the tenant's first write. The gate tests call
 * isConfigAllowed and isActionAllowed with fully qualified method names of REST resources.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfileConf;

class OrgConfigInheritanceTest extends DatabaseTest
{
	/**
	 * The gates look up rights by full method name; listing and updating remote signature
	 * providers are gated separately.
	 */
	private static final String LIST = "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList";
	private static final String UPDATE = "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider";
	/**
	 * The config type whose rows are RemoteSigProv; its constant name is used as it stands.
	 */
	private static final ConfigType PROVIDERS = ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG;

	/**
	 * Inserts an org under the given parent, or as a root when it is null; the insert fills in the
	 * id that is returned.
	 */
	private Long org(Long parentId) throws Exception
	{
		Org org = new Org();
		org.setParentId(parentId);
		DaoFactory.getDao(OrgHierarchy.class).insert(org, connection);
		return org.getId();
	}

	private static RemoteSigProv provider(String name)
	{
		RemoteSigProv p = new RemoteSigProv();
		p.setName(name);
		return p;
	}

	@Test
	void tenantReadsParentConfigAndGetsItsOwnCopyOnFirstWrite() throws Exception
	{
		Long parent = org(null), tenant = org(parent);
		// With both flags true the tenant may read and write; the gate test sets the second flag
		// false, and the tenant then loses the update right.
		DaoFactory.getDao(InheritConfigRepository.class).createConfig(tenant, "RemoteSigProv", 1L, true, true, connection);
		RemoteSigProv parentRow = provider("A");
		parentRow.setOrgId(parent);
		OrgConfigInheritance.createRepository(RemoteSigProv.class).insert(parentRow, connection);
		OrgConfigInheritance inheritance = service(OrgConfigInheritance.class);

		// The tenant has no rows of its own, so the parent's row is returned, but with the
		// tenant's org id set on it.
		List<RemoteSigProv> read = inheritance.getConfigListByPattern(tenant, PROVIDERS, new RemoteSigProv(), connection);
		assertEquals("A", read.get(0).getName());
		assertEquals(tenant, read.get(0).getOrgId());

		// The tenant's first write addresses the parent row's id, yet reports one changed row: a
		// new copy owned by the tenant, while the parent's row keeps the name A.
		assertEquals(1, inheritance.updateConfigById(tenant, parentRow.getId(), provider("B"), PROVIDERS, connection));
		RemoteSigProv own = inheritance.getConfigListByPattern(tenant, PROVIDERS, new RemoteSigProv(), connection).get(0);
		assertEquals("B", own.getName());
		assertNotEquals(parentRow.getId(), own.getId());
		assertEquals("A", OrgConfigInheritance.createRepository(RemoteSigProv.class).findById(parentRow.getId(), connection).getName());
		// The link now records that the tenant has its own copy.
		assertTrue(DaoFactory.getDao(InheritConfigRepository.class).findConfig(tenant, PROVIDERS, connection).getHasCopy());
	}

	@Test
	void uncheckedGetterReadsTheStoredConfig() throws Exception
	{
		Long org = org(null);
		RemoteSigProv stored = provider("A");
		stored.setOrgId(org);
		OrgConfigInheritance.createRepository(RemoteSigProv.class).insert(stored, connection);
		// Reads the stored row with no allow check; the explicit type argument fixes the return
		// type.
		assertEquals("A", service(OrgConfigInheritance.class).<RemoteSigProv>getConfigUnchecked(org, PROVIDERS, connection).getName());
	}

	@Test
	void unknownConfigIdIsNotFound() throws Exception
	{
		// An id with no matching row gives null instead of an exception.
		assertEquals(null, service(OrgConfigInheritance.class).getConfigById(999L, org(null), PROVIDERS, connection));
	}

	@Test
	void startRegistersEveryConfigTypeAndGuardsTheirDaos()
	{
		// Each config type yields a repository that is a BaseDao.
		for (ConfigType type : ConfigType.values())
		{
			assertInstanceOf(BaseDao.class, OrgConfigInheritance.createConfigRepository(type));
		}
		// DaoFactory refuses to hand out RemoteSigProvDao, while it does give SoftSignUnitDao.
		assertThrows(ServiceClassNotFoundException.class, () -> DaoFactory.getDao(RemoteSigProvDao.class));
		assertInstanceOf(SoftSignUnitDao.class, DaoFactory.getDao(SoftSignUnitDao.class));
	}

	@Test
	void blFactoryGivesTheDaoOfAConfigClassOnly()
	{
		BaseDao<IdProfileConf> dao = BlFactory.getServiceFor(IdProfileConf.class);
		assertInstanceOf(IdProfileConfDao.class, dao);
		// Repeated lookups return the same instance; Org is not a config class and is refused.
		assertSame(dao, BlFactory.getServiceFor(IdProfileConf.class));
		assertThrows(ServiceClassNotFoundException.class, () -> BlFactory.getServiceFor(Org.class));
	}

	@Test
	void gatesRefuseTenantsWhatTheirOrgWithholds() throws Exception
	{
		Long parent = org(null), tenant = org(parent), other = org(parent);
		InheritConfigRepository links = DaoFactory.getDao(InheritConfigRepository.class);
		// The tenant may read but not update providers, and the SignUp action row with a true flag
		// withholds that action from it.
		links.createConfig(tenant, "RemoteSigProv", 1L, true, false, connection);
		DaoFactory.getDao(InheritActionRepository.class).createAction(tenant, "SignUp", true, connection);

		assertTrue(OrgConfigInheritance.isConfigAllowed(UPDATE, parent, connection));
		assertTrue(OrgConfigInheritance.isConfigAllowed(LIST, tenant, connection));
		assertFalse(OrgConfigInheritance.isConfigAllowed(UPDATE, tenant, connection));
		// other has no link for the provider config, so even listing is refused for it, while the
		// root parent keeps both rights.
		assertFalse(OrgConfigInheritance.isConfigAllowed(LIST, other, connection));
		// A method name that no gate knows is allowed.
		assertTrue(OrgConfigInheritance.isConfigAllowed("no.such.Right", other, connection));

		String invite = "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite";
		assertFalse(OrgConfigInheritance.isActionAllowed(invite, tenant, connection));
		// Only the tenant with the action row loses sendSignUpInvite; its sibling keeps it.
		assertTrue(OrgConfigInheritance.isActionAllowed(invite, other, connection));
	}
}
