/*
 * Checks that removing an email group reference touches only the authorities that match the whole
 * pattern, org and email group together.
 */
package welroren.ca.certmanage.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.BeanTestServer;
import welroren.secsignersigg.RegistAuthDao;

class CertManageBeansTest
{
	@Test
	void emailGroupReferenceIsRemovedFromTheMatchingAuthorities(@TempDir Path dir) throws Exception
	{
		try (Connection c = BeanTestServer.start(dir))
		{
			RegistAuthDao dao = new RegistAuthDao(null, null);
			for (long org : new long[] { 1, 2 })
			{
				RegistAuth auth = new RegistAuth();
				auth.setOrgId(org);
				auth.setEmailGroupId(7L);
				dao.insert(auth, c);
			}
			RegistAuth pattern = new RegistAuth();
			pattern.setOrgId(1L);
			pattern.setEmailGroupId(7L);
			// Two authorities use email group 7; the pattern with org 1 matches one of them, so 1
			// is returned.
			assertEquals(1, dao.removeEmailGroupReference(pattern, c));
			RegistAuth stillSet = new RegistAuth();
			stillSet.setEmailGroupId(7L);
			// Afterwards only org 2's authority still has email group 7, as both find and count
			// show.
			assertEquals(2L, dao.find(stillSet, c).get(0).getOrgId());
			assertEquals(1, dao.count(stillSet, c));
		}
	}
}
