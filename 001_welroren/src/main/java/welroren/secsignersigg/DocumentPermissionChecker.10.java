package welroren.secsignersigg;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.DraftDocument;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SecSnIdGroupMbr;

public class DocumentPermissionChecker extends BaseService {
  private CipherParams cipherParams;
  private HashMap<String, SecSignUser> secSignUsers;
  private FolderCache folderCache;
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
    MessageDraftFactory draftsDbTable = new MessageDraftFactory(getDatabase(),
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
            new DraftDocumentDao(getDatabase(), null);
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
    DraftReceiverFactory receiverDbTable = new DraftReceiverFactory(getDatabase(),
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
    FolderAccessFactory accessHandler = new FolderAccessFactory(getDatabase(),
            null);
    FolderAccess accessInstance = new FolderAccess();
    accessInstance.setFolderId(Long.valueOf(folderId));
    // A group ID takes precedence over a SecSign ID; when neither is given the entry becomes
    // general access for the folder.
    if (theGroupId != null) {
      // Group access
      requireGroupMembership(theGroupId.intValue(), requester, dbCon);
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
      folderCache.remove(folderId);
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
                new SecSnIdGroupMbrDao(getDatabase(), null);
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
                        && Boolean.TRUE.equals(aReceiver.getNotificationEnabled())) {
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
              12, groupFilter);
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
        folderObject.addCondition("folderId", 12,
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
        statusKey.addCondition("folderId", 12,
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
                  (getNoteCipher() != null)) {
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
      ddFilter.addCondition("folderId", 12, donoredFilter);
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
        keyFolder.addCondition("folderId", 12, folderIdList);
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
        keyFolderStatus.addCondition("folderId", 12, folderIdList);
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
      requireGroupMembership(secSignIdGroupId.intValue(), secSignId, dbCon);
      query.setSecSignIdGroupId(secSignIdGroupId);
    }
    else {
      query.setSecSignId(secSignId);
    }
    FolderAccessFactory accessStore = new FolderAccessFactory(getDatabase(),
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
            new FolderFactory(getDatabase(), null);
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
        accessStore.store(theNewEntry, dbCon);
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
    folderCache.remove(folderId);
  }

}
