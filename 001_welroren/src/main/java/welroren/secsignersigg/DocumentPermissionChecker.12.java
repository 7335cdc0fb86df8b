package welroren.secsignersigg;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.bo.ContactType;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.NoteFlags;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.secpki.api.SecPKIApiException;

public class DocumentPermissionChecker extends BaseService {


  private byte[] sessionKey;

  private HashMap<String, SecSignUser> accountCache = null;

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

    SdeMessageDao daoObj = new SdeMessageDao(getServerContext(), null);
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

    FolderFactory factory = new FolderFactory(getServerContext(), null);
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

    FolderFactory factory = new FolderFactory(getServerContext(), null);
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

    SdeDocumentDao daoObj = new SdeDocumentDao(getServerContext(), null);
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
    NoteDao daoObj = new NoteDao (getServerContext(), null);
    Note fold = new Note();
    fold.setSecSignId(authenticationID);
    fold.setFolderId(folderID);
    fold.setDocumentId (documentID);
    // Only the encrypted form of the content is stored. The plain content is still used below for
    // history snippets and notifications.
    fold.setText(encryptDraftText(content));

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

    FolderAccessFactory factory = new FolderAccessFactory(getServerContext(), null);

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

    NoteDao daoObj = new NoteDao (getServerContext(), null);
    Note object = new Note();
    object.setId(noteID);
    // The update filter pairs the note ID with its folder or its document. A note that does not
    // belong to the given container matches no row, and the rows != 1 check rejects it.
    if (folderID != null)
      object.setFolderId(folderID);
    else
      object.setDocumentId(documentID);

    Note changes = new Note();
    changes.setText(encryptDraftText(content));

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

    FolderAccessFactory factory = new FolderAccessFactory(getServerContext(), null);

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

    NoteDao daoObj = new NoteDao (getServerContext(), null);

    Note filterObj = null;

    // The filter is chosen in priority order: folderList, then documentList, then folderID, then
    // documentID. If none is given, the result is empty.
    if (folderList != null) 
    {
      try 
      {
        filterObj = new Note();
        filterObj.addCondition("folderId", 12, folderList);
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
      folFilterObj.setSelectTemplate (docFilterObj);

      folFilterObj.setTableName ("SdeDocument");
      try 
      {
        filterObj = new Note();
        filterObj.addCondition("documentId", 12, folFilterObj);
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
        filterObj.addCondition("documentId", 12, calcFolders);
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
    NoteFlagsDao shFactory = new NoteFlagsDao (getServerContext(), null);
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
    if (getCryptoProvider() != null) 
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
          note.setText(decryptData(encryptedText, 4));
      }
    }
    return resultSet;
  }
  
  private final void storeNoteStatus(String authenticationID, Long noteID, Boolean read, Boolean flagged, Connection conn)
      throws PortalException 
  {
    NoteFlagsDao daoObj = new NoteFlagsDao(getServerContext(), null);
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
      daoObj.insertUnique (fold, conn);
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

    NoteDao daoObj = new NoteDao (getServerContext(), null);

    Log.info ("Deleting the note with ID "+noteID+" requested by SecSign ID "+authenticationID+".");

    // delete all flags
    long rows;
    // Flag rows are removed before the note itself, so no per-user status is left pointing to a
    // deleted note.
    NoteFlagsDao shareFlagsDao = new NoteFlagsDao(getServerContext(), null);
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

    NoteDao noteDaoObj = new NoteDao (getServerContext(), null);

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
    NoteFlagsDao shareFlafsDao  = new NoteFlagsDao(getServerContext(), null);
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
    intFilterObj.setSelectTemplate (noteFilterObj);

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
        UserSearchRequest request = (UserSearchRequest) prepareRequest(new UserSearchRequest());
        request.setKeywords (queryCriteria);
        request.setIncludeProfile (Boolean.TRUE);
        request.setOffset (offset);
        request.setContactType (ContactType.SECSIGN_ID);

        UserSearchResponse response = getServerContext().getIdServer().searchUser (request);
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

}
