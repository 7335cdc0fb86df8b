/*
 * Exercises query-by-example on the entry table. Each pattern is a ContactDirEntry whose set
 * fields, added conditions, joins, alternatives and order clause become the query that the DAO
 * runs. fill stores four entries before every test: three in directory 1 and Clark in directory 2,
 * and each expected list below follows from those rows. where builds a one-condition pattern, and
 * names runs it, sorting by last name unless the pattern already has an order. Later tests reach
 * repositories and services on the same connection, check audit dates, and check which bad
 * patterns are refused and at which step.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static welroren.secsignersigg.RepositoryTest.entry;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirGrpEnt;
import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;

class PatternTest extends DatabaseTest
{
	ContactDirEntryDao entries;
	ContactDirEntry adams, adamson, brown, clark;

	@BeforeEach
	void fill() throws Exception
	{
		entries = DaoFactory.getDao(ContactDirEntryDao.class);
		adams = entry(1L, "Adams");
		adamson = entry(1L, "adamson");
		brown = entry(1L, "Brown");
		clark = entry(2L, "Clark");
		entries.insertAll(List.of(adams, adamson, brown, clark), connection);
	}

	/**
	 * Patterns without an order get the lastName order so the lists compare stably. This sort puts
	 * upper-case names before lower-case ones, which is why Clark precedes adamson below.
	 */
	List<String> names(ContactDirEntry pattern) throws SQLException
	{
		if (pattern.getMetadata().orderBy == null)
		{
			pattern.setOrderBy("lastName");
		}
		return entries.find(pattern, connection).stream().map(ContactDirEntry::getLastName).collect(Collectors.toList());
	}

	ContactDirEntry where(String field, int op, Object value) throws QueryException
	{
		ContactDirEntry p = new ContactDirEntry();
		p.addCondition(field, op, value);
		return p;
	}

	@Test
	void operators() throws Exception
	{
		// The match is case-sensitive: adam% catches adamson but not Adams, and with LOWER applied
		// to the column both match.
		ContactDirEntry like = where("lastName", BaseConfig.LIKE, "adam%");
		assertEquals(List.of("adamson"), names(like));
		like.setColumnFunction("lastName", BaseConfig.LOWER);
		assertEquals(List.of("Adams", "adamson"), names(like));
		assertEquals(List.of("Clark"), names(where("contactDirectoryId", BaseConfig.GT, 1L)));
		assertEquals(List.of("Clark"), names(where("contactDirectoryId", BaseConfig.GE, 2L)));
		// Directory 1 holds three of the four rows, so LT 2 gives 3 and LE 2 gives all 4.
		assertEquals(3, names(where("contactDirectoryId", BaseConfig.LT, 2L)).size());
		assertEquals(4, names(where("contactDirectoryId", BaseConfig.LE, 2L)).size());
		assertEquals(List.of("Adams", "Clark", "adamson"), names(where("lastName", BaseConfig.NE, "Brown")));
		// Field names match without regard to case: ContactDirEntryId here and LASTNAME further
		// down both name known fields.
		assertEquals(List.of("Brown", "Clark"), names(where("ContactDirEntryId", BaseConfig.IN, Set.of(brown.getId(), clark.getId()))));
		// An empty IN set yields no rows rather than an error, unlike findByIds at the end of the
		// file.
		assertEquals(List.of(), names(where("contactDirEntryId", BaseConfig.IN, Set.of())));
		assertEquals(List.of("Adams", "adamson"), names(where("contactDirEntryId", BaseConfig.NOT_IN, Set.of(brown.getId(), clark.getId()))));

		// sub matches on lastName only, since its directory is null. and matches directory 1 plus
		// a nested LIKE condition, so on its own it finds Adams, because adamson starts
		// lower-case.
		ContactDirEntry sub = entry(null, "Clark");
		ContactDirEntry and = entry(1L, null);
		and.addCondition(where("lastName", BaseConfig.LIKE, "A%"));
		assertEquals(List.of("Adams"), names(and));
		// With the alternative, the pattern reads (directory 1 and LIKE A%) or lastName Clark. As
		// the value of IN it acts as a subquery, so descending returns Clark from directory 2
		// first, then Adams, and NOT_IN returns the other two.
		and.addAlternative(sub);
		ContactDirEntry descending = where("contactDirEntryId", BaseConfig.IN, and);
		descending.setOrderBy("contactDirectoryId DESC, lastName");
		assertEquals(List.of("Clark", "Adams"), names(descending));
		assertEquals(List.of("Brown", "adamson"), names(where("contactDirEntryId", BaseConfig.NOT_IN, and)));

		ContactDirEntry unset = entry(1L, "Brown");
		// Unsetting lastName leaves only the directory filter, so Brown's pattern matches all
		// three rows of directory 1.
		unset.unsetFields(new String[] { "LASTNAME" });
		assertEquals(3, names(unset).size());
	}

	@Test
	void joinKeepsRowsWithAMatchingRowOfTheOtherTable() throws Exception
	{
		ContactDirGrpEntDao links = DaoFactory.getDao(ContactDirGrpEntDao.class);
		// Links Adams to group 10 and Brown to group 11.
		for (ContactDirEntry e : List.of(adams, brown))
		{
			ContactDirGrpEnt link = new ContactDirGrpEnt();
			link.setContactDirGroupId(e == adams ? 10L : 11L);
			link.setContactDirEntryId(e.getId());
			links.insert(link, connection);
		}
		ContactDirEntry other = entry(null, "Brown");
		ContactDirGrpEnt pattern = new ContactDirGrpEnt();
		// The join keeps only links whose contactDirEntryId matches an entry named Brown, so one
		// link remains, group 11, and count honours the join just as find does.
		pattern.addJoin(other, new String[] { "contactDirEntryId" }, new String[] { "contactDirEntryId" });
		assertEquals(11L, links.find(pattern, connection).get(0).getContactDirGroupId());
		assertEquals(1, links.count(pattern, connection));
		// Column lists of different lengths, one name against none, are refused when the join is
		// added.
		assertThrows(SdeException.class, () -> pattern.addJoin(other, new String[] { "a" }, new String[0]));
	}

	@Test
	void repositoriesMatchTheUsersAndTheOrganisationsDirectories() throws Exception
	{
		ContactDirectoryRepository directories = service(ContactDirectoryRepository.class);
		// Three directories in org 5: one owned by user 9, one by user 8, and one owned by user 7
		// with directory type 1.
		Long own = directory(directories, 9L, null), foreign = directory(directories, 8L, null), org = directory(directories, 7L, 1L);
		ContactDirEntryRepository repository = service(ContactDirEntryRepository.class);
		repository.saveAll(List.of(entry(own, "O"), entry(foreign, "F"), entry(org, "G")));
		// After deleting for org 5 and user 9, only Clark and F survive: the entries of user 9's
		// directory, of the typed directory and of directory 1 are gone.
		repository.deleteAllForUser(5L, 9L);
		assertEquals(Set.of("Clark", "F"), repository.findAll().stream().map(ContactDirEntry::getLastName).collect(Collectors.toSet()));

		ContactDirShareRepository shares = service(ContactDirShareRepository.class);
		// One share goes to user 9, one to org 5 and one to user 3. User 9 in org 5 sees the first
		// two, and of those only one is on the foreign directory.
		ContactDirShare toUser = share(own, 9L, null), toOrg = share(foreign, null, 5L);
		shares.saveAll(List.of(toUser, toOrg, share(org, 3L, null)));
		assertEquals(2, shares.findSharedWithUser(5L, 9L).size());
		assertEquals(1, shares.findSharedWithUserInDirectory(5L, 9L, foreign).size());
	}

	/**
	 * Saves a non-default directory in org 5 named after its owner and returns the id that save
	 * assigned to it.
	 */
	static Long directory(ContactDirectoryRepository repository, Long owner, Long type) throws CrudException
	{
		ContactDirectory d = new ContactDirectory();
		d.setOrgId(5L);
		d.setOwnerId(owner);
		d.setName("d" + owner);
		d.setIsDefault(false);
		d.setDirectoryTypeId(type);
		repository.save(d);
		return d.getId();
	}

	/**
	 * Builds an unsaved share of the directory with a user or an org, allowing add but not edit.
	 */
	static ContactDirShare share(Long directory, Long user, Long org)
	{
		ContactDirShare s = new ContactDirShare();
		s.setContactDirectoryId(directory);
		s.setSharedWithUserIdId(user);
		s.setSharedWithOrgId(org);
		s.setAllowAdd(true);
		s.setAllowEdit(false);
		return s;
	}

	@Test
	void auditableEntitiesGetTheirDates() throws Exception
	{
		ContactDirGroupDao groups = DaoFactory.getDao(ContactDirGroupDao.class);
		ContactDirGroup group = new ContactDirGroup();
		group.setContactDirectoryId(1L);
		group.setName("g");
		((BaseConfig) group).assignAttribute("allMustSign", true);
		groups.insert(group, connection);
		// Insert fills dateCreated. The update below, matched by the group as pattern, changes one
		// row and fills dateChanged.
		assertNotNull(groups.findById(group.getId(), connection).getDateCreated());
		ContactDirGroup values = new ContactDirGroup();
		values.setName("h");
		assertEquals(1, groups.update(values, group, connection));
		assertNotNull(groups.findById(group.getId(), connection).getDateChanged());
	}

	@Test
	void badPatternsAreRefused() throws Exception
	{
		// Unknown fields, an unknown operator code, and IN with a single value instead of a
		// collection all fail as soon as the condition is added.
		assertThrows(QueryException.class, () -> where("noSuchField", BaseConfig.EQ, 1L));
		assertThrows(QueryException.class, () -> where("lastName", 99, "x"));
		assertThrows(QueryException.class, () -> where("lastName", BaseConfig.IN, "x"));
		ContactDirEntry injected = new ContactDirEntry();
		// The order clause is not checked when set; the statement fails in the database, raising
		// SQLException when the query runs.
		injected.setOrderBy("lastName; DROP TABLE ContactDirEntry");
		assertThrows(SQLException.class, () -> names(injected));
		ContactDirEntry missing = entry(1L, "x");
		// An unknown table name surfaces as ConfigException on insert.
		missing.setTableName("NoSuchTable");
		assertThrows(ConfigException.class, () -> entries.insert(missing, connection));
		// The repository refuses an empty id set with CrudException.
		assertThrows(CrudException.class, () -> service(ContactDirEntryRepository.class).findByIds(Set.of()));
	}
}
