package welroren.secsignersigg;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.PortalLogin;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;

public class DocumentPermissionChecker extends BaseService
{
    private CipherParams context;
    private BigInteger serialNumber;
    private HashMap<String, UserAccount> accountCache;
    private DocumentCacheStore configuration;
    private SingleDownloadGraceGranter cleanupWorker;
    private Map<String, UploadPart> pendingRequests;
    private Map<String, MultipartDownload> downloads;
    private Map<String, UploadSession> attachmentMessages;


    /**
     * Gets the login id of the user
     * @param userId ID of the user
     * @return login id
     * @throws PortalException
     */
    public long getLoginId(@NotNull String userId, Connection conn) throws PortalException
    {
        Objects.requireNonNull(userId, "Missing the Nimbus ID in save-login-info-request.");
        LoginInfoLoader loader = new LoginInfoLoader(getPortalContext(), null);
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

        String from = this.portal.getConfiguration().getMail().getFromAddress();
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
            this.portal.sendMail(toAddress, subject, body, from, (File[])null);
        }
        catch ( ConfigException ex )
        {
            Log.error(ex, "Portal could not send an e-mail to " + toAddress + " with subject: '" + subject + "'");
        }
    }

    public void sendEmailConfirmation(String userId, String code, Connection conn) throws PortalException
    {
        EmailConfirmRequest ecr = newRequest(new EmailConfirmRequest());
        ecr.setUserId(userId);
        SecPKIApiIntern secpki = getPortalContext().getSecPkiApi();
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
            UserAccount[] accs = getUserDetails(emailRec, conn);
            if (accs != null)
            {
                for (UserAccount acc: accs)
                {
                    if (acc != null && Boolean.TRUE.equals(acc.isNotifiable()))
                    {
                        String recEmail = acc.getEmail();
                        if ( recEmail != null && !recEmail.isEmpty() && acc.isNotifiable() )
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
            UserAccount acc = getUserDetail(inviterId, conn);
            if (acc != null)
            {
                String email = acc.getEmail();
                if ( email != null && !email.isEmpty() )
                {
                    if (acc.isReachable())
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
    		uploadStorageMode = getPortalContext().getSettings().getUploadStorageMode();
    	}catch(IOException ex){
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
    	UploadSession upw = new UploadSession(labels, subject, payload, attachmentSizes, docId, refMessage, numberOfAttachments, getPortalContext());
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
	                		sent += " " + TextFormatter.format(msg.getDateCreated(), -1, "", "");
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
        return UrlBuilder.build(folderId)+"/";
    }

    public UserCertificate[] getSignatureCertificates(String userId)
    {
        return fetchCertificates(userId, 4);
    }

    public UserCertificate[] getCachedCertificates(String userId)
    {
        // A cached account with certificates answers without a server call; otherwise type 1
        // certificates are fetched and stored in the cached account, if there is one.
        UserAccount account = this.accountCache.get(userId);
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
            CertificateOfUserResponse response = getPortalContext().getSecPkiApi().getCertificateOfUser(request);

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
        SecPKIApiIntern secPki = this.portal.getSecPkiApi();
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
        SecPKIApiIntern secpki = getPortalContext().getSecPkiApi();
        // The cached certificates are cleared before the server call, so the next
        // getCachedCertificates reloads them even if assignment fails.
        UserAccount user = this.accountCache.get(userId);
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
                newUser.setSecondaryCertificate(cert);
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
