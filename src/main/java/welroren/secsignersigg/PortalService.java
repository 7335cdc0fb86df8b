package welroren.secsignersigg;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import welroren.bo.BoErrorType;
import welroren.mobile.portal.bo.NotificationMode;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SecSignIdGroup;
import welroren.mobile.portal.bo.SecSnIdGroupMbr;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * Base of the portal services for SecSign ID groups and shared access links. Subclasses supply the
 * document and folder lookups and their history. The methods shown work on the caller's connection
 * and never commit; after a PortalException the caller is expected to roll back.
 */
public abstract class PortalService
    extends 	BaseService
{

	private BigInteger sequenceNumber;
	private HashMap<String, SecSignUser> accountsBySecSignId;
	/**
	 * folderCache and cleanupWorker are not set in this class. The shared access methods use them
	 * without a null check, so a subclass must set them before those methods are called.
	 */
	protected FolderCache folderCache;
	protected SingleDownloadGraceGranter cleanupWorker;
	private int instanceNumber;

	protected PortalService(RequestContext requestContext, AuthService authService, int index)
	{
		super(requestContext, authService, index);
	}

	/**
	 * The document of the ID (readable by the user, if one is given).
	 */
	protected abstract SdeDocument findSingleDocument(String secSignId, long documentId, Connection conn) throws PortalException;

	/**
	 * The folder of the ID, with its accesses, shares and notes as asked.
	 */
	protected abstract welroren.mobile.portal.bo.Folder loadFolder(long folderId, String requester, String owner, String appID,
			boolean retrieveAccessData, boolean retrieveShares, boolean retrieveNotes, Connection connection) throws PortalException;

	/**
	 * The name of the document, message or folder a share points at, checked for the access asked.
	 */
	protected abstract String resolveShareTarget(Long documentId, Long messageId, Long folderId, String secSignId, boolean checkAccess,
			boolean allowDownload, boolean allowFolder, boolean allowInvite, InetAddress requestingIp, Connection connection)
			throws PortalException;

	/**
	 * Records a change of a document in its status and history.
	 */
	protected abstract void recordDocumentStatus(SdeDocument document, Date date, String secSignId, int changeType, String comment,
			boolean insertStatus, Connection connection);

	/**
	 * Records a change of the document of the ID in its status and history.
	 */
	protected abstract void updateDocumentHistory(long documentId, Date date, String secSignId, int changeType, String comment,
			boolean insertStatus, Connection connection);

	/**
	 * Loads the owner's groups and fills each with the IDs of its members, with one member query
	 * per group. An owner without groups gets an empty array, not null.
	 */
	public SecSignIdGroup[] getSecSignIdGroups(	@NotNull String ownerSecSignId,
												Connection 	    dbConnection)
												throws PortalException 
	{

		// Ensure that all parameters of the request are available.

		Objects.requireNonNull(ownerSecSignId, "Missing the owner's SecSign ID in get-groups-request.");

		// Get access to the data base.

		SecSignIdGroupDao SecSignIdGroupDao = new SecSignIdGroupDao(getRequestContext(), null);
		SecSnIdGroupMbrDao SecSnIdGroupMbrDao = new SecSnIdGroupMbrDao(getRequestContext(), null);

		Log.info("Retrieving the SecSign ID groups defined by SecSign ID '" + ownerSecSignId + "'.");

		// First retrieve the groups defined: 

		SecSignIdGroup secSignIdGroup = new SecSignIdGroup();
		secSignIdGroup.setOwnerSecSignId(ownerSecSignId);

		List<SecSignIdGroup> dbSecSignIdGroups;

		try {

			// Any failure, not only an SQLException, becomes a PortalException with error code 0.
			dbSecSignIdGroups = SecSignIdGroupDao.select(secSignIdGroup, dbConnection);

		} catch (Exception e) {

			throw new PortalException("Could not get the SecSign ID groups defined by SecSign ID '" + ownerSecSignId + "' from the data base", e);

		}

		SecSignIdGroup[] groups = new SecSignIdGroup[dbSecSignIdGroups.size()];

		// i starts at -1 and is increased first in the loop body, so the first group lands at
		// index 0.
		int i = -1;

		for (SecSignIdGroup group : dbSecSignIdGroups) {

			i++;

			Log.debug("Retrieving the members of SecSign ID group " + group.getId() + " defined by SecSign ID '" + ownerSecSignId+ "'.");

			SecSnIdGroupMbr secSnIdGroupMbr = new SecSnIdGroupMbr();
			secSnIdGroupMbr.setGroupId(group.getId());

			List<SecSnIdGroupMbr> members;

			try {

				members = SecSnIdGroupMbrDao.select(secSnIdGroupMbr, dbConnection);

			} catch (Exception e){

				throw new PortalException("Could not retrieve the members of SecSign ID group " +group.getId() + " defined by SecSign ID '" + ownerSecSignId + "' from the data base", e);

			}

			// A set, so an ID stored twice appears once, and the members come in no fixed order.
			HashSet<String> memberIds = new HashSet<>();

			for (SecSnIdGroupMbr member : members)
				memberIds.add(member.getSecSignId());

			group.setMembers(memberIds.toArray(new String[0]));
			groups[i] = group;

		}

		return groups;

	}

	public int createSecSignIdGroup(@NotNull String ownerSecSignId,
                                    @NotNull String groupName,
                                    Connection dbConnection)
                                    throws PortalException
	{
        Objects.requireNonNull(ownerSecSignId, "Missing the owner's SecSign ID in create-group-request.");
        Objects.requireNonNull(groupName, "Missing the group name in create-group-request.");

        SecSignIdGroupDao SecSignIdGroupDao = new SecSignIdGroupDao(getRequestContext(), null);

        Log.info("Creating the SecSign ID group '" + groupName + "' for SecSign ID " +ownerSecSignId + ".");

        SecSignIdGroup secSignIdGroup = new SecSignIdGroup();
        secSignIdGroup.setOwnerSecSignId(ownerSecSignId);
        secSignIdGroup.setName(groupName);

        try {

            SecSignIdGroupDao.insert(secSignIdGroup, dbConnection);

        } catch (Exception e){

            Log.error(e);
            // Create error message specific to the exception that occurred
            int errorCode = 3000000;
            // Error codes: 3000000 for any other failure, 4000002 for a duplicate name, 1010004
            // for a name that is too long. The parameters fill the message text.
            String[] errorParameters = null;
            // The duplicate check comes first, so a duplicate reported as an SQLException still
            // gets 4000002.
            if(SecSignIdGroupDao.isDuplicateKey(e)){
                // Error message to create duplicate group
                errorCode = 4000002;
                errorParameters = new String[]{groupName};
            }else if(e instanceof SQLException){
                // Only SQLState 72000 maps to the too-long error; every other SQL state keeps
                // 3000000.
                if(((SQLException) e).getSQLState().equals("72000")){
                    // Error message to create group with name too long
                    errorCode = 1010004;
                    // The message parameter is the first 35 characters of the name.
                    errorParameters = new String[]{groupName.substring(0, 35)};
                }
            }else if(e instanceof QueryException){
                QueryException qe = (QueryException) e;
                if(BoErrorType.VALUE_TOO_LONG.equals(qe.getErrorType())){
                    // Error message to create group with name too long
                    errorCode = 1010004;
                    errorParameters = new String[]{groupName.substring(0, 35)};
                }
            }
            throw new PortalException("Could not create the SecSign ID group '" + groupName + "' for SecSign ID " +ownerSecSignId, errorCode, errorParameters, e);
        }

        // The id is read from the entity after the insert, so the insert must set it. intValue()
        // keeps only the low 32 bits of the long id.
        return secSignIdGroup.getId().intValue();

	}

	public void renameSecSignIdGroup(	long 			   groupId,
								@NotNull String ownerSecSignId,
								@NotNull String newName,
								Connection 	    dbConnection)
								throws PortalException
	{
		Objects.requireNonNull(ownerSecSignId, "Missing the owner's SecSign ID in update-group-request.");
		Objects.requireNonNull(newName, "Missing the new group name in update-group-request.");

		SecSignIdGroupDao SecSignIdGroupDao = new SecSignIdGroupDao(getRequestContext(), null);

		Log.info("Updating the SecSign ID group with ID " + groupId  + " owned by SecSign ID " +ownerSecSignId
				+ ". New name '" + newName + "'.");

		SecSignIdGroup searchCriteria = new SecSignIdGroup();
		searchCriteria.setOwnerSecSignId(ownerSecSignId);
		// Matching on both id and owner means a group of another owner is not found and changes 0
		// rows.
		searchCriteria.setId(groupId);

		SecSignIdGroup secSignIdGroup = new SecSignIdGroup();
		secSignIdGroup.setName(newName);

		long rowsChanged;

		try {

			rowsChanged = SecSignIdGroupDao.update(secSignIdGroup, searchCriteria, dbConnection);

		} catch (Exception e) {

            Log.error(e);
            // Create error message specific to the exception that occurred
            int errorCode = 3000000;
            String[] errorParameters = null;
            if (SecSignIdGroupDao.isDuplicateKey(e)) {
                // Error message to rename group : duplicate group
                errorCode = 4000002;
                errorParameters = new String[]{newName};
            }else if (e instanceof SQLException) {
                if (((SQLException) e).getSQLState().equals("72000")) {
                    // Error message to rename group : too long group
                    errorCode = 1010004;
                    // Unlike create, the too-long case passes the whole new name, and a
                    // QueryException gets no code of its own here.
                    errorParameters = new String[]{newName};
                }
            }
            throw new PortalException("Could not rename the SecSign ID group with ID " + groupId + " to '" + newName
                    + "' for SecSign ID " + ownerSecSignId, errorCode, errorParameters, e);

		}

		// 0 rows means the id and owner match no group. The code 1010001 is thrown and the caller
		// rolls back.
		if (rowsChanged != 1)	{

			Log.error("The request to update the SecSign ID group with ID " + groupId  + " owned by the SecSign ID " + ownerSecSignId
                  + " should have changed exactly one row in the database. Actually it changed " + rowsChanged
                  + " rows. Will rollback this transaction.");

			throw new PortalException("Could not rename the SecSign ID group with ID " + groupId + " to '" + newName
                    + "' for SecSign ID " + ownerSecSignId, 1010001);

		}

		return;

	}

	public void deleteSecSignIdGroup(  long 			    groupId,
                                @NotNull String     ownerSecSignId,
                                Connection 		    dbConnection)
                                throws PortalException
	{
        // The member delete filters by group id only. The owner is checked by the group delete
        // that follows, so if that fails, only the caller's rollback restores the members.
        Objects.requireNonNull(ownerSecSignId, "Missing the owner's SecSign ID in delete-group-request.");

        // First delete all group members

		deleteAllGroupMembers(groupId, ownerSecSignId, dbConnection);

		// Get access to the data base.

		SecSignIdGroupDao SecSignIdGroupDao     = new SecSignIdGroupDao(getRequestContext(), null);

		Log.info("Deleting the group with ID '" + groupId + "' owned by SecSign ID " +ownerSecSignId + ".");

		SecSignIdGroup secSignIdGroup = new SecSignIdGroup();
		secSignIdGroup.setOwnerSecSignId(ownerSecSignId);
		secSignIdGroup.setId(groupId);

		long rowsChanged;

		try {

			rowsChanged = SecSignIdGroupDao.delete(secSignIdGroup, dbConnection);

		} catch (Exception e) {

			throw new PortalException("Could not delete the SecSign ID group with ID " + groupId, 1010002, e);

		}

		// Fails with 1010002 when id and owner match no group; the members deleted before are then
		// undone only by the caller's rollback.
		if (rowsChanged != 1)	{

			Log.error("The request to delete the SecSign ID group with ID " + groupId + " owned by the SecSign ID " + ownerSecSignId
                  + " should have removed exactly one row from the database. Actually it removed " + rowsChanged
                  + " rows. Will rollback this transaction.");

			throw new PortalException("Could not delete the SecSign ID group with ID " + groupId
                    + " for SecSign ID " + ownerSecSignId, 1010002);

		}

		return;

	}

	public void addSecSignIdToGroup(	long 			groupId,
								@NotNull String secSignId,
								Connection 		dbConnection)
								throws PortalException
	{
		Objects.requireNonNull(secSignId, "Missing the SecSign ID in add-to-group-request.");

		// Get access to the data base.

		SecSnIdGroupMbrDao SecSnIdGroupMbrDao = new SecSnIdGroupMbrDao(getRequestContext(), null);

		Log.info("Adding the SecSign ID '" + secSignId + "' into the SecSign ID group " + groupId  + ".");

		// Only the group id and the ID are stored. A membership that exists already gives 4000003
		// with the ID as parameter.
		SecSnIdGroupMbr secSnIdGroupMbr = new SecSnIdGroupMbr();
		secSnIdGroupMbr.setGroupId(groupId);
		secSnIdGroupMbr.setSecSignId(secSignId);


		try {

			SecSnIdGroupMbrDao.insert(secSnIdGroupMbr, dbConnection);

		} catch (Exception e) {

			Log.error(e, "Could not insert the SecSign ID '" + secSignId + "' into the SecSign ID group " + groupId );
            // Create error message specific to the exception that occurred
            int errorCode = 3000000;
            String[] errorParameters = null;
            if(SecSnIdGroupMbrDao.isDuplicateKey(e)){
                // Error message to create member : duplicate member
                errorCode = 4000003;
                errorParameters = new String[]{secSignId};
            }
			throw new PortalException("Could not add the SecSign ID '" + secSignId + "' to group " + groupId, errorCode, errorParameters, e);
		}

		return;

	}

	public void removeSecSignIdFromGroup(	long 			groupId,
									@NotNull String secSignId,
									Connection 		dbConnection)
	throws PortalException

	{

		Objects.requireNonNull(secSignId, "Missing the SecSign ID in delete-from-group-request.");

		// Get access to the data base.

		SecSnIdGroupMbrDao SecSnIdGroupMbrDao = new SecSnIdGroupMbrDao(getRequestContext(), null);

		Log.info("Deleting the SecSign ID '" + secSignId + "' from the SecSign ID group " + groupId  + ".");

		SecSnIdGroupMbr secSnIdGroupMbr = new SecSnIdGroupMbr();
		secSnIdGroupMbr.setGroupId(groupId);
		secSnIdGroupMbr.setSecSignId(secSignId);

		long rowsChanged;

		try {

			rowsChanged = SecSnIdGroupMbrDao.delete(secSnIdGroupMbr, dbConnection);

		} catch (Exception e) {

			throw new PortalException("Could not delete the SecSign ID '" + secSignId + "' from the SecSign ID group "
                    + groupId, e);
		}

		// Anything but one row, for example an ID that was no member, fails with error code 0; the
		// rollback the message names is left to the caller.
		if (rowsChanged != 1)	{

			throw new PortalException("The request to delete the SecSign ID '" + secSignId + "' from the SecSign ID group "
                    + groupId + " should have removed exactly one row from the database. Actually it removed " + rowsChanged
                    + " rows. Will rollback this transaction.");

		}

		return;

	}

	private final void deleteAllGroupMembers(	long 			groupId,
												@NotNull String ownerSecSignId,
												Connection 		dbConnection)
	throws PortalException

	{

		Objects.requireNonNull(ownerSecSignId, "Missing the SecSign ID in delete-from-group-request.");

		// Get access to the data base.

		SecSnIdGroupMbrDao SecSnIdGroupMbrDao = new SecSnIdGroupMbrDao(getRequestContext(), null);

		Log.info("Deleting all members from group with ID '" + groupId + "' owned by '" + ownerSecSignId + "'.");

		SecSnIdGroupMbr secSnIdGroupMbr = new SecSnIdGroupMbr();
		// Only the group id is set, so every member of the group is deleted. No members at all is
		// not an error; only a failing delete is (1010003).
		secSnIdGroupMbr.setGroupId(groupId);

		try {

			long rowsChanged;

			rowsChanged = SecSnIdGroupMbrDao.delete(secSnIdGroupMbr, dbConnection);

			Log.debug("Deleted " + rowsChanged + " members from group width ID '" + groupId + "' owned by " + ownerSecSignId);

		} catch (Exception e) {

			throw new PortalException("Could not delete members from group "+ groupId, 1010003, e);
		}

		return;

	}

	protected void assertGroupMembership(	long 			groupId,
												@NotNull String secSignId,
												Connection 		dbConnection)
	throws PortalException

	{

		Objects.requireNonNull(secSignId, "Missing the SecSign ID in assert-group-membership.");

		// Get access to the data base.

		SecSnIdGroupMbrDao SecSnIdGroupMbrDao = new SecSnIdGroupMbrDao(getRequestContext(), null);

		SecSnIdGroupMbr secSnIdGroupMbr = new SecSnIdGroupMbr();
		secSnIdGroupMbr.setGroupId(groupId);
		secSnIdGroupMbr.setSecSignId(secSignId);

		long count;

		try {

			count = SecSnIdGroupMbrDao.count(secSnIdGroupMbr, dbConnection);

		} catch (Exception e) {

			Log.error("Could check whether the SecSign ID '" + secSignId + "' is a member of the SecSign ID group with ID " + groupId);
			throw new PortalException("Could check whether the SecSign ID '" + secSignId + "' is a member of the SecSign ID group with ID " + groupId, 3000000, e);
		}

		// Passes when at least one row matches. A non-member gets a PortalException with error
		// code 0.
		if (count < 1L)

			throw new PortalException("SecSign ID '" + secSignId + "' is not member of the SecSign ID group with ID " + groupId + ".");

		return;

	}

    private static String buildSharedContentUrl(String urlSafeBase64EncodedBlobName)
    {

        // The secret is inserted as given, so it must already be URL-safe. Base B and secret S
        // give "B?request=viewsharedcontent&secret=S"; with no base configured the link starts
        // with "?".
        String url =  RequestContext.current().getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL, "")
                + "?" + "request" + "="
                + "viewsharedcontent" + "&"
                + "secret" + "=" + urlSafeBase64EncodedBlobName;

        return url;

    }

    /**
     * The link of a shared access with the secret (as stored).
     */
    private static String buildSharedContentUrl(BinaryValue secret)
    {
        return buildSharedContentUrl(sharedAccessText(secret));
    }

    public SharedAccess createSharedAccess(Long documentId, Long msgId, Long folId, String password, boolean readP, boolean writeP, boolean deleteP, boolean singleAccess, int notifyDonorMode, int timeoutMinutes, String ownerSecSignId, InetAddress remoteHostAddress, Long tenantId, Connection dbConnection)
    throws PortalException
    {
        // Ensure that the resource to share really is accessible:

        String shareTarget = resolveShareTarget(documentId, msgId, folId, ownerSecSignId, true, readP, writeP, deleteP, remoteHostAddress, dbConnection);

        Log.info("Creating a shared access link for the "+ shareTarget + " granted by SecSign ID '"+ ownerSecSignId
        +"' with "+ ((password == null)?"no":"a") + " password for "
        + ((singleAccess)?"single":"multiple") + " access. "
        +"Permissions read="+readP+", write="+writeP+", delete="+deleteP+". "
        +"Notify the donor "+NotificationMode.describe(notifyDonorMode)+". "
        +"The link will be active for "+timeoutMinutes+" minutes.");

        // Connect to the database

        SharedAccessDao sharedAccessDao = new SharedAccessDao(getRequestContext(),null);

        // Create the database record for the shared access link

        SharedAccess share =  new SharedAccess();

        share.setOwnerSecSignId(ownerSecSignId);
        share.setDocumentId(documentId);
        share.setMessageId(msgId);
        share.setFolderId(folId);
        share.setSingleAccess(singleAccess);
        share.setTimeoutMinutes(timeoutMinutes);
        share.setNotifyDonorMode(notifyDonorMode);
        share.setReadPermission(readP);
        share.setWritePermission(writeP);
        share.setDeletePermission(deleteP);

        // Create a client-side secret for the shared access link

        byte[] secret = RandomBytes.generate(24);

        // Only the raw 24 secret bytes are stored. resolveSharedAccess decodes the link text back
        // to these bytes to find the share.
        share.setSecret(new BinaryValue(secret));

        // Derive an URL-safe version of the secret to include it into the shared access link

        byte[] urlSafeSecretBytes = Base64Codec.encode(secret, false);
        // 24 bytes give exactly 32 Base64 characters with no "=" padding, so every link secret has
        // the same length.
        String urlSafeSecret = new String(urlSafeSecretBytes, StandardCharsets.UTF_8);
        // The text must end up in the URL-safe Base64 alphabet, since resolveSharedAccess decodes
        // it with Java's URL-safe decoder.
        String urlSafeBlobName = StringUtils.makeUrlSafe(urlSafeSecret);

        String linkUrl = buildSharedContentUrl(urlSafeBlobName);

        share.setUrl(linkUrl);

        // Derive the salted hash of the password to store in the database

        if (null != password) if (!password.isEmpty()) {

            // Reached only for a non-empty password. An empty one stores no hash, so the link then
            // asks for no password.
            Random rng = RequestContext.secureRandom();

            // A fresh 16-byte salt for every share, so equal passwords give different hashes.
            byte[] dbSalt = new byte[16];
            rng.nextBytes(dbSalt);

            byte[] key = password.getBytes(StandardCharsets.UTF_8);
            // PBKDF2 with 2048 iterations and a 32-byte result; resolveSharedAccess must use the
            // same digest, iteration count and length, or no password will match.
            byte[] dbHash = PasswordHasher.deriveKey(new Pbkdf2Spec(new Digest()),
                                                            key,
                                                            dbSalt,
                                                            2048,
                                                            32);


            // Stored layout: bytes 0 to 15 are the salt and bytes 16 to 47 the hash, 48 bytes in
            // all. resolveSharedAccess splits the value at the same offsets.
            byte[] dbSaltAndHash = new byte[48];

            System.arraycopy(dbSalt, 0, dbSaltAndHash, 0, 16);
            System.arraycopy(dbHash, 0, dbSaltAndHash, 16, 32);

            share.setPasswordHash(new BinaryValue(dbSaltAndHash));

        }

        // Insert the record into the database.

        try {

            // getDateCreated() is read after this insert for the history, so the insert must set
            // it.
            sharedAccessDao.insert(share, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not insert the shared access link into the database", e);

        }

        // Update the history of the shared document or folder if applicable

        String shareName = null;

        // A document id wins over a folder id, and a share of a message records no history. Change
        // type 11 is used for documents and folders alike; deleteSharedAccess uses 12 and 18.
        if (null != documentId)	{

            // A null ID takes the document without the user check that findSingleDocument makes
            // when an ID is given.
            SdeDocument document = findSingleDocument(null, documentId.intValue(), dbConnection);

            shareName = document.getName();

            recordDocumentStatus(document, share.getDateCreated(), ownerSecSignId, 11, "sharedAccess", false, dbConnection);

        }	else if (null != folId)	{

            Folder folder = loadFolder(folId.intValue(), ownerSecSignId, null, null, false, false, false, dbConnection);

            shareName = folder.getName();

            updateFolderHistory(folId.longValue(), share.getDateCreated(), ownerSecSignId, 11, null, 1, true, false, null, null, dbConnection);

        }

        // Set after the insert, so the name is only on the returned object, not in the stored
        // record.
        share.setSharedName(shareName);

        // Evict the affected documents, messages and folders from the cache

        if (null != documentId) folderCache.removeDocument(documentId.intValue());
        if (null != msgId) folderCache.removeMessage(msgId.intValue());
        if (null != folId) folderCache.invalidate(folId.intValue());

        return share;

    }

    public SharedAccess updateSharedAccess (long sharedAccessId, String ownerSecSignId,
                                            String password,
                                            boolean readPermission, boolean writePermission,
                                            boolean deletePermission,
                                            boolean singleAccess, int notifyDonorMode,
                                            int timeoutMinutes,
                                            Connection dbConnection)

    throws PortalException
    {

        Log.info("Updating the shared access link with ID " + sharedAccessId
                + " requested by SecSign ID '" + ownerSecSignId
                +"' with "+ ((password == null)?"no":"a") + " password for "
                + ((singleAccess)?"single":"multiple") + " access. "
                +"Permissions read="+readPermission +", write="+writePermission +", delete="+deletePermission +". "
                +"Notify the donor "+NotificationMode.describe(notifyDonorMode)+". "
                +"The link will be active for "+timeoutMinutes+" minutes.");

        // Connect to the database.

        SharedAccessDao sharedAccessDao = new SharedAccessDao(getRequestContext(), null);

        Random rng = RequestContext.secureRandom();

        // Create the database object requesting update of the shared access link.

        SharedAccess updatedShare =  new SharedAccess();

        // Unlike create, an empty password is hashed too, and the link then asks for the empty
        // password. A null password sets no new hash.
        if (null != password) {

            byte[] dbSalt = new byte[16];
            rng.nextBytes(dbSalt);

            byte[] key = password.getBytes(StandardCharsets.UTF_8);
            byte[] dbHash = PasswordHasher.deriveKey(

                    new Pbkdf2Spec(

                            new Digest()),

                    key,
                    dbSalt,
                    2048,
                    32);


            byte[] dbSaltAndHash = new byte[48];

            System.arraycopy(dbSalt, 0, dbSaltAndHash, 0, 16);
            System.arraycopy(dbHash, 0, dbSaltAndHash, 16, 32);

            updatedShare.setPasswordHash(new BinaryValue(dbSaltAndHash));

        }

        // Create the object to query the database for the shared access link to update

        SharedAccess queriedShare =  new SharedAccess();

        queriedShare.setId(sharedAccessId);
        queriedShare.setOwnerSecSignId(ownerSecSignId);

        // Set the new/modified properties

        updatedShare.setSingleAccess(singleAccess);
        updatedShare.setTimeoutMinutes(timeoutMinutes);
        updatedShare.setNotifyDonorMode(notifyDonorMode);
        updatedShare.setReadPermission(readPermission);
        updatedShare.setWritePermission(writePermission);
        updatedShare.setDeletePermission(deletePermission);

        // Let the manager update the database record for the shared access link

        try {

            // The row count is not checked here. A missing share, or one of another owner, shows
            // up in the read-back below as none found.
            sharedAccessDao.update(updatedShare, queriedShare, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not update the shared access link in the database: "+e.getMessage(), e);

        }

        // Read back the updated shared access link

        List<SharedAccess> shareList;

        try {

            shareList = sharedAccessDao.select(queriedShare, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not look for the shared access link in the database: "+e.getMessage(), e);

        }

        if (shareList.isEmpty()) throw new PortalException("No shared access link found for the specified secret.");

        if (shareList.size()!=1) throw new PortalException("Found "+shareList.size()+" shared access links for the specified secret.");

        SharedAccess share = shareList.get(0);

        // The shared object has to be completed with several properties
        // which are not stored in the database

        // Calculate the permanent URL to embed for accessing the resource

        String linkUrl = buildSharedContentUrl(share.getSecret());

        // The URL is not stored, so it is rebuilt from the secret on every read.
        share.setUrl(linkUrl);

        // Remove any entries of the shared access link from the cache!

        evictSharedAccessCaches(sharedAccessId, ownerSecSignId, sharedAccessDao, dbConnection);

        return share;

    }

    public SharedAccess resolveSharedAccess(@NotNull String urlSafeBase64EncodedBlobName, String password, boolean allowNoPw, InetAddress remoteHostAddress, Connection dbConnection)

    throws PortalException {

        // Returns the share found by its link secret, with its URL set. Throws 1070010 if no share
        // matches, 1070008 if it has expired and 1070007 for a wrong password.
        Objects.requireNonNull(urlSafeBase64EncodedBlobName, "The specified shared access link is null");

        // A single access link that has been removed recently may be granted once more
        // to the same client IP for about an hour.

        SharedAccess gap = cleanupWorker.findGrant(urlSafeBase64EncodedBlobName, password, remoteHostAddress);

        // A grant found is returned as it is, without the lookup, the expiry check and the
        // password check that follow.
        if (null != gap) {

            Log.info("Shared access gracefully allowed although it was a single access link that had recently been removed. "
                  + "Grace access is allowed for the same client IP only and only for about an hour after the initial access.");

            return gap;

        }

        // Decode the BASE64-encoded URL-safe cleartext blob name.

        byte[] shareSecret = java.util.Base64.getUrlDecoder().decode(urlSafeBase64EncodedBlobName);

        // Review the length of the shared access secret to be 24 bytes

        if (shareSecret.length!=24) throw new PortalException("The specified shared access link has a wrong length ("+shareSecret.length+").");

        // The text has been decoded as URL-safe Base64 to 24 bytes. Text that is not valid Base64
        // throws IllegalArgumentException from the decoder, not a PortalException.
        Log.debug("Looking up the shared access link.");

        // Connect to the database.

        SharedAccessDao sharedAccessDao = new SharedAccessDao(getRequestContext(), null);

        // Create the query object to look for the shared access link secret

        SharedAccess share = new SharedAccess();

        // Matches on the raw secret bytes, the same form createSharedAccess stores.
        share.setSecret(new BinaryValue(shareSecret));

        // Find the share in question in the RDBMS:

        List<SharedAccess> sharedAccesses;

        try {

            sharedAccesses = sharedAccessDao.select(share, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not look for the shared access link in the database: "+e.getMessage(), e);

        }

        if (sharedAccesses.isEmpty()) throw new PortalException("No shared access link found for the specified secret.", 1070010);

        if (sharedAccesses.size()!=1) throw new PortalException("Found "+sharedAccesses.size()+" shared access links for the specified secret.");

        share =  sharedAccesses.get(0);

        // Check that the shared access link has not expired already.

        Date shareExpirationDate = DateUtils.addMinutes(share.getDateCreated(),share.getTimeoutMinutes().intValue());

        Date now = new Date();
        // The expiry is the creation time plus timeoutMinutes: a share made at 10:00 with 90
        // minutes expires at 11:30, and a request at exactly 11:30 still passes because before()
        // is strict.
        boolean expiredAlready =shareExpirationDate.before(now);

        if (expiredAlready) {

            String message = "The shared access links expired at "+shareExpirationDate+" already. Will deny access.";
            Log.error(message);
            throw new PortalException(message,1070008);

        }

        // Check that the user has authenticated with password or the shared access link does not require it
        // If access has authenticated with password, allow him access if the passwords match

        BinaryValue dbSaltAndHash =  share.getPasswordHash();

        // Without a stored hash no password is asked, and a password given is ignored.
        if (null != dbSaltAndHash) {
            if (null==password) {
                // allowNoPw lets a caller past a protected share without a password; the share is
                // still returned with its target resolved.
                if (allowNoPw) {
                }else{
                    throw new PortalException("This shared access link is protected by a password. The password has to be supplied to get access.");
                }
            }else {
                byte[] saltAndHash = dbSaltAndHash.getBytes();
                if (null==saltAndHash) throw new PortalException("The shared access password hash in the database is null");
                // The stored value must be 48 bytes, a 16-byte salt followed by a 32-byte hash, as
                // createSharedAccess writes it.
                if (saltAndHash.length!=48) throw new PortalException("The shared access password hash in the database has a wrong length "+saltAndHash.length);
                byte[] dbSalt = new byte[16];
                System.arraycopy(saltAndHash, 0, dbSalt, 0, 16);
                byte[] dbHash = new byte[32];
                System.arraycopy(saltAndHash, 16, dbHash, 0, 32);

                byte[] key = password.getBytes(StandardCharsets.UTF_8);
                byte[] pwHash = PasswordHasher.deriveKey(new Pbkdf2Spec(new Digest()), key, dbSalt, 2048, 32);

                if (!Arrays.equals(dbHash, pwHash)) throw new PortalException("The password for the shared access link is wrong.", 1070007);

                Log.detail("The supplied password for the shared access link is correct.");
            }
        }

        // The shared object has to be completed with several properties
        // which are not stored in the database

        // Calculate the permanent URL to embed for accessing the resource

        String linkUrl = buildSharedContentUrl(share.getSecret());

        share.setUrl(linkUrl);

        // Resolved with checkAccess false and no ID, for the name in the log below; an error it
        // throws still reaches the caller after the password passed.
        String shareTarget = resolveShareTarget(share.getDocumentId(), share.getMessageId(), share.getFolderId(), null, false, true, false, false, remoteHostAddress, dbConnection);

        Log.detail("Retrieved information about the shared access link: "
              + "Access is for "+shareTarget+" granted by SecSign ID '" + share.getOwnerSecSignId()
              + "' with " + ((share.getPasswordHash()==null)?"no":"a") + " password for "
              + ((share.getSingleAccess().booleanValue())?"single":"multiple") + " access. "
              + "Notify the donor "+NotificationMode.describe(share.getNotifyDonorMode().intValue())+". "
              + "The link has been created at "+share.getDateCreated()+" and is active for "+share.getTimeoutMinutes()+" minutes.");

        return share;

    }

    public void deleteSharedAccess(long sharedAccessId, String ownerSecSignId, Connection dbConnection)
    throws PortalException
    {

        // Remove the shared access link from the database.

        Log.info("Removing the shared access link with ID " + sharedAccessId + " if owned by SecSign ID '" + ownerSecSignId + "'.");

        // Connect to the database.

        SharedAccessDao sharedAccessDao = new SharedAccessDao(getRequestContext(), null);

        // Create the query object to locate the shared access link

        SharedAccess selectedShare = new SharedAccess();

        selectedShare.setId(sharedAccessId);

        // With a null owner the share with this id is deleted whoever owns it.
        if (null != ownerSecSignId) selectedShare.setOwnerSecSignId(ownerSecSignId);

        // Find the shared access link to delete.

        List<SharedAccess> shareList;

        try {

            // Read before the delete, so the folder or document id is still known for the history
            // afterwards.
            shareList = sharedAccessDao.select(selectedShare, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not retrieve the shared access link to delete with ID "+sharedAccessId+" from the database: "+e.getMessage(), e);

        }

        // Remove any entries of the shared access link from the cache!

        evictSharedAccessCaches(sharedAccessId, ownerSecSignId, sharedAccessDao, dbConnection);

        // Delete it, now!

        long rowsDeleted;

        // The eviction above reads the share again and throws unless exactly one row matches, so a
        // missing share stops before this delete.
        try {

            rowsDeleted = sharedAccessDao.delete(selectedShare, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not delete the shared access link with ID "+sharedAccessId+" from the database: "+e, e);

        }

        // Anything but one deleted row throws, and the caller's rollback then undoes the delete.
        if (rowsDeleted!=1) throw new PortalException("Removed "+rowsDeleted+" shared access links with ID "+sharedAccessId+". It should have been exactly one.");

        // Update the history of the folder or document affected if applicable.

        if (shareList.size()==1) {

            SharedAccess share = shareList.get(0);

            // A folder id wins over a document id: change type 18 for a folder, 12 for a document.
            // A share of a message records no history.
            if (share.getFolderId()!= null) updateFolderHistory(share.getFolderId().longValue(), new Date(), ownerSecSignId, 18, null,  1, true, false, null, null, dbConnection);

            else if (share.getDocumentId()!= null) updateDocumentHistory(share.getDocumentId().longValue(), new Date(), ownerSecSignId, 12, "sharedAccess", false, dbConnection);

        }

        return;
    }

    private final void evictSharedAccessCaches(long sharedAccessId, String ownerSecSignId, SharedAccessDao sharedAccessDao, Connection dbConnection)
    throws PortalException
    {
        // Create the query object to locate the shared access link

        SharedAccess accessToRemove = new SharedAccess();
        accessToRemove.setId(sharedAccessId);
        // Same filter as the delete, so a null owner matches the share whoever owns it.
        if (null != ownerSecSignId) accessToRemove.setOwnerSecSignId(ownerSecSignId);

        List<SharedAccess> shareList;

        // Find the shared access link.

        try {

            shareList = sharedAccessDao.select(accessToRemove, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not retrieve the shared access link to delete with ID "+sharedAccessId+" from the database: "+e.getMessage(), e);

        }

        int found = shareList.size();

        // Anything but one row stops the caller before its update or delete has its result
        // returned.
        if (found!=1) throw new PortalException("Found "+found+" shared access links to delete with ID "+sharedAccessId+". It should have been exactly one.");

        accessToRemove = shareList.get(0);

        // Evict the document, message and folder of the shared access link from the cache.

        Long shareFolderId = accessToRemove.getFolderId();
        Long shareDocumentId = accessToRemove.getDocumentId();
        Long shareMessageId = accessToRemove.getMessageId();

        if (null != shareDocumentId) folderCache.removeDocument(shareDocumentId.intValue());
        if (null != shareMessageId) folderCache.removeMessage(shareMessageId.intValue());
        // A document or message is removed from the cache, while a folder is invalidated.
        if (null != shareFolderId) folderCache.invalidate(shareFolderId.intValue());

    }

    public void retireSharedAccess(SharedAccess access, String shareSecret, String password, InetAddress remoteHostAddress, String ownerSecSignId, Connection dbConnection)
    throws PortalException
    {

        long sharedAccessId = access.getId();

        // A share in grace time was deleted when it was first retired; deleting it again would
        // find no row and throw.
        if (access.isInGraceTime()) {

            Log.info("The shared access link with ID " + sharedAccessId + " "
                  +"is in grace time already and has been deleted from the database before already.");

            return;

        }

        // remoteHostAddress must not be null, as its address is read here. The grace grant is
        // added only after the delete succeeded, so a failed delete adds no grant.
        Log.info("Removing the shared access link with ID " + sharedAccessId + " if owned by SecSign ID '" + ownerSecSignId + "'. "
              +"Will allow a grace period of about an hour for repeated access by the same client IP "+remoteHostAddress.getHostAddress()+".");

        // Delete the shared access link consuming the access.

        deleteSharedAccess(sharedAccessId, ownerSecSignId, dbConnection);

        // Allow repeated access by the same client IP for a grace period of about an hour.

        cleanupWorker.addGrant(shareSecret, password, remoteHostAddress, access);

    }

    public SharedAccess[] getSharedAccessLinks(String ownerSecSignId, boolean attachLocalDocumentName, Connection dbConnection)
    throws PortalException
    {

        // Connect to the database.

        SharedAccessDao shDao = new SharedAccessDao(getRequestContext(),null);

        // Look for the Portal shared access links of the SecSign ID

        SharedAccess selectedShare = new SharedAccess();
        selectedShare.setOwnerSecSignId(ownerSecSignId);

        List<SharedAccess> shares;

        try {

            shares = shDao.select(selectedShare, dbConnection);

        } catch (Exception e) {

            throw new PortalException("Could not retrieve the Portal shared access links shared by SecSign ID  '"+ownerSecSignId+"' from database.", 3000000, e);

        }

        // Returns null, not an empty array, when the owner has no links.
        if (shares.isEmpty()) return null;

        SharedAccess[] array = shares.toArray(new SharedAccess[shares.size()]);

        // Add the client-side URL to access the respective shared resource to the database records read

        for (SharedAccess share: array) {

            // The URL is rebuilt from the stored secret for every link.
            String linkUrl = buildSharedContentUrl(share.getSecret());

            share.setUrl(linkUrl);

        }

        // Each name costs one document or folder lookup per link. A document id wins over a folder
        // id, and a share of a message gets no name.
        if (attachLocalDocumentName) {

            // Attach the name of the respective document/folder to the returned link records

            for (SharedAccess share: array) {

                String sharedDocumentName = null;

                // Retrieve information about the resource accessible via the shared access link

                Long sharedDocumentId = share.getDocumentId();

                if (null != sharedDocumentId) {

                    // Attach the name of the shared document

                    SdeDocument doc = findSingleDocument(null, sharedDocumentId.intValue(),dbConnection);

                    sharedDocumentName = doc.getName();

                }	else {

                    // Retrieve information about the folder shared via the link

                    Long sharedFolderId = share.getFolderId();

                    if (null != sharedFolderId) {

                        // Attach the name of the folder as known to the SecSign ID behind the shared access link

                        Folder folder = loadFolder(sharedFolderId.intValue(), ownerSecSignId, null, null,false,false,false,dbConnection);

                        sharedDocumentName = folder.getName();

                    }

                }

                share.setSharedName(sharedDocumentName);

            }

        }

        return array;

    }


}
