package welroren.secsignersigg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * <p>Writes documents, one after the other, encrypted into temporary files of its factory, and
 * hashes their plain content. {@link #getDocumentContent()} hands the written document on as
 * {@link FileContent} (the temporary file, now the content's), or, where the factory keeps
 * documents in S3, as {@link S3Content} (a temporary object the file is put to).
 */
public class StoreContainer
{
	private final ContainerFactory factory;
	private final CipherParams key;
	private String fileName;
	private String contentType;
	private File file;
	private EncryptOutputStream output;
	private Digest digest;
	private long size;
	private byte[] hash;
	/** The finished current document, once handed on. */
	private DocumentContent content;

	/**
	 * @param key the key the documents are encrypted with
	 */
	public StoreContainer(ContainerFactory factory, CipherParams key, String fileName, String contentType)
	{
		this.factory = factory;
		this.key = key;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	/**
	 * Starts a new document of the given MIME type; the one before is handed on no more.
	 */
	public void beginDocument(String contentType) throws IOException
	{
		// Finishes the previous document first, so its hash is computed before the fields are
		// reset.
		closeDocument();
		// Cleared so that getDocumentContent finishes the new document instead of returning the
		// old one.
		this.content = null;
		this.contentType = contentType;
		this.file = factory.createTempFile();
		this.digest = new Digest();
		this.size = 0;
		this.hash = null;
		// A fresh random IV for each document, since every document is encrypted with the same
		// key.
		byte[] iv = new byte[key.getIvLength()];
		RequestContext.secureRandom().nextBytes(iv);
		try
		{
			this.output = new EncryptOutputStream(new BufferedOutputStream(new FileOutputStream(file)), key, iv, true, true);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Could not encrypt a document of the store container: " + e.getMessage(), e);
		}
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Writes the stream's bytes to the current document (begun here if none is).
	 *
	 * @param maxLength the most bytes to take from the stream, or null for all
	 */
	public void writeDocument(InputStream in, Long maxLength) throws IOException
	{
		if (output == null)
		{
			beginDocument(contentType);
		}
		// Null means no limit: the loop then runs to the end of the stream.
		long left = maxLength == null ? Long.MAX_VALUE : maxLength.longValue();
		byte[] buffer = new byte[8192];
		while (left > 0)
		{
			// Never reads past the limit; the cast is safe because the value is at most 8192.
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (n < 0)
			{
				break;
			}
			// The hash is over the plain bytes, before encryption.
			digest.accept(buffer, 0, n);
			output.write(buffer, 0, n);
			size += n;
			left -= n;
		}
	}

	/**
	 * The current document, finished: its encrypted file, size, name, type and hash.
	 */
	public DocumentContent getDocumentContent()
	{
		// Returned as is on later calls, so the document is not finished or uploaded twice.
		if (content != null)
		{
			return content;
		}
		try
		{
			// Must come before building the content, because closing computes the hash.
			closeDocument();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not finish the document of the store container: " + e.getMessage(), e);
		}
		com.amazonaws.services.s3.AmazonS3 s3 = factory.getS3Client();
		if (s3 == null)
		{
			content = new FileContent(file, size, true, contentType, fileName, hash, digest);
		}
		else
		{
			// A random object key. After the put the local file is deleted, so the content then
			// lives only in S3.
			String key = "temp-" + java.util.UUID.randomUUID();
			try
			{
				s3.putObject(factory.getS3Bucket(), key, file);
			}
			catch (RuntimeException e)
			{
				throw new IllegalStateException("Could not put the document of the store container to S3: " + e.getMessage(), e);
			}
			file.delete();
			content = new S3Content(key, size, true, contentType, fileName, hash, digest);
		}
		return content;
	}

	/**
	 * The hash of the current document's plain content (finishing it).
	 */
	public byte[] getDocumentHash()
	{
		return getDocumentContent().getHash();
	}

	private void closeDocument() throws IOException
	{
		if (output != null)
		{
			output.close();
			// Clearing the stream makes a second close a no-op, and makes the next writeDocument
			// begin a new document.
			output = null;
			hash = digest.finish();
		}
	}
}
