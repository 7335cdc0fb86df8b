package welroren.secsignersigg;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * Service for folder moves and for listing documents together with their hashes, shared access
 * links, status and notes, gated by the inherited access checks.
 */
public class DocumentPermissionChecker extends BaseService {
    private FolderCache folderCache;
    private HashMap<String, SecSignUser> userCache;
    private byte[] sessionKey;
    private BigInteger bigNumber;

    @Override
    protected void moveFolders(long[] srcFolderIds, String secsignId, long targetFolderId, boolean includeSubfolders, boolean restoreStatus, Connection connection) throws PortalException {
        Log.info("Moving the folders with IDs " + Arrays.toString(srcFolderIds) + " owned by SecSign ID '" + secsignId + "' to the parent folder with ID '" + targetFolderId + "'.");
        for (long srcFolderId : srcFolderIds) {
            // Every source folder must allow deletion and the target must allow writing before
            // anything is changed, so a single refused folder aborts the whole move.
            requireDeleteAccess(srcFolderId, secsignId, null, null, null, connection);
        }
        requireWriteAccess(targetFolderId, secsignId, null, null, null, connection);

        List<Folder> srcFolders;
        List<Long> ids = new ArrayList<>(srcFolderIds.length);

        for (long id : srcFolderIds) {
            ids.add(id);
        }

        FolderFactory folderFactory = new FolderFactory(getDatabase(), null);
        Folder srcFolder = new Folder();

        try {
            srcFolder.addCondition("folderId", 12, ids);
            srcFolders = folderFactory.find(srcFolder, connection);
        } catch (Exception e) {
            Log.error(e, "Could not get the folders with IDs " + Arrays.toString(srcFolderIds) + " requested for SecSign ID " + secsignId + ".");
            throw new PortalException("Could not move the folder for SecSign ID " + secsignId, e);
        }

        // A length mismatch means at least one requested ID does not exist (or an ID was given
        // twice), and the move is refused rather than applied to a subset.
        if (srcFolders.isEmpty() || srcFolders.size() != srcFolderIds.length) {
            throw new PortalException("Could not move the folder for SecSign ID " + secsignId);
        }

        // Only the parent ID (and, on restore, the cleared deletion date) are set, so the update
        // touches no other column of the matched folders.
        Folder folderData = new Folder();
        folderData.setParentId(targetFolderId);

        if (restoreStatus) {
            // On restore the deletion date is written as NULL, which takes the folders out of the
            // deleted state as part of the same move.
            folderData.setNullFields(new String[]{"dateDeleted"});
        }

        long affectedRows;

        try {
            // The filter built for the lookup is reused as the update condition, so the same set
            // of IDs that was checked is the one moved.
            affectedRows = folderFactory.update(folderData, srcFolder, connection);
        } catch (Exception e) {
            Log.error(e, "Could not move the folders with IDs " + Arrays.toString(srcFolderIds) + " owned for SecSign ID " + secsignId + " to the parent folder with ID " + targetFolderId + ".");
            int exceptionCode = 3000000;

            // A constraint violation gets its own code so callers can tell it apart from a generic
            // database failure.
            if (folderFactory.isConstraintViolation(e)) {
                exceptionCode = 4000001;
            }

            throw new PortalException("Could not move the folder for SecSign ID " + secsignId, exceptionCode, e);
        }

        // Any difference in the row count raises an exception; the message says the transaction is
        // rolled back, which relies on the caller's handling of the connection.
        if (affectedRows != srcFolderIds.length) {
            throw new PortalException("The request to move the folders with IDs " + Arrays.toString(srcFolderIds) + " owned by SecSign ID '" + secsignId + "' to the parent folder with ID '" + targetFolderId + "' moved " + affectedRows + " folders instead of " + srcFolderIds.length + ". Rolling back the transaction.");
        }

        // One timestamp is shared by all status and history entries of this move so they line up.
        Date requestTime = new Date();
        Folder finalFolder = getFolderById(targetFolderId, connection);
        // The target folder's owner value is what every moved folder and subfolder receives below.
        String intendedPath = finalFolder.getOwner();

        // hand the moved folders and all their subfolders over to the owner of the target folder
        while (!ids.isEmpty()) {
            // Breadth-first walk: the list starts with the moved folders and grows with each
            // folder's subfolders until the whole tree has been processed.
            Long folderId = ids.remove(0);
            Folder folderData1 = new Folder();
            folderData1.setOwner(intendedPath);
            Folder srcfolder = new Folder();
            srcfolder.setId(folderId);

            try {
                folderFactory.update(folderData1, srcfolder, connection);
            } catch (Exception e) {
                Log.error("Cannot updated the ownership of folder with ID '" + folderId);
                throw new PortalException("Could not move the folder for SecSign ID " + secsignId + " because the ownership of folder with ID '" + folderId + " could not be updated: " + e.getMessage(), e);
            }

            // Subfolders are looked up after the parent's owner has been changed, still under the
            // requesting SecSign ID.
            Folder[] subfolders = getFolders(secsignId, null, folderId, null,
                    false, false, false, false, false, connection);

            if (subfolders != null) {
                for (Folder srcFolder2 : subfolders) {
                    ids.add(srcFolder2.getId());
                }
            }
        }

        for (Folder folder : srcFolders) {
            // Status 8 is recorded only for folders that were deleted before and are being
            // restored; every other folder gets status 5.
            recordFolderStatus(folder, requestTime, secsignId, restoreStatus && folder.getDateDeleted() != null ? 8 : 5, finalFolder.getName(), 1, false, false, null, null, connection);
        }

        String shortText = "Folder" + (srcFolderIds.length > 1 ? "s have" : " has") + " been moved.";
        String longText = (srcFolderIds.length > 1 ? (srcFolderIds.length + " folders have") : "A folder has") + " been moved to folder (" + finalFolder.getName() + ") by SecSign ID " + secsignId + ".";
        // The history entry is written on the target folder, not on the source folders.
        updateFolderHistory(targetFolderId, requestTime, secsignId, 1, srcFolderIds.length + " folder(s) " + (restoreStatus ? "restored" : "moved"), srcFolderIds.length, true, false, shortText, longText, connection);
    }

    public SdeDocument[] getDocumentsInFolder(long folderId, String secsignId, String sharedAccessSecrect, String password, boolean withDeletedDocs, boolean withDocFlags, boolean withDocNotes, boolean collapseRevisions, InetAddress inetAddress, Connection connection) throws PortalException {
        // At least one way of identifying the requester is needed; both may be given.
        if (null == secsignId && null == sharedAccessSecrect) {
            throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-documents-in-folder-request.");
        }

        Log.info("Retrieving the document descriptions in the folder with ID " + folderId + " requested by SecSign ID '" + secsignId + "'.");

        try {
            requireReadAccess(folderId, secsignId, sharedAccessSecrect, password, inetAddress, connection);
        } catch (PortalException e) {
            // Any access failure is rewrapped with code 5000000, keeping the original as cause.
            throw new PortalException("user has not the rights to read documents in folder", 5000000, e);
        }

        // Passing sharedAccessSecrect != null marks the request as coming through a shared access
        // link, which is forwarded to the note query.
        return queryDocumentsInFolder(folderId, null, secsignId, null, withDeletedDocs, withDocFlags, withDocNotes, sharedAccessSecrect != null, collapseRevisions, connection);
    }

    /**
     * Adds the hash signatures to each document in place; nothing happens for a null or empty
     * list.
     */
    private final void attachDocumentHashes(String txtMessage, List<SdeDocument> documents, Long folderId, Connection connection) throws PortalException {
        if (documents == null || documents.isEmpty()) {
            return;
        }

        DocHashSigDao docHashSigDao = new DocHashSigDao(getDatabase(), null);
        HashMap<Long, SdeDocument> documentsById = new HashMap<>();
        List<DocHashSig> results = null;
        int size = documents.size();

        // With a folder ID the hashes are selected by a subquery on the folder, so the number of
        // documents does not grow the query.
        if (folderId != null) {
            for (SdeDocument sdedoc : documents) {
                documentsById.put(sdedoc.getId(), sdedoc);
            }

            DocHashSig hashFilter = new DocHashSig();
            SdeDocument searchedSdeDoc = new SdeDocument();
            searchedSdeDoc.setFolderId(folderId);

            SdeDocument idSelection = new SdeDocument();
            idSelection.setId(1L);
            searchedSdeDoc.setResultTemplate(idSelection);
            searchedSdeDoc.setEntityName("SdeDocument");

            try {
                hashFilter.addCondition("documentId", 12, searchedSdeDoc);
                results = docHashSigDao.find(hashFilter, connection);
            } catch (Exception e) {
                throw new PortalException("Could not retrieve the document hashes for documents in the folder with ID " + folderId + " requested by SecSign ID '" + txtMessage + "'", e);
            }
        } else {
            // A single document is looked up directly by its ID; a failed lookup is only logged
            // and the document keeps no hashes.
            if (documents.size() == 1) {
                SdeDocument searchedSdeDoc = documents.get(0);
                documentsById.put(searchedSdeDoc.getId(), searchedSdeDoc);
                DocHashSig filterDocHashSig = new DocHashSig();
                filterDocHashSig.setDocumentId(searchedSdeDoc.getId());

                try {
                    results = new ArrayList<>(docHashSigDao.find(filterDocHashSig, connection));
                } catch (SQLException e) {
                    Log.error(e);
                }
            } else {
                results = new ArrayList<>();
                // query the hashes in chunks of at most 1000 document IDs
                ArrayList<List<Object>> fDocIds = new ArrayList<List<Object>>();
                // Example: 2500 documents give ceil(2.5) = 3 chunks holding 1000, 1000 and 500
                // IDs.
                int requestCount = (int) Math.ceil(size / 1000.0F);

                for (int i = 0; i < requestCount; i++) {
                    fDocIds.add(new ArrayList<>());
                }

                SdeDocument sdeDocument;

                for (int i = 0; i < size; i++) {
                    sdeDocument = documents.get(i);
                    documentsById.put(sdeDocument.getId(), sdeDocument);
                    // i / 1000 picks the chunk, so index 999 goes to chunk 0 and index 1000 to
                    // chunk 1.
                    fDocIds.get((i / 1000)).add(sdeDocument.getId());
                }

                for (List<Object> testIns : fDocIds) {
                    DocHashSig docHashSig = new DocHashSig();

                    try {
                        docHashSig.addCondition("documentId", 12, testIns);
                        results.addAll(docHashSigDao.find(docHashSig, connection));
                    } catch (Exception e) {
                        // A failing chunk is logged and skipped; the other chunks still contribute
                        // their hashes.
                        Log.error(e);
                    }
                }
            }
        }

        if (null != results) {
            SdeDocument document;

            for (DocHashSig docHashSig : results) {
                document = documentsById.get(docHashSig.getDocumentId());

                // Hashes for documents outside the given list are dropped.
                if (document != null) {
                    document.setDocHashSig(docHashSig);
                }
            }
        }
    }

    /**
     * Adds shared access links and the document status to each given document, both fetched by a
     * subquery on either the folder or the document IDs.
     */
    private final void attachSharedAccesses(String secId, List<SdeDocument> documents, Long folderId, Connection connection) throws PortalException {
        if (documents == null || documents.isEmpty()) {
            return;
        }

        SharedAccessDao sharedAccessDao = new SharedAccessDao(getDatabase(), null);
        SharedAccess accessFilter = new SharedAccess();
        SdeDocument sdeDocument;

        if (folderId != null) {
            sdeDocument = new SdeDocument();
            sdeDocument.setFolderId(folderId);
        } else {
            sdeDocument = (SdeDocument) applyDocumentIdFilter(new SdeDocument(), documents);
        }

        SdeDocument idSelection = new SdeDocument();
        idSelection.setId(1L);

        sdeDocument.setResultTemplate(idSelection);
        sdeDocument.setEntityName("SdeDocument");
        List<SharedAccess> sharedAccessList;

        try {
            accessFilter.addCondition("documentId", 12, sdeDocument);
            sharedAccessList = sharedAccessDao.find(accessFilter, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the shared access links of the documents in the folder with ID " + folderId + " requested by SecSign ID '" + secId + "'", e);
        }

        DocStatusDao docStatusDao = new DocStatusDao(getDatabase(), null);
        DocStatus filterDocStatus = new DocStatus();
        SdeDocument what;
        SdeDocument statusSelection = new SdeDocument();
        // The result template selects the document ID column for the subquery, like the ID
        // templates elsewhere in this class.
        statusSelection.setId(-1L);

        if (folderId != null) {
            what = new SdeDocument();
            what.setFolderId(folderId);
        } else {
            what = (SdeDocument) applyDocumentIdFilter(new SdeDocument(), documents);
        }

        what.setResultTemplate(statusSelection);
        what.setEntityName("SdeDocument");
        List<DocStatus> docStatusList;

        try {
            filterDocStatus.addCondition("documentId", 12, what);
            docStatusList = docStatusDao.find(filterDocStatus, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the status of the documents in the folder with ID " + folderId + " requested by SecSign ID '" + secId + "'", e);
        }

        HashMap<Long, SdeDocument> documentsById = new HashMap<>();

        for (SdeDocument searchedSdeDoc : documents) {
            documentsById.put(searchedSdeDoc.getId(), searchedSdeDoc);
        }

        for (SharedAccess access : sharedAccessList) {
            SdeDocument document = documentsById.get(access.getDocumentId());

            if (null == document) {
                Log.warn("The database returned a shared access link for the document with ID " + access.getDocumentId() + " which is not part of the list of documents in the queried folder with ID " + folderId + " requested by SecSign ID '" + secId + "'.");
                continue;
            }

            // The stored secret is passed through prepareSharedAccessSecret before it reaches the
            // caller.
            access.setSecret(prepareSharedAccessSecret(access.getSecret()));

            document.addSharedAccess(access);
        }

        if (null != docStatusList) {
            for (DocStatus docStatus : docStatusList) {
                SdeDocument document = documentsById.get(docStatus.getDocumentId());

                // Status rows for documents not in the list are ignored without a warning, unlike
                // shared access links.
                if (null == document) {
                    continue;
                }

                // If several status rows exist for one document, the last one returned wins.
                document.setDocStatus(docStatus);
            }
        }
    }

    /**
     * Groups the queried notes by document ID and sets them on each document; documents without
     * notes keep their existing value.
     */
    private final void attachNotes(String secsignId, List<SdeDocument> docs, Long folderId, boolean viaSharedAccess, Connection connection) throws PortalException {
        if (docs == null || docs.isEmpty()) {
            return;
        }

        Map<Long, SdeDocument> sdeDocuments = new HashMap<>();

        for (SdeDocument doc : docs) {
            sdeDocuments.put(doc.getId(), doc);
        }

        List<Note> results;

        results = queryNotes(secsignId, folderId, null, null, docs, false, viaSharedAccess, connection);

        if (!results.isEmpty()) {
            HashMap<Long, ArrayList<Note>> notesMap = new HashMap<>();
            ArrayList<Note> notes2;

            for (Note note : results) {
                notes2 = notesMap.get(note.getDocumentId());

                if (notes2 == null) {
                    notes2 = new ArrayList<>();
                    notes2.add(note);
                    notesMap.put(note.getDocumentId(), notes2);
                } else {
                    notes2.add(note);
                }
            }

            for (SdeDocument document : docs) {
                notes2 = notesMap.get(document.getId());

                if (notes2 != null) {
                    document.setNotes(notes2.toArray(new Note[0]));
                }
            }
        }
    }

    /**
     * Returns null rather than an empty array when no document matches.
     */
    private final SdeDocument[] queryDocumentsInFolder(Long folderId, String ownerId, String secsignId, String[] searchTerms, boolean includeDeleted, boolean withDocFlags, boolean withDocNotes, boolean viaSharedAccess, boolean collapseRevisions, Connection connection) throws PortalException {
        SdeDocumentDao sdeDocumentDao = new SdeDocumentDao(getDatabase(), null);

        SdeDocument filterSdeDocument = new SdeDocument();

        filterSdeDocument.setFolderId(folderId);

        if (!includeDeleted) {
            filterSdeDocument.whereNull(new String[]{"dateDeleted"});
        }
        List<SdeDocument> docList;
        int docCount;

        try {
            // With an owner ID, documents are restricted to folders of that owner via a subquery
            // on the folder IDs.
            if (ownerId != null) {
                Folder fk_folder = new Folder();
                fk_folder.setId(1L);

                Folder ownerFolder = new Folder();
                ownerFolder.setResultTemplate(fk_folder);

                ownerFolder.setEntityName("Folder");
                ownerFolder.setOwner(ownerId);

                filterSdeDocument.addCondition("folderId", 12, ownerFolder);
            }

            // Only the first search term goes into the database query as a substring match; the
            // others are checked in memory further down.
            if (searchTerms != null && searchTerms.length > 0 && !searchTerms[0].isEmpty()) {
                filterSdeDocument.setColumnOption("Name", 23);
                filterSdeDocument.addCondition("Name", 5, '%' + searchTerms[0] + '%');
            }

            long start_ = System.currentTimeMillis();
            docList = new ArrayList<>(sdeDocumentDao.find(filterSdeDocument, connection));
            docCount = docList.size();
            Log.info("Received  " + docCount + " documents in " + (System.currentTimeMillis() - start_) + "ms");
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the documents in the folder with ID " + folderId + " requested by SecSign ID '" + secsignId + "'", 3000000, e);
        }

        if (withDocFlags) {
            if (!docList.isEmpty()) {
                long start = System.currentTimeMillis();
                attachSharedAccesses(secsignId, docList, folderId, connection);
                Log.info("Received flags and links of " + docCount + " documents in " + (System.currentTimeMillis() - start) + "ms");
            }
        }

        SdeDocument sdeDoc;

        if (withDocNotes) {
            if (!docList.isEmpty()) {
                long start = System.currentTimeMillis();
                attachNotes(secsignId, docList, folderId, viaSharedAccess, connection);
                Log.info("Received notes of " + docCount + " documents in " + (System.currentTimeMillis() - start) + "ms");
            }
        }

        if (collapseRevisions) {
            if (!docList.isEmpty()) {
                Iterator<SdeDocument> it = docList.iterator();
                HashMap<Long, SdeDocument> headDocMap = new HashMap<>();
                HashMap<Long, Integer> offsetDocAmountHash = new HashMap<>();
                HashMap<Long, HashMap<Long, Note>> noteMap = new HashMap<>();
                HashMap<Long, SdeDocument> originalDocMap = new HashMap<>();
                List<SdeDocument> newDocList = new ArrayList<>();
                Long firstRevisionId;
                SdeDocument headDoc;

                while (it.hasNext()) {
                    sdeDoc = it.next();
                    originalDocMap.put(sdeDoc.getId(), sdeDoc);
                    firstRevisionId = sdeDoc.getBaseSdeDocumentId();

                    // Documents with a first-revision ID are later revisions; the document whose
                    // own ID is that value is the first revision.
                    if (firstRevisionId != null) {
                        headDoc = headDocMap.get(firstRevisionId);
                        if (headDoc != null) {
                            // keep the newest revision as head
                            if (headDoc.getDateCreated().compareTo(sdeDoc.getDateCreated()) < 0) {
                                headDocMap.put(firstRevisionId, sdeDoc);
                            }

                            // count this revision
                            offsetDocAmountHash.compute(firstRevisionId, (k, amount) -> amount + 1);
                        } else {
                            headDocMap.put(firstRevisionId, sdeDoc);
                            // the first revision plus the current one
                            offsetDocAmountHash.put(firstRevisionId, 2);
                        }

                        if (sdeDoc.getNotes() != null) {
                            HashMap<Long, Note> notes = noteMap.computeIfAbsent(firstRevisionId, (k) -> new HashMap<Long, Note>());

                            for (Note note : sdeDoc.getNotes()) {
                                notes.put(note.getId(), note);
                            }
                        }
                    }
                }

                Iterator<SdeDocument> originalIter = docList.iterator();

                while (originalIter.hasNext()) {
                    sdeDoc = originalIter.next();

                    // A first revision is excluded here only when at least one of its later
                    // revisions is also in the list; the head of its chain is added below instead.
                    if (sdeDoc.getBaseSdeDocumentId() == null && !headDocMap.containsKey(sdeDoc.getId())) {
                        // not part of a revision chain
                        newDocList.add(sdeDoc);
                    }
                }

                // add the head of each revision chain with the notes of all its revisions
                Iterator<Map.Entry<Long, SdeDocument>> rootDocs = headDocMap.entrySet().iterator();
                Map.Entry<Long, SdeDocument> revDocs;
                Integer offsetAmount;
                HashMap<Long, Note> notes;
                SdeDocument origDoc;
                Note[] existingNotes;

                while (rootDocs.hasNext()) {
                    revDocs = rootDocs.next();
                    firstRevisionId = revDocs.getKey();
                    sdeDoc = revDocs.getValue();
                    offsetAmount = offsetDocAmountHash.get(firstRevisionId);
                    notes = noteMap.get(firstRevisionId);
                    // The first revision's own notes are merged in, since it is not in the chain's
                    // note map.
                    origDoc = originalDocMap.get(firstRevisionId);

                    if (origDoc != null) {
                        existingNotes = origDoc.getNotes();

                        if (existingNotes != null) {
                            if (notes == null) {
                                notes = new HashMap<>();
                            }

                            for (Note note : existingNotes) {
                                // Notes are keyed by ID, so a note seen in several revisions
                                // appears only once.
                                notes.put(note.getId(), note);
                            }
                        }
                    }

                    sdeDoc.setRevisionCount(offsetAmount);

                    if (notes != null) {
                        sdeDoc.setNotes(notes.values().toArray(new Note[0]));
                    }

                    newDocList.add(sdeDoc);
                }

                docList = newDocList;
            }
        }

        // every further search term must also occur in the document name
        if (!docList.isEmpty() && searchTerms != null && searchTerms.length > 1) {
            Iterator<SdeDocument> docIterator = docList.iterator();
            while (docIterator.hasNext()) {
                SdeDocument current = docIterator.next();
                for (int i = 1; i < searchTerms.length; i += 1) {
                    if (searchTerms[i] != null && !searchTerms[i].isEmpty()) {
                        String term = searchTerms[i].toLowerCase();
                        // Matching here is case-insensitive and each term must appear; a document
                        // failing any one term is removed.
                        if (!current.getName().toLowerCase().contains(term)) {
                            docIterator.remove();
                            break;
                        }
                    }
                }
            }
        }

        if (docList.isEmpty()) {
            return null;
        }

        return docList.toArray(new SdeDocument[0]);
    }

    public SdeDocument[] getDocumentsOfOwner(@NotNull String secsignId, String[] searchTerms, boolean includeDeleted, Connection connection) throws PortalException {
        Objects.requireNonNull(secsignId, "Missing the owners SecSign ID or the shared access secret in get-documents-in-folder-request.");

        Log.info("Retrieving the document descriptions requested by owner SecSign ID '" + secsignId + "'.");

        // Lists all documents in the owner's folders with revisions collapsed, without flags or
        // notes.
        return queryDocumentsInFolder(null, secsignId, secsignId, searchTerms, includeDeleted, false, false, false, true, connection);
    }

    public SdeDocument getDocument(long documentId, String secsignId, InetAddress inetAddress, Connection connection) throws PortalException {
        // The authorization check both verifies access and loads the document; a null result
        // returns null without attaching anything.
        SdeDocument index = getAuthorizedDocument(documentId, secsignId, null, null, inetAddress, connection);

        if (index != null) {
            List<SdeDocument> docs = new ArrayList<>();
            docs.add(index);

            attachDocumentHashes(secsignId, docs, null, connection);
            attachSharedAccesses(secsignId, docs, null, connection);
            attachNotes(secsignId, docs, null, false, connection);
        }

        return index;
    }

    public SdeDocument[] getDeletedDocuments(String secsignId, Connection connection) throws PortalException {
        SdeDocumentDao sdeDocumentDao = new SdeDocumentDao(getDatabase(), null);

        Log.info("Retrieving the deleted documents of owner SecSign ID '" + secsignId + "'.");

        SdeDocument sdeDocuments = new SdeDocument();
        // Only documents with a deletion date, in folders owned by this SecSign ID, are returned.
        sdeDocuments.whereNotNull(new String[]{"dateDeleted"});

        Folder folder = new Folder();
        folder.setOwner(secsignId);

        Folder folder2 = new Folder();
        folder2.setId(-1L);
        folder.setResultTemplate(folder2);

        folder.setEntityName("Folder");

        List<SdeDocument> deletedDocs;

        try {
            sdeDocuments.addCondition("folderId", 12, folder);
            deletedDocs = sdeDocumentDao.find(sdeDocuments, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve deleted documents for owner SecSign ID '" + secsignId + "'", e);
        }

        return (deletedDocs.isEmpty() ? null : deletedDocs.toArray(new SdeDocument[0]));
    }

    public SdeDocument[] getDocumentsOfMessage(long messageId, String secsignId, String sharedAccessSecrect, String userAgent, InetAddress inetAddress, Connection connection) throws PortalException {
        if (null == secsignId && null == sharedAccessSecrect) {
            throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-documents-in-folder-request.");
        }

        SdeDocumentDao sdeDocumentDao = new SdeDocumentDao(getDatabase(), null);
        List<SdeDocument> fDocIds;

        Log.info("Retrieving the document descriptions of the message with ID " + messageId + " requested by SecSign ID '" + secsignId + "'.");

        // call with minimal rights
        checkMessageAccess(messageId, secsignId, sharedAccessSecrect, userAgent, false, true, false, false, inetAddress, connection);

        SdeDocument sdeDocument = new SdeDocument();
        sdeDocument.setMessageId(Long.valueOf(messageId));

        try {
            fDocIds = sdeDocumentDao.find(sdeDocument, connection);
        } catch (Exception e) {
            throw new PortalException("Could not retrieve the documents from message with ID " + messageId + " of SecSign ID '" + secsignId + "': " + e.getMessage(), e);
        }

        // Like the other listing methods, an empty result is returned as null.
        return (fDocIds.isEmpty() ? null : fDocIds.toArray(new SdeDocument[0]));
    }
}
