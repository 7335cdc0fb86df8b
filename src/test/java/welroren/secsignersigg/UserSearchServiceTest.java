/*
 * Tests user search and export against a database, seeding rows through DAOs and services and then
 * asserting which keys the result maps hold. The helper user() builds a user id, its SecSign ID
 * and a profile in one org. searchAs() registers an application session for an org and user and
 * then fetches the search service. The scopes passed as a list decide which sources are searched,
 * and the tests show that listing several scopes widens the result. One test exercises the
 * contingent assignment DAO on its own.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Uses the connection and the service lookup that it inherits from DatabaseTest.
 */
class UserSearchServiceTest extends DatabaseTest
{
	/** A user of the org with a profile; returns its user id. */
	Long user(Long org, String name, String first, String last) throws Exception
	{
		// The UserId row must be inserted first, because the SecSign ID and the profile both read
		// user.getId() after this insert to link back to it.
		UserId user = new UserId();
		user.setOrgId(org);
		DaoFactory.getDao(UserIdRepository.class).insert(user, connection);
		SecSignID id = new SecSignID();
		id.setSecSignId(name);
		id.setOrgId(org);
		id.setUserIdId(user.getId());
		DaoFactory.getDao(SecSignIdDao2.class).insert(id, connection);
		IdProfile profile = new IdProfile();
		profile.setUserIdId(user.getId());
		profile.setFirstName(first);
		profile.setLastName(last);
		DaoFactory.getDao(ProfileFactory.class).insert(profile, connection);
		return user.getId();
	}

	UserSearchService2 searchAs(Long org, Long userId) throws Exception
	{
		// The session is registered before the service is fetched, so the searches below run as
		// this user of this org. The tenant assertions depend on seeing only the users of the
		// given org.
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s", org, userId));
		return service(UserSearchService2.class);
	}

	@Test
	void searchesTheOrgsUsersAddressbookAndExternalSigners() throws Exception
	{
		Long ann = user(7L, "ann", "Ann", "Lee");
		user(7L, "bob", "Bob", "Brown");
		// "bobby" also matches "bo" but lives in org 8, so it must not appear in org 7's results.
		user(8L, "bobby", "Bobby", "Other");
		ContactDirectoryService books = service(ContactDirectoryService.class);
		Long book = books.createContactDirectory(7L, ann, "Team").getId();
		books.createAddressbookEntry(7L, ann, book, ContactDirectoryServiceTest.signer("bob", null, null));
		books.createAddressbookEntry(7L, ann, book, ContactDirectoryServiceTest.signer(null, "bo@example.com", "Boe"));
		ExternalUser external = new ExternalUser();
		external.setOrgId(7L);
		external.setEmailAddress("box@example.com");
		// An external user of org 7 that is not in any addressbook, so only the tenant scope can
		// find it.
		DaoFactory.getDao(ExternalUserDao.class).insert(external, connection);
		UserSearchService2 search = searchAs(7L, ann);

		Map<String, Map<String, Object>> tenant = search.searchUsersWithGroups("bo", null, null, List.of(SearchScope.TENANT));
		// Only "bob" is found: "ann" does not contain "bo", and "bobby" belongs to org 8. The "cn"
		// value is the first and last name joined by a space, "Bob" + " " + "Brown".
		assertEquals(Set.of("bob"), tenant.keySet());
		assertEquals("Bob Brown", tenant.get("bob").get("cn"));
		Map<String, Object> fromBook = search.searchUsersWithGroups("bo", null, null, List.of(SearchScope.ADDRESSBOOK)).get("bob");
		// A hit from the addressbook scope carries an origin map that names its source type and
		// the addressbook ("Team").
		assertEquals(Map.of("type", "addressbook", "name", "Team"), fromBook.get("origin"));
		assertEquals(Set.of("bo@example.com"), search.searchExternalSigners("bo", null, List.of(SearchScope.ADDRESSBOOK)).keySet());
		assertEquals(Set.of("bo@example.com", "box@example.com"), search.searchExternalSigners("bo", null, List.of(SearchScope.ADDRESSBOOK, SearchScope.TENANT)).keySet());
	}

	@Test
	void exportsTheOrgsUserGroupsAndTheAddressbookGroups() throws Exception
	{
		Long ann = user(7L, "ann", "Ann", "Lee");
		// Two tenant groups, of which only "Board" contains "boa".
		for (String name : List.of("Board", "Staff"))
		{
			UserGroup group = new UserGroup();
			group.setOrgId(7L);
			group.setName(name);
			DaoFactory.getDao(UserGroupDao2.class).insert(group, connection);
		}
		Long book = service(ContactDirectoryService.class).createContactDirectory(7L, ann, "Team").getId();
		ContactDirGroup2 group = new ContactDirGroup2();
		group.setContactDirectoryId(book);
		group.setName("Boarding");
		group.setAllMustSign(false);
		Long groupId = service(ContactDirectoryGroupService.class).createGroup(7L, ann, group).getId();
		UserSearchService2 search = searchAs(7L, ann);

		// The match ignores case: "BOA" finds "Board", and "Staff" is left out.
		assertEquals(Set.of("Board"), search.exportUsersWithGroups("BOA", null, null, List.of(SearchScope.TENANT)).keySet());
		Map<String, Map<String, Object>> all = search.exportUsersWithGroups("boa", null, null, List.of(SearchScope.ADDRESSBOOK));
		// Under the addressbook scope the tenant group "Board" is still returned. The addressbook
		// group's key is its name, four underscores and its id; a group with id 5 would have the
		// key "Boarding____5".
		assertEquals(Set.of("Board", "Boarding____" + groupId), all.keySet());
		assertEquals(Map.of("type", "addressbook", "name", "Team"), all.get("Boarding____" + groupId).get("origin"));
	}

	@Test
	void confirmingAnAssignmentChangesThatRowOnly() throws Exception
	{
		UsrCntngntAssignDao dao = DaoFactory.getDao(UsrCntngntAssignDao.class);
		// Two unconfirmed assignments to contingent 1, one for user 1 and one for user 2.
		for (long user = 1; user <= 2; user++)
		{
			UsrCntngntAssign assign = new UsrCntngntAssign();
			assign.setUserContingentId(1L);
			assign.setUserIdID(user);
			assign.setConfirmed(false);
			dao.insert(assign, connection);
		}
		// updateConfirmed returns the number of changed rows, which is 1 here.
		assertEquals(1, dao.updateConfirmed(dao.getByUserIdId(2L, connection).getId(), true, connection));
		// Only user 2's row is now confirmed, and user 1's row keeps false.
		assertEquals(List.of(false, true), List.of(dao.getByUserIdId(1L, connection).getConfirmed(), dao.getByUserIdId(2L, connection).getConfirmed()));
		// Updating an assignment with no fields set fails with an SQLException.
		assertThrows(SQLException.class, () -> dao.update(new UsrCntngntAssign(), connection));
	}

	@Test
	void aTenantsContingentScopeAndVisibilityNarrowTheSearch() throws Exception
	{
		Org parent = new Org();
		DaoFactory.getDao(OrgHierarchy.class).insert(parent, connection);
		Org tenant = new Org();
		DaoFactory.getDao(OrgHierarchy.class).insert(tenant, connection);
		Long org = tenant.getId();
		UserConfig config = new UserConfig();
		config.setOrgId(org);
		// User contingents are enabled for the tenant org, so the CONTINGENT scope applies to it.
		config.setEnableUserContngnt(true);
		service(UserConfigService2.class).saveUserConfig(config, org);
		Org toTenant = new Org();
		toTenant.setParentId(parent.getId());
		// The tenant is placed under the parent org.
		DaoFactory.getDao(OrgHierarchy.class).update(toTenant, tenant, connection);
		Long ann = user(org, "ann", "Ann", "Smith");
		Long bob = user(org, "bob", "Bob", "Smith");
		user(org, "carl", "Carl", "Smith");
		// Only ann and bob get confirmed assignments; carl has none.
		for (Long member : List.of(ann, bob))
		{
			UsrCntngntAssign assign = new UsrCntngntAssign();
			assign.setUserContingentId(1L);
			assign.setUserIdID(member);
			assign.setConfirmed(true);
			DaoFactory.getDao(UsrCntngntAssignDao.class).insert(assign, connection);
		}
		UserSearchService2 search = searchAs(org, ann);

		// The CONTINGENT scope alone returns only the assigned users ann and bob.
		assertEquals(Set.of("ann", "bob"), search.searchUsersWithGroups("smi", null, null, List.of(SearchScope.CONTINGENT)).keySet());
		// Adding TENANT brings in carl as well.
		assertEquals(Set.of("ann", "bob", "carl"), search.searchUsersWithGroups("smi", null, null, List.of(SearchScope.CONTINGENT, SearchScope.TENANT)).keySet());
		// With the tenant's own org id as the second argument, all three users are still found.
		assertEquals(Set.of("ann", "bob", "carl"), search.searchUsersWithGroups("smi", org.intValue(), null, List.of(SearchScope.TENANT)).keySet());
		// With the parent org's id in that place, none of the tenant's users are found.
		assertEquals(Set.of(), search.searchUsersWithGroups("smi", parent.getId().intValue(), null, List.of(SearchScope.TENANT)).keySet());
	}
}
