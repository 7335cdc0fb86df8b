package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import stubs.msgraph.GraphStandIn;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.UserGroupIpRange;

class GroupDirectoryTest extends DatabaseTest
{
	static final Long ORG = 5L;

	InMemoryDirectoryServer ldap;
	ExtLdapDir dir;
	Long ann, staff, approvers, gStaff, gSigners, gApprovers;

	/** An LDAP server where ann is in the group Signers; in the org ann is in Staff, and Signers maps to Approvers. */
	@BeforeEach
	void setUp() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: uid=ann,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann Lee", "sn: Lee", "givenName: Ann", "mail: ann@example.com");
		ldap.add("dn: cn=Signers,dc=example,dc=com", "objectClass: groupOfNames", "cn: Signers", "member: uid=ann,dc=example,dc=com");
		ldap.startListening();
		dir = new ExtLdapDir();
		dir.setOrgId(ORG);
		dir.setServerUrl("ldap://localhost:" + ldap.getListenPort() + "/dc=example,dc=com");
		dir.setBindDn("cn=admin");
		dir.setBindPassword("secret");
		dir.setUserAttributeName("uid");
		DaoFactory.getDao(LdapConnectorDao.class).insert(dir, connection);
		ExtLdapUseCase useCase = new ExtLdapUseCase();
		useCase.setUseCaseType(dir.getId());
		useCase.setPermission(14L);
		DaoFactory.getDao(ExtLdapUseCaseMapper.class).insert(useCase, connection);

		UserId user = new UserId();
		user.setOrgId(ORG);
		DaoFactory.getDao(UserIdRepository.class).insert(user, connection);
		ann = user.getId();
		SecSignID id = new SecSignID();
		id.setSecSignId("ann");
		id.setOrgId(ORG);
		id.setUserIdId(ann);
		DaoFactory.getDao(SecSignIdDao2.class).insert(id, connection);
		staff = group("Staff");
		approvers = group("Approvers");
		UserRole role = new UserRole();
		role.setUserIdId(ann);
		role.setUserGroupId(staff);
		DaoFactory.getDao(UserRoleRepository.class).insert(role, connection);
		ExtUserGroup signers = new ExtUserGroup();
		signers.setOrgId(ORG);
		signers.setName("Signers");
		DaoFactory.getDao(ExtUserGroupDao.class).insert(signers, connection);
		DaoFactory.getDao(UsrGrpExtGrpMapDao.class).createMapping(approvers, signers.getId(), connection);
		GenericUserGroupMapper generic = DaoFactory.getDao(GenericUserGroupMapper.class);
		gStaff = generic.mapToGroup(1L, staff, ORG, connection).getId();
		gApprovers = generic.mapToGroup(1L, approvers, ORG, connection).getId();
		gSigners = generic.mapToGroup(2L, signers.getId(), ORG, connection).getId();
	}

	Long group(String name) throws Exception
	{
		UserGroup group = new UserGroup();
		group.setOrgId(ORG);
		group.setName(name);
		DaoFactory.getDao(UserGroupDao2.class).insert(group, connection);
		return group.getId();
	}

	@AfterEach
	void stopLdap()
	{
		ldap.shutDown(true);
	}

	GroupDirectory directories()
	{
		return GroupDirectoryFactory.create(new ApplicationSession("s", ORG, ann), ORG).addDirectory(DirectoryType.LDAP, 14)
			.addDirectory(DirectoryType.AZUREAD).addDirectory(DirectoryType.SECSIGNIDSERVER);
	}

	@Test
	void findsTheGroupsOfAUserInTheOrgAndAtTheLdapServer() throws Exception
	{
		assertEquals(Set.of(gStaff, gApprovers, gSigners), Set.copyOf(directories().findGroups(ann, connection, true)));
		List<DirectoryGroup> found = directories().searchGroups("sign", connection, true);
		assertEquals(List.of("Signers"), found.stream().map(DirectoryGroup::getName).toList());
	}

	@Test
	void anLdapServerThatIsDownFailsOnlyAStrictLookup() throws Exception
	{
		ldap.shutDown(true);
		assertThrows(ConfigException.class, () -> directories().findGroups(ann, connection, true));
		assertEquals(List.of(gStaff), directories().findGroups(ann, connection, false));
	}

	@Test
	void exportsTheUsersOfTheSessionsLdapDirectory() throws Exception
	{
		ExtLdapDir sessionDir = new ExtLdapDir();
		sessionDir.setLdapConnectorId(dir.getId());
		sessionDir.setUserAttributeName("uid");
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s", ORG, ann, sessionDir));
		Map<String, Map<String, Object>> users = service(UserSearchService2.class).exportUsers("le", null, null);
		assertEquals(Set.of("ann"), users.keySet());
		assertEquals(List.of("Ann Lee", "ann@example.com", "extuser"), List.of(users.get("ann").get("cn"), users.get("ann").get("emailaddress"), users.get("ann").get("type")));
		sessionDir.setOptions("14=(mail=bob*);mail=ann*");
		assertEquals(Set.of("ann"), service(UserSearchService2.class).exportUsers("le", null, null).keySet());
		sessionDir.setOptions("14=(mail=bob*)");
		assertEquals(Map.of(), service(UserSearchService2.class).exportUsers("le", null, null));
		sessionDir.setLdapConnectorId(dir.getId() + 1);
		assertEquals(Map.of(), service(UserSearchService2.class).exportUsers("le", null, null));
	}

	@Test
	void findsAzureGroupsAndAddressesThroughMicrosoftGraph() throws Exception
	{
		GraphStandIn graph = new GraphStandIn("token").addUser("ann", "Ann@example.com", "Signers").addUser("andy", "andy@example.com");
		String url = graph.start();
		try
		{
			AzureSession session = new AzureSession("s", ORG, ann, new AzureGraphClient(url, "token"));
			GroupDirectory azure = GroupDirectoryFactory.create(session, ORG).addDirectory(DirectoryType.AZUREAD);
			assertEquals(Set.of(gApprovers, gSigners), Set.copyOf(azure.findGroups(ann, connection, true)));
			assertEquals("Signers", azure.searchGroups("si", connection, true).get(0).getName());
			ServiceLocator.getInstance().register(ApplicationSession.class, session);
			assertEquals(Set.of("ann@example.com", "andy@example.com"), service(UserSearchService2.class).exportUsers("an", null, null).keySet());
			AzureSession expired = new AzureSession("s", ORG, ann, new AzureGraphClient(url, "old"));
			assertThrows(ConfigException.class, () -> GroupDirectoryFactory.create(expired, ORG).addDirectory(DirectoryType.AZUREAD).findGroups(ann, connection, true));
		}
		finally
		{
			graph.stop();
		}
	}

	@Test
	void checksLoginMembershipWithTheGroupsIpRanges() throws Exception
	{
		UserGroupIpRange range = new UserGroupIpRange();
		range.setUserGroupId(staff);
		range.setIpRange("10.0.0.0/8");
		DaoFactory.getDao(UserGroupIpRangeRepository.class).insert(range, connection);
		UserGroupService2 service = service(UserGroupService2.class);
		ApplicationSession session = new ApplicationSession("s", ORG, ann);
		assertTrue(service.checkLogin(ann, "staff", ORG, session, InetAddress.getByName("10.1.2.3")));
		assertFalse(service.checkLogin(ann, "Staff", ORG, session, InetAddress.getByName("192.168.1.1")));
		assertFalse(service.checkLogin(ann, "Approvers", ORG, session, null));
		assertFalse(service.checkLogin(ann, "Nobody", ORG, session, null));
		UserRole role = new UserRole();
		role.setUserIdId(ann);
		role.setUserGroupId(approvers);
		DaoFactory.getDao(UserRoleRepository.class).insert(role, connection);
		assertEquals(Set.of(staff, approvers), service.findUserGroupIds(ann, ORG));
		assertEquals("Staff", service.findUserGroup(staff, ORG).getName());
	}

	@Test
	void aGroupIsFoundOnlyInItsOwnOrg() throws Exception
	{
		UserGroupService2 service = service(UserGroupService2.class);
		assertEquals("Staff", service.findUserGroup(staff, ORG).getName());
		assertNull(service.findUserGroup(staff, ORG + 1), "the group of org 5, once read, is no group of org 6");
	}
}
