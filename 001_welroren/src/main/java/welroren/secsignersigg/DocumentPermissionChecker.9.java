package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.DraftDocument;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.NoteFlags;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

/**
 * Stores, retrieves and deletes portal documents, notes and message drafts in the data base.
 */
public class DocumentPermissionChecker extends PortalDatabaseBase
{	
	private CipherParams context;
	private byte[] sessionKey;
	private HashMap<String, SecSignUser> accountCache;
	private MessageCacheStore dataSource;
	private int counter2;

	/**
	 * Removes all messages and documents from the DB since their decryption key has been lost.
	 * @param con An open database connection.
	 * @throws ConfigException 
	 */
	private final void purgeMessagesAndDocuments(Connection con) throws ConfigException
	{
		Log.info("Removing all stored documents and messages from the data base since their decryption key has been lost.");
		SdeDocumentDao dao = new SdeDocumentDao(getDatabaseConfig(), null);
		DraftReceiverFactory dbr = new DraftReceiverFactory(getDatabaseConfig(), null);
		MessageDraftFactory dbm = new MessageDraftFactory(getDatabaseConfig(), null);
		MessageFlagsFactory dbf = new MessageFlagsFactory(getDatabaseConfig(), null);
		MessageReceiverDao dbrec = new MessageReceiverDao(getDatabaseConfig(), null);
		SdeMessageDao dbme = new SdeMessageDao(getDatabaseConfig(), null);
		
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
		NoteFlagsDao dao = new NoteFlagsDao(getDatabaseConfig(), null);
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
		NoteDao dao2 = new NoteDao(getDatabaseConfig(), null);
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
				DraftDocumentDao draf = new DraftDocumentDao(getDatabaseConfig(), null);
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
			SdeDocumentDao dao = new SdeDocumentDao(getDatabaseConfig(), null);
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
					doc2.addCondition("sdeDocumentId", 12, buildDocumentTree(doc));
					SdeDocumentDao dau = new SdeDocumentDao(getDatabaseConfig(), null);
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
		SdeDocumentDao dao = new SdeDocumentDao(getDatabaseConfig(), null);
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

		SdeDocumentDao dao = new SdeDocumentDao(getDatabaseConfig(), null);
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
		MessageDraftFactory dbm = new MessageDraftFactory(getDatabaseConfig(), null);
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
		MessageDraftFactory dbm = new MessageDraftFactory(getDatabaseConfig(), null);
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
		DraftDocumentDao dao = new DraftDocumentDao(getDatabaseConfig(), null);
		DraftDocument doc = new DraftDocument();
		doc.setMessageDraftId(messageDraftId);
		// The old documents and receivers are deleted completely and then rewritten, so the lists
		// passed in replace the earlier ones instead of being merged with them.
		try { nedid = dao.delete(doc, con); }
		catch(Exception ex) { throw new PortalException("Could not delete the message draft for SecSign ID " + normalizedEmail, ex); }				
		Log.debug("Removed " + nedid + " message draft documents for draft '" + messageDraftId + "' of SecSign ID '" + normalizedEmail + "' to prepare update of draft.");
		DraftReceiverFactory dav = new DraftReceiverFactory(getDatabaseConfig(), null);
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
			DraftReceiverFactory dbr = new DraftReceiverFactory(getDatabaseConfig(), null);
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
			DraftDocumentDao dbd = new DraftDocumentDao(getDatabaseConfig(), null);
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
		MessageDraftFactory dbm = new MessageDraftFactory(getDatabaseConfig(), null);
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
		SdeDocumentDao dao = new SdeDocumentDao(getDatabaseConfig(), null);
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
		try { doc.addCondition("sdeDocumentId", 12, truc); 
			dalla = dao.select(doc, con);
		}
		catch(Exception e) { throw new PortalException("Could not retrieve the documents for drafts requested by SecSign ID '" + normalizedEmail + "': " + e.getMessage(), e); }
		// Documents and receivers are only set when some exist, so either may remain unset.
		if (! dalla.isEmpty())
			draft.setDocuments(dalla.toArray(new SdeDocument[0]));
		DraftReceiverFactory dao2 = new DraftReceiverFactory(getDatabaseConfig(), null);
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
		MessageDraftFactory dbm = new MessageDraftFactory(getDatabaseConfig(), null);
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

		DraftDocumentDao dbDraftDoc = new DraftDocumentDao(this.getDatabaseConfig(), null);
		DraftDocument draftDoc = new DraftDocument();
		List<DraftDocument> draftDocuments;
		try {
			draftDoc.addCondition("messageDraftId", 12, ids);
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

			SdeDocumentDao dbDocument = new SdeDocumentDao(this.getDatabaseConfig(), null);
			SdeDocument document = new SdeDocument();
			List<SdeDocument> fileDocuments;
			try {
				document.addCondition("sdeDocumentId", 12, draftFileIds);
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

		DraftReceiverFactory dbDraftReceiver = new DraftReceiverFactory(this.getDatabaseConfig(), null);
		DraftReceiver draftReceiver = new DraftReceiver();
		List<DraftReceiver> receivers;
		try {
			draftReceiver.addCondition("messageDraftId", 12, ids);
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
		// Unlike getMessageDraft, the bodies stay encrypted here and the subjects are not replaced
		// by an empty string.
		MessageDraft[] result = new MessageDraft[drafts.size()];
		drafts.toArray(result);
		return result;
	}

}
