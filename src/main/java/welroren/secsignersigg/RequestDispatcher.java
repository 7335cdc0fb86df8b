/*
 * Routes each decoded client request to the document service by its message type and turns the
 * outcome into one answer message. dispatch finds the caller's login from the request's session
 * ID, opens a connection with auto-commit off, lets answer pick the branch, and commits on
 * success. Any exception rolls back and becomes a PortalResultMsg carrying the exception's error
 * code or FAILED. Login state lives in three concurrent maps shared by all client sessions:
 * requesters and applicationLogins are filled when an auth session is requested, and
 * authSessionState moves an accepted one into logins under a fresh random hex key. The login
 * requests and CheckSessionMsg are served before the login check; every other type needs a Login.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.user.bo.UserCertificate;

/**
 * <p>Answers the requests of the desktop clients of the portal document service: each request
 * message type is carried out by the service's method for it, in a transaction of its own, and
 * answered with its result message (result code 0), or with a {@link PortalResultMsg} that
 * carries the error code and message of the failure.
 *
 * <p>A client logs in with an auth session of a SecSign ID (the ID server asks the user's phone):
 * once it is accepted, the state answer carries the portal desktop session ID, which the client
 * sends in the header of each later request. Requests without a valid one are refused (code
 * {@value #NOT_LOGGED_IN}).
 *
 * <p>Items of {@link DeleteItemMsg} are documents, or, by their type, {@value #ITEM_MESSAGE}
 * messages and {@value #ITEM_FOLDER} folders.
 */
public class RequestDispatcher
{
	/** The result code of a request without a logged-in session. */
	public static final int NOT_LOGGED_IN = 5000000;
	/** The result code of a failure that gave no code of its own. */
	public static final int FAILED = 1000001;
	/** The item types of DeleteItemMsg. */
	public static final int ITEM_DOCUMENT = 1, ITEM_MESSAGE = 2, ITEM_FOLDER = 3;
	/** The auth session state of an accepted login. */
	private static final int AUTHENTICATED = 3;
	/** The view code of a download (not a view on the website). */
	private static final int DOWNLOADED = 13;
	/** The type of a message sent by a user. */
	private static final int USER_MESSAGE = 1;

	/** A logged-in desktop session. */
	private static final class Login
	{
		/**
		 * The SecSign ID that the ID server reported for the accepted auth session; each later
		 * request of this login acts as this user.
		 */
		final String secSignId;
		/**
		 * The application named in an ApplicationAuthSessionRequest, or null for a plain
		 * RequestAuthSessionMsg login; it is passed on to the folder listing and folder access
		 * calls.
		 */
		final String applicationId;

		Login(String secSignId, String applicationId)
		{
			this.secSignId = secSignId;
			this.applicationId = applicationId;
		}
	}

	/**
	 * Opens, commits, rolls back and closes the connection of each request, and supplies the
	 * secure random source for desktop session IDs.
	 */
	private final RequestContext context;
	/**
	 * Carries out every request; its authService handles the auth sessions, and its folder
	 * watcher, when present, handles the folder subscriptions.
	 */
	private final DocumentPermissionChecker service;
	/** The logged-in sessions by portal desktop session ID (hex). */
	private final Map<String, Login> logins = new ConcurrentHashMap<>();
	/** The application of each auth session requested for one. */
	private final Map<Long, String> applicationLogins = new ConcurrentHashMap<>();
	/** The client address of each auth session requested, until its login is handed out. */
	private final Map<Long, InetAddress> requesters = new ConcurrentHashMap<>();

	/**
	 * The dispatcher starts with no logins; the three maps fill only through the auth session
	 * requests it serves.
	 */
	public RequestDispatcher(RequestContext context, DocumentPermissionChecker service)
	{
		this.context = context;
		this.service = service;
	}

	/**
	 * The answer to the request of the session's client.
	 */
	public AsnMessage dispatch(PortalSession session, AsnMessage request)
	{
		// The header's session ID bytes are hex-encoded to key the map, so the same 16 bytes
		// always find the same login. A missing or unknown ID gives a null login, which answer
		// refuses for all but the login and check requests.
		Login login = request.getSessionId() == null ? null : logins.get(HexFormat.of().formatHex(request.getSessionId()));
		Connection connection = null;
		AsnMessage answer;
		try
		{
			// openConnection turns auto-commit off, so nothing the branch writes is kept until the
			// commit below.
			connection = context.openConnection();
			answer = answer(session, request, login, connection);
			// Reached only if answer returned without throwing; a failure of the commit itself
			// also goes to the rollback below.
			connection.commit();
		}
		catch (Exception e)
		{
			// connection is still null here when opening it failed; rollback then skips the
			// rollback but still logs the cause.
			context.rollback(connection, "The " + request.getTypeName() + " failed.", e);
			// A PortalException with code 0 counts as carrying no code, as does any other
			// exception; both give FAILED (1000001). A missing login throws NOT_LOGGED_IN
			// (5000000), which the client receives as is.
			int code = e instanceof PortalException && ((PortalException) e).getErrorCode() != 0 ? ((PortalException) e).getErrorCode() : FAILED;
			PortalResultMsg failure = new PortalResultMsg(code);
			// Exceptions without a message are reported by their simple class name, so the client
			// never gets a null text.
			failure.setServerMessage(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			answer = failure;
		}
		finally
		{
			// Runs on success and failure alike; close ignores a null connection and logs a
			// failing close instead of throwing, so the answer is still returned.
			context.close(connection);
		}
		// Only answers of type PortalResultMsg, such as the failures built above, get the
		// announcement, and only while the service has no encryption key; it replaces any server
		// message already set.
		if (answer instanceof PortalResultMsg && PortalSession.getAnnouncement() != null && service.getEncryptionKey() == null)
		{
			((PortalResultMsg) answer).setServerMessage(PortalSession.getAnnouncement());
		}
		return answer;
	}

	/**
	 * The session's client is gone: it is sent no more folder changes.
	 */
	void closed(PortalSession session)
	{
		// The folder watcher can be absent, in which case there are no subscriptions to end.
		FolderWatcher watcher = service.getFolderWatcher();
		if (watcher != null)
		{
			watcher.unsubscribe(session);
		}
	}

	/**
	 * Tests the request against each message type in turn and returns from the first match. The
	 * order puts the login types before the login check, so they work without a session. A type
	 * that matches nothing throws FAILED at the end.
	 */
	private AsnMessage answer(PortalSession session, AsnMessage request, Login login, Connection c) throws Exception
	{
		// The client's address ties an auth session to the connection that requested it, and is
		// handed to most service calls.
		InetAddress ip = session.getClientAddress();
		// the login
		if (request instanceof RequestAuthSessionMsg)
		{
			// A plain login: no application, and a fixed title for the auth session.
			return authSession(((RequestAuthSessionMsg) request).getUserId(), null, "Portal login", ip, c);
		}
		if (request instanceof ApplicationAuthSessionRequest)
		{
			ApplicationAuthSessionRequest r = (ApplicationAuthSessionRequest) request;
			return authSession(r.getUserId(), r.getApplicationId(), r.getApplicationName(), ip, c);
		}
		if (request instanceof GetAuthSessionStateMsg)
		{
			long id = ((GetAuthSessionStateMsg) request).getAuthSessionId();
			// Only the address that requested the auth session may poll it, so another client
			// cannot collect the desktop session ID of someone else's login. Once a login is
			// handed out, the requester entry is removed, so later polls of the same ID fail here.
			if (ip == null || !ip.equals(requesters.get(id)))
			{
				throw new PortalException("The auth session " + id + " was not requested by this client.", FAILED);
			}
			return authSessionState(id);
		}
		if (request instanceof CancelAuthSessionMsg)
		{
			long id = ((CancelAuthSessionMsg) request).getAuthSessionId();
			// Forgets the application noted for the auth session; the requester's address stays in
			// requesters.
			applicationLogins.remove(id);
			service.authService.cancelAuthSession(id, ip, "portal", null, c);
			return new SimpleAckMessage(0);
		}
		if (request instanceof CheckSessionMsg)
		{
			// CheckSessionMsg checks the ID in its body rather than the header's, and needs no
			// login; a null ID is reported as invalid.
			byte[] id = ((CheckSessionMsg) request).getPortalDesktopSessionId();
			SessionValidMsg answer = new SessionValidMsg(0);
			answer.setSessionValid(id != null && logins.containsKey(HexFormat.of().formatHex(id)));
			return answer;
		}
		// From here on, every request needs a login found from its header session ID.
		if (login == null)
		{
			throw new PortalException("The " + request.getTypeName() + " needs a logged-in portal desktop session.", NOT_LOGGED_IN);
		}
		String user = login.secSignId;
		if (request instanceof LogoutMsg)
		{
			// Removing the key ends the login at once; later requests with the same ID are refused
			// with NOT_LOGGED_IN.
			logins.remove(HexFormat.of().formatHex(request.getSessionId()));
			// Also drops this client session's folder subscriptions.
			closed(session);
			return new SimpleAckMessage(0);
		}
		// folders
		if (request instanceof GetFoldersRequest)
		{
			Integer folderId = ((GetFoldersRequest) request).getFolderId();
			// Without a folder ID, the user's top-level folders with their content sizes are
			// listed; with one, that folder's subfolders are listed.
			Folder[] folders = folderId == null ? service.getFoldersWithContentSize(user, c)
				: service.getSubfolders(folderId, user, false, false, false, null, null, ip, c);
			GetFoldersMsg answer = new GetFoldersMsg(0);
			answer.setFolders(list(folders));
			return answer;
		}
		if (request instanceof GetFolderContentMsg)
		{
			GetFolderContentMsg r = (GetFolderContentMsg) request;
			GetFolderContentResultMsg answer = folderContent(service, user, r.getFolderId(), ip, c);
			// The subscription is made after the content is read, and only when the client asks
			// for it and a watcher exists; otherwise the request is served without one.
			if (r.getSubscribe() && service.getFolderWatcher() != null)
			{
				service.getFolderWatcher().subscribe(r.getFolderId(), user, session, c);
			}
			return answer;
		}
		if (request instanceof MoveFolderMsg)
		{
			MoveFolderMsg r = (MoveFolderMsg) request;
			// One folder is moved per request, wrapped in a one-element array for the service's
			// batch call.
			service.moveFolders(new long[] { r.getFolderId() }, user, null, r.getNewParentFolderId(), false, c);
			FolderMoveResultMsg answer = new FolderMoveResultMsg(0);
			answer.setFolderId(r.getFolderId());
			answer.setNewParentFolderId(r.getNewParentFolderId());
			return answer;
		}
		if (request instanceof GetAcceptedFoldersMsg)
		{
			FolderListMsg2 answer = new FolderListMsg2(0);
			answer.setFolders(service.listAcceptedFolders(user, login.applicationId, ((GetAcceptedFoldersMsg) request).getAccepted(), c));
			return answer;
		}
		if (request instanceof GetDonoredFoldersMsg)
		{
			SharedFoldersResponse answer = new SharedFoldersResponse(0);
			// isDonored picks the folders the user granted access to, plus the user's shared
			// access links; otherwise it picks the folders shared with the user, taken from their
			// access entries.
			if (((GetDonoredFoldersMsg) request).isDonored())
			{
				for (Folder folder : orEmpty(service.getFoldersWithAccess(user, login.applicationId, c), Folder.class))
				{
					answer.addFolder(folder);
				}
				for (SharedAccess access : orEmpty(service.getSharedAccessLinks(user, true, c), SharedAccess.class))
				{
					answer.addSharedAccess(access);
				}
			}
			else
			{
				for (welroren.mobile.portal.bo.FolderAccess access : orEmpty(service.getSharedFolders(user, login.applicationId, false, false, c),
					welroren.mobile.portal.bo.FolderAccess.class))
				{
					// Access entries without a folder are skipped.
					if (access.getFolder() != null)
					{
						answer.addFolder(access.getFolder());
					}
				}
			}
			return answer;
		}
		if (request instanceof GetDeletedItemsMsg)
		{
			ItemsListMsg answer = new ItemsListMsg(0);
			answer.setFolders(list(service.listDeletedFolders(user, c)));
			answer.setDocuments(list(service.getDeletedDocuments(user, c)));
			answer.setMessages(list(service.getDeletedMessages(user, c)));
			return answer;
		}
		if (request instanceof DeleteItemMsg)
		{
			DeleteItemMsg r = (DeleteItemMsg) request;
			deleteItems(r, user, ip, c);
			// The answer repeats the request's fields so the client can match it to the items it
			// asked to delete.
			GetItemsMsg answer = new GetItemsMsg(0);
			answer.setDocument(r.getDocument());
			answer.setItemIds(r.getItemIds());
			answer.setTypeOfItems(r.getTypeOfItems());
			return answer;
		}
		if (request instanceof MoveItemMsg)
		{
			MoveItemMsg r = (MoveItemMsg) request;
			// The boxed IDs are unboxed for the service; a null element throws
			// NullPointerException and fails the whole request.
			long[] ids = r.getItemIds().stream().mapToLong(Long::longValue).toArray();
			long[] newIds = r.isDocument() ? service.copyOrMoveDocuments(ids, r.getTargetFolderId(), user, null, null, r.isCopy(), false, ip, c)
				: service.copyOrMoveMessages(ids, r.getTargetFolderId(), user, null, null, r.isCopy(), false, ip, c);
			ItemMoveResultMsg answer = new ItemMoveResultMsg(0);
			answer.setItemIds(r.getItemIds());
			answer.setDocument(r.isDocument());
			answer.setTargetFolderId(r.getTargetFolderId());
			answer.setCopy(r.isCopy());
			List<Long> created = new ArrayList<>();
			// A null result from the service is answered with an empty list of new IDs.
			for (long id : newIds == null ? new long[0] : newIds)
			{
				created.add(id);
			}
			answer.setNewItemIds(created);
			return answer;
		}
		if (request instanceof GetRecursiveDocListRequest)
		{
			DocumentsMsg answer = new DocumentsMsg(0);
			// Collects the documents of the folder and of every folder below it into the one
			// answer.
			addDocuments(answer, ((GetRecursiveDocListRequest) request).getFolderId(), user, ip, c);
			return answer;
		}
		// documents
		if (request instanceof RenameDocumentMsg)
		{
			RenameDocumentMsg r = (RenameDocumentMsg) request;
			service.renameDocument(r.getDocId(), user, null, null, r.getNewName(), ip, c);
			return new SimpleAckMessage(0);
		}
		if (request instanceof GetDocumentVersionsMsg)
		{
			DocumentsMsg answer = new DocumentsMsg(0);
			for (SdeDocument d : orEmpty(service.getDocumentVersions(((GetDocumentVersionsMsg) request).getBaseDocumentId(), user, null, null, ip, c),
				SdeDocument.class))
			{
				answer.addDocument(d);
			}
			return answer;
		}
		if (request instanceof DownloadSmallDocMsg)
		{
			// DOWNLOADED (13) records the read as a download rather than a view on the website.
			DocumentContent content = service.downloadDocument(((DownloadSmallDocMsg) request).getDocId(), user, null, null, DOWNLOADED, ip, c);
			UploadSmallDocMsg answer = new UploadSmallDocMsg(0);
			// readAll holds the whole document in memory; the part-wise download below
			// (InitiateDownloadMsg, DownloadPartMsg) moves a document in pieces instead.
			answer.setContent(readAll(content));
			return answer;
		}
		if (request instanceof UploadSmallDocMsg2)
		{
			UploadSmallDocMsg2 r = (UploadSmallDocMsg2) request;
			// encrypted with the document key into a temporary file (or S3 object) of the storage
			StoreContainer container = new PortalContainerFactory(context, service).create(r.getFilename(), null);
			// The bytes are written into the container first; its DocumentContent is then stored
			// through storeDocuments.
			container.writeDocument(new java.io.ByteArrayInputStream(r.getContent()), null);
			DocumentContent content = container.getDocumentContent();
			// IDs of zero or below mean none: no previous version here, and no folder in the call
			// below.
			Long previous = r.getBaseSdeDocumentId() > 0 ? r.getBaseSdeDocumentId() : null;
			long[] ids = service.storeDocuments(user, null, null, new DocumentContent[] { content }, true, r.getFolderId() > 0 ? r.getFolderId() : null, previous, ip, c);
			SetDocumentMsg answer = new SetDocumentMsg(0);
			// Only one content was stored, so the first returned ID names it; the answer carries
			// that document as read back.
			answer.setDocument(service.getDocument(ids[0], user, null, null, ip, c));
			return answer;
		}
		if (request instanceof InitiateUploadMsg)
		{
			InitiateUploadMsg r = (InitiateUploadMsg) request;
			// the upload's file name, size, folder, previous version, message and parts
			String key = service.startUpload(r.getFilename(), r.getFilesize(), r.getFolderId(), r.getBaseDocumentId(), r.getMsgAttachmentIdentifier(),
				r.getNoOfParts());
			// The returned object key names the upload in the later UploadPartMsg2,
			// CompleteUploadMsg and ObjectTransferMsg requests.
			ObjectKeyResponseMsg answer = new ObjectKeyResponseMsg(0);
			answer.setObjectKey(key);
			return answer;
		}
		if (request instanceof UploadPartMsg2)
		{
			UploadPartMsg2 r = (UploadPartMsg2) request;
			// Each part is handed over by the key from InitiateUploadMsg and its number; the
			// answer only acknowledges it.
			service.addUploadPart(r.getObjectKey(), r.getPartNo(), r.getContent());
			return new AcknowledgeMsg(0);
		}
		if (request instanceof CompleteUploadMsg)
		{
			// The service builds the answer of the finished upload itself.
			return service.finishUpload(user, ((CompleteUploadMsg) request).getObjectKey(), c);
		}
		if (request instanceof InitiateDownloadMsg)
		{
			InitiateDownloadMsg r = (InitiateDownloadMsg) request;
			ObjectKeyResponseMsg answer = new ObjectKeyResponseMsg(0);
			// The key names the download in the later DownloadPartMsg and ObjectTransferMsg
			// requests.
			answer.setObjectKey(service.startDownload(user, r.getDocId(), r.getNoOfParts(), r.getSizeOfParts(), c));
			return answer;
		}
		if (request instanceof DownloadPartMsg)
		{
			DownloadPartMsg r = (DownloadPartMsg) request;
			UploadPartMsg answer = new UploadPartMsg(0);
			answer.setContent(service.getDownloadPart(r.getObjectKey(), r.getPartNo()));
			return answer;
		}
		if (request instanceof ObjectTransferMsg)
		{
			ObjectTransferMsg r = (ObjectTransferMsg) request;
			// ObjectTransferMsg cancels either kind of transfer, chosen by its upload flag, and
			// the answer echoes the key and the flag.
			if (r.isUpload())
			{
				service.cancelUpload(r.getObjectKey());
			}
			else
			{
				service.cancelDownload(r.getObjectKey());
			}
			UploadObjectMsg answer = new UploadObjectMsg(0);
			answer.setObjectKey(r.getObjectKey());
			answer.setUpload(r.isUpload());
			return answer;
		}
		// messages and drafts
		if (request instanceof SendMessageRequest)
		{
			SendMessageRequest r = (SendMessageRequest) request;
			// Missing receivers become an empty array; missing document IDs stay null here, unlike
			// in StoreUpdateDraftMsg, where they become an empty array.
			String[] to = r.getReceivers() == null ? new String[0] : r.getReceivers().toArray(new String[0]);
			long[] documentIds = r.getDocIds() == null ? null : r.getDocIds().stream().mapToLong(Long::longValue).toArray();
			// With attachments still to come, the message is not stored yet: the service starts an
			// attachment upload and returns its key. Otherwise the message is stored at once as a
			// USER_MESSAGE.
			if (r.getNoOfFollowingFileUploads() > 0)
			{
				UploadPendingMsg answer = new UploadPendingMsg(0);
				answer.setObjectKey(service.startAttachmentUpload(user, to, null, null, r.getSubject(), r.getTextNote(), documentIds, r.getInReplyToMsgId(),
					r.getDraftId(), r.getNoOfFollowingFileUploads(), c));
				return answer;
			}
			// A positive draft ID marks the message as sent from that draft.
			service.storeMessage(user, to, null, null, r.getSubject(), r.getTextNote(), null, documentIds, USER_MESSAGE, r.getInReplyToMsgId(), r.getDraftId() > 0,
				r.getDraftId(), ip, c);
			return new UploadDoneMsg(0);
		}
		if (request instanceof GetMessageRequest)
		{
			long id = ((GetMessageRequest) request).getMsgId();
			SdeMessage message = service.getMessage(user, null, null, id, true, ip, c);
			// The message is read first, so when the read throws, its status is never changed.
			service.setMessageStatus(id, true, false, user, ip, c);
			MessageResponse answer = new MessageResponse(0);
			answer.setMessage(message);
			return answer;
		}
		if (request instanceof StoreUpdateDraftMsg)
		{
			StoreUpdateDraftMsg r = (StoreUpdateDraftMsg) request;
			String[] to = r.getRcvSeq() == null ? new String[0] : r.getRcvSeq().toArray(new String[0]);
			long[] documentIds = r.getDocIds() == null ? new long[0] : r.getDocIds().stream().mapToLong(Long::longValue).toArray();
			SetDraftIdMsg answer = new SetDraftIdMsg(0);
			answer.setDraftId(service.updateMessageDraft(user, r.getDraftId(), r.getMessageId(), to, null, null, documentIds, r.getSubject(), r.getTextNote(), c));
			return answer;
		}
		if (request instanceof GetDraftListMsg)
		{
			DraftListMsg answer = new DraftListMsg(0);
			answer.setDrafts(service.getMessageDrafts(user, c));
			return answer;
		}
		if (request instanceof GetDraftMsg)
		{
			SaveDraftMsg answer = new SaveDraftMsg(0);
			answer.setDraft(service.getMessageDraft(user, ((GetDraftMsg) request).getDraftId(), c));
			return answer;
		}
		if (request instanceof DeleteDraftMsg)
		{
			service.deleteMessageDrafts(user, ((DeleteDraftMsg) request).getDraftId(), c);
			return new SimpleAckMessage(0);
		}
		// folder sharing and shared links
		if (request instanceof FolderAccessMsg)
		{
			FolderAccessMsg r = (FolderAccessMsg) request;
			// A group ID of zero or below is passed as null, so no group; the access is granted by
			// the logged-in user under its application.
			service.allowFolderAccess(r.getFolderId(), r.getSecSignId(), r.getSecSignIdGroupId() > 0 ? r.getSecSignIdGroupId() : null, user, login.applicationId,
				r.isCanRead(), r.isCanWrite(), r.isCanDelete(), false, ip, c);
			return new SimpleAckMessage(0);
		}
		if (request instanceof DeleteFolderAccessMsg)
		{
			DeleteFolderAccessMsg r = (DeleteFolderAccessMsg) request;
			// The same zero-means-none rule applies to the group ID; the answer echoes the
			// request's fields, with the group ID as sent.
			service.rejectSharedFolderInvitation(user, r.getSecSignIdToRemove(), r.getSecSignIdGroupId() > 0 ? r.getSecSignIdGroupId() : null, r.getFolderId(), c);
			DeleteFolderAccessRequestMsg answer = new DeleteFolderAccessRequestMsg(0);
			answer.setFolderId(r.getFolderId());
			answer.setSecSignIdToRemove(r.getSecSignIdToRemove());
			answer.setSecSignIdGroupId(r.getSecSignIdGroupId());
			return answer;
		}
		if (request instanceof UpdateSharedAccessLinkMsg)
		{
			UpdateSharedAccessLinkMsg r = (UpdateSharedAccessLinkMsg) request;
			// The link must be one of the user's own. Its current permissions, single-access flag
			// and notify mode are kept, so only the password and retention period change.
			SharedAccess link = ownLink(r.getSharedAccessId(), user, c);
			// The retention period is sent in days and multiplied by 24 * 60 into minutes: 7 days
			// gives 10080. A missing notify mode is passed as 0.
			SharedAccess updated = service.updateSharedAccess(r.getSharedAccessId(), user, r.getPassword(), isTrue(link.getReadPermission()),
				isTrue(link.getWritePermission()), isTrue(link.getDeletePermission()), isTrue(link.getSingleAccess()),
				link.getNotifyDonorMode() == null ? 0 : link.getNotifyDonorMode(), r.getRetentionPeriod() * 24 * 60, c);
			SetSharedAccessLinkMsg answer = new SetSharedAccessLinkMsg(0);
			answer.setSharedAccessId(updated.getId());
			answer.setPassword(r.getPassword());
			answer.setRetentionPeriod(r.getRetentionPeriod());
			return answer;
		}
		if (request instanceof DeleteSharedAccessLinkMsg)
		{
			long id = ((DeleteSharedAccessLinkMsg) request).getSharedAccessId();
			service.deleteSharedAccess(id, user, c);
			SharedAccessIdMsg answer = new SharedAccessIdMsg(0);
			answer.setSharedAccessId(id);
			return answer;
		}
		// address book and profiles
		if (request instanceof GetAddressBookMsg)
		{
			SetAddressBookMsg answer = new SetAddressBookMsg(0);
			answer.setAddressBookEntries(list(service.getAddressBookEntries(user, c)));
			return answer;
		}
		if (request instanceof DeleteAddressBookEntryMsg)
		{
			String described = ((DeleteAddressBookEntryMsg) request).getDescribedSecSignId();
			service.deleteAddressBookEntry(described, user, c);
			AddressBookEntryMsg2 answer = new AddressBookEntryMsg2(0);
			answer.setDescribedSecSignId(described);
			return answer;
		}
		if (request instanceof FindSecSignIdLikeMatchMsg)
		{
			List<String> ids = ((FindSecSignIdLikeMatchMsg) request).getIds();
			SetSearchEntriesMsg answer = new SetSearchEntriesMsg(0);
			// Missing IDs are searched as an empty array.
			answer.setEntries(list(service.searchUserProfiles(ids == null ? new String[0] : ids.toArray(new String[0]), 0, c)));
			return answer;
		}
		if (request instanceof UpdateSecSignIdDetailsMsg)
		{
			service.updateSecSignIdDetail(user, ((UpdateSecSignIdDetailsMsg) request).getDetail(), c);
			SetSecSignIdDetailsMsg answer = new SetSecSignIdDetailsMsg(0);
			// The answer carries the detail as read back after the update, not the request's copy.
			answer.setDetail(service.getSecSignIdDetail(user, c));
			return answer;
		}
		if (request instanceof ValidateSecSignIdMsg)
		{
			String id = ((ValidateSecSignIdMsg) request).getSecSignId();
			ValidateSecSignIdResponseMsg answer = new ValidateSecSignIdResponseMsg(0);
			answer.setSecSignId(id);
			answer.setValid(service.authService.validateSecSignId(id, null, c));
			return answer;
		}
		if (request instanceof GetEncryptionCertificatesMsg)
		{
			List<String> ids = new ArrayList<>();
			List<UserCertificate> certificates = new ArrayList<>();
			// ids and certificates are parallel lists: an ID with three cached certificates
			// appears three times, once beside each, and an ID without any is left out.
			for (String id : ((GetEncryptionCertificatesMsg) request).getSecSignIds())
			{
				for (UserCertificate certificate : orEmpty(service.getCachedCertificates(id), UserCertificate.class))
				{
					ids.add(id);
					certificates.add(certificate);
				}
			}
			GetEncryptionCertificatesResultMsg answer = new GetEncryptionCertificatesResultMsg(0);
			answer.setSecSignIds(ids);
			answer.setCertificates(certificates);
			// The aliases are a copy of the IDs, so each certificate's alias is the ID it was
			// looked up by.
			answer.setSecSignIdAliases(new ArrayList<>(ids));
			return answer;
		}
		// quota, history, search, mails
		if (request instanceof GetQuotaRequest)
		{
			QuotaResponse answer = new QuotaResponse(0);
			answer.setQuota(service.getQuota(user, false, c));
			return answer;
		}
		if (request instanceof UserHistoryRequestMsg)
		{
			UserHistoryRequestMsg r = (UserHistoryRequestMsg) request;
			StatusHistoryMsg answer = new StatusHistoryMsg(0);
			answer.setUserActions(r.getUserActions());
			// The answer echoes the requested actions next to the history since the time stamp.
			answer.setHistory(service.getStatusHistory(user, r.getTimeStamp(), r.getUserActions(), c));
			return answer;
		}
		if (request instanceof SearchMessage)
		{
			List<String> words = ((SearchMessage) request).getKeyWords();
			SearchResponse answer = new SearchResponse(0);
			List<Folder> folders = new ArrayList<>();
			List<SdeDocument> documents = new ArrayList<>();
			List<SdeMessage> messages = new ArrayList<>();
			// searchAll returns mixed hits; each is sorted into the list of its type, and hits of
			// any other type are dropped.
			for (BaseConfig hit : service.searchAll(words.toArray(new String[0]), user, c))
			{
				if (hit instanceof Folder)
				{
					folders.add((Folder) hit);
				}
				else if (hit instanceof SdeDocument)
				{
					documents.add((SdeDocument) hit);
				}
				else if (hit instanceof SdeMessage)
				{
					messages.add((SdeMessage) hit);
				}
			}
			answer.setKeyWords(words);
			answer.setFolders(folders);
			answer.setDocuments(documents);
			answer.setMessages(messages);
			return answer;
		}
		if (request instanceof SendEmailMessage)
		{
			SendEmailMessage r = (SendEmailMessage) request;
			SecSignUser sender = service.getSecSignIdDetail(user, c);
			// The mail is flagged as coming from a verified address only when the sender's detail
			// exists and says so; a null flag counts as unverified.
			service.sendEmail(r.getReceiver(), sender != null && Boolean.TRUE.equals(sender.getEmailVerified()), user, r.getSubject(), r.getMailText());
			return new SimpleAckMessage(0);
		}
		if (request instanceof SendConfirmEmailMessage)
		{
			service.sendEmailConfirmation(user, ((SendConfirmEmailMessage) request).getEmail(), c);
			return new SimpleAckMessage(0);
		}
		// Any message type not matched above ends here, and dispatch answers it with FAILED.
		throw new PortalException("The portal does not serve the " + request.getTypeName() + ".", FAILED);
	}

	/**
	 * Requests an auth session from the ID server for the SecSign ID and notes the requesting
	 * address, and the application if any, under the session's ID for the later state polls. The
	 * answer's expiry is now plus the session timeout: a timeout of 120 seconds puts it 120000 ms
	 * ahead.
	 */
	private AsnMessage authSession(String secSignId, String applicationId, String title, InetAddress ip, Connection c) throws AuthException
	{
		AuthSessionHandle handle = service.authService.requestAuthSession(secSignId, null, applicationId, ip, title, "Log in to the portal from "
			+ ip.getHostAddress(), null, title, null, false, false, false, null, 0, null, null, c);
		AuthSession session = handle.getAuthSession();
		// This entry is what lets GetAuthSessionStateMsg from the same address poll the session;
		// it is removed when the login is handed out.
		requesters.put(session.getSessionId(), ip);
		if (applicationId != null)
		{
			applicationLogins.put(session.getSessionId(), applicationId);
		}
		AppAuthSessionResponse answer = new AppAuthSessionResponse(0);
		answer.setAuthSessionId(session.getSessionId());
		// Multiplying by 1000L keeps the product in long, so large timeouts cannot overflow int.
		answer.setExpirationDate(new Date(System.currentTimeMillis() + session.getTimeoutSeconds() * 1000L));
		// No pass icons are sent: the array is empty, not null.
		answer.setPassIcons(new byte[0]);
		return answer;
	}

	/**
	 * Asks the ID server for the session's state and passes it on; only an accepted session with a
	 * username creates a login.
	 */
	private AsnMessage authSessionState(long authSessionId) throws AuthException
	{
		AuthSessionState state = service.authService.getAuthSessionState(authSessionId, null);
		AuthSessionStateMsg answer = new AuthSessionStateMsg(0);
		answer.setAuthSessionState(state.getState());
		// requesters.remove succeeds only once per session, so repeated polls of an accepted
		// session hand out just one desktop session ID.
		if (state.getState() == AUTHENTICATED && state.getUsername() != null && requesters.remove(authSessionId) != null)
		{
			// 16 random bytes from the secure generator become the desktop session ID; as hex, its
			// map key has 32 characters.
			byte[] id = new byte[16];
			RequestContext.secureRandom().nextBytes(id);
			// The application noted at the request moves into the login and leaves
			// applicationLogins; it is null for a plain login.
			logins.put(HexFormat.of().formatHex(id), new Login(state.getUsername(), applicationLogins.remove(authSessionId)));
			answer.setSecSignIdUserName(state.getUsername());
			answer.setPortalDesktopSessionId(id);
			Log.info("SecSign ID '" + state.getUsername() + "' logged in to the portal desktop protocol.");
		}
		return answer;
	}

	/**
	 * The folder's documents, messages and subfolders, as the SecSign ID may read them.
	 */
	static GetFolderContentResultMsg folderContent(DocumentPermissionChecker service, String user, long folderId, InetAddress ip, Connection c)
		throws PortalException
	{
		// Documents, messages and subfolders are read one after the other with the same user and
		// address; a null list from any call adds nothing.
		GetFolderContentResultMsg answer = new GetFolderContentResultMsg(0);
		answer.setFolderId(folderId);
		for (SdeDocument d : orEmpty(service.getDocumentsInFolder(folderId, user, null, null, false, false, false, true, ip, c), SdeDocument.class))
		{
			answer.addDocument(d);
		}
		for (SdeMessage m : orEmpty(service.getFolderMessages(folderId, user, null, null, false, false, ip, c), SdeMessage.class))
		{
			answer.addMessage(m);
		}
		for (Folder f : orEmpty(service.getSubfolders(folderId, user, false, false, false, null, null, ip, c), Folder.class))
		{
			answer.addFolder(f);
		}
		return answer;
	}

	/**
	 * Adds the documents of the folder and of all folders below it.
	 */
	private void addDocuments(DocumentsMsg answer, long folderId, String user, InetAddress ip, Connection c) throws PortalException
	{
		// Depth first: the folder's own documents come before those of its subfolders, and each
		// subfolder is done fully before the next.
		for (SdeDocument d : orEmpty(service.getDocumentsInFolder(folderId, user, null, null, false, false, false, true, ip, c), SdeDocument.class))
		{
			answer.addDocument(d);
		}
		for (Folder f : orEmpty(service.getSubfolders(folderId, user, false, false, false, null, null, ip, c), Folder.class))
		{
			// Recurses into each subfolder the user can see, so a tree of depth n nests n calls.
			addDocuments(answer, f.getId(), user, ip, c);
		}
	}

	private void deleteItems(DeleteItemMsg r, String user, InetAddress ip, Connection c) throws PortalException, ConfigException
	{
		// When the whole request is flagged as documents, all IDs go to one deleteDocuments call;
		// otherwise each ID is handled alone by its type.
		List<Long> ids = r.getItemIds();
		if (r.getDocument())
		{
			service.deleteDocuments(ids.stream().mapToLong(Long::longValue).toArray(), true, user, null, null, ip, c);
			return;
		}
		for (int i = 0; i < ids.size(); i++)
		{
			// A missing or too-short type list counts the remaining items as documents: with IDs
			// [4, 9] and types [2], item 4 is a message and item 9 a document.
			int type = r.getTypeOfItems() != null && i < r.getTypeOfItems().size() ? r.getTypeOfItems().get(i) : ITEM_DOCUMENT;
			long id = ids.get(i);
			switch (type)
			{
				case ITEM_MESSAGE:
					service.toggleMessagesDeleted(new long[] { id }, true, user, null, null, ip, c);
					break;
				case ITEM_FOLDER:
					service.toggleFolderDeleted(id, true, user, null, null, ip, c);
					break;
				// Unknown type numbers, like ITEM_DOCUMENT, delete the item as a document.
				default:
					service.deleteDocuments(new long[] { id }, true, user, null, null, ip, c);
			}
		}
	}

	/**
	 * The user's shared access link of the ID.
	 */
	private SharedAccess ownLink(long id, String user, Connection c) throws PortalException
	{
		// Searches the user's links, fetched with the false flag; a link not found fails the
		// request with NOT_LOGGED_IN.
		for (SharedAccess link : orEmpty(service.getSharedAccessLinks(user, false, c), SharedAccess.class))
		{
			if (link.getId() == id)
			{
				return link;
			}
		}
		throw new PortalException("SecSign ID '" + user + "' has no shared access link with ID " + id + ".", NOT_LOGGED_IN);
	}

	private static byte[] readAll(DocumentContent content) throws IOException
	{
		// Content held in memory is returned as is; otherwise the content must be a ContentStream,
		// and the cast fails for any other type.
		if (content.getContent() != null)
		{
			return content.getContent();
		}
		ContentStream stream = (ContentStream) content;
		// try-with-resources closes the stream; the finally then also closes the S3 object behind
		// it, after a failure as well.
		try (InputStream in = stream.getStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
		finally
		{
			if (stream.getS3Object() != null)
			{
				stream.getS3Object().close();
			}
		}
	}

	private static boolean isTrue(Boolean b)
	{
		// Null counts as false.
		return Boolean.TRUE.equals(b);
	}

	private static <T> List<T> list(T[] array)
	{
		// A null array becomes an empty list; the copy can be changed, unlike a bare Arrays.asList
		// view.
		return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] orEmpty(T[] array, Class<T> type)
	{
		// Builds a zero-length array of the element type by reflection, so for-each loops over
		// service results need no null check.
		return array != null ? array : (T[]) java.lang.reflect.Array.newInstance(type, 0);
	}

	private static <T> T[] orEmpty(List<T> list, Class<T> type)
	{
		// A null list yields the empty array; otherwise toArray takes the empty array for its
		// element type and allocates a new one of the list's size.
		return list == null ? orEmpty((T[]) null, type) : list.toArray(orEmpty((T[]) null, type));
	}
}
