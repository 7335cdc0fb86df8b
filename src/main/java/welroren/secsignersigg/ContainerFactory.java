package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;

import com.amazonaws.services.s3.AmazonS3;

/**
 * <p>Makes the files documents are kept in outside the database: temporary files, storage files
 * (kept for good, e.g. by workflows, which record their paths) and store containers (documents
 * written encrypted to temporary files, see {@link StoreContainer}).
 */
public abstract class ContainerFactory
{
	private final File tempDirectory;
	private final File storageDirectory;

	protected ContainerFactory(File tempDirectory, File storageDirectory)
	{
		this.tempDirectory = tempDirectory;
		this.storageDirectory = storageDirectory;
	}

	/**
	 * A new empty file in the temporary directory.
	 */
	public File createTempFile() throws IOException
	{
		// Called on every use, so a directory removed at run time is made again. Its result is
		// ignored; if the directory cannot be made, createTempFile throws the IOException.
		tempDirectory.mkdirs();
		// createTempFile picks a unique name, so concurrent callers never get the same file. The
		// file is not deleted on exit.
		return File.createTempFile("container-", ".tmp", tempDirectory);
	}

	/**
	 * The directory storage files are made in.
	 */
	public File getStorageDirectory()
	{
		return storageDirectory;
	}

	/**
	 * A new empty file in the storage directory.
	 */
	public File newStorageFile() throws IOException
	{
		// A unique name, as in createTempFile. Callers must record the returned path to find the
		// file again.
		storageDirectory.mkdirs();
		return File.createTempFile("document-", ".bin", storageDirectory);
	}

	/**
	 * A container to write documents to.
	 *
	 * @param fileName the name of the first document, or null
	 * @param contentType the MIME type of the first document, or null
	 */
	public abstract StoreContainer create(String fileName, String contentType) throws IOException;

	/**
	 * The S3 client finished documents are put to as temporary objects, or null to keep them
	 * in temporary files.
	 */
	public AmazonS3 getS3Client()
	{
		// Both S3 methods return null unless a subclass overrides them.
		return null;
	}

	/**
	 * The bucket of {@link #getS3Client()}.
	 */
	public String getS3Bucket()
	{
		return null;
	}
}
