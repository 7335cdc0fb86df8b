package welroren.secsignersigg;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderFlags;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;

public class DocumentPermissionChecker extends BaseService
{

	private byte[] sessionKey;
	private BigInteger serialNumber;
	private HashMap<String, SecSignUser> accountCache;
	private FolderCache folderCache;
	private DocumentCacheStore configuration;
	private int counter2;
	private Map<String, MultipartDownload> downloads;


		/**
		 * Returns the folders below parentFolderId owned by or shared with ownerSecSignId,
		 * optionally enriched with status, flags, notes and share data. Either ownerSecSignId or
		 * parentFolderId must be set, otherwise a PortalException is thrown. Returns null when no
		 * folder matches.
		 */
		private final Folder[] getFolders(final String secSignId, final String ownerSecSignId, final Long parentFolderId, final String[] searchTerms, final boolean includeDeleted, final boolean withNotes, final boolean withFlags, final boolean withSharedAccess, final boolean includeSharedFolders, Connection connection) throws PortalException
		{
			FolderFactory folderFactory = new FolderFactory(getDataSource(), null);
			if(ownerSecSignId != null)
				Log.debug("Retrieving the folders " + (parentFolderId == null ? "" : "in the folder with ID " + parentFolderId + " ") + "owned or accessible by SecSign ID '" + ownerSecSignId + "'.");
			else if(parentFolderId == null)
				throw new PortalException("Either the owner SecSign ID or the parent folder ID has to be set in getFolders.");
			else
				Log.debug("Retrieving the folders in the folder with ID " + parentFolderId + ".");
			// Only the first search term reaches the database query; further terms are applied in
			// memory after the query returns.
			boolean filterSearchByTerm = searchTerms != null && searchTerms.length > 0 && !searchTerms[0].isEmpty();
			Folder implFilterCriteria = new Folder();
			implFilterCriteria.setParentId(parentFolderId);
			implFilterCriteria.setOwner(ownerSecSignId);
			FolderAccess accessTemplate = new FolderAccess();
			// Setting folderId on the template marks it as the only column the FolderAccess
			// sub-select returns, so the folderId condition below can compare against it.
			accessTemplate.setFolderId(Long.valueOf(1L));
			FolderAccess permissionFilter = new FolderAccess();
			permissionFilter.setSecSignId(ownerSecSignId);
			permissionFilter.setSelectColumns(accessTemplate);
			permissionFilter.setTableName("FolderAccess");
			Folder sharedFilterCriteria = new Folder();
			sharedFilterCriteria.setParentId(parentFolderId);
			if(!includeDeleted)
			{
				implFilterCriteria.setNullConditions(new String[] { "dateDeleted" });
				sharedFilterCriteria.setNullConditions(new String[] { "dateDeleted" });
			}
			Folder criteria = new Folder();
			List<Folder> folders;
			try
			{
				if(filterSearchByTerm)
				{
					String searchTerm = searchTerms[0];
					implFilterCriteria.setColumnFunction("Name", 23);
					// The Name column is passed through a column function and matched with a
					// pattern wrapped in '%', so the first term matches anywhere inside the name.
					implFilterCriteria.addCondition("Name", 5, '%' + searchTerm + '%');
					Folder secSignIdFilter = new Folder();
					secSignIdFilter.setColumnFunction("owner", 23);
					secSignIdFilter.addCondition("owner", 5, '%' + searchTerm + '%');
					Folder nameFilter = new Folder();
					nameFilter.setColumnFunction("Name", 23);
					nameFilter.addCondition("Name", 5, '%' + searchTerm + '%');
					// For shared folders the first term may match either the folder name or the
					// owner's SecSign ID.
					nameFilter.addOrCriteria(secSignIdFilter);
					sharedFilterCriteria.addAndCriteria(nameFilter);
				}
				if(includeSharedFolders)
				{
					FolderAccess permissionCriteria = new FolderAccess();
					permissionCriteria.addCriteria(permissionFilter);
					// With shared folders included, both criteria are combined: folders owned by
					// the ID and folders whose ID appears in FolderAccess rows for that ID.
					sharedFilterCriteria.addCondition("folderId", 12, permissionCriteria);
					criteria.addCriteria(implFilterCriteria);
					criteria.addCriteria(sharedFilterCriteria);
				}
				else
				{
					criteria = implFilterCriteria;
				}
				folders = new ArrayList<>(folderFactory.find(criteria, connection));
			}
			catch (Exception e)
			{
				throw new PortalException("Could not retrieve the folders of SecSign ID '" + ownerSecSignId + "' with parent folder ID " + parentFolderId, e);
			}
			// The further search terms have to be contained in the folder name.
			if(!folders.isEmpty() && searchTerms != null && searchTerms.length > 1)
			{
				Iterator<Folder> iterator = folders.iterator();
				while(iterator.hasNext())
				{
					Folder folder = iterator.next();
					for(int i = 1; i < searchTerms.length; ++i)
					{
						if(searchTerms[i] == null || searchTerms[i].isEmpty())
							continue;
						String searchTerm = searchTerms[i].toLowerCase();
						if(folder.getName().toLowerCase().contains(searchTerm))
							continue;
						iterator.remove();
						break;
					}
				}
			}
			// An empty result is returned as null, not as an empty array, so callers must check
			// for null.
			Folder[] folderArray = folders.isEmpty() ? null : folders.toArray(new Folder[0]);
			long folderCount = null == folderArray ? 0L : folderArray.length;
			HashMap<Long, Folder> folderMap = new HashMap<>();
			// Folder IDs in batches of at most 1000 entries.
			ArrayList<List<Long>> folderIdBatches = new ArrayList<>();
			if(folderCount > 0L)
			{
				// Folders are split into ID batches of at most 1000 so each IN condition stays
				// bounded; for example 2500 folders give ceil(2.5) = 3 batches of 1000, 1000 and
				// 500 IDs.
				int batchCount = (int)Math.ceil((float)folderArray.length / 1000.0f);
				for(int i = 0; i < batchCount; ++i)
					folderIdBatches.add(new ArrayList<>());
				for(int i = 0; i < folderArray.length; ++i)
				{
					Folder folder;
					folder = folderArray[i];
					folderMap.put(folder.getId(), folder);
					// Index i / 1000 selects the batch, so entries 0-999 land in batch 0 and entry
					// 1000 starts batch 1, matching the count computed above.
					folderIdBatches.get(i / 1000).add(folder.getId());
				}
			}
			if(!folderIdBatches.isEmpty() && !folderMap.isEmpty())
			{
				var statusFactory = new FolderStatusFactory(getDataSource(), null);
				FolderStatus folderStatusFilterCriteria = new FolderStatus();
				List<FolderStatus> statuses = new ArrayList<>();
				var iterator = folderIdBatches.iterator();

				while (iterator.hasNext())
				{
					List<FolderStatus> status;
					var batch = iterator.next();
					status = null;
					try
					{
						// The same criteria object is reused for every batch, so each pass calls
						// addCondition on it again before the query runs.
						folderStatusFilterCriteria.addCondition("FolderId", 12, batch);
						status = statusFactory.find(folderStatusFilterCriteria, connection);
					}
					catch (Exception e)
					{
						// A failed status query for one batch is only logged; the folders of that
						// batch are returned without a status instead of failing the whole call.
						Log.error(e);
					}
					if(null == status)
						continue;
					statuses.addAll(status);
				}
				Iterator<FolderStatus> iterator2 = statuses.iterator();
				while (iterator2.hasNext())
				{
					var folderStatus = iterator2.next();
					var folder = folderMap.get(folderStatus.getFolderId());
					if(null == folder)
						continue;
					folder.setStatus(folderStatus);
				}
			}
			if(withFlags && !folderIdBatches.isEmpty() && !folderMap.isEmpty())
			{
				FolderFlagsFactory folderFlagsFactory = new FolderFlagsFactory(getDataSource(), null);
				FolderFlags folderFlagsFilterCriteria = new FolderFlags();
				List<FolderFlags> flagsList = new ArrayList<>();
				var iterator2 = folderIdBatches.iterator();

				while (iterator2.hasNext())
				{
					List<FolderFlags> flagsResult = null;
					var batch = iterator2.next();
					try
					{
						// Flags are stored per SecSign ID, so the caller's ID (not the owner's)
						// selects whose flags are attached to each folder.
						folderFlagsFilterCriteria.setSecSignId(secSignId);
						folderFlagsFilterCriteria.addCondition("FolderId", 12, batch);
						flagsResult = folderFlagsFactory.find(folderFlagsFilterCriteria, connection);
					}
					catch (Exception e)
					{
						// As with statuses, a failed flags query for one batch is logged and
						// skipped, leaving those folders without flags.
						Log.error(e);
					}
					if(null == flagsResult)
						continue;
					flagsList.addAll(flagsResult);
				}
				Iterator<FolderFlags> iterator3 = flagsList.iterator();
				while (iterator3.hasNext())
				{
					var flags = iterator3.next();
					var folder = folderMap.get(flags.getFolderId());
					if(null == folder)
						continue;
					folder.setFlags(flags);
				}
			}
			// Notes are loaded per batch and grouped by folder ID so each folder receives only its
			// own notes as an array.
			if(withNotes && folderCount > 0L)
			{
				var folderNotes = loadNotes(secSignId, folderIdBatches, connection);
				HashMap<Long, ArrayList<Note>> folderNotesMap = new HashMap<>();
				Iterator<Note> notesIterator = folderNotes.iterator();
				while(notesIterator.hasNext())
				{
					var folderNote = notesIterator.next();
					var folderNoteList = folderNotesMap.get(folderNote.getFolderId());
					if(null == folderNoteList)
					{
						folderNoteList = new ArrayList<>();
						folderNoteList.add(folderNote);
						folderNotesMap.put(folderNote.getFolderId(), folderNoteList);
						continue;
					}
					folderNoteList.add(folderNote);
				}
				for(Folder folder : folderArray)
				{
					var folderNoteList = folderNotesMap.get(folder.getId());
					if(null == folderNoteList)
						continue;
					folder.setNotes(folderNoteList.toArray(new Note[0]));
				}
			}
			// The sub-select built here selects the folder IDs below parentFolderId owned by
			// secSignId; it is used for both the FolderAccess and the SharedAccess lookups below.
			if(withSharedAccess && folderCount > 0L)
			{
				FolderAccessFactory folderAccessFactory = new FolderAccessFactory(getDataSource(), null);
				Log.trace("Retrieving the shared folders accessible by SecSign ID '" + ownerSecSignId + "'.");
				Folder implImplFilterCriteria = new Folder();
				implImplFilterCriteria.setTableName("Folder");
				var implImplFilterCriteria2 = new Folder();
				implImplFilterCriteria2.setFolderId(Long.valueOf(1L));
				implImplFilterCriteria.setSelectColumns(implImplFilterCriteria2);
				implImplFilterCriteria.setParentId(parentFolderId);
				implImplFilterCriteria.setOwner(secSignId);
				if(!includeDeleted)
					implImplFilterCriteria.setNullConditions(new String[] { "dateDeleted" });
				FolderAccess implImplFilterCriteria3 = new FolderAccess();
				var implImplImplFilterCriteria = new FolderAccess();
				var implImplImplFilterCriteria2 = new FolderAccess();
				implImplImplFilterCriteria2.setSecSignId(secSignId);
				var implImplImplFilterCriteria3 = new FolderAccess();
				// Only enabled FolderAccess rows for secSignId are attached to the folders.
				implImplImplFilterCriteria3.setActive(Boolean.valueOf(true));
				List<FolderAccess> accesses;
				try
				{
					implImplImplFilterCriteria.addCondition("folderId", 12, implImplFilterCriteria);
					implImplFilterCriteria3.addCriteria(implImplImplFilterCriteria);
					implImplFilterCriteria3.addCriteria(implImplImplFilterCriteria2);
					implImplFilterCriteria3.addCriteria(implImplImplFilterCriteria3);
					accesses = folderAccessFactory.find(implImplFilterCriteria3, connection);
				}
				catch (Exception e)
				{
					throw new PortalException("Could not retrieve the shared folders donored by SecSign ID '" + ownerSecSignId + "'", e);
				}
				if(!accesses.isEmpty())
				{
					HashMap<Long, ArrayList<FolderAccess>> implImplImplFilterCriteria4 = new HashMap<>();
					var iterator4 = accesses.iterator();
					while (iterator4.hasNext())
					{
						var folderAccess = iterator4.next();
						var folderAccessList = implImplImplFilterCriteria4.get(folderAccess.getFolderId());
						if(null == folderAccessList)
						{
							folderAccessList = new ArrayList<>();
							folderAccessList.add(folderAccess);
							implImplImplFilterCriteria4.put(folderAccess.getFolderId(), folderAccessList);
							continue;
						}
						folderAccessList.add(folderAccess);
					}
					var folderIterator = folders.iterator();
					while (folderIterator.hasNext())
					{
						var folder = folderIterator.next();
						var folderAccessList = implImplImplFilterCriteria4.get(folder.getId());
						if(null == folderAccessList)
							continue;
						folder.setAccesses(folderAccessList.toArray(new FolderAccess[0]));
					}
				}
				SharedAccessDao implImplImplImplFilterCriteria = new SharedAccessDao(getDataSource(), null);
				Log.trace("Retrieving the shared access link accessible by SecSign ID '" + ownerSecSignId + "'.");
				SharedAccess implImplImplImplFilterCriteria2 = new SharedAccess();
				implImplImplImplFilterCriteria2.setOwnerSecSignId(ownerSecSignId);
				List<SharedAccess> links;
				try
				{
					implImplImplImplFilterCriteria2.addCondition("folderId", 12, implImplFilterCriteria);
					links = implImplImplImplFilterCriteria.find(implImplImplImplFilterCriteria2, connection);
				}
				catch (Exception e)
				{
					throw new PortalException("Could not get number of shared access links on folders donored by SecSign ID '" + ownerSecSignId + "'", e);
				}
				Iterator<SharedAccess> iterator5 = links.iterator();
				while (iterator5.hasNext())
				{
					Folder folder;
					var shAccess = iterator5.next();
					// Links without a folder ID or for folders outside this result are skipped.
					if(null == shAccess.getFolderId())
						continue;
					folder = folderMap.get(shAccess.getFolderId());
					if(null == folder)
						continue;
					// The stored access key is passed through convertId before it is attached to
					// the folder.
					shAccess.setSecret(convertId(shAccess.getSecret()));
					folder.addSharedAccess(shAccess);
				}
			}
			return folderArray;
		}

		/**
		 * Sets the deleted flag of the folder with the ID <code>folderId</code> for a specific SecSign ID.
		 * @param targetSecSignID the SecSign ID the flag is set for.
		 * @param folderId the ID of the folder
		 * @param deleted the new value of the flag
		 * @throws PortalException
		 */
		public void updateFolderFlags(final String targetSecSignID, final long folderId, final Boolean deleted, Connection connection) throws PortalException
		{
			try
			{
				this.requireReadAccess(folderId, targetSecSignID, null, null, null, connection);
			}
			catch(PortalException pe)
			{
				throw new PortalException("user has not the rights to update flags of folder", 5000000, pe);
			}

			final Date current = new Date();
			final FolderFlagsFactory folderFlagsFactory = new FolderFlagsFactory(this.getDataSource(), null);
			final FolderFlags folderFlags = new FolderFlags();
			folderFlags.setDateUpdated(current);
			folderFlags.setDeleted(deleted);
			folderFlags.setFolderId(Long.valueOf(folderId));
			folderFlags.setSecSignId(targetSecSignID);
			try
			{
				folderFlagsFactory.insert(folderFlags, connection);
			}
			catch(Exception e1)
			{
				// Any insert error other than a duplicate key is reported as a failure; a
				// duplicate key means the row exists and is updated instead.
				if(!folderFlagsFactory.isDuplicateKeyError(e1))
					throw new PortalException("Could not insert folderflags of the folder with ID '" + folderId + "' for secSignID '" + targetSecSignID + "'.", 3000000, e1);
				final FolderFlags replacementValues = new FolderFlags();
				replacementValues.setDateUpdated(current);
				replacementValues.setDeleted(deleted);
				final FolderFlags filterCriteria = new FolderFlags();
				filterCriteria.setFolderId(Long.valueOf(folderId));
				filterCriteria.setSecSignId(targetSecSignID);
				long rowsUpdated;
				try
				{
					rowsUpdated = folderFlagsFactory.update(replacementValues, filterCriteria, connection);
				}
				catch(Exception e2)
				{
					Log.error("Could not update folderflags of the folder with ID '" + folderId + "' for secSignID '" + targetSecSignID + "'.");
					throw new PortalException("Could not update folderflags of the folder with ID '" + folderId + "' for secSignID '" + targetSecSignID + "'.", 3000000, e2);
				}
				// Exactly one row must match folder ID and SecSign ID; any other count raises an
				// error.
				if(1L != rowsUpdated)
					throw new PortalException("The database updated the " + "isDeleted" + " flag of " + rowsUpdated + " folders although there should be exactly one with ID " + folderId + ".", 3000000, e1);
			}

		}

		/**
		 * Queries the notes of secSignId for each folder ID batch and joins the results into one
		 * list.
		 */
		private final List<Note> loadNotes(final String secSignId, final Iterable<List<Long>> folderIds, Connection connection) throws PortalException
		{
			final List<Note> notes = new ArrayList<>();
			for(final List<Long> batch : folderIds)
			{
				final List<Note> someNotes = queryNotes(secSignId, null, null, batch, null, false, false, connection);
				notes.addAll(someNotes);
			}
			return notes;
		}

		/**
		 * Failed batch queries are logged and skipped, so the result may be partial but is never
		 * null.
		 */
		private final List<SdeDocument> searchDocuments(final Iterable<List<Long>> folderIds, final String[] pattern, Connection connection)
		{
			final SdeDocumentDao documentFactory = new SdeDocumentDao(this.getDataSource(), null);
			final SdeDocument implFilterCriteria = new SdeDocument();
			final List<SdeDocument> allDocuments = new ArrayList<>();
			for(final List<Long> batch : folderIds)
			{
				List<SdeDocument> documents = null;
				try
				{
					// The criteria object is shared across batches, so conditions accumulate on it
					// with each pass.
					implFilterCriteria.addCondition("folderId", 12, batch);
					if(null != pattern && 0 < pattern.length && !pattern[0].isEmpty())
					{
						final String searchTerm = pattern[0];
						implFilterCriteria.setColumnFunction("Name", 23);
						implFilterCriteria.addCondition("Name", 5, '%' + searchTerm + '%');
					}
					documents = documentFactory.find(implFilterCriteria, connection);
				}
				catch(Exception e)
				{
					Log.error(e);
				}
				if(null == documents)
					continue;
				allDocuments.addAll(documents);
			}
			return allDocuments;
		}

		private final List<SdeMessage> searchMessages(final Iterable<List<Long>> folderIds, final String[] pattern, Connection connection)
		{
			final SdeMessageDao messageFactory = new SdeMessageDao(this.getDataSource(), null);
			final SdeMessage implFilterCriteria = new SdeMessage();
			final List<SdeMessage> allDocuments = new ArrayList<>();
			for(final List<Long> batch : folderIds)
			{
				List<SdeMessage> documents = null;
				try
				{
					implFilterCriteria.addCondition("folderId", 12, batch);
					// When a pattern is given, a message matches by subject, by sender SecSign ID,
					// or by a receiver SecSign ID in MessageReceiver, each restricted to the
					// current batch.
					if(null != pattern && 0 < pattern.length && !pattern[0].isEmpty())
					{
						final String searchTerm = pattern[0];
						// This message only marks which columns the sub-selects return; its
						// placeholder values are not used as filter values.
						final SdeMessage emptyMessage = new SdeMessage();
						emptyMessage.setId(Long.valueOf(0L));
						emptyMessage.setFolderId(Long.valueOf(0L));
						emptyMessage.setSubject("");
						emptyMessage.setSenderId("");
						emptyMessage.setDateCreated(new Date());
						emptyMessage.setStatus(Integer.valueOf(0));
						final SdeMessage implImplFilterCriteria = new SdeMessage();
						implImplFilterCriteria.setSelectColumns(emptyMessage);
						implImplFilterCriteria.setColumnFunction("Subject", 23);
						implImplFilterCriteria.addCondition("Subject", 5, '%' + searchTerm + '%');
						implImplFilterCriteria.addCondition("folderId", 12, batch);
						final SdeMessage implImplImplFilterCriteria = new SdeMessage();
						implImplImplFilterCriteria.setSelectColumns(emptyMessage);
						implImplImplFilterCriteria.setColumnFunction("senderId", 23);
						implImplImplFilterCriteria.addCondition("senderId", 5, '%' + searchTerm + '%');
						implImplImplFilterCriteria.addCondition("folderId", 12, batch);
						implFilterCriteria.addCriteria(implImplFilterCriteria);
						implFilterCriteria.addCriteria(implImplImplFilterCriteria);
						final MessageReceiver emptyReceiver = new MessageReceiver();
						emptyReceiver.setMessageId(Long.valueOf(0L));
						final MessageReceiver implImplImplImplFilterCriteria = new MessageReceiver();
						implImplImplImplFilterCriteria.setSelectColumns(emptyReceiver);
						implImplImplImplFilterCriteria.setTableName("MessageReceiver");
						implImplImplImplFilterCriteria.setColumnFunction("rcvSecSignId", 23);
						implImplImplImplFilterCriteria.addCondition("rcvSecSignId", 5, '%' + searchTerm + '%');
						final SdeMessage implImplImplImplImplFilterCriteria = new SdeMessage();
						implImplImplImplImplFilterCriteria.setSelectColumns(emptyMessage);
						implImplImplImplImplFilterCriteria.addCondition("sdeMessageId", 12, implImplImplImplFilterCriteria);
						implImplImplImplImplFilterCriteria.addCondition("folderId", 12, batch);
						implFilterCriteria.addCriteria(implImplImplImplImplFilterCriteria);
					}
					documents = messageFactory.find(implFilterCriteria, connection);
				}
				catch(Exception e)
				{
					Log.error(e);
				}
				if(null == documents)
					continue;
				allDocuments.addAll(documents);
			}
			return allDocuments;
		}

		/**
		 * Marks a folder as deleted or restores it, then removes its shares and records a history
		 * entry. Delete access is checked first and a failure stops the call.
		 */
		public void toggleFolderDeleted(final long folderId, final boolean deleted, final String deleter, String targetSecSignID, String requestorSecSignID, InetAddress requestorIP, Connection connection) throws PortalException
		{
			requireDeleteAccess(folderId, deleter, targetSecSignID, requestorSecSignID, requestorIP, connection);
			final Date current = new Date();
			final FolderFactory folderFactory = new FolderFactory(this.getDataSource(), null);
			final Folder filterCriteria = new Folder();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			final Folder replacementValues = new Folder();
			// The deleter also becomes the owner of the folder in the same update.
			replacementValues.setOwner(deleter);
			if(deleted)
				replacementValues.setDateDeleted(current);
			else
				replacementValues.setNullValues(new String[] { "dateDeleted" });
			long updatedFolders;
			try
			{
				updatedFolders = folderFactory.update(replacementValues, filterCriteria, connection);
			}
			catch(Exception e)
			{
				Log.error("Could not toggle the isDeleted flag of the folder with ID " + folderId);
				throw new PortalException("Could not toggle the isDeleted flag", 3000000, e);
			}
			if(1L != updatedFolders)
				throw new PortalException("The database updated the " + "isDeleted" + " flag of " + updatedFolders + " folders although there should be exactly one with ID " + folderId + ".", 3000000);
			// Shares are removed for both deleting and restoring, with erase set so subfolders are
			// passed to the deleter too.
			this.deleteFolderShares(folderId, deleter, true, requestorIP, connection);
			Folder requestedFolder = this.getFolderById(folderId, connection);
			String title = "A folder was deleted";
			String text = "The folder '" + requestedFolder.getName() + "' was deleted by SecSign ID " + deleter + ".";
			updateFolderHistory(folderId, current, deleter, 7, null, 1, true, false, title, text, connection);
		}

		/**
		 * Delete the shared access links and the folder accesses of the folder and its subfolders and the shared access links of the documents in these folders.
		 * @param folderId ID of the folder
		 * @param deleter SecSignID of the requesting user doing the delete.
		 * @param erase if <code>true</code> the ownership of the folder is set to <code>deleter</code>
		 * @throws PortalException
		 */
		private final void deleteFolderShares(final long folderId, final String deleter, final boolean erase, InetAddress requestorIP, Connection connection) throws PortalException
		{
			Log.info("Deleting all shared access links and the folder access recursivly.");
			// includeDeleted is true here so that subfolders already marked deleted are handled as
			// well.
			final Folder[] folders = this.getFolders(null, deleter, Long.valueOf(folderId), null, true, false, false, false, false, connection);
			if(null != folders)
			{
				Folder[] array;
				for(int length = (array = folders).length, i = 0; i < length; ++i)
				{
					final Folder folder = array[i];
					final long subfolderId = folder.getId();
					Log.debug("Removing all shared access links and folder access from subfolder with ID " + subfolderId + " of the folder with ID " + folderId + ".");
					this.deleteFolderShares(subfolderId, deleter, erase, requestorIP, connection);
				}
			}
			if(erase)
			{
				final FolderFactory folderFactory = new FolderFactory(this.getDataSource(), null);
				final Folder replacementValues = new Folder();
				replacementValues.setOwner(deleter);
				final Folder filterCriteria = new Folder();
				filterCriteria.setFolderId(Long.valueOf(folderId));
				try
				{
					folderFactory.update(replacementValues, filterCriteria, connection);
				}
				catch(Exception e)
				{
					Log.error("Cannot updated the ownership of folder with ID '" + folderId);
					throw new PortalException("Could not delete shared acces links of the folder for SecSign ID " + deleter + " because the ownership of folder with ID '" + folderId + " could not be updated: " + e.getMessage(), e);
				}
			}
			this.deleteSharedAccessLinks(folderId, connection);
			this.deleteAllSharedFolderAccesses(folderId, connection);
			SdeDocumentDao sdeDocumentFactory = new SdeDocumentDao(this.getDataSource(), null);
			SdeDocument filterCriteria = new SdeDocument();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			List<SdeDocument> documents = null;
			try
			{
				documents = sdeDocumentFactory.find(filterCriteria, connection);
			}
			catch (Exception e)
			{
				throw new PortalException("Could not get list of documents in folder " + folderId, e);
			}
			// Shared access links of every document directly in this folder are removed; documents
			// in subfolders are handled by the recursive calls.
			var iterator = documents.iterator();
			while (iterator.hasNext())
			{
				var document = iterator.next();
				deleteDocumentSharedAccessLinks(document.getId().longValue(), connection);
			}
		}

		/**
		 * Delete all shared access links to the specified folder
		 * @param folderId ID of the folder
		 */
		private final void deleteSharedAccessLinks(final long folderId, Connection connection) throws PortalException
		{
			Log.debug("Deleting the shared access links to the folder with ID " + folderId);
			final SharedAccessDao sharedAccessFactory = new SharedAccessDao(this.getDataSource(), null);
			final SharedAccess filterCriteria = new SharedAccess();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			try
			{
				sharedAccessFactory.delete(filterCriteria, connection);
			}
			catch (Exception e)
			{
				throw new PortalException("Could not delete the shared access links of the folder with ID " + folderId + " from the data base", e);
			}
			// The cache entry is dropped so it cannot keep serving shares that were just deleted.
			if(null != this.folderCache)
				this.folderCache.removeFolder(folderId);
		}

		/**
		 * Delete the specified folder as well as all its subfolders. Besides the folder itself the messages, documents, shared access links,
		 * folder accesses, notes, FolderStatus and FolderFlags of the folder are removed. Does nothing if the delete access check fails.
		 * @param folderId ID of the folder to be deleted
		 * @param deleter SecSignID of the requesting user doing the delete.
		 * @throws PortalException
		 */
		public void deleteFolder(final long folderId, final String deleter, String user, String account,final InetAddress remoteAddress, Connection connection) throws PortalException
		{
			try
			{
				this.requireDeleteAccess(folderId, deleter, user, account, remoteAddress, connection);
			}
			catch(Exception e)
			{
				Log.error(e);
				return;
			}
			Log.info("Deleting the folder with ID " + folderId + " recursivly as requested by SecSign ID '" + deleter + "'.");
			// Subfolders are deleted first because the folder row can only be removed once no
			// children refer to it; a remaining reference shows up as the constraint-violation
			// error code below.
			final Folder[] subfolders = this.getFolders(null, deleter, Long.valueOf(folderId), null, true, false, false, false, false, connection);
			if(null != subfolders)
			{
				Folder[] array;
				for(int length = (array = subfolders).length, i = 0; i < length; ++i)
				{
					final Folder subfolder = array[i];
					final long subfolderId = subfolder.getId();
					Log.debug("Removing the subfolder with ID " + subfolderId + " of the folder with ID " + folderId + ".");
					// Each recursive call repeats the access check for the subfolder, so a
					// subfolder the deleter may not delete is skipped silently and then blocks its
					// parent's delete.
					this.deleteFolder(subfolderId, deleter, user, account, remoteAddress, connection);
				}
			}
			deleteMessagesInFolder(folderId, deleter, user, account, remoteAddress, connection);
			deleteDocumentsInFolder(folderId, deleter, user, account, remoteAddress, connection);
			this.deleteSharedAccessLinks(folderId, connection);
			this.deleteAllSharedFolderAccesses(folderId, connection);
			// Messages, documents, links, accesses, notes, status and flags are removed before the
			// folder row so no dependent rows are left pointing at it.
			this.deleteNotesOfFolderOrDocument(deleter, Long.valueOf(folderId), null, connection);
			FolderStatusFactory folderStatusFactory = new FolderStatusFactory(this.getDataSource(), null);
			FolderStatus filterCriteria = new FolderStatus();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			long deletedStatuses;
			try
			{
				deletedStatuses = folderStatusFactory.delete(filterCriteria, connection);
			}
			catch (Exception e)
			{
				Log.error("Cannot delete folderstatus entries");
				throw new PortalException("Could not delete the folder with ID '" + folderId + "' requested by SecSign ID '" + deleter + "'", e);
			}
			Log.trace("Deleted " + deletedStatuses + " folders status entries for folder with ID '" + folderId + "'.");
			FolderFlagsFactory folderFlagsFactory = new FolderFlagsFactory(this.getDataSource(), null);
			FolderFlags flagsFilterCriteria = new FolderFlags();
			flagsFilterCriteria.setFolderId(Long.valueOf(folderId));
			long deletedFlags;
			try
			{
				deletedFlags = folderFlagsFactory.delete(flagsFilterCriteria, connection);
			}
			catch (Exception e2)
			{
				Log.error("Cannot delete folderflags entries");
				throw new PortalException("Could not delete the folder with ID '" + folderId + "' requested by SecSign ID '" + deleter + "'", e2);
			}
			Log.trace("Deleted " + deletedFlags + " folderflags entries for folder with ID '" + folderId + "'.");
			FolderFactory folderFactory = new FolderFactory(this.getDataSource(), null);
			Folder foldersFilterCriteria = new Folder();
			foldersFilterCriteria.setFolderId(Long.valueOf(folderId));
			long deletedFolders;
			try
			{
				deletedFolders = folderFactory.delete(foldersFilterCriteria, connection);
			}
			catch (Exception e4)
			{
				Log.error(e4, "Cannot delete folder");
				int errorCode = 3000000;
				// A constraint violation gets its own error code so callers can tell dependent
				// rows apart from other database failures.
				if(folderFactory.isConstraintViolation(e4))
					errorCode = 1040008;
				throw new PortalException("Could not delete the folder with ID " + folderId + " requested by SecSign ID '" + deleter + "'", errorCode, e4);
			}
			// Any count other than one raises an error so that the surrounding transaction is
			// rolled back.
			if(1L != deletedFolders)
				throw new PortalException("The request to delete the folder with ID " + folderId + " requested by SecSign ID '" + deleter + "' should have removed exactly one row from the database. Actually it removed " + deletedFolders + " rows. Will rollback this transaction.");
		}

		/**
		 * Renames the folder
		 * @param folderId ID of the folder to be renamed
		 * @param renamer SecSignID of the requesting user doing the rename. The user needs write access to the folder.
		 * @param newName New name of the folder
		 * @throws PortalException
		 */
		public void renameFolder(final long folderId, final @NotNull String renamer, String account, final @NotNull String newName, Connection connection) throws PortalException
		{
			Objects.requireNonNull(newName, "Missing the new folder name in the rename folder request.");
			Objects.requireNonNull(renamer, "Missing the name of the requesting SecSign ID in the rename folder request.");
			if(newName.isEmpty())
				throw new PortalException("Could not rename the folder to '" + newName + "' for SecSign ID " + renamer, 1041002);
			this.requireWriteAccess(folderId, renamer, null, null, null, connection);
			Log.info("Renaming the folder with ID " + folderId + " owned by SecSign ID '" + renamer + "' to '" + newName + "'.");
			// The old name is read before the update so the history entry can show both names.
			String oldName = this.getFolderById(folderId, connection).getName();
			final FolderFactory folderFactory = new FolderFactory(this.getDataSource(), null);
			final Folder filterCriteria = new Folder();
			filterCriteria.setFolderId(Long.valueOf(folderId));
			final Folder replacementValues = new Folder();
			replacementValues.setName(newName);
			long updatedFolders;
			try
			{
				updatedFolders = folderFactory.update(replacementValues, filterCriteria, connection);
			}
			catch(Exception e)
			{
				Log.error(e, "Could not rename the folder to '" + newName + "' for SecSign ID " + renamer + " with folder ID " + folderId + ".");
				int errorCode = 3000000;
				String[] errorArguments = null;
				// A duplicate key means another folder already uses this name; the new name is
				// passed as an error argument for the message.
				if(folderFactory.isDuplicateKeyError(e))
				{
					// Check for a duplicate unique entry on folder name.
					errorCode = 4000000;
					errorArguments = new String[] { newName };
				}
				else if(e instanceof SQLException && "72000".equals(((SQLException)e).getSQLState()))
				{
					errorCode = 1040009;
					errorArguments = new String[] { newName };
				}
				throw new PortalException("Could not rename the folder to '" + newName + "' for SecSign ID " + renamer, errorCode, errorArguments, e);
			}
			if(1L != updatedFolders)
				throw new PortalException("The request to rename the folder with ID " + folderId + " owned by SecSign ID '" + renamer + "' to '" + newName + "' renamed " + updatedFolders + " folders instead of 1. Rolling back the transaction.");
			String title = "A folder has been renamed,";
			String text = "The folder '" + oldName + "' was renamed to '" + newName + "' by SecSign ID " + renamer + ".";
			updateFolderHistory(folderId, new Date(), renamer, 4, oldName, 1, true, false, title, text, connection);
		}

		/**
		 * Checks for nulls, then delegates with the guestAccess argument left unused and the
		 * fourth argument fixed to false.
		 */
		public void moveFolders(final long[] moveFolderIds, final @NotNull String requestorSecSignId, String guestAccess, final long moveToFolderId, boolean secsigner, Connection connection) throws PortalException
		{
			Objects.requireNonNull(requestorSecSignId, "Missing the name of the requesting SecSign ID in the move folder request.");
			Objects.requireNonNull(moveFolderIds, "Missing the folder id array in the move folder request.");
			this.moveFolders(moveFolderIds, requestorSecSignId, moveToFolderId, false, secsigner, connection);
		}

	}
