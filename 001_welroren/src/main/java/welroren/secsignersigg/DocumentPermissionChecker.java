package welroren.secsignersigg;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderFlags;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.SharedAccess;

public class DocumentPermissionChecker extends BaseService {
	private HashMap<String, SecSignUser> accountCache;

	private CipherParams context;

	private byte[] sessionKey;
	private BigInteger serialNumber;
	private FolderCache folderCache;

	private DocumentCacheStore configuration;

	private int counter;
	private int maxResults;
	private int freeMaxDocSizeMb;
	private int premiumMaxDocSizeMb;
	private int freeDownloadLimitMb;
	private int counter2;
	private RequestDispatcher requestDispatcher;
	private Map<String, UploadPart> pendingRequests;
	private Map<String, MultipartDownload> downloads;
	private Map<String, UploadSession> attachmentMessages;
	private FolderWatcher folderWatcher;
	private SingleDownloadGraceGranter cleanupWorker;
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
				sessionKey = new byte[64];
				// The remainder after the first 64 bytes is the prime. A file shorter than 64
				// bytes makes this array size negative, and the catch block below then handles the
				// file as if it were missing.
				byte[] primeBytes = new byte[encryptedKeyWithPrime.length - sessionKey.length];
				System.arraycopy(encryptedKeyWithPrime, 0, sessionKey, 0, sessionKey.length);
				System.arraycopy(encryptedKeyWithPrime, sessionKey.length, primeBytes, 0, primeBytes.length);
				serialNumber = new BigInteger(1, primeBytes);
				Log.debug("Read File encryption key sharing Shamir prime p = " + serialNumber.toString(16));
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
					RequestContext.getRandom().nextBytes(data);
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

		this.configuration = new DocumentCacheStore(defaultConfiguration.getDocumentCacheSize(), defaultConfiguration.getDocumentCacheLifetime());

		this.counter = defaultConfiguration.getFreeQuotaMb();
		Log.info("The storage quota for free users is " + this.counter + " MB.");
		this.maxResults = defaultConfiguration.getPremiumQuotaMb();
		Log.info("The storage quota for premium users is " + this.maxResults + " MB.");

		this.freeMaxDocSizeMb = defaultConfiguration.getFreeMaxUploadMb();
		Log.info("The maximum upload size for free users is " + this.freeMaxDocSizeMb + " MB.");
		this.premiumMaxDocSizeMb = defaultConfiguration.getPremiumMaxUploadMb();
		Log.info("The maximum upload size for premium users is " + this.premiumMaxDocSizeMb + " MB.");

		this.freeDownloadLimitMb = defaultConfiguration.getFreeMaxDownloadMb();
		Log.info("The maximum download size for free users is " + this.freeDownloadLimitMb + " MB.");
		this.counter2 = defaultConfiguration.getPremiumMaxDownloadMb();
		Log.info("The maximum download size for premium users is " + this.counter2 + " MB.");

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
	public void start2() throws ConfigException {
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
		final File file = new File(this.dataDirectory, "prev-keys-" + simpleDateFormat.format(new Date()));
		Log.verbose("Moving the previous encrypted shares and the previous encrypted document encryption key to " + file.getAbsolutePath());
		file.mkdirs();
		FilenameFilter filenameFilter = (dir, name) -> name.startsWith("encr");
		File[] listFiles2;
		for (int length = (listFiles2 = new File(this.dataDirectory).listFiles(filenameFilter)).length, i = 0; i < length; ++i) {
			final File file2 = listFiles2[i];
			file2.renameTo(new File(file, file2.getName()));
		}
		final SecureRandomSource secureRandomSource = RequestContext.getRandom();
		final byte[] data = new byte[32];
		secureRandomSource.nextBytes(data);
		final SecretShare[] shares = SecretShare.getShares();
		if (SecretShare.getRequiredShares() > 0) {
			Log.info("Distributing the random AES key used to encrypt the secret AES key for encrypting the transferred files over " + shares.length + " shares. " + SecretShare.getRequiredShares() + " of these shares are required to reassemble the key and hence to start the SecSign Portal Server.");
			final ShamirSplit split = ShamirScheme.split(data, shares.length, SecretShare.getRequiredShares(), secureRandomSource);
			final SharePoint[] sharePoints = split.getSharePoints();
			for (int j = 0; j < shares.length; ++j) {
				final SecretShare secretShare = shares[j];
				final File file3 = new File(this.dataDirectory, secretShare.getFileName());
				Log.info("Writing the encrypted share to start the SecSign Portal server for " + secretShare.getName() + " to " + file3.getAbsolutePath());
				// This is the modulus length rounded up to whole bytes. For example, a 2048-bit
				// modulus gives (2048 + 7) / 8 = 256 bytes. Both the padded plaintext and the
				// ciphertext are sized to this length.
				final int modulusLength = (secretShare.getModulus().bitLength() + 7) / 8;
				BigInteger bigInteger;
				try {
					// The index and the value are each left-padded to 33 bytes.
					// BigInteger.toByteArray can add a leading sign byte to a 256-bit number, so
					// 33 bytes leaves room for it.
					final byte[] padLeft = ByteUtils.padLeft(sharePoints[j].getIndex().toByteArray(), 33);
					final byte[] padLeft2 = ByteUtils.padLeft(sharePoints[j].getValue().toByteArray(), 33);
					final byte[] shareBytes = new byte[padLeft.length + padLeft2.length];
					// The share is written as value first and index second, for 66 bytes in total.
					// Whatever unpads the share must split it in that same order.
					System.arraycopy(padLeft2, 0, shareBytes, 0, padLeft2.length);
					System.arraycopy(padLeft, 0, shareBytes, padLeft2.length, padLeft.length);
					bigInteger = new BigInteger(1, PaddingUtils.pad(shareBytes, modulusLength, (byte) 2));
				} catch (Exception ex) {
					throw new ServiceException("Could not pad index and share to start the SecSign Portal server: " + ex.getMessage());
				}
				// This is textbook RSA encryption of the padded share with the administrator's
				// public exponent and modulus. The result can only be reduced if the padded input
				// is smaller than the modulus.
				final BigInteger modPow = bigInteger.modPow(secretShare.getExponent(), secretShare.getModulus());
				byte[] padLeft3;
				try {
					// The ciphertext is left-padded to the full modulus length, so every share
					// file has the same length for a given key.
					padLeft3 = ByteUtils.padLeft(modPow.toByteArray(), modulusLength);
				} catch (Exception ex2) {
					throw new ServiceException("Modulus too short for the encrypted share: " + ex2.getMessage());
				}
				try {
					FileUtils.write(file3, padLeft3);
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
				final byte[] byteArray = out.toByteArray();
				final File file4 = new File(this.dataDirectory, "encryptedFileEncryptionKey.aes");
				Log.debug("New file encryption key sharing Shamir prime p = " + split.getPrime().toString(16));
				Log.info("Writing the encrypted file encryption key and the Shamir prime number to " + file4.getAbsolutePath());
				// The prime is appended as a signed BigInteger byte array. The reader uses new
				// BigInteger(1, ...), so a leading zero sign byte is harmless.
				final byte[] byteArray2 = split.getPrime().toByteArray();
				final byte[] keyFileContent = new byte[byteArray.length + byteArray2.length];
				System.arraycopy(byteArray, 0, keyFileContent, 0, byteArray.length);
				System.arraycopy(byteArray2, 0, keyFileContent, byteArray.length, byteArray2.length);
				FileUtils.write(file4, keyFileContent);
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
			pool = SecretShare.pool(secSignID, decryptedShare, this.serialNumber);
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
			// "sessionKey" holds the 64-byte encrypted file key that the constructor read. It is
			// decrypted with the key pooled from the shares.
			decryptOutputStream.write(this.sessionKey);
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
		final PortalApiApp application = this.getApplication(applicationId, connection);
		if (application == null) {
			throw new PortalException("Could not find any application with the application id '" + applicationId + "' requested by SecSign ID '" + secSignID + "'.");
		}
		// The new application folder is placed under the requester's special folder of type 8.
		final Long parentFolderId = this.getSpecialFolderId(8L, secSignID, connection);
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

	private final Folder loadFolder(final long folderId, final String requester, final String owner, final String appID, final boolean retrieveAccessData, final boolean retrieveShares, final boolean retrieveNotes, final Connection connection)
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
				folderAccess.setFilterColumns(new String[] { "applicationId" });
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
					sharedAccess2.setFolderInfo(this.lookupFolderInfo(sharedAccess2.getFolderId()));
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
		folder.setFilterColumns(new String[] { "dateDeleted" });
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
}
