/*
 * Tests the OTP DAO's generate, lookup, count and delete operations, the per-session action type
 * in ActionStore, and DeleteMobileDeviceByHashAction, all against DatabaseTest's connection.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.UserIdOtpDao;
import welroren.user.bo.UserIdOtp;

class LoginAuthTest extends DatabaseTest
{
	@Test
	void otpIsSavedFoundAndDeleted() throws Exception
	{
		UserIdOtpDao dao = DaoFactory.getDao(UserIdOtpDao.class);
		String otp = dao.generateOtp(5L, "a@example.com", 3L, connection);
		assertEquals(28, otp.length());
		assertNotEquals(otp, dao.generateOtp(6L, "b@example.com", 3L, connection));
		List<UserIdOtp> found = dao.findByOtp(otp, connection);
		assertEquals(1, found.size());
		assertEquals(5L, found.get(0).getUserIdId());
		// generateOtp records usecase 1, so findActiveOtps(1, 3) counts both OTPs made with 3 as
		// last argument, while (1, 4) counts none.
		assertEquals(1L, found.get(0).getUsecase());
		assertEquals(2, dao.findActiveOtps(1L, 3L, connection).size());
		assertEquals(0, dao.findActiveOtps(1L, 4L, connection).size());
		assertEquals(1, dao.deleteByUserId(5L, connection));
		assertTrue(dao.findByOtp(otp, connection).isEmpty());
		assertThrows(ConfigException.class, () -> dao.findActiveOtps(null, 3L, connection));
		assertThrows(ConfigException.class, () -> dao.deleteByUserId(null, connection));
	}

	@Test
	void actionTypeIdIsKeptPerSessionAndNullLeavesIt() throws Exception
	{
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s1", 1L, 5L));
		ActionStore store = service(ActionStore.class);
		assertNull(store.getActionTypeId());
		// Setting null after 4 leaves 4 in place, and a new ActionStore from the locator still
		// sees it, so the value follows the registered session. Registering session s2 gives null
		// again.
		store.setActionTypeId(4L);
		store.setActionTypeId(null);
		assertEquals(4L, service(ActionStore.class).getActionTypeId());
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s2", 1L, 6L));
		assertNull(service(ActionStore.class).getActionTypeId());
	}

	@Test
	void devicesWithTheHashAreDeletedOnlyForTheirSecSignId() throws Exception
	{
		try (java.sql.Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO MobileDevice (secSignIdId, mobileDeviceTypeId, deviceHash) VALUES (7, 1, X'0a0b'), (7, 2, X'0a0b'), (8, 1, X'0a0b'), (7, 1, X'0c')");
		}
		welroren.mobile.bo.SecSignID id = new welroren.mobile.bo.SecSignID();
		id.setId(7L);
		id.setSecSignId("alice");
		// The hash comes with colons and capital hex and still matches. Only the two rows of ID 7
		// with that hash go, leaving 2 of the 4.
		new DeleteMobileDeviceByHashAction("0A:0B").execute(id, context, new EmailValidator(), connection);
		assertEquals(2, DaoFactory.getDao(MobileDeviceDao.class).count(new welroren.mobile.bo.MobileDevice(), connection));
		// Once no device of ID 7 has the hash, the action throws AuthException with code 10.
		AuthException none = assertThrows(AuthException.class, () -> new DeleteMobileDeviceByHashAction("0a0b").execute(id, context, new EmailValidator(), connection));
		assertEquals(10, none.getCode());
	}
}
