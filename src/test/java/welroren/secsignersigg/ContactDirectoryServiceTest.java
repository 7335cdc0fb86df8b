/*
 * Exercises contact directories against the test database: creating a directory, adding entries by
 * SecSign ID or by e-mail, searching them, collecting a contact into a default address book,
 * copying entries, and the rights that shares and an org-wide directory give to a second user.
 * Every call acts for ORG, and for OWNER unless a reader id is passed, so the permission checks
 * compare the owner with a user who owns nothing.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirShare;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

class ContactDirectoryServiceTest extends DatabaseTest
{
	/**
	 * Org and acting user of every call in both tests, except where a separate reader id is
	 * passed.
	 */
	static final Long ORG = 5L, OWNER = 9L;

	/**
	 * Fills only the three fields the entry calls here are given; the tests pass either a SecSign
	 * ID alone or an e-mail address with an optional last name.
	 */
	static SignerDetails signer(String secSignId, String email, String lastName)
	{
		SignerDetails s = new SignerDetails();
		s.setSecSignId(secSignId);
		s.setEmailAddress(email);
		s.setLastName(lastName);
		return s;
	}

	/** User ann of the org, with a profile whose first name is public. */
	void addUserAnn() throws Exception
	{
		UserId user = new UserId();
		user.setOrgId(ORG);
		// The insert fills in the user's id, which the SecSign ID and profile rows below link to,
		// so it has to run first.
		DaoFactory.getDao(UserIdRepository.class).insert(user, connection);
		SecSignID ann = new SecSignID();
		ann.setSecSignId("ann");
		ann.setOrgId(ORG);
		ann.setUserIdId(user.getId());
		DaoFactory.getDao(SecSignIdDao2.class).insert(ann, connection);
		// Only the first name is marked public, so the later search returns "Ann" as first name
		// but a null last name.
		IdProfile profile = new IdProfile();
		profile.setUserIdId(user.getId());
		profile.setFirstName("Ann");
		profile.setFirstNamePublic(true);
		profile.setLastName("Secret");
		profile.setEmailAddress("Ann@Example.com");
		DaoFactory.getDao(ProfileFactory.class).insert(profile, connection);
	}

	@Test
	void createsADirectoryWithEntriesAndFindsThemBack() throws Exception
	{
		addUserAnn();
		ContactDirectoryService service = service(ContactDirectoryService.class);
		// A new directory owned by OWNER; its id is what the entry calls below address.
		Long team = service.createContactDirectory(ORG, OWNER, "Team").getId();
		// An entry by SecSign ID alone: the search below shows its first name taken from ann's
		// public profile data.
		service.createAddressbookEntry(ORG, OWNER, team, signer("ann", null, null));
		service.createAddressbookEntry(ORG, OWNER, team, signer(null, "bob@example.com", "Bob"));
		// Both adds are expected to fail: one gives an address equal to ann's profile address
		// apart from case and no last name, the other an address without an @.
		assertThrows(PortalException.class, () -> service.createAddressbookEntry(ORG, OWNER, team, signer(null, "ann@example.com", null)));
		assertThrows(PortalException.class, () -> service.createAddressbookEntry(ORG, OWNER, team, signer(null, "no mail", "X")));
		// Adding bob's address again does not fail; the external search below finds one entry with
		// last name "Robert", so the existing entry is updated instead of duplicated.
		service.addEntryToAddressbook(ORG, OWNER, team, signer(null, "bob@example.com", "Robert"));

		ContactEntrySearchService search = service(ContactEntrySearchService.class);
		// The upper-case query "ANN" still finds ann; the results are sorted by firstName
		// ascending and the first is taken.
		AddressBookEntry2 ann = search.searchForUserEntries(ORG, OWNER, "ANN", "firstName", true).get(0);
		assertEquals(List.of("ann", "Ann", "Team"), List.of(ann.getSecSignId(), ann.getFirstName(), ann.getAddressBookName()));
		assertEquals(null, ann.getLastName());
		// As the directory's owner, OWNER holds every permission on the entry.
		assertEquals(EnumSet.allOf(AddressbookPermissions.Permission.class), ann.getPermissions());
		// Entries with a SecSign ID are not returned here, so the only match for "example" is
		// bob's entry.
		List<AddressBookEntry2> external = search.searchForExternalEntries(ORG, OWNER, "example", null, true);
		assertEquals(List.of("Robert"), external.stream().map(AddressBookEntry2::getLastName).collect(Collectors.toList()));

		// Collecting carl creates OWNER's default address book, named "Kontakte" for the "de"
		// locale, as the next assertion shows.
		service.ensureContactCollectedInDefaultAddressbook(signer(null, "carl@example.com", "Carl"), OWNER, ORG, "de");
		List<ContactDirectoryTO> books = service.getAllAddressbooksForUser(ORG, OWNER);
		assertEquals(Set.of("Team", "Kontakte"), books.stream().map(ContactDirectoryTO::getName).collect(Collectors.toSet()));
		Long defaultBook = books.stream().filter(b -> b.getName().equals("Kontakte")).findFirst().get().getId();
		// Copies bob's entry into the default book, so OWNER then has four entries: ann, bob, carl
		// and the copy of bob.
		service.copyEntry(ORG, OWNER, List.of(external.get(0).getContactDirEntryId()), defaultBook);
		assertEquals(4, service(ContactDirEntryCollectorService.class).getAllContactDirEntriesForUser(ORG, OWNER).size());
		// Three external entries now match: bob twice and carl, here sorted by title descending.
		assertEquals(3, search.searchForExternalEntries(ORG, OWNER, "example", "title", false).size());
	}

	@Test
	void sharesAndTheOrgDirectoryGiveTheirRights() throws Exception
	{
		ContactDirectoryService service = service(ContactDirectoryService.class);
		Long team = service.createContactDirectory(ORG, OWNER, "Team").getId();
		// An org directory made by PatternTest.directory; the reader already sees it, named "d1",
		// while the Team directory stays hidden from him.
		Long orgBook = PatternTest.directory(service(ContactDirectoryRepository.class), 1L, 1L);
		AddressbookPermissions permissions = service(AddressbookPermissions.class);
		Long reader = 7L;
		assertEquals(List.of("d1"), permissions.getAddressbooks(ORG, reader).stream().map(ContactDirectoryTO::getName).collect(Collectors.toList()));
		// Seeing the org directory gives no right to add entries to it.
		assertFalse(permissions.canCreate(ORG, reader, orgBook));
		assertThrows(PortalException.class, () -> permissions.getContactDirectoryForUser(ORG, reader, team));
		assertThrows(PortalException.class, () -> service.createAddressbookEntry(ORG, reader, team, signer(null, "x@example.com", "X")));

		// Once this share of Team to the reader is saved, he may add entries but not modify the
		// directory.
		ContactDirShare share = PatternTest.share(team, reader, null);
		service(ContactDirShareRepository.class).save(share);
		assertTrue(permissions.canCreate(ORG, reader, team) && !permissions.canModify(ORG, reader, team));
		service.createAddressbookEntry(ORG, reader, team, signer(null, "x@example.com", "X"));
		// Adding is allowed to the reader, deleting the directory is not; only the owner's delete
		// below succeeds.
		assertThrows(PortalException.class, () -> service.deleteContactDirectory(team, ORG, reader));
		// After the org directory is shared with the whole org, the first directory listed for the
		// reader carries exactly VIEW and ADD.
		service(ContactDirShareRepository.class).save(PatternTest.share(orgBook, null, ORG));
		assertEquals(EnumSet.of(AddressbookPermissions.Permission.VIEW, AddressbookPermissions.Permission.ADD), permissions.getAddressbooks(ORG, reader).get(0).getPermissions());

		// Deleting Team as its owner drops it from the reader's list and removes its entries too,
		// leaving no entry rows at all.
		service.deleteContactDirectory(team, ORG, OWNER);
		assertEquals(List.of("d1"), permissions.getAddressbooks(ORG, reader).stream().map(ContactDirectoryTO::getName).collect(Collectors.toList()));
		assertEquals(0, service(ContactDirEntryRepository.class).findAll().size());
	}
}
