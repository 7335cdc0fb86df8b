package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupType;
import welroren.bo.EMailGroupUserGrps;

/**
 * The email group DAOs on the server's database.
 */
class EMailGroupDaoTest extends DatabaseTest
{
	@Test
	void savesAndListsGroupTypes() throws Exception
	{
		EMailGroupTypeDao dao = DaoFactory.getDao(EMailGroupTypeDao.class);
		EMailGroupType generated = new EMailGroupType();
		generated.setName("workflow");
		dao.save(generated, connection);
		EMailGroupType fixed = new EMailGroupType();
		fixed.setId(500L);
		fixed.setName("signup");
		dao.save(fixed, connection);
		assertNotNull(generated.getId());
		assertEquals(2, dao.listAll(connection).size());
		assertEquals("signup", dao.findById(500L, connection).getName());
		EMailGroupType again = new EMailGroupType();
		again.setId(500L);
		assertThrows(ConfigException.class, () -> dao.save(again, connection));
		assertEquals(2, dao.listAll(connection).size());
	}

	private EMailGroup group(EMailGroupDao dao, String shortName, boolean isDefault) throws Exception
	{
		EMailGroup g = new EMailGroup();
		g.setOrgId(7L);
		g.setShortName(shortName);
		g.setName(shortName.toUpperCase());
		g.setDefaultGroup(isDefault);
		dao.insert(g, 7L, connection);
		return g;
	}

	@Test
	void storesGroupsAndTheirThemes() throws Exception
	{
		EMailGroupDao dao = new EMailGroupDao(context, null);
		EMailGroup g = group(dao, "sales", false);
		assertEquals("SALES", dao.getById(g.getId(), 7L, connection).getName());
		assertEquals(g.getId(), dao.getByShortName("sales", 7L, connection).getId());
		assertThrows(ConfigException.class, () -> dao.getById(g.getId(), 8L, connection));
		assertThrows(ConfigException.class, () -> group(dao, "sales", false));

		EMailTheme theme = EMailGroupDao.buildTheme(g, "en", context, connection);
		assertEquals("center,top", theme.getNote());
		assertEquals("#FFFFFF", theme.getVersionLabel());
		theme.setTitle("Please sign");
		theme.setNote("right,bottom");
		theme.setEndTime(3L);
		theme.setStartTime(4L);
		assertThrows(ConfigException.class, () -> dao.saveTheme(g.getId(), "de", theme, 8L, connection));
		assertNull(dao.getById(g.getId(), 7L, connection).getHorizontalAlign());
		dao.saveTheme(g.getId(), "de", theme, 7L, connection);
		EMailGroup stored = dao.getById(g.getId(), 7L, connection);
		assertEquals(3L, stored.getHorizontalAlign());
		assertEquals("Please sign", EMailGroupDao.buildTheme(stored, "de", context, connection).getTitle());
		Map<String, Object> map = EMailGroupDao.getMailGroupMap(stored, "de", context, connection);
		assertEquals("right,bottom", map.get("note"));
		assertEquals("emailgroup", map.get("emailgrouptype"));
	}

	@Test
	void deletesGroupButKeepsDefault() throws Exception
	{
		EMailGroupDao dao = new EMailGroupDao(context, null);
		EMailGroup g = group(dao, "hr", false);
		EMailGroup d = group(dao, "default", true);
		EMailGroupUserGrps link = new EMailGroupUserGrps();
		link.setEmailGroupId(g.getId());
		link.setGenericUserGroupId(5L);
		new EMailGroupUserGrpsDao(context, null).insert(link, connection);
		assertThrows(ConfigException.class, () -> dao.delete(d.getId(), 7L, false, connection));
		dao.delete(g.getId(), 7L, false, connection);
		assertTrue(new EMailGroupUserGrpsDao(context, null).findByEmailGroupId(g.getId(), connection).isEmpty());
		assertEquals(1, dao.listByOrg(7L, connection).size());
	}
}
