package welroren.secsignersigg;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;

// Checks access to folders, documents and messages and copies or moves documents between folders.
public class DocumentPermissionChecker extends BaseService
{
	private ServerContext serverContext;
	private byte[] keyData;
	private BigInteger serialNumber;
	private HashMap<String, PortalUser> userCache;
	/**
	 * Cache of the results of the folder, document and message access checks.
	 */
	private DocumentCacheStore accessCache;
	private MessageCacheStore messageCache;
	private DownloadLimiter downloadLimiter;
	private int counter;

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
			= new FolderAccessFactory(getDataSource(), null);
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
		final FolderFactory folderFactory = new FolderFactory(getDataSource(), null);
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
		final String documentOwner = getDocumentOwner(documentId, connection);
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
				if (false == isPremiumAccount(documentOwner)) {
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
				link = getSharedAccess(shareLink, shareKey, true, theAddress, connection);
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
				final SdeDocument document = loadDocument(null, documentId, connection);
				// The folder check throws on denial without caching a false result here, so such
				// denials are looked up again on the next call.
				checkFolderSharedAccess(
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
			final SdeDocument document = loadDocument(null, documentId, connection);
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
			if (false == isPremiumAccount(documentOwner)) {
				try {
					final PortalUser user = getUserDetail(documentOwner, connection);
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
			final SharedAccess sharedAccess = getSharedAccess(theShareLink, null, false, isProxyIp, theConnection);
			final String ownerId = sharedAccess.getOwnerSecSignId();
			final PortalUser user = getUserDetail(ownerId, theConnection);
			if (null != user) {
				final String destination = user.getEmail();
				if ((null != destination) && (false == destination.isEmpty())) {
					final String	itemName	= SharedItemNames.getSharedItemName(sharedAccess, this, theConnection);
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

		final SdeMessageDao messageFactory=new SdeMessageDao(getDataSource(), null);

		// Get the message's sender and folder ID only.
		final SdeMessage messageFilter = new SdeMessage();
		messageFilter.setId(new Long(messageId));
		// The bindings object selects which columns are read: only the folder ID and sender ID;
		// the -1 and empty values serve as column markers, not filters.
		final SdeMessage messageBindingsFilter = new SdeMessage();
		messageBindingsFilter.setFolderId(new Long(-1L));
		messageBindingsFilter.setSenderId("");
		messageFilter.setBindings(messageBindingsFilter);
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
				link = getSharedAccess(shareLink, shareKey, true, theAddress, connection);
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
				checkFolderSharedAccess(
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
		final SdeDocumentDao documentFactory = new SdeDocumentDao(getDataSource(), null);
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
			final long spaceRequired = sumContentLength(documentIds, connection);
			final StorageQuota quota = getQuota(folderOwner, false, connection);
			if (false == quota.hasSpaceFor(spaceRequired)) {
				try {
					final PortalUser user = getUserDetail(folderOwner, connection);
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
				docNames += (originalDocumentContent.getFileName());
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
			filter_files.setBindings(bindingsFilter_files);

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
		final DocHashSigDao dochashsigFactory = new DocHashSigDao(getDataSource(), null);
		DocHashSig hashSignature = null;
		try {
			// A failed lookup is logged and treated as if no signature existed, so the copy
			// proceeds without one.
			hashSignature = dochashsigFactory.findByDocumentId(sourceDocumentId, connection);
		} catch(QueryException e) {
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
			} catch(ConfigException e) {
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
			condition.setNonNullColumns(new String[]{"messageId"});
		final List idList = new ArrayList(documentIds.length);
		for (long anId: documentIds)
			idList.add(new Long(anId));
		try {
			// Failure to add the ID filter is only logged, leaving the condition without the ID
			// restriction.
			condition.addFilter("sdedocumentid", 12, idList);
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
			filter.addFilter("sdedocumentid", 12, idList);
		} catch(QueryException e) {
			Log.logException(e);
		}
		return filter;
	}
}
