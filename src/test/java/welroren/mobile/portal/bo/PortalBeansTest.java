/*
 * Runs the portal's data-access classes against a database that BeanTestServer starts in the
 * per-test temporary directory. The connection is opened before each test and closed after it.
 * Each test inserts beans through a DAO and reads them back by key, by a pattern bean or by an
 * aggregate. It checks which fields survive the round trip and what a miss returns.
 */
package welroren.mobile.portal.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.BeanTestServer;
import welroren.secsignersigg.BinaryValue;
import welroren.secsignersigg.DocHashSigDao;
import welroren.secsignersigg.DocStatusHstryDao;
import welroren.secsignersigg.FolderFactory;
import welroren.secsignersigg.PortalApiAppDao;
import welroren.secsignersigg.SdeDocumentDao;

class PortalBeansTest
{
	@TempDir
	Path dir;
	/**
	 * Connection of the current test, opened in start on that test's temporary directory and
	 * closed in close.
	 */
	Connection c;

	@BeforeEach
	void start() throws Exception
	{
		c = BeanTestServer.start(dir);
	}

	@AfterEach
	void close() throws Exception
	{
		c.close();
	}

	@Test
	void folderAndDocumentsComeBackAndTheirSizesAddUp() throws Exception
	{
		Folder folder = new Folder();
		folder.setOwner("alice@example.com");
		folder.setName("Inbox");
		folder.setFolderType(9L);
		new FolderFactory(null, null).insert(folder, c);
		// After insert, the generated id is on the bean, and getFolderId returns the same value.
		assertEquals(folder.getId(), folder.getFolderId());
		Folder read = new FolderFactory(null, null).findById(folder.getId(), c);
		assertEquals("alice@example.com", read.getOwner());
		assertNotNull(read.getDateCreated());

		SdeDocumentDao documents = new SdeDocumentDao(null, null);
		for (long size : new long[] { 100, 250 })
		{
			SdeDocument document = new SdeDocument();
			document.setFolderId(folder.getId());
			document.setName("doc" + size);
			document.setSize(size);
			document.setVersion(1);
			documents.insert(document, c);
		}
		SdeDocument inFolder = new SdeDocument();
		inFolder.setFolderId(folder.getId());
		// sum adds the size column over the documents matching the pattern's set field, here the
		// folder: 100 + 250 = 350.
		assertEquals(350, documents.sum(inFolder, "size", c));
		inFolder.setFolderId(-1L);
		// A folder id with no documents sums to 0, not null or an error.
		assertEquals(0, documents.sum(inFolder, "size", c));
	}

	@Test
	void hashSignatureAndApplicationAreFoundByTheirKeys() throws Exception
	{
		DocHashSig signature = new DocHashSig();
		signature.setDocumentId(8L);
		signature.setSignature(new byte[] { 3 });
		signature.setHash(new BinaryValue(new byte[] { 4, 5 }));
		DocHashSigDao signatures = new DocHashSigDao(null, null);
		signatures.insert(signature, c);
		assertArrayEquals(new byte[] { 3 }, signatures.findByDocumentId(8L, c).getSignature());
		DocHashSig byHash = new DocHashSig();
		byHash.setHash(new BinaryValue(new byte[] { 4, 5 }));
		// A pattern with only the hash set finds the stored row, and its BinaryValue equals a new
		// one built over the same bytes {4, 5}.
		assertEquals(byHash.getHash(), signatures.find(byHash, c).get(0).getHash());
		// An unknown document id yields null rather than an exception.
		assertNull(signatures.findByDocumentId(9L, c));

		PortalApiApp app = new PortalApiApp();
		app.setApplicationId("com.example.app");
		app.setName("Example");
		PortalApiAppDao apps = new PortalApiAppDao(null, null);
		apps.insert(app, c);
		assertEquals("Example", apps.findByApplicationId("com.example.app", c).getName());
	}

	@Test
	void documentHistoryKeepsTheFieldsOfItsStatusHistory() throws Exception
	{
		DocStatusHstry entry = new DocStatusHstry();
		entry.setDocumentId(8L);
		entry.setStatus(2L);
		entry.setChangedBySecSignId("bob");
		entry.setStatusChangeDate(new java.util.Date(1_000L));
		DocStatusHstryDao history = new DocStatusHstryDao(null, null);
		history.insert(entry, c);
		List<DocStatusHstry> read = history.find(entry, c);
		assertEquals(1, read.size());
		// The entry reads back with type 1, although the test never sets a type, and keeps the
		// changer's ID.
		assertEquals(1, read.get(0).getType());
		assertEquals("bob", read.get(0).getChangedBySecSignId());
	}
}
