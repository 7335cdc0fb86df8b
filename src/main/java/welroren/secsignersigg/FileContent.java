package welroren.secsignersigg;

import java.io.File;

/**
 * <p>Document content held in a file (for the portal's documents: encrypted, written by an upload
 * or a store container). A temporary file belongs to the content: whoever stores it may move it.
 */
public class FileContent extends DocumentContent
{
	private final File file;
	private final boolean temporary;
	private final Digest digest;

	public FileContent(File file, long size, boolean temporary, String mimeType, String name)
	{
		// No hash and no digest, so the default algorithm is recorded.
		this(file, size, temporary, mimeType, name, null, null);
	}

	/**
	 * @param hash the hash of the plain content, or null
	 * @param digest the digest that took the hash, or null (then SHA-256)
	 */
	public FileContent(File file, long size, boolean temporary, String mimeType, String name, byte[] hash, Digest digest)
	{
		// A null file gives a null path. Without a digest the default algorithm name is passed on,
		// while getDigest still returns null.
		super(null, size, mimeType, null, name, file == null ? null : file.getAbsolutePath(), hash,
				digest == null ? Digest.DEFAULT_ALGORITHM : digest.getAlgorithm());
		this.file = file;
		this.temporary = temporary;
		this.digest = digest;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * Whether the file is a temporary one that may be moved (not one of a stored document).
	 */
	public boolean isTemporary()
	{
		return temporary;
	}

	public Digest getDigest()
	{
		return digest;
	}
}
