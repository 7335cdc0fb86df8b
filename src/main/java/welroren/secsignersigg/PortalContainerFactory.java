package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;

import com.amazonaws.services.s3.AmazonS3;

/**
 * <p>The container factory of the portal document service: containers encrypt their documents
 * with the service's document key, so that what they write can be stored as a portal document as
 * it is. Where the portal keeps its documents in S3 (storage type 3), a finished document is
 * handed on as a temporary S3 object, else as a temporary file.
 */
public class PortalContainerFactory extends ContainerFactory
{
	private final RequestContext context;
	private final BaseService service;

	public PortalContainerFactory(RequestContext context, BaseService service)
	{
		// Both directories are read from the configuration once, at construction, so later changes
		// to the configured paths do not move them.
		super(new File(context.getConfiguration().getTempDirectory()), new File(context.getConfiguration().getDataDirectory(), "storage"));
		this.context = context;
		this.service = service;
	}

	/**
	 * @throws IOException if the document key is not there yet (the administrators' shares are
	 *         still missing)
	 */
	@Override
	public StoreContainer create(String fileName, String contentType) throws IOException
	{
		CipherParams key = service.getEncryptionKey();
		// No container is made without the key, so every container this factory makes has one.
		if (key == null)
		{
			throw new IOException("The document encryption key is not available yet: the portal waits for the administrators' shares.");
		}
		return new StoreContainer(this, key, fileName, contentType);
	}

	@Override
	public AmazonS3 getS3Client()
	{
		// Client and bucket both depend on the same storage check, so they are either both set or
		// both null.
		return isS3() ? service.createS3Client(true) : null;
	}

	@Override
	public String getS3Bucket()
	{
		return isS3() ? service.getBucketName() : null;
	}

	private boolean isS3()
	{
		return context.getConfiguration().getStorageType() == BaseService.S3_STORAGE;
	}
}
