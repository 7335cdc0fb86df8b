package welroren.secsignersigg;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import welroren.bo.BoErrorType;
import welroren.bo.ContactType;
import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DocumentFlags;
import welroren.mobile.portal.bo.DraftDocument;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.EncrDocReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderChangeType;
import welroren.mobile.portal.bo.FolderFlags;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.HttpReferrer;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.NoteFlags;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.PortalLogin;
import welroren.mobile.portal.bo.PortalOptions;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SecSnIdGroupMbr;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.PersUsrIdSecSignId;
import welroren.user.bo.UserCertificate;

/**
 * Service for folder moves and for listing documents together with their hashes, shared access
 * links, status and notes, gated by the inherited access checks.
 *
 * Service for retrieving encrypted documents (messages) and checking the access permissions
 * to the folders holding them.
 *
 * Handles the messages and documents stored in the portal.
 *
 * Stores, retrieves and deletes portal documents, notes and message drafts in the data base.
 */
// Checks access to folders, documents and messages and copies or moves documents between folders.
public class DocumentPermissionChecker extends IdServerService {
	// -----------------------------------------------------------------------------------------------------------------
	// ---------- Instance Variables ---------------------------------

	/**
	 * Accounts keyed by their SecSign IDs.
	 */

	private CipherParams context;

	private byte[] encryptedFileKey;
	private BigInteger shamirPrime;

	private DocumentCacheStore accessCache;

	private int freeQuotaMb;
	private int premiumQuotaMb;
	private int freeMaxDocSizeMb;
	private int premiumMaxDocSizeMb;
	private int freeDownloadLimitMb;
	private int premiumDownloadLimitMb;
	private RequestDispatcher requestDispatcher;
	private Map<String, UploadPart> pendingRequests;
	private Map<String, MultipartDownload> downloads;
	private Map<String, UploadSession> attachmentMessages;
	private FolderWatcher folderWatcher;
	private MessageCacheStore dataSource;

	public DocumentPermissionChecker(RequestContext requestContext, AuthService authService, int index, Connection connection) throws ConfigException {
		super(requestContext, authService, index);

		DefaultConfigValues defaultConfiguration = requestContext.getConfiguration();

		// Get or create the secret key for the documents encryption
		if (SecretShare.getRequiredShares() > 0) {
			boolean deleteObsoleteContent = defaultConfiguration.isDeleteAllEnabled();
			File file = new File(dataDirectory, "encryptedFileEncryptionKey.aes");
			Log.debug("Reading the encrypted SecSign ID Portal file encryption key from " + file.getAbsolutePath());
			try {
				byte[] encryptedKeyWithPrime = StorageReader.read(file);
				// The first 64 bytes hold the encrypted key, the rest is the Shamir prime
				encryptedFileKey = new byte[64];
				// The remainder after the first 64 bytes is the prime. A file shorter than 64
				// bytes makes this array size negative, and the catch block below then handles the
				// file as if it were missing.
				byte[] primeBytes = new byte[encryptedKeyWithPrime.length - encryptedFileKey.length];
				System.arraycopy(encryptedKeyWithPrime, 0, encryptedFileKey, 0, encryptedFileKey.length);
				System.arraycopy(encryptedKeyWithPrime, encryptedFileKey.length, primeBytes, 0, primeBytes.length);
				shamirPrime = new BigInteger(1, primeBytes);
				Log.debug("Read File encryption key sharing Shamir prime p = " + shamirPrime.toString(16));
			} catch (Exception e) {
				String message = "Could not read the encrypted file encryption key from " + file.getAbsolutePath() + ": " + e.getMessage();
				Log.warn(message);
				Log.error(e);
				// A missing or unreadable key file is recoverable only in two cases: when nothing
				// encrypted has been stored yet, or when the deleteall property permits wiping the
				// stored content. Otherwise startup fails with the original error.
				long storedCount = countEntries(connection);
				if (storedCount < 1) {
					Log.info("The database does not contain any stored documents or messages. Will create a new file encryption key.");
					byte[] data = new byte[32];
					RequestContext.secureRandom().nextBytes(data);
					try {
						// The new random key becomes the file key. shareFileKey also sets
						// "context", so poolShare later reports that no share is needed.
						shareFileKey(data);
					} catch (ServiceException serviceException) {
						throw new ConfigException("Could not share the encrypted file encryption key: " + serviceException.getMessage(), serviceException);
					}
				} else if (deleteObsoleteContent) {
					Log.warn("Will remove all notes at documents and folders because the encryption key is missing and the respective property '" + "secsignidportal.transferredfiles.deleteall" + "' is on.");
					purgeNotes(connection);
					Log.warn("Will remove all " + storedCount + " messages and documents because the encryption key is missing and the respective property '" + "secsignidportal.transferredfiles.deleteall" + "' is on.");
					purgeMessagesAndDocuments(connection);
					try {
						connection.commit();
					} catch (SQLException se) {
						Log.error(se, "Could not commit the database connection after removing all documents and messages");
					}
				} else {
					Log.error("The file encryption key is missing and there are " + storedCount + " stored documents and messages. You may set the property \'" + "secsignidportal.transferredfiles.deleteall" + "\' and start the SecSign Portal server again " + "in order to remove all stored documents and " + "messages and generate a new key.");
					throw new ConfigException(message, e);
				}
			}
			// This check also runs after a successful key read. The server therefore refuses to
			// start while deleteall is on, which stops a later restart from wiping content again.
			if (deleteObsoleteContent) {
				Log.error("The SecSign Portal server will only start if the property \'" + "secsignidportal.transferredfiles.deleteall" + "\' is off.");
				System.exit(242);
			}
		}

		this.requestDispatcher = new RequestDispatcher(requestContext, this);

		this.accountCache = new HashMap<>();
		this.folderCache = new FolderCache(defaultConfiguration.getFolderCacheSize());

		this.downloadLimiter = new DownloadLimiter(defaultConfiguration.getIntProperty("secsignidportal.sharedlink.maxaddresses", 10), 3600000L);
		this.accessCache = new DocumentCacheStore(defaultConfiguration.getDocumentCacheSize(), defaultConfiguration.getDocumentCacheLifetime());

		this.freeQuotaMb = defaultConfiguration.getFreeQuotaMb();
		Log.info("The storage quota for free users is " + this.freeQuotaMb + " MB.");
		this.premiumQuotaMb = defaultConfiguration.getPremiumQuotaMb();
		Log.info("The storage quota for premium users is " + this.premiumQuotaMb + " MB.");

		this.freeMaxDocSizeMb = defaultConfiguration.getFreeMaxUploadMb();
		Log.info("The maximum upload size for free users is " + this.freeMaxDocSizeMb + " MB.");
		this.premiumMaxDocSizeMb = defaultConfiguration.getPremiumMaxUploadMb();
		Log.info("The maximum upload size for premium users is " + this.premiumMaxDocSizeMb + " MB.");

		this.freeDownloadLimitMb = defaultConfiguration.getFreeMaxDownloadMb();
		Log.info("The maximum download size for free users is " + this.freeDownloadLimitMb + " MB.");
		this.premiumDownloadLimitMb = defaultConfiguration.getPremiumMaxDownloadMb();
		Log.info("The maximum download size for premium users is " + this.premiumDownloadLimitMb + " MB.");

		this.pendingRequests = Collections.synchronizedMap(new HashMap<>());

		this.downloads = Collections.synchronizedMap(new HashMap<>());

		this.attachmentMessages = Collections.synchronizedMap(new HashMap<>());

		// When shares are required, "context" stays null until enough administrators contribute
		// shares through poolShare. Without shares, a fixed, predictable key is used instead.
		if (SecretShare.getRequiredShares() > 0) {
			String startMessage = "The SecSign ID Portal has been started and needs your contribution to reassemble the secret key to decrypt the documents in the database. Please contribute your share using the Portal-Start-App on your smart phone.";
			PortalSession.announce(startMessage, this.getRequestContext());
		} else {
			Log.warn("The Portal is configured to run without a secret encryption key shared over several administrators who use the SecSign Portal Start app to start the SecSign Portal. Instead, the SecSign Portal will use a fixed encryption key. Please consider setting the property secsignidportal.required.shares to at least 3 and add the public keys of the administrators in the proerties secsignidportal.approvedstarter.<index>. You will find the public key of each administrator in an e-mail sent by him through the SecSign Portal Start app.");
			byte[] fixedKey = new byte[32];
			for (int i = 0; i < fixedKey.length; ++i) {
				fixedKey[i] = (byte) i;
			}
			try {
				this.shareFileKey(fixedKey);
			} catch (ServiceException serviceException) {
				throw new ConfigException("Could not share the encrypted dummy file encryption key: " + serviceException.getMessage(), serviceException);
			}
		}
	}

	@Override
	public void start() throws ConfigException {
		if (null != this.database) {
			int cleanupInterval = this.getRequestContext().getConfiguration().getCleanupInterval();
			int cleanupAge = this.getRequestContext().getConfiguration().getCleanupAge();
			new MaintenanceThread(this.getRequestContext(), this.database, this.databaseConfig, cleanupInterval, cleanupAge, this.pendingRequests, this.downloads, this.attachmentMessages).start();
		}
		this.folderWatcher = new FolderWatcher(this.getRequestContext(), this);
		this.folderWatcher.start();
		this.cleanupWorker = new SingleDownloadGraceGranter();
		this.cleanupWorker.start();
		this.dataSource = new MessageCacheStore(this.getRequestContext().getConfiguration());
	}

	/**
	 * Replaces the key material in the data directory: previous files whose names start with
	 * "encr" are moved into a timestamped "prev-keys-" subdirectory, and then new shares and a new
	 * encrypted key file are written. The field "context" is always set at the end, whatever the
	 * share configuration is. A null key is rejected, because that is the state before the shares
	 * have been pooled.
	 */
	private final void shareFileKey(final byte[] fileKey) throws ServiceException {
		if (null == fileKey) {
			throw new ServiceException("The file encryption key is not available yet. The SecSign Portal Server's initialization is still running.");
		}
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		final File prevKeysDir = new File(this.dataDirectory, "prev-keys-" + simpleDateFormat.format(new Date()));
		Log.verbose("Moving the previous encrypted shares and the previous encrypted document encryption key to " + prevKeysDir.getAbsolutePath());
		prevKeysDir.mkdirs();
		FilenameFilter filenameFilter = (dir, name) -> name.startsWith("encr");
		File[] oldKeyFiles;
		for (int length = (oldKeyFiles = new File(this.dataDirectory).listFiles(filenameFilter)).length, i = 0; i < length; ++i) {
			final File oldKeyFile = oldKeyFiles[i];
			oldKeyFile.renameTo(new File(prevKeysDir, oldKeyFile.getName()));
		}
		final java.security.SecureRandom secureRandomSource = RequestContext.secureRandom();
		final byte[] data = new byte[32];
		secureRandomSource.nextBytes(data);
		final SecretShare[] shares = SecretShare.getShares();
		if (SecretShare.getRequiredShares() > 0) {
			Log.info("Distributing the random AES key used to encrypt the secret AES key for encrypting the transferred files over " + shares.length + " shares. " + SecretShare.getRequiredShares() + " of these shares are required to reassemble the key and hence to start the SecSign Portal Server.");
			final ShamirSplit split = ShamirScheme.split(data, shares.length, SecretShare.getRequiredShares(), secureRandomSource);
			final SharePoint[] sharePoints = split.getSharePoints();
			for (int j = 0; j < shares.length; ++j) {
				final SecretShare secretShare = shares[j];
				final File shareFile = new File(this.dataDirectory, secretShare.getFileName());
				Log.info("Writing the encrypted share to start the SecSign Portal server for " + secretShare.getName() + " to " + shareFile.getAbsolutePath());
				// This is the modulus length rounded up to whole bytes. For example, a 2048-bit
				// modulus gives (2048 + 7) / 8 = 256 bytes. Both the padded plaintext and the
				// ciphertext are sized to this length.
				final int modulusLength = (secretShare.getModulus().bitLength() + 7) / 8;
				BigInteger bigInteger;
				try {
					// The index and the value are each left-padded to 33 bytes.
					// BigInteger.toByteArray can add a leading sign byte to a 256-bit number, so
					// 33 bytes leaves room for it.
					final byte[] paddedIndex = ByteUtils.padLeft(sharePoints[j].getIndex().toByteArray(), 33);
					final byte[] paddedValue = ByteUtils.padLeft(sharePoints[j].getValue().toByteArray(), 33);
					final byte[] shareBytes = new byte[paddedIndex.length + paddedValue.length];
					// The share is written as value first and index second, for 66 bytes in total.
					// Whatever unpads the share must split it in that same order.
					System.arraycopy(paddedValue, 0, shareBytes, 0, paddedValue.length);
					System.arraycopy(paddedIndex, 0, shareBytes, paddedValue.length, paddedIndex.length);
					bigInteger = new BigInteger(1, PaddingUtils.pad(shareBytes, modulusLength, (byte) 2));
				} catch (Exception ex) {
					throw new ServiceException("Could not pad index and share to start the SecSign Portal server: " + ex.getMessage());
				}
				// This is textbook RSA encryption of the padded share with the administrator's
				// public exponent and modulus. The result can only be reduced if the padded input
				// is smaller than the modulus.
				final BigInteger modPow = bigInteger.modPow(secretShare.getExponent(), secretShare.getModulus());
				byte[] encryptedShare;
				try {
					// The ciphertext is left-padded to the full modulus length, so every share
					// file has the same length for a given key.
					encryptedShare = ByteUtils.padLeft(modPow.toByteArray(), modulusLength);
				} catch (Exception ex2) {
					throw new ServiceException("Modulus too short for the encrypted share: " + ex2.getMessage());
				}
				try {
					java.nio.file.Files.write(shareFile.toPath(), encryptedShare);
				} catch (IOException ex3) {
					throw new ServiceException("Could not write an encrypted share to start the SecSign Portal server to a file: " + ex3.getMessage());
				}
			}
			// The ephemeral AES key that was split into shares encrypts the file key. The
			// encrypted file key is followed in the same file by the Shamir prime. The constructor
			// reads this file back by taking a fixed first 64 bytes as the encrypted key and the
			// rest as the prime, so the encrypted output must stay exactly 64 bytes.
			final CipherParams cipherParams = new CipherParams(data);
			final byte[] iv = new byte[cipherParams.getIvLength()];
			secureRandomSource.nextBytes(iv);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				final EncryptOutputStream encryptOutputStream = new EncryptOutputStream(out, cipherParams, iv, true, false);
				encryptOutputStream.write(fileKey);
				encryptOutputStream.close();
				final byte[] encryptedKey = out.toByteArray();
				final File keyFile = new File(this.dataDirectory, "encryptedFileEncryptionKey.aes");
				Log.debug("New file encryption key sharing Shamir prime p = " + split.getPrime().toString(16));
				Log.info("Writing the encrypted file encryption key and the Shamir prime number to " + keyFile.getAbsolutePath());
				// The prime is appended as a signed BigInteger byte array. The reader uses new
				// BigInteger(1, ...), so a leading zero sign byte is harmless.
				final byte[] primeBytes = split.getPrime().toByteArray();
				final byte[] keyFileContent = new byte[encryptedKey.length + primeBytes.length];
				System.arraycopy(encryptedKey, 0, keyFileContent, 0, encryptedKey.length);
				System.arraycopy(primeBytes, 0, keyFileContent, encryptedKey.length, primeBytes.length);
				java.nio.file.Files.write(keyFile.toPath(), keyFileContent);
			} catch (Exception ex4) {
				throw new ServiceException("Could not encrypt the fixed file encryption AES key with an ephemeral AES key: " + ex4.getMessage());
			}
		}
		// The key actually used for the documents is derived by digesting the file key together
		// with a constant salt. It is never the raw file key, so changing this salt makes every
		// stored document unreadable.
		final Digest digest = new Digest();
		digest.update(fileKey);
		try {
			digest.update("obenHauptBeschutz5".getBytes(StandardCharsets.UTF_8));
			this.context = new CipherParams(digest.digest());
		} catch (Exception ex5) {
			throw new ServiceException("Could not derive the file encryption key: " + ex5.getMessage());
		}
	}

	/**
	 * Collects one decrypted share at a time. It returns -1 if the key is already available, the
	 * not-ready code while too few shares have been pooled, and 0 once the file key has been
	 * recovered and shared again. Sharing again writes fresh shares and a fresh encrypted key
	 * file, so each start rotates the ephemeral key.
	 */
	public int poolShare(final String secSignID, final byte[] decryptedShare) throws ServiceException {
		if (null != this.context) {
			Log.info("The decrypted share is not needed because the file encryption key is available already.");
			return -1;
		}
		byte[] pool;
		try {
			pool = SecretShare.pool(secSignID, decryptedShare, this.shamirPrime);
		} catch (Exception ex) {
			Log.error(ex);
			throw new ServiceException("Could not pool the decrypted share: " + ex.getMessage());
		}
		if (null == pool) {
			return SecretShare.getNotReadyCode();
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] decryptedFileKey;
		try {
			final CipherParams cipherParams = new CipherParams(pool);
			final DecryptOutputStream decryptOutputStream = new DecryptOutputStream(out, cipherParams, false, false);
			// The 64-byte encrypted file key that the constructor read is decrypted with the key pooled
			// from the shares.
			decryptOutputStream.write(this.encryptedFileKey);
			decryptOutputStream.close();
			decryptedFileKey = out.toByteArray();
		} catch (Exception ex) {
			throw new ServiceException("Could not decrypt the file encryption key: " + ex.getMessage());
		}
		Log.info("The SecSign Portal Server file encryption key is available now.");
		try {
			this.shareFileKey(decryptedFileKey);
			return 0;
		} catch (Exception ex) {
			Log.error(ex);
			throw new ServiceException("Could not share the file encryption key: " + ex.getMessage());
		}
	}

	/**
	 * The watcher of the folders clients subscribed to (running once the service is started).
	 */
	FolderWatcher getFolderWatcher() {
		return this.folderWatcher;
	}

	public ConnectionHandler openSession(final Socket socket) {
		String peerIdentifier = null;
		if (socket instanceof TlsRecordLayer) {
			peerIdentifier = ((TlsRecordLayer) socket).getPeerIdentifier();
		}
		// The peer identifier stays null for sockets that are not TLS, so parseId receives null in
		// that case.
		final Long value = UrlBuilder.parseId(peerIdentifier);
		return new PortalSession(this.requestDispatcher, socket, value);
	}

	public long createApplicationFolder(@NotNull final String secSignID, @NotNull final String applicationId, final Connection connection) throws PortalException {
		Objects.requireNonNull(secSignID, "Missing the requesters's SecSign ID in create-application-folder-request.");
		Objects.requireNonNull(applicationId, "Missing the application id in create-application-folder-request.");
		final PortalApiApp application = this.getApiApp(applicationId, connection);
		if (application == null) {
			throw new PortalException("Could not find any application with the application id '" + applicationId + "' requested by SecSign ID '" + secSignID + "'.");
		}
		// The new application folder is placed under the requester's special folder of type 8.
		final Long parentFolderId = this.getSystemFolderId(8L, secSignID, connection);
		final FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
		Log.info("Creating the folder '" + application.getName() + "', application=" + application.getApplicationId() + " for SecSign ID " + secSignID + ".");
		final Folder folder = new Folder();
		folder.setOwner(secSignID);
		folder.setName(application.getName());
		folder.setApplicationId(application.getApplicationId());
		folder.setFolderType(9L);
		folder.setParentId(parentFolderId);
		folder.setAccessType(4L);
		folder.setViewMode(2L);
		folder.setSystemFlag(1);
		try {
			folderFactory.insert(folder, connection);
		} catch (Exception ex) {
			Log.error(ex, "Could not create the application folder '" + application.getName() + "' for SecSign ID " + secSignID + " with parent folder ID " + parentFolderId + ".");
			throw new PortalException("Could not create the folder '" + application.getName() + "' for SecSign ID " + secSignID, ex);
		}
		// The folder ID is narrowed to int before it is widened back to long, so IDs above
		// Integer.MAX_VALUE would wrap.
		return folder.getFolderId().intValue();
	}

	public Folder getFolder(final long folderId, final String secSignId, final String appID, final boolean retrieveNotes, final boolean retrieveAccessData, final boolean retrieveShares, final String accessId, final String accessSecret, final InetAddress inetAddress, final Connection connection) throws PortalException {
		boolean decryptMessages = false;
		try {
			this.requireReadAccess(folderId, secSignId, accessId, accessSecret, inetAddress, connection);
			// Notes are decrypted only for access made through an access id and secret, not for
			// access by SecSign ID alone.
			if (null != accessId) {
				decryptMessages = true;
			}
		} catch (PortalException ex) {
			throw new PortalException("Access not allowed to read folder", 5000000, ex);
		}
		return this.loadFolderDetails(folderId, secSignId, null, appID, retrieveAccessData, retrieveShares, retrieveNotes, decryptMessages, connection);
	}

	final Folder getFolderById(final long folderId, final Connection connection) throws PortalException {
		return this.loadFolder(folderId, null, null, null, false, false, false, connection);
	}

	protected Folder loadFolder(final long folderId, final String requester, final String owner, final String appID, final boolean retrieveAccessData, final boolean retrieveShares, final boolean retrieveNotes, final Connection connection)
			throws PortalException {
		return this.loadFolderDetails(folderId, requester, owner, appID, retrieveAccessData, retrieveShares, retrieveNotes, false, connection);
	}

	private final Folder loadFolderDetails(final long folderId, final String requester, final String owner, final String appID, final boolean retrieveAccessData, final boolean retrieveShares, final boolean retrieveNotes,
	                                       final boolean decryptMessages, final Connection connection)
			throws PortalException {
		final FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
		final Folder folder = new Folder();
		folder.setFolderId(folderId);
		if (owner != null) {
			folder.setOwner(owner);
		}
		List< Folder > folders;
		try {
			folders = folderFactory.select(folder, connection);
		} catch (Exception ex) {
			throw new PortalException("Could not retrieve the folder with the ID " + folderId + " of SecSign ID '" + owner + "': " + ex.getMessage(), ex);
		}
		final int size = folders.size();
		// The lookup by ID, plus the owner when one is given, must match exactly one row. Zero
		// matches also raise error 1040000, so a folder that belongs to another owner looks the
		// same as a folder that does not exist.
		if (size != 1) {
			throw new PortalException("Found " + size + " instances of the folder with the ID " + folderId + " in the data base.", 1040000);
		}
		final Folder folder2 = folders.get(0);
		final FolderStatusFactory folderStatusFactory = new FolderStatusFactory(this.getRequestContext(), null);
		final FolderStatus folderStatus = new FolderStatus();
		folderStatus.setFolderId(folder2.getFolderId());
		List< FolderStatus > statuses;
		try {
			statuses = folderStatusFactory.select(folderStatus, connection);
		} catch (Exception ex2) {
			throw new PortalException("Could not retrieve the folder status for folder with the ID " + folderId + " of SecSign ID '" + owner + "': " + ex2.getMessage(), ex2);
		}
		// Status and flags are optional. At most one row of each is allowed, and more than one is
		// an error.
		if (!statuses.isEmpty()) {
			if (statuses.size() != 1) {
				throw new PortalException("Could not retrieve folder status of folder '" + folder2.getFolderId() + " of the SecSign ID '" + owner + "'. Found " + statuses.size() + " instances of the folder status in the data base instead of 1.", 1040000);
			}
			folder2.setStatus(statuses.get(0));
		}
		// Flags are stored per user. The requester takes precedence over the owner when choosing
		// whose flags to load.
		if (owner != null || requester != null) {
			final FolderFlagsFactory folderFlagsFactory = new FolderFlagsFactory(this.getRequestContext(), null);
			final FolderFlags folderFlags = new FolderFlags();
			folderFlags.setFolderId(folder2.getFolderId());
			if (requester != null) {
				folderFlags.setSecSignId(requester);
			} else if (owner != null) {
				folderFlags.setSecSignId(owner);
			}
			List< FolderFlags > flags;
			try {
				flags = folderFlagsFactory.select(folderFlags, connection);
			} catch (Exception ex3) {
				throw new PortalException("Could not retrieve the folder flags for folder with the ID " + folderId + " of SecSign ID '" + owner + "': " + ex3.getMessage(), ex3);
			}
			if (!flags.isEmpty()) {
				if (flags.size() != 1) {
					throw new PortalException("Could not retrieve folder flags of folder '" + folder2.getFolderId() + " of the SecSign ID '" + owner + "'. Found " + flags.size() + " instances of the folder status in the data base instead of 1.", 1040000);
				}
				folder2.setFlags(flags.get(0));
			}
		}
		if (retrieveNotes) {
			final List<Note> notes = this.queryNotes(requester, folder2.getFolderId(), null, null, null, false, decryptMessages, connection);
			if (!notes.isEmpty()) {
				folder2.setNotes(notes.toArray(new Note[0]));
			}
		}
		if (retrieveAccessData) {
			final FolderAccessFactory folderAccessFactory = new FolderAccessFactory(this.getRequestContext(), null);
			Log.info("Retrieving the shared folder access data for folder with ID " + folderId + ".");
			final FolderAccess folderAccess = new FolderAccess();
			folderAccess.setFolderId(folderId);
			// Without an application id, the filter column is set to "applicationId". With one,
			// only the access entries of that application are returned.
			if (appID == null) {
				folderAccess.setNullFields(new String[] { "applicationId" });
			} else {
				folderAccess.setApplicationId(appID);
			}
			// A requester who is not the owner sees only their own access entries. The owner sees
			// all of them.
			if (!folder2.getOwner().equals(requester)) {
				folderAccess.setSecSignId(requester);
			}
			List< FolderAccess > accesses;
			try {
				accesses = folderAccessFactory.select(folderAccess, connection);
			} catch (Exception ex4) {
				throw new PortalException("Could not retrieve the shared folder access data for folder with ID " + folderId + ".", ex4);
			}
			if (!accesses.isEmpty()) {
				folder2.setAccesses(accesses.toArray(new FolderAccess[0]));
			}
		}
		if (retrieveShares) {
			final SharedAccessDao sharedAccessDao = new SharedAccessDao(this.getRequestContext(), null);
			Log.debug("Retrieving the shared access link accessible by SecSign ID '" + requester + "' of owner '" + owner + "'.");
			final SharedAccess sharedAccess = new SharedAccess();
			sharedAccess.setOwnerSecSignId(owner);
			sharedAccess.setFolderId(folderId);
			List< SharedAccess > sharedAccesses;
			try {
				sharedAccesses = sharedAccessDao.select(sharedAccess, connection);
			} catch (Exception ex5) {
				throw new PortalException("Could not get number of shared access links on folders donored by SecSign ID '" + requester + "' of owner '" + owner + "'.", ex5);
			}
			if (!sharedAccesses.isEmpty()) {
				for (final SharedAccess sharedAccess2 : sharedAccesses) {
					sharedAccess2.setFolderInfo(getFolderPath(sharedAccess2.getFolderId()));
				}
				folder2.setSharedAccesses(sharedAccesses);
			}
		}
		return folder2;
	}

	public Folder[] getSubfolders(final long folderId, final String secSignId, final boolean loadAccessData, final boolean loadSharedAccesses, final boolean loadNotes, final String accessId, final String accessSecret, final InetAddress inetAddress, final Connection connection) throws PortalException {
		try {
			this.requireReadAccess(folderId, secSignId, accessId, accessSecret, inetAddress, connection);
		} catch (PortalException ex) {
			throw new PortalException("user has not the rights to read folder", 5000000, ex);
		}
		return this.getFolders(secSignId, null, folderId, null, loadAccessData, loadSharedAccesses, loadNotes, true, true, connection);
	}

	public Folder[] listFoldersByIds(final String secSignId, final String[] ids, final boolean loadAccessData, final Connection connection) throws PortalException {
		return this.getFolders(secSignId, secSignId, null, ids, loadAccessData, true, true, true, false, connection);
	}

	public Folder[] listDeletedFolders(final String secSignId, final Connection connection) throws PortalException {
		final FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
		Log.info("Retrieving the deleted folders of owner SecSign ID '" + secSignId + "'.");
		final Folder folder = new Folder();
		folder.setOwner(secSignId);
		folder.setNotNullFields(new String[] { "dateDeleted" });
		List< Folder > folders;
		try {
			folders = folderFactory.select(folder, connection);
		} catch (Exception ex) {
			throw new PortalException("Could not retrieve deleted folders of SecSign ID '" + secSignId + "'", ex);
		}
		// Returns null, not an empty array, when there are no deleted folders.
		return folders.isEmpty() ? null : folders.toArray(new Folder[0]);
	}

	public List<Folder> listAcceptedFolders(final String secSignId, final String applicationId, final boolean acceptedOnly, final Connection connection) throws PortalException {
		return this.collectAcceptedFolders(secSignId, applicationId, acceptedOnly, false, false, connection);
	}

	/**
	 * Starts from the folders shared with the user. It then adds, per owner, every folder that is
	 * not deleted and that descends from an accepted folder. The result holds each folder ID once.
	 */
	private final List<Folder> collectAcceptedFolders(final String secSignId, final String applicationId, final boolean acceptedOnly, final boolean includeDeleted, final boolean loadAllOwnerFolders, final Connection connection)
			throws PortalException {
		final long currentTimeMillis = System.currentTimeMillis();
		final FolderAccess[] sharedFolders = this.getSharedFolders(secSignId, applicationId, acceptedOnly, includeDeleted, connection);
		final Map<Long, Folder> hashMap = new HashMap<>();
		final HashMap<String, HashSet<Long>> hashMap2 = new HashMap<>();
		final Set<String> set = new HashSet<>();
		if (sharedFolders != null) {
			for (final FolderAccess folderAccess : sharedFolders) {
				final Folder folder = folderAccess.getFolder();
				// Each shared folder carries only the access entry that made it visible to this
				// user.
				folder.setAccesses(new FolderAccess[] { folderAccess });
				hashMap.put(folder.getFolderId(), folder);
				set.add(folder.getOwner());
				if (!hashMap2.containsKey(folder.getOwner())) {
					hashMap2.put(folder.getOwner(), new HashSet<>());
				}
				hashMap2.get(folder.getOwner()).add(folder.getFolderId());
			}
		}
		final FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
		final boolean loadAccessData = false;
		final boolean loadSharedAccesses = true;
		final boolean loadNotes = true;
		final boolean includeSubfolders = false;
		final boolean decryptNotes = false;
		for (final String owner : set) {
			Folder[] array = null;
			if (loadAllOwnerFolders) {
				final Folder folder = new Folder();
				folder.setOwner(owner);
				List< Folder > ownerFolders = null;
				try {
					ownerFolders = folderFactory.select(folder, connection);
				} catch (Exception ex) {
					// A failed lookup for one owner is logged and skipped, so the other owners'
					// folders are still returned.
					Log.error(ex, "Could not retrieve the folders with of SecSign ID '" + owner + "'");
				}
				if (ownerFolders != null && !ownerFolders.isEmpty()) {
					array = ownerFolders.toArray(new Folder[0]);
				}
			} else {
				array = this.getFolders((String)null, owner, (Long)null, (String[])null, loadAccessData, loadSharedAccesses, loadNotes, includeSubfolders, decryptNotes, connection);
			}
			if (array != null) {
				final HashSet<Long> acceptedIds = hashMap2.get(owner);
				// Repeat until no further subfolder of an accepted folder is found
				boolean changed = true;
				// This is a fixed-point pass. Array order is arbitrary, so a child may appear
				// before its parent is accepted. The loop ends because every pass that changes
				// something adds at least one new ID, and IDs come from a finite array.
				while (changed) {
					changed = false;
					for (final Folder folder2 : array) {
						if (folder2.getDateDeleted() == null && acceptedIds.contains(folder2.getParentId()) && !hashMap.containsKey(folder2.getFolderId())) {
							acceptedIds.add(folder2.getFolderId());
							hashMap.put(folder2.getFolderId(), folder2);
							changed = true;
						}
					}
				}
			}
		}
		Log.info("Getting accepted folder by owner took " + (System.currentTimeMillis() - currentTimeMillis) + "ms.");
		return new ArrayList<>(hashMap.values());
	}


		/**
		 * Returns the folders below parentFolderId owned by or shared with ownerSecSignId,
		 * optionally enriched with status, flags, notes and share data. Either ownerSecSignId or
		 * parentFolderId must be set, otherwise a PortalException is thrown. Returns null when no
		 * folder matches.
		 */
		private final Folder[] getFolders(final String secSignId, final String ownerSecSignId, final Long parentFolderId, final String[] searchTerms, final boolean includeDeleted, final boolean withNotes, final boolean withFlags, final boolean withSharedAccess, final boolean includeSharedFolders, Connection connection) throws PortalException
		{
			FolderFactory folderFactory = new FolderFactory(getRequestContext(), null);
			if(ownerSecSignId != null)
				Log.debug("Retrieving the folders " + (parentFolderId == null ? "" : "in the folder with ID " + parentFolderId + " ") + "owned or accessible by SecSign ID '" + ownerSecSignId + "'.");
			else if(parentFolderId == null)
				throw new PortalException("Either the owner SecSign ID or the parent folder ID has to be set in getFolders.");
			else
				Log.debug("Retrieving the folders in the folder with ID " + parentFolderId + ".");
			// Only the first search term reaches the database query; further terms are applied in
			// memory after the query returns.
			boolean filterSearchByTerm = searchTerms != null && searchTerms.length > 0 && !searchTerms[0].isEmpty();
			Folder ownFolderFilter = new Folder();
			ownFolderFilter.setParentId(parentFolderId);
			ownFolderFilter.setOwner(ownerSecSignId);
			FolderAccess accessTemplate = new FolderAccess();
			// Setting folderId on the template marks it as the only column the FolderAccess
			// sub-select returns, so the folderId condition below can compare against it.
			accessTemplate.setFolderId(Long.valueOf(1L));
			FolderAccess permissionFilter = new FolderAccess();
			permissionFilter.setSecSignId(ownerSecSignId);
			permissionFilter.setSelectColumns(accessTemplate);
			permissionFilter.setTableName("FolderAccess");
			Folder sharedFilterCriteria = new Folder();
			sharedFilterCriteria.setParentId(parentFolderId);
			if(!includeDeleted)
			{
				ownFolderFilter.setNullConditions(new String[] { "dateDeleted" });
				sharedFilterCriteria.setNullConditions(new String[] { "dateDeleted" });
			}
			Folder criteria = new Folder();
			List<Folder> folders;
			try
			{
				if(filterSearchByTerm)
				{
					String searchTerm = searchTerms[0];
					ownFolderFilter.setColumnFunction("Name", BaseConfig.LOWER);
					// The Name column is passed through a column function and matched with a
					// pattern wrapped in '%', so the first term matches anywhere inside the name.
					ownFolderFilter.addCondition("Name", BaseConfig.LIKE, '%' + searchTerm + '%');
					Folder secSignIdFilter = new Folder();
					secSignIdFilter.setColumnFunction("owner", BaseConfig.LOWER);
					secSignIdFilter.addCondition("owner", BaseConfig.LIKE, '%' + searchTerm + '%');
					Folder nameFilter = new Folder();
					nameFilter.setColumnFunction("Name", BaseConfig.LOWER);
					nameFilter.addCondition("Name", BaseConfig.LIKE, '%' + searchTerm + '%');
					// For shared folders the first term may match either the folder name or the
					// owner's SecSign ID.
					nameFilter.addAlternative(secSignIdFilter);
					sharedFilterCriteria.addCondition(nameFilter);
				}
				if(includeSharedFolders)
				{
					FolderAccess permissionCriteria = new FolderAccess();
					permissionCriteria.addCriteria(permissionFilter);
					// With shared folders included, both criteria are combined: folders owned by
					// the ID and folders whose ID appears in FolderAccess rows for that ID.
					sharedFilterCriteria.addCondition("folderId", BaseConfig.IN, permissionCriteria);
					criteria.addCriteria(ownFolderFilter);
					criteria.addCriteria(sharedFilterCriteria);
				}
				else
				{
					criteria = ownFolderFilter;
				}
				folders = new ArrayList<>(folderFactory.find(criteria, connection));
			}
			catch (Exception e)
			{
				throw new PortalException("Could not retrieve the folders of SecSign ID '" + ownerSecSignId + "' with parent folder ID " + parentFolderId, e);
			}
			// The further search terms have to be contained in the folder name.
			if(!folders.isEmpty() && searchTerms != null && searchTerms.length > 1)
			{
				Iterator<Folder> iterator = folders.iterator();
				while(iterator.hasNext())
				{
					Folder folder = iterator.next();
					for(int i = 1; i < searchTerms.length; ++i)
					{
						if(searchTerms[i] == null || searchTerms[i].isEmpty())
							continue;
						String searchTerm = searchTerms[i].toLowerCase();
						if(folder.getName().toLowerCase().contains(searchTerm))
							continue;
						iterator.remove();
						break;
					}
				}
			}
			// An empty result is returned as null, not as an empty array, so callers must check
			// for null.
			Folder[] folderArray = folders.isEmpty() ? null : folders.toArray(new Folder[0]);
			long folderCount = null == folderArray ? 0L : folderArray.length;
			HashMap<Long, Folder> folderMap = new HashMap<>();
			// Folder IDs in batches of at most 1000 entries.
			ArrayList<List<Long>> folderIdBatches = new ArrayList<>();
			if(folderCount > 0L)
			{
				// Folders are split into ID batches of at most 1000 so each IN condition stays
				// bounded; for example 2500 folders give ceil(2.5) = 3 batches of 1000, 1000 and
				// 500 IDs.
				int batchCount = (int)Math.ceil((float)folderArray.length / 1000.0f);
				for(int i = 0; i < batchCount; ++i)
					folderIdBatches.add(new ArrayList<>());
				for(int i = 0; i < folderArray.length; ++i)
				{
					Folder folder;
					folder = folderArray[i];
					folderMap.put(folder.getId(), folder);
					// Index i / 1000 selects the batch, so entries 0-999 land in batch 0 and entry
					// 1000 starts batch 1, matching the count computed above.
					folderIdBatches.get(i / 1000).add(folder.getId());
				}
			}
			if(!folderIdBatches.isEmpty() && !folderMap.isEmpty())
			{
				var statusFactory = new FolderStatusFactory(getRequestContext(), null);
				FolderStatus folderStatusFilterCriteria = new FolderStatus();
				List<FolderStatus> statuses = new ArrayList<>();
				var iterator = folderIdBatches.iterator();

				while (iterator.hasNext())
				{
					List<FolderStatus> status;
					var batch = iterator.next();
					status = null;
					try
					{
						// The same criteria object is reused for every batch, so each pass calls
						// addCondition on it again before the query runs.
						folderStatusFilterCriteria.addCondition("FolderId", BaseConfig.IN, batch);
						status = statusFactory.find(folderStatusFilterCriteria, connection);
					}
					catch (Exception e)
					{
						// A failed status query for one batch is only logged; the folders of that
						// batch are returned without a status instead of failing the whole call.
						Log.error(e);
					}
					if(null == status)
						continue;
					statuses.addAll(status);
				}
				Iterator<FolderStatus> iterator2 = statuses.iterator();
				while (iterator2.hasNext())
				{
					var folderStatus = iterator2.next();
					var folder = folderMap.get(folderStatus.getFolderId());
					if(null == folder)
						continue;
					folder.setStatus(folderStatus);
				}
			}
			if(withFlags && !folderIdBatches.isEmpty() && !folderMap.isEmpty())
			{
				FolderFlagsFactory folderFlagsFactory = new FolderFlagsFactory(getRequestContext(), null);
				FolderFlags folderFlagsFilterCriteria = new FolderFlags();
				List<FolderFlags> flagsList = new ArrayList<>();
				var iterator2 = folderIdBatches.iterator();

				while (iterator2.hasNext())
				{
					List<FolderFlags> flagsResult = null;
					var batch = iterator2.next();
					try
					{
						// Flags are stored per SecSign ID, so the caller's ID (not the owner's)
						// selects whose flags are attached to each folder.
						folderFlagsFilterCriteria.setSecSignId(secSignId);
						folderFlagsFilterCriteria.addCondition("FolderId", BaseConfig.IN, batch);
						flagsResult = folderFlagsFactory.find(folderFlagsFilterCriteria, connection);
					}
					catch (Exception e)
					{
						// As with statuses, a failed flags query for one batch is logged and
						// skipped, leaving those folders without flags.
						Log.error(e);
					}
					if(null == flagsResult)
						continue;
					flagsList.addAll(flagsResult);
				}
				Iterator<FolderFlags> iterator3 = flagsList.iterator();
				while (iterator3.hasNext())
				{
					var flags = iterator3.next();
					var folder = folderMap.get(flags.getFolderId());
					if(null == folder)
						continue;
					folder.setFlags(flags);
				}
			}
			// Notes are loaded per batch and grouped by folder ID so each folder receives only its
			// own notes as an array.
			if(withNotes && folderCount > 0L)
			{
				var folderNotes = loadNotes(secSignId, folderIdBatches, connection);
				HashMap<Long, ArrayList<Note>> folderNotesMap = new HashMap<>();
				Iterator<Note> notesIterator = folderNotes.iterator();
				while(notesIterator.hasNext())
				{
					var folderNote = notesIterator.next();
					var folderNoteList = folderNotesMap.get(folderNote.getFolderId());
					if(null == folderNoteList)
					{
						folderNoteList = new ArrayList<>();
						folderNoteList.add(folderNote);
						folderNotesMap.put(folderNote.getFolderId(), folderNoteList);
						continue;
					}
					folderNoteList.add(folderNote);
				}
				for(Folder folder : folderArray)
				{
					var folderNoteList = folderNotesMap.get(folder.getId());
					if(null == folderNoteList)
						continue;
					folder.setNotes(folderNoteList.toArray(new Note[0]));
				}
			}
			// The sub-select built here selects the folder IDs below parentFolderId owned by
			// secSignId; it is used for both the FolderAccess and the SharedAccess lookups below.
			if(withSharedAccess && folderCount > 0L)
			{
				FolderAccessFactory folderAccessFactory = new FolderAccessFactory(getRequestContext(), null);
				Log.trace("Retrieving the shared folders accessible by SecSign ID '" + ownerSecSignId + "'.");
				Folder ownFolderIdSelect = new Folder();
				ownFolderIdSelect.setTableName("Folder");
				var folderIdColumn = new Folder();
				folderIdColumn.setFolderId(Long.valueOf(1L));
				ownFolderIdSelect.setSelectColumns(folderIdColumn);
				ownFolderIdSelect.setParentId(parentFolderId);
				ownFolderIdSelect.setOwner(secSignId);
				if(!includeDeleted)
					ownFolderIdSelect.setNullConditions(new String[] { "dateDeleted" });
				FolderAccess accessFilter = new FolderAccess();
				var inOwnFolders = new FolderAccess();
				var bySecSignId = new FolderAccess();
				bySecSignId.setSecSignId(secSignId);
				var activeOnly = new FolderAccess();
				// Only enabled FolderAccess rows for secSignId are attached to the folders.
				activeOnly.setActive(Boolean.valueOf(true));
				List<FolderAccess> accesses;
				try
				{
					inOwnFolders.addCondition("folderId", BaseConfig.IN, ownFolderIdSelect);
					accessFilter.addCondition(inOwnFolders);
					accessFilter.addCondition(bySecSignId);
					accessFilter.addCondition(activeOnly);
					accesses = folderAccessFactory.find(accessFilter, connection);
				}
				catch (Exception e)
				{
					throw new PortalException("Could not retrieve the shared folders donored by SecSign ID '" + ownerSecSignId + "'", e);
				}
				if(!accesses.isEmpty())
				{
					HashMap<Long, ArrayList<FolderAccess>> accessesByFolderId = new HashMap<>();
					var iterator4 = accesses.iterator();
					while (iterator4.hasNext())
					{
						var folderAccess = iterator4.next();
						var folderAccessList = accessesByFolderId.get(folderAccess.getFolderId());
						if(null == folderAccessList)
						{
							folderAccessList = new ArrayList<>();
							folderAccessList.add(folderAccess);
							accessesByFolderId.put(folderAccess.getFolderId(), folderAccessList);
							continue;
						}
						folderAccessList.add(folderAccess);
					}
					var folderIterator = folders.iterator();
					while (folderIterator.hasNext())
					{
						var folder = folderIterator.next();
						var folderAccessList = accessesByFolderId.get(folder.getId());
						if(null == folderAccessList)
							continue;
						folder.setAccesses(folderAccessList.toArray(new FolderAccess[0]));
					}
				}
				SharedAccessDao sharedAccessDao = new SharedAccessDao(getRequestContext(), null);
				Log.trace("Retrieving the shared access link accessible by SecSign ID '" + ownerSecSignId + "'.");
				SharedAccess linkFilter = new SharedAccess();
				linkFilter.setOwnerSecSignId(ownerSecSignId);
				List<SharedAccess> links;
				try
				{
					linkFilter.addCondition("folderId", BaseConfig.IN, ownFolderIdSelect);
					links = sharedAccessDao.find(linkFilter, connection);
				}
				catch (Exception e)
				{
					throw new PortalException("Could not get number of shared access links on folders donored by SecSign ID '" + ownerSecSignId + "'", e);
				}
				Iterator<SharedAccess> iterator5 = links.iterator();
				while (iterator5.hasNext())
				{
					Folder folder;
					var shAccess = iterator5.next();
					// Links without a folder ID or for folders outside this result are skipped.
					if(null == shAccess.getFolderId())
						continue;
					folder = folderMap.get(shAccess.getFolderId());
					if(null == folder)
						continue;
					// The stored access key is passed through convertId before it is attached to
					// the folder.
					shAccess.setSecret(prepareSharedAccessSecret(shAccess.getSecret()));
					folder.addSharedAccess(shAccess);
				}
			}
			return folderArray;
		}

		/**
		 * Sets the deleted flag of the folder with the ID <code>folderId</code> for a specific SecSign ID.
		 * @param targetSecSignID the SecSign ID the flag is set for.
		 * @param folderId the ID of the folder
		 * @param deleted the new value of the flag
		 * @throws PortalException
		 */
		public void updateFolderFlags(final String targetSecSignID, final long folderId, final Boolean deleted, Connection connection) throws PortalException
		{
			try
			{
				this.requireReadAccess(folderId, targetSecSignID, null, null, null, connection);
			}
			catch(PortalException pe)
			{
				throw new PortalException("user has not the rights to update flags of folder", 5000000, pe);
			}

			final Date current = new Date();
			final FolderFlagsFactory folderFlagsFactory = new FolderFlagsFactory(this.getRequestContext(), null);
			final FolderFlags folderFlags = new FolderFlags();
			folderFlags.setDateUpdated(current);
			folderFlags.setDeleted(deleted);
			folderFlags.setFolderId(Long.valueOf(folderId));
			folderFlags.setSecSignId(targetSecSignID);
			try
			{
				folderFlagsFactory.insert(folderFlags, connection);
			}
			catch(Exception e1)
			{
				// Any insert error other than a duplicate key is reported as a failure; a
				// duplicate key means the row exists and is updated instead.
				if(!folderFlagsFactory.isDuplicateKeyError(e1))
					throw new PortalException("Could not insert folderflags of the folder with ID '" + folderId + "' for secSignID '" + targetSecSignID + "'.", 3000000, e1);
				final FolderFlags replacementValues = new FolderFlags();
				replacementValues.setDateUpdated(current);
				replacementValues.setDeleted(deleted);
				final FolderFlags filterCriteria = new FolderFlags();
				filterCriteria.setFolderId(Long.valueOf(folderId));
				filterCriteria.setSecSignId(targetSecSignID);
				long rowsUpdated;
				try
				{
					rowsUpdated = folderFlagsFactory.update(replacementValues, filterCriteria, connection);
				}
				catch(Exception e2)
				{
					Log.error("Could not update folderflags of the folder with ID '" + folderId + "' for secSignID '" + targetSecSignID + "'.");
					throw new PortalException("Could not update folderflags of the folder with ID '" + folderId + "' for secSignID '" + targetSecSignID + "'.", 3000000, e2);
				}
				// Exactly one row must match folder ID and SecSign ID; any other count raises an
				// error.
				if(1L != rowsUpdated)
					throw new PortalException("The database updated the " + "isDeleted" + " flag of " + rowsUpdated + " folders although there should be exactly one with ID " + folderId + ".", 3000000, e1);
			}

		}

		/**
		 * Queries the notes of secSignId for each folder ID batch and joins the results into one
		 * list.
		 */
		private final List<Note> loadNotes(final String secSignId, final Iterable<List<Long>> folderIds, Connection connection) throws PortalException
		{
			final List<Note> notes = new ArrayList<>();
			for(final List<Long> batch : folderIds)
			{
				final List<Note> someNotes = queryNotes(secSignId, null, null, batch, null, false, false, connection);
				notes.addAll(someNotes);
			}
			return notes;
		}

		/**
		 * Failed batch queries are logged and skipped, so the result may be partial but is never
		 * null.
		 */
		private final List<SdeDocument> searchDocuments(final Iterable<List<Long>> folderIds, final String[] pattern, Connection connection)
		{
			final SdeDocumentDao documentFactory = new SdeDocumentDao(this.getRequestContext(), null);
			final SdeDocument documentFilter = new SdeDocument();
			final List<SdeDocument> allDocuments = new ArrayList<>();
			for(final List<Long> batch : folderIds)
			{
				List<SdeDocument> documents = null;
				try
				{
					// The criteria object is shared across batches, so conditions accumulate on it
					// with each pass.
					documentFilter.addCondition("folderId", BaseConfig.IN, batch);
					if(null != pattern && 0 < pattern.length && !pattern[0].isEmpty())
					{
						final String searchTerm = pattern[0];
						documentFilter.setColumnFunction("Name", BaseConfig.LOWER);
						documentFilter.addCondition("Name", BaseConfig.LIKE, '%' + searchTerm + '%');
					}
					documents = documentFactory.find(documentFilter, connection);
				}
				catch(Exception e)
				{
					Log.error(e);
				}
				if(null == documents)
					continue;
				allDocuments.addAll(documents);
			}
			return allDocuments;
		}

		private final List<SdeMessage> searchMessages(final Iterable<List<Long>> folderIds, final String[] pattern, Connection connection)
		{
			final SdeMessageDao messageFactory = new SdeMessageDao(this.getRequestContext(), null);
			final SdeMessage messageFilter = new SdeMessage();
			final List<SdeMessage> allMessages = new ArrayList<>();
			for(final List<Long> batch : folderIds)
			{
				List<SdeMessage> messages = null;
				try
				{
					messageFilter.addCondition("folderId", BaseConfig.IN, batch);
					// When a pattern is given, a message matches by subject, by sender SecSign ID,
					// or by a receiver SecSign ID in MessageReceiver, each restricted to the
					// current batch.
					if(null != pattern && 0 < pattern.length && !pattern[0].isEmpty())
					{
						final String searchTerm = pattern[0];
						// This message only marks which columns the sub-selects return; its
						// placeholder values are not used as filter values.
						final SdeMessage emptyMessage = new SdeMessage();
						emptyMessage.setId(Long.valueOf(0L));
						emptyMessage.setFolderId(Long.valueOf(0L));
						emptyMessage.setSubject("");
						emptyMessage.setSenderId("");
						emptyMessage.setDateCreated(new Date());
						emptyMessage.setStatus(Integer.valueOf(0));
						final SdeMessage subjectMatch = new SdeMessage();
						subjectMatch.setSelectColumns(emptyMessage);
						subjectMatch.setColumnFunction("Subject", BaseConfig.LOWER);
						subjectMatch.addCondition("Subject", BaseConfig.LIKE, '%' + searchTerm + '%');
						subjectMatch.addCondition("folderId", BaseConfig.IN, batch);
						final SdeMessage senderMatch = new SdeMessage();
						senderMatch.setSelectColumns(emptyMessage);
						senderMatch.setColumnFunction("senderId", BaseConfig.LOWER);
						senderMatch.addCondition("senderId", BaseConfig.LIKE, '%' + searchTerm + '%');
						senderMatch.addCondition("folderId", BaseConfig.IN, batch);
						messageFilter.addCriteria(subjectMatch);
						messageFilter.addCriteria(senderMatch);
						final MessageReceiver emptyReceiver = new MessageReceiver();
						emptyReceiver.setMessageId(Long.valueOf(0L));
						final MessageReceiver receiverMatch = new MessageReceiver();
						receiverMatch.setSelectColumns(emptyReceiver);
						receiverMatch.setTableName("MessageReceiver");
						receiverMatch.setColumnFunction("rcvSecSignId", BaseConfig.LOWER);
						receiverMatch.addCondition("rcvSecSignId", BaseConfig.LIKE, '%' + searchTerm + '%');
						final SdeMessage receiverMessageMatch = new SdeMessage();
						receiverMessageMatch.setSelectColumns(emptyMessage);
						receiverMessageMatch.addCondition("sdeMessageId", BaseConfig.IN, receiverMatch);
						receiverMessageMatch.addCondition("folderId", BaseConfig.IN, batch);
						messageFilter.addCriteria(receiverMessageMatch);
					}
					messages = messageFactory.find(messageFilter, connection);
				}
				catch(Exception e)
				{
					Log.error(e);
				}
				if(null == messages)
					continue;
				allMessages.addAll(messages);
			}
			return allMessages;
		}

		/**
		 * Marks a folder as deleted or restores it, then removes its shares and records a history
		 * entry. Delete access is checked first and a failure stops the call.
		 */
		public void toggleFolderDeleted(final long folderId, final boolean deleted, final String deleter, String targetSecSignID, String requestorSecSignID, InetAddress requestorIP, Connection connection) throws PortalException
		{
			requireDeleteAccess(folderId, deleter, targetSecSignID, requestorSecSignID, requestorIP, connection);
			final Date current = new Date();
			final FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
			final Folder filterCriteria = new Folder();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			final Folder replacementValues = new Folder();
			// The deleter also becomes the owner of the folder in the same update.
			replacementValues.setOwner(deleter);
			if(deleted)
				replacementValues.setDateDeleted(current);
			else
				replacementValues.setNullFields(new String[] { "dateDeleted" });
			long updatedFolders;
			try
			{
				updatedFolders = folderFactory.update(replacementValues, filterCriteria, connection);
			}
			catch(Exception e)
			{
				Log.error("Could not toggle the isDeleted flag of the folder with ID " + folderId);
				throw new PortalException("Could not toggle the isDeleted flag", 3000000, e);
			}
			if(1L != updatedFolders)
				throw new PortalException("The database updated the " + "isDeleted" + " flag of " + updatedFolders + " folders although there should be exactly one with ID " + folderId + ".", 3000000);
			// Shares are removed for both deleting and restoring, with erase set so subfolders are
			// passed to the deleter too.
			this.deleteFolderShares(folderId, deleter, true, requestorIP, connection);
			Folder requestedFolder = this.getFolderById(folderId, connection);
			String title = "A folder was deleted";
			String text = "The folder '" + requestedFolder.getName() + "' was deleted by SecSign ID " + deleter + ".";
			updateFolderHistory(folderId, current, deleter, 7, null, 1, true, false, title, text, connection);
		}

		/**
		 * Delete the shared access links and the folder accesses of the folder and its subfolders and the shared access links of the documents in these folders.
		 * @param folderId ID of the folder
		 * @param deleter SecSignID of the requesting user doing the delete.
		 * @param erase if <code>true</code> the ownership of the folder is set to <code>deleter</code>
		 * @throws PortalException
		 */
		private final void deleteFolderShares(final long folderId, final String deleter, final boolean erase, InetAddress requestorIP, Connection connection) throws PortalException
		{
			Log.info("Deleting all shared access links and the folder access recursivly.");
			// includeDeleted is true here so that subfolders already marked deleted are handled as
			// well.
			final Folder[] folders = this.getFolders(null, deleter, Long.valueOf(folderId), null, true, false, false, false, false, connection);
			if(null != folders)
			{
				Folder[] array;
				for(int length = (array = folders).length, i = 0; i < length; ++i)
				{
					final Folder folder = array[i];
					final long subfolderId = folder.getId();
					Log.debug("Removing all shared access links and folder access from subfolder with ID " + subfolderId + " of the folder with ID " + folderId + ".");
					this.deleteFolderShares(subfolderId, deleter, erase, requestorIP, connection);
				}
			}
			if(erase)
			{
				final FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
				final Folder replacementValues = new Folder();
				replacementValues.setOwner(deleter);
				final Folder filterCriteria = new Folder();
				filterCriteria.setFolderId(Long.valueOf(folderId));
				try
				{
					folderFactory.update(replacementValues, filterCriteria, connection);
				}
				catch(Exception e)
				{
					Log.error("Cannot updated the ownership of folder with ID '" + folderId);
					throw new PortalException("Could not delete shared acces links of the folder for SecSign ID " + deleter + " because the ownership of folder with ID '" + folderId + " could not be updated: " + e.getMessage(), e);
				}
			}
			this.deleteSharedAccessLinks(folderId, connection);
			this.deleteAllSharedFolderAccesses(folderId, connection);
			SdeDocumentDao sdeDocumentFactory = new SdeDocumentDao(this.getRequestContext(), null);
			SdeDocument filterCriteria = new SdeDocument();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			List<SdeDocument> documents = null;
			try
			{
				documents = sdeDocumentFactory.find(filterCriteria, connection);
			}
			catch (Exception e)
			{
				throw new PortalException("Could not get list of documents in folder " + folderId, e);
			}
			// Shared access links of every document directly in this folder are removed; documents
			// in subfolders are handled by the recursive calls.
			var iterator = documents.iterator();
			while (iterator.hasNext())
			{
				var document = iterator.next();
				deleteDocumentSharedAccessLinks(document.getId().longValue(), connection);
			}
		}

		/**
		 * Delete all shared access links to the specified folder
		 * @param folderId ID of the folder
		 */
		private final void deleteSharedAccessLinks(final long folderId, Connection connection) throws PortalException
		{
			Log.debug("Deleting the shared access links to the folder with ID " + folderId);
			final SharedAccessDao sharedAccessFactory = new SharedAccessDao(this.getRequestContext(), null);
			final SharedAccess filterCriteria = new SharedAccess();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			try
			{
				sharedAccessFactory.delete(filterCriteria, connection);
			}
			catch (Exception e)
			{
				throw new PortalException("Could not delete the shared access links of the folder with ID " + folderId + " from the data base", e);
			}
			// The cache entry is dropped so it cannot keep serving shares that were just deleted.
			if(null != this.folderCache)
				this.folderCache.invalidate(folderId);
		}

		/**
		 * Delete the specified folder as well as all its subfolders. Besides the folder itself the messages, documents, shared access links,
		 * folder accesses, notes, FolderStatus and FolderFlags of the folder are removed. Does nothing if the delete access check fails.
		 * @param folderId ID of the folder to be deleted
		 * @param deleter SecSignID of the requesting user doing the delete.
		 * @throws PortalException
		 */
		public void deleteFolder(final long folderId, final String deleter, String user, String account,final InetAddress remoteAddress, Connection connection) throws PortalException
		{
			try
			{
				this.requireDeleteAccess(folderId, deleter, user, account, remoteAddress, connection);
			}
			catch(Exception e)
			{
				Log.error(e);
				return;
			}
			Log.info("Deleting the folder with ID " + folderId + " recursivly as requested by SecSign ID '" + deleter + "'.");
			// Subfolders are deleted first because the folder row can only be removed once no
			// children refer to it; a remaining reference shows up as the constraint-violation
			// error code below.
			final Folder[] subfolders = this.getFolders(null, deleter, Long.valueOf(folderId), null, true, false, false, false, false, connection);
			if(null != subfolders)
			{
				Folder[] array;
				for(int length = (array = subfolders).length, i = 0; i < length; ++i)
				{
					final Folder subfolder = array[i];
					final long subfolderId = subfolder.getId();
					Log.debug("Removing the subfolder with ID " + subfolderId + " of the folder with ID " + folderId + ".");
					// Each recursive call repeats the access check for the subfolder, so a
					// subfolder the deleter may not delete is skipped silently and then blocks its
					// parent's delete.
					this.deleteFolder(subfolderId, deleter, user, account, remoteAddress, connection);
				}
			}
			deleteMessagesInFolder(folderId, deleter, user, account, remoteAddress, connection);
			deleteDocumentsInFolder(folderId, deleter, user, account, remoteAddress, connection);
			this.deleteSharedAccessLinks(folderId, connection);
			this.deleteAllSharedFolderAccesses(folderId, connection);
			// Messages, documents, links, accesses, notes, status and flags are removed before the
			// folder row so no dependent rows are left pointing at it.
			this.deleteNotesOfFolderOrDocument(deleter, Long.valueOf(folderId), null, connection);
			FolderStatusFactory folderStatusFactory = new FolderStatusFactory(this.getRequestContext(), null);
			FolderStatus filterCriteria = new FolderStatus();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			long deletedStatuses;
			try
			{
				deletedStatuses = folderStatusFactory.delete(filterCriteria, connection);
			}
			catch (Exception e)
			{
				Log.error("Cannot delete folderstatus entries");
				throw new PortalException("Could not delete the folder with ID '" + folderId + "' requested by SecSign ID '" + deleter + "'", e);
			}
			Log.trace("Deleted " + deletedStatuses + " folders status entries for folder with ID '" + folderId + "'.");
			FolderFlagsFactory folderFlagsFactory = new FolderFlagsFactory(this.getRequestContext(), null);
			FolderFlags flagsFilterCriteria = new FolderFlags();
			flagsFilterCriteria.setFolderId(Long.valueOf(folderId));
			long deletedFlags;
			try
			{
				deletedFlags = folderFlagsFactory.delete(flagsFilterCriteria, connection);
			}
			catch (Exception e2)
			{
				Log.error("Cannot delete folderflags entries");
				throw new PortalException("Could not delete the folder with ID '" + folderId + "' requested by SecSign ID '" + deleter + "'", e2);
			}
			Log.trace("Deleted " + deletedFlags + " folderflags entries for folder with ID '" + folderId + "'.");
			FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
			Folder foldersFilterCriteria = new Folder();
			foldersFilterCriteria.setFolderId(Long.valueOf(folderId));
			long deletedFolders;
			try
			{
				deletedFolders = folderFactory.delete(foldersFilterCriteria, connection);
			}
			catch (Exception e4)
			{
				Log.error(e4, "Cannot delete folder");
				int errorCode = 3000000;
				// A constraint violation gets its own error code so callers can tell dependent
				// rows apart from other database failures.
				if(folderFactory.isConstraintViolation(e4))
					errorCode = 1040008;
				throw new PortalException("Could not delete the folder with ID " + folderId + " requested by SecSign ID '" + deleter + "'", errorCode, e4);
			}
			// Any count other than one raises an error so that the surrounding transaction is
			// rolled back.
			if(1L != deletedFolders)
				throw new PortalException("The request to delete the folder with ID " + folderId + " requested by SecSign ID '" + deleter + "' should have removed exactly one row from the database. Actually it removed " + deletedFolders + " rows. Will rollback this transaction.");
		}

		/**
		 * Renames the folder
		 * @param folderId ID of the folder to be renamed
		 * @param renamer SecSignID of the requesting user doing the rename. The user needs write access to the folder.
		 * @param newName New name of the folder
		 * @throws PortalException
		 */
		public void renameFolder(final long folderId, final @NotNull String renamer, String account, final @NotNull String newName, Connection connection) throws PortalException
		{
			Objects.requireNonNull(newName, "Missing the new folder name in the rename folder request.");
			Objects.requireNonNull(renamer, "Missing the name of the requesting SecSign ID in the rename folder request.");
			if(newName.isEmpty())
				throw new PortalException("Could not rename the folder to '" + newName + "' for SecSign ID " + renamer, 1041002);
			this.requireWriteAccess(folderId, renamer, null, null, null, connection);
			Log.info("Renaming the folder with ID " + folderId + " owned by SecSign ID '" + renamer + "' to '" + newName + "'.");
			// The old name is read before the update so the history entry can show both names.
			String oldName = this.getFolderById(folderId, connection).getName();
			final FolderFactory folderFactory = new FolderFactory(this.getRequestContext(), null);
			final Folder filterCriteria = new Folder();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			final Folder replacementValues = new Folder();
			replacementValues.setName(newName);
			long updatedFolders;
			try
			{
				updatedFolders = folderFactory.update(replacementValues, filterCriteria, connection);
			}
			catch(Exception e)
			{
				Log.error(e, "Could not rename the folder to '" + newName + "' for SecSign ID " + renamer + " with folder ID " + folderId + ".");
				int errorCode = 3000000;
				String[] errorArguments = null;
				// A duplicate key means another folder already uses this name; the new name is
				// passed as an error argument for the message.
				if(folderFactory.isDuplicateKeyError(e))
				{
					// Check for a duplicate unique entry on folder name.
					errorCode = 4000000;
					errorArguments = new String[] { newName };
				}
				else if(e instanceof SQLException && "72000".equals(((SQLException)e).getSQLState()))
				{
					errorCode = 1040009;
					errorArguments = new String[] { newName };
				}
				throw new PortalException("Could not rename the folder to '" + newName + "' for SecSign ID " + renamer, errorCode, errorArguments, e);
			}
			if(1L != updatedFolders)
				throw new PortalException("The request to rename the folder with ID " + folderId + " owned by SecSign ID '" + renamer + "' to '" + newName + "' renamed " + updatedFolders + " folders instead of 1. Rolling back the transaction.");
			String title = "A folder has been renamed,";
			String text = "The folder '" + oldName + "' was renamed to '" + newName + "' by SecSign ID " + renamer + ".";
			updateFolderHistory(folderId, new Date(), renamer, 4, oldName, 1, true, false, title, text, connection);
		}

		/**
		 * Checks for nulls, then delegates with the guestAccess argument left unused and the
		 * fourth argument fixed to false.
		 */
		public void moveFolders(final long[] moveFolderIds, final @NotNull String requestorSecSignId, String guestAccess, final long moveToFolderId, boolean secsigner, Connection connection) throws PortalException
		{
			Objects.requireNonNull(requestorSecSignId, "Missing the name of the requesting SecSign ID in the move folder request.");
			Objects.requireNonNull(moveFolderIds, "Missing the folder id array in the move folder request.");
			this.moveFolders(moveFolderIds, requestorSecSignId, moveToFolderId, false, secsigner, connection);
		}

    private HashMap<String, SecSignUser> userCache;

    private BigInteger bigNumber;

    @Override
    protected void moveFolders(long[] srcFolderIds, String secsignId, long targetFolderId, boolean includeSubfolders, boolean restoreStatus, Connection connection) throws PortalException {
        Log.info("Moving the folders with IDs " + Arrays.toString(srcFolderIds) + " owned by SecSign ID '" + secsignId + "' to the parent folder with ID '" + targetFolderId + "'.");
        for (long srcFolderId : srcFolderIds) {
            // Every source folder must allow deletion and the target must allow writing before
            // anything is changed, so a single refused folder aborts the whole move.
            requireDeleteAccess(srcFolderId, secsignId, null, null, null, connection);
        }
        requireWriteAccess(targetFolderId, secsignId, null, null, null, connection);

        List<Folder> srcFolders;
        List<Long> ids = new ArrayList<>(srcFolderIds.length);

        for (long id : srcFolderIds) {
            ids.add(id);
        }

        FolderFactory folderFactory = new FolderFactory(getRequestContext(), null);
        Folder srcFolder = new Folder();

        try {
            srcFolder.addCondition("folderId", BaseConfig.IN, ids);
            srcFolders = folderFactory.find(srcFolder, connection);
        } catch (Exception e) {
            Log.error(e, "Could not get the folders with IDs " + Arrays.toString(srcFolderIds) + " requested for SecSign ID " + secsignId + ".");
            throw new PortalException("Could not move the folder for SecSign ID " + secsignId, e);
        }

        // A length mismatch means at least one requested ID does not exist (or an ID was given
        // twice), and the move is refused rather than applied to a subset.
        if (srcFolders.isEmpty() || srcFolders.size() != srcFolderIds.length) {
            throw new PortalException("Could not move the folder for SecSign ID " + secsignId);
        }

        // Only the parent ID (and, on restore, the cleared deletion date) are set, so the update
        // touches no other column of the matched folders.
        Folder folderData = new Folder();
        folderData.setParentId(targetFolderId);

        if (restoreStatus) {
            // On restore the deletion date is written as NULL, which takes the folders out of the
            // deleted state as part of the same move.
            folderData.setNullFields(new String[]{"dateDeleted"});
        }

        long affectedRows;

        try {
            // The filter built for the lookup is reused as the update condition, so the same set
            // of IDs that was checked is the one moved.
            affectedRows = folderFactory.update(folderData, srcFolder, connection);
        } catch (Exception e) {
            Log.error(e, "Could not move the folders with IDs " + Arrays.toString(srcFolderIds) + " owned for SecSign ID " + secsignId + " to the parent folder with ID " + targetFolderId + ".");
            int exceptionCode = 3000000;

            // A constraint violation gets its own code so callers can tell it apart from a generic
            // database failure.
            if (folderFactory.isConstraintViolation(e)) {
                exceptionCode = 4000001;
            }

            throw new PortalException("Could not move the folder for SecSign ID " + secsignId, exceptionCode, e);
        }

        // Any difference in the row count raises an exception; the message says the transaction is
        // rolled back, which relies on the caller's handling of the connection.
        if (affectedRows != srcFolderIds.length) {
            throw new PortalException("The request to move the folders with IDs " + Arrays.toString(srcFolderIds) + " owned by SecSign ID '" + secsignId + "' to the parent folder with ID '" + targetFolderId + "' moved " + affectedRows + " folders instead of " + srcFolderIds.length + ". Rolling back the transaction.");
        }

        // One timestamp is shared by all status and history entries of this move so they line up.
        Date requestTime = new Date();
        Folder finalFolder = getFolderById(targetFolderId, connection);
        // The target folder's owner value is what every moved folder and subfolder receives below.
        String intendedPath = finalFolder.getOwner();

        // hand the moved folders and all their subfolders over to the owner of the target folder
        while (!ids.isEmpty()) {
            // Breadth-first walk: the list starts with the moved folders and grows with each
            // folder's subfolders until the whole tree has been processed.
            Long folderId = ids.remove(0);
            Folder folderData1 = new Folder();
            folderData1.setOwner(intendedPath);
            Folder srcfolder = new Folder();
            srcfolder.setId(folderId);

            try {
                folderFactory.update(folderData1, srcfolder, connection);
            } catch (Exception e) {
                Log.error("Cannot updated the ownership of folder with ID '" + folderId);
                throw new PortalException("Could not move the folder for SecSign ID " + secsignId + " because the ownership of folder with ID '" + folderId + " could not be updated: " + e.getMessage(), e);
            }

            // Subfolders are looked up after the parent's owner has been changed, still under the
            // requesting SecSign ID.
            Folder[] subfolders = getFolders(secsignId, null, folderId, null,
                    false, false, false, false, false, connection);

            if (subfolders != null) {
                for (Folder srcFolder2 : subfolders) {
                    ids.add(srcFolder2.getId());
                }
            }
        }

        for (Folder folder : srcFolders) {
            // Status 8 is recorded only for folders that were deleted before and are being
            // restored; every other folder gets status 5.
            recordFolderStatus(folder, requestTime, secsignId, restoreStatus && folder.getDateDeleted() != null ? 8 : 5, finalFolder.getName(), 1, false, false, null, null, connection);
        }

        String shortText = "Folder" + (srcFolderIds.length > 1 ? "s have" : " has") + " been moved.";
        String longText = (srcFolderIds.length > 1 ? (srcFolderIds.length + " folders have") : "A folder has") + " been moved to folder (" + finalFolder.getName() + ") by SecSign ID " + secsignId + ".";
        // The history entry is written on the target folder, not on the source folders.
        updateFolderHistory(targetFolderId, requestTime, secsignId, 1, srcFolderIds.length + " folder(s) " + (restoreStatus ? "restored" : "moved"), srcFolderIds.length, true, false, shortText, longText, connection);
    }

    public SdeDocument[] getDocumentsInFolder(long folderId, String secsignId, String sharedAccessSecrect, String password, boolean withDeletedDocs, boolean withDocFlags, boolean withDocNotes, boolean collapseRevisions, InetAddress inetAddress, Connection connection) throws PortalException {
        // At least one way of identifying the requester is needed; both may be given.
        if (null == secsignId && null == sharedAccessSecrect) {
            throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-documents-in-folder-request.");
        }

        Log.info("Retrieving the document descriptions in the folder with ID " + folderId + " requested by SecSign ID '" + secsignId + "'.");

        try {
            requireReadAccess(folderId, secsignId, sharedAccessSecrect, password, inetAddress, connection);
        } catch (PortalException e) {
            // Any access failure is rewrapped with code 5000000, keeping the original as cause.
            throw new PortalException("user has not the rights to read documents in folder", 5000000, e);
        }

        // Passing sharedAccessSecrect != null marks the request as coming through a shared access
        // link, which is forwarded to the note query.
        return queryDocumentsInFolder(folderId, null, secsignId, null, withDeletedDocs, withDocFlags, withDocNotes, sharedAccessSecrect != null, collapseRevisions, connection);
    }

    /**
     * Adds the hash signatures to each document in place; nothing happens for a null or empty
     * list.
     */
    protected void attachDocumentHashes(String txtMessage, List<SdeDocument> documents, Long folderId, Connection connection) throws PortalException {
        if (documents == null || documents.isEmpty()) {
            return;
        }

        DocHashSigDao docHashSigDao = new DocHashSigDao(getRequestContext(), null);
        HashMap<Long, SdeDocument> documentsById = new HashMap<>();
        List<DocHashSig> results = null;
        int size = documents.size();

        // With a folder ID the hashes are selected by a subquery on the folder, so the number of
        // documents does not grow the query.
        if (folderId != null) {
            for (SdeDocument sdedoc : documents) {
                documentsById.put(sdedoc.getId(), sdedoc);
            }

            DocHashSig hashFilter = new DocHashSig();
            SdeDocument searchedSdeDoc = new SdeDocument();
            searchedSdeDoc.setFolderId(folderId);

            SdeDocument idSelection = new SdeDocument();
            idSelection.setId(1L);
            searchedSdeDoc.setResultTemplate(idSelection);
            searchedSdeDoc.setEntityName("SdeDocument");

            try {
                hashFilter.addCondition("documentId", BaseConfig.IN, searchedSdeDoc);
                results = docHashSigDao.find(hashFilter, connection);
            } catch (Exception e) {
                throw new PortalException("Could not retrieve the document hashes for documents in the folder with ID " + folderId + " requested by SecSign ID '" + txtMessage + "'", e);
            }
        } else {
            // A single document is looked up directly by its ID; a failed lookup is only logged
            // and the document keeps no hashes.
            if (documents.size() == 1) {
                SdeDocument searchedSdeDoc = documents.get(0);
                documentsById.put(searchedSdeDoc.getId(), searchedSdeDoc);
                DocHashSig filterDocHashSig = new DocHashSig();
                filterDocHashSig.setDocumentId(searchedSdeDoc.getId());

                try {
                    results = new ArrayList<>(docHashSigDao.find(filterDocHashSig, connection));
                } catch (SQLException e) {
                    Log.error(e);
                }
            } else {
                results = new ArrayList<>();
                // query the hashes in chunks of at most 1000 document IDs
                ArrayList<List<Object>> fDocIds = new ArrayList<List<Object>>();
                // Example: 2500 documents give ceil(2.5) = 3 chunks holding 1000, 1000 and 500
                // IDs.
                int requestCount = (int) Math.ceil(size / 1000.0F);

                for (int i = 0; i < requestCount; i++) {
                    fDocIds.add(new ArrayList<>());
                }

                SdeDocument sdeDocument;

                for (int i = 0; i < size; i++) {
                    sdeDocument = documents.get(i);
                    documentsById.put(sdeDocument.getId(), sdeDocument);
                    // i / 1000 picks the chunk, so index 999 goes to chunk 0 and index 1000 to
                    // chunk 1.
                    fDocIds.get((i / 1000)).add(sdeDocument.getId());
                }

                for (List<Object> testIns : fDocIds) {
                    DocHashSig docHashSig = new DocHashSig();

                    try {
                        docHashSig.addCondition("documentId", BaseConfig.IN, testIns);
                        results.addAll(docHashSigDao.find(docHashSig, connection));
                    } catch (Exception e) {
                        // A failing chunk is logged and skipped; the other chunks still contribute
                        // their hashes.
                        Log.error(e);
                    }
                }
            }
        }

        if (null != results) {
            SdeDocument document;

            for (DocHashSig docHashSig : results) {
                document = documentsById.get(docHashSig.getDocumentId());

                // Hashes for documents outside the given list are dropped.
                if (document != null) {
                    document.setDocHashSig(docHashSig);
                }
            }
        }
    }

    /**
     * Adds shared access links and the document status to each given document, both fetched by a
     * subquery on either the folder or the document IDs.
     */
    private final void attachSharedAccesses(String secId, List<SdeDocument> documents, Long folderId, Connection connection) throws PortalException {
        if (documents == null || documents.isEmpty()) {
            return;
        }

        SharedAccessDao sharedAccessDao = new SharedAccessDao(getRequestContext(), null);
        SharedAccess accessFilter = new SharedAccess();
        SdeDocument sdeDocument;

        if (folderId != null) {
            sdeDocument = new SdeDocument();
            sdeDocument.setFolderId(folderId);
        } else {
            sdeDocument = (SdeDocument) applyDocumentIdFilter(new SdeDocument(), documents);
        }

        SdeDocument idSelection = new SdeDocument();
        idSelection.setId(1L);

        sdeDocument.setResultTemplate(idSelection);
        sdeDocument.setEntityName("SdeDocument");
        List<SharedAccess> sharedAccessList;

        try {
            accessFilter.addCondition("documentId", BaseConfig.IN, sdeDocument);
            sharedAccessList = sharedAccessDao.find(accessFilter, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the shared access links of the documents in the folder with ID " + folderId + " requested by SecSign ID '" + secId + "'", e);
        }

        DocStatusDao docStatusDao = new DocStatusDao(getRequestContext(), null);
        DocStatus filterDocStatus = new DocStatus();
        SdeDocument what;
        SdeDocument statusSelection = new SdeDocument();
        // The result template selects the document ID column for the subquery, like the ID
        // templates elsewhere in this class.
        statusSelection.setId(-1L);

        if (folderId != null) {
            what = new SdeDocument();
            what.setFolderId(folderId);
        } else {
            what = (SdeDocument) applyDocumentIdFilter(new SdeDocument(), documents);
        }

        what.setResultTemplate(statusSelection);
        what.setEntityName("SdeDocument");
        List<DocStatus> docStatusList;

        try {
            filterDocStatus.addCondition("documentId", BaseConfig.IN, what);
            docStatusList = docStatusDao.find(filterDocStatus, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the status of the documents in the folder with ID " + folderId + " requested by SecSign ID '" + secId + "'", e);
        }

        HashMap<Long, SdeDocument> documentsById = new HashMap<>();

        for (SdeDocument searchedSdeDoc : documents) {
            documentsById.put(searchedSdeDoc.getId(), searchedSdeDoc);
        }

        for (SharedAccess access : sharedAccessList) {
            SdeDocument document = documentsById.get(access.getDocumentId());

            if (null == document) {
                Log.warn("The database returned a shared access link for the document with ID " + access.getDocumentId() + " which is not part of the list of documents in the queried folder with ID " + folderId + " requested by SecSign ID '" + secId + "'.");
                continue;
            }

            // The stored secret is passed through prepareSharedAccessSecret before it reaches the
            // caller.
            access.setSecret(prepareSharedAccessSecret(access.getSecret()));

            document.addSharedAccess(access);
        }

        if (null != docStatusList) {
            for (DocStatus docStatus : docStatusList) {
                SdeDocument document = documentsById.get(docStatus.getDocumentId());

                // Status rows for documents not in the list are ignored without a warning, unlike
                // shared access links.
                if (null == document) {
                    continue;
                }

                // If several status rows exist for one document, the last one returned wins.
                document.setDocStatus(docStatus);
            }
        }
    }

    /**
     * Groups the queried notes by document ID and sets them on each document; documents without
     * notes keep their existing value.
     */
    private final void attachNotes(String secsignId, List<SdeDocument> docs, Long folderId, boolean viaSharedAccess, Connection connection) throws PortalException {
        if (docs == null || docs.isEmpty()) {
            return;
        }

        Map<Long, SdeDocument> sdeDocuments = new HashMap<>();

        for (SdeDocument doc : docs) {
            sdeDocuments.put(doc.getId(), doc);
        }

        List<Note> results;

        results = queryNotes(secsignId, folderId, null, null, docs, false, viaSharedAccess, connection);

        if (!results.isEmpty()) {
            HashMap<Long, ArrayList<Note>> notesMap = new HashMap<>();
            ArrayList<Note> notes2;

            for (Note note : results) {
                notes2 = notesMap.get(note.getDocumentId());

                if (notes2 == null) {
                    notes2 = new ArrayList<>();
                    notes2.add(note);
                    notesMap.put(note.getDocumentId(), notes2);
                } else {
                    notes2.add(note);
                }
            }

            for (SdeDocument document : docs) {
                notes2 = notesMap.get(document.getId());

                if (notes2 != null) {
                    document.setNotes(notes2.toArray(new Note[0]));
                }
            }
        }
    }

    /**
     * Returns null rather than an empty array when no document matches.
     */
    private final SdeDocument[] queryDocumentsInFolder(Long folderId, String ownerId, String secsignId, String[] searchTerms, boolean includeDeleted, boolean withDocFlags, boolean withDocNotes, boolean viaSharedAccess, boolean collapseRevisions, Connection connection) throws PortalException {
        SdeDocumentDao sdeDocumentDao = new SdeDocumentDao(getRequestContext(), null);

        SdeDocument filterSdeDocument = new SdeDocument();

        filterSdeDocument.setFolderId(folderId);

        if (!includeDeleted) {
            filterSdeDocument.setNullFields(new String[]{"dateDeleted"});
        }
        List<SdeDocument> docList;
        int docCount;

        try {
            // With an owner ID, documents are restricted to folders of that owner via a subquery
            // on the folder IDs.
            if (ownerId != null) {
                Folder fk_folder = new Folder();
                fk_folder.setId(1L);

                Folder ownerFolder = new Folder();
                ownerFolder.setResultTemplate(fk_folder);

                ownerFolder.setEntityName("Folder");
                ownerFolder.setOwner(ownerId);

                filterSdeDocument.addCondition("folderId", BaseConfig.IN, ownerFolder);
            }

            // Only the first search term goes into the database query as a substring match; the
            // others are checked in memory further down.
            if (searchTerms != null && searchTerms.length > 0 && !searchTerms[0].isEmpty()) {
                filterSdeDocument.setColumnFunction("Name", BaseConfig.LOWER);
                filterSdeDocument.addCondition("Name", BaseConfig.LIKE, '%' + searchTerms[0] + '%');
            }

            long start_ = System.currentTimeMillis();
            docList = new ArrayList<>(sdeDocumentDao.find(filterSdeDocument, connection));
            docCount = docList.size();
            Log.info("Received  " + docCount + " documents in " + (System.currentTimeMillis() - start_) + "ms");
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the documents in the folder with ID " + folderId + " requested by SecSign ID '" + secsignId + "'", 3000000, e);
        }

        if (withDocFlags) {
            if (!docList.isEmpty()) {
                long start = System.currentTimeMillis();
                attachSharedAccesses(secsignId, docList, folderId, connection);
                Log.info("Received flags and links of " + docCount + " documents in " + (System.currentTimeMillis() - start) + "ms");
            }
        }

        SdeDocument sdeDoc;

        if (withDocNotes) {
            if (!docList.isEmpty()) {
                long start = System.currentTimeMillis();
                attachNotes(secsignId, docList, folderId, viaSharedAccess, connection);
                Log.info("Received notes of " + docCount + " documents in " + (System.currentTimeMillis() - start) + "ms");
            }
        }

        if (collapseRevisions) {
            if (!docList.isEmpty()) {
                Iterator<SdeDocument> it = docList.iterator();
                HashMap<Long, SdeDocument> headDocMap = new HashMap<>();
                HashMap<Long, Integer> offsetDocAmountHash = new HashMap<>();
                HashMap<Long, HashMap<Long, Note>> noteMap = new HashMap<>();
                HashMap<Long, SdeDocument> originalDocMap = new HashMap<>();
                List<SdeDocument> newDocList = new ArrayList<>();
                Long firstRevisionId;
                SdeDocument headDoc;

                while (it.hasNext()) {
                    sdeDoc = it.next();
                    originalDocMap.put(sdeDoc.getId(), sdeDoc);
                    firstRevisionId = sdeDoc.getBaseSdeDocumentId();

                    // Documents with a first-revision ID are later revisions; the document whose
                    // own ID is that value is the first revision.
                    if (firstRevisionId != null) {
                        headDoc = headDocMap.get(firstRevisionId);
                        if (headDoc != null) {
                            // keep the newest revision as head
                            if (headDoc.getDateCreated().compareTo(sdeDoc.getDateCreated()) < 0) {
                                headDocMap.put(firstRevisionId, sdeDoc);
                            }

                            // count this revision
                            offsetDocAmountHash.compute(firstRevisionId, (k, amount) -> amount + 1);
                        } else {
                            headDocMap.put(firstRevisionId, sdeDoc);
                            // the first revision plus the current one
                            offsetDocAmountHash.put(firstRevisionId, 2);
                        }

                        if (sdeDoc.getNotes() != null) {
                            HashMap<Long, Note> notes = noteMap.computeIfAbsent(firstRevisionId, (k) -> new HashMap<Long, Note>());

                            for (Note note : sdeDoc.getNotes()) {
                                notes.put(note.getId(), note);
                            }
                        }
                    }
                }

                Iterator<SdeDocument> originalIter = docList.iterator();

                while (originalIter.hasNext()) {
                    sdeDoc = originalIter.next();

                    // A first revision is excluded here only when at least one of its later
                    // revisions is also in the list; the head of its chain is added below instead.
                    if (sdeDoc.getBaseSdeDocumentId() == null && !headDocMap.containsKey(sdeDoc.getId())) {
                        // not part of a revision chain
                        newDocList.add(sdeDoc);
                    }
                }

                // add the head of each revision chain with the notes of all its revisions
                Iterator<Map.Entry<Long, SdeDocument>> rootDocs = headDocMap.entrySet().iterator();
                Map.Entry<Long, SdeDocument> revDocs;
                Integer offsetAmount;
                HashMap<Long, Note> notes;
                SdeDocument origDoc;
                Note[] existingNotes;

                while (rootDocs.hasNext()) {
                    revDocs = rootDocs.next();
                    firstRevisionId = revDocs.getKey();
                    sdeDoc = revDocs.getValue();
                    offsetAmount = offsetDocAmountHash.get(firstRevisionId);
                    notes = noteMap.get(firstRevisionId);
                    // The first revision's own notes are merged in, since it is not in the chain's
                    // note map.
                    origDoc = originalDocMap.get(firstRevisionId);

                    if (origDoc != null) {
                        existingNotes = origDoc.getNotes();

                        if (existingNotes != null) {
                            if (notes == null) {
                                notes = new HashMap<>();
                            }

                            for (Note note : existingNotes) {
                                // Notes are keyed by ID, so a note seen in several revisions
                                // appears only once.
                                notes.put(note.getId(), note);
                            }
                        }
                    }

                    sdeDoc.setRevisionCount(offsetAmount);

                    if (notes != null) {
                        sdeDoc.setNotes(notes.values().toArray(new Note[0]));
                    }

                    newDocList.add(sdeDoc);
                }

                docList = newDocList;
            }
        }

        // every further search term must also occur in the document name
        if (!docList.isEmpty() && searchTerms != null && searchTerms.length > 1) {
            Iterator<SdeDocument> docIterator = docList.iterator();
            while (docIterator.hasNext()) {
                SdeDocument current = docIterator.next();
                for (int i = 1; i < searchTerms.length; i += 1) {
                    if (searchTerms[i] != null && !searchTerms[i].isEmpty()) {
                        String term = searchTerms[i].toLowerCase();
                        // Matching here is case-insensitive and each term must appear; a document
                        // failing any one term is removed.
                        if (!current.getName().toLowerCase().contains(term)) {
                            docIterator.remove();
                            break;
                        }
                    }
                }
            }
        }

        if (docList.isEmpty()) {
            return null;
        }

        return docList.toArray(new SdeDocument[0]);
    }

    public SdeDocument[] getDocumentsOfOwner(@NotNull String secsignId, String[] searchTerms, boolean includeDeleted, Connection connection) throws PortalException {
        Objects.requireNonNull(secsignId, "Missing the owners SecSign ID or the shared access secret in get-documents-in-folder-request.");

        Log.info("Retrieving the document descriptions requested by owner SecSign ID '" + secsignId + "'.");

        // Lists all documents in the owner's folders with revisions collapsed, without flags or
        // notes.
        return queryDocumentsInFolder(null, secsignId, secsignId, searchTerms, includeDeleted, false, false, false, true, connection);
    }

    public SdeDocument getDocument(long documentId, String secsignId, InetAddress inetAddress, Connection connection) throws PortalException {
        // The authorization check both verifies access and loads the document; a null result
        // returns null without attaching anything.
        SdeDocument index = getAuthorizedDocument(documentId, secsignId, null, null, inetAddress, connection);

        if (index != null) {
            List<SdeDocument> docs = new ArrayList<>();
            docs.add(index);

            attachDocumentHashes(secsignId, docs, null, connection);
            attachSharedAccesses(secsignId, docs, null, connection);
            attachNotes(secsignId, docs, null, false, connection);
        }

        return index;
    }

    public SdeDocument[] getDeletedDocuments(String secsignId, Connection connection) throws PortalException {
        SdeDocumentDao sdeDocumentDao = new SdeDocumentDao(getRequestContext(), null);

        Log.info("Retrieving the deleted documents of owner SecSign ID '" + secsignId + "'.");

        SdeDocument sdeDocuments = new SdeDocument();
        // Only documents with a deletion date, in folders owned by this SecSign ID, are returned.
        sdeDocuments.setNotNullFields(new String[]{"dateDeleted"});

        Folder folder = new Folder();
        folder.setOwner(secsignId);

        Folder folder2 = new Folder();
        folder2.setId(-1L);
        folder.setResultTemplate(folder2);

        folder.setEntityName("Folder");

        List<SdeDocument> deletedDocs;

        try {
            sdeDocuments.addCondition("folderId", BaseConfig.IN, folder);
            deletedDocs = sdeDocumentDao.find(sdeDocuments, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve deleted documents for owner SecSign ID '" + secsignId + "'", e);
        }

        return (deletedDocs.isEmpty() ? null : deletedDocs.toArray(new SdeDocument[0]));
    }

    public SdeDocument[] getDocumentsOfMessage(long messageId, String secsignId, String sharedAccessSecrect, String userAgent, InetAddress inetAddress, Connection connection) throws PortalException {
        if (null == secsignId && null == sharedAccessSecrect) {
            throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-documents-in-folder-request.");
        }

        SdeDocumentDao sdeDocumentDao = new SdeDocumentDao(getRequestContext(), null);
        List<SdeDocument> fDocIds;

        Log.info("Retrieving the document descriptions of the message with ID " + messageId + " requested by SecSign ID '" + secsignId + "'.");

        // call with minimal rights
        checkMessageAccess(messageId, secsignId, sharedAccessSecrect, userAgent, false, true, false, false, inetAddress, connection);

        SdeDocument sdeDocument = new SdeDocument();
        sdeDocument.setMessageId(Long.valueOf(messageId));

        try {
            fDocIds = sdeDocumentDao.find(sdeDocument, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the documents from message with ID " + messageId + " of SecSign ID '" + secsignId + "': " + e.getMessage(), e);
        }

        // Like the other listing methods, an empty result is returned as null.
        return (fDocIds.isEmpty() ? null : fDocIds.toArray(new SdeDocument[0]));
    }

	private CipherParams m_context;

	/**
	 * Caches the results of the folder access permission checks.
	 */


	private Map<String, MultipartDownload> m_downloads;

	/**
	 * Retrieve and answer the message descriptions of every message in the folders owned by
	 * the owner identified by the given SecSign ID. If the first filter string is specified,
	 * only the messages whose subject, sender or recipients contain it are queried. Further
	 * more, if the &quot;documents&quot; flag is set to &quot;true&quot;, the encrypted documents
	 * contained in each message will also be returned. If further filter strings are specified,
	 * only the messages containing each of them in the message subject, the message text, or
	 * any of the file names will be returned.
	 *
	 * @param senderSecSignId The owner's SecSignID.
	 * @param strings         Optional filter strings.
	 * @param documents       A flag indicating whether to include the encrypted documents in
	 *                        each message or not.
	 * @param deleted         A flag indicating whether including the deleted messages or not.
	 * @param conn            The database connection.
	 * @return The message descriptions.
	 * @throws PortalException Unable to get the message descriptions.
	 */
	public SdeMessage[] getOwnerMessages( final String senderSecSignId,
										  final String[] strings,
										  final boolean documents,
										  final boolean deleted,
										  final Connection conn ) throws PortalException {

		final SdeMessageDao mDao = new SdeMessageDao( getRequestContext(), null );

		Log.info( "Retrieving the message descriptions requested by owner SecSign ID '" + senderSecSignId + "'." );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		if ( ! deleted )
		{
			selectMsg.setNullFields( new String[] { "dateDeleted" } );
		}

		final Folder selectFolder = new Folder();
		selectFolder.setId( Long.valueOf( 1L ) );

		final Folder folderToFind = new Folder();
		folderToFind.setTemplate( selectFolder );
		folderToFind.setEntityName( "Folder" );
		folderToFind.setOwner( senderSecSignId );

		List<SdeMessage> foundMessages;
		try {

			selectMsg.addCondition( "folderId", BaseConfig.IN, folderToFind );

			if ( strings != null && strings.length > 0 && ! strings[ 0 ].isEmpty() )
			{
				final String filterString = strings[ 0 ];

				final SdeMessage tempMessage = new SdeMessage();
				tempMessage.setId( Long.valueOf( 0L ) );
				tempMessage.setFolderId( Long.valueOf( 0L ) );
				tempMessage.setSubject( "" );
				tempMessage.setBody( new byte[0] );
				tempMessage.setDateCreated( new Date() );
				tempMessage.setStatus( Integer.valueOf( 0 ) );

				final SdeMessage filterByMsg = new SdeMessage();
				filterByMsg.setTemplate( tempMessage );
				filterByMsg.setFieldMode( "Subject", 23 );
				filterByMsg.addCondition( "Subject", BaseConfig.LIKE, '%' + filterString + '%' );
				filterByMsg.addCondition( "folderId", BaseConfig.IN, folderToFind );

				final SdeMessage filterBySenderMsg = new SdeMessage();
				filterBySenderMsg.setTemplate( tempMessage );
				filterBySenderMsg.setFieldMode( "senderId", 23 );
				filterBySenderMsg.addCondition( "senderId",
												BaseConfig.LIKE,
												'%' + filterString + '%' );
				filterBySenderMsg.addCondition( "folderId", BaseConfig.IN, folderToFind );

				selectMsg.addCriteria( filterByMsg );
				selectMsg.addCriteria( filterBySenderMsg );

				// now find all messages sent to a recipient with the filter text in the SecSign ID
				final MessageReceiver rcvToFind = new MessageReceiver();
				rcvToFind.setMessageId( Long.valueOf( 0L ) );

				final MessageReceiver rcvSelect = new MessageReceiver();
				rcvSelect.setTemplate( rcvToFind );
				rcvSelect.setEntityName( "MessageReceiver" );

				rcvSelect.setFieldMode( "rcvSecSignId", 23 );
				rcvSelect.addCondition( "rcvSecSignId", BaseConfig.LIKE, '%' + filterString + '%' );

				final SdeMessage matchSelect = new SdeMessage();
				matchSelect.setTemplate( tempMessage );
				matchSelect.addCondition( "sdeMessageId", BaseConfig.IN, rcvSelect );
				matchSelect.addCondition( "folderId", BaseConfig.IN, folderToFind );

				selectMsg.addCriteria( matchSelect );
			}

			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( Exception ex )
		{
			throw new PortalException( "Could not retrieve the messages of owner '" + senderSecSignId + "': " + ex.getMessage(), ex );
		}

		if ( ! foundMessages.isEmpty() )
		{
			final SdeMessage[] msgArray = foundMessages.toArray( new SdeMessage[ 0 ] );

			final Map<Long, SdeMessage> msgMap = new HashMap<>();
			final Map<Long, Integer> msgIndexMap = new HashMap<>();

			// the message IDs are queried in chunks of 1000
			final List<List<Long>> msgIdListArray = new ArrayList<>();
			final int arraySize = (int) Math.ceil( msgArray.length / 1000.0f );
			for ( int ix = 0; ix < arraySize; ix++ )
				msgIdListArray.add( new ArrayList<>() );

			for ( int ix = 0; ix < msgArray.length; ix++ )
			{
				final SdeMessage tempMsg = msgArray[ ix ];
				msgMap.put( tempMsg.getId(), tempMsg );
				msgIndexMap.put( tempMsg.getId(), ix );
				msgIdListArray.get( ix / 1000 ).add( tempMsg.getId() );
			}

			// if we get here, we can query the message receivers using their SdeMessage ID list
			final MessageReceiverDao rDao = new MessageReceiverDao( getRequestContext(), null );
			final MessageReceiver msgRcv = new MessageReceiver();

			final List<MessageReceiver> foundRcvs = new ArrayList<>();

			for ( final List<Long> msgIds : msgIdListArray )
			{
				List<MessageReceiver> rcvList = null;
				try
				{
					msgRcv.addCondition( "messageId", BaseConfig.IN, msgIds );
					rcvList = rDao.find( msgRcv, conn );
				}
				catch ( final Exception ex )
				{
					Log.error( ex );
				}
				if ( rcvList != null )
					foundRcvs.addAll( rcvList );
			}

			// convert them into a map to retrieve them by the parent message ID
			final HashMap<Long, ArrayList<MessageReceiver>> rcvMap = new HashMap<>();
			for ( final MessageReceiver rcv : foundRcvs )
			{
				ArrayList<MessageReceiver> rcvList = rcvMap.get( rcv.getMessageId() );
				if ( rcvList == null )
				{
					rcvList = new ArrayList<>();
					rcvList.add( rcv );
					rcvMap.put( rcv.getMessageId(), rcvList );
				}
				else
				{
					rcvList.add( rcv );
				}
			}

			// will hold all the documents if requested
			Map<Long, ArrayList<SdeDocument>> docMap = null;
			if ( documents )
			{
				final SdeDocumentDao dDao = new SdeDocumentDao( getRequestContext(), null );
				final SdeDocument docToFind = new SdeDocument();

				final List<SdeDocument> foundDocs = new ArrayList<>();

				for ( final List<Long> msgIds : msgIdListArray )
				{
					List<SdeDocument> docList;
					try
					{
						docToFind.addCondition( "messageId", BaseConfig.IN, msgIds );
						docList = dDao.find( docToFind, conn );
					}
					catch ( final Exception ex )
					{
						throw new PortalException( "Could not retrieve the documents for messages requested by owner SecSign ID '"
												   + senderSecSignId + "': " + ex.getMessage(), ex );
					}
					foundDocs.addAll( docList );
				}

				docMap = new HashMap<>();
				for ( final SdeDocument doc : foundDocs )
				{
					ArrayList<SdeDocument> docList = docMap.get( doc.getMessageId() );
					if ( docList == null )
					{
						docList = new ArrayList<>();
						docList.add( doc );
						docMap.put( doc.getMessageId(), docList );
					}
					else
					{
						docList.add( doc );
					}
				}
			}

			for ( final SdeMessage msg : foundMessages )
			{
				final ArrayList<MessageReceiver> rcvList = rcvMap.get( msg.getId() );
				if ( rcvList != null )
					msg.setReceivers( rcvList.toArray( new MessageReceiver[ 0 ] ) );

				if ( documents && docMap != null )
				{
					final ArrayList<SdeDocument> docList = docMap.get( msg.getId() );
					if ( docList != null )
						msg.setDocuments( docList.toArray( new SdeDocument[ 0 ] ) );
				}
			}

			// Now get all the flags for all the messages found
			final MessageFlagsFactory fDao = new MessageFlagsFactory( getRequestContext(), null );
			final MessageFlags msgFlgs = new MessageFlags();

			final List<MessageFlags> foundFlgs = new ArrayList<>();

			for ( final List<Long> msgIds : msgIdListArray )
			{
				List<MessageFlags> flgList;
				try
				{
					msgFlgs.setSecSignId( senderSecSignId );
					msgFlgs.addCondition( "messageId", BaseConfig.IN, msgIds );
					flgList = fDao.find( msgFlgs, conn );
				}
				catch ( final Exception ex )
				{
					throw new PortalException( "Could not retrieve the flags of the messages of owner '"
											   + senderSecSignId + "': " + ex.getMessage(), ex );
				}
				foundFlgs.addAll( flgList );
			}

			// Finally add all the flags to their respective messages
			for ( final MessageFlags flg : foundFlgs )
			{
				final SdeMessage msg = msgMap.get( flg.getMessageId() );
				if ( null == msg )
					continue;

				msg.setFlags( flg );
			}

			// attach the original messages to their replies and drop them from the list;
			// the loop condition keeps this step switched off
			for ( int ix = 0; ix != 0 && ix < msgArray.length; ix++ )
			{
				final SdeMessage tcm = msgArray[ ix ];
				if ( tcm == null )
					continue;

				final Long origId = tcm.getInReplyToId();

				if ( null == origId )
					continue;

				final SdeMessage orm = msgMap.get( origId );
				if ( null == orm )
					continue;

				tcm.setOriginalMessage( orm );
				final Integer origIdx = msgIndexMap.get( origId );
				if ( null == origIdx )
					throw new PortalException( "The message with ID " + origId
											   + " is missing in the index map although it exists in the message map." );

				msgArray[ origIdx ] = null;
			}

			// sort out the null messages in the array
			foundMessages = new ArrayList<>();
			for ( final SdeMessage fm : msgArray )
				if ( fm != null )
					foundMessages.add( fm );

		}

		// now filter all messages if a filter text was provided as additional params
		if ( ! foundMessages.isEmpty() && strings != null && strings.length > 1 )
		{
			for ( final Iterator<SdeMessage> msgIt = foundMessages.iterator(); msgIt.hasNext(); )
			{
				final SdeMessage smsg = msgIt.next();
				boolean deleteIt = false;

				for ( int ix = 1; ix < strings.length; ix++ )
				{
					if ( strings[ ix ] == null || strings[ ix ].isEmpty() )
						continue;

					final String filterText = strings[ ix ].toLowerCase();

					final String subText = smsg.getSubject().toLowerCase().replaceAll( "\\s+", " " );
					final String bodyText = new String(smsg.getBody(), java.nio.charset.StandardCharsets.UTF_8).toLowerCase();
					final String fileNameText = smsg.getFileNames() == null ? "" : String.join( " ", smsg.getFileNames() ).toLowerCase();

					if ( subText.contains( filterText ) )
						continue;

					if ( bodyText.contains( filterText ) )
						continue;

					if ( fileNameText.contains( filterText ) )
						continue;

					deleteIt = true;
					break;
				}

				if ( deleteIt )
					msgIt.remove();
			}
		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );
	}

	/**
	 * Retrieve and answer the message descriptions of the messages in a folder, provided the
	 * caller owns the folder or has read access to it. Further more, if the &quot;documents&quot;
	 * flag is set to &quot;true&quot;, the encrypted documents contained in each message will
	 * also be returned.
	 *
	 * @param folderId       The ID of the folder to retrieve the messages from.
	 * @param senderSecSignId The caller's SecSign ID.
	 * @param accessKey      The folder's shared access secret if the caller is not the owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param documents      A flag indicating whether to return the encrypted documents
	 *                       along with the messages.
	 * @param deleted        A flag indicating whether including the deleted messages or not.
	 * @param hostAddress    IPv4 / v6 - the request's host address.
	 * @param conn           The database connection.
	 * @return The folder messages.
	 * @throws PortalException The caller lacks the required permission or the request is invalid.
	 */
	public SdeMessage[] getFolderMessages( final long folderId,
										   final String senderSecSignId,
										   final String accessKey,
										   final String authSessionId,
										   final boolean documents,
										   final boolean deleted,
										   final InetAddress hostAddress,
										   final Connection conn ) throws PortalException {
		if (senderSecSignId == null && accessKey == null) {
			throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-messages-in-folder-request.");
		}

		final SdeMessageDao mDao = new SdeMessageDao( getRequestContext(), null );
		Log.info( "Retrieving the messages in the folder with ID " + folderId + " requested by SecSign ID '" + senderSecSignId + "'." );

		requireReadAccess( folderId, senderSecSignId, accessKey, authSessionId, hostAddress, conn );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		selectMsg.setFolderId( Long.valueOf( folderId ) );
		if ( ! deleted )
		{
			selectMsg.setNullFields( new String[] { "dateDeleted" } );
		}

		List<SdeMessage> foundMessages;
		try {
			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( final Exception ex )
		{
			throw new PortalException( "Could not retrieve the messages in the folder with ID " + folderId
									   + " requested by SecSign ID '" + senderSecSignId + "': " + ex.getMessage(),
									   3000000, ex );
		}

		if ( ! foundMessages.isEmpty() )
		{
			final SdeMessage[] msgArray = foundMessages.toArray( new SdeMessage[ 0 ] );

			// Now map all the found messages by their IDs and their positions
			final Map<Long, SdeMessage> msgMap = new HashMap<>();
			final Map<Long, Integer> msgIndexMap = new HashMap<>();
			for ( int ix = 0; ix < msgArray.length; ix++ )
			{
				final SdeMessage tempMsg = msgArray[ ix ];
				msgMap.put( tempMsg.getId(), tempMsg );
				msgIndexMap.put( tempMsg.getId(), ix );
			}

			// Now all the message receivers for all the messages found
			final SdeMessage selectParent = new SdeMessage();
			selectParent.setFolderId( Long.valueOf( folderId ) );
			final SdeMessage selectParentId = new SdeMessage();
			selectParentId.setId( Long.valueOf( -1L ) );
			selectParent.setTemplate( selectParentId );
			selectParent.setEntityName( "SdeMessage" );
			if ( ! deleted )
			{
				selectParent.setNullFields( new String[] { "dateDeleted" } );
			}

			final MessageReceiverDao rDao = new MessageReceiverDao( getRequestContext(), null );
			final MessageReceiver select = new MessageReceiver();

			List<MessageReceiver> foundRcv = null;
			try
			{
				select.addCondition( "messageId", BaseConfig.IN, selectParent );
				foundRcv = rDao.find( select, conn );
			}
			catch ( final Exception ex )
			{
				Log.error( ex );
			}

			// convert them into a map to retrieve them by the parent message ID
			final HashMap<Long, ArrayList<MessageReceiver>> rcvMap = new HashMap<>();
			if ( foundRcv != null )
			{
				for ( final MessageReceiver rcv : foundRcv )
				{
					ArrayList<MessageReceiver> rcvList = rcvMap.get( rcv.getMessageId() );
					if ( rcvList == null )
					{
						rcvList = new ArrayList<>();
						rcvList.add( rcv );
						rcvMap.put( rcv.getMessageId(), rcvList );
					}
					else
					{
						rcvList.add( rcv );
					}
				}
			}

			// will hold all the documents if requested
			Map<Long, ArrayList<SdeDocument>> docMap = null;
			if ( documents )
			{
				docMap = new HashMap<>();
				final SdeDocumentDao dDao = new SdeDocumentDao( getRequestContext(), null );
				final SdeDocument sdeDoc = new SdeDocument();
				List<SdeDocument> foundDoc;
				try
				{
					sdeDoc.addCondition( "messageId", BaseConfig.IN, selectParent );
					foundDoc = dDao.find( sdeDoc, conn );
				}
				catch ( final Exception ex )
				{
					throw new PortalException( "Could not retrieve the messages in the folder with ID " + folderId
											   + " requested by SecSign ID '" + senderSecSignId + "': " + ex.getMessage(),
											   3000000, ex );
				}

				for ( final SdeDocument doc : foundDoc )
				{
					ArrayList<SdeDocument> docList = docMap.get( doc.getMessageId() );
					if ( docList == null )
					{
						docList = new ArrayList<>();
						docList.add( doc );
						docMap.put( doc.getMessageId(), docList );
					}
					else
					{
						docList.add( doc );
					}
				}
			}

			for ( final SdeMessage msg : foundMessages )
			{
				final ArrayList<MessageReceiver> rcvList = rcvMap.get( msg.getId() );
				if ( rcvList != null )
					msg.setReceivers( rcvList.toArray( new MessageReceiver[ 0 ] ) );

				if ( documents && docMap != null )
				{
					final ArrayList<SdeDocument> docList = docMap.get( msg.getId() );
					if ( docList != null )
						msg.setDocuments( docList.toArray( new SdeDocument[ 0 ] ) );
				}
			}

			// Now get all the flags for all the messages found
			final MessageFlagsFactory fDao = new MessageFlagsFactory( getRequestContext(), null );
			final MessageFlags msgFlgs = new MessageFlags();

			List<MessageFlags> flgList;
			try
			{
				msgFlgs.setSecSignId( senderSecSignId );
				msgFlgs.addCondition( "messageId", BaseConfig.IN, selectParent );
				flgList = fDao.find( msgFlgs, conn );
			}
			catch ( final Exception ex )
			{
				throw new PortalException( "Could not retrieve the flags of the messages in the folder with ID "
										   + folderId + " requested by SecSign ID '" + senderSecSignId + "': "
										   + ex.getMessage(), 3000000, ex );
			}

			// Finally add all the flags to their respective messages
			for ( final MessageFlags flg : flgList )
			{
				final SdeMessage msg = msgMap.get( flg.getMessageId() );
				if ( null == msg )
				{
					throw new PortalException( "The database returned message flags for the message with ID " + flg.getMessageId()
											   + " which is not part of the list of messages in the queried folder"
											   + " with ID " + folderId + " requested by SecSign ID '" + senderSecSignId + "'." );
				}

				msg.setFlags( flg );
			}

			// attach the original messages to their replies and drop them from the list;
			// the loop condition keeps this step switched off
			for ( int ix = 0; ix != 0 && ix < msgArray.length; ix++ )
			{
				final SdeMessage tcm = msgArray[ ix ];
				if ( tcm == null )
					continue;

				final Long origId = tcm.getInReplyToId();

				if ( null == origId )
					continue;

				final SdeMessage orm = msgMap.get( origId );
				if ( null == orm )
					continue;

				tcm.setOriginalMessage( orm );
				final Integer origIdx = msgIndexMap.get( origId );
				if ( null == origIdx )
					throw new PortalException( "The message with ID " + origId
											   + " is missing in the index map although it exists in the message map." );

				msgArray[ origIdx ] = null;
			}

			// sort out the null messages in the array
			foundMessages = new ArrayList<>();
			for ( final SdeMessage fm : msgArray )
				if ( fm != null )
					foundMessages.add( fm );

		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );
	}

	/**
	 * Retrieve and answer the messages in a folder, compared by their creation date with the
	 * given date.
	 *
	 * @param senderSecSignId The caller's SecSign ID.
	 * @param folderId       The ID of the folder to retrieve the messages from.
	 * @param lastDate       The date to compare the messages' creation date with.
	 * @param hostAddress    The request's host address.
	 * @param conn           The database connection.
	 * @return The folder messages.
	 * @throws PortalException The caller lacks the required permission or the request is invalid.
	 */
	public SdeMessage[] getInboxMessages( @NotNull final String senderSecSignId,
										  final long folderId,
										  final Date lastDate,
										  final InetAddress hostAddress,
										  final Connection conn ) throws PortalException {
		Objects.requireNonNull(senderSecSignId, "Missing the requester's SecSign ID in check-inbox-request.");

		final SdeMessageDao mDao = new SdeMessageDao( getRequestContext(), null );
		Log.info( "Retrieving the messages in the folder with ID " + folderId + " requested by SecSign ID '" + senderSecSignId + "'." );

		requireReadAccess( folderId, senderSecSignId, null, null, hostAddress, conn );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		selectMsg.setFolderId( Long.valueOf( folderId ) );

		List<SdeMessage> foundMessages;
		try
		{
			selectMsg.addCondition( "dateCreated", BaseConfig.GT, lastDate );
			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( final Exception ex )
		{
			throw new PortalException( "Could not retrieve the messages in the folder with ID " + folderId
									   + " requested by SecSign ID '" + senderSecSignId + "': " + ex.getMessage(),
									   3000000, ex );
		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );
	}


	/**
	 * Retrieves the deleted messages of the given owner along with their documents and
	 * recipients.
	 *
	 * @param senderSecSignId The owner's SecSign ID.
	 * @param conn           The database connection.
	 * @return The deleted messages.
	 * @throws PortalException The messages or their documents could not be retrieved.
	 */
	public SdeMessage[] getDeletedMessages( final String senderSecSignId, final Connection conn ) throws PortalException {
		final SdeMessageDao mDao = new SdeMessageDao( getRequestContext(), null );
		Log.info( "Retrieving deleted messages for owner SecSign ID '" + senderSecSignId + "'." );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		selectMsg.setNotNullFields( new String[] { "dateDeleted" } );

		final Folder parentFolder = new Folder();
		parentFolder.setOwner( senderSecSignId );

		final Folder toDeleteFolder = new Folder();
		toDeleteFolder.setId( Long.valueOf( -1L ) );
		parentFolder.setTemplate( toDeleteFolder );
		parentFolder.setEntityName( "Folder" );

		List<SdeMessage> foundMessages;

		try
		{
			selectMsg.addCondition( "folderId", BaseConfig.IN, parentFolder );
			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( final Exception ex )
		{
			throw new PortalException( "Could not retrieve deleted messages for owner SecSign ID '" + senderSecSignId + "'", ex );
		}

		for ( final SdeMessage msg : foundMessages )
		{
			final SdeDocumentDao sdeDao = new SdeDocumentDao( getRequestContext(), null );
			final SdeDocument docToFind = new SdeDocument();
			docToFind.setMessageId( msg.getId() );

			List<SdeDocument> foundDocuments;
			try
			{
				foundDocuments = sdeDao.find( docToFind, conn );
			}
			catch ( final Exception ex )
			{
				throw new PortalException( "Could not retrieve documents for deleted messages requested by SecSign ID '"
										   + senderSecSignId + "'", ex );
			}

			if ( ! foundDocuments.isEmpty() )
				msg.setDocuments( foundDocuments.toArray( new SdeDocument[ 0 ] ) );

			try
			{
				msg.setReceivers( getMessageReceivers( msg.getId().intValue(), conn ) );
			}
			catch ( final Exception e )
			{
				Log.error( e, "Cannot get the recipients of the message with ID '" + msg.getId() + "'" );
			}
		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );

	}

	/**
	 * Checks whether the specified SecSign ID has read access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no read access to the folder.
	 */
	private final void requireReadAccess( final long folderId,
										  final String senderSecSignId,
										  final String accessKey,
										  final String authSessionId,
										  final InetAddress hostAddress,
										  final Connection conn ) throws PortalException {
		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId, true, false,
						   false, false, hostAddress, conn );
	}

	/**
	 * Checks whether the specified SecSign ID has delete access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no delete access to the folder.
	 */
	private final void requireDeleteAccess( final long folderId,
											final String senderSecSignId,
											final String accessKey,
											final String authSessionId,
											final InetAddress hostAddress,
											final Connection conn ) throws PortalException {
		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId,
						   false, false, true, false, hostAddress, conn );
	}

	/**
	 * Checks whether the specified SecSign ID has write access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no write access to the folder.
	 */
	@Override
	protected void requireWriteAccess( final long folderId,
									   final String senderSecSignId,
									   final String accessKey,
									   final String authSessionId,
									   final InetAddress hostAddress,
									   final Connection conn ) throws PortalException {

		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId,
						   false, true, false, false, hostAddress, conn );
	}

	/**
	 * Checks whether the specified SecSign ID has invite access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no invite access to the folder.
	 */
	private final void requireInviteAccess( final long folderId,
											final String senderSecSignId,
											final String accessKey,
											final String authSessionId,
											final InetAddress hostAddress,
											final Connection conn ) throws PortalException {
		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId, false, false, false, true, hostAddress, conn );
	}

	/**
	 * Checks whether the specified shared access has the required access to the folder, either
	 * because the link points to that folder or to one of its ancester folders.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param access      The shared access object holding the folder that the link points to.
	 * @param accessKey   The shared access secret.
	 * @param authSessionId The caller's authentication session ID (optional).
	 * @param reading     A flag indicating that read access is required.
	 * @param writing     A flag indicating that write access is required.
	 * @param deleting    A flag indicating that delete access is required.
	 * @param inviting    A flag indicating that invite access is required.
	 * @param conn        The database connection.
	 * @throws PortalException The shared access link is invalid or it is missing the
	 *                        requested access permission.
	 */
	private final void checkSharedAccess( final long folderId,
										  final SharedAccess access,
										  final String accessKey,
										  final String authSessionId,
										  final boolean reading,
										  final boolean writing,
										  final boolean deleting,
										  final boolean inviting,
										  final Connection conn ) throws PortalException {

		if ( folderCache.isCached( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting ) )
			return;

		final String accessName = describeAccess( reading, writing, deleting, inviting );

		if ( access.getFolderId().intValue() != folderId )
		{
			Log.warn( "The shared access link refers to the folder with ID " + access.getFolderId()
					  + " whereas the requested " + accessName + "folder has the ID " + folderId + "." );

			// check its ancester folders
			final Folder conFolder = getFolderById( folderId, conn );
			final Long parentId = conFolder.getParentId();

			if ( null == parentId )
			{
				folderCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, false );

				throw new PortalException( "The shared access link for the folder with ID " + folderId
										   + " does not match the requested " + accessName + "folder or any of its ancesters." );
			}
			Log.warn( "Will check the " + accessName + " access permission to the parent folder with ID " + parentId + "." );

			try
			{
				checkSharedAccess( parentId.intValue(),
								   access,
								   accessKey,
								   authSessionId,
								   reading,
								   writing,
								   deleting,
								   inviting,
								   conn );
			}
			catch ( final PortalException ex )
			{
				folderCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, false );
				throw ex;
			}
		}
		else if ( ( reading && ! access.getReadPermission() )
				  || ( writing && ! access.getWritePermission() )
				  || ( deleting && ! access.getDeletePermission() ) )
		{
			folderCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, false );
			throw new PortalException( "The shared access link for the folder with ID " + folderId
									   + " does not allow the requested " + accessName + "access" );
		}

		folderCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, true );
	}

	/**
	 * Checks whether the specified SecSign ID or shared access secret has the required access
	 * to the folder or to one of its parent folders.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param reading     A flag indicating that read access is required.
	 * @param writing     A flag indicating that write access is required.
	 * @param deleting    A flag indicating that delete access is required.
	 * @param inviting    A flag indicating that invite access is required.
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        not the required access to the folder.
	 */
	protected void checkFolderAccess( final long folderId,
										  final String senderSecSignId,
										  final String accessKey,
										  final String authSessionId,
										  final boolean reading,
										  final boolean writing,
										  final boolean deleting,
										  final boolean inviting,
										  final InetAddress hostAddress,
										  final Connection conn ) throws PortalException {

		if ( folderCache.isCached( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting ) )
			return;

		// if a shared access is in place, check that one first
		if ( null != accessKey )
		{
			SharedAccess access;
			try
			{
				access = resolveSharedAccess( accessKey, authSessionId, true, hostAddress, conn );
			}
			catch ( final PortalException ex )
			{
				folderCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );
				throw ex;
			}

			if ( null == access || access.getFolderId() == null )
			{
				folderCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );
				throw new PortalException( "The shared access link for the folder with ID " + folderId + " is invalid.",
										   5000001 );
			}

			checkSharedAccess( folderId, access, accessKey, authSessionId, reading, writing, deleting, inviting, conn );
		}
		else
		{
			// check for the senderSecSignId to be the folder owner or has the required access
			Objects.requireNonNull(senderSecSignId, "Neither the requester's SecSign ID nor a shared access secret specified during folder access permission check.");

			final String accessName = describeAccess( reading, writing, deleting, inviting ).trim();

			if ( isFolderOwner( folderId, senderSecSignId, conn ) )
			{
				Log.debug( "The folder with ID " + folderId + " belongs to the SecSign ID '" + senderSecSignId + "'."
						   + " Therefore this SecSign ID has '" + accessName + "' access to the folder." );
				folderCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, true );
				return;
			}

			final boolean hasAccess = hasFolderAccessPermission( folderId,
															   senderSecSignId,
															   reading,
															   writing,
															   deleting,
															   inviting,
															   conn );
			if ( ! hasAccess )
			{
				// check its ancester folders
				final Folder conFolder = getFolderById( folderId, conn );
				final Long parentId = conFolder.getParentId();
				if ( null == parentId )
				{
					folderCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );

					throw new PortalException( "The folder with ID " + folderId + " does not belong to the SecSign ID '" + senderSecSignId + "'"
											   + " nor does this SecSign ID have the required shared access "
											   + accessName + " permission to the folder. The folder has no parents.",
											   5000001 );
				}

				Log.warn( "Will check the " + accessName + " access permission to the parent folder with ID " + parentId + "." );

				try
				{
					checkFolderAccess( parentId.intValue(),
									   senderSecSignId,
									   accessKey,
									   authSessionId,
									   reading,
									   writing,
									   deleting,
									   inviting,
									   hostAddress,
									   conn );
				}
				catch ( final PortalException ex )
				{
					folderCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );

					throw new PortalException( "The folder with ID " + folderId + " does not belong to the SecSign ID '" + senderSecSignId + "'"
											   + " nor does this SecSign ID have the required shared access "
											   + accessName + " permission to the folder or any of its parents.",
											   5000001, ex );
				}
			}

			Log.debug( "The SecSign ID '" + senderSecSignId + "' has a shared access " + accessName
					   + " permission to the folder with ID " + folderId + "." );
		}

		folderCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, true );
	}

	/**
	 * Generates a description of the requested access that can be used in messages or logging entries.
	 *
	 * @param reading  A flag indicating that read access is required.
	 * @param writing  A flag indicating that write access is required.
	 * @param deleting A flag indicating that delete access is required.
	 * @param inviting A flag indicating that invite access is required.
	 * @return The access description.
	 */
	private static String describeAccess( final boolean reading, final boolean writing, final boolean deleting, final boolean inviting )
	{
		final String accessName = ( reading ? "read " : "" )
			+ ( writing ? "write " : "" )
			+ ( deleting ? "delete " : "" )
			+ ( inviting ? "invite " : "" );

		return accessName;
	}


	private byte[] keyData;

	/**
	 * Cache of the results of the folder, document and message access checks.
	 */


	private DownloadLimiter downloadLimiter;

	private final boolean hasFolderAccessPermission(long folderId, String userId,
		boolean withRename, boolean withDelete, boolean withOwner, boolean withSharing,
		final Connection connection)
		throws PortalException
	{

		// Only positive results are ever cached by this method, so a denied check is always
		// repeated against the data base.
		if (accessCache.hasFolderAccess(folderId, userId, null, null, withRename, withDelete, withOwner, withSharing))
			return true;

		// The text from describeAccess is used for logging only and does not affect the query.
		final String checkedAccess = describeAccess(withRename, withDelete, withOwner, withSharing);
		Log.debug(
			"Looking for shared folders access permission " + checkedAccess +
			"for Acme ID '" + userId + "' on the folder with ID " + folderId +
			".");
		final FolderAccessFactory folderAccessFactory
			= new FolderAccessFactory(getRequestContext(), null);
		final FolderAccess folderAccessCondition = new FolderAccess();
		folderAccessCondition.setFolderId(new Long(folderId));
		folderAccessCondition.setActive(Boolean.TRUE);
		folderAccessCondition.setSecSignId(userId);
		// Each requested flag narrows the count condition; flags passed as false are left unset
		// and so match rows with any value.
		if (withRename)
			folderAccessCondition.setRead(Boolean.TRUE);
		if (withDelete)
			folderAccessCondition.setWrite(Boolean.TRUE);
		if (withOwner)
			folderAccessCondition.setCanDelete(Boolean.TRUE);
		if (withSharing)
			folderAccessCondition.setCanAdmin(Boolean.TRUE);
		long matchingPermissionsCount;
		try {
			matchingPermissionsCount
				= folderAccessFactory.count(folderAccessCondition, connection);
		} catch (Exception e) {
			throw new PortalException(
				"Could not retrieve the shared folders access permissions for Acme ID '" +
				userId + "' on the folder with ID " + folderId + ": " + e.getMessage(),
				e);
		}
		// A count of zero is a denial here; no parent folders are consulted by this method.
		if (matchingPermissionsCount < 1)
			Log.debug(
				"There is no direct shared folders access permission for Acme ID '" +
				userId + "' on the folder with ID " + folderId + " with the required flags.");
		final boolean hasAccess = matchingPermissionsCount > 0;
		if (hasAccess)
			accessCache.putFolderAccess(
				folderId, userId, null, null, withRename, withDelete, withOwner, withSharing,
				hasAccess);
		return hasAccess;
	}

	private final boolean isFolderOwner(final long folderId, final String userId,
		final Connection connection)
		throws PortalException
	{
		final FolderFactory folderFactory = new FolderFactory(getRequestContext(), null);
		final Folder folderCondition = new Folder();
		folderCondition.setId(new Long(folderId));
		folderCondition.setOwner(userId);

		try {
			return folderFactory.count(folderCondition, connection) > 0;
		} catch (Exception e) {
			throw new PortalException(
				"Could not determine whether the folder with ID " + folderId + " belongs to the Acme ID '" +
				userId + "'",
				e);
		}
	}

	private final void requireFolderOwner(final long folderId, final String userId,
		final Connection connection)
		throws PortalException
	{
		// Fails with code 1080000 when the folder either does not exist or has another owner,
		// since both yield a count of zero.
		if (false == isFolderOwner(folderId, userId, connection))
			throw new PortalException(
				"The folder with ID " + folderId + " does not belong to the Acme ID '" +
				userId + "'.",
				1080000);
	}

	/**
	 * Checks whether the requester, using either his user ID or a shared access link, has the specified access to
	 * the document with the specified ID.
	 *
	 * @param documentId		ID of the document in question.
	 * @param userId			ID of the user to check the permission for, or {@code null} if a shared access link is used.
	 * @param shareLink			Shared access link, or {@code null}.
	 * @param shareKey			Key of the shared access link.
	 * @param theAddress		Address of the caller requesting the access.
	 * @param connection		Data base connection to use.
	 * @throws PortalException			if the access is denied or checking the permission fails.
	 * @throws DownloadLimitException	if the shared access link has been used from too many addresses.
	 */
	private final void checkDocumentAccess(final long documentId, final String userId,
		final String shareLink, final String shareKey,
		final boolean withRename, final boolean withDelete, final boolean withOwner, final boolean withSharing,
		final InetAddress theAddress,
		final Connection connection)
		throws PortalException, DownloadLimitException
	{
		// The owner is loaded before the cache lookup because the download limit applies even on a
		// cache hit; a cached grant alone would otherwise let a link bypass the address count.
		final String documentOwner = getFolderOwner(documentId, connection);
		boolean isProxyIp = false;
		DownloadLimitException limitException = null;
		if (null != shareLink) {
			// A limit violation is only recorded here, not thrown, so the link is still validated
			// first; the exception is raised later only for owners without a premium account.
			try {
				this.downloadLimiter.registerAccess(shareLink, documentOwner, theAddress);
			} catch (DownloadLimitException e) {
				limitException = e;
			}
		}
		// Try in the cache first.
		if (accessCache.hasDocumentAccess(
			documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing)) {
			// On a cache hit the limit is enforced without the owner e-mail sent further below;
			// only the link-limit notification is sent.
			if (null != limitException) {
				if (false == hasPremiumAccount(documentOwner)) {
					notifyDownloadLimitReached(shareLink, limitException.getAddressCount(), theAddress, connection);
					throw limitException;
				}
				Log.info(
					"Allowing the access to the document with ID " + documentId +
					" with a shared access link inspite of the number of recent downloads from different IP addresses because the owner '" +
					documentOwner + "' of the document has a premium account.");
			}
			return;
		}
		// From here on every denial is cached as false before throwing, so repeated requests with
		// the same arguments are rejected from the cache without a data base lookup.
		if (null != shareLink) {
			// The requester used a shared access link.
			if (withRename) {
				accessCache.putDocumentAccess(
					documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
					false);
				int permissionCode = 1050006;
				if (withOwner)
					permissionCode = 1050007;
				else if (withSharing)
					permissionCode = 1050008;
				throw new PortalException(
					"Denying access to the document with ID " + documentId +
					" with a shared access link since only the owner may perform this operation.",
					permissionCode);
			}
			SharedAccess link;
			try {
				// The lookup passes true and the caller's address; a failure is cached as a denial
				// and rethrown with the same message.
				link = resolveSharedAccess(shareLink, shareKey, true, theAddress, connection);
			} catch (PortalException e) {
				accessCache.putDocumentAccess(
					documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
					false);
				throw new PortalException(e.getMessage(), e);
			}
			if (null != link.getDocumentId()) {
				// Comparing intValue() with a long truncates IDs above the int range, so such IDs
				// are compared by their low 32 bits only.
				if (link.getDocumentId().intValue() != documentId) {
					accessCache.putDocumentAccess(
						documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
						false);
					throw new PortalException(
						"Denying access to the document with ID " + documentId +
						" since the shared access link refers to the document with ID " + link.getDocumentId() +
						".");
				}
				// Each requested flag must be allowed by the link; flags not requested are not
				// checked.
				if (
					(withDelete && (false == link.getWritePermission())) ||
					(withOwner && (false == link.getDeletePermission())) ||
					(withSharing && (false == link.getSharePermission()))) {
					accessCache.putDocumentAccess(
						documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
						false);
					throw new PortalException(
						"The shared access link for the document with ID " + documentId +
						" does not allow the requested " +
						describeAccess(withDelete, withOwner, withSharing, isProxyIp) + "access");
				}
				Log.info("The shared access link is valid for the requested document with ID " + documentId + ".");
			} else {
				// A link carrying neither a document nor a folder ID is treated as invalid.
				if (null == link.getFolderId()) {
					accessCache.putDocumentAccess(
						documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
						false);
					throw new PortalException(
						"The shared access link for the document with ID " + documentId + " is invalid.");
				}
				// The link refers to a folder.
				// Check whether the document to check is in this folder.
				final SdeDocument document = findSingleDocument(null, documentId, connection);
				// The folder check throws on denial without caching a false result here, so such
				// denials are looked up again on the next call.
				checkSharedAccess(
					document.getFolderId().intValue(), link, shareLink, shareKey, withDelete, withOwner, withSharing,
					isProxyIp, connection);
				Log.info(
					"The shared access link is valid for the folder with ID " + document.getFolderId() +
					" containing the requested document with ID " + documentId + ".");
			}
		} else {
			// Without a link a user ID is required; a null one raises NullPointerException rather
			// than PortalException.
			Objects.requireNonNull(userId,
				"Neither the requester's Acme ID nor a shared access secret specified during document access permission check.");
			final SdeDocument document = findSingleDocument(null, documentId, connection);
			if (withRename) {
				// For rename, owning the document's folder is required; shared folder permissions
				// are not enough.
				if (false == isFolderOwner(document.getFolderId().intValue(), userId, connection)) {
					accessCache.putDocumentAccess(
						documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
						false);
					throw new PortalException(
						"Denying access of the Acme ID '" + userId + "' to the document with ID " + documentId +
						" since the Acme ID is not the owner of the document's folder.",
						5000001);
				}
				Log.info(
					"The Acme ID '" + userId + "' is the owner of the folder with ID " + document.getFolderId() +
					" and can therefore access the document with ID " + documentId + ".");
			} else {
				try {
					// Check the shared folder access permissions:
					checkFolderAccess(
						document.getFolderId().intValue(), userId, shareLink, shareKey,
						withDelete, withOwner, withSharing, isProxyIp, theAddress, connection);
				} catch (PortalException e) {
					accessCache.putDocumentAccess(
						documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
						false);
					// The same code mapping as for links is used, and the cause is kept as the
					// nested exception.
					int permissionCode = 1050006;
					if (withOwner)
						permissionCode = 1050007;
					else if (withSharing)
						permissionCode = 1050008;
					throw new PortalException(
						"Denying access of the Acme ID '" + userId + "' to the document with ID " + documentId +
						" since the Acme ID does not have the required access permission for the document's folder or any of its parents.",
						permissionCode, e);
				}
				Log.info(
					"The Acme ID '" + userId + "' has a access permission to the folder with ID " +
					document.getFolderId() + " and can therefore access the document with ID " + documentId + ".");
			}
		}
		// Reached only after access is proven; owners without a premium account get an e-mail and
		// the link notification, then the limit exception is thrown without caching a grant.
		if (null != limitException) {
			if (false == hasPremiumAccount(documentOwner)) {
				try {
					final SecSignUser user = getUserDetail(documentOwner, connection);
					if (null != user) {
						final String destination = user.getEmail();
						if ((null != destination) && (false == destination.isEmpty())) {
							final String	s	= "Too many different computers have accessed your shared link";
							final String	m	= "Too many different computers have accessed a shared link you had created using your Acme ID '" +
								documentOwner +
								"'. The number of different client computers is limited in the free Acme Portal account. You might upgrade to a premium account. It will allow an unlimited number of client computers. Please log in at the Acme Portal and check out the further advantages of a premium account.\n\nYour Acme team";
							sendEmail(destination, Boolean.TRUE.equals(user.getHtmlMail()), documentOwner, s, m);
						}
					}
				} catch (Exception e) {
					Log.error(e, "Could not send an e-mail to the owner of a shared access link with too many clients: ");
				}
				notifyDownloadLimitReached(shareLink, limitException.getAddressCount(), theAddress, connection);
				throw limitException;
			}
			Log.info(
				"Allowing the access to the document with ID " + documentId +
				" with a shared access link inspite of the number of recent downloads from different IP addresses because the owner '" +
				documentOwner + "' of the document has a premium account.");
		}
		// Only a fully successful check, including the limit, is cached as granted.
		accessCache.putDocumentAccess(
			documentId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing, true);
	}

	/**
	 * Notifies the owner of a shared link that the link has reached its download limit because it has been
	 * accessed from too many different addresses.
	 *
	 * @param theShareLink		Shared access link that has been accessed from too many different IP addresses.
	 * @param theNumber			Number of different IP addresses the shared link has been accessed from.
	 * @param isProxyIp			Address of the caller.
	 * @param theConnection		Data base connection to use.
	 */
	private final void notifyDownloadLimitReached(final String theShareLink, final int theNumber,
		final InetAddress isProxyIp, final Connection theConnection)
	{
		try {
			// The link is loaded without a key and with false as the third argument, so the owner
			// can be found even for a link that is no longer usable.
			final SharedAccess sharedAccess = resolveSharedAccess(theShareLink, null, false, isProxyIp, theConnection);
			final String ownerId = sharedAccess.getOwnerSecSignId();
			final SecSignUser user = getUserDetail(ownerId, theConnection);
			if (null != user) {
				final String destination = user.getEmail();
				if ((null != destination) && (false == destination.isEmpty())) {
					final String	itemName	= resolveShareTarget(sharedAccess.getDocumentId(), sharedAccess.getMessageId(), sharedAccess.getFolderId(), ownerId, false, false, false, false, null, theConnection);
					final String	s	= "Download limit reached! No new sharing partner can use your shared access link.";
					final String	m	= "Sorry, no further download possible! " +
						"Your shared link to " + itemName + " created by '" + ownerId + "' shows already downloads from " + theNumber + " different addresses for the last 24 hours.\n\nTo be in full control of size and number of your releases you might want to become a premium portal user. Have a look at the account overview on portal.acme.example.";
					sendEmail(destination, Boolean.TRUE.equals(user.getHtmlMail()), ownerId, s, m);
				}
			}
		} catch (Exception e) {
			Log.error(e, "Could not send an e-mail to the owner of an expired shared access link: ");
		}
	}

	/**
	 * Checks whether the requester, using either his user ID or a shared access link, has the specified access to
	 * the message with the specified ID.
	 *
	 * @param messageId			ID of the message in question.
	 * @param userId			ID of the user to check the permission for, or {@code null} if a shared access link is used.
	 * @param shareLink			Shared access link, or {@code null}.
	 * @param shareKey			Key of the shared access link.
	 * @param theAddress		Address of the caller requesting the access.
	 * @param connection		Data base connection to use.
	 * @throws PortalException	if the access is denied or checking the permission fails.
	 */
	private final void checkMessageAccess(final long messageId, final String userId,
		final String shareLink, final String shareKey,
		final boolean withRename, final boolean withDelete, final boolean withOwner, final boolean withSharing,
		final InetAddress theAddress,
		final Connection connection)
		throws PortalException
	{
		boolean isProxyIp = false;
		// Try in the cache first.
		if (accessCache.hasMessageAccess(
			messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing))
			return;

		final SdeMessageDao messageFactory=new SdeMessageDao(getRequestContext(), null);

		// Get the message's sender and folder ID only.
		final SdeMessage messageFilter = new SdeMessage();
		messageFilter.setId(new Long(messageId));
		// The bindings object selects which columns are read: only the folder ID and sender ID;
		// the -1 and empty values serve as column markers, not filters.
		final SdeMessage messageBindingsFilter = new SdeMessage();
		messageBindingsFilter.setFolderId(new Long(-1L));
		messageBindingsFilter.setSenderId("");
		messageFilter.setSelection(messageBindingsFilter);
		List messages;
		try {
			messages = messageFactory.find(messageFilter, connection);
		} catch (Exception e) {
			throw new PortalException(
				"Could not determine the sender and the folder ID of the message with ID " + messageId +
				": " + e.getMessage(),
				e);
		}
		if (messages.isEmpty())
			throw new PortalException(
				"No message with ID " + messageId + " could be found. Hence no access to it can be granted.");
		// More than one row for one ID is treated as inconsistent data and refused.
		if (messages.size() != 1)
			throw new PortalException(
				"The message with ID " + messageId + " was found " + messages.size() +
				" times in the data base. Hence no access to it can be granted.");

		final SdeMessage message = (SdeMessage) messages.get(0);
		if (null != shareLink) {
			// The requester used a shared access link.
			if (withRename) {
				accessCache.putMessageAccess(
					messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
					false);

				int permissionCode = 1060007;
				if (withOwner)
					permissionCode = 1060008;
				else if (withSharing)
					permissionCode = 1060009;
				throw new PortalException(
					"Denying access to the message with ID " + messageId +
					" with a shared access link since only the owner may perform this operation.",
					permissionCode);
			}
			SharedAccess link;
			try {
				link = resolveSharedAccess(shareLink, shareKey, true, theAddress, connection);
			} catch (PortalException e) {
				accessCache.putMessageAccess(
					messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
					false);
				// Unlike the document check, the original exception is rethrown unchanged.
				throw e;
			}
			if (null != link.getMessageId()) {
				if (link.getMessageId().intValue() != messageId) {
					accessCache.putMessageAccess(
						messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
						false);
					throw new PortalException(
						"Denying access to the message with ID " + messageId +
						" since the shared access link refers to the message with ID " + link.getMessageId() +
						".");
				}
				if (
					(withDelete && (false == link.getWritePermission())) ||
					(withOwner && (false == link.getDeletePermission())) ||
					(withSharing && (false == link.getSharePermission()))) {
					accessCache.putMessageAccess(
						messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
						false);
					throw new PortalException(
						"The shared access link for the message with ID " + messageId +
						" does not allow the requested " +
						describeAccess(withDelete, withOwner, withSharing, isProxyIp) + "access");
				}
				Log.info("The shared access link is valid for the requested message with ID " + messageId + ".");
			} else if (null != link.getFolderId()) {
				// The link refers to a folder.
				// Check whether the message to check is in this folder.
				checkSharedAccess(
					message.getFolderId().intValue(), link, shareLink, shareKey, withDelete, withOwner, withSharing,
					isProxyIp, connection);
				Log.info(
					"The shared access link is valid for the folder with ID " + message.getFolderId() +
					" containing the requested message with ID " + messageId + ".");
			} else {
				accessCache.putMessageAccess(
					messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
					false);
				throw new PortalException(
					"The shared access link for the message with ID " + messageId + " is invalid.");
			}
		} else {
			if (null == userId)
				throw new NullPointerException(
					"Neither the requester's Acme ID nor a shared access secret specified during message access permission check.");
			// The requester used his user ID.
			// Is he the folder's owner or does he have a shared access permission?
			String	permissionError		= null;
			// Ownership is always queried, even when rename is not requested, because the result
			// decides the success log text.
			final boolean	isFolderOwner		= isFolderOwner(message.getFolderId().intValue(), userId, connection);

			if (withRename && (false == isFolderOwner))
				permissionError = "The requester is not the owner of the folder.";
			else
				try {
					// Check the shared folder access permissions:
					checkFolderAccess(
						message.getFolderId().intValue(), userId, shareLink, shareKey,
						withDelete, withOwner, withSharing, isProxyIp, theAddress, connection);
				} catch (PortalException e) {
					// A null message becomes the text "null" so the denial is still reported as an
					// error.
					permissionError = (null == e.getMessage()) ? ("" + null) : e.getMessage();
				}
			if (null != permissionError) {
				// This denial is stored through putDocumentAccess with the message ID, so it is
				// cached as a document entry, not a message entry.
				accessCache.putDocumentAccess(
					messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing,
					false);
				int permissionCode = 1060007;
				if (withOwner)
					permissionCode = 1060008;
				else if (withSharing)
					permissionCode = 1060009;
				throw new PortalException(
					"Denying access of the Acme ID '" + userId + "' to the message with ID " +
					messageId + ": " + permissionError,
					permissionCode);
			}
			if (isFolderOwner)
				Log.info(
					"The Acme ID '" + userId + "' is the owner of the folder with ID " + message.getFolderId() +
					" and can therefore access the message with ID " + messageId + ".");
			else
				Log.info(
					"The Acme ID '" + userId + "' has a shared access permission to the folder with ID " +
					message.getFolderId() + " and can therefore access the message with ID " + messageId + ".");
		}
		accessCache.putMessageAccess(
			messageId, userId, shareLink, shareKey, withRename, withDelete, withOwner, withSharing, true);
	}

	public long[] copyOrMoveDocuments(final long[] documentIds, final long folderId, final String userId,
		final String shareLink, final String shareKey,
		final boolean isCopy, final boolean myFlag,
		final InetAddress theAddress,
		final Connection connection)
		throws PortalException
	{
		final SdeDocumentDao documentFactory = new SdeDocumentDao(getRequestContext(), null);
		Log.info(
			(isCopy ? "Copying" : "Moving") +
			" the " + documentIds.length + " documents with the specified IDs into the folder with ID " +
			folderId + ".");
		// When copying documents, the access to the source is not tested for the move permissions
		// whereas when moving documents these permissions must exist.
		final boolean onlyOwner = false;
		final boolean docIdNotNeededInCaseOfCopy = true;
		final boolean moveAccessNeededInCaseOfMove = !isCopy;
		final boolean folderIdNotNeededInCaseOfMove = !isCopy;
		for (long id : documentIds)
			checkDocumentAccess(
				id, userId, shareLink, shareKey, onlyOwner, docIdNotNeededInCaseOfCopy,
				moveAccessNeededInCaseOfMove, folderIdNotNeededInCaseOfMove, theAddress, connection);
		// The target is always tested for the write permission.
		requireWriteAccess(folderId, userId, shareLink, shareKey, theAddress, connection);
		// Unless moving within the requester's own folders, the storage quota of the target folder's owner
		// has to be observed as well.
		final Folder folder = loadFolder(folderId, null, null, null, false, false, false, connection);
		final String folderOwner = folder.getOwner();
		// For a move into a folder owned by the requester no quota check is made since nothing new
		// is stored for that owner; folderOwner must not be null here.
		final boolean checkOwnersQuota = isCopy || (folderOwner.equals(userId) == false);
		String docNames = "";

		if (checkOwnersQuota) {
			// The quota compares the sum of all contents at once, e.g. three documents of 100, 200
			// and 300 bytes need 600 free bytes.
			final long spaceRequired = getContentLengthSum(documentIds, connection);
			final StorageQuota quota = getQuota(folderOwner, false, connection);
			if (false == quota.hasSpaceFor(spaceRequired)) {
				try {
					final SecSignUser user = getUserDetail(folderOwner, connection);
					if (null != user) {
						final String email = user.getEmail();
						if ((null != email) && (false == email.isEmpty())) {
							final boolean isTemporaryEmail = user.isTemporaryEmail();
							// The storage notice is only mailed when the owner's address is marked
							// temporary.
							if (isTemporaryEmail) {
								final String s = "Not enough storage space to receive documents from Acme ID '" + userId + "'.";
								final String m	= "The Acme ID '" + userId +
									"' tried to put documents into your shared folder but failed since you (" +
									folderOwner + ") do not have enough storage space.\n\nYou might consider upgrading your Acme ID Portal account to a premium account to increase your storage capacity.";
								sendEmail(email, Boolean.TRUE.equals(user.getHtmlMail()), userId, s, m);
							}
						}
					}
				} catch (Exception e) {
					Log.error(
						e, "Could not send an e-mail to the owner of the document folder with insufficient storage space");
				}
				// Code 2200004 carries the folder owner as message parameter.
				throw new PortalException(
					"The documents to put into the folder with ID " + folderId +
					" as requested by Acme ID '" + userId + "' is " + spaceRequired +
					" bytes long. However the Acme ID '" + folderOwner +
					"' who owns the target folder has only " + quota.getFreeSpace() + " bytes storage space left.",
					2200004,
					new String []{folderOwner});
			}
			Log.debug(
				"Documents " + (isCopy ? "copy" : "move") + " ok since the size sum is " + spaceRequired +
				" bytes whereas the target folder owner '" + folderOwner + "' has " + quota.getFreeSpace() +
				" bytes storage space left.");
		} else
			Log.debug(
				"Documents " + (isCopy ? "copy" : "move") + " ok since the target folder owner is same as requestor '" +
				userId + "' or the messages shall be moved.");
		long	[] newDocIds = null;
		if (isCopy) {
			// With the copy operation, the new IDs are returned.
			newDocIds = new long[documentIds.length];
			// Passing false leaves message attachments in the filter; the count must equal the
			// number of IDs, so a missing or duplicate ID aborts the copy before anything is
			// stored.
			final SdeDocument filter = buildDocumentFilter(documentIds, false);
			long visibleDocumentCount = -1;
			try {
				visibleDocumentCount = documentFactory.count(filter, connection);
			} catch (Exception e) {
				throw new PortalException(
					"Could not check whether the documents with the specified IDs are really in the alleged source folder with ID " +
					folderId + ": " + e.getMessage(),
					e);
			}
			if (visibleDocumentCount != documentIds.length)
				throw new PortalException(
					"Could not copy the documents with the specified IDs into the folder with ID " +
					folderId + ". Only " + visibleDocumentCount +
					" documents are in the specified source folder and do not belong to a message.");
			final Date	nowDate				= new Date();
			final Long	folderIdAsLong	= folderId;
			final String targetMessageSender	= (null != userId) ? "Acme ID '" + userId + "'" : "a shared access secret";
			for (int i = 0; i < documentIds.length; ++i) {
				final SdeDocument doc = findDocumentById(documentIds[i], targetMessageSender, connection);
				// Copy the document.
				final Long newMessageId = null;
				Long preCreatedDocumentId = null;
				final boolean onlyVisibleInMessage = false;
				// For a version, the original is stored first so its new ID can link the copied
				// versions and the copied document to it.
				if (null != doc.getOriginalId()) {
					// The document is a version of another one: copy the original and its other versions first.
					final SdeDocument originalDocument
						= findDocumentById(doc.getOriginalId().longValue(), targetMessageSender, connection);
					try {
						preCreatedDocumentId = storeEncryptedDocument(
							userId, originalDocument.getSenderId(),
							originalDocument.getContent(), onlyVisibleInMessage, folderIdAsLong,
							newMessageId, null, connection);
					} catch (ConfigException e) {
						throw new PortalException(e.getMessage(), e);
					}
					copyDocHashSig(originalDocument.getId().longValue(), preCreatedDocumentId.longValue(), nowDate, connection);

					final SdeDocument[] allVersions = getDocumentVersions(
						doc.getOriginalId().longValue(), userId, shareLink, shareKey, theAddress, connection);
					if (null != allVersions)
						for (final SdeDocument version: allVersions) {
							final Long docId = version.getId();
							// The copied document itself and the original are skipped here since
							// they are stored separately.
							if ((docId.longValue() != documentIds[i]) &&
								(false == docId.equals(doc.getOriginalId()))) {
								final SdeDocument versionWithHiddenOriginal
									= prepareDocument(version, userId);
								try {
									storeEncryptedDocument(
										userId, versionWithHiddenOriginal.getSenderId(),
										versionWithHiddenOriginal.getContent(), onlyVisibleInMessage,
										folderIdAsLong, newMessageId,
										preCreatedDocumentId, connection);
									// This copies the original's hash signature to the new
									// original again for each version, not the version's own
									// signature.
									copyDocHashSig(originalDocument.getId().longValue(), preCreatedDocumentId.longValue(), nowDate, connection);
								} catch (ConfigException e) {
									throw new PortalException(e.getMessage(), e);
								}
							}
						}
				}
				final DocumentContent originalDocumentContent = doc.getContent();
				try {
					newDocIds[i] = storeEncryptedDocument(
						userId, doc.getSenderId(), originalDocumentContent, onlyVisibleInMessage,
						folderIdAsLong, newMessageId, preCreatedDocumentId, connection);
				} catch (ConfigException e) {
					throw new PortalException(e.getMessage(), e);
				}
				copyDocHashSig(documentIds[i], newDocIds[i], nowDate, connection);

				// Add a distinct history entry for each new document.
				// A history entry which encompasses all of them is created too.
				updateDocumentHistory(
					newDocIds[i], nowDate, userId, 5, "copied", true, connection);
				docNames += (originalDocumentContent.getName());
				// Names are joined by line breaks without a trailing one.
				if (i < (documentIds.length - 1)) {
					docNames += "\n";
				}
			}
		} else {
			// Move.
			// If there are documents attached to a message, detach them from the message.
			final SdeDocument[] value = findAttachmentsByIds(documentIds, connection);
			if (null != value) {
				Log.debug(
					"There are " + value.length +
					" documents attached to a message. They will be detached first.");
				for (SdeDocument docLink: value) {
					final long sourceMessageId = docLink.getMessageId();
					detachDocumentFromMessage(
						docLink.getId().intValue(), sourceMessageId, userId, shareLink, shareKey, true, theAddress,
						connection);
					recordDocumentStatus(
						docLink, new Date(), userId, 8, "detached", false, connection);
				}
			}
			// Move the documents to the target folder.
			final SdeDocument folderUpdate = new SdeDocument();
			folderUpdate.setFolderId(new Long(folderId));
			// When restoring, the dateDeleted is removed.
			if (myFlag)
				folderUpdate.setNullFields(new String[]{"dateDeleted"});
			final boolean lookIntoShared = false;
			long movedDocumentCount = -1;
			try {
				HashSet allDocs = new HashSet<>();
				final SdeDocument filter;
				// A single restore updates only that ID; otherwise the helper expands the IDs and
				// fills allDocs with every row that must move.
				if (myFlag && (documentIds.length == 1)) {
					filter = new SdeDocument();
					filter.setId(new Long(documentIds[0]));
					allDocs.add(documentIds[0]);
				} else
					filter = collectDocumentsForMessages(documentIds, lookIntoShared, allDocs, connection);
				movedDocumentCount = documentFactory.update(folderUpdate, filter, connection);
				// The update count must equal the collected set; a mismatch is wrapped again by
				// the catch below, so the message is nested.
				if (movedDocumentCount != allDocs.size())
					throw new PortalException(
						"Could not put the documents with the specified IDs into the folder with ID " +
						folderId + ". Moved " + movedDocumentCount + " documents.");
			} catch (Exception e) {
				throw new PortalException(
					"Could not put the document with the specified IDs into the folder with ID " +
					folderId + ": " + e.getMessage(), e);
			}

			SdeDocument filter_files = buildDocumentFilter(documentIds, lookIntoShared);
			SdeDocument bindingsFilter_files = new SdeDocument();
			bindingsFilter_files.setId(new Long(0));
			bindingsFilter_files.setName("");
			bindingsFilter_files.setFolderId(new Long(0));
			bindingsFilter_files.setVersion(Integer.valueOf(0));
			bindingsFilter_files.setFolderId(new Long(0));
			bindingsFilter_files.setSize(new Long(0));
			bindingsFilter_files.setContentId(new Long(0));
			filter_files.setSelection(bindingsFilter_files);

			List lst_docs_files = null;
			try {
				lst_docs_files = documentFactory.find(filter_files, connection);
			} catch (Exception e) {
				// A failed name lookup only loses the history names and status entries; the move
				// itself already took place.
				Log.error(e, "Cannot get filenames of documents which have been moved into shared folder.");
			}
			if (lst_docs_files != null)
			{
				for (Iterator it = lst_docs_files.iterator(); it.hasNext();) {
					SdeDocument processedDocument = (SdeDocument)it.next();
					docNames += processedDocument.getName();

					if (it.hasNext())
						docNames += "\n";

					Date now = new Date();
					// Restored documents get status 3, moved ones status 4.
					if (myFlag) {
						recordDocumentStatus(
							processedDocument, now, userId, 3, "restored", false, connection);
					} else
						recordDocumentStatus(
							processedDocument, now, userId, 4, "moved", false, connection);
				}
			}
		}
		String documents = "File";
		String actionBreadCrumb = "moved";
		String into = "into";

		if(isCopy) { actionBreadCrumb = "copied"; }
		if(documentIds.length > 1) { documents += "s"; }

		String subject = "New " + documents + " in '" + folder.getName() + "'";
		String infoData = documentIds.length +" new files:\n" + docNames + "\nhave";
		if(documentIds.length == 1) {
			infoData = "A new file (" + docNames + ") has";
		}
		String initChatMessage = infoData + " been " + actionBreadCrumb + " " + into + " the folder (" + folder.getName() + ") by Acme ID " + userId +".";

		// Folder history codes are 17 for copy, 15 for restore and 16 for move.
		updateFolderHistory(
			folderId, new Date(), userId, isCopy ? 17 : (myFlag ? 15 : 16),
				documentIds.length + " documents(s) " + (isCopy ? "copied" : (myFlag ? "restored" : "moved")), documentIds.length, true, false,
					subject, initChatMessage, connection);

		// Null for a move; for a copy the new IDs in the order of documentIds.
		return newDocIds;
	}

	/**
	 * Copies the hash signature of the specified source document to the specified target document with the
	 * specified date.
	 *
	 * @param sourceDocumentId		ID of the document whose hash signature is copied.
	 * @param targetDocumentId		ID of the document which receives the copy.
	 * @param now					Date stored in the new entry.
	 * @param connection			Data base connection to use.
	 */
	private final void copyDocHashSig(final long sourceDocumentId, final long targetDocumentId,
		final Date now, final Connection connection)
	{
		final DocHashSigDao dochashsigFactory = new DocHashSigDao(getRequestContext(), null);
		DocHashSig hashSignature = null;
		try {
			// A failed lookup is logged and treated as if no signature existed, so the copy
			// proceeds without one.
			hashSignature = dochashsigFactory.findByDocumentId(sourceDocumentId, connection);
		} catch(SQLException e) {
			Log.logException(e);
		}
		if (null != hashSignature) {
			final DocHashSig newHashSignature = new DocHashSig();
			newHashSignature.setDocumentId(new Long(targetDocumentId));
			newHashSignature.setVerificationDate(now);
			newHashSignature.setHash(hashSignature.getHash());
			newHashSignature.setHashAlgorithm(hashSignature.getHashAlgorithm());
			newHashSignature.setSignature(hashSignature.getSignature());
			try {
				dochashsigFactory.insert(newHashSignature, connection);
			} catch(Exception e) {
				Log.logException(e);
			}
		}
	}

	/**
	 * Builds an SdeDocument which tests that the "sdedocumentid" value equals the ID of one of the specified ones.
	 *
	 * @param documentIds	IDs the "sdedocumentid" has to be equal to.
	 * @param checkInMessage	{@code true} if the filter also restricts the "sdeMessageId" column.
	 * @return A filter which applies to all specified documents.
	 */
	private static SdeDocument buildDocumentFilter(final long[] documentIds, final boolean checkInMessage)
	{
		final SdeDocument condition = new SdeDocument();
		// With true, only documents attached to a message match.
		if (checkInMessage)
			condition.setNotNullFields(new String[]{"messageId"});
		final List idList = new ArrayList(documentIds.length);
		for (long anId: documentIds)
			idList.add(new Long(anId));
		try {
			// Failure to add the ID filter is only logged, leaving the condition without the ID
			// restriction.
			condition.addCondition("sdedocumentid", BaseConfig.IN, idList);
		} catch(QueryException e) {
			Log.logException(e);
		}
		return condition;
	}

	/**
	 * Adds to the specified filter a condition which tests that the "sdedocumentid" value equals the ID of one
	 * of the specified documents.
	 *
	 * @param filter		Filter to add the condition to.
	 * @param documents		Documents the "sdedocumentid" has to be equal to.
	 * @return {@code filter}.
	 */
	private static BaseConfig applyDocumentIdFilter(
		final BaseConfig filter, final List<SdeDocument> documents)
	{
		final List idList = new ArrayList(documents.size());
		for (SdeDocument doc: documents)
			idList.add(doc.getId());
		try {
			// As above, a failed filter is logged and the filter returned unchanged.
			filter.addCondition("sdedocumentid", BaseConfig.IN, idList);
		} catch(QueryException e) {
			Log.logException(e);
		}
		return filter;
	}

	// ----------------------------------------

	/**
	 * Builds a filter selecting the documents with the specified IDs together with the documents related to them via their base
	 * documents.
	 *
	 * @param  _sdeMessages      IDs of the documents to start from.
	 * @param withMessageId true if the column {@code sdeMessageId} of the returned filter shall be restricted to null.
	 * @param _foundDocumentIds A set of those document IDs already found or {@code null} if none have been found yet.
	 * @param connection    An open database connection.
	 * @return The filter restricting {@code sdedocumentid} to all collected document IDs.
	 * @throws SQLException if some database error occured while communicating via the database connection.
	 */
	private final SdeDocument collectDocumentsForMessages(long[] _sdeMessages, boolean withMessageId, HashSet<Long> _foundDocumentIds, Connection connection) throws SQLException
	{   // begin of method collectDocumentsForMessages(…)
		// The returned filter only carries conditions; callers must set a selection or table name
		// themselves if they need one.
		SdeDocument filter = new SdeDocument();

		if ( withMessageId )
		{   // begin if we shall include the column sdeMessageId
			filter.setNullConditions(new String [] {"messageId"});
		}   // end if we shall include the column sdeMessageId

		// Passing an existing set lets several calls accumulate IDs; the given IDs and the related
		// ones are added to it in place.
		if ( null == _foundDocumentIds ) // If we had already collected some document IDs then we merge them.
		{   // begin if no document IDs have been collected yet
			_foundDocumentIds = new HashSet<Long>();
		}   // end if no document IDs have been collected yet

		for ( long current : _sdeMessages )
		{   // begin loop over all specified IDs
			_foundDocumentIds.add(Long.valueOf(current));
		}   // end loop over all specified IDs

		try
		{   // begin try retrieving the IDs of the related documents
			// The IDs are copied into a list because the condition takes a list and the set keeps
			// growing below.
			final ArrayList<Long> _messageIds = new ArrayList<Long>(_foundDocumentIds);

			final SdeDocument weNeedDocumentId  = new SdeDocument();
			// Setting base document ID marks it as the only selected column; the value 0 itself is
			// not used as a condition.
			weNeedDocumentId.setBaseSdeDocumentId(0L);
			final SdeDocument weNeedOnlyDocGuid = new SdeDocument();
			// Setting the document ID marks it as the only selected column; the value 0 is not a
			// condition.
			weNeedOnlyDocGuid.setId(0L);

			// Select the base document IDs of all documents with IDs from _messageIds.
			final SdeDocument searchByMsgAndBaseIds  = new SdeDocument();
			searchByMsgAndBaseIds.setSelection(weNeedDocumentId);
			searchByMsgAndBaseIds.setTableName(SdeDocument.class.getSimpleName());
			searchByMsgAndBaseIds.addCondition("sdeDocumentId", BaseConfig.IN, _messageIds);

			// Search for all documents with base IDs being any of those base IDs.
			final SdeDocument searchByBaseIdsAndGuid = new SdeDocument();
			searchByBaseIdsAndGuid.setSelection(weNeedOnlyDocGuid);
			searchByBaseIdsAndGuid.setTableName(SdeDocument.class.getSimpleName());
			// Documents sharing a base document with one of the start documents are found through
			// this subquery.
			searchByBaseIdsAndGuid.addCondition("baseSdeDocumentId", BaseConfig.IN, searchByMsgAndBaseIds);

			// Search for all documents with IDs being any of those base IDs.
			final SdeDocument searchByAllDocIds         = new SdeDocument();
			searchByAllDocIds.setSelection(weNeedOnlyDocGuid);
			searchByAllDocIds.setTableName(SdeDocument.class.getSimpleName());
			// The base documents themselves are found through this second subquery on the same
			// base IDs.
			searchByAllDocIds.addCondition("sdeDocumentId", BaseConfig.IN, searchByMsgAndBaseIds);

			final SdeDocument orFilter = new SdeDocument();
			orFilter.setSelection(weNeedOnlyDocGuid);
			orFilter.setTableName(SdeDocument.class.getSimpleName());
			// Both subqueries are combined with OR, so a document qualifies through either
			// relation.
			orFilter.addCriteria(searchByBaseIdsAndGuid);
			orFilter.addCriteria(searchByAllDocIds);

			SdeDocumentDao dBAdapter = new SdeDocumentDao(getRequestContext(), null);

			List<SdeDocument> selectedDocs = dBAdapter.select(orFilter, connection);
			for (final SdeDocument document : selectedDocs)
			{
				_foundDocumentIds.add(Long.valueOf(document.getId()));
			}

			// The final condition covers the start IDs, their base documents and all documents
			// sharing those bases.
			filter.addCondition("sdedocumentid", BaseConfig.IN, new ArrayList<Long>(_foundDocumentIds));
		}   // end try retrieving the IDs of the related documents
		catch ( QueryException e )
		{   // begin catch illegal filter
			Log.logException(e);
		}   // end catch illegal filter

		return filter;
	}   // end of method collectDocumentsForMessages(…)

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Copies or moves one or more messages to another folder.
	 *
	 * @param _sdeMessages       IDs of the SdeMessage objects to copy or move.
	 * @param _moveIntoFolder    The ID of the folder to copy or move the specified messages into.
	 * @param _secSignId         The SecSign ID requesting the operation.
	 * @param _accessSecret      The shared access secret (or <code>null</code>).
	 * @param _password          The password provided by the SecSign ID owner (or <code>null</code>).
	 * @param _isCopy            <code>true</code> if the specified messages shall be copied, <code>false</code> if they shall be moved.
	 * @param _restoreFromTrash  Flag indicating whether the deletion date of the moved messages shall be reset.
	 * @param _requestingIp      The IP address of the requesting client.
	 * @param conn               An open database connection.
	 *
	 * @return The new IDs of the copied message objects. When moving, all entries are 0.
	 *
	 * @throws PortalException if access is denied, the target folder owner has insufficient storage space or a database error occurred.
	 */
	public long [] copyOrMoveMessages(final long [] _sdeMessages, final long _moveIntoFolder, @NotNull final String _secSignId, final String _accessSecret,
	                                  final String _password, final boolean _isCopy, final boolean _restoreFromTrash, final InetAddress _requestingIp,
	                                  final Connection conn)
		throws PortalException
	{   // begin of method copyOrMoveMessages(…)
		// Objects accessing the data bases.
		final SdeMessageDao msgFactory = new SdeMessageDao(getRequestContext(), null);
		final SdeDocumentDao docFactory = new SdeDocumentDao(getRequestContext(), null);

		Log.info( ( _isCopy ? "Copying" : "Moving" ) + " the messages with IDs " + Arrays.toString(_sdeMessages) + " into the folder with ID " +
		              _moveIntoFolder + "." );

		// Check if the folder may be accessed at all.
		requireWriteAccess(_moveIntoFolder, _secSignId, _accessSecret, _password, _requestingIp, conn);

		// Check if the requesting SecSign ID has access to all SDE messages.
		for ( long current : _sdeMessages )
		{   // begin loop over all specified SDE messages
			// Moving needs the extra rights given by the last two flags because the source message
			// leaves its folder; copying leaves the source untouched.
			checkMessageAccess(current, _secSignId, _accessSecret, _password, false, true, !_isCopy, !_isCopy, _requestingIp, conn);
		}   // end loop over all specified SDE messages

		// The quota check is only skipped if the messages are moved into a folder owned by the requesting SecSign ID.
		final Folder _destinationFolder = getFolderById(_moveIntoFolder, conn);
		final String _targetFolderOwner = _destinationFolder.getOwner();
		// Moving within one's own folders does not change the owner's used space, so only copies
		// and moves into another owner's folder are checked against the quota.
		final boolean _checkQuota = _isCopy || ( ! _targetFolderOwner.equals(_secSignId) );

		final SdeDocument neededStorageSpace = new SdeDocument();
		if ( _checkQuota )
		{   // begin we have to check storage space if the message is to be copied or it is moved to another owner's folder
			// Select the IDs of the documents attached to the specified messages.
			final SdeDocument weNeedOnlyDocumentId = new SdeDocument();
			// Setting the document ID marks it as the only selected column of the subquery; the
			// value 0 is not a condition.
			weNeedOnlyDocumentId.setId(Long.valueOf(0L));
			final SdeDocument attachedDocuments = buildDocumentFilter(_sdeMessages);
			attachedDocuments.setSelection(weNeedOnlyDocumentId);
			attachedDocuments.setTableName(SdeDocument.class.getSimpleName());

			final long _bytesToCopy;
			try
			{   // begin try retrieving the sum of all attachment sizes in the data base
				neededStorageSpace.addCondition("sdeDocumentId", BaseConfig.IN, attachedDocuments);
				// The size needed is the sum of ContentLength over all documents attached to the
				// given messages, e.g. attachments of 2000 and 500 bytes need 2500 bytes.
				_bytesToCopy = docFactory.sum(neededStorageSpace, "size", conn);
			}   // end try retrieving the sum of all attachment sizes in the data base
			catch ( Exception e )
			{   // begin handler for unexpected exceptions
				throw new PortalException(
						"Could not retrieve the sum of the sizes of the documents attached to the message with ID '" + Arrays.toString(_sdeMessages) + "': " +
								e.getMessage(), e);
			}   // end handler for unexpected exceptions

			Log.fine("Content length sum of documents attached to messages with the specified IDs = " + _bytesToCopy + " bytes.");

			// Get the storage quota information for the target folder owner.
			final StorageQuota _storageQuota = getQuota(_targetFolderOwner, false, conn);
			if ( ! _storageQuota.hasSpaceFor(_bytesToCopy) )
			{   // begin message copy not ok because the target folder owner has insufficient storage space
				final String _errorMsg =
						"The message with ID " + Arrays.toString(_sdeMessages) + " to put into the folder with ID " + _moveIntoFolder +
								" has attachments that occupy " + _bytesToCopy + " bytes. However the SecSign ID '" + _targetFolderOwner +
								"' who owns the target folder has only " + _storageQuota.getRemainingSpace() + " bytes storage space left.";

				// When the requester owns the target folder no notification e-mail is sent and a
				// different error code is used.
				if ( _targetFolderOwner.equals(_secSignId) )
				{   // begin we do not have to send an e-mail since the requester is the owner of the folder
					throw new PortalException(_errorMsg, 2200005);
				}   // end we do not have to send an e-mail since the requester is the owner of the folder

				try
				{   // begin try sending an e-mail to notify the target folder owner about the insufficient storage space
					// Notifying the owner is best effort; any failure is logged and the quota
					// error below is still thrown.
					final SecSignUser _returnedKeyPair = getSecSignIdDetail(_targetFolderOwner, conn);

					if ( null != _returnedKeyPair )
					{   // begin we got the details of the target folder owner
						final String _foldersEMail = _returnedKeyPair.getEmail();

						// The e-mail is sent only when an address is set and the owner has enabled
						// e-mail notifications.
						if ( null != _foldersEMail && ! _foldersEMail.isEmpty() && _returnedKeyPair.isEmailNotificationEnabled() )
						{   // begin we have a valid e-mail address
							final String _newMsgSubject = "Not enough storage space to receive message from SecSign ID " + _secSignId;
							final String _newMessageMsg =
									"The SecSign ID " + _secSignId + " tried to put a message into your shared folder but failed since you (" +
											_targetFolderOwner +
											") do not have enough storage space.\n\nYou might consider upgrading your SecSign ID Portal account to a premium account to increase your storage capacity.";

							// A null HTML preference is treated as plain text mail.
							sendEmail(_foldersEMail, Boolean.TRUE.equals(_returnedKeyPair.getHtmlMail()), _secSignId,
							                 _newMsgSubject, _newMessageMsg);
						}   // end we have a valid e-mail address
					}   // end we got the details of the target folder owner
				}   // end try sending an e-mail to notify the target folder owner
				catch ( Exception e )
				{   // begin catch exceptions while trying to notify the target folder owner
					// Do nothing but log that there was a problem.
					Log.logError(e, "Could not send an e-mail to the owner of the message folder with insufficient storage space");
				}   // end catch exceptions while trying to notify the target folder owner

				throw new PortalException(_errorMsg, 2200004, new String [] {_targetFolderOwner});
			}   // end message copy not ok because the target folder owner has insufficient storage space
			else
			{   // begin message copy ok
				Log.fine(
						"Message " + ( _isCopy ? "copy" : "move" ) + " ok since the attachment size is " + _bytesToCopy +
								" bytes whereas the target folder owner '" + _targetFolderOwner + "' has " + _storageQuota.getRemainingSpace() +
								" bytes storage space left.");
			}   // end message copy ok
		}   // end we have to check storage space if the message is to be copied or it is moved to another owner's folder
		else
		{   // begin no storage space checks are necessary
			Log.fine("Message " + ( _isCopy ? "copy" : "move" ) + " ok since the target folder owner is same as requestor '" + _secSignId +
					"' or the messages shall be moved.");
		}   // end no storage space checks are necessary

		// For moves the result stays all zeros; for copies each entry holds the new ID of the copy
		// at the same index.
		final long [] _result = new long[_sdeMessages.length];
		String errorMsg = null; // The error message that will be thrown if something goes wrong.

		if ( ! _isCopy )
		{   // begin the messages shall be moved to another folder
			final SdeMessage messageData = new SdeMessage();
			messageData.setFolderId(Long.valueOf(_moveIntoFolder)); // The messages shall be put into folder with ID _moveIntoFolder
			if ( _restoreFromTrash )
			{   // begin we shall reset the deletion date
				messageData.setNullFields(new String[] {"dateDeleted"});
			}   // end we shall reset the deletion date

			final SdeMessage oneMessageOfIndividualIds;
			// For a single message restored from the trash the filter is keyed directly by its ID;
			// otherwise the ID list filter is used.
			if ( _restoreFromTrash && 1 == _sdeMessages.length )
			{   // begin a single specific message shall be moved
				oneMessageOfIndividualIds = new SdeMessage();
				oneMessageOfIndividualIds.setId(Long.valueOf(_sdeMessages[0]));
			}   // end a single specific message shall be moved
			else
			{   // begin all specified messages shall be moved
				oneMessageOfIndividualIds = buildMessageFilter(_sdeMessages);
			}   // end all specified messages shall be moved

			long _amountMessagesHandled;
			try
			{   // begin try moving the messages
				_amountMessagesHandled = msgFactory.update(messageData, oneMessageOfIndividualIds, conn);
			}   // end try moving the messages
			catch ( Exception e )
			{   // begin catch unexpected exceptions while moving the messages
				throw new PortalException(
						"Could not put the messages with the specified IDs into the folder with ID " + _moveIntoFolder + ": " + e.getMessage(), e);
			}   // end catch unexpected exceptions while moving the messages

			// Every given ID must have matched exactly one message row; a different count aborts
			// so the caller can roll back.
			if ( _amountMessagesHandled != _sdeMessages.length )
			{   // begin there was an unexpected alteration of the rows when moving messages
				errorMsg = "Could not put the messages with the specified IDs into the folder with ID " + _moveIntoFolder +
						". Moved " + _amountMessagesHandled + " messages.";

				throw new PortalException(errorMsg);
			}   // end there was an unexpected alteration of the rows when moving messages

			// Also move the associated documents to the same folder.
			final SdeDocument renewedDocument = new SdeDocument();
			renewedDocument.setFolderId(Long.valueOf(_moveIntoFolder));
			// Documents are moved by message ID, so every document attached to a moved message
			// follows it to the new folder; the number moved is not checked.
			final SdeDocument whereDocuments = buildDocumentFilter(_sdeMessages);

			final long _amountDocumentsHandled;
			try
			{   // begin try moving the documents
				_amountDocumentsHandled = docFactory.update(renewedDocument, whereDocuments, conn);
			}   // end try moving the documents
			catch ( Exception e )
			{   // begin catch unexpected exceptions while moving the documents
				throw new PortalException(
						"Could not put the messages with the specified IDs into the folder with ID " + _moveIntoFolder + ": " + e.getMessage(), e);
			}   // end catch unexpected exceptions while moving the documents

			Log.fine("Moved " + _amountDocumentsHandled + " documents which have been attached to " + _sdeMessages.length + " messages.");
		}   // end the messages shall be moved to another folder
		else
		{   // begin the messages shall be copied (i.e. deep-copied)
			final boolean includeContent = true;
			final boolean decryptContent = false;
			// The copy gets no original date.
			boolean includeDate = false;

			for ( int i = 0; i < _sdeMessages.length; i++ )
			{   // begin loop over all requested SdeMessages
				final long _currentSdeMessageId = _sdeMessages[i];

				// Step 1: Load the message and its receivers.
				final SdeMessage _retrievedMessage =
						loadMessage(_currentSdeMessageId, includeContent, decryptContent, conn);
				final MessageReceiver [] _orignalReceivers = getMessageReceivers(_currentSdeMessageId, conn);

				// Step 2: Insert a copy of the message and all its attached files.
				final Map<String, Long> receiverMap = new HashMap<String, Long>();

				// A message without receivers is copied with an empty receiver map.
				if ( null != _orignalReceivers )
				{   // begin there are message receivers
					for ( final MessageReceiver currentReceiver : _orignalReceivers )
					{
						// Copy the specified receivers into the receiver map.
						receiverMap.put(currentReceiver.getRcvSecSignId(), 1L);
					}
				}   // end there are message receivers

				// The new message ID is stored in the result and reused below to attach the
				// document copies to the new message.
				final long _insertedNewMessageId =
						_result[i] = storeMessageForSingleSecSignId(_retrievedMessage.getSenderId(), receiverMap.entrySet(), _secSignId, false,
						                                                   Long.valueOf(_moveIntoFolder),
						                                                   _retrievedMessage.getSubject(), _retrievedMessage.getBody(),
						                                                   null, false, includeDate, false,
						                                                   _retrievedMessage.getMessageType().intValue(),
						                                                   _retrievedMessage.getInReplyToId(), _requestingIp, conn);

				// Query the IDs of the documents attached to the source message.
				final SdeDocument weNeedMsgStKeyAndDocId       = new SdeDocument();
				weNeedMsgStKeyAndDocId.setMessageId(Long.valueOf(_currentSdeMessageId));
				final SdeDocument weNeedOnlyDocIdReadableNames = new SdeDocument();
				// Setting the document ID marks it as the only selected column; the value -1 is
				// not a condition.
				weNeedOnlyDocIdReadableNames.setId(Long.valueOf(-1L));

				weNeedMsgStKeyAndDocId.setSelection(weNeedOnlyDocIdReadableNames);

				List<SdeDocument> resultMessageStorageKeyAndDocId = null;
				try
				{   // begin try retrieving the IDs of the attached documents
					resultMessageStorageKeyAndDocId = docFactory.select(weNeedMsgStKeyAndDocId, conn);
				}   // end try retrieving the IDs of the attached documents
				catch ( Exception e )
				{   // begin handler for unexpected exceptions
					throw new PortalException(
							"Could not query the IDs of the attached documents of the message to copy with ID " + _currentSdeMessageId + ": " +
									e.getMessage(), e);
				}   // end handler for unexpected exceptions

				final String _forSecSignId        =
						null != _secSignId ? ( "SecSign ID '" + _secSignId + "'" ) : "a shared access secret";
				final SdeDocument [] _foundAttachments = null != resultMessageStorageKeyAndDocId ?
						resultMessageStorageKeyAndDocId.toArray(new SdeDocument[resultMessageStorageKeyAndDocId.size()]) : null;

				// This loop requires a non-null list; a failed select already threw above, so only
				// the select result decides.
				for ( final SdeDocument _foundDocument : _foundAttachments )
				{   // begin loop over all documents attached to the retrieved source message

					final long _currentDocumentId = _foundDocument.getId();
					Log.fine("Copying the attached document with ID " + _currentDocumentId);
					// The original document is loaded without a further access check; access to
					// its message was checked at the start.
					final SdeDocument _originalDoc = findDocumentById(_currentDocumentId, _forSecSignId, conn);

					final String _currentName = _originalDoc.getName();
					final DocumentContent _currentContent = _originalDoc.getContent();
					final long _currentSdeMessageIndex = _insertedNewMessageId;

					try
					{   // begin try storing the document copy
						// Each copy is stored under the requester's SecSign ID in the target
						// folder and linked to the new message copy.
						storeEncryptedDocument(_secSignId, _currentName, _currentContent, false,
						                       Long.valueOf(_moveIntoFolder),
						                       Long.valueOf(_currentSdeMessageIndex),
						                       null, conn);

					}   // end try storing the document copy
					catch ( ConfigException e )
					{   // begin catch error when storing the document copy
						throw new PortalException(e.getMessage(), e);
					}   // end catch error when storing the document copy

				}   // end loop over all documents attached to the retrieved message
			}   // end loop over all requested SdeMessages
		}   // end the messages shall be copied (i.e. deep-copied)

		// Create the text of an email message announcing that the specified message(s) have been put into a folder.
		final String singleOrPlural   = "Message" + ( _sdeMessages.length > 1 ? "s" : "" );
		final String messageOrTexts   = "into";
		final String _newMsgSubject   = "New " + singleOrPlural + " in '" + _destinationFolder.getName() + "'";
		final String theseTheyHave    = _sdeMessages.length + " messages have";
		final String orThisItHas      = ( _sdeMessages.length == 1 ? "A new message has" : theseTheyHave );
		final String _newMessageMsg   =
				orThisItHas + " been put " + messageOrTexts + " the folder (" + _destinationFolder.getName() + ") by SecSign ID " + _secSignId + ".";

		// Record the event for the target folder.
		final int _folderHistoryType = _isCopy ? 24 : ( _restoreFromTrash ? 22 : 23 );

		// The history entry is written after all messages were moved or copied, so a failure above
		// leaves no entry.
		updateFolderHistory(_moveIntoFolder, new Date(), _secSignId, _folderHistoryType, null, _sdeMessages.length, true, false, _newMsgSubject, _newMessageMsg, conn);

		return _result;
	}   // end of method copyOrMoveMessages(…)

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Helper method of copyOrMoveMessages to create a filter for the messages tables.
	 *
	 * @param _sdeMessages The array of the sdeMessageIds originally given to move.
	 */
	private static SdeMessage buildMessageFilter(long [] _sdeMessages)
	{
		final SdeMessage oneMessageOfIndividualIds = new SdeMessage();

		final ArrayList<Long> requestedIndividualMessageIds = new ArrayList<Long>(_sdeMessages.length);

		for ( final long singleMessageId : _sdeMessages )
		{
			requestedIndividualMessageIds.add(Long.valueOf(singleMessageId));
		}

		try
		{
			// sdeMessageId restricted to requestedIndividualMessageIds
			oneMessageOfIndividualIds.addCondition("sdeMessageId", BaseConfig.IN, requestedIndividualMessageIds);
		}
		catch ( QueryException e )
		{
			Log.logException(e);
		}

		return oneMessageOfIndividualIds;

	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Helper method of copyOrMoveMessages to create a filter for the documents tables.
	 *
	 * @param _sdeMessages The array of the sdeMessageIds originally given to move.
	 */
	private static SdeDocument buildDocumentFilter(long [] _sdeMessages)
	{
		final SdeDocument oneDocumentOfIndividualIds = new SdeDocument();

		final ArrayList<Long> requestedIndividualMessageIds = new ArrayList<Long>(_sdeMessages.length);

		for ( final long singleMessageId : _sdeMessages )
		{
			requestedIndividualMessageIds.add(Long.valueOf(singleMessageId));
		}

		try
		{
			oneDocumentOfIndividualIds.addCondition("messageId", BaseConfig.IN, requestedIndividualMessageIds);
		}
		catch ( QueryException e )
		{
			// A query building error is only logged and an unrestricted filter is returned, which
			// would then match every document.
			Log.logException(e);
		}

		return oneDocumentOfIndividualIds;
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Opens an input stream for the decrypted content of the specified <code>DocumentContent</code> object.
	 *
	 * @param _documentContent     The document's encrypted content.
	 * @param requester            The string to insert into an exception message.
	 * @param _documentId          The SDE document's database-unique ID.
	 * @return an input stream to read the decrypted document content from.
	 * @throws PortalException       If the content could not be retrieved from Amazon S3.
	 * @throws FileNotFoundException If the document data shall be read from a local file but the file does not exist.
	 */
	public ContentStream openContentStream(final DocumentContent _documentContent, final String requester, final long _documentId)
			throws PortalException, FileNotFoundException
	{   // begin of method openContentStream(…)
		// The initially retrieved input stream.
		final InputStream _initialStream;

		// An S3 object representing a retrieved object.
		S3Object _returnedObject = null;

		// The content kind decides where the encrypted bytes come from; anything not a file, S3
		// object or stream is read from its byte array.
		if ( _documentContent instanceof FileContent )
		{   // begin encrypted document content streaming from a local file
			_initialStream = new FileInputStream(((FileContent)_documentContent).getFile());
		}   // end encrypted document content streaming from a local file
		else if ( _documentContent instanceof S3Content )
		{   // begin encrypted document content streaming from an Amazon S3 source
			final AmazonS3 s3Client = createS3Client(true);
			final String _retrievedKey = ( (S3Content) _documentContent ).getKey();

			try
			{   // begin try GETting the S3 object
				// Retrieve the encrypted content.
				_returnedObject = s3Client.getObject(new GetObjectRequest(this.bucketName, _retrievedKey));
				_initialStream = _returnedObject.getObjectContent();
			}   // end try GETting the S3 object
			catch ( AmazonServiceException e )
			{   // begin catch known Amazon S3 exception
				throw new PortalException("Could not retrieve the Amazon S3 object '" + _retrievedKey + "' supposed to " + "contain the encrypted " +
						"content requested by " + requester + ": " + e.getMessage() + ", " + "HTTP status code: " + e.getStatusCode() + ", AWS " +
						"error code " + e.getErrorCode() + ", error type " + e.getErrorType() + ", request ID " + e.getRequestId(), e);
			}   // end catch known Amazon S3 exception
			catch ( Exception e )
			{   // begin catch unknown Amazon S3 exception
				throw new PortalException("Could not retrieve the Amazon S3 object '" + _retrievedKey + "': " + e.getMessage(), e);
			}   // end catch unknown Amazon S3 exception
		}   // end encrypted document content streaming from an Amazon S3 source
		else if ( _documentContent instanceof ContentStream )
		{   // begin the content is represented by an encrypted stream
			_initialStream = ( (ContentStream) _documentContent ).getStream();
		}   // end the content is represented by an encrypted stream
		else
		{   // begin the document content is an encrypted byte array
			_initialStream = new ByteArrayInputStream(_documentContent.getContent());
		}   // end the document content is an encrypted byte array

		// Determine the decryption stream and return that.
		final InputStream _decryptionStream = createDecryptionStream(_initialStream);
		// The length is taken from the content, so it is the length recorded for the document
		// rather than one counted from the decrypted stream.
		return new ContentStream(_decryptionStream, _documentContent.getSize(), null,
		                         _documentContent.getName(), _returnedObject);
	}   // end of method openContentStream(…)

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves the content of the document with the specified ID and records the access.
	 *
	 * @param _archivedDocId       The ID of the document to retrieve.
	 * @param _secSignId           The user's SecSign ID. May be <code>null</code> if a document shall be retrieved based on its access secret.
	 * @param _accessSecret        The shared access secret. May be <code>null</code>.
	 * @param _password            The user's password. May be <code>null</code>.
	 * @param _viaWebsite          16 if the document is viewed, any other value if it is downloaded.
	 * @param _requestingIpAddress The {@link InetAddress} of the requesting client.
	 * @param _conn                A database connection via which the database can be accessed.
	 * @return The content of the document.
	 * @throws PortalException if access is denied or some other error occurred.
	 */
	public DocumentContent downloadDocument(final long _archivedDocId, final String _secSignId, final String _accessSecret,
	                                final String _password, final int _viaWebsite, final InetAddress _requestingIpAddress, final Connection _conn)
			throws PortalException
	{   // begin of method downloadDocument(…)
		final DocumentContent _returnedContent;
		final String _forSecSignId = null != _secSignId ? ( "SecSign ID '" + _secSignId + "'" ) : "a shared access secret";

		// Check if the requested document may be accessed.
		final SdeDocument _docData = getAuthorizedDocument(_archivedDocId, _secSignId, _accessSecret, _password, _requestingIpAddress, _conn);

		final Date _now = new Date();

		// An access secret takes precedence: with both a SecSign ID and an access secret given,
		// the access is recorded as an external download.
		if ( null != _accessSecret )
		{   // begin downloaded via an access secret
			// The document was downloaded via an access secret.
			recordDocumentStatus(_docData, _now, _secSignId, 18, "downloaded externally", false, _conn);
		}   // end downloaded via an access secret
		else
		{   // begin accessed by a SecSign ID
			// With neither an access secret nor a SecSign ID nothing is recorded;
			// getAuthorizedDocument has already rejected that case.
			if ( null != _secSignId )
			{   // begin accessed by the user
				// Only the value 16 counts as viewing; every other value is recorded as a download
				// with status 13.
				if ( _viaWebsite == 16 )
				{   // begin the document is viewed
					recordDocumentStatus(_docData, _now, _secSignId, 16, "viewed", false, _conn);

				}   // end the document is viewed
				else
				{   // begin the document is downloaded
					recordDocumentStatus(_docData, _now, _secSignId, 13, "downloaded", false, _conn);
				}   // end the document is downloaded
			}   // end accessed by the user
		}   // end accessed by a SecSign ID

		// The status is recorded before the content is opened, so a failure while opening the
		// content still leaves the access recorded.
		_returnedContent = contentOfDocument(_docData, _forSecSignId, null);

		return _returnedContent;
	}   // end of method downloadDocument(…)

	// ---------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Fetches the contents of a document depending on the document properties.
	 *
	 * @param _returnedDocument The document whose contents to fetch.
	 * @param _forSecSignId     The string to be inserted into error messages (only).
	 * @param _conn             A database connection (not used).
	 * @return The contents of the document as an input stream for byte content.
	 */
	protected DocumentContent contentOfDocument(final SdeDocument _returnedDocument, final String _forSecSignId, final Connection _conn)
			throws PortalException
	{
		// The S3 object the content is read from, if any.
		S3Object _returnedObject = null;

		// The length in bytes of the resulting stream.
		final long length = _returnedDocument.getSize();

		// An empty document needs no stored content, so no file or S3 object is touched and an
		// empty stream of length 0 is returned.
		if ( length == 0 )
		{   // begin the document is empty so no content has to be read

			final byte [] buffer = new byte[0];
			return new ContentStream(new ByteArrayInputStream(buffer), 0L, null,
			                         _returnedDocument.getName(), _returnedObject);
		}   // end the document is empty so no content has to be read

		final File _localFile           = _returnedDocument.getFile();
		final String _amazonS3ObjectKey = _returnedDocument.getS3Key();

		// The stream providing the encrypted document content.
		final InputStream _encryptedInputStream;

		// A local file takes precedence over an S3 key when both are set.
		if ( null != _localFile )
		{   // begin we must provide an open stream to a local file to be read
			try
			{   // begin try opening an inputs stream from a local file
				_encryptedInputStream = new FileInputStream(_localFile);
			}   // end try opening an inputs stream from a local file
			catch ( Exception e )
			{   // begin catch errors while opening the local file
				throw new PortalException(
						"The file '" + _localFile.getAbsolutePath() + "' supposed to contain the encrypted content of the document with ID " + _returnedDocument.getId() +
								" requested by " + _forSecSignId + " could not be read: " + e.getMessage(), e);
			}   // end catch errors while opening the local file
		}   // end we must provide an open stream to a local file to be read
		else if ( null != _amazonS3ObjectKey )
		{   // begin we must retrieve the document from the Amazon S3 store
			final AmazonS3 s3Client = createS3Client(true);

			try
			{   // begin try GETting the S3 object
				// Retrieve the encrypted content.
				_returnedObject      = s3Client.getObject(new GetObjectRequest(this.bucketName, _amazonS3ObjectKey));
				_encryptedInputStream = _returnedObject.getObjectContent();
			}   // end try GETting the S3 object
			catch ( AmazonServiceException e )
			{   // begin catch known Amazon S3 exception
				throw new PortalException("Could not retrieve the Amazon S3 object '" + _amazonS3ObjectKey + "' supposed to " + "contain the encrypted " +
						"content of the document with ID " + _returnedDocument.getId() + " requested by " + _forSecSignId + ": " + e.getMessage() + ", " +
						"HTTP status code: " + e.getStatusCode() + ", AWS " + "error code " + e.getErrorCode() + ", error type " + e.getErrorType() +
						", request ID " + e.getRequestId(), e);
			}   // end catch known Amazon S3 exception
			catch ( Exception e )
			{   // begin catch unknown Amazon S3 exception
				throw new PortalException("Could not retrieve the Amazon S3 object '" + _amazonS3ObjectKey + "': " + e.getMessage(), e);
			}   // end catch unknown Amazon S3 exception
		}   // end we must retrieve the document from the Amazon S3 store
		else
		{   // begin neither a local file nor an S3 key is provided
			// A non-empty document must have either a local file or an S3 key; otherwise it cannot
			// be delivered.
			throw new PortalException("Could not return the document since neither a file nor a S3 key of its content were found.");
		}   // end neither a local file nor an S3 key is provided

		// Create a plaintext stream to read from that decrypts the stream contents.
		final InputStream _decryptedContent = createDecryptionStream(_encryptedInputStream);

		// The S3 object is handed to the returned stream so it stays reachable while its content
		// is read; for local files it stays null.
		return new ContentStream(_decryptedContent, length, null,
		                         _returnedDocument.getName(), _returnedObject);
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves a specific document and ensures that all the required permissions are granted.
	 *
	 * @param _sdeDocumentId       The document ID of the document being requested.
	 * @param _secSignId           The user's SecSign ID. May be <code>null</code> if a document shall be retrieved based on its access secret.
	 * @param _accessSecret        The shared access secret. May be <code>null</code>.
	 * @param _password            The user's password. May be <code>null</code>.
	 * @param _requestingIpAddress The {@link InetAddress} of the requesting client.
	 * @param _conn                A database connection via which the database can be accessed.
	 * @return The retrieved {@link SdeDocument} object.
	 * @throws PortalException if the document could not be found, access is denied or some error occured.
	 */
	private final SdeDocument getAuthorizedDocument(final long _sdeDocumentId, final String _secSignId, final String _accessSecret,
	                                final String _password, final InetAddress _requestingIpAddress, final Connection _conn)
			throws PortalException
	{   // begin of method getAuthorizedDocument
		// Check if the document has been requested for a SecSign ID or via an access secret.
		if ( null == _secSignId && null == _accessSecret )
		{   // begin there are no identification and no access secret
			// Without a SecSign ID or an access secret there is no one to check access for, so the
			// request is refused here.
			throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-document-request.");
		}   // end there are no identification and no access secret

		// The string to be inserted into error messages of possible exceptions.
		final String _forSecSignId = null != _secSignId ? ( "SecSign ID '" + _secSignId + "'" ) : "a shared access secret";

		// Before retrieving any data, we must check whether the user is allowed to access the specified document.
		Log.debug("Retrieving the document with ID " + _sdeDocumentId + " for " + _forSecSignId + ".");
		// The access check runs before the document row is read, so no document data is loaded for
		// a requester who may not see it.
		checkDocumentAccess(_sdeDocumentId, _secSignId, _accessSecret, _password, false, true, false, false, _requestingIpAddress, _conn);

		// findDocumentById passes null as SecSign ID, so the row is looked up by document ID
		// alone; access was already checked above.
		return findDocumentById(_sdeDocumentId, _forSecSignId, _conn);

	}   // end of method getAuthorizedDocument

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves a specific document without checking permissions.
	 *
	 * @param _sdeDocumentId The document ID of the document being requested.
	 * @param _forSecSignId  The string to be inserted into error messages.
	 * @param conn           A database connection via which the database can be accessed.
	 * @return The retrieved {@link SdeDocument} object.
	 * @throws PortalException if the document could not be found or some error occured.
	 */
	protected SdeDocument findDocumentById(final long _sdeDocumentId, final String _forSecSignId, final Connection conn)
			throws PortalException
	{
		return prepareDocument(findSingleDocument(null, _sdeDocumentId, conn), _forSecSignId);
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves those of the documents with the specified IDs that are attached to a message.
	 *
	 * @param _sdeDocIds The IDs of the documents being requested.
	 * @param conn       A database connection via which the database can be accessed.
	 * @return The retrieved {@link SdeDocument} objects or <code>null</code> if there are none.
	 * @throws PortalException if the query failed.
	 */
	private final SdeDocument [] findAttachmentsByIds(long [] _sdeDocIds, final Connection conn)
			throws PortalException
	{

		final SdeDocumentDao docFactory = new SdeDocumentDao(getRequestContext(), null);

		final ArrayList<Long> requestedIndividualSegments = new ArrayList<Long>(_sdeDocIds.length);

		for ( final long singleDocId : _sdeDocIds )
		{
			requestedIndividualSegments.add(Long.valueOf(singleDocId));
		}

		final SdeDocument oneDocumentOfIndividualIds = new SdeDocument();
		// Only documents with a message ID count, so documents not attached to a message are left
		// out even if their ID was given.
		oneDocumentOfIndividualIds.setNotNullFields(new String [] {"messageId"});

		final SdeDocument weNeedOnlyDocIdAndDocument = new SdeDocument();
		weNeedOnlyDocIdAndDocument.setId(1L);
		weNeedOnlyDocIdAndDocument.setMessageId(1L);

		oneDocumentOfIndividualIds.setSelection(weNeedOnlyDocIdAndDocument);

		List<SdeDocument> result;

		try
		{
			// sdedocumentid restricted to requestedIndividualSegments
			oneDocumentOfIndividualIds.addCondition("sdedocumentid", BaseConfig.IN, requestedIndividualSegments);
			result = docFactory.select(oneDocumentOfIndividualIds, conn);
		}
		catch ( Exception ex )
		{
			throw new PortalException("Could not retrieve the IDs of those documents with the specified IDs attached to a message.", ex);
		}

		// An empty result is returned as null rather than an empty array.
		return result.isEmpty() ? null : result.toArray(new SdeDocument[0]);
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Helper function that fetches a single document by ID. Will throw exceptions if the data base query result is not unique.
	 *
	 * @param _secSignId     A SecSign ID to restrict the query to, or <code>null</code>.
	 * @param _sdeDocumentId The document ID of the document being requested.
	 * @param conn           The JDBC connection to query the data base with.
	 */
	protected SdeDocument findSingleDocument(String _secSignId, final long _sdeDocumentId, final Connection conn) throws PortalException
	{
		final SdeDocumentDao docFactory = new SdeDocumentDao(getRequestContext(), null);
		final SdeDocument restrictById  = new SdeDocument();

		restrictById.setId(_sdeDocumentId);
		// A null SecSign ID leaves the query restricted by document ID alone.
		restrictById.setSenderId(_secSignId);

		final List<SdeDocument> _foundDocs;
		try
		{   // begin try retrieving a list of documents matching the SDE document's ID
			_foundDocs = docFactory.select(restrictById, conn);
		}   // end try retrieving a list of documents matching the SDE document's ID
		catch ( Exception e )
		{   // begin handler for unexpected exceptions
			throw new PortalException("Could not retrieve the document with ID " + _sdeDocumentId + "'", e);
		}   // end handler for unexpected exceptions

		final int _docAmount  = _foundDocs.size();
		// Exactly one row is required; zero or several rows both abort so the transaction can be
		// rolled back.
		if ( 1 != _docAmount )
		{   // begin there are many or no documents with the requested ID
			final String _errorMessage =
					"The request to retrieve the document with ID " + _sdeDocumentId + " should have returned exactly 1 document. " + "Actually " +
							"it " + "returned " + _docAmount + " documents. Will rollback this transaction.";
			throw new PortalException(_errorMessage);
		}   // end there are many or no documents with the requested ID

		return _foundDocs.get(0); // Return that document.
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Finds the name of the document with a given ID. Does not do any permission checks.
	 *
	 * @param _sdeDocumentId The document ID of the document being requested.
	 * @param conn           A database connection via which the database can be accessed.
	 * @return The name of the document.
	 * @throws PortalException if the document could not be found or some error occured.
	 */
	final String getDocumentName(final long _sdeDocumentId, final Connection conn)
			throws PortalException
	{   // begin of method getDocumentName(…)
		final SdeDocumentDao docFactory = new SdeDocumentDao(getRequestContext(), null);
		final SdeDocument restrictById  = new SdeDocument();

		restrictById.setId(_sdeDocumentId);
		final SdeDocument weNeedOnlyReadableName = new SdeDocument();
		// Setting the name to an empty string marks name as the only selected column.
		weNeedOnlyReadableName.setName("");
		restrictById.setSelection(weNeedOnlyReadableName);

		final List<SdeDocument> _foundDocs;
		try
		{   // begin try retrieving a list of documents matching the SDE document's ID
			_foundDocs = docFactory.select(restrictById, conn);
		}   // end try retrieving a list of documents matching the SDE document's ID
		catch ( Exception e )
		{   // begin handler for unexpected exceptions
			throw new PortalException("Could not retrieve the name of the document with ID " + _sdeDocumentId + "'", e);
		}   // end handler for unexpected exceptions

		final int _docAmount  = _foundDocs.size();
		if ( 1 != _docAmount )
		{   // begin there are many or no documents with the requested ID
			final String _errorMessage =
					"The request to retrieve the name of the document with ID " + _sdeDocumentId + "' should have returned exactly 1 document. " +
							"Actually it returned " + _docAmount + " documents. Will rollback this transaction.";
			throw new PortalException(_errorMessage);
		}   // end there are many or no documents with the requested ID

		final SdeDocument _foundDocument = _foundDocs.get(0);
		return _foundDocument.getName();
	}   // end of method getDocumentName(…)

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves the specified SdeDocument object after checking the access permissions.
	 *
	 * @param _sdeDocumentId       The document ID of the document being requested.
	 * @param _secSignId           The user's SecSign ID. May be <code>null</code> if a document shall be retrieved based on its access secret.
	 * @param _accessSecret        The shared access secret. May be <code>null</code>.
	 * @param _password            The user's password. May be <code>null</code>.
	 * @param _requestingIpAddress The {@link InetAddress} of the requesting client.
	 * @param conn                 A database connection via which the database can be accessed.
	 * @return The retrieved {@link SdeDocument} object.
	 * @throws PortalException if the document could not be found, access is denied or some error occured.
	 */
	public SdeDocument getDocument(final long _sdeDocumentId, final String _secSignId, final String _accessSecret,
	                               final String _password, final InetAddress _requestingIpAddress, final Connection conn)
			throws PortalException
	{
		checkDocumentAccess(_sdeDocumentId, _secSignId, _accessSecret, _password, false, true, false, false, _requestingIpAddress, conn);
		// Unlike getAuthorizedDocument this returns the raw row without passing it through
		// prepareDocument.
		return findSingleDocument(null, _sdeDocumentId, conn);
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Determines the SecSign ID of the owner of the folder containing the document with the specified ID.
	 *
	 * @param  _sdeDocumentic The ID of the document whose folder's owner shall be determined.
	 * @param  conn The database connection via which the database can be accessed.
	 * @throws PortalException if the query failed or did not return exactly one folder.
	 */
	public String getFolderOwner(final long _sdeDocumentId, final Connection conn)
			throws PortalException
	{   // begin of method getFolderOwner(…)
		final SdeDocument weNeedOnlyFolderId = new SdeDocument();
		weNeedOnlyFolderId.setId(_sdeDocumentId);
		final SdeDocument weNeedOnlyOwner = new SdeDocument();
		// Setting the folder ID marks it as the only selected column of the subquery; the value -1
		// is not a condition.
		weNeedOnlyOwner.setFolderId(-1L);
		weNeedOnlyFolderId.setSelection(weNeedOnlyOwner);
		weNeedOnlyFolderId.setTableName(SdeDocument.class.getSimpleName());

		final Folder weNeedOnlyFolderName = new Folder();
		final Folder weNeedOnlyOwnerId    = new Folder();
		// Setting the owner to an empty string marks owner as the only selected column.
		weNeedOnlyOwnerId.setOwner("");
		weNeedOnlyFolderName.setSelection(weNeedOnlyOwnerId);

		final FolderFactory msgFactory = new FolderFactory(getRequestContext(), null);

		final List<Folder> _result; // The result of the query.
		try
		{   // begin retrieving the folder owner
			// folderid is matched against a subquery selecting the folderId of the document, so
			// exactly one row is expected when the document exists; zero rows means the document
			// or its folder is missing.
			weNeedOnlyFolderName.addCondition("folderid", BaseConfig.IN, weNeedOnlyFolderId);
			_result = msgFactory.select(weNeedOnlyFolderName, conn);

		}   // end retrieving the folder owner
		catch ( Exception e )
		{   // begin catch data base errors
			throw new PortalException(
					"Could not retrieve the owner of the folder containing the document with ID " + _sdeDocumentId, e);
		}   // end catch data base errors

		final int _rowAmount  = _result.size();
		if ( 1 != _rowAmount )
		{   // begin there are many or no folders
			final String _errorMessage =
					"The request to retrieve the owner of the folder containing the document with ID " + _sdeDocumentId +
							" should have returned exactly 1 SecSign ID name. Actually it returned " + _rowAmount + " names. Will rollback this " +
							"transaction.";
			throw new PortalException(_errorMessage);
		}   // end there are many or no folders

		return _result.get(0).getOwner();

	}   // end of method getFolderOwner(…)

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves the message with the specified ID and returns it if accessible for the specified user.
	 *
	 * @param _secSignId                  The user's SecSign ID. May be <code>null</code> if the message shall be retrieved based on an access secret.
	 * @param _accessSecret               The shared access secret. May be <code>null</code>.
	 * @param _password                   The user's password. May be <code>null</code>.
	 * @param _sdeMessageId               The ID of the SDE message to retrieve.
	 * @param includeContent              <code>true</code> if the message content shall be loaded and decrypted.
	 * @param _requestingIpAddress        The {@link InetAddress} of the requesting client.
	 * @param conn                        A data base connection via which to query the data base.
	 * @return The {@link SdeMessage} object including its attached documents.
	 * @throws PortalException if the user is not permitted to access the message or if something else goes wrong.
	 */
	public SdeMessage getMessage(final String _secSignId, final String _accessSecret,
	                             final String _password, final long _sdeMessageId, final boolean includeContent,
	                             InetAddress _requestingIpAddress, final Connection conn)
			throws PortalException
	{   // begin of method getMessage(…)
		// Check if the message has been requested for a SecSign ID or an access secret.
		if ( null == _secSignId && null == _accessSecret )
		{   // begin there are no identification and no access secret
			// At least one of SecSign ID and access secret must be given; both null is rejected
			// before any access check.
			throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-document-request.");
		}   // end there are no identification and no access secret

		// Check if the requester may access the message.
		checkMessageAccess(_sdeMessageId, null == _secSignId ? null : _secSignId.toLowerCase(), _accessSecret, _password, false, true, false, false, _requestingIpAddress, conn);

		final SdeMessage _returnMessage = loadMessage(_sdeMessageId, includeContent, true, conn);

		// Get the list of documents attached to the requested message.
		final SdeDocumentDao docFactory = new SdeDocumentDao(getRequestContext(), null);
		final SdeDocument oneDocumentOfIndividualMessage = new SdeDocument();
		oneDocumentOfIndividualMessage.setMessageId(Long.valueOf(_sdeMessageId));
		List<SdeDocument> result;

		try
		{
			// Read all the documents attached to this message.
			result = docFactory.select(oneDocumentOfIndividualMessage, conn);
		}
		catch ( Exception ex )
		{
			throw new PortalException(
					"Could not retrieve information about the attached documents of the queried message with ID " + _sdeMessageId + ": " +
							ex.getMessage(), ex);
		}

		final int _amountDocuments = result.size();
		Log.info("The message with ID " + _sdeMessageId + " has " + _amountDocuments + " attachments.");

		// Attachments are only set when the message has some, so a message without attachments
		// keeps whatever attachments value loadMessage returned.
		if ( _amountDocuments > 0 )
		{   // begin there are attachments
			final SdeDocument [] _foundDocuments = result.toArray(new SdeDocument[0]);
			_returnMessage.setDocuments(_foundDocuments);
		}   // end there are attachments

		return _returnMessage;
	}   // end of method getMessage(…)

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves the message with the specified ID.
	 *
	 * @param  _sdeMessageId  The database ID of the message to retrieve.
	 * @param  includeContent The selected fields include the message content if this parameter is set to <code>true</code>.
	 * @param  decryptContent If <code>true</code> and the content is included, the content is decrypted.
	 * @param  conn           An open data base connection.
	 * @return The retrieved message.
	 * @throws PortalException if data base query errors occurred or not exactly one message matches the ID.
	 */
	final SdeMessage loadMessage(final long _sdeMessageId, final boolean includeContent, final boolean decryptContent, final Connection conn)
			throws PortalException
	{
		final SdeMessageDao msgFactory = new SdeMessageDao(getRequestContext(), null);
		final SdeMessage weNeedOnlyEncFields = new SdeMessage();
		weNeedOnlyEncFields.setId(Long.valueOf(_sdeMessageId));
		weNeedOnlyEncFields.setSelection(createEmptyMessage(includeContent));

		final List<SdeMessage> _found; // This collection will include the message retrieved in the following statement.

		try
		{   // begin loading the message data
			_found = msgFactory.select(weNeedOnlyEncFields, conn);
		}   // end loading the message data
		catch ( Exception e )
		{   // begin catch unexpected data base exceptions
			throw new PortalException("Could not retrieve the message with ID " + _sdeMessageId + ": " + e.getMessage(), e);
		}   // end catch unexpected data base exceptions

		// There should be exactly one such message.
		final int _amount     = _found.size();
		// Zero and several matches are reported separately so the message tells a missing message
		// apart from duplicate rows.
		if ( _amount == 0 )
		{   // begin no messages retrieved
			throw new PortalException("No message with ID " + _sdeMessageId + " could be found.");
		}   // end no messages retrieved
		else if ( _amount != 1 )
		{   // begin there are many messages with the specified ID
			throw new PortalException("The message with ID " + _sdeMessageId + " was found " + _amount + " times in the data base.");
		}   // end there are many messages with the specified ID

		final SdeMessage _returnValue = _found.get(0);

		// The content is decrypted only when it was both selected and requested decrypted; copying
		// loads it still encrypted so the copy can be stored as is.
		if ( includeContent && decryptContent )
		{   // begin we must decrypt the message content
			final byte [] _encryptedData = _returnValue.getBody();

			if ( null != _encryptedData )
			{   // begin there is encrypted data to be decrypted
				// A null data field is left null rather than decrypted.
				final byte [] _decryptedData = decryptData(_encryptedData, 2);

				// Replace the encrypted content by the decrypted one.
				_returnValue.setBody(_decryptedData);
			}   // end there is encrypted data to be decrypted
		}   // end we must decrypt the message content

		return _returnValue;
	}

	/**
	 * Sets the read and the marked status of the message with the specified ID.
	 *
	 * @param  _sdeMessageId        The ID of the message.
	 * @param  markAsRead           The read flag value to be set.
	 * @param  markAsMarked         The marked flag value to be set.
	 * @param  requestingSecSignId  The requesting SecSign ID.
	 * @param  _requestingIpAddress The {@link InetAddress} of the requesting client.
	 * @param  conn                 An open data base connection via which to query the data base.
	 * @throws PortalException if the status could not be stored.
	 */
	public void setMessageStatus(final long _sdeMessageId, final boolean markAsRead, final boolean markAsMarked,
	                             final String requestingSecSignId, final InetAddress _requestingIpAddress, final Connection conn)
			throws PortalException
	{

		Log.debug(
				"Updating the status of the message with ID " + _sdeMessageId + " to read=" + markAsRead + ", isMarked=" + markAsMarked + ". " +
						"Requested by " +
						"SecSign ID '" + requestingSecSignId + "'.");

		// Check if the user may see the original message.
		checkMessageAccess(_sdeMessageId, requestingSecSignId, null, null, false, true, false, false, _requestingIpAddress, conn);

		final MessageFlagsFactory msgFlagsFactory = new MessageFlagsFactory(getRequestContext(), null);

		// First try to insert the status entry; if it already exists, update it instead.
		final MessageFlags newStatus = new MessageFlags();
		newStatus.setMessageId(Long.valueOf(_sdeMessageId));
		newStatus.setSecSignId(requestingSecSignId);
		newStatus.setRead(markAsRead);
		newStatus.setMarked(markAsMarked);

		try
		{   // begin trying creating the status entry
			// Insert first and update only on a duplicate key, so the first status change of a
			// user for a message creates the flag row and later changes overwrite it.
			msgFlagsFactory.insert(newStatus, conn);
		}   // end trying creating the status entry
		catch ( Exception e )
		{   // begin insertion error handler, checking whether to update the entry instead
			// Any failure other than a duplicate key is treated as a real error; only the
			// duplicate key case falls through to the update.
			if ( ! msgFlagsFactory.isDuplicateKeyError(e) )
			{   // begin error other than duplicate key exception occured
				throw new PortalException("Could not insert the status of message '" + _sdeMessageId + "': " + e.getMessage(), e);
			}   // end error other than duplicate key exception occured
			else
			{   // begin we have to update the entry instead

				// Update the existing entry.
				final MessageFlags idConditions = new MessageFlags();
				idConditions.setMessageId(Long.valueOf(_sdeMessageId));
				idConditions.setSecSignId(requestingSecSignId);

				final MessageFlags setValues    = new MessageFlags();
				setValues.setRead(markAsRead);
				setValues.setMarked(markAsMarked);

				final long _affectedRows;

				try
				{   // begin updating the status entry
					_affectedRows = msgFlagsFactory.update(setValues, idConditions, conn);
				}   // end updating the status entry
				catch ( Exception ex )
				{   // begin catch update error
					throw new PortalException("Could not update the status of message '" + _sdeMessageId + "': " + ex.getMessage(), ex);
				}   // end catch update error

				// The update is keyed by message ID and SecSign ID, so exactly one row must
				// change; any other count aborts with the original insertion exception as cause.
				if ( 1 != _affectedRows )
				{   // begin error updating the status of this message
					final String errorMsg =
							"The request to update the status of message '" + _sdeMessageId + "' " + "should have changed exactly one row in the " +
									"database. Actually it changed " + _affectedRows + " rows. Will rollback this transaction.";
					throw new PortalException(errorMsg, e);
				}   // end error updating the status of this message
			}   // end we have to update the entry instead
		}   // end insertion error handler, checking whether to update the entry instead
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves the number of unread messages in the specified folder for the user with the specified SecSign ID.
	 *
	 * @param  _mainSecSignId The SecSign ID of the requesting folder owner.
	 * @param  _folderId   The ID of the folder for which the number of unread messages is requested.
	 * @param  conn        An open data base connection via which to query the data base.
	 * @return The number of unread messages in the specified folder.
	 * @throws PortalException if something went wrong during the querying of the data base.
	 */
	public long getUnreadMessageCount(final String _mainSecSignId, final long _folderId, final Connection conn)
			throws PortalException
	{   // begin of method getUnreadMessageCount(…)
		final SdeMessageDao msgFactory;
		// Only the folder owner may ask, so the check runs before any counting.
		requireFolderOwner(_folderId, _mainSecSignId, conn);

		Log.debug("SecSign ID '" + _mainSecSignId + "' requests to get the number of unread messages in folder '" + _folderId + "'.");

		final MessageFlagsFactory msgFlagsFactory = new MessageFlagsFactory(getRequestContext(), null);
		msgFactory = new SdeMessageDao(getRequestContext(), null);

		// Count the number of flag entries with
		// 1. is_read = true and
		// 2. belonging to a message in the folder whose dateDeleted is not set.
		final MessageFlags countReadMessagesConditions = new MessageFlags();
		countReadMessagesConditions.setRead(Boolean.valueOf(true));
		final SdeMessage msgCountWeNeedOneSuchMessageAtLeast = new SdeMessage();
		// Select only the message ID.
		msgCountWeNeedOneSuchMessageAtLeast.setId(1L);
		final SdeMessage msgCountAllessagesPerGivenFolder = new SdeMessage();
		msgCountAllessagesPerGivenFolder.setFolderId(_folderId);
		msgCountAllessagesPerGivenFolder.setNullConditions(new String[] {"dateDeleted"});
		msgCountAllessagesPerGivenFolder.setSelection(msgCountWeNeedOneSuchMessageAtLeast);
		msgCountAllessagesPerGivenFolder.setTableName(SdeMessage.class.getSimpleName());

		try
		{   // begin counting read and all messages in the data base
			countReadMessagesConditions.setSecSignId(_mainSecSignId);
			countReadMessagesConditions.addCondition("messageId", BaseConfig.IN, msgCountAllessagesPerGivenFolder);

			// Only flag rows of this SecSign ID with is_read true count, and only for non-deleted
			// messages of the folder, so read flags of other users or of trashed messages never
			// lower the result.
			final long _readMessageAmount = msgFlagsFactory.count(countReadMessagesConditions, conn);

			// The number of all messages in the folder that are not deleted.
			final long _allMessageAmount = msgFactory.count(msgCountAllessagesPerGivenFolder, conn);

			// The number of unread messages is the difference of the two numbers retrieved before.
			return _allMessageAmount - _readMessageAmount;
		}   // end counting read and all messages in the data base
		catch ( Exception e )
		{   // begin catch data base errors
			throw new PortalException("Could not get the number of SdeMessage entries from the data base: " + e.getMessage(), e);
		}   // end catch data base errors

	}   // end of method getUnreadMessageCount(…)

	/**
	 * The file-based storage type id
	 */
	private static final int FILE_STORAGE_TYPE = 2;

	/**
	 * The Amazon S3 storage type id
	 */
	private static final int S3_STORAGE_TYPE = 3;

	/**
	 * Returns the sum of the number of messages ({@link SdeMessage}) and the
	 * number of documents ({@link SdeDocument}) stored till now.
	 * @param con a pooled connection to the data base
	 * @return the sum of the number of messages and number of documents stored
	 *    in the portal's data base so far
	 * @exception {@link ConfigException} if a problem occurs during the
	 *    database operation
	 */
	private final long countEntries(Connection con) throws ConfigException
	{
		final SdeMessageDao daoMessages = new SdeMessageDao(getRequestContext(), null);
		final SdeDocumentDao daoDocuments = new SdeDocumentDao(getRequestContext(), null);

		final SdeMessage unrestrictedMessage = new SdeMessage();
		long nrMessages;
		try
		{
			nrMessages = daoMessages.count(unrestrictedMessage, con);
		}
		catch (Exception e)
		{
			throw new ConfigException("Could not get the number of " + SdeMessage.class.getSimpleName() + " entries from the data base: " + e.getMessage(), e);
		}

		final SdeDocument unrestrictedDocument = new SdeDocument();
		try
		{
			long nrDocuments = daoDocuments.count(unrestrictedDocument, con);
			return nrMessages + nrDocuments;
		}
		catch (Exception e)
		{
			throw new ConfigException("Could not get the number of " + SdeDocument.class.getSimpleName() + " entries from the data base: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the given documents for the owner after checking the owner's
	 * storage quota and records the upload in the document and folder
	 * histories.
	 * @return the IDs of the stored documents
	 */
	public long[] storeDocuments(final String ownerId, final String sessionId, final String clientSecret, final DocumentContent[] contents, boolean useForNewVersion, final Long folderId, final Long previousDocumentId, final InetAddress addressOfClient, Connection con) throws PortalException
	{
		// Load the target folder and check the owner's storage quota
		Folder folder = null;
		if (null != folderId)
			folder = loadFolder(folderId, null, null, null, false, false, false, con);

		long totalSize = 0;
		for (final DocumentContent c : contents)
			totalSize += c.getSize();

		final StorageQuota quota = getQuota(ownerId, false, con);
		if (!quota.canStore(totalSize))
		{
			final String errorMsg = "The documents to store are " + totalSize + " bytes long. However the SecSign ID '" + ownerId + "' has only " + quota.getRemainingBytes() + " bytes storage space left.";
			throw new PortalException(errorMsg, 2200005);
		}
		Log.debug("Document store ok since the size in total is " + totalSize + " bytes for " + contents.length + " documents whereas the owner '" + ownerId + "' has " + quota.getRemainingBytes() + " bytes storage space left.");

		String names = "";
		final Date uniqueId = new Date();
		final long[] documentIds = encryptAndStoreDocuments(ownerId, ownerId, sessionId, clientSecret, contents, useForNewVersion, folderId, null, previousDocumentId, addressOfClient, con);
		for (int i = 0; i < contents.length; i++)
		{
			final DocumentContent c = contents[i];
			if (null != c && null != c.getName() && !c.getName().isEmpty())
			{
				Log.info("Uploaded file '" + c.getName() + "'.");
				c.setDocumentId(documentIds[i]);
				names += c.getName();
				if (i < contents.length-1)
					names += "\n";
				int action = 1;
				String detail = "uploaded";
				if (null != sessionId)
				{
					action = 17;
					detail = "uploaded externally";
				}
				else if (null != previousDocumentId)
				{
					action = 14;
					detail = "new version";
				}
				updateDocumentHistory(documentIds[i], uniqueId, ownerId, action, detail, true, con);
			}
		}

		if (null != folderId)
		{
			String verb = "Upload";
			String past = "uploaded";
			String preposition = "in";
			if (contents.length > 1)
				verb += "s";
			String subject = "New " + verb + " in '" + folder.getName() + "'";
			String body = contents.length + " new files:\n" + names + "\nhave";
			if (contents.length == 1)
				body = "A new file (" + names + ") has";
			body += " been " + past + " " + preposition + " the folder (" + folder.getName() + ") by SecSign ID " + ownerId + ".";
			int action = 3;
			String title = contents.length + " document(s) uploaded";
			if (null != sessionId)
			{
				action = 28;
				title = contents.length + " document(s) uploaded externally";
			}
			else if (null != previousDocumentId)
			{
				action = 19;
				title = contents.length + " new versions uploaded";
			}
			updateFolderHistory(folderId, uniqueId, ownerId, action, title, contents.length, true, false, subject, body, con);
		}

		return documentIds;
	}

	/**
	 * Stores a base64 encoded document with the given file name for the owner.
	 */
	public void storeBase64Document(String ownerId, String base64Contents, String name, Long folderId, InetAddress addressOfClient, Connection con) throws PortalException
	{
		final ContainerFactory factory = new PortalContainerFactory(getRequestContext(), this);
		StoreContainer container;

		try
		{
			container = factory.create(null, null);
		}
		catch (IOException e)
		{
			throw new PortalException("Could not create the store container for a base64 encoded document: " + e.getMessage(), e);
		}

		try
		{
			container.setFileName(name);
			container.writeDocument(new BufferedInputStream(new ByteArrayInputStream(Base64Codec.decode(base64Contents))), null);
		}
		catch (IOException e)
		{
			Log.error(e);
		}

		final long[] documentIds = encryptAndStoreDocuments(ownerId, ownerId, null, null, new DocumentContent[]{container.getDocumentContent()}, false, folderId, null, null, addressOfClient, con);
		updateDocumentHistory(documentIds[0], new Date(), ownerId, 1, "uploaded", true, con);
	}

	/**
	 * Checks the write access to the target folder, encrypts the contents
	 * which are not yet encrypted and stores them.
	 * @return the IDs of the stored documents
	 */
	protected long[] encryptAndStoreDocuments(final @NotNull String ownerId, final String sessionId, final String clientSecret, final String aliasName, final DocumentContent[] contents, boolean useForNewVersion, Long folderId, final Long messageId, final Long previousDocumentId, final InetAddress addressOfClient, Connection con) throws PortalException
	{
		Objects.requireNonNull(ownerId, "Missing the owner's SecSign ID in store-document-request.");
		if (null == sessionId && null == clientSecret)
			throw new NullPointerException("Missing the sender's SecSign ID or the shared access secret in store-document-request.");
		if (null == contents || contents.length < 1)
			throw new NullPointerException("Missing the file content in store-document-request.");

		final String lowerCaseOwnerId = ownerId.toLowerCase();
		final String lowerCaseSessionId = null == sessionId ? null : sessionId.toLowerCase();

		// Without a given folder the documents go to the owner's inbox
		if (null == folderId)
			folderId = getSystemFolderId(2L, "Inbox", lowerCaseOwnerId, con);

		boolean writeAccess = false;
		if (null != clientSecret)
		{
			final SharedAccess access = resolveSharedAccess(clientSecret, aliasName, false, addressOfClient, con);
			if (null != access.getFolderId())
			{
				requireWriteAccess(folderId.intValue(), access.getOwnerSecSignId(), null, null, addressOfClient, con);
				writeAccess = true;
			}
		}
		if (!writeAccess)
			requireWriteAccess(folderId.intValue(), lowerCaseOwnerId, clientSecret, aliasName, addressOfClient, con);

		final long[] documentIds = new long[contents.length];
		for (int i = 0; i < contents.length; i++)
		{
			final DocumentContent content = contents[i];

			if (null != content)
			{
				final DocumentContent encryptedContent;
				if (content instanceof S3Content)
				{
					final S3Content s3Content = (S3Content) content;
					Log.debug("The file to store has already been encrypted in S3. Orignal file size is " + s3Content.getSize() + " bytes.");
					encryptedContent = s3Content;
				}
				else if (content instanceof FileContent)
				{
					final FileContent fileContent = (FileContent) content;
					Log.debug("The file to store has already been encrypted. Orignal file size is " + fileContent.getSize() + " bytes.");
					encryptedContent = fileContent;
				}
				else
				{
					Log.debug("Encrypting " + content.getSize() + " bytes.");
					final byte[] encryptedData = encryptDraftText(content.getContent());
					encryptedContent = new DocumentContent(encryptedData, content.getMimeType(), content.getCharset(), content.getName(), content.getSourcePath(), null);
				}

				try
				{
					documentIds[i] = storeEncryptedDocument(lowerCaseOwnerId, lowerCaseSessionId, encryptedContent, useForNewVersion, folderId, messageId, previousDocumentId, con);
				}
				catch (ConfigException e)
				{
					throw new PortalException(e.getMessage(), e);
				}
			}
		}

		return documentIds;
	}

	/**
	 * Saves the meta data of an encrypted document in the data base and its
	 * content in the file system or in Amazon S3.
	 * @return the ID of the stored document
	 */
	private final long storeEncryptedDocument(final String ownerId, final String sessionId, final DocumentContent fileContent, boolean useForNewVersion, final Long folderId, final Long messageId, final Long previousDocumentId, Connection con) throws ConfigException
	{
		Log.debug("The encrypted data is " + fileContent.getSize() + " bytes long.");

		final int storageType;
		try
		{
			storageType = getRequestContext().getConfiguration().getStorageType();
		}
		catch (NumberFormatException e)
		{
			throw new ConfigException(e.getMessage(), e);
		}

		String description;
		switch (storageType)
		{
			case FILE_STORAGE_TYPE:
				description = "a file in the file system";
				break;

			case S3_STORAGE_TYPE:
				description = "Amazon's S3 cloud storage";
				break;

			default:
				final String errorMsg = "Illegal value " + storageType + " for storage location type found.";
				throw new ConfigException(errorMsg);
		}

		Log.notice("Storing the document '" + fileContent.getName() + "' containing " + fileContent.getSize() + " bytes owned by SecSign ID '" + ownerId + "' sent by SecSign ID '" + sessionId + "'. The content will be stored in " + description + ".");
		final SdeDocumentDao dao = new SdeDocumentDao(getRequestContext(), null);
		SdeDocument instance = new SdeDocument();
		instance.setSenderId(sessionId);
		instance.setName(fileContent.getName());
		instance.setStorageType((long) storageType);
		instance.setSize(fileContent.getSize());
		instance.setFolderId(folderId);
		instance.setMessageId(messageId);
		instance.setLinkId(previousDocumentId);
		instance.setVersion(1);
		try
		{
			// a new version: the versions of a document are found by its first version's ID as their base (original)
			SdeDocument previous = previousDocumentId == null ? null : dao.findById(previousDocumentId, con);
			instance.setBaseSdeDocumentId(previous == null || previous.getOriginalId() == null ? previousDocumentId : previous.getOriginalId());
			instance.setOriginalId(instance.getBaseSdeDocumentId());
			dao.insert(instance, con);
		}
		catch (Exception e)
		{
			throw new ConfigException("Could not store the document '" + fileContent.getName() + "' containing " + fileContent.getSize() + " bytes owned by SecSign ID '" + ownerId + "' sent by SecSign ID '" + sessionId + "' in the data base: " + e.getMessage(), e);
		}
		Log.info("Stored the meta data of the encrypted document '" + fileContent.getName() + "' containing " + fileContent.getSize() + " bytes owned by SecSign ID '" + ownerId + "' sent by SecSign ID '" + sessionId + "' in the data base.");

		if (FILE_STORAGE_TYPE == storageType)
		{
			final File f = fileForDocument(instance.getId().intValue());
			if (f.exists())
			{
				final String errorMsg = "The intended file " + f.getAbsolutePath() + " to store the content of the transferred file already exists.";
				throw new ConfigException(errorMsg);
			}

			try
			{
				if (fileContent instanceof FileContent)
				{
					final FileContent tempFileContent = (FileContent) fileContent;
					if (useForNewVersion && tempFileContent.isTemporary())
					{
						// Move the file
						Log.debug("Renaming the document's content file already created during the upload from " + tempFileContent.getFile().getName() + " to " + f.getName());
						tempFileContent.getFile().renameTo(f);
					}
					else
					{
						// Copy the file
						FileInputStream in = new FileInputStream(tempFileContent.getFile());
						FileOutputStream out = new FileOutputStream(f);
						long length = StreamUtils.copy(in, out);
						Log.debug("Copied " + length + " bytes from temp file " + tempFileContent.getFile().getName() + " to permanent file " + f.getName());
						in.close();
						out.close();
					}
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(fileContent.getContent());
					FileOutputStream fos = new FileOutputStream(f);
					final long length = StreamUtils.copy(bais, fos);
					Log.debug("Store " + length + " bytes for uploaded file '" + fileContent.getName() + "' in permanent file " + f.getName());
					bais.close();
					fos.close();
				}
			}
			catch (Exception e)
			{
				final String errorMsg = "Could not write the file " + f.getAbsolutePath() + " to store the content of the transferred file: " + e.getMessage();
				throw new ConfigException(errorMsg, e);
			}
		}
		else if (S3_STORAGE_TYPE == storageType)
		{
			AmazonS3 s3Client = createS3Client(true);
			final String targetFileName = "SecSign-Port-Doc-" + instance.getId();

			if (!(fileContent instanceof S3Content))
				throw new ConfigException("Could not store the file's content in S3 since it has been given as a " + fileContent.getClass().getName());
			final S3Content tempFileContent = (S3Content) fileContent;
			Log.debug("Copying the temporary Amazon S3 object " + tempFileContent.getKey() + " to the permanent name " + targetFileName + ".");

			try
			{
				s3Client.copyObject(bucketName, tempFileContent.getKey(), bucketName, targetFileName);
			}
			catch (AmazonServiceException e)
			{
				final String errorMsg = "Could not copy the temporary Amazon S3 object " + tempFileContent.getKey() + " to " + targetFileName + ": " + e.getMessage() + ", HTTP status code: " + e.getStatusCode() +
						", AWS error code " + e.getErrorCode() + ", error type " + e.getErrorType() + ", request ID " + e.getRequestId();
				throw new ConfigException(errorMsg, e);
			}
			catch (Exception e)
			{
				final String errorMsg = "Could not copy the temporary Amazon S3 object " + tempFileContent.getKey() + " to " + targetFileName + ": " + e.getMessage();
				throw new ConfigException(errorMsg, e);
			}

			if (useForNewVersion && tempFileContent.isTemporary())
			{
				Log.debug("Deleting the temporary Amazon S3 object " + tempFileContent.getKey() + ".");
				try
				{
					s3Client.deleteObject(bucketName, tempFileContent.getKey());
				}
				catch (AmazonServiceException e)
				{
					final String errorMsg = "Could not delete the temporary Amazon S3 object '" + tempFileContent.getKey() + "': " + e.getMessage() + ", HTTP status code: " + e.getStatusCode() +
							", AWS error code " + e.getErrorCode() + ", error type " + e.getErrorType() + ", request ID " + e.getRequestId();
					throw new ConfigException(errorMsg, e);
				}
				catch (Exception e)
				{
					final String errorMsg = "Could not delete the Amazon S3 object '" + targetFileName + "': " + e.getMessage();
					throw new ConfigException(errorMsg, e);
				}
			}
		}

		return instance.getId();
	}

	/**
	 * Stores a new message sent by the user with the SecSign ID
	 * <i>sessionId</i> for each receiver and a copy for the sender. Receivers
	 * without sufficient storage space do not get the message; they and the
	 * sender are informed about that instead.
	 * @param deleteDraft whether the draft of this message shall be deleted
	 * @param draftId the ID of the draft to be deleted if deleteDraft is true
	 * @param addressOfClient the IP address of the client's session
	 * @param con a pooled connection to the data base
	 * @throws PortalException if a problem occurs during the interaction with the
	 *    portal's data base or file system, with the SecSign ID service, or
	 *    with any other component.
	 */
	public void storeMessage(@NotNull String sessionId, String[] recipientsTo, String[] recipientsCc, String[] recipientsBcc, String subject, byte[] body, DocumentContent[] contents, long[] documentIds, int messageType, Long parentId, boolean deleteDraft, long draftId, InetAddress addressOfClient, Connection con) throws PortalException
	{
		Objects.requireNonNull(sessionId, "Missing the sender's SecSign ID in store-message-request.");
		sessionId = sessionId.toLowerCase();

		long totalSize = 0;
		final LinkedList<DocumentContent> contentList = new LinkedList<>();
		if (null != contents)
		{
			for (final DocumentContent content : contents)
			{
				if (content.getSize() > 0)
				{
					contentList.add(content);
					totalSize += content.getSize();
				}
			}
		}

		if (null != documentIds)
		{
			for (long documentId : documentIds)
			{
				Log.info("Attaching a copy of the already stored document with ID " + documentId + " to the new message.");
				SdeDocument doc = findDocumentById(documentId, null != sessionId ? "SecSign ID '" + sessionId + "'" : "a shared access secret", con);
				DocumentContent content;
				final boolean tempFile = false;
				if (null != doc.getFile())
					content = new FileContent(doc.getFile(), doc.getSize(), tempFile, null, doc.getName());
				else if (null != doc.getS3Key())
					content = new S3Content(doc.getS3Key(), doc.getSize(), tempFile, null, doc.getName());
				else
					throw new PortalException("Could not attached the document from the Portal since neither a file nor a S3 key of its content were found.");
				contentList.add(content);
				totalSize += content.getSize();
			}
		}

		DocumentContent[] allContents = null;
		if (!contentList.isEmpty())
			allContents = contentList.toArray(new DocumentContent[0]);

		Log.info("The overall size of all attachments of this message is " + totalSize + " bytes.");

		final Map<String, Long> receivers = new HashMap<>();
		final LinkedList<String> receiversExceedingQuota = new LinkedList<>();
		final String[][] recipientGroups = new String[][] {recipientsTo, recipientsCc, recipientsBcc};
		final long[] accessLevels = new long[] {1, 2, 3};
		for (int i = 0; i < recipientGroups.length; i++)
		{
			if (null == recipientGroups[i])
				continue;
			final int nrRecipients = recipientGroups[i].length;
			for (int j = 0; j < nrRecipients; j++)
			{
				final String receiver = recipientGroups[i][j];
				if (receivers.containsKey(receiver))
				{
					Log.debug("Skipped duplicate message draft receiver '" + receiver + "'.");
					continue;
				}
				final boolean itexistsId;
				try
				{
					itexistsId = authService.validateSecSignId(receiver, null, null);
				}
				catch (AuthException e)
				{
					throw new PortalException("Could not check whether the receiver SecSign ID '" + receiver + "' exists: " + e.getMessage(), e);
				}
				if (!itexistsId)
					throw new PortalException("The receiver SecSign ID '" + receiver + "' does not exist.");

				final StorageQuota quota = getQuota(receiver, false, con);
				if (quota.canStore(totalSize))
					receivers.put(receiver, accessLevels[i]);
				else
				{
					Log.warn("The intended receiver '" + receiver + "' cannot receive the message since he does not have sufficient storage space left.");
					receiversExceedingQuota.add(receiver);
				}
			}
		}

		// Store the message for all the receivers in the portal's database
		final boolean encryptBody = true;
		final boolean processAttachments = true;
		final Long folderId = null; // Use the owner's inbox or sent folder
		Set<Map.Entry<String, Long>> receiverSet = receivers.entrySet();
		for (Map.Entry<String, Long> receiverEntry : receiverSet)
		{
			final String receiver = receiverEntry.getKey();
			storeMessageForSingleSecSignId(sessionId, receiverSet, receiver, true, folderId, subject, body, allContents, false, encryptBody, processAttachments, messageType, parentId, addressOfClient, con);
			collectAndSaveHashes(receiver, allContents, con);

			final boolean isSender = sessionId.equalsIgnoreCase(receiver);
			boolean hasAddressBookEntry = hasAddressBookEntry(sessionId, receiver, con);

			if (!isSender && !hasAddressBookEntry)
				createAddressBookEntry(sessionId, receiver, false, (String) null, con);
		}
		final String receiver = sessionId;
		storeMessageForSingleSecSignId(sessionId, receiverSet, receiver, false, folderId, subject, body, allContents, true, encryptBody, processAttachments, messageType, parentId, addressOfClient, con);
		collectAndSaveHashes(receiver, allContents, con);

		if (deleteDraft && draftId > -1)
			deleteMessageDrafts(sessionId, draftId, con);

		// Send an e-mail to notify the receivers about the new messages
		for (Map.Entry<String, Long> receiverEntry : receiverSet)
		{
			String unrestrictedReceiver = receiverEntry.getKey();
			if (!sessionId.equalsIgnoreCase(unrestrictedReceiver))
			{
				try
				{
					SecSignUser lookedUpReceiver = getSecSignIdDetail(unrestrictedReceiver, con);
					if (null != lookedUpReceiver)
					{
						String emailToSend = lookedUpReceiver.getEmail();
						if (StringUtils.hasText(emailToSend))
						{
							if (BeanMapper.isTrue(lookedUpReceiver.isMailEnabled()))
							{
								final String emailSubject = "New secure message from SecSign ID " + sessionId + " to " + unrestrictedReceiver;
								String emailBody = "You (" + unrestrictedReceiver + ") received a new secure message\n";
								if (null != subject && !subject.isEmpty())
									emailBody += "Subject '" + subject + "'\n";
								emailBody += "by (" + sessionId + ").";
								sendEmail(emailToSend, lookedUpReceiver.isPremium() != null && lookedUpReceiver.isPremium(), sessionId, emailSubject, emailBody);
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.error(e, "Could not send an e-mail to the receiver of the message");
				}
			}
		}

		// Inform the sender and the receivers about insufficient storage space
		if (!receiversExceedingQuota.isEmpty())
		{
			Long noParentId = null;
			boolean toInbox = true;
			Long noFolderId = null;
			String body2Sender = "Your message with subject '" + subject + "' of " + new Date() + " could not be delivered to the following receivers since they do not have sufficient storage space:";
			for (String x : receiversExceedingQuota)
				body2Sender += "\n" + x;

			Map<String, Long> receivers2sender = new HashMap<>();
			receivers2sender.put(sessionId, 1L);
			try
			{
				Set<Map.Entry<String, Long>> receivers2senderSet = receivers2sender.entrySet();
				boolean moveTemporaryContent = false;
				String subjectOfMessage2Sender = "Message could not be delivered to all receivers";
				storeMessageForSingleSecSignId(sessionId, receivers2senderSet, sessionId, toInbox, noFolderId, subjectOfMessage2Sender, body2Sender.getBytes(StandardCharsets.UTF_8), null, moveTemporaryContent, encryptBody, processAttachments, 1, noParentId, addressOfClient, con);
				SecSignUser senderForEmail = getSecSignIdDetail(sessionId, con);
				if (null != senderForEmail)
				{
					String emailToSender = senderForEmail.getEmail();
					if (null != emailToSender && !emailToSender.isEmpty())
					{
						if (senderForEmail.isMailEnabled())
						{
							sendEmail(emailToSender, Boolean.TRUE.equals(senderForEmail.isPremium()), sessionId, subjectOfMessage2Sender, body2Sender);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.error(e, "Could not send an e-mail to the message sender telling him that some receivers exceeded their storage quota");
			}

			for (String receiverExceedingQuota : receiversExceedingQuota)
			{
				String subjectOfMessage2Receiver = "Not enough storage space to receive message from SecSign ID '" + sessionId + "'.";
				String body2Receiver = "The SecSign ID '" + sessionId + "' tried to send you a message with subject '" + subject + "' but failed since you (" + receiverExceedingQuota + ") do not have enough storage space.\n\nYou might consider upgrading your SecSign ID Portal account to a premium account to increase your storage capacity.";
				Map<String, Long> receiver2receiver = new HashMap<>();
				receiver2receiver.put(receiverExceedingQuota, 1L);
				try
				{
					Set<Map.Entry<String, Long>> receiver2receiverSet = receiver2receiver.entrySet();
					boolean moveTemporaryContent = false;
					storeMessageForSingleSecSignId(sessionId, receiver2receiverSet, receiverExceedingQuota, toInbox, noFolderId, subjectOfMessage2Receiver, body2Receiver.getBytes(StandardCharsets.UTF_8), null, moveTemporaryContent, encryptBody, processAttachments, 1, noParentId, addressOfClient, con);
					SecSignUser receiverForEmail = getSecSignIdDetail(receiverExceedingQuota, con);
					if (null != receiverForEmail)
					{
						String emailToReceiver = receiverForEmail.getEmail();
						if (null != emailToReceiver && !emailToReceiver.isEmpty())
						{
							if (receiverForEmail.isMailEnabled())
								sendEmail(emailToReceiver, Boolean.TRUE.equals(receiverForEmail.isPremium()), sessionId, subjectOfMessage2Receiver, body2Receiver);
						}
					}
				}
				catch (Exception e)
				{
					Log.error(e, "Could not send an e-mail to the failed receiver telling him that he exceeded his storage quota");
				}
			}
		}
	}


	/**
	 * Stores a message sent by the user with the SecSign ID <i>sessionId</i>
	 * in a folder of the owner and records its receivers.
	 * @param inbox whether the message goes to the owner's inbox (otherwise to
	 *    the sent folder) if no folder is given
	 * @param moveTemporaryContent whether temporary contents of the attachments
	 *    may be moved instead of copied
	 * @param encryptBody whether the body has to be encrypted before storing it
	 * @param processAttachments whether the attachments are stored and the
	 *    folder history is updated
	 * @param addressOfClient the IP address of the client's session
	 * @param con a pooled connection to the data base
	 * @return the ID of the stored message
	 * @exception {@link PortalException} if a problem occurs during the data
	 *    base operation
	 */
	private final int storeMessageForSingleSecSignId(@NotNull String sessionId, Set<Map.Entry<String, Long>> receivers, @NotNull String ownerId, boolean inbox, Long folderId, String subject, byte[] body, DocumentContent[] contents, boolean moveTemporaryContent, boolean encryptBody, boolean processAttachments, int messageType, Long parentId, InetAddress addressOfClient, Connection con) throws PortalException
	{
		Objects.requireNonNull(sessionId, "Missing the sender's SecSign ID in store-message-for-single-secsignid-request.");
		Objects.requireNonNull(ownerId, "Missing the owner's SecSign ID in store-message-for-single-secsignid-request.");

		if (null == folderId)
			folderId = getSystemFolderId(inbox ? 2L : 3L, inbox ? "Inbox" : "Sent", ownerId, con);

		final byte[] encryptedBody;
		if (encryptBody)
			encryptedBody = encryptDraftText(body);
		else
			encryptedBody = body;

		final int nrReceivers = null == receivers ? 0 : receivers.size();
		final SdeMessageDao dao = new SdeMessageDao(getRequestContext(), null);
		final MessageReceiverDao receiverDao = new MessageReceiverDao(getRequestContext(), null);

		Log.info("Storing new message in the database for sender '" + sessionId + "' and " + nrReceivers + " receiver and in portal folder " + (inbox ? "Inbox" : "Sent") + ".");

		SdeMessage instance = new SdeMessage();
		instance.setSenderId(sessionId);
		instance.setMessageType(messageType);
		instance.setSubject(subject);
		instance.setBody(encryptedBody);
		instance.setFolderId(folderId);
		instance.setDeleted(false);
		instance.setInReplyToId(parentId);
		instance.setStatus(1);
		try
		{
			dao.insert(instance, con);
		}
		catch (Exception e)
		{
			int errorCode = 1060000;
			if (e instanceof SQLException)
			{
				SQLException eS = (SQLException) e;
				if (eS.getSQLState().equals("72000"))
					errorCode = 1060006;
			}
			else if (e instanceof QueryException)
			{
				QueryException eq = (QueryException) e;
				if (BoErrorType.EXECUTION_FAILED.equals(eq.getErrorType()))
					errorCode = 1060006;
			}
			throw new PortalException("Could not store the message with subject '" + subject + "' from SecSign ID '" + sessionId + "' in the data base: " + e.getMessage(), errorCode, e);
		}

		// Add the contents in the message (if it has any)
		if (null != contents && contents.length > 0 && processAttachments)
		{
			final Date uniqueId = new Date();
			final long[] documentIds = encryptAndStoreDocuments(ownerId, sessionId, null, null, contents, moveTemporaryContent, folderId, instance.getId(), null, addressOfClient, con);
			for (int i = 0; i < contents.length; i++)
			{
				Log.info("Storing document " + i + " belonging to the new message with ID " + instance.getId() + ".");
				contents[i].setDocumentId(documentIds[i]);
				updateDocumentHistory(documentIds[i], uniqueId, ownerId, 6, "uploaded", true, con);
			}
		}

		// Add the receivers
		if (null != receivers)
		{
			for (Map.Entry<String, Long> receiverRecord : receivers)
			{
				String containerOwnerId = receiverRecord.getKey();
				if (containerOwnerId.equals(sessionId))
					Log.debug("The receiver is identical to sender. Will save the sender of the message as a receiver even if the sender has access to the message anyway.");

				MessageReceiver receiver = new MessageReceiver();
				receiver.setRcvSecSignId(containerOwnerId);
				receiver.setMessageId(instance.getId());
				receiver.setAccessLevel(receiverRecord.getValue());
				try
				{
					receiverDao.insert(receiver, con);
					Log.info("Added receiver SecSign ID '" + containerOwnerId + "' to the new message with ID " + instance.getId() + " in the database.");
				}
				catch (Exception e)
				{
					throw new PortalException("Could not store the receiver SecSign ID '" + containerOwnerId + "' of the new message in the data base: " + e.getMessage(), e);
				}
			}
		}

		if (processAttachments)
			updateFolderHistory(folderId, instance.getDateCreated(), sessionId, 20, subject, 1, true, false, null, null, con);

		return instance.getId().intValue();
	}

    private byte[] rawData;



    private int state;

    public Folder getApplicationFolder(String appName, String accountId, Connection conn) throws PortalException {
        if (appName == null)
            throw new PortalException("The application id must be set to get the application folder.");
        if (accountId == null)
            throw new PortalException("The owner kestrel id must be set to get the application folder.");

        // Application folders of type 9 sit under the owner's system folder 8. The lookup matches
        // owner, name, parent and type.
        Long parentFolderId = getSystemFolderId(8L, accountId, conn);

        FolderFactory ffac = new FolderFactory(getRequestContext(), null);
        Folder pattern = new Folder();
        pattern.setOwner(accountId);
        pattern.setName(appName);
        pattern.setParentId(parentFolderId);
        pattern.setFolderType(Long.valueOf(9L));

        List<Folder> folders;
        try {
            folders = ffac.find(pattern, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the application folder '" + appName
                    + "' of the Kestrel ID '" + accountId, ex);
        }
        // An empty result means the folder does not exist yet and returns null rather than
        // throwing.
        if (folders.isEmpty())
            return null;

        int size = folders.size();
        // An application may have at most one folder per owner. Duplicates are reported, not
        // resolved.
        if (size > 1)
            throw new PortalException("Found " + size
                    + " instances of the application folder '" + appName
                    + "' of the Kestrel ID '" + accountId
                    + "' in the data base.");

        return folders.get(0);
    }

    public Folder[] getApplicationFolders(String accountId, Connection conn) throws PortalException {
        if (accountId == null)
            throw new PortalException("The owneer kestrel id must be set to get the application folder list.");

        FolderFactory ffac = new FolderFactory(getRequestContext(), null);
        Folder pattern = new Folder();
        pattern.setOwner(accountId);
        pattern.setFolderType(Long.valueOf(9L));

        List<Folder> appFolderList;
        try {
            appFolderList = ffac.find(pattern, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the application folder list of the Kestrel ID '" + accountId, ex);
        }
        // Returns null, not an empty array, when the owner has no application folders.
        if (appFolderList.isEmpty())
            return null;

        // Assign the stored applications to their folders
        PortalApiAppDao appDao = new PortalApiAppDao(getRequestContext(), null);
        PortalApiApp appPattern = new PortalApiApp();
        List<PortalApiApp> appList;
        try {
            // An empty pattern matches every stored application, not only those of this owner.
            appList = appDao.find(appPattern, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the application folder list of the Kestrel ID '" + accountId, ex);
        }
        if (appList.isEmpty())
            throw new PortalException("Could not find any application of the Kestrel ID '" + accountId + "' but found application " + appFolderList.size() + " folder.");
        // Every application folder needs an application, so having fewer applications than folders
        // is an error.
        if (appList.size() < appFolderList.size())
            throw new PortalException("Found more applications folder than applications.");

        HashMap<String, PortalApiApp> appMap = new HashMap<>();
        for (PortalApiApp app : appList)
            appMap.put(app.getApplicationId(), app);

        // A folder is matched to the application whose ID equals the folder name. With no match
        // the folder gets a null application.
        for (Folder folder : appFolderList)
            folder.setApplication(appMap.get(folder.getName()));

        return appFolderList.toArray(new Folder[0]);
    }

    /**
     * Builds a placeholder with -1 IDs, single-space strings and the current dates, used as a
     * column template. With includeData the data is an empty array rather than null.
     */
    private static SdeMessage createEmptyMessage( boolean includeData ) {
        SdeMessage ret = new SdeMessage();

        ret.setId(Long.valueOf(-1L));
        ret.setInReplyToId(Long.valueOf(-1L));
        ret.setFolderId(Long.valueOf(-1L));
        ret.setDateCreated(new Date());
        ret.setSubject(" ");
        ret.setSenderId(" ");
        ret.setPriority(Integer.valueOf(-1));
        ret.setStatus(Integer.valueOf(-1));
        ret.setMessageType(Integer.valueOf(-1));
        ret.setRead(Boolean.FALSE);
        ret.setDateDeleted(new Date());

        if (includeData)
            ret.setBody(new byte[0]);

        return ret;
    }

    /**
     * Builds a query for the given document and, if it has one, for its linked document.
     */
    private static SdeDocument buildDocumentTree( SdeDocument pattern ) throws SdeException {
        SdeDocument dlroot = new SdeDocument();
        dlroot.setId(Long.valueOf(1L));

        SdeDocument query = new SdeDocument();
        query.setColumnTemplate(dlroot);
        query.setTableName("SdeDocument");

        SdeDocument docref = new SdeDocument();
        docref.setId(pattern.getId());
        docref.setColumnTemplate(dlroot);
        docref.setTableName("SdeDocument");

        SdeDocument idFilter = new SdeDocument();
        idFilter.setLinkId(pattern.getId());
        idFilter.setColumnTemplate(dlroot);
        idFilter.setTableName("SdeDocument");

        SdeDocument linkref = null;
        SdeDocument idLinkFilter = null;
        if (pattern.getLinkId() != null) {
            Long linkId = pattern.getLinkId();
            linkref = new SdeDocument();
            linkref.setId(linkId);
            linkref.setColumnTemplate(dlroot);
            linkref.setTableName("SdeDocument");

            idLinkFilter = new SdeDocument();
            idLinkFilter.setLinkId(linkId);
            idLinkFilter.setColumnTemplate(dlroot);
            idLinkFilter.setTableName("SdeDocument");
        }

        query.addSubQuery(docref);
        query.addSubQuery(idFilter);
        if (pattern.getLinkId() != null) {
            query.addSubQuery(linkref);
            query.addSubQuery(idLinkFilter);
        }

        return query;
    }

    
    /**
     * The document type only selects the word used in the error message. Every type other than 2,
     * 3 and 4 is called a file.
     */
    private final byte[] decryptData( byte[] enc, int docType ) throws PortalException {
        long t1 = System.currentTimeMillis();
        
        String objName;
        switch (docType) {
            case 2:  objName = "message";  break;
            case 3:  objName = "draft";    break;
            case 4:  objName = "note";     break;
            default: objName = "file";     break;
        }
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] ret;
        try {
            DecryptOutputStream dos = new DecryptOutputStream(bos, context, false, false);
            dos.write(enc);
            dos.close();
            ret = bos.toByteArray();
        } catch (Exception ex) {
            throw new PortalException("Could not decrypt the " + objName + ": " + ex.getMessage(),
                    9000001, ex);
        }

        long t2 = System.currentTimeMillis();
        Log.debug("Encrypted data (" + enc.length + " bytes) was decrypted to " + ret.length + " bytes. Decryption took " + (t2-t1) + " ms.");
        return ret;
    }

    private final byte[] encryptDraftText( byte[] plain ) throws PortalException {
        long t1 = System.currentTimeMillis();
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] ret;
        
        // A fresh random IV the size of the cipher block is drawn for each call, so the same text
        // encrypts differently every time.
        byte[] c2s_iv = new byte[context.getBlockSize()];
        RequestContext.secureRandom().nextBytes(c2s_iv);
        
        try {
            EncryptOutputStream eos = new EncryptOutputStream(bos, context, c2s_iv, true, false);
            eos.write(plain);
            eos.close();
            ret = bos.toByteArray();
        } catch (Exception ex) {
            throw new PortalException("Could not encrypt the draft text note",
                    2200001, ex);
        }

        long t2 = System.currentTimeMillis();
        Log.debug("Plain data (" + plain.length + " bytes) was encrypted to " + ret.length + " bytes. Encryption took " + (t2-t1) + " ms.");
        return ret;
    }

    /**
     * The returned stream decrypts lazily while the caller reads. Only building the stream can
     * raise the PortalException here.
     */
    private final InputStream createDecryptionStream( InputStream in ) throws PortalException {
        Log.debug("Creating a decryption stream for document download.");
        CipherParams key = getEncryptionKey();
        try {
            return new DecryptInputStream(in, key);
        } catch (Exception ex) {
            throw new PortalException("Could not create decryption input stream: " + ex.getMessage(),
                    9000001, ex);
        }
    }

    
    final CipherParams getEncryptionKey() {
        return context;
    }

    private final MessageReceiver[] getMessageReceivers( long messageID, Connection conn ) throws PortalException {
        MessageReceiverDao mrdao = new MessageReceiverDao(getRequestContext(), null);
        MessageReceiver filter = new MessageReceiver();
        filter.setMessageId(Long.valueOf(messageID));
        List<MessageReceiver> receiverList;
        try {
            receiverList = mrdao.find(filter, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the recipients of the message with ID " + messageID + " from the data base: " + ex.getMessage(), ex);
        }
        // Returns null instead of an empty array when the message has no receivers.
        return receiverList.isEmpty() ? null : receiverList.toArray(new MessageReceiver[0]);
    }

    /**
     * Sets or clears the deletion date of the given messages and records the change
     * in the history of the folders holding them.
     *
     * @param msgIds
     *        the identifiers of the messages to change.
     * @param isDeleted
     *        true to mark the messages as deleted, false to clear the deletion date.
     */
    public void toggleMessagesDeleted( long[] msgIds, boolean isDeleted, String accountId, String secret, String userAuth, InetAddress userIp, Connection conn ) throws ConfigException, PortalException {
    	boolean doubleSignSupported = false;
    	boolean beaconSupported = false;
    	boolean oauthAuthToken = false;
    	boolean allowWriteAccess = true;
        Date dateOfUpdate = new Date();
        HashMap<Long, Long> set = new HashMap<>();
        
    	// Access is checked message by message just before each update. A failure part way through
    	// leaves the earlier messages already changed.
    	for (long msgId : msgIds) {
    		checkMessageAccess(msgId, accountId, secret, userAuth, beaconSupported, oauthAuthToken, doubleSignSupported, allowWriteAccess, userIp, conn);

    		SdeMessageDao smdao = new SdeMessageDao(getRequestContext(), null);
            SdeMessage smpat = new SdeMessage();
            smpat.setId(Long.valueOf(msgId));
            SdeMessage smval = new SdeMessage();
            if (isDeleted) {
                smval.setDateDeleted(dateOfUpdate);
            } else {
                smval.setNullFields(new String[]{"dateDeleted"});
            }
            long rows;
            try {
                rows = smdao.update(smval, smpat, conn);
            } catch (Exception ex) {
                throw new ConfigException( "Could not toggle the isDeleted flag of the message with ID " + msgId + ": " + ex.getMessage(), ex );
            }
            if (1 != rows)
                throw new ConfigException( "The database updated the isDeleted flag of " + rows + " messages although there should be exactly one with ID " + msgId + "." );

            // The shared access links are removed both when the deletion date is set and when it
            // is cleared.
            deleteMessageSharedAccessLinks(msgId, conn);
            // The message is reloaded after the update to learn which folder holds it for the
            // history count.
            SdeMessage srcMessage = loadMessage(msgId, false, false, conn);
            Long entry = srcMessage.getFolderId();
            Long sum = 1L;
            
            // Counts messages per folder. The first message of a folder counts as 1, and each
            // later one adds rows, which the check above holds at exactly 1. Three messages in
            // folder 7 give the entry 7 -> 3.
            if (set.containsKey(entry)) {
            	sum = set.get(entry) + rows;
            }
            set.put(entry, sum);
    	}
    	
    	// The history is written once per folder, after all messages have been changed, with the
    	// number of messages changed in that folder. If any message fails access or its update, no
    	// history entry is written at all.
    	for (Map.Entry<Long, Long> entry : set.entrySet()) {
        	Long row = entry.getValue();
        	int update = row.intValue();
        	updateFolderHistory(entry.getKey(), dateOfUpdate, accountId, 21, null, update, true, false, null, null, conn);
    	}
    }

    
    /**
     * Deletes a message with its receivers, flags and shared access links.
     *
     * @param maxMsgId
     *        the identifier of the message to delete.
     * @param withDocs
     *        true to delete the attached documents, false to detach them from the message.
     * @param accountId
     *        is the account ID of the client in the data base or null if the secret is not.
     * @param secret
     *        is the secret of the client at the portal.
     * @param conn
     *        is the data base connection.
     */
    public void deleteMessage( long maxMsgId, boolean withDocs, String accountId, String secret, String userAuth, InetAddress userIp, Connection conn ) 
    		throws PortalException {
        // The account ID is lower-cased before any lookup or access check, so comparisons do not
        // depend on case.
        if (accountId != null)
            accountId = accountId.toLowerCase();

        // At least one of the account ID and the shared access secret must identify the requester.
        if ((null == accountId) && (null == secret))
            throw new NullPointerException("Missing the requester's Kestrel ID or the shared access secret in get-document-request.");

        SdeMessageDao smdao = new SdeMessageDao(getRequestContext(), null);
        MessageReceiverDao mrdao = new MessageReceiverDao(getRequestContext(), null);

        // Get the folder ID of the message
        SdeMessage smpat = new SdeMessage();
        smpat.setId(Long.valueOf(maxMsgId));
        // The empty message serves as a column template, and its data is left out so that no
        // content is loaded only to read the folder ID.
        smpat.setColumnTemplate(createEmptyMessage(false));
        List<SdeMessage> msgList;
        try {
            msgList = smdao.find(smpat, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the message with ID " + maxMsgId + " to delete.", ex);
        }
        if (msgList.isEmpty())
            throw new PortalException("No message with ID " + maxMsgId + " to delete could be found.");
        // The ID must match exactly one message. None and several are reported as separate errors.
        if (msgList.size() != 1)
            throw new PortalException("The message with ID " + maxMsgId + " to delete was found " + msgList.size() + " times in the data base.");
        Long oldFolderId = msgList.get(0).getFolderId();
        if (oldFolderId == null)
            throw new NullPointerException("The message lacks a folderId in the delete-message-request.");

        // Check the delete access to the message's folder
        requireDeleteAccess(oldFolderId.intValue(), accountId, secret, userAuth, userIp, conn);

        MessageReceiver filter = new MessageReceiver();
        filter.setMessageId(Long.valueOf(maxMsgId));
        long rows;
        try {
            rows = mrdao.delete(filter, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not delete the list of receivers of the message with ID " + maxMsgId + " from the data base", ex);
        }
        Log.debug("Removed " + rows + " receivers of the message with ID " + maxMsgId + " from the data base.");

        // Fetch the documents attached to the message
        SdeDocumentDao sedoda = new SdeDocumentDao(getRequestContext(), null);

        SdeDocument filterDoc = new SdeDocument();
        filterDoc.setMessageId(Long.valueOf(maxMsgId));
        List<SdeDocument> sedoList;
        try {
            sedoList = sedoda.find(filterDoc, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the attached documents of the message with ID " + maxMsgId + " to delete.", ex);
        }

        // Delete the attached documents
        if (withDocs) {
            for (SdeDocument sd : sedoList)
                deleteDocument(sd.getId().intValue(), true, accountId, secret, userAuth, userIp, conn);
        } else {  // Detach the documents to keep them in the folder
            for (SdeDocument sd : sedoList)
                detachDocumentFromMessage(sd.getId().intValue(), maxMsgId, accountId, secret, userAuth, false, userIp, conn);
        }

        // Delete the message flags
        MessageFlagsFactory mffac = new MessageFlagsFactory(getRequestContext(), null);
        MessageFlags mfPat = new MessageFlags();
        mfPat.setMessageId(Long.valueOf(maxMsgId));
        try {
            mffac.delete(mfPat, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not delete the message flags of the message with ID " + maxMsgId + " from the data base.", ex);
        }

        // Delete the shared access links, clear the reply references and delete the message itself
        deleteMessageSharedAccessLinks(maxMsgId, conn);
        
        // Replies that point at this message keep existing, and their reference is set to null
        // before the message row is removed.
        smpat = new SdeMessage();
        smpat.setInReplyToId(Long.valueOf(maxMsgId));
        SdeMessage smval = new SdeMessage();
        smval.setNullFields(new String[]{"inReplyToId"});
        try {
            smdao.update(smval, smpat, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not clear the references from reply messages to the message with ID " + maxMsgId, ex);
        }

        smpat = new SdeMessage();
        smpat.setId(Long.valueOf(maxMsgId));
        try {
            rows = smdao.delete(smpat, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not delete the message with ID " + maxMsgId + " from the data base", ex);
        }
        // Exactly one message row must be deleted. Any other count is an error after the dependent
        // rows are already gone.
        if (1 != rows)
            throw new PortalException("The message with ID " + maxMsgId + " was deleted " + rows + " times from the data base.");
    }

    
    private final void deleteMessagesInFolder( long maxFolderId, String accountId, String secret, String userAuth, InetAddress userIp, Connection conn ) 
    		throws PortalException {
        Log.detail("Removing all messages from the folder with ID " + maxFolderId + ".");
        SdeMessageDao sedoda = new SdeMessageDao(getRequestContext(), null);

        SdeMessage filter = new SdeMessage();
        filter.setFolderId(Long.valueOf(maxFolderId));
        List<SdeMessage> msgList;
        try {
            msgList = sedoda.find(filter, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the messages in the folder with ID " + maxFolderId + " to delete: " + ex.getMessage(), ex);
        }

        int ret = 0;
        // Messages in a folder are always deleted together with their attached documents.
        boolean withDocs = true;
        for (SdeMessage ms : msgList) {
            // Each deletion checks delete access on the message's folder again.
            deleteMessage(ms.getId().intValue(), withDocs, accountId, secret, userAuth, userIp, conn);
            ret++;
        }

        Log.info("Deleted " + ret + " messages from folder with ID " + maxFolderId + ".");
    }

    /**
     * Removes the links by message ID and drops the message from the folder cache when a cache is
     * set.
     */
    private final void deleteMessageSharedAccessLinks( long documentID, Connection conn ) throws PortalException {
        Log.detail("Deleting the shared access links to the message with ID " + documentID);
        SharedAccessDao siadao = new SharedAccessDao(getRequestContext(), null);
        SharedAccess filter = new SharedAccess();
        filter.setMessageId(Long.valueOf(documentID));
        try {
            siadao.delete(filter, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not delete the shared access links of the document with ID " + documentID + " from the data base: " + ex.getMessage(), ex);
        }
        if (folderCache != null)
            folderCache.removeMessage(documentID);
    }

    /**
     * @param docID
     *        is the global ID of document to delete.
     * @param doCheckAccess
     *        should be true, normally, and false if the check has been done before.
     * @param accountId
     *        is the account ID of the client in the data base or null if the secret is not.
     * @param secret
     *        is the secret of the sender client at the portal or null if the account ID is not.
     * @param conn
     *        is the data base connection to delete from.
     */
    public void deleteDocument( long docID, boolean doCheckAccess, String accountId, String secret, String userAuth, InetAddress userIp, Connection conn ) 
    		throws PortalException {
        if (doCheckAccess) {
            boolean doubleSignSupported = false;
            boolean beaconSupported = false;
            boolean oauthAuthToken = false;
            boolean allowWriteAccess = true;
        	checkDocumentAccess(docID, accountId, secret, userAuth, beaconSupported, oauthAuthToken, doubleSignSupported, allowWriteAccess, userIp, conn);
        }
        SdeDocument doc = null;
        RequestContext rctx = getRequestContext();
        // The document is loaded before any row is removed, because its message link and storage
        // type are needed later. If it is null, the detach step is skipped and the storage type
        // becomes -1, so no file or S3 object is removed.
        doc = findSingleDocument(null, docID, conn);
        
        if (doc != null) {
        	// Detaching from a message reuses doCheckAccess, so the message access is checked only
        	// when the document access was checked too.
        	if (doc.getMessageId() != null)
        		detachDocumentFromMessage(docID, doc.getMessageId().intValue(), accountId, secret, userAuth, doCheckAccess, userIp, conn);
        }

        // Notes and shared access links are removed before the flags, hashes, receivers, status
        // and draft rows. The document row itself goes last, once every row that refers to it by
        // document ID is gone.
        deleteNotesOfFolderOrDocument(accountId, (Long) null, Long.valueOf(docID), conn);
        deleteDocumentSharedAccessLinks(docID, conn);
        Log.info("Kestrel ID '" + accountId + "' deletes the stored document with ID '" + docID + "' from the trash.");

        // Delete the document flags
        DocumentFlagsDao dfdao = new DocumentFlagsDao(rctx, null);
        DocumentFlags srcDF = new DocumentFlags();
        srcDF.setDocumentId(Long.valueOf(docID));
        try {
            dfdao.delete(srcDF, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not delete the document flags of the document with ID " + docID + " from the data base: " + ex.getMessage(), ex);
        }

        // Clear the signature data of the document hashes
        DocHashSigDao dqdao = new DocHashSigDao(rctx, null);
        DocHashSig dqpat = new DocHashSig();
        dqpat.setSignedDocumentId(Long.valueOf(docID));
        long bCount =0l;
        try {
        	// get count of hashes for docId
			 bCount = dqdao.count(dqpat, conn);
			 if (bCount > 0) { // clear the signature fields
				 DocHashSig dhval = new DocHashSig();
				 dhval.setNullFields( "signedDocumentId", 
						 "verificationDate",
						 "serialNumber",
						 "subject",
						 "issuer",
						 "valid");
				 dqdao.update(dhval, dqpat, conn);
			 }
		} catch (Exception e) {
			Log.error(e, "Cannot get type of document whether it is a signature");
		}
        
        DocHashSig pat = new DocHashSig();
        pat.setDocumentId(Long.valueOf(docID));
        long rows = 0L;
        // Hash rows owned by this document are removed. A failure is only logged and rows stays 0.
        try {
        rows = dqdao.delete(pat, conn);
        } catch (Exception e) {
        	// just log and continue
        	Log.error(e, "Cannot delete document hash entry");
        }
        Log.debug("Deleted " + rows + " document hashes for document with ID '" + docID + "'.");

        EncrDocReceiver pattern = new EncrDocReceiver();
        pattern.setDocumentId(Long.valueOf(docID));
        EncrDocReceiverFactory dramfac = new EncrDocReceiverFactory(rctx, null);
        long rc = 0l;
        try {
        	rc = dramfac.delete(pattern, conn);
        } catch (Exception ex) {
        	Log.error("Cannot delete receiver of encrypted document");
        	throw new PortalException("Could not delete receiver of encrypted document with ID '" + docID + "' requested by Kestrel ID '" + accountId + "'", ex);
        }
        Log.debug("Deleted " + rc + " receiver of (possibly) encrypted document entries for document with ID '" + docID + "'.");
        
        // Delete the document status entries
        DocStatusDao dtdao = new DocStatusDao(rctx, null);
        DocStatus ds = new DocStatus();
        ds.setDocumentId(Long.valueOf(docID));
        try {
        	rc = dtdao.delete(ds, conn);
        } catch (Exception ex) {
        	Log.error("Cannot delete document status entry");
        	throw new PortalException("Could not delete the document status with ID '" + docID + "' requested by Kestrel ID '" + accountId + "'", ex);
        }
        Log.debug("Deleted " + rc + " document status entries for document with ID '" + docID + "'.");
        
        DraftDocumentDao dfdrao = new DraftDocumentDao(rctx, null);
        DraftDocument drDoc = new DraftDocument();
        drDoc.setSdeDocumentId(Long.valueOf(docID));
        try {
        	rc = dfdrao.delete(drDoc, conn);
        } catch (Exception ex) {
        	Log.error("Cannot delete draft document entry");
        	throw new PortalException("Could not delete the draft document ID '" + docID + "' requested by Kestrel ID '" + accountId + "'", ex);
        }
        Log.debug("Deleted " + rc + " documents from drafts for document with ID '" + docID + "'.");
        
        // Delete the document itself
    	SdeDocumentDao sedoda = new SdeDocumentDao(rctx, null);
        SdeDocument filter = new SdeDocument();
        filter.setId(Long.valueOf(docID));
        try {
            rows= sedoda.delete(filter, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not delete the document with ID " + docID + " from the data base: " + ex.getMessage(), ex);
        }
        // Exactly one document row must go. Any other count aborts before the stored content is
        // touched.
        if (1 != rows)
            throw new PortalException("The document with ID " + docID + " was deleted " + rows + " times from the data base.");

        // Storage type 2 keeps the encrypted content in a file and type 3 keeps it in S3 under
        // "SecSign-Port-Doc-" plus the ID. Any other type has nothing outside the database to
        // remove. The result of File.delete is not checked.
        long storageType = doc == null ? -1L : doc.getStorageType().longValue();
    	if (storageType == 2L) {
    		Log.debug("Deleting the encrypted document with ID " + docID + " in the file system." );
            File file = fileForDocument(docID);
            file.delete();
    	} else if (storageType == 3L) {
            AmazonS3 s3 = createS3Client(true);
    		String key = "SecSign-Port-Doc-" + docID;
    		Log.detail("Deleting the encrypted document in Amazon's S3 cload storage. Object name '" + key + "'.");
    		try {
    			s3.deleteObject(bucketName, key);
    		} catch (AmazonServiceException ase) {
    			String msg = "Could not delete the Amazon S3 object '" + key + "': " + ase.getMessage()
    					+ ", HTTP status code: " + ase.getStatusCode()
    					+ ", AWS error code " + ase.getErrorCode()
    					+ ", error type " + ase.getErrorType()
    					+ ", request ID " + ase.getRequestId();
    			throw new PortalException(msg, ase);
    		} catch (Exception ex) {
    			throw new PortalException("Could not delete the Amazon S3 object '" + key + "': " + ex.getMessage(), ex);
    		}
    	}
    }

    
    /**
     * @param maxFolderId
     *        identifies the folder to delete the documents from.
     */
    public void deleteDocumentsInFolder( long maxFolderId, String accountId, String secret, String userAuth, InetAddress userIp, Connection conn ) 
    			throws PortalException {
        Log.detail("Removing all documents from the folder with ID " + maxFolderId + ".");
        // Check the delete access to the folder
        requireDeleteAccess(maxFolderId, accountId, secret, userAuth, userIp, conn);

        SdeDocumentDao sedoda = new SdeDocumentDao(getRequestContext(), null);

        SdeDocument filter = new SdeDocument();
        filter.setFolderId(Long.valueOf(maxFolderId));
        List<SdeDocument> docList;
        try {
            // The found list is copied into an ArrayList so it can be sorted.
            docList = new ArrayList<SdeDocument>( sedoda.find(filter, conn) );
        } catch (Exception ex) {
            throw new PortalException("Could not retrieve the documents in the folder with ID " + maxFolderId + " to delete: " + ex.getMessage(), ex);
        }

        int ret = 0;
        if (!docList.isEmpty()) {
        	// Documents with a link come first, ordered by their link ID
        	Collections.sort(docList, (one, other) -> {
        		if (one.getLinkId() != null && other.getLinkId() != null)
        			return (int)(one.getLinkId().longValue() - other.getLinkId().longValue());
        		else if (one.getLinkId() != null)
        			return -1;
        		else if (other.getLinkId() != null)
        			return 1;
        		else
        			return 0;
        	});
        	boolean doCheckAccess = true;
        	
        	// Each deletion repeats the access check on the document itself. The first failure
        	// stops the loop and wraps the cause, so documents deleted before it stay deleted
        	// unless the caller rolls the connection back.
        	for (SdeDocument doc : docList)
            	try {
                	deleteDocument(doc.getId().intValue(), doCheckAccess, accountId, secret, userAuth, userIp, conn);
                    ret++;
                } catch (Exception ex) {
                    throw new PortalException("Could not delete all the document with ID " + doc.getId() + " from the data base: " + ex.getMessage(), ex);
                }
        }

        Log.info("Deleted " + ret + " documents from folder with ID " + maxFolderId + ".");
    }

    /**
     * Removes the links by document ID and drops the document from the folder cache when a cache
     * is set.
     */
    private final void deleteDocumentSharedAccessLinks( long documentId, Connection conn ) throws PortalException {
        Log.detail("Deleting the shared access links to the document with ID " + documentId);
        SharedAccessDao siadao = new SharedAccessDao(getRequestContext(), null);
        SharedAccess filter = new SharedAccess();
        filter.setDocumentId(Long.valueOf(documentId));
        try {
            siadao.delete(filter, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not delete the shared access links of the document with ID " + documentId + " from the data base", ex);
        }
        if (folderCache != null)
            folderCache.removeDocument(documentId);
    }

    public void detachDocumentFromMessage( long docId, long msgId, String accountId, String secret, String userAuth, boolean doCheckAccess, InetAddress userIp, Connection conn )
                                                                                                                                                            throws PortalException {
    	// The message access is checked with the secret and user authentication, while the
    	// document access is checked with the account ID only.
    	if (doCheckAccess) {
    		boolean doubleSignSupported = false;
        	boolean beaconSupported = false;
        	boolean oauthAuthToken = false;
        	boolean allowWriteAccess = true;
        	
            checkMessageAccess(msgId, accountId, secret, userAuth, beaconSupported, oauthAuthToken, doubleSignSupported, allowWriteAccess, userIp, conn);
            checkDocumentAccess(docId, accountId, null, null, beaconSupported, oauthAuthToken, doubleSignSupported, allowWriteAccess, userIp, conn);
        }

        SdeDocumentDao sedoda = new SdeDocumentDao( getRequestContext(), null);
        SdeDocument sdval = new SdeDocument();
        // Only the message reference is cleared. The document stays in its folder.
        sdval.setNullFields(new String[]{"messageId"});
        SdeDocument sdpat = new SdeDocument();
        sdpat.setId(Long.valueOf(docId));
        long rows;
        try {
            rows = sedoda.update(sdval, sdpat, conn);
        } catch (Exception ex) {
            throw new PortalException("Could not detach the document with ID " + docId + " from message with ID " + msgId, ex);
        }
        // Exactly one document row must change. Zero means no document has this ID.
        if (1 != rows)
            throw new PortalException("The document with ID " + docId + " was updated " + rows + " times from the data base.");
    }

	/**
	 * Removes all messages and documents from the DB since their decryption key has been lost.
	 * @param con An open database connection.
	 * @throws ConfigException 
	 */
	private final void purgeMessagesAndDocuments(Connection con) throws ConfigException
	{
		Log.info("Removing all stored documents and messages from the data base since their decryption key has been lost.");
		SdeDocumentDao dao = new SdeDocumentDao(getRequestContext(), null);
		DraftReceiverFactory dbr = new DraftReceiverFactory(getRequestContext(), null);
		MessageDraftFactory dbm = new MessageDraftFactory(getRequestContext(), null);
		MessageFlagsFactory dbf = new MessageFlagsFactory(getRequestContext(), null);
		MessageReceiverDao dbrec = new MessageReceiverDao(getRequestContext(), null);
		SdeMessageDao dbme = new SdeMessageDao(getRequestContext(), null);
		
		int remover = 0;
		SdeDocument doc = new SdeDocument();
		try
		{
			List<SdeDocument> docs = dao.select(doc, con);
			for (Iterator<SdeDocument> it = docs.iterator(); it.hasNext();)
			{
				SdeDocument document = it.next();
				// Each document is removed through deleteDocument with no caller, nonce or
				// signature and the shared connection, so the purge needs no access check. Any
				// single failure aborts the whole purge as a ConfigException.
				this.deleteDocument(document.getId().intValue(), false, null, null, null, null, con);
				remover++;
			}
		} catch (Exception e)
		{
			throw new ConfigException("Could not delete all the documents from the data base: " + e.getMessage(), e);
		}
		Log.info("Removed " + remover + " documents from the database.");
		// Draft receivers are cleared before the drafts they refer to, and flags and receivers
		// before the messages, so child rows are gone before their parents.
		DraftReceiver rec = new DraftReceiver();
		long removed;
		// An empty example object carries no condition, so this delete matches every draft
		// receiver row. The same pattern clears each of the following tables.
		try { removed = dbr.delete(rec, con); }
		catch(Exception e) { throw new ConfigException("Could not delete all message draft receiver from the data base: " + e.getMessage(), e); }
		Log.info("Removed " + removed + " message draft receiver from the database.");
		
		MessageDraft dra = new MessageDraft();
		try { removed = dbm.delete(dra, con); }
		catch(Exception e) { throw new ConfigException("Could not delete all message drafts from the data base: " + e.getMessage(), e); }
		Log.info("Removed " + removed + " message drafts from the database.");
		
		MessageFlags flg = new MessageFlags();
		try { removed = dbf.delete(flg, con); }
		catch(Exception e) { throw new ConfigException("Could not delete all message flags from the data base: " + e.getMessage(), e); }
		Log.info("Removed " + removed + " message flags from the database.");
		
		MessageReceiver mes = new MessageReceiver();
		try { removed = dbrec.delete(mes, con); }
		catch(Exception e) { throw new ConfigException("Could not delete all message receivers from the data base: " + e.getMessage(), e); }
		Log.info("Removed " + removed + " message receivers from the database.");
		
		SdeMessage sde = new SdeMessage();
		try { removed = dbme.delete(sde, con); }
		catch(Exception e) { throw new ConfigException("Could not delete all messages from the data base: " + e.getMessage(), e); }
		Log.info("Removed " + removed + " messages from the database.");
	}

	/**
	 * Removes all notes and note flags since their decryption key has been lost.
	 * @param con An open database connection.
	 * @throws ConfigException 
	 */
	private final void purgeNotes(Connection con) throws ConfigException
	{
		Log.info("Removing all stored notes from the data base since their decryption key has been lost.");
		NoteFlagsDao dao = new NoteFlagsDao(getRequestContext(), null);
		try
		{
			// Note flags are deleted before the notes themselves, which keeps the child rows from
			// outliving their parent notes.
			long no = dao.delete(new NoteFlags(), con);
			Log.info("Removed " + no + " notes from the database.");
		} catch (Exception e)
		{
			throw new ConfigException("Could not delete all notes from the data base: " + e.getMessage(), e);
		}
		NoteDao dao2 = new NoteDao(getRequestContext(), null);
		Note no = new Note();
		try
		{
			long l2 = dao2.delete(no, con);			
			Log.info("Removed " + l2 + " notes from the database.");
		} catch (Exception e)
		{
			throw new ConfigException("Could not delete all notes from the data base: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the documents with the given IDs and records this in the history of the documents and their folders.
	 * @param docIds The IDs of the documents.
	 * @param toggleDeleted If true, all documents of the document's tree get the deletion date; otherwise only the given document is updated.
	 * @param email The user's SecSign ID.
	 * @param nonce The request's nonce.
	 * @param signature The request's signature.
	 * @param deviceId The address of the requesting device.
	 * @param con A valid database connection.
	 * @throws PortalException
	 */
	public void deleteDocuments(long[] docIds, boolean toggleDeleted, String email, String nonce, String signature, InetAddress deviceId, Connection con) throws PortalException
	{
		boolean isLoggedIn = false;
		boolean checkCounters = false;
		boolean checkAccessRights = false;
		boolean requireAdminRights = true;
		Date datum = new Date();
		HashMap<Long, Long> foldersAndContents = new HashMap<Long, Long>();
	
		// Every document is checked, detached, updated and recorded in turn. An exception thrown
		// part way leaves the earlier documents already changed on this connection, so undoing
		// them depends on the caller's transaction.
		for (long docId : docIds)
		{
			// Access is checked with admin rights required and without login, counter or
			// access-right checks, before anything is read or changed.
			this.checkDocumentAccess(docId, email, nonce, signature, isLoggedIn, checkCounters, checkAccessRights, requireAdminRights, deviceId, con);
			SdeDocument doc = this.findSingleDocument(null, docId, con);
			if (doc.getMessageId() != null)
			{				
				// The document has been attached to a message.
				// Remove it from that message.
				this.detachDocumentFromMessage(docId, doc.getMessageId().longValue(), email, nonce, signature, true, deviceId, con);
			}
			// If the document is used in any message draft, delete it from there too.
			try
			{
				DraftDocumentDao draf = new DraftDocumentDao(getRequestContext(), null);
				DraftDocument drafdoc = new DraftDocument();
				drafdoc.setSdeDocumentId(docId);
				// Removes every draft attachment row that points to this document, whoever owns
				// the draft.
				long remo = draf.delete(drafdoc, con);
				Log.debug("Deleted " + remo + " attached documents from drafts for document with ID " + docId);
			} catch (Exception e)
			{
				throw new PortalException("Could not delete the document from message draft for SecSign ID " + email + ".", e);
			}
			// This is the number of rows the update below must touch. It stays 1 when a single
			// document is restored and becomes the size of the document tree when deletion is
			// toggled.
			long hasdels = 1l;	
			SdeDocumentDao dao = new SdeDocumentDao(getRequestContext(), null);
			SdeDocument doc2 = new SdeDocument();
			SdeDocument doc3 = new SdeDocument();
			if (toggleDeleted)
			{
				// Code that tags (sets the deleted flag for) the document(s).
				doc3.setDateDeleted(datum);
				// Along with the deletion date, the base document reference of the whole tree is
				// cleared to null.
				doc3.setNullFields(new String[] { "baseSdeDocumentId"});
				// Set the condition builder for doc2 so that all documents in the same tree are updated.
				try
				{
					// Selects every document ID in the tree built from this document. The count
					// taken here sets how many rows the update has to affect.
					doc2.addCondition("sdeDocumentId", BaseConfig.IN, buildDocumentTree(doc));
					SdeDocumentDao dau = new SdeDocumentDao(getRequestContext(), null);
					hasdels = dau.count(doc2, con);
				} catch (Exception ex)
				{
					throw new PortalException("Could not toggle the isDeleted flag of the document with ID " + docId, ex);
				}
			} else
			{
				doc2.setId(docId);
				// When toggleDeleted is false, only this one document's deletion date is set back
				// to null, which restores it.
				doc3.setNullFields(new String[] { "dateDeleted"});
			}
			// Remember the parent folder and the number of deleted documents in it.
			Long folderID = doc.getFolderId();
			// Each folder's count is accumulated across all given documents. For example, a first
			// document with a tree of 3 and a second with a tree of 2 in the same folder give 3 +
			// 2 = 5 when toggling. The very first entry for a folder is always stored as 1, not as
			// hasdels.
			Long datums = 1l;
			if (foldersAndContents.containsKey(folderID))
				datums = foldersAndContents.get(folderID) + hasdels;
			foldersAndContents.put(folderID, datums);
			
			// Now apply the update in the database.
			long affectedRows = 0l;
			try
			{
				affectedRows = dao.update(doc3, doc2, con);
			} catch (Exception e)
			{
				throw new PortalException("Could not toggle the isDeleted flag of the document with ID " + docId, e);
			}
			
			// A mismatch between the counted and the updated rows throws and aborts the request.
			// For example, 3 counted and 2 updated fails.
			if (hasdels != affectedRows)
				throw new PortalException("The database updated the isDeleted flag of " + affectedRows + " documents although there should be exactly one with ID " + docId + ".");
			
			deleteDocumentSharedAccessLinks(docId, con);
			
			// Store history of that document.
			this.updateDocumentHistory(docId, datum, email, 2, "deleted", false, con);
		
		}
		// Store history of the old parent folders.
		for (Map.Entry<Long, Long> entry : foldersAndContents.entrySet())
		{
			// The accumulated count is narrowed to int for the folder history entry.
			int addons = entry.getValue().intValue();
			this.updateFolderHistory(entry.getKey(), datum, email, 13, null, addons, true, false, null, null, con);
		}
	}

	/**
	 * Renames the document for document ID.
	 * @param docId The document ID to identify the document.
	 * @param email The user's SecSign ID.
	 * @param nonce The request's nonce.
	 * @param signature The request's signature.
	 * @param newName The new document name. Refused if that is {@code null} or empty.
	 * @param deviceId The address of the requesting device.
	 * @param con A valid database connection.
	 * @throws PortalException On error.
	 */
	public void renameDocument(long docId, String email, String nonce, String signature, String newName, InetAddress deviceId, Connection con) throws PortalException
	{
		// The new name is rejected before any access check or database access takes place.
		if (newName == null || newName.isEmpty())
			throw new PortalException("Cannot rename document to '" + newName + "' because it is null or empty.", 1050010);
		Log.notice("Renaming the document with ID " + docId + " requested by SecSign ID '" + email + "' to '" + newName + "'.");
		this.checkDocumentAccess(docId, email, nonce, signature, false, false, true, false, deviceId, con);

		// Load the document to be renamed.
		SdeDocument doc = this.findSingleDocument(null, docId, con);
		// Rename the document.
		String oldName = doc.getName();
		SdeDocumentDao dao = new SdeDocumentDao(getRequestContext(), null);
		SdeDocument doc2 = new SdeDocument();
		doc2.setId(docId);
		SdeDocument doc3 = new SdeDocument();
		doc3.setName(newName);
		long renamed;
		try
		{
			renamed = dao.update(doc3, doc2, con);
			// The in-memory document keeps the new name so that the history entries below can use
			// it. The old name is kept in oldName.
			doc.setName(newName); // Also change the object of the example document, as we may still need it for later (folder history, security history)
		} catch (Exception ex)
		{
			Log.errorWithException(ex, "Could not rename the document with ID " + docId + " owned by SecSign ID '" + email + "' to '" + newName + "'");
			int code = 1050001;
			// If the name was too long, then we can give back a more specific error code.
			if (ex instanceof SQLException)
			{
				SQLException ex2 = (SQLException)ex;
				// SQLState 72000 is mapped to a more specific error code, which is taken to mean
				// the name was too long. getSQLState may return null, and calling equals on it
				// then throws.
				if (ex2.getSQLState().equals("72000"))
					code = 1050005;
			}
			throw new PortalException("Cannot rename document ", code, ex);
		}
		// Anything other than exactly one updated row is treated as an error. The exception text
		// indicates the caller rolls back the transaction.
		if (renamed != 1l)
			throw new PortalException("The request to rename the document with ID " + docId + " owned by SecSign ID '" + email + "' to '" + newName + "' renamed " + renamed + " documents instead of 1. Rolling back the transaction.", 3000000);
		Date now = new Date();
		this.recordDocumentStatus(doc, now, email, 7, oldName, false, con);
		// Store history note in its folder.
		if (doc.getFolderId() != null)
		{
			Folder parentFolder = this.getFolderById(doc.getFolderId(), con);
			String note = "A document has been renamed,";
			String note2 = "The document '" + oldName + "' was renamed to '" + newName + "' in folder '" + parentFolder.getName() + "' by SecSign ID " + email + ".";
			this.updateFolderHistory(doc.getFolderId(), now, email, 14, oldName + "; " + newName, 1, true, false, note, note2, con);

		}

	}

	/**
	 * Gives back a collection of all existing version documents that originate from a base document.
	 * @param baseDocumentID	The document ID (same as base ID) of the parent document version.
	 * @param email The email address identifying the caller's SecSign ID.
	 * @param nonce The request's nonce.
	 * @param signature The request's signature.
	 * @param deviceId The address of the requesting device.
	 * @param con A valid database connection.
	 * @throws PortalException 
	 */
	public SdeDocument[] getDocumentVersions(long baseDocumentID, String email, String nonce, String signature, InetAddress deviceId, Connection con) throws PortalException
	{
		// check access rights for the base document.
		this.checkDocumentAccess(baseDocumentID, email, nonce, signature, false, true, false, false, deviceId, con);

		SdeDocumentDao dao = new SdeDocumentDao(getRequestContext(), null);
		SdeDocument doc = new SdeDocument();
		SdeDocument doc2 = new SdeDocument();
		doc2.setBaseSdeDocumentId(baseDocumentID);
		SdeDocument doc3 = new SdeDocument();
		doc3.setId(baseDocumentID);
		List<SdeDocument> result;
		try
		{
			// The two alternatives match the documents whose base ID equals the given ID as well
			// as the base document itself.
			doc.addAlternative(doc2);
			doc.addAlternative(doc3);
			result = dao.select(doc, con);
		} catch (Exception ex)
		{
			Log.error("Could not get the document versions belonging to document with ID " + baseDocumentID + " requested by SecSign ID '" + email + "'");
			throw new PortalException("Cannot get document versions", 1050009, ex);
		}
		this.attachDocumentHashes(email, result, null, con);
		this.attachNotes(email, result, null, false, con);
		this.attachSharedAccesses(email, result, null, con);
		// An empty result gives null, not an empty array, so callers must check for null.
		if (! result.isEmpty())
			return result.toArray(new SdeDocument[0]);
		// Return null instead of a zero length array.
		return null;
	}

	/**
	 * Stores a new message draft in the data base.
	 * @param sendingEmail The SecSign ID requesting this.
	 * @param creatorId The {@code ID} of the draft's creator.
	 * @param messageReceiverEmails The message draft's receivers.
	 * @param ccMessageReceiverEmails The message draft's CC receivers.
	 * @param bccMessageReceiverEmails The message draft's BCC receivers.
	 * @param documentIds All documents attached to the draft.
	 * @param title The draft's subject.
	 * @param body The draft's text.
	 * @param con A valid data base connection.
	 * @return The ID that identifies the newly created draft.
	 * @throws PortalException 
	 */
	private final long storeMessageDraft(@NotNull String sendingEmail, long creatorId, String[] messageReceiverEmails, String[] ccMessageReceiverEmails, String[] bccMessageReceiverEmails, long[] documentIds, String title, byte[] body, Connection con) throws PortalException
	{
		Objects.requireNonNull(sendingEmail, "Missing the sender's SecSign ID in store-message-draft-request.");
		// The SecSign ID is stored in lower case, which matches the lower-casing done in the
		// lookups of getMessageDraft and getMessageDrafts.
		String normalizedEmail = sendingEmail.toLowerCase();
		// We got a draft body. Encrypt it and store it.
		byte[] dabody;
		// The body is encrypted before it is stored. getMessageDraft decrypts it again with key
		// type 3.
		dabody = this.encryptDraftText(body);
		MessageDraftFactory dbm = new MessageDraftFactory(getRequestContext(), null);
		MessageDraft md = new MessageDraft();
		md.setSecSignId(normalizedEmail);
		md.setCreatorId(creatorId);
		md.setSubject(title);
		md.setBody(dabody);
		try { dbm.insert(md, con); }
		catch (Exception ex) { throw new PortalException("Could not store the message draft with subject '" + title + "' from SecSign ID '" + normalizedEmail + "' in the data base", 1030002, ex); }
		// The ID set on the draft by the insert is narrowed through intValue, so IDs above the int
		// range would wrap.
		long nedid = md.getId().intValue();
		// New draft created. Now store its receivers and documents in the data base.
		this.storeDraftRecipients(nedid, messageReceiverEmails, ccMessageReceiverEmails, bccMessageReceiverEmails, documentIds, con);
		return nedid;
	}

	/**
	 * Stores a new or an existing draft text in the data base.
	 * If the provided draft ID is greater than or equal to zero (and exists in the database), it will update an existing draft. Create a new one instead, if the provided draft ID does not identify one.
	 * @param sendingEmail The SecSign ID requesting this.
	 * @param messageDraftId The ID of the draft to update; a negative value stores a new draft.
	 * @param creatorId The {@code ID} of the draft's original creator.
	 * @param messageReceiverEmails The message draft's receivers.
	 * @param ccMessageReceiverEmails The message draft's CC receivers.
	 * @param bccMessageReceiverEmails The message draft's BCC receivers.
	 * @param documentIds All documents attached to the draft.
	 * @param title The draft's subject.
	 * @param body The draft's new or changed text.
	 * @param con A valid data base connection.
	 * @return The ID that identifies the newly created or updated draft.
	 * @throws PortalException 
	 */
	public long updateMessageDraft(@NotNull String sendingEmail, long messageDraftId, long creatorId, String[] messageReceiverEmails, String[] ccMessageReceiverEmails, String[] bccMessageReceiverEmails, long[] documentIds, String title, byte[] body, Connection con) throws PortalException
	{
		Objects.requireNonNull(sendingEmail, "Missing the sender's SecSign ID in store-message-draft-request.");
		// Any negative draft ID creates a new draft and returns its fresh ID instead of the ID
		// that was passed in.
		if (messageDraftId < 0)
			return this.storeMessageDraft(sendingEmail, creatorId, messageReceiverEmails, ccMessageReceiverEmails, bccMessageReceiverEmails, documentIds, title, body, con);
		String normalizedEmail = sendingEmail.toLowerCase();
		// We got a draft body. Encrypt it and store it.
		byte[] dabody;		
		dabody = this.encryptDraftText(body);
		MessageDraftFactory dbm = new MessageDraftFactory(getRequestContext(), null);
		MessageDraft md = new MessageDraft();
		// The update is restricted to both the draft ID and the lower-cased owner, so it never
		// touches another user's draft.
		md.setId(messageDraftId);
		md.setSecSignId(normalizedEmail);
		MessageDraft soo = new MessageDraft();
		soo.setCreatorId(creatorId);
		soo.setSubject(title);
		soo.setBody(dabody);				
		long nedid = -1l;
		try {
			nedid = dbm.update(soo, md, con);
		}
		catch(Exception ex) 
		{ 
			Log.logException(ex);
			if (ex instanceof SQLIntegrityConstraintViolationException)
			{
				SQLIntegrityConstraintViolationException sqle = (SQLIntegrityConstraintViolationException)ex;
				// SQLState 23503 is a foreign key violation, and in that case a new draft is
				// stored instead. A SQLState that is not numeric makes parseInt throw
				// NumberFormatException.
				if (Integer.parseInt(sqle.getSQLState()) == 23503)
					return this.storeMessageDraft(normalizedEmail, creatorId, messageReceiverEmails, ccMessageReceiverEmails, bccMessageReceiverEmails, documentIds, title, body, con);		
			}
			throw new PortalException("Could not update the message draft with ID " + messageDraftId + " and with subject '" + title + "' from SecSign ID '" + normalizedEmail + "' in the data base", 1030002, ex);
		}
		// When the update touches no rows, either because the ID is missing or because it belongs
		// to another owner, a new draft is stored and the new ID is returned.
		if (nedid == 0)
		{
			Log.notice("Could not updat message draft with  ID " + messageDraftId + " from SecSign ID '" + normalizedEmail + "' because it probably does not exist in dtabase any more. Store draft instead.");
			return this.storeMessageDraft(normalizedEmail, creatorId, messageReceiverEmails, ccMessageReceiverEmails, bccMessageReceiverEmails, documentIds, title, body, con);		
		}
		// The draft was updated. Now delete the old receivers and message documents and store the new.
		DraftDocumentDao dao = new DraftDocumentDao(getRequestContext(), null);
		DraftDocument doc = new DraftDocument();
		doc.setMessageDraftId(messageDraftId);
		// The old documents and receivers are deleted completely and then rewritten, so the lists
		// passed in replace the earlier ones instead of being merged with them.
		try { nedid = dao.delete(doc, con); }
		catch(Exception ex) { throw new PortalException("Could not delete the message draft for SecSign ID " + normalizedEmail, ex); }				
		Log.debug("Removed " + nedid + " message draft documents for draft '" + messageDraftId + "' of SecSign ID '" + normalizedEmail + "' to prepare update of draft.");
		DraftReceiverFactory dav = new DraftReceiverFactory(getRequestContext(), null);
		DraftReceiver rec = new DraftReceiver();
		rec.setMessageDraftId(messageDraftId);
		try { nedid = dav.delete(rec, con); }
		catch(Exception ex) { throw new PortalException("Could not delete the message draft for SecSign ID " + normalizedEmail, ex); }				
		Log.debug("Removed " + nedid + " message draft receiver for draft '" + messageDraftId + "' of SecSign ID '" + normalizedEmail + "' to prepare update of draft.");
		// Now store the (new) receivers and message draft documents in the data base.
		this.storeDraftRecipients(messageDraftId, messageReceiverEmails, ccMessageReceiverEmails, bccMessageReceiverEmails, documentIds, con);
		return messageDraftId;
	}

	/**
	 * Stores the recipient ({@code messageDraftReceiver}) and document ({@code draftDocument}) list of the given message draft.
	 * @param messageDraftId An existing message draft ID.
	 * @param messageReceiverEmails The message draft's receivers.
	 * @param ccMessageReceiverEmails The message draft's CC receivers.
	 * @param bccMessageReceiverEmails The message draft's BCC receivers.
	 * @param docIds All documents attached to the draft.
	 * @param con A valid data base connection.
	 * @throws PortalException
	 */
	private final void storeDraftRecipients(long messageDraftId, String[] messageReceiverEmails, String[] ccMessageReceiverEmails, String[] bccMessageReceiverEmails, long[] docIds, Connection con) throws PortalException
	{						
		Map<String, Integer> dacoll = new HashMap<>();
		// Arrays that are null are skipped. Each array's position selects the receiver type: 1 for
		// plain receivers, 2 for CC and 3 for BCC.
		String[][] emails = new String[][] { messageReceiverEmails, ccMessageReceiverEmails, bccMessageReceiverEmails };
		int[] typr = new int[] { 1, 2, 3 };
		for (int i = 0; i < emails.length; i++)
		{
			if (emails[i] != null)
				for (int j = 0, max = emails[i].length; j < max; j++)
				{
					String emailo = emails[i][j];
					// Only the first occurrence of an address is kept, so plain takes precedence
					// over CC and CC over BCC. The addresses are compared exactly as given and are
					// not lower-cased.
					if (dacoll.containsKey(emailo))
						Log.debug("Skipped duplicate message draft receiver '" + emailo + "'.");
					else
						dacoll.put(emailo, typr[i]);
				}
		}
		// No insert is issued when the receiver list is empty. The same holds for the documents
		// when docIds is null or empty.
		if (! dacoll.isEmpty())
		{
			DraftReceiverFactory dbr = new DraftReceiverFactory(getRequestContext(), null);
			List<DraftReceiver> reclist = new ArrayList<>(dacoll.size());
			for (Map.Entry<String, Integer> rsrl : dacoll.entrySet())
			{
				DraftReceiver draf = new DraftReceiver();
				draf.setMessageDraftId(messageDraftId);
				draf.setSecSignId(rsrl.getKey());
				draf.setType(rsrl.getValue());
				reclist.add(draf);
			}
			try { dbr.insertAll(reclist, con); }
			catch(Exception e) { throw new PortalException("Could not store the message draft receivers in the data base", 1030002, e); }
		}
		if (docIds != null && docIds.length > 0)
		{
			DraftDocumentDao dbd = new DraftDocumentDao(getRequestContext(), null);
			List<DraftDocument> draflist = new ArrayList<>(docIds.length);
			for (long dasoid : docIds)
			{
				DraftDocument docsoo = new DraftDocument();
				docsoo.setMessageDraftId(messageDraftId);
				docsoo.setSdeDocumentId(dasoid);
				draflist.add(docsoo);
			}
			try { dbd.insertAll(draflist, con); }
			catch(Exception e) { throw new PortalException("Could not store the message draft documents in the data base", 1030002, e); }
		}				
	}	

	
	/**
	 * Gives back the message draft.
	 * @param sendingEmail The SecSign ID requesting this.
	 * @param messageDraftId The ID of the requested draft.
	 * @param con A valid data base connection.
	 * @return The requested draft, or {@code null} if none was found.
	 * @throws PortalException
	 */
	public MessageDraft getMessageDraft(String sendingEmail, long messageDraftId, Connection con) throws PortalException
	{					
		// A null sendingEmail throws a NullPointerException here.
		String normalizedEmail = sendingEmail.toLowerCase();
		MessageDraftFactory dbm = new MessageDraftFactory(getRequestContext(), null);
		MessageDraft md = new MessageDraft();
		md.setId(messageDraftId);
		// The lookup matches both the ID and the owner, so another user's draft ID gives back
		// null.
		md.setSecSignId(normalizedEmail);
		List<MessageDraft> drafts;
		try { drafts = dbm.select(md, con); }
		catch(Exception ex) { throw new PortalException("Could not retrieve the message draft for SecSign ID '" + normalizedEmail, ex); }
		MessageDraft draft;
		if (drafts.isEmpty())
		{
			Log.debug("No message draft found for SecSign ID '" + normalizedEmail + "'.");
			return null;
		}
		else if (drafts.size() != 1)
			throw new PortalException("Found " + drafts.size() + " message drafts for SecSign ID '" + normalizedEmail + "' in the data base.");
		else				
			draft = drafts.get(0);
		// A missing subject is returned as an empty string.
		if (draft.getSubject() == null)
			draft.setSubject("");
		byte[] abaa = draft.getBody();
		if (null != abaa)
		{
			byte[] dadr;
			try {
				dadr = this.decryptData(abaa, 3);
			} catch (PortalException e) {
				Log.error("Could no decrypt message drafts text note for SecSign ID '" + normalizedEmail + "'");
				throw new PortalException("Could not decrypt message draft for SecSign ID '" + normalizedEmail + "'", e);
			}
			draft.setBody(dadr);
		}
		// Now retrieve its documents and receivers.
		SdeDocumentDao dao = new SdeDocumentDao(getRequestContext(), null);
		SdeDocument doc = new SdeDocument();
		DraftDocument dradoc = new DraftDocument();
		// This marks sdeDocumentId as the column selected from DraftDocument, which makes it a
		// subquery for the condition below.
		dradoc.setSdeDocumentId(1l);
		DraftDocument truc = new DraftDocument();
		truc.setMessageDraftId(messageDraftId);
		truc.setSelection(dradoc);
		truc.setTableName("DraftDocument");
		List<SdeDocument> dalla;
		try { doc.addCondition("sdeDocumentId", BaseConfig.IN, truc); 
			dalla = dao.select(doc, con);
		}
		catch(Exception e) { throw new PortalException("Could not retrieve the documents for drafts requested by SecSign ID '" + normalizedEmail + "': " + e.getMessage(), e); }
		// Documents and receivers are only set when some exist, so either may remain unset.
		if (! dalla.isEmpty())
			draft.setDocuments(dalla.toArray(new SdeDocument[0]));
		DraftReceiverFactory dao2 = new DraftReceiverFactory(getRequestContext(), null);
		DraftReceiver doc2 = new DraftReceiver();
		doc2.setMessageDraftId(messageDraftId);
		List<DraftReceiver> dallo;
		try { dallo = dao2.select(doc2, con); }
		catch(Exception e) { throw new PortalException("Could not retrieve the documents for drafts requested by SecSign ID '" + normalizedEmail + "': " + e.getMessage(), e); }
		if (! dallo.isEmpty())
			draft.setReceivers(dallo.toArray(new DraftReceiver[0]));
		return draft;
	}

	
	/**
	 * Retrieves all existing message drafts that belong to the SecSign ID requesting this.
	 * @param sendingEmail The SecSign ID requesting this.
	 * @param con A valid data base connection.
	 * @return All drafts belonging to the given user.
	 * @throws PortalException
	 */
	public MessageDraft[] getMessageDrafts(String sendingEmail, Connection con) throws PortalException
	{						
		String normalizedEmail = sendingEmail.toLowerCase();
		MessageDraftFactory dbm = new MessageDraftFactory(getRequestContext(), null);
		MessageDraft md = new MessageDraft();
		md.setSecSignId(normalizedEmail);
		List<MessageDraft> drafts;
		try { drafts = dbm.select(md, con); }
		catch(Exception ex) { throw new PortalException("Could not retrieve the message draft for SecSign ID '" + normalizedEmail, ex); }
		// Returns null instead of an empty array when the user has no drafts.
		if (drafts.isEmpty())
		{
			Log.debug("No message draft found for SecSign ID '" + normalizedEmail + "'.");
			return null;
		}
		// Now retrieve the draft documents and receivers.
		List<Long> ids = new ArrayList<>();
		HashMap<Long, MessageDraft> hashDrafts = new HashMap<>();

		for (MessageDraft messageDraft : drafts)
		{
			hashDrafts.put(messageDraft.getId(), messageDraft);
			ids.add(messageDraft.getId());
		}

		DraftDocumentDao dbDraftDoc = new DraftDocumentDao(this.getRequestContext(), null);
		DraftDocument draftDoc = new DraftDocument();
		List<DraftDocument> draftDocuments;
		try {
			draftDoc.addCondition("messageDraftId", BaseConfig.IN, ids);
			draftDocuments = dbDraftDoc.select(draftDoc, con);
		}
		catch(Exception e) { throw new PortalException("Could not retrieve the documents for drafts requested by SecSign ID '" + normalizedEmail + "': " + e.getMessage(), e); }
		if (! draftDocuments.isEmpty())
		{
			List<Long> draftFileIds = new ArrayList<>();
			for (DraftDocument draftDocument : draftDocuments)
			{
				draftFileIds.add(draftDocument.getSdeDocumentId());
			}

			SdeDocumentDao dbDocument = new SdeDocumentDao(this.getRequestContext(), null);
			SdeDocument document = new SdeDocument();
			List<SdeDocument> fileDocuments;
			try {
				document.addCondition("sdeDocumentId", BaseConfig.IN, draftFileIds);
				fileDocuments = dbDocument.select(document, con);
			} catch(Exception e) {
				throw new PortalException("Could not retrieve the documents for drafts requested by SecSign ID '" + normalizedEmail + "': " + e.getMessage(), e);
			}

			if (! fileDocuments.isEmpty())
			{
				HashMap<Long, SdeDocument> hashFileDocuments = new HashMap<>();
				for (SdeDocument fileDocument : fileDocuments)
				{
					hashFileDocuments.put(fileDocument.getId(), fileDocument);
				}

				HashMap<Long, ArrayList<SdeDocument>> documentsForDrafts = new HashMap<>();
				for (DraftDocument draftDocument : draftDocuments)
				{
					SdeDocument singleFileDocument = hashFileDocuments.get(draftDocument.getSdeDocumentId());
					// Draft entries whose document is no longer found are left out without notice.
					if (singleFileDocument != null)
					{
						ArrayList<SdeDocument> list = documentsForDrafts.get(draftDocument.getMessageDraftId());
						if (list == null)
						{
							list = new ArrayList<>();
							list.add(singleFileDocument);
							documentsForDrafts.put(draftDocument.getMessageDraftId(), list);
						}
						else
						{
							list.add(singleFileDocument);
						}
					}
				}

				for (MessageDraft messageDraft : drafts)
				{
					ArrayList<SdeDocument> list = documentsForDrafts.get(messageDraft.getId());
					if (list != null)
					{
						messageDraft.setDocuments(list.toArray(new SdeDocument[0]));
					}
				}
			}
		}

		DraftReceiverFactory dbDraftReceiver = new DraftReceiverFactory(this.getRequestContext(), null);
		DraftReceiver draftReceiver = new DraftReceiver();
		List<DraftReceiver> receivers;
		try {
			draftReceiver.addCondition("messageDraftId", BaseConfig.IN, ids);
			receivers = dbDraftReceiver.select(draftReceiver, con);
		}
		catch(Exception e) { throw new PortalException("Could not retrieve the documents for drafts requested by SecSign ID '" + normalizedEmail + "': " + e.getMessage(), e); }
		if (! receivers.isEmpty())
		{
			HashMap<Long, ArrayList<DraftReceiver>> receiversForDrafts = new HashMap<>();
			for (DraftReceiver receiver : receivers)
			{
				ArrayList<DraftReceiver> list = receiversForDrafts.get(receiver.getMessageDraftId());
				if (list == null)
				{
					list = new ArrayList<>();
					list.add(receiver);
					receiversForDrafts.put(receiver.getMessageDraftId(), list);
				}
				else
				{
					list.add(receiver);
				}
			}

			for (MessageDraft messageDraft : drafts)
			{
				ArrayList<DraftReceiver> list = receiversForDrafts.get(messageDraft.getId());
				if (list != null)
				{
					messageDraft.setReceivers(list.toArray(new DraftReceiver[0]));
				}
			}
		}
		// As in getMessageDraft, the bodies are decrypted; the subjects are not replaced
		// by an empty string.
		for (MessageDraft messageDraft : drafts)
		{
			if (messageDraft.getBody() != null)
				messageDraft.setBody(this.decryptData(messageDraft.getBody(), 3));
		}
		MessageDraft[] result = new MessageDraft[drafts.size()];
		drafts.toArray(result);
		return result;
	}

  private CipherParams cipherParams;

  private HashMap<String, SecSignUser> secSignUsers;

  /**
   * Deletes a message draft owned by the requester together with its documents and receivers. All
   * steps use the caller's connection, so atomicity depends on the caller's transaction.
   */
  public void deleteMessageDrafts(String requester, long draftId,
                                  Connection dbCon) throws PortalException {

    // SecSign IDs are compared in lower case throughout; the ownership lookup and the final delete
    // both use this lowercased value.
    requester = requester.toLowerCase();

    // Make sure the draft belongs to the requester.
    MessageDraftFactory draftsDbTable = new MessageDraftFactory(getRequestContext(),
            null);
    MessageDraft ownedDraft = new MessageDraft();
    ownedDraft.setId(Long.valueOf(draftId));
    ownedDraft.setSecSignId(requester);
    List<MessageDraft> ownedDrafts;
    try {
      ownedDrafts = draftsDbTable.select(ownedDraft, dbCon);
    }
    catch (Exception e) {
      throw new PortalException(
              "Could not retrieve the message draft for SecSign ID " +
                      requester,
              e);
    }
    // An ownership check runs before anything is deleted: if no draft with this ID belongs to the
    // requester, the method returns quietly, so documents and receivers of a draft owned by
    // someone else are never touched.
    if (ownedDrafts.isEmpty()) {
      Log.info("Found no message draft '" + draftId + "' of SecSign ID '" +
              requester + "'.");
      return;
    }

    // Delete all documents for this draft from the database.
    DraftDocumentDao draftDbTable =
            new DraftDocumentDao(getRequestContext(), null);
    DraftDocument toDelete = new DraftDocument();
    toDelete.setMessageDraftId(Long.valueOf(draftId));
    long count = 0;
    try {
      // Documents and receivers are removed before the draft row itself, so no document or
      // receiver row is left pointing at a draft that no longer exists if a later step fails.
      count = draftDbTable.delete(toDelete, dbCon);
    }
    catch (Exception e) {
      throw new PortalException(
              "Could not delete the message draft for SecSign ID " +
                      requester,
              e);
    }
    Log.info("Removed " + count + " message draft documents for draft '" +
            draftId + "' of SecSign ID '" + requester + "'.");

    // Delete all receivers for this draft from the database.
    DraftReceiverFactory receiverDbTable = new DraftReceiverFactory(getRequestContext(),
            null);
    DraftReceiver toDeleteReceiver = new DraftReceiver();
    toDeleteReceiver.setMessageDraftId(Long.valueOf(draftId));
    count = 0;
    try {
      count = receiverDbTable.delete(toDeleteReceiver, dbCon);
    }
    catch (Exception e) {
      throw new PortalException(
              "Could not delete the message draft for SecSign ID " +
                      requester,
              e);
    }
    Log.info("Removed " + count + " message draft receiver for draft '" +
            draftId + "' of SecSign ID '" + requester + "'.");

    // Delete the draft from the database.
    MessageDraft toDeleteDraft = new MessageDraft();
    toDeleteDraft.setId(Long.valueOf(draftId));
    toDeleteDraft.setSecSignId(requester);
    count = 0;
    try {
      count = draftsDbTable.delete(toDeleteDraft, dbCon);
    }
    catch (Exception e) {
      throw new PortalException(
              "Could not delete the message draft for SecSign ID " +
                      requester,
              e);
    }
    Log.info("Removed " + count + " message drafts of SecSign ID '" +
            requester + "'.");
    // Every delete of a draft is keyed on draft ID and the lowercased SecSign ID, so more than one
    // removed row means the key matched several drafts; throwing lets the caller roll back the
    // shared connection's transaction instead of committing the extra deletions.
    if (count > 1) {
      throw new PortalException("Removed " + count +
              " message drafts for SecSign ID '" + requester +
              "' from the data base.");
    }
  }

  /**
   * Allows another user to get read or write access to a folder created
   * by the requester.
   *
   */
  public void allowFolderAccess(long folderId, String theSecSignId,
                                Long theGroupId,
                                @NotNull String requester,
                                String applicationId,
                                boolean read, boolean write,
                                boolean canDelete, boolean canAdmin,
                                InetAddress remoteIP, Connection dbCon) throws PortalException {

    Log.info("SecSign ID '" + requester + "' allows access to the " +
            "folder with ID " + folderId +
            " to the SecSign ID '" + theSecSignId +
            "' or the group with ID " + theGroupId +
            ". Read=" + read + ", write=" + write + ", canDelete=" +
            canDelete);
    Objects.requireNonNull(requester, "Missing the requester's SecSign ID in allow-folder-access-request.");
    requester = requester.toLowerCase();

    if (theSecSignId != null) {
      theSecSignId = theSecSignId.toLowerCase();
    }

    // Check that the requester may grant access to this folder.
    try {
      // Invite rights are checked before anything is written; a failure is rethrown with the code
      // 5000002 so callers can tell a denied grant from a storage failure.
      requireInviteAccess(folderId, requester, null, null,
              remoteIP, dbCon);
    }
    catch (PortalException e) {
      throw new PortalException(e.getMessage(), 5000002, e);
    }
    // We will not allow to share a folder with the owner of the folder.
    if (isFolderOwner(folderId, theSecSignId, dbCon)) {
      Log.warn("Folder with ID " + folderId + " is owned by folder " +
              "access receiver '" + theSecSignId + "'. Will " +
              "not created or update folder access.");
      return;
    }

    boolean shouldNotify = false; // Set when a new access entry has been inserted
    FolderAccessFactory accessHandler = new FolderAccessFactory(getRequestContext(),
            null);
    FolderAccess accessInstance = new FolderAccess();
    accessInstance.setFolderId(Long.valueOf(folderId));
    // A group ID takes precedence over a SecSign ID; when neither is given the entry becomes
    // general access for the folder.
    if (theGroupId != null) {
      // Group access
      assertGroupMembership(theGroupId.intValue(), requester, dbCon);
      accessInstance.setSecSignIdGroupId(theGroupId);
      accessInstance.setGeneralAccess(Boolean.valueOf(false));
    }
    else if (theSecSignId != null) {
      // Access for a single SecSign ID
      accessInstance.setSecSignId(theSecSignId);
      accessInstance.setGeneralAccess(Boolean.valueOf(false));
    }
    else {
      accessInstance.setGeneralAccess(Boolean.valueOf(true));
    }
    accessInstance.setApplicationId(applicationId);
    // New grants start unaccepted; acceptSharedFolderInvitation sets the flag later.
    accessInstance.setAccepted(Boolean.valueOf(false)); // By default the access is not
    // accepted.
    accessInstance.setCanDelete(Boolean.valueOf(canDelete));
    accessInstance.setRead(Boolean.valueOf(read));
    accessInstance.setWrite(Boolean.valueOf(write));
    accessInstance.setCanAdmin(Boolean.valueOf(canAdmin));

    try {
      accessHandler.insert(accessInstance, dbCon);
      // Only a fresh insert triggers history, in-app messages and e-mails; updating an existing
      // grant sends nothing.
      shouldNotify = true; // Mark for notification if insertion succeeds
    }
    catch (Exception e) {
      // A duplicate key means an entry for this folder and grantee already exists; any other
      // insert failure is fatal.
      if (!accessHandler.isDuplicateKey(e)) {
        Log.error("Could not store the FolderAccess for the " +
                "folder with ID " + folderId + "' for " +
                "SecSign ID '" + theSecSignId + "' group ID=" +
                theGroupId + " in the data base");
        throw new PortalException("Could not store the folder" +
                " access" + " for SecSign ID " + theSecSignId,
                3000000, e);
      }
      // If we get here the entry already exists. Update the rights.
      LinkedList<String> keyList = new LinkedList<>();
      FolderAccess theKeys = new FolderAccess();
      theKeys.setFolderId(Long.valueOf(folderId));
      // Build the key of the existing entry.
      if (null != theSecSignId) {
        theKeys.setSecSignId(theSecSignId);
      }
      else {
        keyList.add("secSignId");
      }
      if (null != theGroupId) {
        theKeys.setSecSignIdGroupId(theGroupId);
      }
      else {
        keyList.add("secSignIdGroupId");
      }
      // With neither a SecSign ID nor a group, the existing entry is the general-access entry for
      // the folder.
      if ((null == theSecSignId) && (null == theGroupId)) {
        theKeys.setGeneralAccess(Boolean.valueOf(true));
      }
      theKeys.setNullFields(keyList.toArray(new String[0]));

      FolderAccess theValues = new FolderAccess();
      theValues.setCanDelete(Boolean.valueOf(canDelete));
      theValues.setRead(Boolean.valueOf(read));
      theValues.setWrite(Boolean.valueOf(write));
      theValues.setCanAdmin(Boolean.valueOf(canAdmin));
      long count = 0;
      try {
        count = accessHandler.update(theValues, theKeys, dbCon);
      }
      catch (Exception ex) {
        Log.error("Could not update the FolderAccess for the " +
                "folder with ID " + folderId + "' for " +
                "SecSign ID '" + theSecSignId + "' group ID=" +
                theGroupId + " in the data base");
        throw new PortalException("Could not update the folder" +
                " access" + " for SecSign ID " + theSecSignId,
                3000000, ex);
      }
      // The key is expected to identify exactly one existing row; any other count throws so the
      // caller's transaction can be rolled back.
      if (count != 1) {
        Log.error("The request to update the FolderAccess for " +
                "the folder with ID " + folderId + "' for " +
                "SecSign ID '" + theSecSignId + "' group ID=" +
                theGroupId + " in the data base should have " +
                "changed exactly one row in the database. " +
                "Actually it changed " + count + " rows. Will " +
                "rollback this transaction.");
        throw new PortalException("Could not update the folder" +
                " access" + " for SecSign ID " + theSecSignId,
                3000001, e);
      }
      // Remove folder from cache, as the database has changed.
      folderCache.invalidate(folderId);
    }

    // Notify the affected SecSign IDs about the new access.
    if (shouldNotify) {
      // Add a history entry, so that the folder partners can get a
      // note.
      updateFolderHistory(folderId, accessInstance.getDateCreated(), requester,
              9,
              theSecSignId, 1, true, false, null,
              null, dbCon);
      // Collect affected SecSign IDs.
      String[] theAffectedSecSignIds = null;
      if (null != theGroupId) {
        SecSnIdGroupMbr keySecSnIdGroupMbr = new SecSnIdGroupMbr();
        keySecSnIdGroupMbr.setGroupId(theGroupId);
        SecSnIdGroupMbrDao theGroupMembers =
                new SecSnIdGroupMbrDao(getRequestContext(), null);
        List<SecSnIdGroupMbr> affected = null;
        try {
          affected = theGroupMembers.select(keySecSnIdGroupMbr, dbCon);
        }
        catch (Exception e) {
          Log.error("Could not retrieve the members of SecSign " +
                  "ID group " + theGroupId + " to send them a " +
                  "sharing invitaion");
          throw new PortalException("Could not retrieve the " +
                  "members of SecSign ID group " + theGroupId,
                  3000000, e);
        }
        // Members are collected into a set, so a SecSign ID that appears twice in the group gets
        // only one invitation.
        if (!affected.isEmpty()) {
          HashSet<String> tmp = new HashSet<>();
          for (SecSnIdGroupMbr curr : affected) {
            tmp.add(curr.getSecSignId());
          }
          theAffectedSecSignIds = tmp.toArray(new String[0]);
        }
      }
      else if (null != theSecSignId) {
        theAffectedSecSignIds = new String[] {theSecSignId};
      }
      if ((theAffectedSecSignIds != null) && (theAffectedSecSignIds.length > 0)) {
        String requesterFinal = requester;
        String[] theAffectedSecSignIdsFinal = theAffectedSecSignIds;
        Long theMessage = null;
        boolean theSend = true;
        Long theReplyToPostId = null;
        Folder theFolder = loadFolder(folderId, null, null, null, false, false, false, dbCon);

        // After successfully granting access, send the access invitation as a
        // message.
        for (String receiverId : theAffectedSecSignIdsFinal) {
          String theSubject = "New collaboration invitation by " +
                  requester;
          String theBody = "You (" + receiverId +
                  ") received an invitation to share the folder '" + theFolder.getName() + "'.";
          Map receiverMap = new HashMap<>();
          receiverMap.put(receiverId, 1L);
          // A failed message to one receiver is logged and the loop moves on, so the other
          // receivers still get their invitations and the grant stays in place.
          try {
            storeMessageForSingleSecSignId(requesterFinal, receiverMap.entrySet(),
                    receiverId,
                    theSend, theReplyToPostId,
                    theSubject,
                    theBody.getBytes(StandardCharsets.UTF_8),
                    null, false, true,
                    false, 1,
                    theMessage, remoteIP, dbCon);
          }
          catch (Exception e) {
            Log.error(e, "Could not send an e-mail to the person " +
                    "that has been allowed access to a folder");
          }
        }

        // Notify the receivers by e-mail.
        try {
          SecSignUser[] receivers = getSecSignIdDetails(theAffectedSecSignIdsFinal, dbCon);
          if (receivers != null) {
            for (SecSignUser aReceiver : receivers) {
              String theBody = "You (" + aReceiver.getSecSignId() + ") received an invitation to share the folder '" + theFolder.getName() + "'.";
              try {
                String receiverMail = aReceiver.getEmail();
                // An e-mail is sent only when an address exists and notifications are explicitly
                // enabled; a null flag counts as disabled.
                if ((receiverMail != null) && (!receiverMail.isEmpty())
                        && Boolean.TRUE.equals(aReceiver.isMailEnabled())) {
                  String theSubject = "New collaboration invitation by " +
                          requesterFinal;
                  sendEmail(receiverMail, Boolean.TRUE.equals(aReceiver.getLocked()),
                          requesterFinal, theSubject, theBody);
                }
              }
              catch (Exception e) {
                Log.error(e, "Could not send an e-mail to the person " +
                        "that has been allowed access to a folder");
              }
            }
          }
        }
        catch (Exception e) {
          // An e-mail lookup failure is only logged, because the grant has already been stored.
          Log.error(e);
        }
      }
    }
  }

  /**
   * Returns an array of @see FolderAccess objects for the folders that a
   * user has access to, but which are not donated by him.
   *
   */
  public FolderAccess[] getSharedFolders(@NotNull String secSignId,
                                         String applicationId,
                                         boolean acceptedOnly,
                                         boolean onlyGeneral,
                                         Connection dbCon) throws PortalException {

    // Initialize the data base access.
    FolderFactory folderDb;
    FolderAccessFactory folderAccessDb;
    FolderStatusFactory folderStatusDb;
    List<FolderAccess> adam;
    List<FolderAccess> eve;
    List<Folder> folders;
    List<FolderStatus> folderStatus;

    Objects.requireNonNull(secSignId, "Missing the requester's SecSign ID in request to get shared folders.");
    folderDb = new FolderFactory(database, null);
    folderAccessDb = new FolderAccessFactory(database, null);
    folderStatusDb = new FolderStatusFactory(database, null);

    // Load the list of folder accesses with which a user has access to.
    Log.debug("Retrieving the shared folders accessible by SecSign ID '" +
            secSignId + "'.");
    FolderAccess dbObject = new FolderAccess();
    dbObject.setSecSignId(secSignId);
    if (applicationId == null) {
      dbObject.setNullFields(new String[] {"applicationId"});
    }
    else {
      dbObject.setApplicationId(applicationId);
    }
    if (acceptedOnly) {
      dbObject.setAccepted(Boolean.valueOf(true));
    }
    if (onlyGeneral) {
      dbObject.setRead(Boolean.valueOf(true));
    }
    try {
      adam = folderAccessDb.select(dbObject, dbCon);
    }
    catch (Exception e) {
      throw new PortalException("Could not retrieve the shared " +
              "folders accessible by SecSign ID '" + secSignId +
              "'", e);
    }

    // Load the list of folder accesses with which the user's group has
    // access to.
    FolderAccess groupObject = new FolderAccess();
    // Sub-select of the group IDs of the user's group memberships.
    SecSnIdGroupMbr groupFilter = new SecSnIdGroupMbr();
    groupFilter.setSecSignId(secSignId);
    SecSnIdGroupMbr activeFilter = new SecSnIdGroupMbr();
    // The -1 value marks groupId as the column that the sub-select returns; the sub-select yields
    // the IDs of the groups this SecSign ID belongs to.
    activeFilter.setGroupId(Long.valueOf(-1L));
    groupFilter.setSelectColumns(activeFilter);
    groupFilter.setTableName("SecSnIdGroupMbr");
    try {
      groupObject.addCondition("secSignIdGroupId",
              BaseConfig.IN, groupFilter);
      eve = folderAccessDb.select(groupObject, dbCon);
    }
    catch (Exception e) {
      throw new PortalException("Could not retrieve the shared " +
              "folders accessible by SecSign ID '" + secSignId +
              "' via group membership", e);
    }

    // "Join" the two lists.
    List<FolderAccess> accessList = new ArrayList<>(adam);
    accessList.addAll(eve);
    List<Long> folderIdList = null;
    HashMap<Long, FolderAccess> accessMap = null;
    folderIdList = new ArrayList<Long>(accessList.size());
    accessMap = new HashMap<>();
    for (FolderAccess access : accessList) {
      folderIdList.add(access.getFolderId());
      accessMap.put(access.getFolderId(), access);
    }

    // With this list of folders, find out the corresponding status and do a
    //  "join".
    Folder folderObject = new Folder();
    if (!folderIdList.isEmpty()) {
      try {
        folderObject.addCondition("folderId", BaseConfig.IN,
                folderIdList);
        folders = folderDb.select(folderObject, dbCon);
      }
      catch (Exception e) {
        throw new PortalException("Could not retrieve folders " +
                "with IDs " + folderIdList + " accessible by " +
                "SecSign ID '" + secSignId + "'",
                e);
      }
      // Every access entry must have its own folder row; because folders are deduplicated by ID,
      // two access entries for the same folder also make this check fail.
      if (folders.isEmpty() || (folders.size() != accessList.size())) {
        throw new PortalException("Found " + folders.size() +
                " folders for " + accessList.size() +
                " folder access objects accessible by SecSign ID '" +
                secSignId + "'.");
      }
      FolderStatus statusObj;
      FolderStatus statusKey = new FolderStatus();
      try {
        statusKey.addCondition("folderId", BaseConfig.IN,
                folderIdList);
        folderStatus =
                folderStatusDb.select(statusKey, dbCon);
      }
      catch (Exception e) {
        throw new PortalException("Could not retrieve folders " +
                "with IDs " + folderIdList + " accessible by " +
                "SecSign ID '" + secSignId + "'",
                e);
      }
      HashMap<Long, FolderStatus> statusMap = new HashMap<>();
      for (FolderStatus status : folderStatus) {
        statusMap.put(status.getFolderId(), status);
      }
      for (Folder currFolder : folders) {
        statusObj = statusMap.get(currFolder.getFolderId());
        currFolder.setStatus(statusObj);
        FolderAccess access = accessMap.get(currFolder.getFolderId());
        // The status may be null when a folder has no status row.
        access.setFolder(currFolder);
      }

      // Get the notes for this user.
      List<Note> notes;
      notes = queryNotes(secSignId, null, null, folderIdList, null, false,
              false, dbCon);
      // Add the notes to the entries in the folder access list.
      if (!notes.isEmpty()) {
        HashMap<Long, ArrayList<Note>> folder2notes = new HashMap<>();
        byte[] decrypted;
        for (Note note : notes) {
          // Content is set back unchanged when a cipher is present; no decryption happens here.
          if ((null != (decrypted = note.getContent())) &&
                  (context != null)) {
            note.setContent(decrypted);
          }
          ArrayList<Note> noteList = folder2notes.get(note.getFolderId());
          if (noteList == null) {
            ArrayList<Note> theList = new ArrayList<>();
            theList.add(note);
            folder2notes.put(note.getFolderId(), theList);
          }
          else {
            noteList.add(note);
          }
        }
        for (FolderAccess access : accessList) {
          Folder fldr = access.getFolder();
          ArrayList<Note> noteList = folder2notes.get(fldr.getFolderId());
          if (noteList != null) {
            fldr.setNotes(noteList.toArray(new Note[0]));
          }
        }
      }
    }

    return accessList.toArray(new FolderAccess[0]);
  }

  /**
   * Get an array of all folders for which the execturing user has sent invitations.
   *
   */
  private final FolderAccess[] getDonoredFolders(@NotNull String secSignId, String applicationId, Connection dbCon)
          throws PortalException {

    // Initialize the data base access.
    FolderFactory folderDb;
    FolderAccessFactory folderAccessDb;
    FolderStatusFactory folderStatusDb;
    List<FolderAccess> accessList;
    List<FolderStatus> statusList;
    List<Folder> folderList;

    Objects.requireNonNull(secSignId, "Missing the requester's SecSign ID in  in request to get donored folders.");
    folderDb = new FolderFactory(database, null);
    folderAccessDb = new FolderAccessFactory(database, null);
    folderStatusDb = new FolderStatusFactory(database, null);

    // Load the folder accesses for the folders owned by the requester.
    Log.debug("Retrieving the folders donored by SecSign ID '" + secSignId +
            "'.");
    FolderAccess ddFilter = new FolderAccess();
    if (applicationId == null) {
      ddFilter.setNullFields(new String[] {"applicationId"});
    }
    else {
      ddFilter.setApplicationId(applicationId);
    }
    // Sub-select of the IDs of the folders owned by the requester.
    Folder donoredFilter = new Folder();
    donoredFilter.setOwner(secSignId);
    Folder donoredActiveFilter = new Folder();
    // The -1 value marks folderId as the column that the sub-select returns: the IDs of the
    // folders owned by this SecSign ID.
    donoredActiveFilter.setFolderId(Long.valueOf(-1L));
    donoredFilter.setSelectColumns(donoredActiveFilter);
    donoredFilter.setTableName("Folder");
    // Load the list of folders with the given SecSign ID.
    try {
      ddFilter.addCondition("folderId", BaseConfig.IN, donoredFilter);
      accessList = folderAccessDb.select(ddFilter, dbCon);
    }
    catch (Exception e) {
      throw new PortalException("Could not retrieve the shared "
              + "folders donored by SecSign ID '" + secSignId + "'", e);
    }
    if (!accessList.isEmpty()) {

      // With this list of folders, find out the corresponding status and do a
      // "join".
      List<Long> folderIdList = new ArrayList<Long>(accessList.size());
      Folder flxFolder;
      FolderStatus flxFolderStatus;
      // Create a folder ID list.
      for (FolderAccess folderAccessObj : accessList) {
        folderIdList.add(folderAccessObj.getFolderId());
      }
      // Load folder IDs from the database.
      Folder keyFolder = new Folder();
      try {
        keyFolder.addCondition("folderId", BaseConfig.IN, folderIdList);
        folderList =
                folderDb.select(keyFolder, dbCon);
      }
      catch (Exception e) {
        throw new PortalException("Could not retrieve folders with IDs " +
                folderIdList + " donored by SecSign ID '" + secSignId + "'",
                e);
      }
      // There must be at least one folder in the list.
      if (folderList.isEmpty()) {
        Log.error("Found " + accessList.size() +
                " folder access objects in database but no corresponding folder objects.");
        return null; // NULL is returned when the list is empty.
      }
      // Create a folder map.
      HashMap<Long, Folder> folderMap = new HashMap<>();
      for (Folder currFolder : folderList) {
        folderMap.put(currFolder.getFolderId(), currFolder);
      }
      // Load statuses from the database for the list of folders.
      FolderStatus keyFolderStatus = new FolderStatus();
      try {
        keyFolderStatus.addCondition("folderId", BaseConfig.IN, folderIdList);
        statusList = folderStatusDb.select(keyFolderStatus, dbCon);
      }
      catch (Exception e) {
        throw new PortalException("Could not retrieve folders with IDs " +
                folderIdList + " donored by SecSign ID '" + secSignId + "'",
                e);
      }
      HashMap<Long, FolderStatus> statusMap = new HashMap<>();
      for (FolderStatus currFolderStatus : statusList) {
        statusMap.put(currFolderStatus.getFolderId(), currFolderStatus);
      }
      // "Join" the status for each folder and build the folder access
      // objects.
      for (FolderAccess ddObject : accessList) {
        flxFolder = folderMap.get(ddObject.getFolderId());
        flxFolderStatus = statusMap.get(ddObject.getFolderId());
        // This assumes every access entry's folder was loaded; a missing folder would fail here.
        flxFolder.setStatus(flxFolderStatus);
        // Add the folder to the folder access object.
        ddObject.setFolder(flxFolder);
      }

      // Get the notes for this user.
      List<Note> notes = queryNotes(secSignId, null, null, folderIdList, null,
              false, false, dbCon);
      // Add the notes to the entries in the folder access list.
      if (!notes.isEmpty()) {
        HashMap<Long, ArrayList<Note>> folder2notes = new HashMap<>();
        for (Note note : notes) {
          // Notes without a folder ID are skipped, since they cannot be attached to a folder.
          if (note.getFolderId() == null) {
            continue;
          }
          ArrayList<Note> theNotes =
                  folder2notes.get(note.getFolderId());
          if (theNotes == null) {
            ArrayList<Note> theList = new ArrayList<>();
            theList.add(note);
            folder2notes.put(note.getFolderId(), theList);
          }
          else {
            theNotes.add(note);
          }
        }
        for (FolderAccess access : accessList) {
          Folder fldr = access.getFolder();
          if (fldr == null) {
            continue;
          }
          ArrayList<Note> theNotes = folder2notes.get(fldr.getFolderId());
          if (theNotes != null) {
            fldr.setNotes(theNotes.toArray(new Note[0]));
          }
        }
      }
    }
    return accessList.isEmpty() ? null : accessList.toArray(new FolderAccess[0]);
  }

  /**
   * Retrieves all folders owned by this user and which have an access invitation.
   *
   */
  public Folder[] getFoldersWithAccess(String secSignId, String applicationId, Connection dbCon)
          throws PortalException {
    FolderAccess[] folderAccessList = getDonoredFolders(secSignId, applicationId, dbCon);
    if (folderAccessList == null) {
      return null;
    }
    HashMap<Long, ArrayList<FolderAccess>> accessMap = new HashMap<>();
    Map<Long, Folder> folderMap = new HashMap<>();
    for (FolderAccess folderAccess : folderAccessList) {
      Folder folder = folderAccess.getFolder();
      // Deleted folders are left out, and accesses are grouped per folder. For example, three
      // entries on folders 5, 5 and 7 give two folders, with two and one accesses.
      if ((folder != null) && (folder.getDateDeleted() == null)) {
        if (accessMap.containsKey(folder.getFolderId())) {
          accessMap.get(folder.getFolderId()).add(folderAccess);
        }
        else {
          ArrayList<FolderAccess> accesses = new ArrayList<>();
          accesses.add(folderAccess);
          accessMap.put(folder.getFolderId(), accesses);
        }
        folderMap.put(folder.getFolderId(), folder);
      }
    }
    Collection<Folder> folderObjects = folderMap.values();
    for (Folder folder : folderObjects) {
      ArrayList<FolderAccess> accesses = accessMap.get(folder.getFolderId());
      folder.setAccesses(accesses.toArray(new FolderAccess[0]));
    }
    return folderObjects.toArray(new Folder[0]);
  }

  /**
   * Marks a folder access invitation as accepted.
   *
   */
  public void acceptSharedFolderInvitation(@NotNull String secSignId, String applicationId, Long secSignIdGroupId,
          long folderId, Connection dbCon) throws PortalException {

    Objects.requireNonNull(secSignId, "Missing the requester's SecSign ID in accept-shared-folder-invitation-request.");
    Log.debug("Accepting the shared folder invitation for SecSign ID '" +
            secSignId + "' groupID " + secSignIdGroupId +
            " on the folder with ID " + folderId + ".");

    // Find a folder access entry for this folder ID and this
    // group ID or SecSign ID.
    FolderAccess query = new FolderAccess();
    query.setFolderId(Long.valueOf(folderId));
    query.setApplicationId(applicationId);
    if (null != secSignIdGroupId) {
      // A group invitation can only be accepted by a member of that group.
      assertGroupMembership(secSignIdGroupId.intValue(), secSignId, dbCon);
      query.setSecSignIdGroupId(secSignIdGroupId);
    }
    else {
      query.setSecSignId(secSignId);
    }
    FolderAccessFactory accessStore = new FolderAccessFactory(getRequestContext(),
            null);
    List<FolderAccess> theList = null;
    try {
      theList = accessStore.select(query, dbCon);
    }
    catch (Exception e) {
      throw new PortalException("Could not retrieve the shared " +
              "folders access invitation for SecSign ID '" +
              secSignId + "' groupID " + secSignIdGroupId +
              " on the folder with ID " + folderId + ": " +
              e.getMessage(), e);
    }
    int size = theList.size();
    // Exactly one matching entry is required; zero or several abort the acceptance.
    if (size != 1) {
      Log.error("Found " + size + " folder access permissions for " +
              "SecSign ID '" + secSignId + "' groupID " +
              secSignIdGroupId + " on the folder with ID " +
              folderId + ".");
      throw new PortalException("Could not get shared folder " +
              "invitation", 3000001);
    }
    FolderAccess theChoosenOne = theList.get(0);

    // Get the folder to add the history entry to it.
    FolderFactory folderDbTable =
            new FolderFactory(getRequestContext(), null);
    Folder theFolder = new Folder();
    theFolder.setFolderId(Long.valueOf(folderId));
    List<Folder> targetList;
    try {
      targetList = folderDbTable.select(theFolder, dbCon);
    }
    catch (Exception e) {
      throw new PortalException("Could not retrieve the shared " +
              "folder for SecSign ID '" + secSignId + "' groupID " +
              secSignIdGroupId + " on the folder with ID " + folderId + ": " +
              e.getMessage(), e);
    }
    if (targetList.size() != 1) {
      Log.error("Found " + targetList.size() + " folders for " +
              "SecSign ID '" + secSignId + "' groupID " +
              secSignIdGroupId + " on the folder with ID " +
              folderId + ".");
      throw new PortalException("Could not get shared folder " +
              "invitation", 3000001);
    }
    Folder folder = targetList.get(0);

    // If this is the general folder access or a group entry, create a new
    // entry for the specific access of the user. Otherwise, accept the
    // invitation.
    if (theChoosenOne.isGeneralAccess() ||
            (theChoosenOne.getSecSignIdGroupId() != null)) {
      Log.info("Creating a copy of the general FolderAccess for " +
              "the specific SecSign ID '" + secSignId + "'.");
      // Get the access rights from the general access entry.
      FolderAccess theNewEntry = new FolderAccess();
      theNewEntry.setFolderId(theChoosenOne.getFolderId());
      theNewEntry.setSecSignId(secSignId);
      theNewEntry.setGeneralAccess(Boolean.valueOf(false));
      theNewEntry.setRead(theChoosenOne.getRead());
      theNewEntry.setCanDelete(theChoosenOne.getCanDelete());
      theNewEntry.setWrite(theChoosenOne.getWrite());
      theNewEntry.setCanAdmin(theChoosenOne.getCanAdmin());
      theNewEntry.setAccepted(Boolean.valueOf(true));
      try {
        accessStore.insert(theNewEntry, dbCon);
      }
      catch (Exception e) {
        Log.error("Could not copy the shared folders " +
                        "access invitation to a " +
                        "group or the general public on the folder with ID " +
                        folderId + " for SecSign ID '" +
                        secSignId + "': " +
                        e.getMessage());
        throw new PortalException("Could not accept shared " +
                        "folder invitation to a group or the general public",
                3000000, e);
      }
    }
    else {
      // We have to change the entry's status to accepted.
      FolderAccess searchObj = new FolderAccess();
      // This branch is reached only for a personal entry, so secSignIdGroupId is null here and the
      // key falls back to the user's SecSign ID.
      if (null != secSignIdGroupId) {
        searchObj.setSecSignIdGroupId(secSignIdGroupId);
      }
      else {
        searchObj.setSecSignId(secSignId);
      }
      searchObj.setFolderId(Long.valueOf(folderId));
      FolderAccess changeObj = new FolderAccess();
      changeObj.setAccepted(Boolean.valueOf(true));
      long count = 0;
      try {
        count = accessStore.update(changeObj, searchObj, dbCon);
      }
      catch (Exception e) {
        Log.error("Could not set the accepted flag in the database " +
                "for the shared folders access invitation for SecSign ID '" +
                secSignId + "' on the folder with ID " + folderId);
        throw new PortalException("Could not accept shared folder " +
                        "invitation",
                3000000, e);
      }
      if (count != 1) {
        Log.error("The request to set the accepted flag in " +
                        "the database for the shared folders access " +
                        "invitation for SecSign ID '" + secSignId +
                        "' on the folder with ID " + folderId + " changed " +
                        count + " instead of 1.");
        throw new PortalException("Could not accept shared folder " +
                        "invitation",
                3000001);
      }
    }
    // Tell the folder owner that the invitation has been accepted.
    notifyInvitationResponse(secSignId, folder.getOwner(),
            folder.getName(), true,
            dbCon);
    updateFolderHistory(folder.getFolderId().intValue(), new Date(), secSignId,
            25, "accepted", 1, true,
            false, null, null, dbCon);
    // Remove folder from cache, as the database has changed.
    folderCache.invalidate(folderId);
  }

	/**
	 * Turns the folder's single general-public invitation into a personal access entry for
	 * secSignId. Permissions, options, access type and inviter are copied from the public entry,
	 * so the caller gets exactly what the public invitation offers. The owner is notified, and the
	 * folder's cache entry is dropped at the end.
	 */
	public void acceptPublicSharedFolderInvitation(@NotNull String secSignId, long folderId, boolean accepted,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the requester's SecSign ID in accept-public-shared-folder-invitation-request.");
		Log.info("Accepting the shared folder invitation to the general public for SecSign ID '" + secSignId
				+ "' on the folder with ID " + folderId + ".");
		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setFolderId(Long.valueOf(folderId));
		folderAccess.setGeneralAccess(Boolean.valueOf(true));
		FolderAccessFactory faFactory = new FolderAccessFactory(getRequestContext(), null);
		List<FolderAccess> list = null;
		try {
			list = faFactory.find(folderAccess, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not retrieve the shared folders access invitation to the general public requested by SecSign ID '"
							+ secSignId + "' on the folder with ID " + folderId
							+ ": " + e.getMessage(),
					3000002, e);
		}
		// Exactly one general-public entry must exist. Zero means there is no public invitation to
		// accept, and more than one leaves it unclear which permissions to copy. Both cases fail
		// with 3000001.
		if (list.size() != 1) {
			Log.error("Found " + list.size()
					+ " folder access permissions to the general public on the folder with ID "
					+ folderId + ".");
			throw new PortalException(
					"Could not get shared folder invitation to general public",
					3000001);

		}
		FolderAccess generalAccess = (FolderAccess) list.get(0);

		FolderFactory folderFac = new FolderFactory(getRequestContext(), null);
		Folder f = new Folder();
		f.setFolderId(Long.valueOf(folderId));
		List<Folder> fList = null;
		try {
			fList = folderFac.find(f, conn);
		} catch (Exception e) {
			throw new PortalException("Could not retrieve the shared folder for SecSign ID '"
					+ secSignId + "' on the folder with ID " + folderId + ": "
					+ e.getMessage(), e);
		}
		// The folder row is needed only for the owner and name used in the notification. It must
		// still resolve to exactly one row, or nothing is written.
		if (fList.size() != 1) {
			Log.error("Found " + fList.size() + " folders for SecSign ID '"
					+ secSignId + "' on the folder with ID " + folderId + ".");
			throw new PortalException("Could not get shared folder invitation",
					3000001);
		}
		Folder folder = (Folder) fList.get(0);
		Log.debug("Creating a copy of the general FolderAccess for the specific SecSign ID '"
				+ secSignId + "'.");
		// The personal entry has generalPublic set to false. That keeps it apart from the public
		// entry it was copied from, so later general-public lookups still find only one row.
		FolderAccess specificAccess = new FolderAccess();
		specificAccess.setFolderId(generalAccess.getFolderId());
		specificAccess.setSecSignId(secSignId);
		specificAccess.setGeneralAccess(Boolean.valueOf(false));
		specificAccess.setPermissions(generalAccess.getPermissions());
		specificAccess.setAccessOptions(generalAccess.getAccessOptions());
		specificAccess.setAccessType(generalAccess.getAccessType());
		specificAccess.setInviter(generalAccess.getInviter());
		specificAccess.setAccepted(Boolean.valueOf(accepted));
		try {
			faFactory.insert(specificAccess, conn);
		} catch (Exception ex) {
			if (faFactory.isDuplicateKey(ex)) {
				// The SecSign ID already has an access entry on this folder: update it instead
				FolderAccess where = new FolderAccess();
				where.setFolderId(generalAccess.getFolderId());
				where.setSecSignId(secSignId);
				// On the update path only permissions, access options and access type are
				// refreshed. The inviter and accepted flag of the existing entry are left as they
				// were.
				FolderAccess values = new FolderAccess();
				values.setPermissions(generalAccess.getPermissions());
				values.setAccessOptions(generalAccess.getAccessOptions());
				values.setAccessType(generalAccess.getAccessType());
				try {
					faFactory.update(values, where, conn);
				} catch (Exception exx) {
					Log.error("Could not update the FolderAccess for the folder with ID "+folderId+"' for SecSign ID '"
							+ secSignId
							+ "' group ID="+null+" in the data base");
					throw new PortalException(
							"Could not update the folder access for SecSign ID "
									+ secSignId,
							3000000, exx);
				}
			} else {
				throw new PortalException(
						"Could not accept shared folder invitation to the general public",
						3000000, ex);
			}
		}
		// The owner is notified before the cache is invalidated. If the notification throws, the
		// cache entry stays, and the database changes depend on the caller's transaction handling.
		notifyInvitationResponse(secSignId, folder.getOwner(),
				folder.getName(), true, conn);
		this.folderCache.invalidate(folderId);
	}

	/**
	 * Deletes one invitation on a folder. The invited user may reject their own invitation. Anyone
	 * else must pass checkFolderOwner for the folder first.
	 */
	public void rejectSharedFolderInvitation(@NotNull String requesterId,
			String invitedSecSignId, Long groupId,
			long folderId, Connection conn)
			throws PortalException {
		Objects.requireNonNull(requesterId,
				"Missing the requester's SecSign ID in delete-shared-folder-invitation-request.");
		Log.info("SecSign ID '" + requesterId
				+ "' requests to reject and delete the shared folder invitation for SecSign ID '"
				+ invitedSecSignId + "' groupID " + groupId + " on the folder with ID " + folderId + ".");
		// The comparison is case-sensitive. A requester whose ID differs from invitedSecSignId
		// only in case goes through the owner check.
		if (!requesterId.equals(invitedSecSignId)) {
		requireFolderOwner(folderId,
				requesterId, conn);
		}
		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setFolderId(Long.valueOf(folderId));
		// Select the invitation by SecSign ID, else by group, else the one to the general public
		if (null != invitedSecSignId) {
			folderAccess.setSecSignId(invitedSecSignId);
		} else if (null != groupId) {
			folderAccess.setSecSignIdGroupId(groupId);
		} else {
			folderAccess.setGeneralAccess(Boolean.TRUE);
		}
		FolderAccessFactory faFactory = new FolderAccessFactory(
				getRequestContext(), null);
		long numRows = 0;
		try {
			numRows = faFactory.delete(folderAccess, conn);
		} catch (Exception e) {
			Log.error("Could not delete the shared folders access invitation for SecSign ID '"+invitedSecSignId+"', groupID "+groupId+" on  on the folder with ID "+folderId+": " + e.getMessage());
			throw new PortalException(
					"Could not delete the shared folders access invitation for SecSign ID "
							+ invitedSecSignId
							+ "' groupID "
							+ groupId + ".",
					3000001,
					e);
		}
		// Exactly one row must be removed. Zero means no matching invitation existed, and more
		// means the filter was ambiguous. Either case throws so the caller can roll back.
		if (numRows != 1L) {
			Log.error("The request to delete the shared folders access invitation for SecSign ID '"
					+ requesterId
					+ "' on the folder with ID "
					+ folderId
					+ " changed "
					+ numRows
					+ " instead of " + 1 + ".");
			throw new PortalException(
					"Could not delete the shared folders access invitation for SecSign ID "
							+ requesterId,
					3000001);
		}

		// The folder is read after the delete. A missing folder therefore fails after the
		// invitation row is already gone in this transaction.
		FolderFactory folderFac = new FolderFactory(getRequestContext(), null);
		Folder f = new Folder();
		f.setFolderId(Long.valueOf(folderId));
		List<Folder> list = null;
		try {
			list = folderFac.find(f, conn);
		} catch (Exception e) {
			throw new PortalException("Could not retrieve the shared folder for SecSign ID '"
					+ requesterId + "' on the folder with ID " + folderId + ": "
					+ e.getMessage(), e);
		}
		if (list.size() != 1) {
			Log.error("Found " + list.size() + " folders for SecSign ID '"
					+ requesterId + "' on the folder with ID " + folderId + ".");
			throw new PortalException("Could not get shared folder invitation",
					3000001);
		}
		Folder folder = (Folder) list.get(0);

		notifyInvitationResponse(requesterId, folder.getOwner(),
				folder.getName(), false, conn);

		String name2 = "denied";
		// This records the rejection in the folder history under the folder's internal ID, with
		// the requester as actor and the current time.
		updateFolderHistory(folder.getId().intValue(), new Date(), requesterId, 26, name2, 1,
				true, false, null, null, conn);

		this.folderCache.invalidate(folderId);

	}

	/**
	 * Counts the invitations not yet accepted by secSignId. Only entries whose applicationId is
	 * NULL are counted, via setNullFields. A user with no invitations gets 0.
	 */
	public long getSharedFolderInvitationCount(@NotNull String secSignId,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the requester's SecSign ID in get-number-of-invitations-shared-folder-request.");

		Log.info("SecSign ID '" + secSignId
				+ "' requests to get the number of invitations to shared folders.");

		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setSecSignId(secSignId);
		folderAccess.setAccepted(Boolean.valueOf(false));
		folderAccess.setNullFields(new String[] { "applicationId" });
		FolderAccessFactory faFactory = new FolderAccessFactory(
				getRequestContext(), null);
		long invitationsCount = 0;
		try {
			invitationsCount = faFactory.count(folderAccess, conn);
		} catch (Exception e) {
			Log.error("Could not get the number of invitations of shared folders access for SecSign ID '"
					+ secSignId + "' : " + e.getMessage());

			throw new PortalException(
					"Could not get the number of invitations of shared folders access for SecSign ID '"
							+ secSignId + "' : " + e.getMessage(),
					3000001,

					e);
		}
		return invitationsCount;
	}

	/**
	 * Removes every access entry on the folder, whoever it was granted to. Unlike the
	 * single-invitation delete, the number of removed rows is not checked, so a folder without
	 * shares passes silently.
	 */
	private final void deleteAllSharedFolderAccesses(long folderId,
			Connection conn) throws PortalException {
		Log.debug(
				"Deleting all shared folder accesses for other SecSign IDs on the folder with ID "
						+ folderId + ".");
		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setFolderId(Long.valueOf(folderId));
		FolderAccessFactory faFactory = new FolderAccessFactory(
				getRequestContext(), null);
		try {
			faFactory.delete(folderAccess, conn);
		} catch (Exception e) {
			String message = "Could not delete all shared folders accesses on the folder with ID "
					+ folderId + ": " + e.getMessage();
			Log.error(message);
			throw new PortalException(
					message,
					3000001,
					e);
		}

		this.folderCache.invalidate(folderId);
	}

	/**
	 * Returns the owner's address book with profiles attached. The owner's own entry is always
	 * added, so the result is never empty unless it is pruned below. Entries whose SecSign ID no
	 * longer has a profile are deleted from the database as a side effect.
	 */
	public AddressBookEntry[] getAddressBookEntries(@NotNull String ownerId,
			Connection conn) throws PortalException {
		Objects.requireNonNull(ownerId,
				"Missing the owner's SecSign ID in get-address-book-entries-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getRequestContext(), null);

		Log.info("Retrieving the SecSign ID address book entries defined by SecSign ID '"
				+ ownerId + "'.");
		AddressBookEntry aBEntry = new AddressBookEntry();
		aBEntry.setOwnerSecSignId(ownerId);
		List<AddressBookEntry> list = null;
		try {
			list = new ArrayList(abEntryFactory.find(aBEntry, conn));
		} catch (Exception e) {
			throw new PortalException(
					"Could not get the SecSign ID address book entries defined by SecSign ID '"
							+ ownerId + "' from the data base",
					e);
		}
		// The self entry is added last. Because the map is keyed by described ID, it replaces any
		// stored entry that describes the owner with the exact same spelling.
		AddressBookEntry ownEntry = new AddressBookEntry();
		ownEntry.setDescribedSecSignId(ownerId);
		ownEntry.setOwnerSecSignId(ownerId);
		list.add(ownEntry);
		// Keying by described ID collapses duplicates, and the last one wins. For example, three
		// stored rows plus the self entry, two of them for the same ID, give three keys.
		HashMap<String, AddressBookEntry> entryIdMap = new HashMap();
		for (AddressBookEntry e : list) {
			entryIdMap.put(e.getDescribedSecSignId(), e);
		}
		String[] entryIds = new String[entryIdMap.size()];
		int i = 0;
		for (AddressBookEntry ee : entryIdMap.values()) {
			entryIds[i] = ee.getDescribedSecSignId();
			i++;
		}
		SecSignUser[] profiles = getSecSignIdDetails(
				entryIds, conn);
		// If the ID server returned null, no pruning happens and the entries are returned without
		// profiles.
		if (profiles != null) {
			// Pruning only runs when fewer profiles than keys came back. fetchProfilesFromIdServer
			// drops IDs it has no data for.
			if (profiles.length < entryIdMap.size()) {
				// Entries whose SecSign ID has no profile any more are removed from the address book
				Set<String> secSignIdSet = new HashSet();
				for (SecSignUser profile : profiles) {
					secSignIdSet.add(profile.getSecSignId());
				}
				for (Iterator<String> iterator = entryIdMap.keySet()
						.iterator(); iterator.hasNext();) {
					String secSignId = iterator.next();
					if (!secSignIdSet.contains(secSignId)) {
						// For the owner's own key this call returns without deleting, because
						// deleteAddressBookEntry skips owner == described. The key is still
						// removed from the map, so the self entry is then missing from the result.
						deleteAddressBookEntry(secSignId, ownerId, conn);

						// The key is removed through the iterator, because removing it from the
						// map during iteration would throw ConcurrentModificationException.
						iterator.remove();
					}
				}
			}
			for (SecSignUser profile : profiles) {
				AddressBookEntry entry = entryIdMap.get(profile.getSecSignId());
				if (entry != null) {
					// Only the owner sees their full profile. Every other entry gets the public
					// subset.
					if (profile.getSecSignId().equalsIgnoreCase(ownerId)) {
						entry.setContact(profile);
					} else {
						entry.setContact(profile.getPublicProfile());
					}
				} else {
					Log.warn("Got profile information for '" + profile.getSecSignId()
							+ "' but no addressbook entry was found.");
				}
			}
		}
		return (AddressBookEntry[]) entryIdMap.values().toArray(
				new AddressBookEntry[0]);
	}

	/**
	 * Inserts a new address book entry. A duplicate (owner, described) pair is reported as error
	 * code 4000004 with the described ID as parameter. Any other failure is reported as 3000000.
	 */
	public void createAddressBookEntry(@NotNull String secSignId,
			@NotNull String describedSecSignId, boolean validatedByOwner, String note,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the owner's SecSign ID in create-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in create-address-book-entry-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getRequestContext(), null);

		Log.info("Creating the SecSign ID address book entry '"+describedSecSignId+"' validated by owner = "+validatedByOwner+" for SecSign ID "+secSignId+".");
		AddressBookEntry aBEntry = new AddressBookEntry();
		aBEntry.setOwnerSecSignId(secSignId);
		aBEntry.setDescribedSecSignId(describedSecSignId);
		aBEntry.setValidatedByOwner(Boolean.valueOf(validatedByOwner));
		aBEntry.setNote(note);
		try {
			abEntryFactory.insert(aBEntry, conn);
		} catch (Exception ex) {
			Log.error(ex);
			int portalErrCode = 3000000;
			String[] errorParams = null;
			if (abEntryFactory.isDuplicateKey(ex)) {
				portalErrCode = 4000004;
				errorParams = new String[] {describedSecSignId};
			}
			throw new PortalException(
					"Could not create the SecSign ID address book entry '"
							+ describedSecSignId + "' for SecSign ID "
							+ secSignId,
					portalErrCode, errorParams, ex);
		}
	}

	public boolean hasAddressBookEntry(@NotNull String secSignId,
			@NotNull String describedSecSignId, Connection conn)
			throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the owner's SecSign ID in check-existance-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in check-existance-address-book-entry-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getRequestContext(), null);

		Log.info("Check if the SecSign ID entry '"+describedSecSignId+"' exists in the address book of '"+secSignId+"'.");
		AddressBookEntry aBEntry = new AddressBookEntry();
		aBEntry.setOwnerSecSignId(secSignId);
		aBEntry.setDescribedSecSignId(describedSecSignId);
		long count = 0L;
		try {
			count = abEntryFactory.count(aBEntry, conn);
			// More than one row breaks the at-most-one rule for an (owner, described) pair. The
			// ConfigException thrown here is caught just below and rethrown as a PortalException.
			if (count > 1L) {
				throw new ConfigException(
						"Could not check SecSign ID adress book entry. There should be exactly one or zero rows in the database. Actually "
								+ count
								+ " entries were found for '"
								+ describedSecSignId
								+ "' in address book of '" + secSignId + "'.");
			}
		} catch (Exception e) {
			throw new PortalException(
					"Could not check SecSign ID adress book entry '"
							+ describedSecSignId + "' for SecSign ID "
							+ secSignId + ": " + e.getMessage(),
					e);
		}
		return count == 1L;
	}

	/**
	 * The parameter order is (described, owner), the reverse of createAddressBookEntry. Exactly
	 * one row must change, or a PortalException is thrown for rollback.
	 */
	public void updateAddressBookEntry(@NotNull String describedSecSignId,
			@NotNull String secSignId, boolean validatedByOwner, String note,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the owner's SecSign ID in update-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in update-address-book-entry-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getRequestContext(), null);

		String tmp = " the SecSign ID address book entry '"
				+ describedSecSignId + "' for SecSign ID '" + secSignId
				+ "', note=" + (note == null ? "<null>" : new StringBuilder()
						.append("'").append(note).toString())
				+ "', validated by owner=" + validatedByOwner;
		Log.info("Updating" + tmp + ".");
		AddressBookEntry where = new AddressBookEntry();
		where.setOwnerSecSignId(secSignId);
		where.setDescribedSecSignId(describedSecSignId);

		AddressBookEntry values = new AddressBookEntry();
		// A null note is written as an explicit NULL column through setNullFields. Leaving the
		// field unset would instead keep the old note.
		if (note == null) {
			values.setNullFields(new String[] { "note" });
		} else {
			values.setNote(note);
		}
		values.setValidatedByOwner(Boolean.valueOf(validatedByOwner));
		long rows = 0L;
		try {
			rows = abEntryFactory.update(values, where, conn);
		} catch (Exception e) {
			throw new PortalException("Could not update" + tmp + ": "
					+ e.getMessage(),
					e);
		}
		if (rows != 1L) {
			throw new PortalException(
					"The request to update the SecSign ID address book entry "
							+ describedSecSignId + " owned by SecSign ID "
							+ secSignId
							+ " should have changed exactly one row in the database. Actually it changed "
							+ rows + " rows. Will rollback this transaction.");
		}
	}

	/**
	 * The owner's own entry cannot be deleted. The comparison ignores case, so "Alice" and "alice"
	 * count as the same ID and the method simply returns.
	 */
	public void deleteAddressBookEntry(@NotNull String describedSecSignId, @NotNull String ownerId,
			Connection conn) throws PortalException {
		Objects.requireNonNull(ownerId,
				"Missing the owner's SecSign ID in delete-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in delete-address-book-entry-request.");
		if (ownerId.equalsIgnoreCase(describedSecSignId)) {
			Log.info("Owner equals described SecSign ID therefore it cannot be deleted. To delete own profile is not allowed.");
			return;
		}
		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getRequestContext(), null);

		Log.info("Deleting the SecSign ID address book entry for '"+describedSecSignId+"' owned by SecSign ID '"+ownerId+"'.");
		AddressBookEntry where = new AddressBookEntry();
		where.setOwnerSecSignId(ownerId);
		where.setDescribedSecSignId(describedSecSignId);
		long rows = 0L;
		try {
			rows = abEntryFactory.delete(where, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not delete the SecSign ID address book entry for '"
							+ describedSecSignId + "' owned by SecSign ID '"
							+ ownerId + "'",
					e);
		}
		// Zero rows means there was no such entry. That is treated as an error, not as an
		// idempotent delete.
		if (rows != 1L) {
			throw new PortalException(
					"The request to delete the SecSign ID ddress book entry for '"
							+ describedSecSignId + "' owned by SecSign ID '"
							+ ownerId
							+ "' should have removed exactly one row from the database. Actually it removed "
							+ rows + " rows. Will rollback this transaction.");
		}
	}

	/**
	 * Asks the ID server for the given IDs. A non-zero status returns null instead of throwing, so
	 * callers must handle null. Positions whose result has no SecSign ID are skipped, so the array
	 * can be shorter than the input, and its order follows the response.
	 */
	protected SecSignUser[] fetchProfilesFromIdServer(
			@NotNull String[] secSignIds) throws PortalException {
		Objects.requireNonNull(secSignIds, "Missing the SecSign ID array to get corresponding profile from id server.");

		Log.info("Retrieving profile information of SecSign IDs '"
				+ Arrays.toString(secSignIds) + "' from ID server.");
		try {
			UserRequest getUserRequest = (UserRequest) newRequest(new UserRequest());
			getUserRequest.setSecSignIds(secSignIds);

			GetUserResponse response = getRequestContext().getSecPkiApi().getUser(getUserRequest);
			if (response.getStatusCode() != 0) {
				Log.error("Could not get profile information of SecSign ID s '"
						+ Arrays.toString(secSignIds) + "' from ID server: "
						+ response.getStatusMsg() + " ("
						+ response.getStatusCode() + ")");

				return null;
			}
			ArrayList data = new ArrayList();
			for (int i = 0; i < secSignIds.length; i++) {
				SecSignUser secSignUserProfile = new SecSignUser();
				secSignUserProfile.fillFrom(response, i);
				if (secSignUserProfile.getSecSignId() != null) {
					data.add(secSignUserProfile);
				}
			}
			return (SecSignUser[]) data.toArray(new SecSignUser[0]);
		} catch (SecPKIApiException ex) {
			Log.debug("Error :" + ex.getStatus() + ": " + ex.getMessage());
			throw new PortalException(ex.getStatus() + ": " + ex.getMessage(), ex);
		}
	}

	public SecSignUser getSecSignIdDetail(String secSignId, Connection conn)
			throws PortalException {
		SecSignUser[] details = getSecSignIdDetails(
				new String[] { secSignId }, conn);
		if ((details != null) && (details.length > 0)) {
			return details[0];
		}
		return null;
	}

	/**
	 * An empty input returns an empty array without touching the database or the ID server. Portal
	 * options are matched to profiles by exact SecSign ID. A profile without a stored options row
	 * gets null options.
	 */
	public SecSignUser[] getSecSignIdDetails(@NotNull String[] secSignIds,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignIds, "Missing the SecSign ID array in get-secsignid-details-request.");
		if (secSignIds.length < 1) {
			return new SecSignUser[0];
		}
		ArrayList<String> secSignIdList = new ArrayList(Arrays.asList(secSignIds));

		PortalOptionsDao spoFactory = new PortalOptionsDao(
				getRequestContext(), null);

		List<PortalOptions> list = null;
		try {
			PortalOptions spoFind = new PortalOptions();
			spoFind.addCondition("secSignId", BaseConfig.IN, secSignIdList);

			list = spoFactory.find(spoFind, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not get the SecSign ID portal options for SecSign IDs '"
							+ Arrays.toString(secSignIds)
							+ "' from the data base",
					e);
		}
		HashMap<String, PortalOptions> idAndSPOMap = new HashMap();
		for (PortalOptions spo : list) {
			idAndSPOMap.put(spo.getSecSignId(), spo);
		}
		SecSignUser[] profiles = fetchProfilesFromIdServer(secSignIds);

		if (profiles != null) {
			for (SecSignUser profile : profiles) {
				profile.setPortalOptions((PortalOptions) idAndSPOMap.get(profile.getSecSignId()));
				// The cache key is lower-cased, so later lookups must lower-case too, as
				// updateSecSignIdDetail and createOrUpdatePortalOptions do.
				this.accountCache.put(profile.getSecSignId()
						.toLowerCase(), profile);
			}
		}
		return profiles;
	}

	/**
	 * Returns null when the ID has no options row. More than one row is treated as corrupt data
	 * and throws.
	 */
	public PortalOptions getPortalOptions(@NotNull String secSignId, Connection conn)
			throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the SecSign ID in get-secsignid-details-request.");

		PortalOptionsDao spoFactory = new PortalOptionsDao(
				getRequestContext(), null);

		Log.info("Retrieving the SecSign ID portal options defined by SecSign ID '"
				+ secSignId + "'.");
		PortalOptions spo = new PortalOptions();
		spo.setSecSignId(secSignId);
		List<PortalOptions> list = null;
		try {
			list = spoFactory.find(spo, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not get the SecSign ID details defined by SecSign ID '"
							+ secSignId + "' from the data base",
					e);
		}
		if (!list.isEmpty()) {
			if (list.size() > 1) {
				throw new PortalException("Found " + list.size()
						+ " portal options entries about SecSign ID '"
						+ secSignId + "' in the data base.");
			}
			return (PortalOptions) list.get(0);
		}

		return null;
	}

	/**
	 * secSignId overwrites whatever ID the profile carried before validation and sending. Only
	 * validation failures of type INVALID_VALUE are mapped to 1008000 with the message as
	 * parameter. All others become 3000000.
	 */
	public void updateSecSignIdDetail(@NotNull String secSignId, @NotNull SecSignUser accountProfile,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the SecSign ID in create-secsignid-detail-request.");
		Objects.requireNonNull(accountProfile,
				"Missing the SecSign ID detail object in create-secsignid-detail-request.");
		accountProfile.setSecSignId(secSignId);

		try {
			accountProfile.validate();
		} catch (PortalException ex) {
			int errorCode = 3000000;
			String[] errorParams = null;
			if (ex.getErrorCode() == BoErrorType.INVALID_VALUE.intValue()) {
				errorCode = 1008000;
				errorParams = new String[] {ex.getMessage()};
			}
			throw new PortalException("Could not store profile information: "
					+ ex.getMessage(), errorCode, errorParams, ex);
		}
		Log.info("Updating profile information of SecSign ID '" + secSignId
				+ "' on ID server with values: " + accountProfile);

		try {
			UserProfile userProfile = accountProfile.applyTo(newCertificateRequest(secSignId));

			SetUserResponse response = getRequestContext()
					.getSecPkiApi().setUser(userProfile);
			if (response.getStatusCode() != 0) {
				Log.error("Could not update profile information of SecSign ID '"
						+ secSignId
						+ "' on ID server: "
						+ response.getStatusMsg()
						+ " ("
						+ response.getStatusCode() + ")");
				throw new PortalException(response.getStatusCode() + ": "
						+ response.getStatusMsg());
			}

			// The cached account is dropped only after the ID server accepted the change. A failed
			// update leaves the cached profile as it was.
			this.accountCache.remove(secSignId.toLowerCase());
		} catch (SecPKIApiException ex) {
			Log.debug("Error :" + ex.getStatus() + ": " + ex.getMessage());
			throw new PortalException(ex.getStatus() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Inserts the options row, or on a duplicate key overwrites every option of the existing row.
	 * The stored options are also pushed into a cached profile when one is present.
	 */
	public PortalOptions createOrUpdatePortalOptions(@NotNull String secSignId,
			boolean dualSignature, boolean dualSignatureAll,
			boolean encryptedDocument, boolean encryptedDocumentAll,
			boolean encryptedMail, boolean encryptedMailAll,
			boolean showTransactionPinOnSecSignId,
			boolean archiveFilesOnDeleteOrRemove, boolean documentUrl,
			boolean documentUrlAll, boolean protectedFile,
			boolean protectedFileAll, boolean receiveNotifyingEmails,
			boolean shareAllFolders, boolean additionalOption,
			String emailAddress, Connection conn)
			throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the SecSign ID in create-secsignid-detail-request.");

		PortalOptionsDao spoFactory = new PortalOptionsDao(
				getRequestContext(), null);

		String tmp = " the SecSign ID address book entry of '" + secSignId
				+ "'";
		Log.info("Creating or updating " + tmp + ".");
		PortalOptions spo = new PortalOptions();
		spo.setSecSignId(secSignId);
		spo.setDualSignature(Boolean.valueOf(dualSignature));
		spo.setDualSignatureAll(Boolean.valueOf(dualSignatureAll));
		spo.setEncryptedDocument(Boolean.valueOf(encryptedDocument));
		spo.setEncryptedDocumentAll(Boolean.valueOf(encryptedDocumentAll));
		spo.setEncryptedMail(Boolean.valueOf(encryptedMail));
		spo.setEncryptedMailAll(Boolean.valueOf(encryptedMailAll));
		spo.setShowTransactionPinOnSecSignId(Boolean.valueOf(showTransactionPinOnSecSignId));
		spo.setArchiveFilesOnDeleteOrRemove(Boolean.valueOf(archiveFilesOnDeleteOrRemove));
		spo.setDocumentUrl(Boolean.valueOf(documentUrl));
		spo.setDocumentUrlAll(Boolean.valueOf(documentUrlAll));
		spo.setProtectedFile(Boolean.valueOf(protectedFile));
		spo.setProtectedFileAll(Boolean.valueOf(protectedFileAll));
		spo.setReceiveNotifyingEmails(Boolean.valueOf(receiveNotifyingEmails));
		spo.setEmailAddress(emailAddress);
		spo.setShareAllFolders(Boolean.valueOf(shareAllFolders));
		spo.setAdditionalOption(Boolean.valueOf(additionalOption));
		try {
			spoFactory.insert(spo, conn);
		} catch (Exception ex) {
			if (spoFactory.isDuplicateKey(ex)) {
				// The options of this SecSign ID already exist: update them instead
				PortalOptions where = new PortalOptions();
				where.setSecSignId(secSignId);
				PortalOptions values = new PortalOptions();
				values.setDualSignature(Boolean.valueOf(dualSignature));
				values.setDualSignatureAll(Boolean.valueOf(dualSignatureAll));
				values.setEncryptedDocument(Boolean.valueOf(encryptedDocument));
				values.setEncryptedDocumentAll(Boolean.valueOf(encryptedDocumentAll));
				values.setEncryptedMail(Boolean.valueOf(encryptedMail));
				values.setEncryptedMailAll(Boolean.valueOf(encryptedMailAll));
				values.setShowTransactionPinOnSecSignId(Boolean.valueOf(showTransactionPinOnSecSignId));
				values.setArchiveFilesOnDeleteOrRemove(Boolean.valueOf(archiveFilesOnDeleteOrRemove));
				values.setDocumentUrl(Boolean.valueOf(documentUrl));
				values.setDocumentUrlAll(Boolean.valueOf(documentUrlAll));
				values.setProtectedFile(Boolean.valueOf(protectedFile));
				values.setProtectedFileAll(Boolean.valueOf(protectedFileAll));
				values.setReceiveNotifyingEmails(Boolean.valueOf(receiveNotifyingEmails));
				values.setEmailAddress(emailAddress);
				values.setShareAllFolders(Boolean.valueOf(shareAllFolders));
				values.setAdditionalOption(Boolean.valueOf(additionalOption));
				// The initial -1 is replaced by the update's row count. The check below still
				// requires exactly one changed row.
				long rows = -1L;
				try {
					rows = spoFactory.update(values, where, conn);
				} catch (Exception e) {
					throw new PortalException("Could not update" + tmp, e);
				}
				if (rows != 1L) {
					throw new PortalException(
							"The request to update the personal portal options of SecSign ID '"
									+ secSignId
									+ "' should have changed exactly one row in the database. Actually it changed "
									+ rows
									+ " rows. Will rollback this transaction.",
							ex);
				}
				// On the update path the returned object is the values object. Its SecSign ID was
				// never set.
				spo = values;
			} else {
				throw new PortalException(
						"Could not create the SecSign ID details entry for SecSign ID '"
								+ secSignId + "'", ex);

			}
		}
		// The cache lookup is lower-cased to match the keys written in getSecSignIdDetails.
		SecSignUser profile = (SecSignUser) this.accountCache.get(secSignId
.toLowerCase());
		if (profile != null) {
			profile.setPortalOptions(spo);
		}
		return spo;
	}

  public void updateMessageTBD (String authenticationID, long messageID, int label,
                    InetAddress callerIP, Connection conn)
      throws PortalException
  {
    Log.info ("Updating the label of the message with ID "+messageID+" to label="+label+". " +
        "Requested by SecSign ID '"+authenticationID+"'.");
    // Changing a message label needs only the access level selected by these flags. A missing row
    // surfaces below as a row count other than one.
    checkMessageAccess(messageID, authenticationID, null, null,
        false, false, true, false, callerIP, conn);

    SdeMessageDao daoObj = new SdeMessageDao(getRequestContext(), null);
    SdeMessage object = new SdeMessage();
    object.setId(messageID);
    SdeMessage changes = new SdeMessage();
    changes.setLabel(label);

    long rows = 0;
    try
    {
      rows = daoObj.update(changes, object, conn);
    }
    catch (Exception e)
    {
      throw new PortalException ("Could not update the label of message '"+messageID+"': "+e.getMessage(), e);
    }

    if (rows != 1)
    {
      throw new PortalException ("The request to update the label of message '"+messageID+"' should have changed exactly one row in the database. Actually it changed "+rows+" rows. " +
          "Will rollback this transaction.");
    }
  }

  public void updateFolderSortOrder (String authenticationID, long folderID, long destinationFolderID,
                                     long order, Connection conn)
    throws PortalException
  {
    // Only the owner may move a folder or reorder it. The new parent and sort order are written in
    // one update.
    requireFolderOwner (folderID, authenticationID, conn);

    FolderFactory factory = new FolderFactory(getRequestContext(), null);
    Folder object = new Folder();
    object.setId(folderID);
    Folder changes = new Folder();
    changes.setParentId(destinationFolderID);
    changes.setSortOrder(order);
    long rows = 0;

    try
    {
      rows = factory.update (changes, object, conn);
    }
    catch(Exception e)
    {
      throw new PortalException("Could not update the sortorder of folder '"+folderID+"' in the database", e);
    }

    // This rejects the change unless exactly one folder row changed. Zero rows means the folder ID
    // was not found.
    if (rows != 1)
    {
      throw new PortalException("The database updated "+rows+" folders although there " +
          "should be exactly one with ID '"+folderID+"'.", 3000000);
    }
  }

  public void updateFolderLabel (String authenticationID, long folderID, int label, InetAddress callerIP, Connection conn)
    throws PortalException
  {
    Log.info ("Updating the label of the folder with ID "+folderID+" to label="+label+". Requested by SecSign ID '"+authenticationID+"'.");
    checkFolderAccess (folderID, authenticationID, null, null, false, true,
        false, false, callerIP, conn);

    FolderFactory factory = new FolderFactory(getRequestContext(), null);
    Folder object = new Folder();
    object.setId(folderID);
    Folder changes = new Folder();
    changes.setLabel(label);
    long rows = 0;

    try
    {
      rows = factory.update (changes, object, conn);
    }
    catch(Exception e)
    {
      throw new PortalException("Could not update the label of folder '"+folderID+"' in the database", e);
    }

    if (rows != 1)
    {
      throw new PortalException("The database updated "+rows+" folder label although there " +
          "should be exactly one with ID '"+folderID+"'.", 3000000);
    }

    // The label change is recorded in the folder history with action code 29 after the update
    // succeeds, so a failed update leaves no history entry.
    updateFolderHistory(folderID, new Date(), authenticationID,
        29, null, 1,
        true, false, null, null, conn);
  }



  public void updateDocumentLabel(String authenticationID, long documentID, int label, InetAddress callerIP, Connection conn)
  throws PortalException
  {
    Log.info ("Updating the label of the document with ID "+documentID+" to label="+label+". Requested by SecSign ID '"+authenticationID+"'.");
    checkDocumentAccess(documentID, authenticationID, null, null,
        false, false, true, false, callerIP, conn);

    SdeDocumentDao daoObj = new SdeDocumentDao(getRequestContext(), null);
    SdeDocument object = new SdeDocument();
    object.setId(documentID);
    SdeDocument changes = new SdeDocument();
    changes.setLabel(label);

    long rows = 0;
    try 
    {
      rows = daoObj.update(changes, object, conn);
    }
    catch (Exception e) 
    {
      throw new PortalException ("Could not update the label of document '"+documentID+"': "+e.getMessage(), e);
    } 

    if (rows != 1)
    {
      throw new PortalException ("The request to update the label of document '"+documentID+"' should have changed exactly one row in the database. Actually it changed "+rows+" rows. " +
          "Will rollback this transaction.");
    }

    // The document history records the relabel with action code 19, after the single-row check has
    // passed.
    updateDocumentHistory(documentID, new Date(), authenticationID, 19, null, false, conn);
  }

  /**
   * Creates a note at the specified folder or document and notifies the members of the folders.
   */
  public Note createNote(String authenticationID, Long folderID, Long documentID, byte[] content, InetAddress callerIP, Connection conn)
  throws PortalException
  {
    Log.info ("Creating a note for folderId='" + folderID + "' documentId='" + documentID + "' for SecSign ID '" + authenticationID + "'.");

    boolean mustBeRead = false;
    boolean mustBeWrite = true;
    boolean isOwner = false;

    if (folderID != null)
      checkFolderAccess(folderID, authenticationID, null, null, mustBeRead, mustBeWrite, isOwner, false, callerIP, conn);
    else
    {
      if (documentID != null)
        checkDocumentAccess(documentID, authenticationID, null, null, false, mustBeRead, mustBeWrite, isOwner, callerIP, conn);
      else
        throw new PortalException ("Cannot create note. Either folder id or document id must not be null.");
    }

    // insert new note
    NoteDao daoObj = new NoteDao (getRequestContext(), null);
    Note fold = new Note();
    fold.setSecSignId(authenticationID);
    fold.setFolderId(folderID);
    fold.setDocumentId (documentID);
    // Only the encrypted form of the content is stored. The plain content is still used below for
    // history snippets and notifications.
    fold.setContent(encryptDraftText(content));

    try 
    {
      daoObj.insert(fold, conn);
    }
    catch (Exception e) 
    {
      throw new PortalException ("Could not insert the note into the database", e);
    } 

    // Store the status of this note
    storeNoteStatus(authenticationID, fold.getId(), Boolean.TRUE, Boolean.FALSE, conn);

    String notificationMessage = null;

    // inform SecSign IDs about the changed folder
    Folder rootFolder = null;

    HashSet<String> noticeOfThisActionSecSignIDList = new HashSet<String>();

    if (folderID != null)
    {
      rootFolder = getFolderById(folderID, conn);

      noticeOfThisActionSecSignIDList.add ((rootFolder).getOwner().toLowerCase());
      notificationMessage = "A note was added at folder '"+rootFolder.getName()+"' by SecSign ID "+authenticationID+".";

      updateFolderHistory(folderID, fold.getDateCreated(), authenticationID,
          10,
          new String(content, 0, Math.min (150, content.length), StandardCharsets.UTF_8),
          1, true, false, null, null, conn);
    } 
    else if (documentID != null) 
    {
      SdeDocument obj = findSingleDocument (null, documentID, conn);
      // A document note is filed under the document's folder. That folder is the starting point
      // for both the folder history and the member walk.
      rootFolder = loadFolder (obj.getFolderId(), null, null, null, false, false, false, conn);

      notificationMessage = "A note was added at document '"+obj.getName()+"' in folder '"
          +rootFolder.getName()+"' by SecSign ID "+authenticationID+".";
      recordDocumentStatus(obj, fold.getDateCreated(), authenticationID,
          9, 
          new String(content, 0, Math.min (150, content.length), StandardCharsets.UTF_8),
          false, conn);

      // Update the folder history
      noticeOfThisActionSecSignIDList.add ((rootFolder).getOwner().toLowerCase());
      recordFolderStatus(rootFolder, fold.getDateCreated(), authenticationID,
          1, "1 note delete",
          1, true, false, null, null, conn);
    }

    // Collect the members of the document and folder as the user to be notified

    FolderAccessFactory factory = new FolderAccessFactory(getRequestContext(), null);

    // Find all members of this and parent folders.
    while (rootFolder != null)
    {
      FolderAccess folderAccessFilter = new FolderAccess();
      folderAccessFilter.setFolderId (rootFolder.getId());
      folderAccessFilter.setActive (true);

      try 
      {
        for (FolderAccess ocntAccess : factory.select (folderAccessFilter, conn))
          noticeOfThisActionSecSignIDList.add (ocntAccess.getSecSignId().toLowerCase());
      } 
      catch (SQLException e) 
      {
        Log.exception (e);
        break;
      }
      if (rootFolder!=null && rootFolder.getParentId() != null)
        rootFolder = loadFolder (rootFolder.getParentId(), null, null, null, false, false, false, conn);
      else
        rootFolder = null;
    }

    // We won't send an email notice to us
    noticeOfThisActionSecSignIDList.remove (authenticationID);

    // skip the notification if no user is in the list.
    if (noticeOfThisActionSecSignIDList.isEmpty())
    {
      return fold;
    }

    SecSignUser[] userList = getSecSignIdDetails (noticeOfThisActionSecSignIDList.toArray(new String[0]), conn);
    if (userList != null)
    {
      for (SecSignUser user : userList)
      {
        // Entries in the user list may be null, for example for IDs the lookup could not resolve.
        // These users, and users without an email address, are skipped.
        if (user == null) continue;

        if (user.isEmailNotificationEnabled())
        {
          String email = user.getEmail();
          if (email == null || email.isEmpty()) 
            continue;
          
          sendEmail (email, Boolean.TRUE.equals(user.getHtmlEmail()),
              user.getSecSignId(), "A note was added", notificationMessage);
        }
      }
    }

    return fold;
  }

  
  /**
   * Updates the specified note at the specified folder or document and notifies the members of the folders.
   */
  public Note updateNote (String authenticationID, Long noteID, Long folderID, Long documentID, byte[] content, InetAddress callerIP, Connection conn)
  throws PortalException
  {
    Log.info ("Updating note '"+noteID+"' for folderId='" + folderID + "' documentId='" + documentID + "' for SecSign ID '" + authenticationID + "'.");

    boolean mustBeRead = false;
    boolean mustBeWrite = true;
    boolean isOwner = false;

    if (folderID != null)
      checkFolderAccess(folderID, authenticationID, null, null, mustBeRead, mustBeWrite, isOwner, false, callerIP, conn);
    else
    {
      if (documentID != null)
        checkDocumentAccess(documentID, authenticationID, null, null, false, mustBeRead, mustBeWrite, isOwner, callerIP, conn);
      else
        throw new PortalException ("Cannot update note. Either folder id or document id must not be null.");
    }

    NoteDao daoObj = new NoteDao (getRequestContext(), null);
    Note object = new Note();
    object.setId(noteID);
    // The update filter pairs the note ID with its folder or its document. A note that does not
    // belong to the given container matches no row, and the rows != 1 check rejects it.
    if (folderID != null)
      object.setFolderId(folderID);
    else
      object.setDocumentId(documentID);

    Note changes = new Note();
    changes.setContent(encryptDraftText(content));

    long rows = 0;
    try 
    {
      rows = daoObj.update((Note)changes, (Note)object, conn);
    }
    catch (Exception e) 
    {
      throw new PortalException ("Could not update the note '"+noteID+"' into the database", e);
    } 

    // Exactly one note must change. Zero rows means the ID is wrong or the container does not
    // match, so the request is rejected with code 3000000.
    if (rows != 1)
      throw new PortalException ("The database updated "+rows+" notes although there " +
          "should be exactly one with ID '"+noteID+"'.", 3000000);

    String subject = "A note was updated";
    String notificationMessage = null;

    // inform SecSign IDs about the changed folder
    Folder rootFolder = null;

    HashSet<String> noticeOfThisActionSecSignIDList = new HashSet<String>();
    Date actionDate = new Date();

    if (folderID != null)
    {
      rootFolder = getFolderById(folderID, conn);

      noticeOfThisActionSecSignIDList.add ((rootFolder).getOwner().toLowerCase());
      notificationMessage = "A note was updated at folder '"+rootFolder.getName()+"' by SecSign ID "+authenticationID+".";

      updateFolderHistory(folderID, actionDate, authenticationID,
          27,
          new String(content, 0, Math.min (150, content.length), StandardCharsets.UTF_8),
          1, true, false, subject, notificationMessage, conn);
    } 
    else if (documentID != null) 
    {
      SdeDocument obj = findSingleDocument (null, documentID, conn);
      rootFolder = loadFolder (obj.getFolderId(), null, null, null, false, false, false, conn);

      notificationMessage = "A note was updated at document '"+obj.getName()+"' in folder '"
          +rootFolder.getName()+"' by SecSign ID "+authenticationID+".";
      recordDocumentStatus(obj, actionDate, authenticationID,
          15,
          new String(content, 0, Math.min (150, content.length), StandardCharsets.UTF_8),
          false, conn);

      // Update the folder history
      noticeOfThisActionSecSignIDList.add ((rootFolder).getOwner().toLowerCase());
      recordFolderStatus(rootFolder, actionDate, authenticationID,
          1, "1 note updated",
          1, true, false, null, null, conn);

    }

    // Collect the members of the document and folder as the user to be notified

    FolderAccessFactory factory = new FolderAccessFactory(getRequestContext(), null);

    // Find all members of this and parent folders.
    while (rootFolder != null)
    {
      FolderAccess folderAccessFilter = new FolderAccess();
      folderAccessFilter.setFolderId (rootFolder.getId());
      folderAccessFilter.setActive (true);

      try 
      {
        for (FolderAccess ocntAccess : factory.select (folderAccessFilter, conn))
          noticeOfThisActionSecSignIDList.add (ocntAccess.getSecSignId().toLowerCase());
      } 
      catch (SQLException e) 
      {
        Log.exception (e);
        break;
      }
      if (rootFolder!=null && rootFolder.getParentId() != null)
        rootFolder = loadFolder (rootFolder.getParentId(), null, null, null, false, false, false, conn);
      else
        rootFolder = null;
    }

    // We won't send an email notice to us
    noticeOfThisActionSecSignIDList.remove (authenticationID);

    // skip the notification if no user is in the list.
    if (noticeOfThisActionSecSignIDList.isEmpty())
    {
      // When nobody else needs notifying, the method returns the filter object. It carries only
      // the ID and the container, not the updated text.
      return object;
    }

    SecSignUser[] userList = getSecSignIdDetails (noticeOfThisActionSecSignIDList.toArray(new String[0]), conn);
    if (userList != null)
    {
      for (SecSignUser user : userList)
      {
        if (user == null) continue;

        if (user.isEmailNotificationEnabled())
        {
          String email = user.getEmail();
          if (email == null || email.isEmpty()) 
            continue;
          
          sendEmail (email, Boolean.TRUE.equals(user.getHtmlEmail()),
              user.getSecSignId(), subject, notificationMessage);
        }
      }
    }

    return object;
  }

  /**
   * Returns the notes of the specified folder or document.
   */
  public Note[] getNotes(String authenticationID, Long folderID, Long documentID, boolean includeContent, InetAddress callerIP, Connection conn)
  throws PortalException
  {
    Log.info ("Get all notes for folderId='" + folderID + "' or documentId='" + documentID + "' for SecSign ID '" + authenticationID + "'.");

    boolean mustBeRead = true;
    boolean mustBeWrite = false;
    boolean isOwner = false;

    if (folderID != null)
      checkFolderAccess (folderID, authenticationID, null, null, mustBeRead,
          mustBeWrite, isOwner, false, callerIP, conn);
    else
    {
      if (documentID != null)
        checkDocumentAccess (documentID, authenticationID, null, null, false,
            mustBeRead, mustBeWrite, isOwner, callerIP, conn);
      else
        throw new PortalException ("Cannot create note. Either folder id or document id must not be null.");
    }

    List<Note> resultSet = queryNotes(authenticationID, folderID, documentID, null, null, includeContent, true, conn);
    // An empty result is returned as null, not as an empty array.
    if (resultSet.isEmpty())
      return null;

    return resultSet.toArray(new Note[0]);
  }

  @NotNull
  private final List<Note> queryNotes(String authenticationID, Long folderID, Long documentID,
                                      List<Long> folderList, List<SdeDocument> documentList, boolean includeContent, boolean decrypt, Connection conn)
      throws PortalException 
  {

    NoteDao daoObj = new NoteDao (getRequestContext(), null);

    Note filterObj = null;

    // The filter is chosen in priority order: folderList, then documentList, then folderID, then
    // documentID. If none is given, the result is empty.
    if (folderList != null) 
    {
      try 
      {
        filterObj = new Note();
        filterObj.addCondition("folderId", BaseConfig.IN, folderList);
      }
      catch (Exception e) 
      {
        throw new PortalException ("Could not get notes for folder '"+folderList+"' for SecSign ID '" + authenticationID + "' from database", e);
      }
    }
    else if (documentList != null) 
    {
      SdeDocument docFilterObj = new SdeDocument();
      // id is set to 1L here only to mark which column the subquery template selects. The value is
      // not used as a match.
      docFilterObj.setId (1L);
      
      SdeDocument folFilterObj;
      if (folderID != null) 
      {
        // specific folder
        folFilterObj = new SdeDocument();
        folFilterObj.setFolderId (folderID);
      }
      else 
      {
        // documents of the given list
        folFilterObj = (SdeDocument) applyDocumentIdFilter(new SdeDocument(), documentList);
      }
      folFilterObj.setSelection (docFilterObj);

      folFilterObj.setTableName ("SdeDocument");
      try 
      {
        filterObj = new Note();
        filterObj.addCondition("documentId", BaseConfig.IN, folFilterObj);
      }
      catch (Exception e) 
      {
        throw new PortalException ("Could not retrieve the notes of the documents in the folder with ID '"+folderID+
            "' requested by SecSign ID '"+ authenticationID+"'.", e);
      }
    }
    else if (folderID != null)
    {
      filterObj = new Note();
      filterObj.setFolderId (folderID);
      filterObj.setOrderBy ("dateCreated ASC");
    }
    else if (documentID != null)
    {
      SdeDocument documentObj = findSingleDocument(null, documentID, conn);
      try 
      {
        // Clearing the previous-version link is meant to stop buildDocumentTree from pulling in
        // the notes of earlier versions when content is not wanted.
        if (!includeContent)
          documentObj.setLinkId ((Long) null);

        // apply multiple document IDs to the filter structure
        SdeDocument calcFolders = buildDocumentTree(documentObj);

        filterObj = new Note();
        filterObj.addCondition("documentId", BaseConfig.IN, calcFolders);
      }
      catch (Exception e) 
      {
        throw new PortalException ("Could not get notes for documentId='" + documentID + "' for SecSign ID '" + authenticationID + "' from database", e);
      }  
      filterObj.setOrderBy ("dateCreated ASC");
    }

    if (filterObj == null)
      // nothing to do
      return Collections.emptyList();

    List<Note> resultSet = null;
    try 
    {
      resultSet = daoObj.select (filterObj, conn);
    }
    catch (Exception e) 
    {
      throw new PortalException ("Could not get notes for folderId='" + folderID + "' or documentId='" + documentID + "' for SecSign ID '" + authenticationID + "' from database", e);
    } 

    if (resultSet.isEmpty())
      // nothing to do
      return Collections.emptyList();

    // Get the flags for all notes.
    HashMap<Long, Note> noteSet = new HashMap<Long, Note>();
    List<Long> noteIDList = new ArrayList<Long>();
    for (Note note : resultSet)
    {
      noteIDList.add (note.getId());
      noteSet.put (note.getId(), note);
    }

    List<NoteFlags> flags;
    NoteFlagsDao shFactory = new NoteFlagsDao (getRequestContext(), null);
    NoteFlags shFilterObject = null;
    flags = null;
    try
    {
      shFilterObject = new NoteFlags();
      shFilterObject.setSecSignId (authenticationID);
      shFilterObject.addCondition ("noteId", 12, noteIDList);
      flags = shFactory.select (shFilterObject, conn);
    }
    catch (Exception e) 
    {
      // A failure while loading flags is only logged. The notes are still returned, just without
      // per-user flags.
      Log.exception (e);
    }

    if (flags != null && !flags.isEmpty()) 
    {
      for (NoteFlags entry : flags)
      {
        // This assumes every flag row belongs to a note in noteSet. The flag query is limited to
        // noteIDList, so the lookup should always find a note.
        Note note = noteSet.get (entry.getNoteId());
        note.setFlags (entry);
      }
    }

    // the back-end is encrypting the data
    if (context != null) 
    {
      for (Note note : resultSet)
      {
        // Listing notes marks every returned note as read for the caller, but only when a crypto
        // provider is configured, decrypt is true and a caller ID is given. Without a crypto
        // provider no read status is written here at all.
        if (decrypt && authenticationID != null) 
          storeNoteStatus(authenticationID, note.getId(), Boolean.TRUE, Boolean.FALSE, conn);

        byte[] encryptedText = note.getContent();
        if (null != encryptedText) 
          note.setText(new String(decryptData(encryptedText, 4), StandardCharsets.UTF_8));
      }
    }
    return resultSet;
  }

  
  private final void storeNoteStatus(String authenticationID, Long noteID, Boolean read, Boolean flagged, Connection conn)
      throws PortalException 
  {
    NoteFlagsDao daoObj = new NoteFlagsDao(getRequestContext(), null);
    NoteFlags fold = new NoteFlags();
    fold.setNoteId(noteID);
    fold.setSecSignId(authenticationID);
    fold.setRead(read);
    fold.setFlagged(flagged);

    try
    {
      // This inserts the per-user status row first. A duplicate-key error means the row already
      // exists, so the code falls back to updating read and flagged on the existing (noteId,
      // secSignId) row. Any other insert error is rethrown.
      daoObj.insert (fold, conn);
    }
    catch (Exception e) 
    {
      if (!daoObj.isDuplicateKeyError (e)) 
        throw new PortalException ("Could not insert the status of note '"+noteID+"': " + e.getMessage(), e);

      // The entry had already been created => Update the flags only
      NoteFlags sourceObj = new NoteFlags();
      sourceObj.setNoteId(noteID);
      sourceObj.setSecSignId(authenticationID);    
      
      fold = new NoteFlags();
      fold.setRead(read);
      fold.setFlagged(flagged);
        
      long rows;
      try {
        rows = daoObj.update (fold, sourceObj, conn);
      }
      catch (Exception e1) 
      {
        throw new PortalException ("Could not update the status of note '"+noteID+"': " + e1.getMessage(), e1);
      }
      
      // The update is keyed by note and user, so exactly one row must match. Any other count
      // aborts the transaction.
      if (rows != 1)
        throw new PortalException("The request to update the status of note '"+noteID+"' should have changed exactly one row in the database. Actually it changed "+rows+" rows. " +
                    "Will rollback this transaction.", e);
    }
  }

  
  /**
   * Deletes the specified note from the database and records the deletion in the history.
   */
  public void deleteNote (String authenticationID, @NotNull Long noteID, Long folderID, Long documentID, InetAddress callerIP, Connection conn)
      throws PortalException 
  {
    Objects.requireNonNull(noteID, "Missing the note id in delete note request.");

    boolean mustBeRead = false;
    boolean mustBeWrite = false;
    // Deleting a note requires ownership of the folder or document, not just write access.
    boolean isOwner = true;

    if (folderID != null)
      checkFolderAccess (folderID, authenticationID, null, null, mustBeRead,
          mustBeWrite, isOwner, false, callerIP, conn);
    else
    {
      if (documentID != null)
        checkDocumentAccess (documentID, authenticationID, null, null, false,
            mustBeRead, mustBeWrite, isOwner, callerIP, conn);
      else
        throw new PortalException ("Cannot delete note. Either folder id or document id must not be null.");
    }

    NoteDao daoObj = new NoteDao (getRequestContext(), null);

    Log.info ("Deleting the note with ID "+noteID+" requested by SecSign ID "+authenticationID+".");

    // delete all flags
    long rows;
    // Flag rows are removed before the note itself, so no per-user status is left pointing to a
    // deleted note.
    NoteFlagsDao shareFlagsDao = new NoteFlagsDao(getRequestContext(), null);
    NoteFlags shareFlagsFilter = new NoteFlags();
    shareFlagsFilter.setNoteId (noteID);
    try 
    {
      rows = shareFlagsDao.delete (shareFlagsFilter, conn);
      Log.debug ("Removed "+rows+" notes from the database.");
    }
    catch (Exception e) 
    {
      throw new PortalException ("Could not delete note flags for note '" + noteID + "' from the data base: " + e.getMessage(), e);
    } 


    Note object = new Note();
    object.setId(noteID);
    object.setFolderId (folderID);
    object.setDocumentId (documentID);

    try 
    {
      rows = daoObj.delete (object, conn);
    }
    catch (Exception e) 
    {
      throw new PortalException ("Could not delete the note with ID " + noteID, 1090001, e);
    }

    // The delete must remove exactly one row. Zero rows means the note does not exist or is not in
    // the given container, and the error is logged before the transaction is aborted.
    if (rows != 1)
    {
      Log.error ("The request to delete the note with ID "+noteID+" requested by the SecSign ID "+
          authenticationID+" should have removed exactly one row from the database. " +
          "Actually it removed "+rows+" rows. Will rollback this transaction.");
      throw new PortalException ("Could not delete the note with ID "+noteID+" requested by SecSign ID "+authenticationID, 1090001);
    }
    Date actionDate = new Date();
    String subject = "A note was deleted";
    String notificationMessage;

    if (folderID != null) 
    {
      Folder fold = getFolderById(folderID, conn);
      notificationMessage = "A note at folder '"+fold.getName()+"' was deleted by SecSign ID "+authenticationID+".";
      updateFolderHistory(folderID, actionDate, authenticationID,
          12,
          "1 note delete",
          1,
          true, false, subject, notificationMessage, conn);
    } 
    else if (documentID != null)
    {
      SdeDocument document = findSingleDocument(null, documentID, conn);
      recordDocumentStatus(document, actionDate, authenticationID,
          10,
          "note deleted",
          false, conn);

      notificationMessage = "A note at document '" +
          document.getName() + "' was deleted by SecSign ID " + authenticationID + ".";

      // Update the folder history
      updateFolderHistory(document.getFolderId(), actionDate, authenticationID,
          1, "1 note delete",
          1, true, false, subject, notificationMessage, conn);
    }
  }

  private final void deleteNotesOfFolderOrDocument (String authenticationID, Long folderID, Long documentID, Connection conn)
    throws PortalException
  {

    NoteDao noteDaoObj = new NoteDao (getRequestContext(), null);

    if (folderID != null)
    {
      Log.info ("Deleting all notes for folder with ID "+folderID+" requested by SecSign ID "+authenticationID+".");
    }
    if (documentID != null)
    {
      Log.info ("Deleting all notes for document with ID "+documentID+" requested by SecSign ID "+authenticationID+".");
    }

    // delete all flags
    long rows;
    NoteFlagsDao shareFlafsDao  = new NoteFlagsDao(getRequestContext(), null);
    NoteFlags shareFlagsFilter  = new NoteFlags();

    // The subquery template selects note IDs (id set to 0L as a placeholder) from the Note table,
    // filtered by the folder and/or document. Flags are deleted by membership in that subquery,
    // before the notes, so no orphan flags remain.
    Note noteFilterObj = new Note();
    noteFilterObj.setId (0L);
    
    Note intFilterObj = new Note();
    intFilterObj.setFolderId (folderID);
    intFilterObj.setDocumentId (documentID);
    intFilterObj.setTableName ("Note");
    intFilterObj.setSelection (noteFilterObj);

    try
    {
      // flags of all notes of the folder or document
      shareFlagsFilter.addCondition ("noteId", 12, intFilterObj);
      rows = shareFlafsDao.delete (shareFlagsFilter, conn);
      Log.verbose ("Removed "+rows+" notes from the database.");
    }
    catch (Exception e)
    {
      throw new PortalException ("Could not delete note flags from the data base: "+e.getMessage(), e);
    }

    // delete all notes
    Note object = new Note();
    object.setFolderId(folderID);
    object.setDocumentId (documentID);

    try 
    {
      // If both IDs are null, the filter carries no folder or document condition. That may match
      // far more rows than intended, so callers should pass at least one.
      rows = noteDaoObj.delete (object, conn);
    }
    catch (Exception e) 
    {
      throw new PortalException ("Could not delete notes for folder with ID " + folderID + " or document with ID "+ documentID +" requested by the SecSign ID "+authenticationID, 1090001, e);
    }

    if (folderID != null)
      Log.verbose ("Deleted "+rows+" notes for folder with ID "+folderID+" requested by SecSign ID "+authenticationID+".");
    if (documentID != null)
      Log.verbose ("Deleted "+rows+" notes for document with ID "+documentID+" requested by SecSign ID "+authenticationID+".");
  }


  public SecSignUser[] searchUserProfiles (String[] queryCriteria, long offset,  Connection conn)
      throws PortalException 
  {
    // A null or empty keyword list returns null, and no request is made to the ID server.
    if (queryCriteria == null || queryCriteria.length < 1)
      return null;

    Log.info ("Retrieving profile information of SecSign IDs for keywords '"
        +Arrays.toString(queryCriteria)+"' from ID server.");

      Map<String, SecSignUser> userSet = new HashMap<String, SecSignUser>();

      try 
      {
        UserSearchRequest request = (UserSearchRequest) newRequest(new UserSearchRequest());
        request.setKeywords (queryCriteria);
        request.setIncludeProfile (Boolean.TRUE);
        request.setOffset (offset);
        request.setContactType (ContactType.SECSIGN_ID);

        UserSearchResponse response = getRequestContext().getSecPkiApi().searchUser (request);
        // Any non-zero status from the ID server counts as failure and is raised as a
        // PortalException.
        if (response.getStatusCode() != 0)
        {
          Log.error ("Could not get profile information of SecSign IDs for keywords '"
              +Arrays.toString(queryCriteria)+"' from ID server: "+response.getStatusMsg()+" ("+response.getStatusCode()+")");
          throw new PortalException (response.getStatusCode() + ": " + response.getStatusMsg());
        }

        int arraysize = response.getResultCount();
        for (int i=0; i<arraysize; i++)
        {          
          SecSignUser user = new SecSignUser();;
          user.readFrom (response, i);
          // Results are keyed by SecSign ID, so a duplicate in the response overwrites the earlier
          // entry. The returned array has no guaranteed order.
          userSet.put (user.getSecSignId(), user);
        }
      }
      catch (SecPKIApiException e) 
      {
        Log.verbose ("Error :" + e.getStatus() + ": " + e.getMessage());
        throw new PortalException(e.getStatus() + ": " + e.getMessage(), e);
      }

    return userSet.values().toArray(new SecSignUser[0]);
  }

  /**
   * Describes the single target of a shared access link and, if requested, checks the access of the user to it.
   * Exactly one of the IDs must be set.
   */
  protected String resolveShareTarget(Long documentId, Long messageId, Long folderId, String secSignId, boolean checkAccess,
                                          boolean allowDownload, boolean allowFolder, boolean allowInvite, InetAddress requestingIp,
                                          Connection connection) throws PortalException {
    String target = null;
    if (null != documentId) {
      target = "document with ID " + documentId;
      if (checkAccess) {
        // A document link needs invite access to the folder that holds the document, after the
        // document itself has been checked as accessible.
        requireInviteAccess(getAuthorizedDocument(documentId.intValue(), secSignId, null, null, requestingIp, connection).getFolderId().intValue(),
            secSignId, null, null, requestingIp, connection);
      }
    }
    // The exception is built up front but only thrown when a second ID is set or when none is set
    // at all, so exactly one of the IDs is accepted.
    PortalException tooManyTargets = new PortalException(
        "Only one of the parameters documentId, docFolderId, msgId and msgFolderId may be set when creating a shared access link.", 1000010);
    if (null != messageId) {
      if (null != target) {
        throw tooManyTargets;
      }
      target = "message with ID " + messageId;
      if (checkAccess) {
        checkMessageAccess(messageId.intValue(), secSignId, null, null, true, allowDownload, allowFolder, allowInvite, requestingIp, connection);
      }
    }
    if (null != folderId) {
      if (null != target) {
        throw tooManyTargets;
      }
      target = "folder with ID " + folderId;
      if (checkAccess) {
        requireInviteAccess(folderId.intValue(), secSignId, null, null, requestingIp, connection);
      }
    }
    // Reached with no target when all three IDs are null, which is rejected with the same message
    // as too many targets.
    if (null == target) {
      throw tooManyTargets;
    }
    return target;
  }

  /**
   * Tells whether a SecSign ID has a premium account, taken from the cache or from the SecSign ID Server.
   */
  public boolean hasPremiumAccount(String secSignId) {
    boolean premium;
    // While the cache does not need a refresh the answer comes only from the cache, and a missing
    // entry counts as no premium account.
    if (!accessCache.needsRefresh()) {
      premium = BeanMapper.isTrue(accessCache.getPremiumFlag(secSignId));
      Log.debug("Information whether SecSign ID '" + secSignId + "' has a premium account taken from the cache.");
    } else {
      premium = false;
      try {
        UserGroupRequest request = (UserGroupRequest) newRequest(new UserGroupRequest());
        request.setGroupName("Portal Premium Users");
        PersUsrIdSecSignId[] ids = ((UserGroupMembersResponse) getRequestContext().getSecPkiApi().getUserGroupMembers(request)).getMembers();
        if (ids != null) {
          for (PersUsrIdSecSignId id : ids) {
            // Every member of the group is cached as premium, so later questions about other
            // members need no server call.
            accessCache.putPremiumFlag(id.getSecSignId(), true);
            // Group members are matched without regard to case.
            if (secSignId.equalsIgnoreCase(id.getSecSignId())) {
              premium = true;
            }
          }
        }
        // The requested ID is cached too, as false when it is not a member, so non-members are not
        // asked for again until the next refresh.
        accessCache.putPremiumFlag(secSignId, premium);
      } catch (SecPKIApiException e) {
        Log.error(e, "Failed to ask the SecSign ID Server whether the SecSign ID '" + secSignId + "' has a premium account.");
      }
    }
    Log.debug("SecSign ID '" + secSignId + "' " + (premium ? "has" : "does not have") + " a premium account.");
    return premium;
  }

  public StorageQuota getQuota(String secSignId, boolean onlyMaxValues, Connection connection) throws PortalException {
    long startMillis = System.currentTimeMillis();
    StorageQuota quota = new StorageQuota();
    long usedBytes;
    // With only the maximum values requested the database sum is skipped and the used and free
    // bytes are reported as -1.
    if (onlyMaxValues) {
      usedBytes = -1L;
    } else {
      SdeDocumentDao documentDao = new SdeDocumentDao(getRequestContext(), null);
      Folder ownFolders = new Folder();
      ownFolders.setOwner(secSignId);
      ownFolders.setEntityName("Folder");
      Folder excludedFolders = new Folder();
      // Folders with system flag 1 are excluded from the sum of the used bytes.
      excludedFolders.setSystemFlag(1);
      ownFolders.setExclusion(excludedFolders);
      try {
        SdeDocument filter = new SdeDocument();
        filter.addCondition("folderid", BaseConfig.IN, ownFolders);
        usedBytes = documentDao.sum(filter, "size", connection);
      } catch (Exception e) {
        throw new PortalException("Could not retrieve the sum of the sizes of the documents owned by SecSign ID '" + secSignId + "'", e);
      }
      Log.debug("Content length sum of documents in folders owned by SecSign ID '" + secSignId + "' = " + usedBytes + " bytes.");
    }
    quota.setUsedBytes(usedBytes);
    boolean premium = hasPremiumAccount(secSignId);
    quota.setPremium(premium);
    long maxTotalBytes;
    if (premium) {
      // The limits are held in megabytes and converted with long arithmetic; for example 500 MB
      // give 500 * 1024 * 1024 = 524288000 bytes.
      maxTotalBytes = premiumQuotaMb * 1024L * 1024L;
      quota.setMaxDocumentBytes(premiumMaxDocSizeMb * 1024L * 1024L);
      quota.setDownloadLimitBytes(this.premiumDownloadLimitMb * 1024L * 1024L);
    } else {
      maxTotalBytes = freeQuotaMb * 1024L * 1024L;
      quota.setMaxDocumentBytes(freeMaxDocSizeMb * 1024L * 1024L);
      quota.setDownloadLimitBytes(freeDownloadLimitMb * 1024L * 1024L);
    }
    quota.setMaxTotalBytes(maxTotalBytes);
    long freeBytes;
    if (onlyMaxValues) {
      freeBytes = -1L;
    } else {
      freeBytes = maxTotalBytes - usedBytes;
      // Free space never goes below zero, even when the used bytes already exceed the maximum.
      if (freeBytes < 0L) {
        freeBytes = 0L;
      }
    }
    quota.setFreeBytes(Long.valueOf(freeBytes));
    Log.debug("Quota calculation " + (onlyMaxValues ? "(only max values) " : "") + "took "
        + (System.currentTimeMillis() - startMillis) + " ms.");
    return quota;
  }

  public PortalApiApp getApiApp(String applicationId, Connection connection) throws PortalException {
    try {
      return new PortalApiAppDao(getRequestContext(), null).findByApplicationId(applicationId, connection);
    } catch (Exception e) {
      throw new PortalException("Could not retrieve application with application ID '" + applicationId + "'.", e);
    }
  }

  public FolderStatusHstry[] getFolderHistory(String secSignId, long folderId, Date date, int maxEntries, Connection connection)
      throws PortalException {
    try {
      // Any access failure is reported with error code 5000000, whatever the original cause was.
      requireReadAccess(folderId, secSignId, null, null, null, connection);
    } catch (PortalException e) {
      throw new PortalException("user has not the rights to update flags of folder", 5000000, e);
    }
    FolderStatusHstryDao historyDao = new FolderStatusHstryDao(getRequestContext(), null);
    FolderStatusHstry filter = new FolderStatusHstry();
    filter.setFolderId(Long.valueOf(folderId));
    filter.setOrderBy("statusChangeDate DESC");
    // A value of zero or less for maxEntries returns all entries.
    if (maxEntries > 0) {
      filter.setLimit(maxEntries);
    }
    List list;
    try {
      // The list is copied so that entries can be removed while iterating.
      list = new ArrayList<>(historyDao.find(filter, connection));
    } catch (Exception e) {
      throw new PortalException("Could not retrieve folder history list for folder '" + folderId + "' requested by SecSign ID '" + secSignId
          + "'.", 3000000, e);
    }
    if (!list.isEmpty()) {
      // Entries of change type 1 are not returned.
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        if (((FolderStatusHstry) iterator.next()).getChangeTypeId().longValue() == 1L) {
          iterator.remove();
        }
      }
      return (FolderStatusHstry[]) list.toArray(new FolderStatusHstry[0]);
    }
    // Returns null rather than an empty array when there is no history entry.
    return null;
  }

  public DocStatusHstry[] getDocumentHistory(String secSignId, long documentId, Date date, int maxEntries, Connection connection)
      throws PortalException {
    try {
      // The document must be accessible with download rights before its history is returned.
      checkDocumentAccess(documentId, secSignId, null, null, false, true, false, false, null, connection);
    } catch (PortalException e) {
      throw new PortalException("user has not the rights to update flags of folder", 5000000, e);
    }
    DocStatusHstryDao historyDao = new DocStatusHstryDao(getRequestContext(), null);
    DocStatusHstry filter = new DocStatusHstry();
    filter.setDocumentId(Long.valueOf(documentId));
    filter.setOrderBy("statusChangeDate DESC");
    if (maxEntries > 0) {
      filter.setLimit(maxEntries);
    }
    List list;
    try {
      list = historyDao.find(filter, connection);
    } catch (Exception e) {
      throw new PortalException("Could not retrieve document history list for document '" + documentId + "' requested by SecSign ID '"
          + secSignId + "'.", 3000000, e);
    }
    if (!list.isEmpty()) {
      return (DocStatusHstry[]) list.toArray(new DocStatusHstry[0]);
    }
    // Returns null rather than an empty array when there is no history entry.
    return null;
  }

  /**
   * Collects the folder and document history entries relevant for a SecSign ID, newest first.
   */
  public List<StatusHstry> getStatusHistory(String secSignId, Date since, boolean ownChangesOnly, Connection connection) throws PortalException {
    FolderStatusHstryDao folderHistoryDao = new FolderStatusHstryDao(getRequestContext(), null);
    DocStatusHstryDao documentHistoryDao = new DocStatusHstryDao(getRequestContext(), null);
    FolderStatusHstry folderFilter = new FolderStatusHstry();
    DocStatusHstry documentFilter = new DocStatusHstry();
    List folderEntries;
    List documentEntries;
    try {
      if (ownChangesOnly) {
        FolderStatusHstry ownFolderChanges = new FolderStatusHstry();
        DocStatusHstry ownDocumentChanges = new DocStatusHstry();
        ownFolderChanges.addCondition("changedBySecSignId", BaseConfig.EQ, secSignId);
        ownDocumentChanges.addCondition("changedBySecSignId", BaseConfig.EQ, secSignId);
        // Change type 1 is excluded from the folder changes made by the SecSign ID itself.
        folderFilter.addCondition("changeTypeId", BaseConfig.NE, Long.valueOf(1L));
        if (since != null) {
          folderFilter.setOrderBy("statusChangeDate DESC");
          folderFilter.addCondition("statusChangeDate", BaseConfig.GT, since);
          documentFilter.setOrderBy("statusChangeDate DESC");
          documentFilter.addCondition("statusChangeDate", BaseConfig.GT, since);
        }
        folderFilter.addCondition(ownFolderChanges);
        documentFilter.addCondition(ownDocumentChanges);
      } else {
        // Ids of all folders the SecSign ID can access, used to find changes by others in shared
        // folders.
        List accessibleFolders = collectAcceptedFolders(secSignId, null, true, false, true, connection);
        List accessibleFolderIds = new ArrayList<>();
        for (Folder folder : (List<Folder>) accessibleFolders) {
          accessibleFolderIds.add(folder.getId());
        }
        Folder excludedFolders = new Folder();
        // Only folders whose deleted flag is not 0 are left out of the own folders.
        excludedFolders.setDeletedFlag(Long.valueOf(0L));
        Folder ownFolders = new Folder();
        ownFolders.setOwner(secSignId);
        ownFolders.setEntityName("Folder");
        ownFolders.setExclusion(excludedFolders);
        FolderAccess excludedAccess = new FolderAccess();
        excludedAccess.setAccessFlags(Long.valueOf(0L));
        FolderAccess ownAccess = new FolderAccess();
        ownAccess.setSecSignId(secSignId);
        ownAccess.setAccepted(Boolean.valueOf(false));
        ownAccess.setEntityName("FolderAccess");
        ownAccess.setExclusion(excludedAccess);
        FolderStatusHstry invitations = new FolderStatusHstry();
        // Change type 9 entries name the SecSign ID as affected user, limited to folders whose
        // access the ID has not accepted yet.
        invitations.setChangeTypeId(Long.valueOf(9L));
        invitations.setAffectedSecSignId(secSignId);
        invitations.addCondition("folderId", BaseConfig.IN, ownAccess);
        FolderStatusHstry othersOwnFolderChanges = new FolderStatusHstry();
        DocStatusHstry othersOwnDocumentChanges = new DocStatusHstry();
        FolderStatusHstry othersSharedFolderChanges = new FolderStatusHstry();
        DocStatusHstry othersSharedDocumentChanges = new DocStatusHstry();
        // In all these filters changes made by the SecSign ID itself are left out.
        othersOwnFolderChanges.addCondition("changedBySecSignId", BaseConfig.NE, secSignId);
        othersSharedFolderChanges.addCondition("changedBySecSignId", BaseConfig.NE, secSignId);
        othersOwnDocumentChanges.addCondition("changedBySecSignId", BaseConfig.NE, secSignId);
        othersSharedDocumentChanges.addCondition("changedBySecSignId", BaseConfig.NE, secSignId);
        othersOwnFolderChanges.addCondition("folderId", BaseConfig.IN, ownFolders);
        othersOwnDocumentChanges.addCondition("folderId", BaseConfig.IN, ownFolders);
        othersSharedFolderChanges.addCondition("folderId", BaseConfig.IN, accessibleFolderIds);
        othersSharedDocumentChanges.addCondition("folderId", BaseConfig.IN, accessibleFolderIds);
        othersOwnFolderChanges.addCondition("changeTypeId", BaseConfig.NE, Long.valueOf(1L));
        othersSharedFolderChanges.addCondition("changeTypeId", BaseConfig.NE, Long.valueOf(1L));
        if (since != null) {
          invitations.addCondition("statusChangeDate", BaseConfig.GT, since);
          othersOwnFolderChanges.addCondition("statusChangeDate", BaseConfig.GT, since);
          othersSharedFolderChanges.addCondition("statusChangeDate", BaseConfig.GT, since);
          othersOwnDocumentChanges.addCondition("statusChangeDate", BaseConfig.GT, since);
          othersSharedDocumentChanges.addCondition("statusChangeDate", BaseConfig.GT, since);
          folderFilter.setOrderBy("statusChangeDate DESC");
          documentFilter.setOrderBy("statusChangeDate DESC");
        }
        folderFilter.addOrFilter(othersOwnFolderChanges);
        folderFilter.addOrFilter(invitations);
        // With no accessible folders an IN condition on an empty id list would be built, so only
        // the changes in own folders are queried for documents.
        if (!accessibleFolderIds.isEmpty()) {
          folderFilter.addOrFilter(othersSharedFolderChanges);
          documentFilter.addOrFilter(othersSharedDocumentChanges);
          documentFilter.addOrFilter(othersOwnDocumentChanges);
        } else {
          documentFilter = othersOwnDocumentChanges;
        }
      }
      // Both lists are copied so that entries can be removed or added below.
      folderEntries = new ArrayList<>(folderHistoryDao.find(folderFilter, connection));
      documentEntries = new ArrayList<>(documentHistoryDao.find(documentFilter, connection));
      if (!ownChangesOnly) {
        // Document change types 17 and 18 are added when they name the SecSign ID as affected
        // user, even if the change happened in a folder not matched above.
        DocStatusHstry changeType17 = new DocStatusHstry();
        changeType17.setAffectedSecSignId(secSignId);
        changeType17.setChangeTypeId(Long.valueOf(17L));
        DocStatusHstry changeType18 = new DocStatusHstry();
        changeType18.setAffectedSecSignId(secSignId);
        changeType18.setChangeTypeId(Long.valueOf(18L));
        if (since != null) {
          changeType17.addCondition("statusChangeDate", BaseConfig.GT, since);
          changeType18.addCondition("statusChangeDate", BaseConfig.GT, since);
        }
        DocStatusHstry affectedChanges = new DocStatusHstry();
        affectedChanges.addOrFilter(changeType17);
        affectedChanges.addOrFilter(changeType18);
        List affectedEntries = documentHistoryDao.find(affectedChanges, connection);
        if (!affectedEntries.isEmpty()) {
          if (!documentEntries.isEmpty()) {
            documentEntries.addAll(affectedEntries);
          } else {
            // When no other document entry exists the result of the query is used as it is,
            // without a copy.
            documentEntries = affectedEntries;
          }
        }
      }
    } catch (Exception e) {
      throw new PortalException("Could not retrieve folder history list for SecSign ID '" + secSignId + "'.", e);
    }
    FolderStatusHstry[] folderHistory;
    if (folderEntries.isEmpty()) {
      folderHistory = new FolderStatusHstry[0];
    } else {
      // Leave out the change types that are not shown in the history.
      int removed = 0;
      Iterator iterator = folderEntries.iterator();
      while (iterator.hasNext()) {
        long changeType = ((FolderStatusHstry) iterator.next()).getChangeTypeId();
        // Folder change types 1, 3, 13 to 17, 19, 28 and 30 are dropped; every other type is kept.
        if (changeType != 1L && changeType != 3L && changeType != 28L && changeType != 30L && changeType != 13L
            && changeType != 14L && changeType != 15L && changeType != 16L && changeType != 17L
            && changeType != 19L) {
          continue;
        }
        iterator.remove();
        removed++;
      }
      Log.debug("Filtered out " + removed + " folder status history entries.");
      folderHistory = (FolderStatusHstry[]) folderEntries.toArray(new FolderStatusHstry[0]);
    }
    DocStatusHstry[] documentHistory;
    if (documentEntries.isEmpty()) {
      documentHistory = new DocStatusHstry[0];
    } else {
      // Only the view of own changes drops document change types 17 and 18; the other view adds
      // them explicitly.
      if (ownChangesOnly) {
        int removed = 0;
        Iterator iterator = documentEntries.iterator();
        while (iterator.hasNext()) {
          long changeType = ((DocStatusHstry) iterator.next()).getChangeTypeId();
          if (changeType != 17L && changeType != 18L) {
            continue;
          }
          iterator.remove();
          removed++;
        }
        Log.debug("Filtered out " + removed + " document status history entries.");
      }
      documentHistory = (DocStatusHstry[]) documentEntries.toArray(new DocStatusHstry[0]);
    }
    List combined = new ArrayList<>();
    combined.addAll(Arrays.asList(folderHistory));
    combined.addAll(Arrays.asList(documentHistory));
    combined.sort((Comparator<StatusHstry>) (first, second) -> {
      // Entries without a change date sort to the front whenever they are the first argument; a
      // null date on the second argument reaches compareTo with null.
      if (first.getStatusChangeDate() == null) {
        return -1;
      }
      // The comparison is negated so that the newest entries come first, matching the descending
      // order requested from the database.
      return -first.getStatusChangeDate().compareTo(second.getStatusChangeDate());
    });
    return combined;
  }

  private final long getContentLengthSum(long[] documentIds, Connection connection) throws PortalException {
    SdeDocumentDao documentDao = new SdeDocumentDao(getRequestContext(), null);
    long sum;
    try {
      sum = documentDao.sum(collectDocumentsForMessages(documentIds, false, null, connection), "ContentLength", connection);
    } catch (Exception e) {
      throw new PortalException("Could not retrieve the sum of the sizes of the documents with the specified IDs.", e);
    }
    Log.debug("Content length sum of documents with the specified IDs = " + sum + " bytes.");
    return sum;
  }

  public Folder[] getFoldersWithContentSize(String secSignId, Connection connection) throws PortalException {
    // All folders of the SecSign ID are loaded so that each one can get its content size.
    Folder[] folders = getFolders((String) null, secSignId, (Long) null, (String[]) null, false, false, false, false, false,
        connection);
    long total = 0L;
    int count = 0;
    if (folders != null) {
      SdeDocumentDao documentDao = new SdeDocumentDao(getRequestContext(), null);
      SdeDocument filter = new SdeDocument();
      count = folders.length;
      for (int index = 0; index < count; index++) {
        Folder folder = folders[index];
        // One filter object is reused; only its folder ID changes on each pass.
        filter.setFolderId(folder.getId());
        long contentLength;
        try {
          contentLength = documentDao.sum(filter, "size", connection);
        } catch (Exception e) {
          // A single failing folder aborts the whole call, so no partial sizes are returned.
          throw new PortalException("Could not retrieve the sum of the sizes of the documents in the specified folder.",
              e);
        }
        folder.setContentSize(contentLength);
        total += contentLength;
      }
    }
    Log.debug("Content size of " + count + " folder is in total " + total + " bytes.");
    return folders;
  }

  protected void updateDocumentHistory(long documentId, Date date, String secSignId, int changeType, String comment, boolean insertStatus,
                                               Connection connection) {
    try {
      // Failures are only logged, so a missing document never stops the caller.
      recordDocumentStatus(findSingleDocument(null, documentId, connection), date, secSignId, changeType, comment, insertStatus, connection);
    } catch (PortalException e) {
      Log.error(e, "Cannot update document history for document '" + documentId + "'.");
    }
  }

  /**
   * Updates the status entry of a document (inserting it if there is none yet) and adds the change to its history.
   */
  protected void recordDocumentStatus(SdeDocument document, Date date, String secSignId, int changeType, String comment, boolean insertStatus,
                                           Connection connection) {
    DocStatusDao statusDao = new DocStatusDao(getRequestContext(), null);
    DocStatusHstryDao historyDao = new DocStatusHstryDao(getRequestContext(), null);
    DocStatus status = new DocStatus();
    status.setDocumentId(document.getId());
    status.setName(document.getName());
    status.setFolderId(document.getFolderId());
    status.setSignatureState(document.getSignatureState());
    status.setEncryptionState(document.getEncryptionState());
    status.setCreationDate(document.getDateCreated());
    // Change types 13, 16 and 18 do not change the last modified date of an existing status entry.
    if (changeType != 16 && changeType != 13 && changeType != 18) {
      status.setLastModified(date);
    }
    status.setChangedBySecSignId(secSignId);
    status.setChangeTypeId(Long.valueOf(changeType));
    status.setComment(comment);
    DocStatusHstry historyEntry = new DocStatusHstry();
    BaseDao.copyFields(status, historyEntry, true);
    historyEntry.setStatusChangeDate(date);
    // the entry's status is the change made
    historyEntry.setStatus(Long.valueOf(changeType));
    if (!insertStatus) {
      DocStatus match = new DocStatus();
      match.setDocumentId(document.getId());
      long updated = 0L;
      try {
        updated = statusDao.update(status, match, connection);
      } catch (Exception e) {
        Log.error(e, "Could not update folder status entry for folder '" + document.getId() + "'.");
      }
      // When no status row was updated, or the update failed, a new status entry is inserted
      // instead.
      if (0L == updated) {
        insertStatus = true;
      }
    }
    if (insertStatus) {
      // A newly inserted status always gets a last modified date, whatever the change type.
      status.setLastModified(date);
      try {
        statusDao.insert(status, connection);
      } catch (Exception e) {
        Log.error(e, "Could not update document history entry for document '" + document.getId() + "'.");
      }
    }
    // The history entry is written even when writing the status failed; all errors here are only
    // logged.
    try {
      historyDao.insert(historyEntry, connection);
    } catch (Exception e) {
      Log.error(e, "Could not insert document status change of document '" + document.getId() + "' into history.");
    }
  }

  @Override
  protected void updateFolderHistory(long folderId, Date date, String secSignId, int changeType, String comment, int changeDetail, boolean updateParents,
                                     boolean insertStatus, String initiatorName, String initiatorAddress, Connection connection) throws PortalException {
    Log.debug("Update folder history for folder with ID " + folderId + " for SecSign ID '" + secSignId + "' with changeType " + changeType + " ("
        + FolderChangeType.nameOf(changeType) + ").");
    recordFolderStatus(loadFolder(folderId, null, null, null, true, true, false, connection), date, secSignId, changeType, comment,
        changeDetail, updateParents, insertStatus, initiatorName, initiatorAddress, connection);
  }

  /**
   * Updates the status entry of a folder (inserting it if there is none yet), adds the change to its history and,
   * if requested and all went well, notifies about the change and marks the parent folder as modified.
   */
  protected void recordFolderStatus(Folder folder, Date date, String secSignId, int changeType, String comment, int changeDetail,
                                              boolean updateParents, boolean insertStatus, String initiatorName, String initiatorAddress,
                                              Connection connection) throws PortalException {
    // A folder that cannot be found is skipped without an error.
    if (folder == null) {
      return;
    }
    FolderStatusDao statusDao = new FolderStatusDao(getRequestContext(), null);
    FolderStatusHstryDao historyDao = new FolderStatusHstryDao(getRequestContext(), null);
    FolderStatus status = new FolderStatus();
    status.setFolderId(folder.getId());
    status.setParentFolderId(folder.getParentId());
    status.setName(folder.getName());
    status.setLastModified(date);
    status.setChangedBySecSignId(secSignId);
    status.setChangeTypeId(Long.valueOf(changeType));
    status.setComment(comment);
    status.setChangeDetail(Integer.valueOf(changeDetail));
    FolderStatusHstry historyEntry = new FolderStatusHstry();
    BaseDao.copyFields(status, historyEntry, true);
    // the entry's time and status (the change made), as a document's history entry has them
    historyEntry.setStatusChangeDate(date);
    historyEntry.setStatus(Integer.valueOf(changeType));
    int failed = 0;
    if (!insertStatus) {
      FolderStatus match = new FolderStatus();
      match.setFolderId(folder.getId());
      long updated = 0L;
      try {
        updated = statusDao.update(status, match, connection);
      } catch (Exception e) {
        failed = 1;
        Log.error(e, "Could not update folder status entry for folder '" + folder.getId() + "'.");
      }
      // A failed update also leaves the count at zero, so an insert is tried next.
      if (0L == updated) {
        insertStatus = true;
      } else if (1L != updated) {
        throw new PortalException("The database updated " + updated + " folder status entries for folder '" + folder.getId()
            + "' although there should be exactly one with ID " + folder.getId() + ".", 3000000);
      }
    }
    if (insertStatus) {
      try {
        statusDao.insert(status, connection);
      } catch (Exception e) {
        failed = 1;
        Log.error(e, "Could not update folder history entry for folder '" + folder.getId() + "'.");
      }
    }
    try {
      historyDao.insert(historyEntry, connection);
    } catch (Exception e) {
      failed = 1;
      Log.error(e, "Could not insert folder status change of folder '" + folder.getId() + "' into history.");
    }
    // Notification and the parent update happen only when all three database writes worked.
    if (failed == 0 && updateParents) {
      try {
        Long parentId = folder.getParentId();
        String name = folder.getName();
        // A notification is sent only when the folder has notification settings and both initiator
        // name and address are given.
        if (folder.getNotification() != null && initiatorName != null && initiatorAddress != null) {
          notifyFolderAccessUsers(folder.getAccesses() == null ? new FolderAccess[0] : folder.getAccesses(), folder, secSignId, 28 == changeType, initiatorName, initiatorAddress, connection);
        }
        if (parentId != null) {
          // The parent is marked with change type 1, which recurses up the folder tree until a
          // folder without a parent is reached.
          updateFolderHistory(parentId.longValue(), date, secSignId, 1, name, 1, updateParents, false, initiatorName, initiatorAddress, connection);
        }
      } catch (PortalException e) {
        Log.error(e, "Could not get parent folder id to update lastModified field for folder '" + folder.getId() + "'.");
        // Database errors with code 3000000 are passed on; any other error while updating the
        // parents is only logged.
        if (e.getErrorCode() == 3000000) {
          throw e;
        }
      }
    }
  }

  /**
   * Stores the HTTP referrer of a browser and returns the random cookie value that identifies the entry.
   */
  public String saveHttpReferrer(@NotNull InetAddress browserAddress, String userAgent, @NotNull String referrerUrl, Connection connection)
      throws PortalException {
    Objects.requireNonNull(browserAddress, "Missing the browser's IP address in save-HTTP-referrer-request.");
    Objects.requireNonNull(referrerUrl, "Missing the browser's referrer in save-HTTP-referrer-request.");
    HttpReferrerDao referrerDao = new HttpReferrerDao(getRequestContext(), null);
    Log.info("Saving the HTTP referrer '" + referrerUrl + "' of the browser at IP " + browserAddress.getHostAddress()
        + " in the database. User agent: " + userAgent);
    // 16 random bytes encode to a 24-character Base64 cookie that identifies the referrer entry.
    byte[] randomBytes = RandomBytes.generate(16);
    String cookie = new String(Base64Codec.encode(randomBytes, false), StandardCharsets.UTF_8);
    HttpReferrer referrer = new HttpReferrer();
    referrer.setReferrer(referrerUrl);
    referrer.setIpAddress(browserAddress.getHostAddress());
    referrer.setUserAgent(userAgent);
    referrer.setCookie(cookie);
    try {
      referrerDao.insert(referrer, connection);
      return cookie;
    } catch (SQLException dbException) {
      String description = "Could not save the HTTP referrer in the database.";
      Log.error(dbException, description + ": " + dbException.getSQLState());
      throw new PortalException(description, 3000000, dbException);
    } catch (Exception e) {
      String description = "Could not save the HTTP referrer in the database.";
      Log.error(e, description);
      throw new PortalException(description, 3000000, e);
    }
  }

  /**
   * Stores a login of a SecSign ID, linked to the HTTP referrer entry of the given cookie if exactly one exists.
   */
  public void saveLoginInfo(@NotNull String secSignId, String cookie, Connection connection) throws PortalException {
    Objects.requireNonNull(secSignId, "Missing the SecSign ID in save-login-info-request.");
    PortalLoginDao loginDao = new PortalLoginDao(getRequestContext(), null);
    Log.info("Saving information about the login of SecSign ID '" + secSignId + "' in the database.");
    Long referrerId = null;
    if (null != cookie) {
      HttpReferrerDao referrerDao = new HttpReferrerDao(getRequestContext(), null);
      HttpReferrer filter = new HttpReferrer();
      filter.setCookie(cookie);
      HttpReferrer excluded = new HttpReferrer();
      // Referrer entries with deleted flag 1 are not matched.
      excluded.setDeletedFlag(Long.valueOf(1L));
      filter.setExclusion(excluded);
      List list = null;
      try {
        list = referrerDao.find(filter, connection);
      } catch (Exception e) {
        String description = "Could not get the the HttpReferrer entry for the cookie '" + cookie + "': " + e.getMessage();
        Log.exception(e);
        Log.warn(description);
      }
      int count = null == list ? 0 : list.size();
      // With no entry, several entries or a failed query the login is stored without a referrer
      // link.
      if (count != 1) {
        Log.warn("Found " + count + " HttpReferrer entries for the cookie '" + cookie + "' instead of one.");
      } else {
        referrerId = ((HttpReferrer) list.get(0)).getId();
      }
    }
    PortalLogin login = new PortalLogin();
    login.setHttpReferrerId(referrerId);
    login.setSecSignId(secSignId);
    try {
      loginDao.insert(login, connection);
      return;
    } catch (Exception e) {
      String description = "Could not save the login information in the database.";
      Log.error(e, description);
      throw new PortalException(description, 3000000, e);
    }
  }


    /**
     * Gets the login id of the user
     * @param userId ID of the user
     * @return login id
     * @throws PortalException
     */
    public long getLoginId(@NotNull String userId, Connection conn) throws PortalException
    {
        Objects.requireNonNull(userId, "Missing the Nimbus ID in save-login-info-request.");
        PortalLoginDao loader = new PortalLoginDao(getRequestContext(), null);
        Log.info("Getting information about the login of Nimbus ID '" + userId + "' in the database.");
        PortalLogin login = new PortalLogin();
        login.setSecSignId(userId);
        try {
            return loader.loadLoginInfo(login, conn);
        }
        catch (Exception ex) {
            String s = "Could not get information about logins of Nimbus ID '" + userId + "'";
            Log.error(ex, s);
            throw new PortalException(s, 3000000, ex);
        }
    }



    public void sendEmail(@NotNull String toAddress, boolean confirmedEmail, @NotNull String senderId, String subject, String body)
    {
        Objects.requireNonNull(senderId,  "Cannot send e-mail since the sender's Nimbus ID is null.");
        Objects.requireNonNull(toAddress,  "Cannot send e-mail since the receiver is null.");

        // Mail to an unconfirmed address is only logged and never sent.
        if (!confirmedEmail)
        {
            Log.notice("Portal cound not send an e-mail to " + toAddress + " with subject: '" + subject + "' since the receiver did not confirm his e-mail address yet.");
            return;
        }

        String from = getRequestContext().getConfiguration().getDefaultSenderAddress();
        Objects.requireNonNull(from,  "Cannot send e-mail since the from address in the properties is null.");
        // Insert the sender's ID in front of the address part of the configured from address.
        int p1 = from.indexOf('<');
        // With a from address such as "Portal <x@y>", the sender id is put in brackets before the
        // '<'; an address without '<', or starting with it, is used unchanged.
        if (p1 > 0)
        {
            from = from.substring(0, p1) + " (" + senderId + ")" + from.substring(p1);
        }
        Log.notice("Portal is sending an e-mail to '" + toAddress + "' from '" + senderId + "'. Subject: '" + subject + "'.");
        try
        {
            new EmailSender(getRequestContext().getConfiguration()).send(from, List.of(toAddress), subject, body);
        }
        catch ( PortalException ex )
        {
            Log.error(ex, "Portal could not send an e-mail to " + toAddress + " with subject: '" + subject + "'");
        }
    }

    public void sendEmailConfirmation(String userId, String code, Connection conn) throws PortalException
    {
        EmailConfirmRequest ecr = newRequest(new EmailConfirmRequest());
        ecr.setUserId(userId);
        SecPKIApiIntern secpki = getRequestContext().getSecPkiApi();
        try
        {
            secpki.sendEmailAddressConfirmation(ecr, true);
        }
        catch (SecPKIApiException ex )
        {
            final String msg = ex.getMessage();
            final String errMsg = "Error sending mail to Nimbus ID '" + userId + "': " + ex.getStatus() + ": " + msg;

            throw new PortalException(errMsg, ex.getStatus(), ex);
        }
        Log.info("Sent email to Nimbus ID '" + userId + "' for email address confirmation");
    }

    /**
     * Sends an email to the folder owner and to the users of the accepted shared folder accesses
     * @param subject The email topic
     * @param body The email body
     */
    private final void notifyFolderAccessUsers(FolderAccess[] accesses, Folder folder, String ownerId, boolean includeOwner, String subject, String body, Connection conn)
    {
        // A set, so an owner who is also an accepted access user is mailed only once.
        HashSet<String> emails = new HashSet<>();

        String folderOwner = folder.getOwner();
        // The folder owner is mailed unless the owner is the acting user, in which case
        // includeOwner decides.
        if (!folderOwner.equals(ownerId) || includeOwner)
        {
            emails.add(folderOwner);
        }

        for (FolderAccess ac: accesses)
        {
            // Only accepted and shared accesses are notified, and never the acting user.
            if (!ac.isAccepted())
            {
                continue;
            }
            if (!ac.getActive())
                continue;

            String email = ac.getSecSignId();
            if ( email != null && !email.equals(ownerId) )
            {
                emails.add(email);
            }
        }

        if (emails.isEmpty())
        {
            return;
        }
        String[] emailRec = emails.toArray(new String[0]);

        try
        {
            SecSignUser[] accs = getSecSignIdDetails(emailRec, conn);
            if (accs != null)
            {
                for (SecSignUser acc: accs)
                {
                    if (acc != null && Boolean.TRUE.equals(acc.isMailEnabled()))
                    {
                        String recEmail = acc.getEmail();
                        if ( recEmail != null && !recEmail.isEmpty() && acc.isMailEnabled() )
                        {
                            //send email
                            sendEmail(recEmail, Boolean.TRUE.equals(acc.isEmailConfirmed()), acc.getUserId(), subject, body);
                        }

                    }
                }
            }
        }
        catch (Exception ex) {
            Log.error(ex);
        }
    }

    public void notifyInvitationResponse(String userId, String inviterId, String folderName, boolean accept, Connection conn)
    {
        if (inviterId == null || inviterId.isEmpty())
            return;

        // No mail is sent when users answer their own invitation; the comparison ignores case.
        if (inviterId.equalsIgnoreCase(userId))
        {
            return;
        }

        String subject;
        String body;

        try
        {
            SecSignUser acc = getUserDetail(inviterId, conn);
            if (acc != null)
            {
                String email = acc.getEmail();
                if ( email != null && !email.isEmpty() )
                {
                    if (acc.isMailEnabled())
                    {
                        subject = "Invitation to share a folder was " + (accept ? "accepted" : "rejected") + " by " + userId;
                        body = "Your invitation to share folder (" + folderName + ") was " + (accept ? "accepted" : "rejected") + " by " + userId + ".";
                        sendEmail(email, Boolean.TRUE.equals(acc.isEmailConfirmed()), userId, subject, body);
                    }

                }
            }
        } catch (Exception ex)
        {
            Log.error(ex, "Could not send an e-mail about the " + (accept ? "accepted" : "rejected") + " folder invitation");
        }

    }


    /**
     * Creates a PortalDesktopUpload and starts accepting parts.
     * @return The objectKey of this Portal Desktop Upload
     * @throws PortalException
     */
    public String startUpload(String userId, long folderId, long documentId, long totalSize, String encryptionKey, int md5Hash) throws PortalException
    {
        int uploadStorageMode;

    	try{
    		uploadStorageMode = getRequestContext().getConfiguration().getUploadStorageMode();
    	}catch(NumberFormatException ex){
    		throw new PortalException(ex.getMessage(), 1000001, ex);
    	}

        try
        {
            UploadPart upload;

            if (null != s3Client && uploadStorageMode == 3)
            {
                upload = new S3Upload(userId, folderId, documentId, totalSize, encryptionKey, md5Hash, this);
            }
            else
            {
                upload = new LocalFileUpload(userId, folderId, documentId, totalSize, encryptionKey, md5Hash, this);
            }

            String objectKey = upload.newTempKey();
            // The temp key is redrawn until no pending upload uses it, so an existing upload is
            // never overwritten in the map.
            while (this.pendingRequests.get(objectKey) != null)
            {
                objectKey = upload.newTempKey();
            }
            // The upload is registered only when it holds a temp key; otherwise null is returned
            // and later part calls report the key as not found.
            if (upload.getTempKey() != null)
            {
                pendingRequests.put(upload.getTempKey(), upload);
            }
            // The upload is put in the map before begin(), so if begin() throws the entry stays
            // registered.
            upload.begin();

            return upload.getTempKey();
        }
        catch(IOException ex )
        {
            throw new PortalException("Could not initiate an Portal Desktop Upload: " + ex.getMessage(), 1000001, ex);
        }
    }

    /**
     * Adds a part of a Portal Desktop Upload to the file.
     * @param objectKey The objectKey of the Portal Desktop Upload
     * @param partNumber The partNumber
     * @param buffer The part
     * @throws PortalException
     */
    public void addUploadPart(String objectKey, int partNumber, byte[] buffer ) throws PortalException
    {
        UploadPart upload = this.pendingRequests.get(objectKey);
        if ( upload != null)
        {
            try
            {
                upload.addPart(partNumber, buffer);
            }
            catch( IOException ex)
            {
                throw new PortalException("Could not add an Portal Desktop Upload Part for object key '" + objectKey + "': " + ex.getMessage(), 1000001, ex);
            }
        }
        else
        {
            throw new PortalException("Portal Desktop Upload with object key '" + objectKey + "' not found.", 1000001);
        }
    }

    /**
     * Completes the Portal Desktop Upload and creates the document (file) record in the database,
     * or adds the upload to its pending message with attachments.
     * @param userId The user id
     * @param objectKey The objectKey of the Portal Desktop Upload
     * @return The result message.
     * @throws PortalException
     */
    public PortalResultMsg finishUpload(String userId, String objectKey, Connection conn) throws PortalException
    {
        // Removing first means a second finish with the same key always fails with "not found",
        // even if completing this one throws.
        UploadPart upload = this.pendingRequests.remove(objectKey);
        if ( upload == null )
        {
            throw new PortalException("Portal Desktop Upload with object key '" + objectKey + "' not found.", 1000001);
        }
        long now = System.currentTimeMillis();
        long startTime = upload.getStartTime();
        long duration = now - startTime;
        long fileSize = upload.getTotalSize();
        // Example: 2,048,000 bytes in 1000 ms gives 2,048,000 / 1000 * 1000 / 1024 = 2000 KB/s. A
        // duration of 0 yields Infinity or NaN, which is only logged.
        float kbPerSecond = (float)fileSize / (float)duration * 1000F / 1024;
        Log.debug("Uploaded " + fileSize + " bytes as Portal Desktop Upload in " + duration + " milliseconds at " + kbPerSecond +"KB/s.");

        try
        {
            upload.complete();
            // An upload with an object key belongs to a pending attachment message; it is stored
            // only when the count of pending records equals the expected attachment count held in
            // the session's flags.
            if ( upload.hasObjectKey())
            {
            	UploadSession upw = attachmentMessages.get(upload.getObjectKey());
            	if(upw != null){
            		upw.addPending(upload.createRecord());
            		// With 3 attachments the first two finishes return UploadPendingMsg and the
            		// third stores the message and removes the session.
            		if(upw.getFlags() == upw.getPending().size()){
            			attachmentMessages.remove(upload.getObjectKey());
            			storeMessage(userId,  upw.getLabels(), null, null, upw.getName(), upw.getPayload(), upw.getPending().toArray(new DocumentContent[0]), upw.getSizes(), 1, upw.getDocId(), true, upw.getOffset(), null, conn);
            			return new UploadDoneMsg(0);
            		}else{
            			UploadPendingMsg message = new UploadPendingMsg(0);
                        message.setObjectKey(upload.getObjectKey());

                        return message;
            		}
            	}else{
            		throw new PortalException("Could not complete the Portal Desktop Upload for object key '" + objectKey
            				+ "' because the PortalDesktopMessageWithAttachments with id " + upload.getObjectKey() + " was not found.",
            				1000001);
            	}
            }
            else
            {
                Long length = null;
                // A length of 0 or less is passed on as null.
                if ( upload.getLength() > 0)
                {
                    length = upload.getLength();
                }
                long[] IDs = storeDocuments(userId, null, null, new DocumentContent[]{upload.createRecord()}, true,
                		upload.getOffset(), length, null, conn);
                byte[] encryptionKey = upload.getEncryptionKey();
                DocHashSig signature[] = new DocHashSig[1];
                signature[0] = new DocHashSig();
                signature[0].setDocumentId(IDs[0]);
                // The upload's encryption key is saved as the hash signature of the new document,
                // and the same signature object is attached to the returned document.
                signature[0].setHash(new BinaryValue(encryptionKey));
                saveSignatures(userId, signature, conn);

                SdeDocument msg = getDocument(IDs[0], userId, null, null, null, conn);
                msg.setDocHashSig(signature[0]);
                SetDocumentMsg message = new SetDocumentMsg(0);
                message.setDocument(msg);

                return message;
            }
        }
        catch(IOException ex )
        {
            throw new PortalException("Could not complete the Portal Desktop Upload for object key '" + objectKey + "': " + ex.getMessage(), 1000001, ex);
        }
    }

    /**
     * Cancels a Portal Desktop Upload.
     * @param objectKey The objectKey of the Portal Desktop Upload.
     * @throws ConfigException
     */
    public void cancelUpload(String objectKey) throws ConfigException
    {
        UploadPart part = this.pendingRequests.remove(objectKey);
        if ( part != null )
        {
            part.abort();
        }
        else
        {
            throw new ConfigException("Portal Desktop Upload with object key '" + objectKey + "' not found.");
        }
    }

    /**
     * Cancels a Portal Desktop Download.
     * @param objectKey The object Key
     * @throws ConfigException
     */
    public void cancelDownload(String objectKey) throws ConfigException
    {
        MultipartDownload download = this.downloads.remove(objectKey);
        if (download != null)
        {
            download.close();
        }
        else
        {
            throw new ConfigException("Portal Desktop Download with object key '" + objectKey + "' not found.");
        }
    }

    /**
     * Allocates a download temp file for the parts of a Portal Desktop Download.
     * @param userId The user id
     * @param documentId The documentId
     * @param fileSize The fileSize
     * @param partSize The partSize
     * @return An object key that identifies the Portal Desktop Download.
     * @throws PortalException
     */
    public String startDownload(String userId, long documentId, int fileSize, int partSize, Connection conn) throws PortalException
    {
        try
        {
            MultipartDownload download = new MultipartDownload(userId, documentId, fileSize, partSize, this, conn);
            String objectKey = download.generateTempKey();
            // Same collision rule as for uploads: the key is regenerated until no open download
            // uses it.
            while(this.downloads.get(objectKey) != null)
            {
                objectKey = download.generateTempKey();
            }
            if (download.getTempKey() != null)
            {
                this.downloads.put(download.getTempKey(), download);
            }
            return download.getTempKey();
        }
        catch(IOException ex )
        {
            throw new PortalException("Could not initiate a Portal Desktop Download: " + ex.getMessage(), 1000001, ex);
        }
    }

    /**
     * Gets a Part of a Portal Desktop Download.
     * @param objectKey The objectKey
     * @param partNumber The part number
     * @return The part
     * @throws ConfigException
     */
    public byte[] getDownloadPart(String objectKey, int partNumber) throws ConfigException
    {
        MultipartDownload download = this.downloads.get(objectKey);
        if ( download != null )
        {
            try
            {
                byte[] part = download.readPart(partNumber);
                // The download is dropped from the map after the last part, or at once when the
                // part count is 0, so later calls for that key fail with "not found".
                if (download.getPartCount() == 0 || download.getPartCount() == partNumber)
                {
                    this.downloads.remove(objectKey);
                }
                return part;
            }
            catch(IOException ex )
            {
                throw new ConfigException("Could not get a Portal Desktop Download Part for object key '" + objectKey + "': " + ex.getMessage(), ex);
            }
        }
        else
        {
            throw new ConfigException("Portal Desktop Download with object key '" + objectKey + "' not found.");
        }
    }

    /**
     * Gets the number of remaining parts for this Portal Desktop Download.
     * @param objectKey The objectKey
     * @return The number of remaining parts.
     * @throws ConfigException
     */
    public int getDownloadRemaining(String objectKey) throws ConfigException
    {
        MultipartDownload download = this.downloads.get(objectKey);
        if ( download != null )
        {
            return download.getPartCount();
        }
        else
        {
            throw new ConfigException("Portal Desktop Download with object key '" + objectKey + "' not found.");
        }
    }

    /**
     * Put a message with attachments in pending mode
     * @return The key of the pending message
     */
    public String startAttachmentUpload(String userId, String[] labels, String[] encryptedEncryptionKeys,
            String[] encryptionPublicKeys, String subject, byte[] payload,
            long[] attachmentSizes, Long docId, long refMessage, int numberOfAttachments, Connection conn ){
    	UploadSession upw = new UploadSession(labels, subject, payload, attachmentSizes, docId, refMessage, numberOfAttachments, getRequestContext());
		// generateTempKey() is called until the key is unused; the last generated key is then read
		// back via getTempKey() and registered.
		while ((attachmentMessages.get(upw.generateTempKey()))!= null)
        {
        }
		attachmentMessages.put(upw.getTempKey(), upw);
    	return upw.getTempKey();
    }

    /**
     * Searches folders, documents and messages matching keywords.
     *
     * @param userId Owner of folders.
     * @param keywords Term to search the folders.
     * @return All folders, documents and messages of provided user matching provided keywords.
     * @throws PortalException
     */
    public List<BaseConfig> searchAll(String[] keywords, String userId, Connection conn) throws PortalException
    {
		try
		{
			List<BaseConfig> returnList = new ArrayList<>();
			// A null or empty keyword array yields an empty list without any lookup.
			if(keywords == null || keywords.length < 1){
				return returnList;
			}
			// Keywords are matched in lower case
			Arrays.setAll(keywords, i -> keywords[i].toLowerCase());
			Log.debug("Start searching folders, documents and messages using searchphrase(s): " + Arrays.toString(keywords));
			long startTime = System.currentTimeMillis();
			boolean included = false;
			boolean selfSent = true;
			boolean shared = true;
			boolean accepted = true;
			Folder[] tmp = getFolders(userId, userId, null, keywords, included, true, true, true, false, conn);
			Set<Long> folderIds = new HashSet<>();
			if (tmp != null)
			{
				for (Folder fold: tmp)
				{
					if (fold != null)
					{
						int type = fold.getFolderType().intValue();
						// Type 1 folders are dropped, types 8, 9 and 10 are left out of the result
						// but remembered so their documents are excluded in step 2; every other
						// type is returned.
						switch (type)
						{
							case 1:
								break;
							case 8:
							case 9:
							case 10:
							{
								// Documents inside these folders are skipped below
								// => add Ids of them
								folderIds.add(fold.getId());
								break;
							}
							default:
								returnList.add(fold);
						}
					}
					else
					{
						Log.warn("Searching folders returned a null instance in result array.");
					}
				}
			}
			// 2. Search documents
			SdeDocument[] tmpDoc = getDocumentsOfOwner(userId, keywords, included, conn);
			if (tmpDoc != null)
			{
				for (SdeDocument doc: tmpDoc)
				{
					if (doc != null)
					{
						if ( !folderIds.contains(doc.getFolderId()) )
						{
							returnList.add(doc);
						}
					}
					else
					{
						Log.warn("Searching documents returned a null instance in result array.");
					}
				}
			}

            // 3. Search messages
            SdeMessage[] tmpMsg = getOwnerMessages(userId, keywords, selfSent, included, conn);
            if (tmpMsg != null)
            {
                for (SdeMessage msg: tmpMsg)
                {
                    if (msg != null)
                    {
                        returnList.add(msg);
                    }
                    else
                    {
                        Log.warn("Searching messages returned a null instance in result array.");
                    }
                }
            }
            Log.debug("Searching own folders, documents and messages took " + (System.currentTimeMillis()-startTime) + "ms");

			//search access folders of user
			Folder[] folAccess = getFoldersWithAccess(userId, null, conn);
			if (folAccess != null)
			{
				for (Folder fold: folAccess)
				{
					boolean found = false;
					if (fold != null)
					{
						FolderAccess[] access = fold.getAccesses();
						if (access != null)
						{

							// A donated folder is returned when any keyword occurs in the user id
							// of any of its accesses; the outer loop stops at the first hit.
							for (int i = 0; i < keywords.length && found == false; i++)
							{
								for (FolderAccess act: access)
								{
									if ( (act.getSecSignId() != null) && act.getSecSignId().contains(keywords[i]) )
									{
										found = true;
										break;
									}
								}
							}
							if (found == true)
							{
								returnList.add(fold);
							}
						}
					}
					else
					{
						Log.warn("Searching donored folders returned a null instance in result array.");
					}
				}
			}
			//get matching folders, docs and msgs
			startTime = System.currentTimeMillis();
			Folder[] validFolders = collectAcceptedFolders(userId, null, shared, accepted, true, conn).toArray(new Folder[0]);
			// Folder ids in batches of 1000
			ArrayList<List<Long>> partitionedIds = new ArrayList<>();
			int batches = (int) Math.ceil(validFolders.length / 1000.0F);
	        // The i-th folder id lands in batch i/1000, so 2500 folders give 3 batches
	        // (ceil(2500/1000.0)) holding 1000, 1000 and 500 ids; every accepted folder is batched
	        // whether or not its name matches.
	        for (int i = 0; i < batches; i++)
	        {
	            partitionedIds.add(new ArrayList<>());
	        }
	        for (int i = 0; i < validFolders.length;)
	        {
	       		partitionedIds.get(i/1000).add(validFolders[i].getId());
	            boolean found = true;
	            for (String keyword: keywords)
	            {
	                String nameLower = validFolders[i].getName().toLowerCase();
	                String ownerLower = validFolders[i].getOwner().toLowerCase();
	                if ((!nameLower.contains(keyword)) && (!ownerLower.contains(keyword)))
	                {
	                    found = false;
	                    break;
	                }
	            }
	            if (found)
	            returnList.add(validFolders[i]);
	       		i++;
	        }
	        List<SdeDocument> availDocs = null;
			// A failing document or message search is only logged, so the method still returns the
			// folders found so far.
			try {
				availDocs = searchDocuments(partitionedIds, keywords, conn);
			} catch (Exception ex) {
				Log.error(ex);
			}
	        if (availDocs != null)
	        {
	        	for (SdeDocument doc: availDocs)
	            {
	                boolean found = true;
	                // Checking starts at index 1, so the first keyword is not re-checked against
	                // the document name here; all further keywords must appear in the lower-cased
	                // name.
	                for (int i = 1; i < keywords.length && found; i++)
	                {
	                    String nameLower = doc.getName().toLowerCase();
	                    if (!nameLower.contains(keywords[i]))
	                    {
	                        found = false;
	                        break;
	                    }
	                }
	                if (found)
	                returnList.add(doc);
	            }
		    }
	        List<SdeMessage> availMsgs = null;
	        try {
	        	availMsgs = searchMessages(partitionedIds, keywords, conn);
			} catch (Exception ex) {
				Log.error(ex);
			}
	        if (availMsgs != null)
	        {
	        	for (SdeMessage msg: availMsgs)
	            {
	                boolean all = true;
	                // As for documents, keywords from index 1 on must each appear in the subject,
	                // body or formatted date of the message; a message is kept only when all of
	                // them match.
	                for (int kw = 1; kw < keywords.length; kw++)
	                {
	                	boolean found = false;
	                	String sent = "";
	                	if(msg.getSubject() != null){
	                		// Runs of whitespace in the subject collapse to one space, so a
	                		// keyword containing a single space still matches a subject with line
	                		// breaks or double spaces.
	                		sent += msg.getSubject().toLowerCase().replaceAll("\\s+", " ");
	                	}
	                	if(msg.getBody() != null){
	                		sent += " " + new String(msg.getBody(), java.nio.charset.StandardCharsets.UTF_8).toLowerCase();
	                	}
	                	if(msg.getDateCreated() != null){
	                		sent += " " + DateUtils.format(msg.getDateCreated());
	                	}
	                    if (sent.contains(keywords[kw]))
	                    {
	                        found = true;
	                    }
	                    if(!found)
	                    {
	                    	all = false;
	                    }
	                }
	                if (all)
	                returnList.add(msg);
	            }
		    }
	        Log.debug("Searching folder access and its subfolders took " + (System.currentTimeMillis()-startTime) + "ms");
			return returnList;
		} catch (PortalException ex) {
			Log.error("Cannot find something in existing session of '" + userId + "': " + ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			Log.error("Cannot find something in existing session of '" + userId + "'");
			throw new PortalException("Cannot find something", ex);
		}
    }

    public static String getFolderPath(Long folderId)
    {
        return UrlBuilder.getBaseUrl(folderId)+"/";
    }

    public UserCertificate[] getSignatureCertificates(String userId)
    {
        return fetchCertificates(userId, 4);
    }

    public UserCertificate[] getCachedCertificates(String userId)
    {
        // A cached account with certificates answers without a server call; otherwise type 1
        // certificates are fetched and stored in the cached account, if there is one.
        SecSignUser account = this.accountCache.get(userId);
        if (account != null && account.getCertificates() != null)
        {
            return account.getCertificates();
        }

        // Certificates are not cached, load them from the id server

        UserCertificate[] userCertificates = fetchCertificates(userId, 1);

        if (account != null)
        {
            account.setCertificates(userCertificates);
        }

        return userCertificates;
    }



    /**
     * Returns null when the server gives no count or the call fails; the failure is logged only at
     * debug level.
     */
    private final UserCertificate[] fetchCertificates(String userId, int certType)
    {
        UserCertificate[] certificates = null;

        try
        {
            CertificateOfUserRequest request = newRequest(new CertificateOfUserRequest());
            request.setUserId(userId);
            request.setCertType(certType);
            CertificateOfUserResponse response = getRequestContext().getSecPkiApi().getCertificateOfUser(request);

            // Each array present in the response is read at index i, so every present array must
            // have at least count entries; a missing array leaves that field unset on every
            // certificate.
            if (response != null && response.getCount() != null)
            {
                int count = response.getCount().intValue();
                certificates = new UserCertificate[count];

                for (int i = 0; i < count; i++)
                {
                    UserCertificate certificate = new UserCertificate();

                    if (response.getCertificates() != null)
                    {
                        certificate.setCertificate(response.getCertificates()[i]);
                    }
                    else
                    {
                        Log.warn("getCertificate could not be retrieved from id server");
                    }

                    if (response.getHashCertificates() != null)
                    {
                        certificate.setHashCertificate(response.getHashCertificates()[i]);
                    }
                    else
                    {
                        Log.warn(" could not be retrieved from id server");
                    }

                    if (response.getCertificateTypeIds() != null)
                    {
                        certificate.setCertificateTypeId(response.getCertificateTypeIds()[i]);
                    }
                    else
                    {
                        Log.warn("getCertificateTypeId could not be retrieved from id server");
                    }

                    if (response.getIssuerCommonNames() != null)
                    {
                        certificate.setIssuerCommonName(response.getIssuerCommonNames()[i]);
                    }
                    else
                    {
                        Log.warn("getIssuerCommonName could not be retrieved from id server");
                    }

                    if (response.getSerialNumbers() != null)
                    {
                        certificate.setSerialNumber(response.getSerialNumbers()[i]);
                    }
                    else
                    {
                        Log.warn("getSerialNumber could not be retrieved from id server");
                    }

                    if (response.getSubjectCommonNames() != null)
                    {
                        certificate.setSubjectCommonName(response.getSubjectCommonNames()[i]);
                    }
                    else
                    {
                        Log.warn("getSubjectCommonName could not be retrieved from id server");
                    }

                    if (response.getValidNotAfters() != null)
                    {
                        certificate.setValidNotAfter(response.getValidNotAfters()[i]);
                    }
                    else
                    {
                        Log.warn("getValidNotAfter could not be retrieved from id server");
                    }

                    if (response.getValidNotBefores() != null)
                    {
                        certificate.setValidNotBefore(response.getValidNotBefores()[i]);
                    }
                    else
                    {
                        Log.warn("getValidNotBefore could not be retrieved from id server");
                    }

                    certificates[i] = certificate;
                }

                Log.notice("Got " + response.getCount() + " certificates from id-server for NimbusID '" + userId + "'.");
            }
            else
            {
                Log.notice("Did not get any certificate from id-server for NimbusID '" + userId + "'.");
            }

        }
        catch (SecPKIApiException ex)
        {
            Log.debug("Error :" + ex.getStatus() + ": " + ex.getMessage());
        }

        return certificates;
    }


    /**
     * Gets the softkeys that match the certificates given as parameter.
     * @param privateCertificates The certificates to be matched with the softkeys.
     * @param matchingCertificates A return value that will contain these certificates of privateCertificates that have a softkey.
     * @return All softkeys that match the certificates given as parameter.
     * @throws PortalException
     */
    public SoftSignUnit[] getMatchingSoftSignUnits(String userId, UserCertificate[] privateCertificates, List<UserCertificate> matchingCertificates) throws PortalException
    {
        SecPKIApiIntern secPki = getRequestContext().getSecPkiApi();
        SoftSignUnitsRequest req = newRequest(new SoftSignUnitsRequest() );
        SoftSignUnitsResponse rs;
        try
        {
            rs = secPki.getSoftSignUnits(req);
        }
        catch( Exception ex )
        {
            throw new PortalException(ex.getMessage(), 5500004, ex);
        }
        if (rs.getStatusCode() != 0)
        {
            throw new PortalException(rs.getStatusMsg(), rs.getStatusCode());
        }

        // Without certificates to match, all soft sign units are returned unfiltered and
        // matchingCertificates is left untouched.
        if ((privateCertificates == null) || (privateCertificates.length < 1))
        {
            return rs.getUnits();
        }
        else
        {
            ArrayList<SoftSignUnit> result = new ArrayList<>();
            if (rs.getUnits() != null)
            {
                result.addAll(Arrays.asList(rs.getUnits()));
            }

            // When the caller passes null, matches go into a local list that the caller never
            // sees.
            if (matchingCertificates == null)
            {
                matchingCertificates = new ArrayList<>();
            }

            Iterator<SoftSignUnit> iterator = result.iterator();
            while (iterator.hasNext())
            {
                SoftSignUnit softSignUnit = iterator.next();
                boolean fnd = false;
                for(UserCertificate cert: privateCertificates )
                {
                    // A unit is kept only if its certificate bytes equal one of the given
                    // certificates; the first equal certificate is added to matchingCertificates
                    // per unit, so a certificate may be added more than once.
                    if ( Arrays.equals(cert.getCertificate(), softSignUnit.getCertificate()) )
                    {
                        fnd = true;
                        matchingCertificates.add(cert);
                        break;
                    }
                }
                if (fnd == false)
                {
                    iterator.remove();
                }
            }

            return result.toArray(new SoftSignUnit[0]);
        }
    }

    /**
     * Assigns certificate to user
     * @param userId id of the user
     * @param cert The certificate
     * @param orgId The id of the organization belonging to this certificate <b>null</b> if not organization
     * @throws PortalException
     */
    public void assignCertificate(String userId, byte[] cert, Long orgId) throws PortalException
    {
        setCertificate(userId, cert, UserProfile.CERT_TYPE_PRIMARY, orgId);
    }

    /**
     * Assigns secondary certificate to user
     * @param userId id of the user
     * @param cert The certificate
     * @throws PortalException
     */
    public void assignSecondaryCertificate(String userId, byte[] cert) throws PortalException
    {
        setCertificate(userId, cert, UserProfile.CERT_TYPE_SECONDARY, null);
    }

    /**
     * Assigns a certificate to user
     * @param userId id of the user
     * @param cert The certificate
     * @param certType The cert type (CERT_TYPE_PRIMARY or CERT_TYPE_SECONDARY)
     * @param orgId The id of the organization belonging to this certificate <b>null</b> if not organization
     * @throws PortalException
     */
    private final void setCertificate(String userId, byte[] cert, int certType, Long orgId) throws PortalException
    {
        Log.notice("Assign certificate of type " + certType + " to NimbusID '" + userId + "'.");
        SecPKIApiIntern secpki = getRequestContext().getSecPkiApi();
        // The cached certificates are cleared before the server call, so the next
        // getCachedCertificates reloads them even if assignment fails.
        SecSignUser user = this.accountCache.get(userId);
        if (user != null)
        {
            user.setCertificates((UserCertificate[])null);
        }
        try
        {
            UserProfile newUser = newCertificateRequest(userId);
            // For any cert type other than primary or secondary, neither the certificate nor cert
            // types are set on the request.
            if (UserProfile.CERT_TYPE_SECONDARY == certType)
            {
                newUser.setCertificate(cert);
                newUser.setCertTypes(new int[] {UserProfile.CERT_TYPE_SECONDARY});
            }
            else if (UserProfile.CERT_TYPE_PRIMARY == certType)
            {
                newUser.setCertificate(cert);
                newUser.setCertTypes(new int[] {UserProfile.CERT_TYPE_PRIMARY});
            }
            if ( orgId != null )
            {
            	newUser.setOrgId(orgId);
            }
            SetUserResponse response = secpki.setUser(newUser);

            if (response.getStatusCode() != 0)
            {
                // Status 2013 and statuses 304 or 325 are mapped to the portal codes 1200000 and
                // 1200002; every other non-zero status is passed through with its own code.
                if (response.getStatusCode() == 2013)
                {
                    Log.error("Softkey/Certificate was already assigned to another NimbusID: " + response.getStatusMsg());
                    throw new PortalException("Softkey cannot be assigned. It is already assigned to another NimbusID", 1200000);
                }
                else if (response.getStatusCode() == 304 ||
                         response.getStatusCode() == 325)
                {
                    Log.error("Certificate chain could not be validated at Nimbus ID server: " + response.getStatusMsg());
                    throw new PortalException("Certificate chain could not be validated at Nimbus ID server.", 1200002);
                }
                else
                {
                    throw new PortalException(response.getStatusMsg(), response.getStatusCode());
                }
            }
        }
        catch (SecPKIApiException ex )
        {
            Log.debug("Error :" + ex.getStatus() + ": " + ex.getMessage());
            throw new PortalException(ex.getStatus() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates instance of UserProfile with the user id.
     */
    private final UserProfile newCertificateRequest(String userId)
    {
        UserProfile newUser = newRequest(new UserProfile());
        newUser.setUserId(userId);

        return newUser;
    }
}
