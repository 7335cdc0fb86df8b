/*
 * Exercises UserDetailsService against rows seeded before each test under session "s" (org 1, user
 * 7). The seed covers a group, procurement patterns, a profile and signature images. The service
 * returns maps keyed by row id as strings, with lower-case column names as inner keys. Pattern
 * rows get ids 1 to 4 in insert order (A, B, C, D). Patterns 1, 2 and 4 belong to generic group 1,
 * while pattern 4 is org 2's.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserDetailsServiceTest extends DatabaseTest
{
	UserDetailsService users;

	@BeforeEach
	void fill() throws Exception
	{
		// The session is registered in the ServiceLocator before the rows are written and before
		// the service is fetched.
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s", 1L, 7L));
		// user 7 is in group 1 (generic group 1) of org 1; patterns 1, 2 of org 1 and 4 of org 2 are
		// the group's, 3 another group's
		sql("INSERT INTO UserGroup (orgId, name) VALUES (1, 'g')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO GenericUserGroup (orgId, type, userGroupId) VALUES (1, 1, 1)",
			"INSERT INTO WflProcurePttrn (customerId, principal, procurePttrnIndex) VALUES (1, 'A', 2), (1, 'B', 1), (1, 'C', 3), (2, 'D', 1)",
			"INSERT INTO WflProcureGrps (wflProcurePttrnId, genericUserGroupId) VALUES (1, 1), (2, 1), (4, 1), (3, 9)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId) VALUES ('alice', 7, 1)",
			"INSERT INTO IdProfile (userIdId, lastName) VALUES (7, 'Adams')",
			"INSERT INTO SigImg (userIdId, image) VALUES (7, X'0102'), (7, X'03'), (8, X'04')");
		users = service(UserDetailsService.class);
	}

	/**
	 * Runs the statements in order on one Statement, which is closed afterwards; the first failing
	 * statement throws and the rest are not run.
	 */
	void sql(String... statements) throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			for (String statement : statements)
			{
				s.execute(statement);
			}
		}
	}

	@Test
	void patternsOfTheUsersGroups() throws Exception
	{
		// Only patterns 1 and 2 are returned: pattern 3 belongs to group 9 and pattern 4 to org 2.
		// Key "2" is row B (index 1), with its id as the Long 2.
		Map<String, Object> details = users.getUserDetails(7L);
		assertEquals(Set.of("1", "2"), details.keySet());
		assertEquals("B", ((Map<?, ?>) details.get("2")).get("principal"));
		assertEquals(2L, ((Map<?, ?>) details.get("2")).get("wflprocurepttrnid"));
		// User 8 has no group, and a null user id gives an empty map rather than an exception.
		assertEquals(Map.of(), users.getUserDetails(8L));
		assertEquals(Map.of(), users.getUserDetails(null));
	}

	@Test
	void portfolioConfig() throws Exception
	{
		sql("INSERT INTO SigAnnotation (orgId, type, width, backgroundImage) VALUES (1, 6, 100, X'05')");
		// With the fourth argument false, the single tree carries the annotation's width 100 and
		// an empty externalannotsettings. With true, the result is keyed "2", "24" and "27". Entry
		// "2" has the single tree's keys, "24" holds the background image bytes, and "27" is
		// empty.
		Map<String, Object> tree = users.getPortfolioConfig(7L, 2L, false, false, 1L);
		assertEquals(100, tree.get("width"));
		assertEquals(Map.of(), tree.get("externalannotsettings"));
		Map<String, Object> all = users.getPortfolioConfig(7L, 2L, false, true, 1L);
		assertEquals(Set.of("2", "24", "27"), all.keySet());
		assertEquals(tree.keySet(), ((Map<?, ?>) all.get("2")).keySet());
		Map<?, ?> image = (Map<?, ?>) ((Map<?, ?>) all.get("24")).get("backgroundimage");
		assertArrayEquals(new byte[] { 5 }, (byte[]) image.get("image"));
		assertEquals(Map.of(), all.get("27"));
	}

	@Test
	void profileAndImages() throws Exception
	{
		// The SigImg rows get ids 1 and 2 for user 7 and id 3 for user 8, so only 1 and 2 appear
		// here.
		Map<String, Object> profile = users.getUserProfile(7L);
		assertEquals("Adams", ((Map<?, ?>) profile.get("idprofile")).get("lastname"));
		assertEquals(Set.of("1", "2"), ((Map<?, ?>) profile.get("sigimglist")).keySet(), "the profile lists every image");
		Map<?, ?> first = (Map<?, ?>) ((Map<?, ?>) profile.get("sigimglist")).get("1");
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) first.get("image"));
		Map<String, Object> images = users.getSigImages(7L);
		// List.copyOf keeps the map's iteration order, so this also checks that the images come in
		// id order.
		assertEquals(List.of("1", "2"), List.copyOf(images.keySet()));
		assertEquals(7L, ((Map<?, ?>) images.get("2")).get("useridid"));
		// no user, no images; a user without SecSign ID, profile and images
		assertEquals(Map.of(), users.getSigImages(null));
		// User 9 has no rows at all, yet the profile still holds both keys, each with an empty
		// map.
		assertEquals(Map.of("idprofile", Map.of(), "sigimglist", Map.of()), users.getUserProfile(9L));
	}
}
