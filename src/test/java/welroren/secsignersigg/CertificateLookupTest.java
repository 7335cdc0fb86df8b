package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.CollectedCert;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * Recipients' encryption certificates: a valid collected one first, else the user's, else none.
 */
class CertificateLookupTest extends DatabaseTest
{
	@Test
	void collectedThenUserCertificate() throws Exception
	{
		long now = System.currentTimeMillis();
		CollectedCert collected = new CollectedCert();
		collected.setOrgId(1L);
		collected.setRecipient("a@x.org");
		collected.setActive(true);
		// Validity runs from one second back to 100 seconds ahead, so the certificate is valid at
		// lookup time.
		collected.setValidNotBefore(new Date(now - 1000));
		collected.setValidNotAfter(new Date(now + 100000));
		// The contents 1 and 2 mark which source each returned entry came from.
		collected.setCertificateData(new byte[] { 1 });
		DaoFactory.getDao(CollectedCertDao.class).insert(collected, connection);
		IdProfile profile = new IdProfile();
		profile.setUserIdId(9L);
		profile.setEmailAddress("b@x.org");
		DaoFactory.getDao(ProfileFactory.class).insert(profile, connection);
		UserCertificate userCert = new UserCertificate();
		userCert.setUserIdId(9L);
		userCert.setCertificate(new byte[] { 2 });
		DaoFactory.getDao(UserCertificateService.class).insert(userCert, connection);

		List<String> recipients = List.of("a@x.org", "b@x.org", "c@x.org");
		byte[][] certs = CertificateLookup.getRecipientCertificates(recipients, 1L, connection);
		assertArrayEquals(new byte[] { 1 }, certs[0]);
		assertArrayEquals(new byte[] { 2 }, certs[1]);
		assertNull(certs[2]);
		assertEquals(List.of("c@x.org"), CertificateLookup.findMissingRecipients(recipients, certs));
		// in another org the collected certificate does not count
		assertNull(CertificateLookup.getRecipientCertificates(List.of("a@x.org"), 2L, connection)[0]);
		// An empty recipient list is refused rather than giving an empty array.
		assertThrows(ConfigException.class, () -> CertificateLookup.getRecipientCertificates(List.of(), 1L, connection));
		// An array whose length differs from the list, 2 against 3, is refused.
		assertThrows(ConfigException.class, () -> CertificateLookup.findMissingRecipients(recipients, new byte[2][]));
	}
}
