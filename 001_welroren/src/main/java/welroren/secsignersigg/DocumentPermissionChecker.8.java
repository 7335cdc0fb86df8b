package welroren.secsignersigg;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocumentFlags;
import welroren.mobile.portal.bo.DraftDocument;
import welroren.mobile.portal.bo.EncrDocReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;

public class DocumentPermissionChecker extends PortalServiceBase {
    private CipherParams context;
    private byte[] rawData;
    private BigInteger bigNumber;
    private FolderCache folderCache;
    private PortalComponent component;
    private PortalResource resource;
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
        RequestContext.getSecureRandom().nextBytes(c2s_iv);
        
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
            File file = getDocumentFile(docID);
            file.delete();
    	} else if (storageType == 3L) {
            AmazonS3 s3 = getS3Client(true);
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

}
