package welroren.secsignersigg;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * <p>The base of the server's long-lived services (the portal document service): the server's
 * context, the data directory, the S3 storage of documents, and the hooks its subclass implements.
 * Created once at start and started with {@link #start()}.
 */
public abstract class BaseService
{
	/** The setting of the S3 endpoint (e.g. http://localhost:4566); without it the AWS default. */
	public static final String S3_ENDPOINT = "secsignidportal.s3.endpoint";
	/**
	 * Read in createS3Client; without it the region is eu-central-1. Without a bucket setting the
	 * bucket is "portal-documents".
	 */
	public static final String S3_REGION = "secsignidportal.s3.region";
	public static final String S3_BUCKET = "secsignidportal.s3.bucket";
	/**
	 * Without an access key the client keeps the AWS SDK's default credentials chain. A key
	 * without a secret key is paired with an empty secret.
	 */
	public static final String S3_ACCESS_KEY = "secsignidportal.s3.accesskey";
	public static final String S3_SECRET_KEY = "secsignidportal.s3.secretkey";

	/** The storage types of documents: encrypted files in the data directory, S3 objects. */
	protected static final int FILE_STORAGE = 2;
	protected static final int S3_STORAGE = 3;
	/** The prefix of the name of a stored document's file or S3 object, before its id. */
	protected static final String DOCUMENT_NAME_PREFIX = "SecSign-Port-Doc-";

	/**
	 * The same context is kept under all three names; database and secPkiContext never differ from
	 * it.
	 */
	private final RequestContext requestContext;
	/** The server's context, by the names the service's parts use for it. */
	protected final RequestContext database;
	protected final RequestContext secPkiContext;
	/** The server's settings. */
	protected final DefaultConfigValues databaseConfig;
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
		this.database = requestContext;
		this.secPkiContext = requestContext;
		this.databaseConfig = requestContext.getConfiguration();
		this.authService = authService;
		this.index = index;
		this.dataDirectory = requestContext.getConfiguration().getDataDirectory();
		this.bucketName = requestContext.getConfiguration().getProperty(S3_BUCKET, "portal-documents");
		// Either S3 setting builds the shared client here, before start(). Otherwise the first
		// createS3Client(true) builds it.
		if (databaseConfig.getStorageType() == S3_STORAGE || databaseConfig.getUploadStorageMode() == S3_STORAGE)
		{
			createS3Client(true);
		}
	}

	/**
	 * Starts the service's background work.
	 */
	public abstract void start() throws ConfigException;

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
	 * The key the service's documents are encrypted with; null while it is not available (the
	 * administrators' shares are missing).
	 */
	abstract CipherParams getEncryptionKey();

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
		// A shared call reuses the first built client, so later setting changes reach only new
		// unshared clients.
		if (shared && s3Client != null)
		{
			return s3Client;
		}
		DefaultConfigValues config = requestContext.getConfiguration();
		// Path-style addresses (endpoint/bucket/key) keep buckets reachable on custom endpoints
		// where the bucket is not a DNS subdomain.
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(Boolean.TRUE);
		String region = config.getProperty(S3_REGION, "eu-central-1");
		String endpoint = config.getProperty(S3_ENDPOINT);
		// The AWS builder accepts either an endpoint configuration or a region, not both, hence
		// the branch. With an endpoint, the region is the signing region.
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
		// Made on every call so a new document's file can be written; the result is ignored.
		directory.mkdirs();
		return new File(directory, DOCUMENT_NAME_PREFIX + documentId);
	}

	/**
	 * Makes a stored document ready to be read or copied: the file or S3 object of its encrypted
	 * content (by its storage type), and that content as the document's content.
	 *
	 * @param forSecSignId who the document is read for (for the log)
	 */
	protected SdeDocument prepareDocument(SdeDocument document, String forSecSignId)
	{
		// A missing size counts as 0.
		long size = document.getSize() == null ? 0L : document.getSize();
		// The null check comes first because unboxing a null storage type would throw. A null or
		// other type falls to file storage.
		if (document.getStorageType() != null && document.getStorageType() == S3_STORAGE)
		{
			if (document.getS3Key() == null)
			{
				// The key is stored on the document so later reads and writes agree. For example,
				// id 42 gives "SecSign-Port-Doc-42", the same name as its file.
				document.setS3Key(DOCUMENT_NAME_PREFIX + document.getId());
			}
			document.setContent(new S3Content(document.getS3Key(), size, false, null, document.getName()));
		}
		else
		{
			document.setFile(fileForDocument(document.getId()));
			document.setContent(new FileContent(document.getFile(), size, false, null, document.getName()));
		}
		Log.debug("Prepared the document with ID " + document.getId() + " to be read for " + forSecSignId + ".");
		return document;
	}

	/**
	 * The id of the owner's system folder of the type, made (with the name) if the owner has none.
	 *
	 * @param name the name of a new folder; null for the type's own name
	 */
	protected Long getSystemFolderId(long folderType, String name, String owner, Connection connection) throws PortalException
	{
		FolderFactory folders = new FolderFactory(requestContext, null);
		Folder pattern = new Folder();
		pattern.setOwner(owner);
		pattern.setFolderType(folderType);
		try
		{
			// Of several matching folders the first found is used.
			List<Folder> found = folders.find(pattern, connection);
			if (!found.isEmpty())
			{
				return found.get(0).getId();
			}
			Folder folder = new Folder();
			folder.setOwner(owner);
			folder.setFolderType(folderType);
			folder.setName(name != null ? name : systemFolderName(folderType));
			// The returned id is the one insert leaves on the folder.
			folders.insert(folder, connection);
			Log.info("Created the system folder '" + folder.getName() + "' (type " + folderType + ") of SecSign ID '" + owner + "'.");
			return folder.getId();
		}
		catch (Exception e)
		{
			// Any failure, of the lookup or the insert, becomes this PortalException with code
			// 3000000.
			throw new PortalException("Could not find or create the system folder of type " + folderType + " of SecSign ID '" + owner + "'", 3000000, e);
		}
	}

	/**
	 * As {@link #getSystemFolderId(long, String, String, Connection)}, with the type's own name.
	 */
	protected Long getSystemFolderId(long folderType, String owner, Connection connection) throws PortalException
	{
		return getSystemFolderId(folderType, null, owner, connection);
	}

	private static String systemFolderName(long folderType)
	{
		// Types other than 2, 3 and 8 get a generic name, e.g. 5 gives "Folder 5".
		switch ((int) folderType)
		{
			case 2:
				return "Inbox";
			case 3:
				return "Sent";
			case 8:
				return "Applications";
			default:
				return "Folder " + folderType;
		}
	}

	/**
	 * The secret of a shared access link as the owner's client gets it: the URL-safe Base64 text
	 * that the link carries.
	 */
	protected BinaryValue prepareSharedAccessSecret(BinaryValue secret)
	{
		// A missing secret or one without bytes is passed through unchanged.
		if (secret == null || secret.getBytes() == null)
		{
			return secret;
		}
		// The link's text, not the raw secret, is returned as ASCII bytes. For example, 16 secret
		// bytes give 24 Base64 characters before makeUrlSafe.
		return new BinaryValue(sharedAccessText(secret).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The URL-safe Base64 text of a shared access link's secret.
	 */
	protected static String sharedAccessText(BinaryValue secret)
	{
		return StringUtils.makeUrlSafe(Base64Codec.encode(secret.getBytes()));
	}
}
