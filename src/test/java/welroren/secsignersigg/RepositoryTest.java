/*
 * Tests the generic repository services against the test database. The contact entry repository is
 * taken through saving, matching by example, updating, counting and deleting. The contact
 * directory repository refuses invalid entities with a validation error wrapped two levels deep
 * and stores nothing.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.bo.BoErrorType;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirectory;

class RepositoryTest extends DatabaseTest
{
	/**
	 * Null fields do not count as criteria when matching, so entry(7L, null) matches every entry
	 * of directory 7.
	 */
	static ContactDirEntry entry(Long directoryId, String lastName)
	{
		ContactDirEntry e = new ContactDirEntry();
		e.setContactDirectoryId(directoryId);
		e.setLastName(lastName);
		return e;
	}

	@Test
	void repositorySavesFindsUpdatesCountsAndDeletes() throws Exception
	{
		ContactDirEntryRepository repository = service(ContactDirEntryRepository.class);
		ContactDirEntry a = entry(7L, "Adams"), b = entry(7L, "Brown"), c = entry(8L, "Clark");
		repository.saveAll(List.of(a, b, c));
		// saveAll assigns ids in list order, one apart.
		assertEquals(a.getId() + 1, b.getId());

		// Only the directory id is a criterion here, so Adams and Brown match and Clark does not.
		assertEquals(2, repository.findByExample(entry(7L, null)).size());
		assertEquals("Clark", repository.findByIds(Set.of(c.getId())).get(0).getLastName());

		ContactDirEntry where = new ContactDirEntry();
		where.setId(b.getId());
		// The where example sets only b's id, so one row changes; only the last name is set in the
		// values.
		assertEquals(1, repository.updateMatching(where, entry(null, "Baker")));
		assertEquals("Baker", repository.findById(b.getId()).getLastName());
		assertEquals(2, repository.countExisting(entry(7L, null)));

		// Returns the number removed, 2; deleting by directory 8 then takes Clark, leaving
		// nothing.
		assertEquals(2, repository.deleteMatching(entry(7L, null)));
		repository.delete(entry(8L, null));
		assertEquals(0, repository.findAll().size());
		assertNull(repository.findById(a.getId()));
	}

	@Test
	void entityBreakingValidationIsRefused() throws Exception
	{
		ContactDirectoryRepository repository = service(ContactDirectoryRepository.class);
		ContactDirectory directory = new ContactDirectory();
		directory.setOrgId(1L);
		directory.setOwnerId(2L);
		directory.setIsDefault(false);
		// Without a name, saving fails with VALUE_MISSING.
		assertEquals(BoErrorType.VALUE_MISSING, refusal(repository, directory).getErrorType());
		// 256 characters is too long for the name.
		directory.setName("x".repeat(256));
		ValidationException2 tooLong = refusal(repository, directory);
		assertEquals("name", tooLong.getAttribute());
		assertEquals(BoErrorType.VALUE_TOO_LONG, tooLong.getErrorType());
		assertEquals(0, repository.findAll().size());
	}

	private static ValidationException2 refusal(ContactDirectoryRepository repository, ContactDirectory directory)
	{
		CrudException e = assertThrows(CrudException.class, () -> repository.save(directory));
		// The validation exception sits under the cause of the CrudException's cause.
		return assertInstanceOf(ValidationException2.class, e.getCause().getCause());
	}
}
