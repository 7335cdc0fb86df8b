/*
 * Stores one archive entry through ArchiveBo on a test server in a temporary directory, then reads
 * it back by portfolio id and directory name.
 */
package welroren.archive.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.ArchiveBo;
import welroren.secsignersigg.BeanTestServer;

class ArchiveBeansTest
{
	@Test
	void archivedPortfolioIsFoundInItsDirectory(@TempDir Path dir) throws Exception
	{
		try (Connection c = BeanTestServer.start(dir))
		{
			ArchiveBo archive = new ArchiveBo(null, null);
			ArchPortfolio entry = new ArchPortfolio();
			entry.setPortfolioId(5L);
			entry.setDirectoryName("ldap-main");
			entry.setArchiveId("A-5");
			entry.setArchiveDate(new Date(1_700_000_000_000L));
			archive.insert(entry, c);
			ArchPortfolio found = archive.findPortfolio(5L, "ldap-main", c);
			assertEquals("A-5", found.getArchiveId());
			// The date comes back to the exact millisecond it was stored with.
			assertEquals(1_700_000_000_000L, found.getArchiveDate().getTime());
			// The same portfolio id under another directory name finds nothing, so both keys take
			// part in the lookup.
			assertNull(archive.findPortfolio(5L, "other", c));
		}
	}
}
