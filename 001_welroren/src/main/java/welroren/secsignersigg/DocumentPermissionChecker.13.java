package welroren.secsignersigg;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderChangeType;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.HttpReferrer;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.PortalLogin;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.secpki.api.SecPKIApiException;
import welroren.user.bo.PersUsrIdSecSignId;

public class DocumentPermissionChecker extends BaseService {

  private byte[] sessionKey;
  private HashMap<String, SecSignUser> accountCache;

  private FolderCache folderCache;
  private DocumentCacheStore configuration;
  private MessageCacheStore dataSource;

  private int counter;
  private int maxResults;
  private int freeMaxDocSizeMb;
  private int premiumMaxDocSizeMb;
  private int freeDownloadLimitMb;
  private int counter2;

  private Map<String, MultipartDownload> downloads;

  /**
   * Describes the single target of a shared access link and, if requested, checks the access of the user to it.
   * Exactly one of the IDs must be set.
   */
  private final String resolveShareTarget(Long documentId, Long messageId, Long folderId, String secSignId, boolean checkAccess,
                                          boolean allowDownload, boolean allowFolder, boolean allowInvite, InetAddress requestingIp,
                                          Connection connection) throws PortalException {
    String target = null;
    if (null != documentId) {
      target = "document with ID " + documentId;
      if (checkAccess) {
        // A document link needs invite access to the folder that holds the document, after the
        // document itself has been checked as accessible.
        requireInviteAccess(getAccessibleDocument(documentId.intValue(), secSignId, null, null, requestingIp, connection).getFolderId().intValue(),
            secSignId, null, null, requestingIp, connection);
      }
    }
    // The exception is built up front but only thrown when a second ID is set or when none is set
    // at all, so exactly one of the IDs is accepted.
    PortalException tooManyTargets = new PortalException(
        "Only one of the parameters documentId, docFolderId, msgId and msgFolderId may be set when creating a shared access link.", 1000010);
    if (null != messageId) {
      if (null != target) {
        throw tooManyTargets;
      }
      target = "message with ID " + messageId;
      if (checkAccess) {
        checkMessageAccess(messageId.intValue(), secSignId, null, null, true, allowDownload, allowFolder, allowInvite, requestingIp, connection);
      }
    }
    if (null != folderId) {
      if (null != target) {
        throw tooManyTargets;
      }
      target = "folder with ID " + folderId;
      if (checkAccess) {
        requireInviteAccess(folderId.intValue(), secSignId, null, null, requestingIp, connection);
      }
    }
    // Reached with no target when all three IDs are null, which is rejected with the same message
    // as too many targets.
    if (null == target) {
      throw tooManyTargets;
    }
    return target;
  }

  /**
   * Tells whether a SecSign ID has a premium account, taken from the cache or from the SecSign ID Server.
   */
  public boolean hasPremiumAccount(String secSignId) {
    boolean premium;
    // While the cache does not need a refresh the answer comes only from the cache, and a missing
    // entry counts as no premium account.
    if (!configuration.needsRefresh()) {
      premium = BooleanUtil.isTrue(configuration.getPremiumFlag(secSignId));
      Log.debug("Information whether SecSign ID '" + secSignId + "' has a premium account taken from the cache.");
    } else {
      premium = false;
      try {
        UserGroupRequest request = (UserGroupRequest) initRequest(new UserGroupRequest());
        request.setGroupName("Portal Premium Users");
        PersUsrIdSecSignId[] ids = ((UserGroupMembersResponse) getContext().getSecPkiApi().getUserGroupMembers(request)).getMembers();
        if (ids != null) {
          for (PersUsrIdSecSignId id : ids) {
            // Every member of the group is cached as premium, so later questions about other
            // members need no server call.
            configuration.putPremiumFlag(id.getSecSignId(), true);
            // Group members are matched without regard to case.
            if (secSignId.equalsIgnoreCase(id.getSecSignId())) {
              premium = true;
            }
          }
        }
        // The requested ID is cached too, as false when it is not a member, so non-members are not
        // asked for again until the next refresh.
        configuration.putPremiumFlag(secSignId, premium);
      } catch (SecPKIApiException e) {
        Log.error(e, "Failed to ask the SecSign ID Server whether the SecSign ID '" + secSignId + "' has a premium account.");
      }
    }
    Log.debug("SecSign ID '" + secSignId + "' " + (premium ? "has" : "does not have") + " a premium account.");
    return premium;
  }

  public StorageQuota getQuota(String secSignId, boolean onlyMaxValues, Connection connection) throws PortalException {
    long startMillis = System.currentTimeMillis();
    StorageQuota quota = new StorageQuota();
    long usedBytes;
    // With only the maximum values requested the database sum is skipped and the used and free
    // bytes are reported as -1.
    if (onlyMaxValues) {
      usedBytes = -1L;
    } else {
      SdeDocumentDao documentDao = new SdeDocumentDao(getContext(), null);
      Folder ownFolders = new Folder();
      ownFolders.setOwner(secSignId);
      ownFolders.setEntityName("Folder");
      Folder excludedFolders = new Folder();
      // Folders with system flag 1 are excluded from the sum of the used bytes.
      excludedFolders.setSystemFlag(1);
      ownFolders.setExclusion(excludedFolders);
      try {
        SdeDocument filter = new SdeDocument();
        filter.addCondition("folderid", 12, ownFolders);
        usedBytes = documentDao.sum(filter, "size", connection);
      } catch (Exception e) {
        throw new PortalException("Could not retrieve the sum of the sizes of the documents owned by SecSign ID '" + secSignId + "'", e);
      }
      Log.debug("Content length sum of documents in folders owned by SecSign ID '" + secSignId + "' = " + usedBytes + " bytes.");
    }
    quota.setUsedBytes(usedBytes);
    boolean premium = hasPremiumAccount(secSignId);
    quota.setPremium(premium);
    long maxTotalBytes;
    if (premium) {
      // The limits are held in megabytes and converted with long arithmetic; for example 500 MB
      // give 500 * 1024 * 1024 = 524288000 bytes.
      maxTotalBytes = maxResults * 1024L * 1024L;
      quota.setMaxDocumentBytes(premiumMaxDocSizeMb * 1024L * 1024L);
      quota.setDownloadLimitBytes(this.counter2 * 1024L * 1024L);
    } else {
      maxTotalBytes = counter * 1024L * 1024L;
      quota.setMaxDocumentBytes(freeMaxDocSizeMb * 1024L * 1024L);
      quota.setDownloadLimitBytes(freeDownloadLimitMb * 1024L * 1024L);
    }
    quota.setMaxTotalBytes(maxTotalBytes);
    long freeBytes;
    if (onlyMaxValues) {
      freeBytes = -1L;
    } else {
      freeBytes = maxTotalBytes - usedBytes;
      // Free space never goes below zero, even when the used bytes already exceed the maximum.
      if (freeBytes < 0L) {
        freeBytes = 0L;
      }
    }
    quota.setFreeBytes(Long.valueOf(freeBytes));
    Log.debug("Quota calculation " + (onlyMaxValues ? "(only max values) " : "") + "took "
        + (System.currentTimeMillis() - startMillis) + " ms.");
    return quota;
  }

  public PortalApiApp getApiApp(String applicationId, Connection connection) throws PortalException {
    try {
      return new PortalApiAppDao(getContext(), null).findByApplicationId(applicationId, connection);
    } catch (Exception e) {
      throw new PortalException("Could not retrieve application with application ID '" + applicationId + "'.", e);
    }
  }

  public FolderStatusHstry[] getFolderHistory(String secSignId, long folderId, Date date, int maxEntries, Connection connection)
      throws PortalException {
    try {
      // Any access failure is reported with error code 5000000, whatever the original cause was.
      checkFolderAccess(folderId, secSignId, null, null, null, connection);
    } catch (PortalException e) {
      throw new PortalException("user has not the rights to update flags of folder", 5000000, e);
    }
    FolderStatusHstryDao historyDao = new FolderStatusHstryDao(getContext(), null);
    FolderStatusHstry filter = new FolderStatusHstry();
    filter.setFolderId(Long.valueOf(folderId));
    filter.setOrderBy("statusChangeDate DESC");
    // A value of zero or less for maxEntries returns all entries.
    if (maxEntries > 0) {
      filter.setMaxResults(maxEntries);
    }
    List list;
    try {
      // The list is copied so that entries can be removed while iterating.
      list = new ArrayList<>(historyDao.find(filter, connection));
    } catch (Exception e) {
      throw new PortalException("Could not retrieve folder history list for folder '" + folderId + "' requested by SecSign ID '" + secSignId
          + "'.", 3000000, e);
    }
    if (!list.isEmpty()) {
      // Entries of change type 1 are not returned.
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        if (((FolderStatusHstry) iterator.next()).getChangeTypeId().longValue() == 1L) {
          iterator.remove();
        }
      }
      return (FolderStatusHstry[]) list.toArray(new FolderStatusHstry[0]);
    }
    // Returns null rather than an empty array when there is no history entry.
    return null;
  }

  public DocStatusHstry[] getDocumentHistory(String secSignId, long documentId, Date date, int maxEntries, Connection connection)
      throws PortalException {
    try {
      // The document must be accessible with download rights before its history is returned.
      checkDocumentAccess(documentId, secSignId, null, null, false, true, false, false, null, connection);
    } catch (PortalException e) {
      throw new PortalException("user has not the rights to update flags of folder", 5000000, e);
    }
    DocStatusHstryDao historyDao = new DocStatusHstryDao(getContext(), null);
    DocStatusHstry filter = new DocStatusHstry();
    filter.setDocumentId(Long.valueOf(documentId));
    filter.setOrderBy("statusChangeDate DESC");
    if (maxEntries > 0) {
      filter.setMaxResults(maxEntries);
    }
    List list;
    try {
      list = historyDao.find(filter, connection);
    } catch (Exception e) {
      throw new PortalException("Could not retrieve document history list for document '" + documentId + "' requested by SecSign ID '"
          + secSignId + "'.", 3000000, e);
    }
    if (!list.isEmpty()) {
      return (DocStatusHstry[]) list.toArray(new DocStatusHstry[0]);
    }
    // Returns null rather than an empty array when there is no history entry.
    return null;
  }

  /**
   * Collects the folder and document history entries relevant for a SecSign ID, newest first.
   */
  public List<StatusHstry> getStatusHistory(String secSignId, Date since, boolean ownChangesOnly, Connection connection) throws PortalException {
    FolderStatusHstryDao folderHistoryDao = new FolderStatusHstryDao(getContext(), null);
    DocStatusHstryDao documentHistoryDao = new DocStatusHstryDao(getContext(), null);
    FolderStatusHstry folderFilter = new FolderStatusHstry();
    DocStatusHstry documentFilter = new DocStatusHstry();
    List folderEntries;
    List documentEntries;
    try {
      if (ownChangesOnly) {
        FolderStatusHstry ownFolderChanges = new FolderStatusHstry();
        DocStatusHstry ownDocumentChanges = new DocStatusHstry();
        ownFolderChanges.addCondition("changedBySecSignId", 0, secSignId);
        ownDocumentChanges.addCondition("changedBySecSignId", 0, secSignId);
        // Change type 1 is excluded from the folder changes made by the SecSign ID itself.
        folderFilter.addCondition("changeTypeId", 11, Long.valueOf(1L));
        if (since != null) {
          folderFilter.setOrderBy("statusChangeDate DESC");
          folderFilter.addCondition("statusChangeDate", 6, since);
          documentFilter.setOrderBy("statusChangeDate DESC");
          documentFilter.addCondition("statusChangeDate", 6, since);
        }
        folderFilter.addAndFilter(ownFolderChanges);
        documentFilter.addAndFilter(ownDocumentChanges);
      } else {
        // Ids of all folders the SecSign ID can access, used to find changes by others in shared
        // folders.
        List accessibleFolders = findAccessibleFolders(secSignId, null, true, false, true, connection);
        List accessibleFolderIds = new ArrayList<>();
        for (Folder folder : (List<Folder>) accessibleFolders) {
          accessibleFolderIds.add(folder.getId());
        }
        Folder excludedFolders = new Folder();
        // Only folders whose deleted flag is not 0 are left out of the own folders.
        excludedFolders.setDeletedFlag(Long.valueOf(0L));
        Folder ownFolders = new Folder();
        ownFolders.setOwner(secSignId);
        ownFolders.setEntityName("Folder");
        ownFolders.setExclusion(excludedFolders);
        FolderAccess excludedAccess = new FolderAccess();
        excludedAccess.setAccessFlags(Long.valueOf(0L));
        FolderAccess ownAccess = new FolderAccess();
        ownAccess.setSecSignId(secSignId);
        ownAccess.setAccepted(Boolean.valueOf(false));
        ownAccess.setEntityName("FolderAccess");
        ownAccess.setExclusion(excludedAccess);
        FolderStatusHstry invitations = new FolderStatusHstry();
        // Change type 9 entries name the SecSign ID as affected user, limited to folders whose
        // access the ID has not accepted yet.
        invitations.setChangeTypeId(Long.valueOf(9L));
        invitations.setAffectedSecSignId(secSignId);
        invitations.addCondition("folderId", 12, ownAccess);
        FolderStatusHstry othersOwnFolderChanges = new FolderStatusHstry();
        DocStatusHstry othersOwnDocumentChanges = new DocStatusHstry();
        FolderStatusHstry othersSharedFolderChanges = new FolderStatusHstry();
        DocStatusHstry othersSharedDocumentChanges = new DocStatusHstry();
        // In all these filters changes made by the SecSign ID itself are left out.
        othersOwnFolderChanges.addCondition("changedBySecSignId", 11, secSignId);
        othersSharedFolderChanges.addCondition("changedBySecSignId", 11, secSignId);
        othersOwnDocumentChanges.addCondition("changedBySecSignId", 11, secSignId);
        othersSharedDocumentChanges.addCondition("changedBySecSignId", 11, secSignId);
        othersOwnFolderChanges.addCondition("folderId", 12, ownFolders);
        othersOwnDocumentChanges.addCondition("folderId", 12, ownFolders);
        othersSharedFolderChanges.addCondition("folderId", 12, accessibleFolderIds);
        othersSharedDocumentChanges.addCondition("folderId", 12, accessibleFolderIds);
        othersOwnFolderChanges.addCondition("changeTypeId", 11, Long.valueOf(1L));
        othersSharedFolderChanges.addCondition("changeTypeId", 11, Long.valueOf(1L));
        if (since != null) {
          invitations.addCondition("statusChangeDate", 6, since);
          othersOwnFolderChanges.addCondition("statusChangeDate", 6, since);
          othersSharedFolderChanges.addCondition("statusChangeDate", 6, since);
          othersOwnDocumentChanges.addCondition("statusChangeDate", 6, since);
          othersSharedDocumentChanges.addCondition("statusChangeDate", 6, since);
          folderFilter.setOrderBy("statusChangeDate DESC");
          documentFilter.setOrderBy("statusChangeDate DESC");
        }
        folderFilter.addOrFilter(othersOwnFolderChanges);
        folderFilter.addOrFilter(invitations);
        // With no accessible folders an IN condition on an empty id list would be built, so only
        // the changes in own folders are queried for documents.
        if (!accessibleFolderIds.isEmpty()) {
          folderFilter.addOrFilter(othersSharedFolderChanges);
          documentFilter.addOrFilter(othersSharedDocumentChanges);
          documentFilter.addOrFilter(othersOwnDocumentChanges);
        } else {
          documentFilter = othersOwnDocumentChanges;
        }
      }
      // Both lists are copied so that entries can be removed or added below.
      folderEntries = new ArrayList<>(folderHistoryDao.find(folderFilter, connection));
      documentEntries = new ArrayList<>(documentHistoryDao.find(documentFilter, connection));
      if (!ownChangesOnly) {
        // Document change types 17 and 18 are added when they name the SecSign ID as affected
        // user, even if the change happened in a folder not matched above.
        DocStatusHstry changeType17 = new DocStatusHstry();
        changeType17.setAffectedSecSignId(secSignId);
        changeType17.setChangeTypeId(Long.valueOf(17L));
        DocStatusHstry changeType18 = new DocStatusHstry();
        changeType18.setAffectedSecSignId(secSignId);
        changeType18.setChangeTypeId(Long.valueOf(18L));
        if (since != null) {
          changeType17.addCondition("statusChangeDate", 6, since);
          changeType18.addCondition("statusChangeDate", 6, since);
        }
        DocStatusHstry affectedChanges = new DocStatusHstry();
        affectedChanges.addOrFilter(changeType17);
        affectedChanges.addOrFilter(changeType18);
        List affectedEntries = documentHistoryDao.find(affectedChanges, connection);
        if (!affectedEntries.isEmpty()) {
          if (!documentEntries.isEmpty()) {
            documentEntries.addAll(affectedEntries);
          } else {
            // When no other document entry exists the result of the query is used as it is,
            // without a copy.
            documentEntries = affectedEntries;
          }
        }
      }
    } catch (Exception e) {
      throw new PortalException("Could not retrieve folder history list for SecSign ID '" + secSignId + "'.", e);
    }
    FolderStatusHstry[] folderHistory;
    if (folderEntries.isEmpty()) {
      folderHistory = new FolderStatusHstry[0];
    } else {
      // Leave out the change types that are not shown in the history.
      int removed = 0;
      Iterator iterator = folderEntries.iterator();
      while (iterator.hasNext()) {
        long changeType = ((FolderStatusHstry) iterator.next()).getChangeTypeId();
        // Folder change types 1, 3, 13 to 17, 19, 28 and 30 are dropped; every other type is kept.
        if (changeType != 1L && changeType != 3L && changeType != 28L && changeType != 30L && changeType != 13L
            && changeType != 14L && changeType != 15L && changeType != 16L && changeType != 17L
            && changeType != 19L) {
          continue;
        }
        iterator.remove();
        removed++;
      }
      Log.debug("Filtered out " + removed + " folder status history entries.");
      folderHistory = (FolderStatusHstry[]) folderEntries.toArray(new FolderStatusHstry[0]);
    }
    DocStatusHstry[] documentHistory;
    if (documentEntries.isEmpty()) {
      documentHistory = new DocStatusHstry[0];
    } else {
      // Only the view of own changes drops document change types 17 and 18; the other view adds
      // them explicitly.
      if (ownChangesOnly) {
        int removed = 0;
        Iterator iterator = documentEntries.iterator();
        while (iterator.hasNext()) {
          long changeType = ((DocStatusHstry) iterator.next()).getChangeTypeId();
          if (changeType != 17L && changeType != 18L) {
            continue;
          }
          iterator.remove();
          removed++;
        }
        Log.debug("Filtered out " + removed + " document status history entries.");
      }
      documentHistory = (DocStatusHstry[]) documentEntries.toArray(new DocStatusHstry[0]);
    }
    List combined = new ArrayList<>();
    combined.addAll(Arrays.asList(folderHistory));
    combined.addAll(Arrays.asList(documentHistory));
    combined.sort((Comparator<StatusHstry>) (first, second) -> {
      // Entries without a change date sort to the front whenever they are the first argument; a
      // null date on the second argument reaches compareTo with null.
      if (first.getStatusChangeDate() == null) {
        return -1;
      }
      // The comparison is negated so that the newest entries come first, matching the descending
      // order requested from the database.
      return -first.getStatusChangeDate().compareTo(second.getStatusChangeDate());
    });
    return combined;
  }

  private final long getContentLengthSum(long[] documentIds, Connection connection) throws PortalException {
    SdeDocumentDao documentDao = new SdeDocumentDao(getContext(), null);
    long sum;
    try {
      sum = documentDao.sum(createDocumentFilter(documentIds, false, null, connection), "ContentLength", connection);
    } catch (Exception e) {
      throw new PortalException("Could not retrieve the sum of the sizes of the documents with the specified IDs.", e);
    }
    Log.debug("Content length sum of documents with the specified IDs = " + sum + " bytes.");
    return sum;
  }

  public Folder[] getFoldersWithContentSize(String secSignId, Connection connection) throws PortalException {
    // All folders of the SecSign ID are loaded so that each one can get its content size.
    Folder[] folders = findFolders((String) null, secSignId, (Long) null, (String[]) null, false, false, false, false, false,
        connection);
    long total = 0L;
    int count = 0;
    if (folders != null) {
      SdeDocumentDao documentDao = new SdeDocumentDao(getContext(), null);
      SdeDocument filter = new SdeDocument();
      count = folders.length;
      for (int index = 0; index < count; index++) {
        Folder folder = folders[index];
        // One filter object is reused; only its folder ID changes on each pass.
        filter.setFolderId(folder.getId());
        long contentLength;
        try {
          contentLength = documentDao.sum(filter, "size", connection);
        } catch (Exception e) {
          // A single failing folder aborts the whole call, so no partial sizes are returned.
          throw new PortalException("Could not retrieve the sum of the sizes of the documents in the specified folder.",
              e);
        }
        folder.setContentSize(contentLength);
        total += contentLength;
      }
    }
    Log.debug("Content size of " + count + " folder is in total " + total + " bytes.");
    return folders;
  }

  private final void updateDocumentHistoryById(long documentId, Date date, String secSignId, int changeType, String comment, boolean insertStatus,
                                               Connection connection) {
    try {
      // Failures are only logged, so a missing document never stops the caller.
      updateDocumentHistory(findSingleDocument(null, documentId, connection), date, secSignId, changeType, comment, insertStatus, connection);
    } catch (PortalException e) {
      Log.error(e, "Cannot update document history for document '" + documentId + "'.");
    }
  }

  /**
   * Updates the status entry of a document (inserting it if there is none yet) and adds the change to its history.
   */
  private final void updateDocumentHistory(SdeDocument document, Date date, String secSignId, int changeType, String comment, boolean insertStatus,
                                           Connection connection) {
    DocStatusDao statusDao = new DocStatusDao(getContext(), null);
    DocStatusHstryDao historyDao = new DocStatusHstryDao(getContext(), null);
    DocStatus status = new DocStatus();
    status.setDocumentId(document.getId());
    status.setName(document.getName());
    status.setFolderId(document.getFolderId());
    status.setSignatureState(document.getSignatureState());
    status.setEncryptionState(document.getEncryptionState());
    status.setCreationDate(document.getDateCreated());
    // Change types 13, 16 and 18 do not change the last modified date of an existing status entry.
    if (changeType != 16 && changeType != 13 && changeType != 18) {
      status.setLastModified(date);
    }
    status.setChangedBySecSignId(secSignId);
    status.setChangeTypeId(Long.valueOf(changeType));
    status.setComment(comment);
    DocStatusHstry historyEntry = new DocStatusHstry();
    BaseDao.copyFields(status, historyEntry, true);
    historyEntry.setStatusChangeDate(date);
    if (!insertStatus) {
      DocStatus match = new DocStatus();
      match.setDocumentId(document.getId());
      long updated = 0L;
      try {
        updated = statusDao.update(status, match, connection);
      } catch (Exception e) {
        Log.error(e, "Could not update folder status entry for folder '" + document.getId() + "'.");
      }
      // When no status row was updated, or the update failed, a new status entry is inserted
      // instead.
      if (0L == updated) {
        insertStatus = true;
      }
    }
    if (insertStatus) {
      // A newly inserted status always gets a last modified date, whatever the change type.
      status.setLastModified(date);
      try {
        statusDao.insert(status, connection);
      } catch (Exception e) {
        Log.error(e, "Could not update document history entry for document '" + document.getId() + "'.");
      }
    }
    // The history entry is written even when writing the status failed; all errors here are only
    // logged.
    try {
      historyDao.insert(historyEntry, connection);
    } catch (Exception e) {
      Log.error(e, "Could not insert document status change of document '" + document.getId() + "' into history.");
    }
  }

  @Override
  protected void updateFolderHistory(long folderId, Date date, String secSignId, int changeType, String comment, int changeDetail, boolean updateParents,
                                     boolean insertStatus, String initiatorName, String initiatorAddress, Connection connection) throws PortalException {
    Log.debug("Update folder history for folder with ID " + folderId + " for SecSign ID '" + secSignId + "' with changeType " + changeType + " ("
        + FolderChangeType.nameOf(changeType) + ").");
    updateFolderHistoryEntry(getFolderById(folderId, null, null, null, true, true, false, connection), date, secSignId, changeType, comment,
        changeDetail, updateParents, insertStatus, initiatorName, initiatorAddress, connection);
  }

  /**
   * Updates the status entry of a folder (inserting it if there is none yet), adds the change to its history and,
   * if requested and all went well, notifies about the change and marks the parent folder as modified.
   */
  private final void updateFolderHistoryEntry(Folder folder, Date date, String secSignId, int changeType, String comment, int changeDetail,
                                              boolean updateParents, boolean insertStatus, String initiatorName, String initiatorAddress,
                                              Connection connection) throws PortalException {
    // A folder that cannot be found is skipped without an error.
    if (folder == null) {
      return;
    }
    FolderStatusDao statusDao = new FolderStatusDao(getContext(), null);
    FolderStatusHstryDao historyDao = new FolderStatusHstryDao(getContext(), null);
    FolderStatus status = new FolderStatus();
    status.setFolderId(folder.getId());
    status.setParentFolderId(folder.getParentId());
    status.setName(folder.getName());
    status.setLastModified(date);
    status.setChangedBySecSignId(secSignId);
    status.setChangeTypeId(Long.valueOf(changeType));
    status.setComment(comment);
    status.setChangeDetail(Integer.valueOf(changeDetail));
    FolderStatusHstry historyEntry = new FolderStatusHstry();
    BaseDao.copyFields(status, historyEntry, true);
    int failed = 0;
    if (!insertStatus) {
      FolderStatus match = new FolderStatus();
      match.setFolderId(folder.getId());
      long updated = 0L;
      try {
        updated = statusDao.update(status, match, connection);
      } catch (Exception e) {
        failed = 1;
        Log.error(e, "Could not update folder status entry for folder '" + folder.getId() + "'.");
      }
      // A failed update also leaves the count at zero, so an insert is tried next.
      if (0L == updated) {
        insertStatus = true;
      } else if (1L != updated) {
        throw new PortalException("The database updated " + updated + " folder status entries for folder '" + folder.getId()
            + "' although there should be exactly one with ID " + folder.getId() + ".", 3000000);
      }
    }
    if (insertStatus) {
      try {
        statusDao.insert(status, connection);
      } catch (Exception e) {
        failed = 1;
        Log.error(e, "Could not update folder history entry for folder '" + folder.getId() + "'.");
      }
    }
    try {
      historyDao.insert(historyEntry, connection);
    } catch (Exception e) {
      failed = 1;
      Log.error(e, "Could not insert folder status change of folder '" + folder.getId() + "' into history.");
    }
    // Notification and the parent update happen only when all three database writes worked.
    if (failed == 0 && updateParents) {
      try {
        Long parentId = folder.getParentId();
        String name = folder.getName();
        // A notification is sent only when the folder has notification settings and both initiator
        // name and address are given.
        if (folder.getNotification() != null && initiatorName != null && initiatorAddress != null) {
          notifyFolderChange(folder.getNotification(), folder, secSignId, 28 == changeType, initiatorName, initiatorAddress, connection);
        }
        if (parentId != null) {
          // The parent is marked with change type 1, which recurses up the folder tree until a
          // folder without a parent is reached.
          updateFolderHistory(parentId.longValue(), date, secSignId, 1, name, 1, updateParents, false, initiatorName, initiatorAddress, connection);
        }
      } catch (PortalException e) {
        Log.error(e, "Could not get parent folder id to update lastModified field for folder '" + folder.getId() + "'.");
        // Database errors with code 3000000 are passed on; any other error while updating the
        // parents is only logged.
        if (e.getErrorCode() == 3000000) {
          throw e;
        }
      }
    }
  }

  /**
   * Stores the HTTP referrer of a browser and returns the random cookie value that identifies the entry.
   */
  public String saveHttpReferrer(@NotNull InetAddress browserAddress, String userAgent, @NotNull String referrerUrl, Connection connection)
      throws PortalException {
    Objects.requireNonNull(browserAddress, "Missing the browser's IP address in save-HTTP-referrer-request.");
    Objects.requireNonNull(referrerUrl, "Missing the browser's referrer in save-HTTP-referrer-request.");
    HttpReferrerDao referrerDao = new HttpReferrerDao(getContext(), null);
    Log.info("Saving the HTTP referrer '" + referrerUrl + "' of the browser at IP " + browserAddress.getHostAddress()
        + " in the database. User agent: " + userAgent);
    // 16 random bytes encode to a 24-character Base64 cookie that identifies the referrer entry.
    byte[] randomBytes = RandomUtil.randomBytes(16);
    String cookie = new String(Base64Util.encode(randomBytes, false), StandardCharsets.UTF_8);
    HttpReferrer referrer = new HttpReferrer();
    referrer.setReferrer(referrerUrl);
    referrer.setIpAddress(browserAddress.getHostAddress());
    referrer.setUserAgent(userAgent);
    referrer.setCookie(cookie);
    try {
      referrerDao.insert(referrer, connection);
      return cookie;
    } catch (DatabaseException dbException) {
      String description = "Could not save the HTTP referrer in the database.";
      Log.error(dbException, description + ": " + dbException.getDetails());
      throw new PortalException(description, 3000000, dbException);
    } catch (Exception e) {
      String description = "Could not save the HTTP referrer in the database.";
      Log.error(e, description);
      throw new PortalException(description, 3000000, e);
    }
  }

  /**
   * Stores a login of a SecSign ID, linked to the HTTP referrer entry of the given cookie if exactly one exists.
   */
  public void saveLoginInfo(@NotNull String secSignId, String cookie, Connection connection) throws PortalException {
    Objects.requireNonNull(secSignId, "Missing the SecSign ID in save-login-info-request.");
    PortalLoginDao loginDao = new PortalLoginDao(getContext(), null);
    Log.info("Saving information about the login of SecSign ID '" + secSignId + "' in the database.");
    Long referrerId = null;
    if (null != cookie) {
      HttpReferrerDao referrerDao = new HttpReferrerDao(getContext(), null);
      HttpReferrer filter = new HttpReferrer();
      filter.setCookie(cookie);
      HttpReferrer excluded = new HttpReferrer();
      // Referrer entries with deleted flag 1 are not matched.
      excluded.setDeletedFlag(Long.valueOf(1L));
      filter.setExclusion(excluded);
      List list = null;
      try {
        list = referrerDao.find(filter, connection);
      } catch (Exception e) {
        String description = "Could not get the the HttpReferrer entry for the cookie '" + cookie + "': " + e.getMessage();
        Log.exception(e);
        Log.warn(description);
      }
      int count = null == list ? 0 : list.size();
      // With no entry, several entries or a failed query the login is stored without a referrer
      // link.
      if (count != 1) {
        Log.warn("Found " + count + " HttpReferrer entries for the cookie '" + cookie + "' instead of one.");
      } else {
        referrerId = ((HttpReferrer) list.get(0)).getId();
      }
    }
    PortalLogin login = new PortalLogin();
    login.setHttpReferrerId(referrerId);
    login.setSecSignId(secSignId);
    try {
      loginDao.insert(login, connection);
      return;
    } catch (Exception e) {
      String description = "Could not save the login information in the database.";
      Log.error(e, description);
      throw new PortalException(description, 3000000, e);
    }
  }
}
