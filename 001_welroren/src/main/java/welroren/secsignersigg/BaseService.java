package welroren.secsignersigg;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.Date;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * <p>The base of the server's long-lived services (the portal document service): the server's
 * context, the data directory, the S3 storage of documents, and the hooks its subclass implements.
 * Created once at start and started with {@link #start2()}.
 */
public abstract class BaseService
{
	/** The setting of the S3 endpoint (e.g. http://localhost:4566); without it the AWS default. */
	public static final String S3_ENDPOINT = "secsignidportal.s3.endpoint";
	public static final String S3_REGION = "secsignidportal.s3.region";
	public static final String S3_BUCKET = "secsignidportal.s3.bucket";
	public static final String S3_ACCESS_KEY = "secsignidportal.s3.accesskey";
	public static final String S3_SECRET_KEY = "secsignidportal.s3.secretkey";

	private final RequestContext requestContext;
	protected final AuthService authService;
	/** The number of this service among the server's services. */
	protected final int index;
	/** The server's data directory. */
	protected final String dataDirectory;
	/** The S3 bucket of the documents. */
	protected final String bucketName;
	/** The shared S3 client, made on first use. */
	protected AmazonS3 s3Client;

	protected BaseService(RequestContext requestContext, AuthService authService, int index)
	{
		this.requestContext = requestContext;
		this.authService = authService;
		this.index = index;
		this.dataDirectory = requestContext.getConfiguration().getDataDirectory();
		this.bucketName = requestContext.getConfiguration().getProperty(S3_BUCKET, "portal-documents");
	}

	/**
	 * Starts the service's background work.
	 */
	public abstract void start2() throws ConfigException;

	/**
	 * Moves folders (with their subfolders if asked) into the target folder.
	 */
	protected abstract void moveFolders(long[] srcFolderIds, String secsignId, long targetFolderId, boolean includeSubfolders,
			boolean restoreStatus, Connection connection) throws PortalException;

	/**
	 * Throws unless the user (or the holder of the shared access key or auth session) may write to
	 * the folder.
	 */
	protected abstract void requireWriteAccess(long folderId, String senderSecSignId, String accessKey, String authSessionId,
			InetAddress hostAddress, Connection conn) throws PortalException;

	/**
	 * Records a change of a folder in its history (and its parents').
	 */
	protected abstract void updateFolderHistory(long folderId, Date date, String secSignId, int changeType, String comment, int changeDetail,
			boolean updateParents, boolean insertStatus, String initiatorName, String initiatorAddress, Connection connection)
			throws PortalException;

	/**
	 * The server's context (settings, database, DAOs' context).
	 */
	public RequestContext getRequestContext()
	{
		return requestContext;
	}

	/**
	 * The S3 client of the settings' endpoint, region and keys.
	 *
	 * @param shared true for the service's shared client, false for a new one (e.g. for a
	 *            long-running upload)
	 */
	public AmazonS3 createS3Client(boolean shared)
	{
		if (shared && s3Client != null)
		{
			return s3Client;
		}
		DefaultConfigValues config = requestContext.getConfiguration();
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(Boolean.TRUE);
		String region = config.getProperty(S3_REGION, "eu-central-1");
		String endpoint = config.getProperty(S3_ENDPOINT);
		if (endpoint != null)
		{
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
		}
		else
		{
			builder.withRegion(region);
		}
		String accessKey = config.getProperty(S3_ACCESS_KEY);
		if (accessKey != null)
		{
			builder.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, config.getProperty(S3_SECRET_KEY, ""))));
		}
		AmazonS3 client = builder.build();
		if (shared)
		{
			s3Client = client;
		}
		return client;
	}

	public String getBucketName()
	{
		return bucketName;
	}

	/**
	 * The file of a stored document's encrypted content (file storage).
	 */
	public File fileForDocument(long documentId)
	{
		File directory = new File(dataDirectory, "documents");
		directory.mkdirs();
		return new File(directory, "SecSign-Port-Doc-" + documentId);
	}
}
