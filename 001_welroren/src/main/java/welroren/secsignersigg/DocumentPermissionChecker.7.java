package welroren.secsignersigg;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.BoErrorType;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;

public class DocumentPermissionChecker extends BaseService
{
	private BigInteger serialNumber;

	/**
	 * Accounts keyed by their SecSign IDs.
	 */
	private HashMap<String, SecSignUser> accountCache;

	private int counter;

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
		final SdeMessageDao daoMessages = new SdeMessageDao(getContext(), null);
		final SdeDocumentDao daoDocuments = new SdeDocumentDao(getContext(), null);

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
		final ContainerFactory factory = new PortalContainerFactory(getContext(), this);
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
			container.write(new BufferedInputStream(new ByteArrayInputStream(Base64Codec.decode(base64Contents))), null);
		}
		catch (IOException e)
		{
			Log.error(e);
		}

		final long[] documentIds = encryptAndStoreDocuments(ownerId, ownerId, null, null, new DocumentContent[]{container.getContent()}, false, folderId, null, null, addressOfClient, con);
		updateDocumentHistory(documentIds[0], new Date(), ownerId, 1, "uploaded", true, con);
	}

	/**
	 * Checks the write access to the target folder, encrypts the contents
	 * which are not yet encrypted and stores them.
	 * @return the IDs of the stored documents
	 */
	private final long[] encryptAndStoreDocuments(final @NotNull String ownerId, final String sessionId, final String clientSecret, final String aliasName, final DocumentContent[] contents, boolean useForNewVersion, Long folderId, final Long messageId, final Long previousDocumentId, final InetAddress addressOfClient, Connection con) throws PortalException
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
			final SharedAccess access = getSharedAccessFor(clientSecret, aliasName, false, addressOfClient, con);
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
					final byte[] encryptedData = encryptDraftText(content.getBytes());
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
			storageType = getContext().getConfiguration().getStorageType();
		}
		catch (IOException e)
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
		final SdeDocumentDao dao = new SdeDocumentDao(getContext(), null);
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
			dao.save(instance, con);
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
						Log.debug("Renaming the document's content file already created during the upload from " + tempFileContent.getTempFile().getName() + " to " + f.getName());
						tempFileContent.getTempFile().renameTo(f);
					}
					else
					{
						// Copy the file
						FileInputStream in = new FileInputStream(tempFileContent.getTempFile());
						FileOutputStream out = new FileOutputStream(f);
						long length = StreamUtils.copy(in, out);
						Log.debug("Copied " + length + " bytes from temp file " + tempFileContent.getTempFile().getName() + " to permanent file " + f.getName());
						in.close();
						out.close();
					}
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(fileContent.getBytes());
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
					itexistsId = getIdService().exists(receiver, null, null);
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
		final SdeMessageDao dao = new SdeMessageDao(getContext(), null);
		final MessageReceiverDao receiverDao = new MessageReceiverDao(getContext(), null);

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
			dao.save(instance, con);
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
					receiverDao.save(receiver, con);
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

}
