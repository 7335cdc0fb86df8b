package welroren.secsignersigg;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.BoErrorType;
import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.PortalOptions;
import welroren.secpki.api.SecPKIApiException;

public class DocumentPermissionChecker extends BaseService {
	private FolderCache folderCache;
	private HashMap<String, SecSignUser> accountCache;
	private int counter;
	private BigInteger serialNumber;
	private byte[] sessionKey;
	private CipherParams context;

	/**
	 * Turns the folder's single general-public invitation into a personal access entry for
	 * secSignId. Permissions, options, access type and inviter are copied from the public entry,
	 * so the caller gets exactly what the public invitation offers. The owner is notified, and the
	 * folder's cache entry is dropped at the end.
	 */
	public void acceptPublicSharedFolderInvitation(@NotNull String secSignId, long folderId, boolean accepted,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the requester's SecSign ID in accept-public-shared-folder-invitation-request.");
		Log.info("Accepting the shared folder invitation to the general public for SecSign ID '" + secSignId
				+ "' on the folder with ID " + folderId + ".");
		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setFolderId(Long.valueOf(folderId));
		folderAccess.setGeneralAccess(Boolean.valueOf(true));
		FolderAccessFactory faFactory = new FolderAccessFactory(getConnectionHandler(), null);
		List<FolderAccess> list = null;
		try {
			list = faFactory.find(folderAccess, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not retrieve the shared folders access invitation to the general public requested by SecSign ID '"
							+ secSignId + "' on the folder with ID " + folderId
							+ ": " + e.getMessage(),
					3000002, e);
		}
		// Exactly one general-public entry must exist. Zero means there is no public invitation to
		// accept, and more than one leaves it unclear which permissions to copy. Both cases fail
		// with 3000001.
		if (list.size() != 1) {
			Log.error("Found " + list.size()
					+ " folder access permissions to the general public on the folder with ID "
					+ folderId + ".");
			throw new PortalException(
					"Could not get shared folder invitation to general public",
					3000001);

		}
		FolderAccess generalAccess = (FolderAccess) list.get(0);

		FolderFactory folderFac = new FolderFactory(getConnectionHandler(), null);
		Folder f = new Folder();
		f.setFolderId(Long.valueOf(folderId));
		List<Folder> fList = null;
		try {
			fList = folderFac.find(f, conn);
		} catch (Exception e) {
			throw new PortalException("Could not retrieve the shared folder for SecSign ID '"
					+ secSignId + "' on the folder with ID " + folderId + ": "
					+ e.getMessage(), e);
		}
		// The folder row is needed only for the owner and name used in the notification. It must
		// still resolve to exactly one row, or nothing is written.
		if (fList.size() != 1) {
			Log.error("Found " + fList.size() + " folders for SecSign ID '"
					+ secSignId + "' on the folder with ID " + folderId + ".");
			throw new PortalException("Could not get shared folder invitation",
					3000001);
		}
		Folder folder = (Folder) fList.get(0);
		Log.debug("Creating a copy of the general FolderAccess for the specific SecSign ID '"
				+ secSignId + "'.");
		// The personal entry has generalPublic set to false. That keeps it apart from the public
		// entry it was copied from, so later general-public lookups still find only one row.
		FolderAccess specificAccess = new FolderAccess();
		specificAccess.setFolderId(generalAccess.getFolderId());
		specificAccess.setSecSignId(secSignId);
		specificAccess.setGeneralAccess(Boolean.valueOf(false));
		specificAccess.setPermissions(generalAccess.getPermissions());
		specificAccess.setAccessOptions(generalAccess.getAccessOptions());
		specificAccess.setAccessType(generalAccess.getAccessType());
		specificAccess.setInviter(generalAccess.getInviter());
		specificAccess.setAccepted(Boolean.valueOf(accepted));
		try {
			faFactory.insert(specificAccess, conn);
		} catch (Exception ex) {
			if (faFactory.isDuplicate(ex)) {
				// The SecSign ID already has an access entry on this folder: update it instead
				FolderAccess where = new FolderAccess();
				where.setFolderId(generalAccess.getFolderId());
				where.setSecSignId(secSignId);
				// On the update path only permissions, access options and access type are
				// refreshed. The inviter and accepted flag of the existing entry are left as they
				// were.
				FolderAccess values = new FolderAccess();
				values.setPermissions(generalAccess.getPermissions());
				values.setAccessOptions(generalAccess.getAccessOptions());
				values.setAccessType(generalAccess.getAccessType());
				try {
					faFactory.update(values, where, conn);
				} catch (Exception exx) {
					Log.error("Could not update the FolderAccess for the folder with ID "+folderId+"' for SecSign ID '"
							+ secSignId
							+ "' group ID="+null+" in the data base");
					throw new PortalException(
							"Could not update the folder access for SecSign ID "
									+ secSignId,
							3000000, exx);
				}
			} else {
				throw new PortalException(
						"Could not accept shared folder invitation to the general public",
						3000000, ex);
			}
		}
		// The owner is notified before the cache is invalidated. If the notification throws, the
		// cache entry stays, and the database changes depend on the caller's transaction handling.
		notifyFolderOwner(secSignId, folder.getOwner(),
				folder.getName(), true, conn);
		this.folderCache.invalidate(folderId);
	}

	/**
	 * Deletes one invitation on a folder. The invited user may reject their own invitation. Anyone
	 * else must pass checkFolderOwner for the folder first.
	 */
	public void rejectSharedFolderInvitation(@NotNull String requesterId,
			String invitedSecSignId, Long groupId,
			long folderId, Connection conn)
			throws PortalException {
		Objects.requireNonNull(requesterId,
				"Missing the requester's SecSign ID in delete-shared-folder-invitation-request.");
		Log.info("SecSign ID '" + requesterId
				+ "' requests to reject and delete the shared folder invitation for SecSign ID '"
				+ invitedSecSignId + "' groupID " + groupId + " on the folder with ID " + folderId + ".");
		// The comparison is case-sensitive. A requester whose ID differs from invitedSecSignId
		// only in case goes through the owner check.
		if (!requesterId.equals(invitedSecSignId)) {
		checkFolderOwner(folderId,
				requesterId, conn);
		}
		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setFolderId(Long.valueOf(folderId));
		// Select the invitation by SecSign ID, else by group, else the one to the general public
		if (null != invitedSecSignId) {
			folderAccess.setSecSignId(invitedSecSignId);
		} else if (null != groupId) {
			folderAccess.setSecSignIdGroupId(groupId);
		} else {
			folderAccess.setGeneralAccess(Boolean.TRUE);
		}
		FolderAccessFactory faFactory = new FolderAccessFactory(
				getConnectionHandler(), null);
		long numRows = 0;
		try {
			numRows = faFactory.delete(folderAccess, conn);
		} catch (Exception e) {
			Log.error("Could not delete the shared folders access invitation for SecSign ID '"+invitedSecSignId+"', groupID "+groupId+" on  on the folder with ID "+folderId+": " + e.getMessage());
			throw new PortalException(
					"Could not delete the shared folders access invitation for SecSign ID "
							+ invitedSecSignId
							+ "' groupID "
							+ groupId + ".",
					3000001,
					e);
		}
		// Exactly one row must be removed. Zero means no matching invitation existed, and more
		// means the filter was ambiguous. Either case throws so the caller can roll back.
		if (numRows != 1L) {
			Log.error("The request to delete the shared folders access invitation for SecSign ID '"
					+ requesterId
					+ "' on the folder with ID "
					+ folderId
					+ " changed "
					+ numRows
					+ " instead of " + 1 + ".");
			throw new PortalException(
					"Could not delete the shared folders access invitation for SecSign ID "
							+ requesterId,
					3000001);
		}

		// The folder is read after the delete. A missing folder therefore fails after the
		// invitation row is already gone in this transaction.
		FolderFactory folderFac = new FolderFactory(getConnectionHandler(), null);
		Folder f = new Folder();
		f.setFolderId(Long.valueOf(folderId));
		List<Folder> list = null;
		try {
			list = folderFac.find(f, conn);
		} catch (Exception e) {
			throw new PortalException("Could not retrieve the shared folder for SecSign ID '"
					+ requesterId + "' on the folder with ID " + folderId + ": "
					+ e.getMessage(), e);
		}
		if (list.size() != 1) {
			Log.error("Found " + list.size() + " folders for SecSign ID '"
					+ requesterId + "' on the folder with ID " + folderId + ".");
			throw new PortalException("Could not get shared folder invitation",
					3000001);
		}
		Folder folder = (Folder) list.get(0);

		notifyFolderOwner(requesterId, folder.getOwner(),
				folder.getName(), false, conn);

		String name2 = "denied";
		// This records the rejection in the folder history under the folder's internal ID, with
		// the requester as actor and the current time.
		updateFolderHistory(folder.getId().intValue(), new Date(), requesterId, 26, name2, 1,
				true, false, null, null, conn);

		this.folderCache.invalidate(folderId);

	}

	/**
	 * Counts the invitations not yet accepted by secSignId. Only entries whose applicationId is
	 * NULL are counted, via setNullFields. A user with no invitations gets 0.
	 */
	public long getSharedFolderInvitationCount(@NotNull String secSignId,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the requester's SecSign ID in get-number-of-invitations-shared-folder-request.");

		Log.info("SecSign ID '" + secSignId
				+ "' requests to get the number of invitations to shared folders.");

		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setSecSignId(secSignId);
		folderAccess.setAccepted(Boolean.valueOf(false));
		folderAccess.setNullFields(new String[] { "applicationId" });
		FolderAccessFactory faFactory = new FolderAccessFactory(
				getConnectionHandler(), null);
		long invitationsCount = 0;
		try {
			invitationsCount = faFactory.count(folderAccess, conn);
		} catch (Exception e) {
			Log.error("Could not get the number of invitations of shared folders access for SecSign ID '"
					+ secSignId + "' : " + e.getMessage());

			throw new PortalException(
					"Could not get the number of invitations of shared folders access for SecSign ID '"
							+ secSignId + "' : " + e.getMessage(),
					3000001,

					e);
		}
		return invitationsCount;
	}

	/**
	 * Removes every access entry on the folder, whoever it was granted to. Unlike the
	 * single-invitation delete, the number of removed rows is not checked, so a folder without
	 * shares passes silently.
	 */
	private final void deleteAllSharedFolderAccesses(long folderId,
			Connection conn) throws PortalException {
		Log.debug(
				"Deleting all shared folder accesses for other SecSign IDs on the folder with ID "
						+ folderId + ".");
		FolderAccess folderAccess = new FolderAccess();
		folderAccess.setFolderId(Long.valueOf(folderId));
		FolderAccessFactory faFactory = new FolderAccessFactory(
				getConnectionHandler(), null);
		try {
			faFactory.delete(folderAccess, conn);
		} catch (Exception e) {
			String message = "Could not delete all shared folders accesses on the folder with ID "
					+ folderId + ": " + e.getMessage();
			Log.error(message);
			throw new PortalException(
					message,
					3000001,
					e);
		}

		this.folderCache.invalidate(folderId);
	}

	/**
	 * Returns the owner's address book with profiles attached. The owner's own entry is always
	 * added, so the result is never empty unless it is pruned below. Entries whose SecSign ID no
	 * longer has a profile are deleted from the database as a side effect.
	 */
	public AddressBookEntry[] getAddressBookEntries(@NotNull String ownerId,
			Connection conn) throws PortalException {
		Objects.requireNonNull(ownerId,
				"Missing the owner's SecSign ID in get-address-book-entries-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getConnectionHandler(), null);

		Log.info("Retrieving the SecSign ID address book entries defined by SecSign ID '"
				+ ownerId + "'.");
		AddressBookEntry aBEntry = new AddressBookEntry();
		aBEntry.setOwnerSecSignId(ownerId);
		List<AddressBookEntry> list = null;
		try {
			list = new ArrayList(abEntryFactory.find(aBEntry, conn));
		} catch (Exception e) {
			throw new PortalException(
					"Could not get the SecSign ID address book entries defined by SecSign ID '"
							+ ownerId + "' from the data base",
					e);
		}
		// The self entry is added last. Because the map is keyed by described ID, it replaces any
		// stored entry that describes the owner with the exact same spelling.
		AddressBookEntry ownEntry = new AddressBookEntry();
		ownEntry.setDescribedSecSignId(ownerId);
		ownEntry.setOwnerSecSignId(ownerId);
		list.add(ownEntry);
		// Keying by described ID collapses duplicates, and the last one wins. For example, three
		// stored rows plus the self entry, two of them for the same ID, give three keys.
		HashMap<String, AddressBookEntry> entryIdMap = new HashMap();
		for (AddressBookEntry e : list) {
			entryIdMap.put(e.getDescribedSecSignId(), e);
		}
		String[] entryIds = new String[entryIdMap.size()];
		int i = 0;
		for (AddressBookEntry ee : entryIdMap.values()) {
			entryIds[i] = ee.getDescribedSecSignId();
			i++;
		}
		SecSignUser[] profiles = getSecSignIdDetails(
				entryIds, conn);
		// If the ID server returned null, no pruning happens and the entries are returned without
		// profiles.
		if (profiles != null) {
			// Pruning only runs when fewer profiles than keys came back. fetchProfilesFromIdServer
			// drops IDs it has no data for.
			if (profiles.length < entryIdMap.size()) {
				// Entries whose SecSign ID has no profile any more are removed from the address book
				Set<String> secSignIdSet = new HashSet();
				for (SecSignUser profile : profiles) {
					secSignIdSet.add(profile.getSecSignId());
				}
				for (Iterator<String> iterator = entryIdMap.keySet()
						.iterator(); iterator.hasNext();) {
					String secSignId = iterator.next();
					if (!secSignIdSet.contains(secSignId)) {
						// For the owner's own key this call returns without deleting, because
						// deleteAddressBookEntry skips owner == described. The key is still
						// removed from the map, so the self entry is then missing from the result.
						deleteAddressBookEntry(secSignId, ownerId, conn);

						// The key is removed through the iterator, because removing it from the
						// map during iteration would throw ConcurrentModificationException.
						iterator.remove();
					}
				}
			}
			for (SecSignUser profile : profiles) {
				AddressBookEntry entry = entryIdMap.get(profile.getSecSignId());
				if (entry != null) {
					// Only the owner sees their full profile. Every other entry gets the public
					// subset.
					if (profile.getSecSignId().equalsIgnoreCase(ownerId)) {
						entry.setProfile(profile);
					} else {
						entry.setProfile(profile.getPublicProfile());
					}
				} else {
					Log.warn("Got profile information for '" + profile.getSecSignId()
							+ "' but no addressbook entry was found.");
				}
			}
		}
		return (AddressBookEntry[]) entryIdMap.values().toArray(
				new AddressBookEntry[0]);
	}

	/**
	 * Inserts a new address book entry. A duplicate (owner, described) pair is reported as error
	 * code 4000004 with the described ID as parameter. Any other failure is reported as 3000000.
	 */
	public void createAddressBookEntry(@NotNull String secSignId,
			@NotNull String describedSecSignId, boolean validatedByOwner, String note,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the owner's SecSign ID in create-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in create-address-book-entry-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getConnectionHandler(), null);

		Log.info("Creating the SecSign ID address book entry '"+describedSecSignId+"' validated by owner = "+validatedByOwner+" for SecSign ID "+secSignId+".");
		AddressBookEntry aBEntry = new AddressBookEntry();
		aBEntry.setOwnerSecSignId(secSignId);
		aBEntry.setDescribedSecSignId(describedSecSignId);
		aBEntry.setValidatedByOwner(Boolean.valueOf(validatedByOwner));
		aBEntry.setNote(note);
		try {
			abEntryFactory.insert(aBEntry, conn);
		} catch (Exception ex) {
			Log.error(ex);
			int portalErrCode = 3000000;
			String[] errorParams = null;
			if (abEntryFactory.isDuplicate(ex)) {
				portalErrCode = 4000004;
				errorParams = new String[] {describedSecSignId};
			}
			throw new PortalException(
					"Could not create the SecSign ID address book entry '"
							+ describedSecSignId + "' for SecSign ID "
							+ secSignId,
					portalErrCode, errorParams, ex);
		}
	}

	public boolean hasAddressBookEntry(@NotNull String secSignId,
			@NotNull String describedSecSignId, Connection conn)
			throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the owner's SecSign ID in check-existance-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in check-existance-address-book-entry-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getConnectionHandler(), null);

		Log.info("Check if the SecSign ID entry '"+describedSecSignId+"' exists in the address book of '"+secSignId+"'.");
		AddressBookEntry aBEntry = new AddressBookEntry();
		aBEntry.setOwnerSecSignId(secSignId);
		aBEntry.setDescribedSecSignId(describedSecSignId);
		long count = 0L;
		try {
			count = abEntryFactory.count(aBEntry, conn);
			// More than one row breaks the at-most-one rule for an (owner, described) pair. The
			// ConfigException thrown here is caught just below and rethrown as a PortalException.
			if (count > 1L) {
				throw new ConfigException(
						"Could not check SecSign ID adress book entry. There should be exactly one or zero rows in the database. Actually "
								+ count
								+ " entries were found for '"
								+ describedSecSignId
								+ "' in address book of '" + secSignId + "'.");
			}
		} catch (Exception e) {
			throw new PortalException(
					"Could not check SecSign ID adress book entry '"
							+ describedSecSignId + "' for SecSign ID "
							+ secSignId + ": " + e.getMessage(),
					e);
		}
		return count == 1L;
	}

	/**
	 * The parameter order is (described, owner), the reverse of createAddressBookEntry. Exactly
	 * one row must change, or a PortalException is thrown for rollback.
	 */
	public void updateAddressBookEntry(@NotNull String describedSecSignId,
			@NotNull String secSignId, boolean validatedByOwner, String note,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the owner's SecSign ID in update-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in update-address-book-entry-request.");

		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getConnectionHandler(), null);

		String tmp = " the SecSign ID address book entry '"
				+ describedSecSignId + "' for SecSign ID '" + secSignId
				+ "', note=" + (note == null ? "<null>" : new StringBuilder()
						.append("'").append(note).toString())
				+ "', validated by owner=" + validatedByOwner;
		Log.info("Updating" + tmp + ".");
		AddressBookEntry where = new AddressBookEntry();
		where.setOwnerSecSignId(secSignId);
		where.setDescribedSecSignId(describedSecSignId);

		AddressBookEntry values = new AddressBookEntry();
		// A null note is written as an explicit NULL column through setNullFields. Leaving the
		// field unset would instead keep the old note.
		if (note == null) {
			values.setNullFields(new String[] { "note" });
		} else {
			values.setNote(note);
		}
		values.setValidatedByOwner(Boolean.valueOf(validatedByOwner));
		long rows = 0L;
		try {
			rows = abEntryFactory.update(values, where, conn);
		} catch (Exception e) {
			throw new PortalException("Could not update" + tmp + ": "
					+ e.getMessage(),
					e);
		}
		if (rows != 1L) {
			throw new PortalException(
					"The request to update the SecSign ID address book entry "
							+ describedSecSignId + " owned by SecSign ID "
							+ secSignId
							+ " should have changed exactly one row in the database. Actually it changed "
							+ rows + " rows. Will rollback this transaction.");
		}
	}

	/**
	 * The owner's own entry cannot be deleted. The comparison ignores case, so "Alice" and "alice"
	 * count as the same ID and the method simply returns.
	 */
	public void deleteAddressBookEntry(@NotNull String describedSecSignId, @NotNull String ownerId,
			Connection conn) throws PortalException {
		Objects.requireNonNull(ownerId,
				"Missing the owner's SecSign ID in delete-address-book-entry-request.");
		Objects.requireNonNull(describedSecSignId,
				"Missing the described SecSign ID in delete-address-book-entry-request.");
		if (ownerId.equalsIgnoreCase(describedSecSignId)) {
			Log.info("Owner equals described SecSign ID therefore it cannot be deleted. To delete own profile is not allowed.");
			return;
		}
		AddressBookEntryDao abEntryFactory = new AddressBookEntryDao(
				getConnectionHandler(), null);

		Log.info("Deleting the SecSign ID address book entry for '"+describedSecSignId+"' owned by SecSign ID '"+ownerId+"'.");
		AddressBookEntry where = new AddressBookEntry();
		where.setOwnerSecSignId(ownerId);
		where.setDescribedSecSignId(describedSecSignId);
		long rows = 0L;
		try {
			rows = abEntryFactory.delete(where, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not delete the SecSign ID address book entry for '"
							+ describedSecSignId + "' owned by SecSign ID '"
							+ ownerId + "'",
					e);
		}
		// Zero rows means there was no such entry. That is treated as an error, not as an
		// idempotent delete.
		if (rows != 1L) {
			throw new PortalException(
					"The request to delete the SecSign ID ddress book entry for '"
							+ describedSecSignId + "' owned by SecSign ID '"
							+ ownerId
							+ "' should have removed exactly one row from the database. Actually it removed "
							+ rows + " rows. Will rollback this transaction.");
		}
	}

	/**
	 * Asks the ID server for the given IDs. A non-zero status returns null instead of throwing, so
	 * callers must handle null. Positions whose result has no SecSign ID are skipped, so the array
	 * can be shorter than the input, and its order follows the response.
	 */
	private final SecSignUser[] fetchProfilesFromIdServer(
			@NotNull String[] secSignIds) throws PortalException {
		Objects.requireNonNull(secSignIds, "Missing the SecSign ID array to get corresponding profile from id server.");

		Log.info("Retrieving profile information of SecSign IDs '"
				+ Arrays.toString(secSignIds) + "' from ID server.");
		try {
			UserRequest getUserRequest = (UserRequest) prepareRequest(new UserRequest());
			getUserRequest.setSecSignIds(secSignIds);

			GetUserResponse response = getConnectionHandler().getIdServerClient().getUser(getUserRequest);
			if (response.getStatusCode() != 0) {
				Log.error("Could not get profile information of SecSign ID s '"
						+ Arrays.toString(secSignIds) + "' from ID server: "
						+ response.getStatusMsg() + " ("
						+ response.getStatusCode() + ")");

				return null;
			}
			ArrayList data = new ArrayList();
			for (int i = 0; i < secSignIds.length; i++) {
				SecSignUser secSignUserProfile = new SecSignUser();
				secSignUserProfile.fillFrom(response, i);
				if (secSignUserProfile.getSecSignId() != null) {
					data.add(secSignUserProfile);
				}
			}
			return (SecSignUser[]) data.toArray(new SecSignUser[0]);
		} catch (SecPKIApiException ex) {
			Log.debug("Error :" + ex.getStatus() + ": " + ex.getMessage());
			throw new PortalException(ex.getStatus() + ": " + ex.getMessage(), ex);
		}
	}

	public SecSignUser getSecSignIdDetail(String secSignId, Connection conn)
			throws PortalException {
		SecSignUser[] details = getSecSignIdDetails(
				new String[] { secSignId }, conn);
		if ((details != null) && (details.length > 0)) {
			return details[0];
		}
		return null;
	}

	/**
	 * An empty input returns an empty array without touching the database or the ID server. Portal
	 * options are matched to profiles by exact SecSign ID. A profile without a stored options row
	 * gets null options.
	 */
	public SecSignUser[] getSecSignIdDetails(@NotNull String[] secSignIds,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignIds, "Missing the SecSign ID array in get-secsignid-details-request.");
		if (secSignIds.length < 1) {
			return new SecSignUser[0];
		}
		ArrayList<String> secSignIdList = new ArrayList(Arrays.asList(secSignIds));

		PortalOptionsDao spoFactory = new PortalOptionsDao(
				getConnectionHandler(), null);

		List<PortalOptions> list = null;
		try {
			PortalOptions spoFind = new PortalOptions();
			spoFind.addCondition("secSignId", 12, secSignIdList);

			list = spoFactory.find(spoFind, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not get the SecSign ID portal options for SecSign IDs '"
							+ Arrays.toString(secSignIds)
							+ "' from the data base",
					e);
		}
		HashMap<String, PortalOptions> idAndSPOMap = new HashMap();
		for (PortalOptions spo : list) {
			idAndSPOMap.put(spo.getSecSignId(), spo);
		}
		SecSignUser[] profiles = fetchProfilesFromIdServer(secSignIds);

		if (profiles != null) {
			for (SecSignUser profile : profiles) {
				profile.setPortalOptions((PortalOptions) idAndSPOMap.get(profile.getSecSignId()));
				// The cache key is lower-cased, so later lookups must lower-case too, as
				// updateSecSignIdDetail and createOrUpdatePortalOptions do.
				this.accountCache.put(profile.getSecSignId()
						.toLowerCase(), profile);
			}
		}
		return profiles;
	}

	/**
	 * Returns null when the ID has no options row. More than one row is treated as corrupt data
	 * and throws.
	 */
	public PortalOptions getPortalOptions(@NotNull String secSignId, Connection conn)
			throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the SecSign ID in get-secsignid-details-request.");

		PortalOptionsDao spoFactory = new PortalOptionsDao(
				getConnectionHandler(), null);

		Log.info("Retrieving the SecSign ID portal options defined by SecSign ID '"
				+ secSignId + "'.");
		PortalOptions spo = new PortalOptions();
		spo.setSecSignId(secSignId);
		List<PortalOptions> list = null;
		try {
			list = spoFactory.find(spo, conn);
		} catch (Exception e) {
			throw new PortalException(
					"Could not get the SecSign ID details defined by SecSign ID '"
							+ secSignId + "' from the data base",
					e);
		}
		if (!list.isEmpty()) {
			if (list.size() > 1) {
				throw new PortalException("Found " + list.size()
						+ " portal options entries about SecSign ID '"
						+ secSignId + "' in the data base.");
			}
			return (PortalOptions) list.get(0);
		}

		return null;
	}

	/**
	 * secSignId overwrites whatever ID the profile carried before validation and sending. Only
	 * validation failures of type INVALID_VALUE are mapped to 1008000 with the message as
	 * parameter. All others become 3000000.
	 */
	public void updateSecSignIdDetail(@NotNull String secSignId, @NotNull SecSignUser accountProfile,
			Connection conn) throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the SecSign ID in create-secsignid-detail-request.");
		Objects.requireNonNull(accountProfile,
				"Missing the SecSign ID detail object in create-secsignid-detail-request.");
		accountProfile.setSecSignId(secSignId);

		try {
			accountProfile.validate();
		} catch (PortalException ex) {
			int errorCode = 3000000;
			String[] errorParams = null;
			if (ex.getErrorCode() == BoErrorType.INVALID_VALUE.intValue()) {
				errorCode = 1008000;
				errorParams = new String[] {ex.getMessage()};
			}
			throw new PortalException("Could not store profile information: "
					+ ex.getMessage(), errorCode, errorParams, ex);
		}
		Log.info("Updating profile information of SecSign ID '" + secSignId
				+ "' on ID server with values: " + accountProfile);

		try {
			UserProfile userProfile = accountProfile.applyTo(newCertificateRequest(secSignId));

			SetUserResponse response = getConnectionHandler()
					.getIdServerClient().setUser(userProfile);
			if (response.getStatusCode() != 0) {
				Log.error("Could not update profile information of SecSign ID '"
						+ secSignId
						+ "' on ID server: "
						+ response.getStatusMsg()
						+ " ("
						+ response.getStatusCode() + ")");
				throw new PortalException(response.getStatusCode() + ": "
						+ response.getStatusMsg());
			}

			// The cached account is dropped only after the ID server accepted the change. A failed
			// update leaves the cached profile as it was.
			this.accountCache.remove(secSignId.toLowerCase());
		} catch (SecPKIApiException ex) {
			Log.debug("Error :" + ex.getStatus() + ": " + ex.getMessage());
			throw new PortalException(ex.getStatus() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Inserts the options row, or on a duplicate key overwrites every option of the existing row.
	 * The stored options are also pushed into a cached profile when one is present.
	 */
	public PortalOptions createOrUpdatePortalOptions(@NotNull String secSignId,
			boolean dualSignature, boolean dualSignatureAll,
			boolean encryptedDocument, boolean encryptedDocumentAll,
			boolean encryptedMail, boolean encryptedMailAll,
			boolean showTransactionPinOnSecSignId,
			boolean archiveFilesOnDeleteOrRemove, boolean documentUrl,
			boolean documentUrlAll, boolean protectedFile,
			boolean protectedFileAll, boolean receiveNotifyingEmails,
			boolean shareAllFolders, boolean additionalOption,
			String emailAddress, Connection conn)
			throws PortalException {
		Objects.requireNonNull(secSignId,
				"Missing the SecSign ID in create-secsignid-detail-request.");

		PortalOptionsDao spoFactory = new PortalOptionsDao(
				getConnectionHandler(), null);

		String tmp = " the SecSign ID address book entry of '" + secSignId
				+ "'";
		Log.info("Creating or updating " + tmp + ".");
		PortalOptions spo = new PortalOptions();
		spo.setSecSignId(secSignId);
		spo.setDualSignature(Boolean.valueOf(dualSignature));
		spo.setDualSignatureAll(Boolean.valueOf(dualSignatureAll));
		spo.setEncryptedDocument(Boolean.valueOf(encryptedDocument));
		spo.setEncryptedDocumentAll(Boolean.valueOf(encryptedDocumentAll));
		spo.setEncryptedMail(Boolean.valueOf(encryptedMail));
		spo.setEncryptedMailAll(Boolean.valueOf(encryptedMailAll));
		spo.setShowTransactionPinOnSecSignId(Boolean.valueOf(showTransactionPinOnSecSignId));
		spo.setArchiveFilesOnDeleteOrRemove(Boolean.valueOf(archiveFilesOnDeleteOrRemove));
		spo.setDocumentUrl(Boolean.valueOf(documentUrl));
		spo.setDocumentUrlAll(Boolean.valueOf(documentUrlAll));
		spo.setProtectedFile(Boolean.valueOf(protectedFile));
		spo.setProtectedFileAll(Boolean.valueOf(protectedFileAll));
		spo.setReceiveNotifyingEmails(Boolean.valueOf(receiveNotifyingEmails));
		spo.setEmailAddress(emailAddress);
		spo.setShareAllFolders(Boolean.valueOf(shareAllFolders));
		spo.setAdditionalOption(Boolean.valueOf(additionalOption));
		try {
			spoFactory.insert(spo, conn);
		} catch (Exception ex) {
			if (spoFactory.isDuplicate(ex)) {
				// The options of this SecSign ID already exist: update them instead
				PortalOptions where = new PortalOptions();
				where.setSecSignId(secSignId);
				PortalOptions values = new PortalOptions();
				values.setDualSignature(Boolean.valueOf(dualSignature));
				values.setDualSignatureAll(Boolean.valueOf(dualSignatureAll));
				values.setEncryptedDocument(Boolean.valueOf(encryptedDocument));
				values.setEncryptedDocumentAll(Boolean.valueOf(encryptedDocumentAll));
				values.setEncryptedMail(Boolean.valueOf(encryptedMail));
				values.setEncryptedMailAll(Boolean.valueOf(encryptedMailAll));
				values.setShowTransactionPinOnSecSignId(Boolean.valueOf(showTransactionPinOnSecSignId));
				values.setArchiveFilesOnDeleteOrRemove(Boolean.valueOf(archiveFilesOnDeleteOrRemove));
				values.setDocumentUrl(Boolean.valueOf(documentUrl));
				values.setDocumentUrlAll(Boolean.valueOf(documentUrlAll));
				values.setProtectedFile(Boolean.valueOf(protectedFile));
				values.setProtectedFileAll(Boolean.valueOf(protectedFileAll));
				values.setReceiveNotifyingEmails(Boolean.valueOf(receiveNotifyingEmails));
				values.setEmailAddress(emailAddress);
				values.setShareAllFolders(Boolean.valueOf(shareAllFolders));
				values.setAdditionalOption(Boolean.valueOf(additionalOption));
				// The initial -1 is replaced by the update's row count. The check below still
				// requires exactly one changed row.
				long rows = -1L;
				try {
					rows = spoFactory.update(values, where, conn);
				} catch (Exception e) {
					throw new PortalException("Could not update" + tmp, e);
				}
				if (rows != 1L) {
					throw new PortalException(
							"The request to update the personal portal options of SecSign ID '"
									+ secSignId
									+ "' should have changed exactly one row in the database. Actually it changed "
									+ rows
									+ " rows. Will rollback this transaction.",
							ex);
				}
				// On the update path the returned object is the values object. Its SecSign ID was
				// never set.
				spo = values;
			} else {
				throw new PortalException(
						"Could not create the SecSign ID details entry for SecSign ID '"
								+ secSignId + "'", ex);

			}
		}
		// The cache lookup is lower-cased to match the keys written in getSecSignIdDetails.
		SecSignUser profile = (SecSignUser) this.accountCache.get(secSignId
.toLowerCase());
		if (profile != null) {
			profile.setPortalOptions(spo);
		}
		return spo;
	}

}
