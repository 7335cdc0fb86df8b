package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * <p>Digests of the stored documents of the signature portal (SHA-256 of their content).
 */
public class DigestService
{
	/**
	 * The digest of the document's content (held in its row or its file).
	 *
	 * @throws ConfigException if the content cannot be read
	 */
	public Digest digest(DocumentRecord document) throws ConfigException
	{
		byte[] content = document.getBytes() != null ? document.getBytes()
			: document.getStoredData() == null ? new byte[0] : WorkflDocumentDao2.loadContent(document);
		Digest digest = new Digest();
		try
		{
			digest.update(new ByteArrayInputStream(content));
		}
		catch (IOException e)
		{
			throw new ConfigException("Cannot digest the document " + document.getId() + ": " + e.getMessage(), e);
		}
		digest.finish();
		return digest;
	}
}
