package welroren.secsignersigg;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

/**
 * Handles the messages and documents stored in the portal.
 */
public class DocumentPermissionChecker extends BaseService
{
	// -----------------------------------------------------------------------------------------------------------------
	// ---------- Instance Variables ---------------------------------

	private FolderCache folderCache;

	private MessageCacheStore dataSource;

	private int counter;

	private byte[] sessionKey;

	private BigInteger serialNumber;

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
			searchByMsgAndBaseIds.addCondition("sdeDocumentId", 12, _messageIds);

			// Search for all documents with base IDs being any of those base IDs.
			final SdeDocument searchByBaseIdsAndGuid = new SdeDocument();
			searchByBaseIdsAndGuid.setSelection(weNeedOnlyDocGuid);
			searchByBaseIdsAndGuid.setTableName(SdeDocument.class.getSimpleName());
			// Documents sharing a base document with one of the start documents are found through
			// this subquery.
			searchByBaseIdsAndGuid.addCondition("baseSdeDocumentId", 12, searchByMsgAndBaseIds);

			// Search for all documents with IDs being any of those base IDs.
			final SdeDocument searchByAllDocIds         = new SdeDocument();
			searchByAllDocIds.setSelection(weNeedOnlyDocGuid);
			searchByAllDocIds.setTableName(SdeDocument.class.getSimpleName());
			// The base documents themselves are found through this second subquery on the same
			// base IDs.
			searchByAllDocIds.addCondition("sdeDocumentId", 12, searchByMsgAndBaseIds);

			final SdeDocument orFilter = new SdeDocument();
			orFilter.setSelection(weNeedOnlyDocGuid);
			orFilter.setTableName(SdeDocument.class.getSimpleName());
			// Both subqueries are combined with OR, so a document qualifies through either
			// relation.
			orFilter.addOrCondition(searchByBaseIdsAndGuid);
			orFilter.addOrCondition(searchByAllDocIds);

			SdeDocumentDao dBAdapter = new SdeDocumentDao(getDatabaseConfig(), null);

			List<SdeDocument> selectedDocs = dBAdapter.select(orFilter, connection);
			for (final SdeDocument document : selectedDocs)
			{
				_foundDocumentIds.add(Long.valueOf(document.getId()));
			}

			// The final condition covers the start IDs, their base documents and all documents
			// sharing those bases.
			filter.addCondition("sdedocumentid", 12, new ArrayList<Long>(_foundDocumentIds));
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
		final SdeMessageDao msgFactory = new SdeMessageDao(getDatabaseConfig(), null);
		final SdeDocumentDao docFactory = new SdeDocumentDao(getDatabaseConfig(), null);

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
				neededStorageSpace.addCondition("sdeDocumentId", 12, attachedDocuments);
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
							sendEmail(_foldersEMail, null == _returnedKeyPair.getUseHtmlMail() ? false : _returnedKeyPair.getUseHtmlMail().booleanValue(), _secSignId,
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
				messageData.setFieldsToNull(new String[] {"dateDeleted"});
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
						                                                   _retrievedMessage.getFlags(), _requestingIp, conn);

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
			oneMessageOfIndividualIds.addCondition("sdeMessageId", 12, requestedIndividualMessageIds);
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
			oneDocumentOfIndividualIds.addCondition("messageId", 12, requestedIndividualMessageIds);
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
			final String _retrievedKey = ( (S3Content) _documentContent ).getObjectKey();

			try
			{   // begin try GETting the S3 object
				// Retrieve the encrypted content.
				_returnedObject = s3Client.getObject(new GetObjectRequest(this.s3BucketName, _retrievedKey));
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
			_initialStream = new ByteArrayInputStream(_documentContent.getBytes());
		}   // end the document content is an encrypted byte array

		// Determine the decryption stream and return that.
		final InputStream _decryptionStream = createDecryptionStream(_initialStream);
		// The length is taken from the content, so it is the length recorded for the document
		// rather than one counted from the decrypted stream.
		return new ContentStream(_decryptionStream, _documentContent.getLength(), null,
		                         _documentContent.getContentName(), _returnedObject);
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
	private final DocumentContent contentOfDocument(final SdeDocument _returnedDocument, final String _forSecSignId, final Connection _conn)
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
				_returnedObject      = s3Client.getObject(new GetObjectRequest(this.s3BucketName, _amazonS3ObjectKey));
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
	private final SdeDocument findDocumentById(final long _sdeDocumentId, final String _forSecSignId, final Connection conn)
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

		final SdeDocumentDao docFactory = new SdeDocumentDao(getDatabaseConfig(), null);

		final ArrayList<Long> requestedIndividualSegments = new ArrayList<Long>(_sdeDocIds.length);

		for ( final long singleDocId : _sdeDocIds )
		{
			requestedIndividualSegments.add(Long.valueOf(singleDocId));
		}

		final SdeDocument oneDocumentOfIndividualIds = new SdeDocument();
		// Only documents with a message ID count, so documents not attached to a message are left
		// out even if their ID was given.
		oneDocumentOfIndividualIds.setNotNullConditions(new String [] {"messageId"});

		final SdeDocument weNeedOnlyDocIdAndDocument = new SdeDocument();
		weNeedOnlyDocIdAndDocument.setId(1L);
		weNeedOnlyDocIdAndDocument.setMessageId(1L);

		oneDocumentOfIndividualIds.setSelection(weNeedOnlyDocIdAndDocument);

		List<SdeDocument> result;

		try
		{
			// sdedocumentid restricted to requestedIndividualSegments
			oneDocumentOfIndividualIds.addCondition("sdedocumentid", 12, requestedIndividualSegments);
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
	private final SdeDocument findSingleDocument(String _secSignId, final long _sdeDocumentId, final Connection conn) throws PortalException
	{
		final SdeDocumentDao docFactory = new SdeDocumentDao(getDatabaseConfig(), null);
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
		final SdeDocumentDao docFactory = new SdeDocumentDao(getDatabaseConfig(), null);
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

		final FolderFactory msgFactory = new FolderFactory(getDatabaseConfig(), null);

		final List<Folder> _result; // The result of the query.
		try
		{   // begin retrieving the folder owner
			// folderid is matched against a subquery selecting the folderId of the document, so
			// exactly one row is expected when the document exists; zero rows means the document
			// or its folder is missing.
			weNeedOnlyFolderName.addCondition("folderid", 12, weNeedOnlyFolderId);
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
		final SdeDocumentDao docFactory = new SdeDocumentDao(getDatabaseConfig(), null);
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
		final SdeMessageDao msgFactory = new SdeMessageDao(getDatabaseConfig(), null);
		final SdeMessage weNeedOnlyEncFields = new SdeMessage();
		weNeedOnlyEncFields.setId(Long.valueOf(_sdeMessageId));
		weNeedOnlyEncFields.setSelection(messageFieldSelection(includeContent));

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

		final MessageFlagsFactory msgFlagsFactory = new MessageFlagsFactory(getDatabaseConfig(), null);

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

		final MessageFlagsFactory msgFlagsFactory = new MessageFlagsFactory(getDatabaseConfig(), null);
		msgFactory = new SdeMessageDao(getDatabaseConfig(), null);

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
			countReadMessagesConditions.addCondition("messageId", 12, msgCountAllessagesPerGivenFolder);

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

}
