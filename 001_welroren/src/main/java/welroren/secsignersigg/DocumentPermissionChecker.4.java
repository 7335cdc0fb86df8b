package welroren.secsignersigg;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * Service for retrieving encrypted documents (messages) and checking the access permissions
 * to the folders holding them.
 */
public class DocumentPermissionChecker extends BaseService {
	private CipherParams m_context;

	private byte[] sessionKey;

	private BigInteger serialNumber;

	private HashMap<String, CachedEntry> accountCache;

	/**
	 * Caches the results of the folder access permission checks.
	 */
	private FolderCache folderAccessCache;

	private MessageCacheStore m_dataSource;

	private Map<String, MultipartDownload> m_downloads;

	/**
	 * Retrieve and answer the message descriptions of every message in the folders owned by
	 * the owner identified by the given SecSign ID. If the first filter string is specified,
	 * only the messages whose subject, sender or recipients contain it are queried. Further
	 * more, if the &quot;documents&quot; flag is set to &quot;true&quot;, the encrypted documents
	 * contained in each message will also be returned. If further filter strings are specified,
	 * only the messages containing each of them in the message subject, the message text, or
	 * any of the file names will be returned.
	 *
	 * @param senderSecSignId The owner's SecSignID.
	 * @param strings         Optional filter strings.
	 * @param documents       A flag indicating whether to include the encrypted documents in
	 *                        each message or not.
	 * @param deleted         A flag indicating whether including the deleted messages or not.
	 * @param conn            The database connection.
	 * @return The message descriptions.
	 * @throws PortalException Unable to get the message descriptions.
	 */
	public SdeMessage[] getOwnerMessages( final String senderSecSignId,
										  final String[] strings,
										  final boolean documents,
										  final boolean deleted,
										  final Connection conn ) throws PortalException {

		final SdeMessageDao mDao = new SdeMessageDao( getDaoContext(), null );

		Log.info( "Retrieving the message descriptions requested by owner SecSign ID '" + senderSecSignId + "'." );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		if ( ! deleted )
		{
			selectMsg.setNullFields( new String[] { "dateDeleted" } );
		}

		final Folder selectFolder = new Folder();
		selectFolder.setId( Long.valueOf( 1L ) );

		final Folder folderToFind = new Folder();
		folderToFind.setTemplate( selectFolder );
		folderToFind.setEntityName( "Folder" );
		folderToFind.setOwner( senderSecSignId );

		List<SdeMessage> foundMessages;
		try {

			selectMsg.addCondition( "folderId", 12, folderToFind );

			if ( strings != null && strings.length > 0 && ! strings[ 0 ].isEmpty() )
			{
				final String filterString = strings[ 0 ];

				final SdeMessage tempMessage = new SdeMessage();
				tempMessage.setId( Long.valueOf( 0L ) );
				tempMessage.setFolderId( Long.valueOf( 0L ) );
				tempMessage.setSubject( "" );
				tempMessage.setBody( new byte[0] );
				tempMessage.setDateCreated( new Date() );
				tempMessage.setStatus( Integer.valueOf( 0 ) );

				final SdeMessage filterByMsg = new SdeMessage();
				filterByMsg.setTemplate( tempMessage );
				filterByMsg.setFieldMode( "Subject", 23 );
				filterByMsg.addCondition( "Subject", 5, '%' + filterString + '%' );
				filterByMsg.addCondition( "folderId", 12, folderToFind );

				final SdeMessage filterBySenderMsg = new SdeMessage();
				filterBySenderMsg.setTemplate( tempMessage );
				filterBySenderMsg.setFieldMode( "senderId", 23 );
				filterBySenderMsg.addCondition( "senderId",
												5,
												'%' + filterString + '%' );
				filterBySenderMsg.addCondition( "folderId", 12, folderToFind );

				selectMsg.addAlternative( filterByMsg );
				selectMsg.addAlternative( filterBySenderMsg );

				// now find all messages sent to a recipient with the filter text in the SecSign ID
				final MessageReceiver rcvToFind = new MessageReceiver();
				rcvToFind.setMessageId( Long.valueOf( 0L ) );

				final MessageReceiver rcvSelect = new MessageReceiver();
				rcvSelect.setTemplate( rcvToFind );
				rcvSelect.setEntityName( "MessageReceiver" );

				rcvSelect.setFieldMode( "rcvSecSignId", 23 );
				rcvSelect.addCondition( "rcvSecSignId", 5, '%' + filterString + '%' );

				final SdeMessage matchSelect = new SdeMessage();
				matchSelect.setTemplate( tempMessage );
				matchSelect.addCondition( "sdeMessageId", 12, rcvSelect );
				matchSelect.addCondition( "folderId", 12, folderToFind );

				selectMsg.addAlternative( matchSelect );
			}

			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( Exception ex )
		{
			throw new PortalException( "Could not retrieve the messages of owner '" + senderSecSignId + "': " + ex.getMessage(), ex );
		}

		if ( ! foundMessages.isEmpty() )
		{
			final SdeMessage[] msgArray = foundMessages.toArray( new SdeMessage[ 0 ] );

			final Map<Long, SdeMessage> msgMap = new HashMap<>();
			final Map<Long, Integer> msgIndexMap = new HashMap<>();

			// the message IDs are queried in chunks of 1000
			final List<List<Long>> msgIdListArray = new ArrayList<>();
			final int arraySize = (int) Math.ceil( msgArray.length / 1000.0f );
			for ( int ix = 0; ix < arraySize; ix++ )
				msgIdListArray.add( new ArrayList<>() );

			for ( int ix = 0; ix < msgArray.length; ix++ )
			{
				final SdeMessage tempMsg = msgArray[ ix ];
				msgMap.put( tempMsg.getId(), tempMsg );
				msgIndexMap.put( tempMsg.getId(), ix );
				msgIdListArray.get( ix / 1000 ).add( tempMsg.getId() );
			}

			// if we get here, we can query the message receivers using their SdeMessage ID list
			final MessageReceiverDao rDao = new MessageReceiverDao( getDaoContext(), null );
			final MessageReceiver msgRcv = new MessageReceiver();

			final List<MessageReceiver> foundRcvs = new ArrayList<>();

			for ( final List<Long> msgIds : msgIdListArray )
			{
				List<MessageReceiver> rcvList = null;
				try
				{
					msgRcv.addCondition( "messageId", 12, msgIds );
					rcvList = rDao.find( msgRcv, conn );
				}
				catch ( final Exception ex )
				{
					Log.error( ex );
				}
				if ( rcvList != null )
					foundRcvs.addAll( rcvList );
			}

			// convert them into a map to retrieve them by the parent message ID
			final HashMap<Long, ArrayList<MessageReceiver>> rcvMap = new HashMap<>();
			for ( final MessageReceiver rcv : foundRcvs )
			{
				ArrayList<MessageReceiver> rcvList = rcvMap.get( rcv.getMessageId() );
				if ( rcvList == null )
				{
					rcvList = new ArrayList<>();
					rcvList.add( rcv );
					rcvMap.put( rcv.getMessageId(), rcvList );
				}
				else
				{
					rcvList.add( rcv );
				}
			}

			// will hold all the documents if requested
			Map<Long, ArrayList<SdeDocument>> docMap = null;
			if ( documents )
			{
				final SdeDocumentDao dDao = new SdeDocumentDao( getDaoContext(), null );
				final SdeDocument docToFind = new SdeDocument();

				final List<SdeDocument> foundDocs = new ArrayList<>();

				for ( final List<Long> msgIds : msgIdListArray )
				{
					List<SdeDocument> docList;
					try
					{
						docToFind.addCondition( "messageId", 12, msgIds );
						docList = dDao.find( docToFind, conn );
					}
					catch ( final Exception ex )
					{
						throw new PortalException( "Could not retrieve the documents for messages requested by owner SecSign ID '"
												   + senderSecSignId + "': " + ex.getMessage(), ex );
					}
					foundDocs.addAll( docList );
				}

				docMap = new HashMap<>();
				for ( final SdeDocument doc : foundDocs )
				{
					ArrayList<SdeDocument> docList = docMap.get( doc.getMessageId() );
					if ( docList == null )
					{
						docList = new ArrayList<>();
						docList.add( doc );
						docMap.put( doc.getMessageId(), docList );
					}
					else
					{
						docList.add( doc );
					}
				}
			}

			for ( final SdeMessage msg : foundMessages )
			{
				final ArrayList<MessageReceiver> rcvList = rcvMap.get( msg.getId() );
				if ( rcvList != null )
					msg.setReceivers( rcvList.toArray( new MessageReceiver[ 0 ] ) );

				if ( documents && docMap != null )
				{
					final ArrayList<SdeDocument> docList = docMap.get( msg.getId() );
					if ( docList != null )
						msg.setDocuments( docList.toArray( new SdeDocument[ 0 ] ) );
				}
			}

			// Now get all the flags for all the messages found
			final MessageFlagsFactory fDao = new MessageFlagsFactory( getDaoContext(), null );
			final MessageFlags msgFlgs = new MessageFlags();

			final List<MessageFlags> foundFlgs = new ArrayList<>();

			for ( final List<Long> msgIds : msgIdListArray )
			{
				List<MessageFlags> flgList;
				try
				{
					msgFlgs.setSecSignId( senderSecSignId );
					msgFlgs.addCondition( "messageId", 12, msgIds );
					flgList = fDao.find( msgFlgs, conn );
				}
				catch ( final Exception ex )
				{
					throw new PortalException( "Could not retrieve the flags of the messages of owner '"
											   + senderSecSignId + "': " + ex.getMessage(), ex );
				}
				foundFlgs.addAll( flgList );
			}

			// Finally add all the flags to their respective messages
			for ( final MessageFlags flg : foundFlgs )
			{
				final SdeMessage msg = msgMap.get( flg.getMessageId() );
				if ( null == msg )
					continue;

				msg.setFlags( flg );
			}

			// attach the original messages to their replies and drop them from the list;
			// the loop condition keeps this step switched off
			for ( int ix = 0; ix != 0 && ix < msgArray.length; ix++ )
			{
				final SdeMessage tcm = msgArray[ ix ];
				if ( tcm == null )
					continue;

				final Long origId = tcm.getInReplyToId();

				if ( null == origId )
					continue;

				final SdeMessage orm = msgMap.get( origId );
				if ( null == orm )
					continue;

				tcm.setOriginalMessage( orm );
				final Integer origIdx = msgIndexMap.get( origId );
				if ( null == origIdx )
					throw new PortalException( "The message with ID " + origId
											   + " is missing in the index map although it exists in the message map." );

				msgArray[ origIdx ] = null;
			}

			// sort out the null messages in the array
			foundMessages = new ArrayList<>();
			for ( final SdeMessage fm : msgArray )
				if ( fm != null )
					foundMessages.add( fm );

		}

		// now filter all messages if a filter text was provided as additional params
		if ( ! foundMessages.isEmpty() && strings != null && strings.length > 1 )
		{
			for ( final Iterator<SdeMessage> msgIt = foundMessages.iterator(); msgIt.hasNext(); )
			{
				final SdeMessage smsg = msgIt.next();
				boolean deleteIt = false;

				for ( int ix = 1; ix < strings.length; ix++ )
				{
					if ( strings[ ix ] == null || strings[ ix ].isEmpty() )
						continue;

					final String filterText = strings[ ix ].toLowerCase();

					final String subText = smsg.getSubject().toLowerCase().replaceAll( "\\s+", " " );
					final String bodyText = new String(smsg.getBody(), java.nio.charset.StandardCharsets.UTF_8).toLowerCase();
					final String fileNameText = TextJoiner.join( smsg.getFileNames(), -1, "", "" );

					if ( subText.contains( filterText ) )
						continue;

					if ( bodyText.contains( filterText ) )
						continue;

					if ( fileNameText.contains( filterText ) )
						continue;

					deleteIt = true;
					break;
				}

				if ( deleteIt )
					msgIt.remove();
			}
		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );
	}

	/**
	 * Retrieve and answer the message descriptions of the messages in a folder, provided the
	 * caller owns the folder or has read access to it. Further more, if the &quot;documents&quot;
	 * flag is set to &quot;true&quot;, the encrypted documents contained in each message will
	 * also be returned.
	 *
	 * @param folderId       The ID of the folder to retrieve the messages from.
	 * @param senderSecSignId The caller's SecSign ID.
	 * @param accessKey      The folder's shared access secret if the caller is not the owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param documents      A flag indicating whether to return the encrypted documents
	 *                       along with the messages.
	 * @param deleted        A flag indicating whether including the deleted messages or not.
	 * @param hostAddress    IPv4 / v6 - the request's host address.
	 * @param conn           The database connection.
	 * @return The folder messages.
	 * @throws PortalException The caller lacks the required permission or the request is invalid.
	 */
	public SdeMessage[] getFolderMessages( final long folderId,
										   final String senderSecSignId,
										   final String accessKey,
										   final String authSessionId,
										   final boolean documents,
										   final boolean deleted,
										   final InetAddress hostAddress,
										   final Connection conn ) throws PortalException {
		if (senderSecSignId == null && accessKey == null) {
			throw new NullPointerException("Missing the requester's SecSign ID or the shared access secret in get-messages-in-folder-request.");
		}

		final SdeMessageDao mDao = new SdeMessageDao( getDaoContext(), null );
		Log.info( "Retrieving the messages in the folder with ID " + folderId + " requested by SecSign ID '" + senderSecSignId + "'." );

		requireReadAccess( folderId, senderSecSignId, accessKey, authSessionId, hostAddress, conn );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		selectMsg.setFolderId( Long.valueOf( folderId ) );
		if ( ! deleted )
		{
			selectMsg.setNullFields( new String[] { "dateDeleted" } );
		}

		List<SdeMessage> foundMessages;
		try {
			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( final Exception ex )
		{
			throw new PortalException( "Could not retrieve the messages in the folder with ID " + folderId
									   + " requested by SecSign ID '" + senderSecSignId + "': " + ex.getMessage(),
									   3000000, ex );
		}

		if ( ! foundMessages.isEmpty() )
		{
			final SdeMessage[] msgArray = foundMessages.toArray( new SdeMessage[ 0 ] );

			// Now map all the found messages by their IDs and their positions
			final Map<Long, SdeMessage> msgMap = new HashMap<>();
			final Map<Long, Integer> msgIndexMap = new HashMap<>();
			for ( int ix = 0; ix < msgArray.length; ix++ )
			{
				final SdeMessage tempMsg = msgArray[ ix ];
				msgMap.put( tempMsg.getId(), tempMsg );
				msgIndexMap.put( tempMsg.getId(), ix );
			}

			// Now all the message receivers for all the messages found
			final SdeMessage selectParent = new SdeMessage();
			selectParent.setFolderId( Long.valueOf( folderId ) );
			final SdeMessage selectParentId = new SdeMessage();
			selectParentId.setId( Long.valueOf( -1L ) );
			selectParent.setTemplate( selectParentId );
			selectParent.setEntityName( "SdeMessage" );
			if ( ! deleted )
			{
				selectParent.setNullFields( new String[] { "dateDeleted" } );
			}

			final MessageReceiverDao rDao = new MessageReceiverDao( getDaoContext(), null );
			final MessageReceiver select = new MessageReceiver();

			List<MessageReceiver> foundRcv = null;
			try
			{
				select.addCondition( "messageId", 12, selectParent );
				foundRcv = rDao.find( select, conn );
			}
			catch ( final Exception ex )
			{
				Log.error( ex );
			}

			// convert them into a map to retrieve them by the parent message ID
			final HashMap<Long, ArrayList<MessageReceiver>> rcvMap = new HashMap<>();
			if ( foundRcv != null )
			{
				for ( final MessageReceiver rcv : foundRcv )
				{
					ArrayList<MessageReceiver> rcvList = rcvMap.get( rcv.getMessageId() );
					if ( rcvList == null )
					{
						rcvList = new ArrayList<>();
						rcvList.add( rcv );
						rcvMap.put( rcv.getMessageId(), rcvList );
					}
					else
					{
						rcvList.add( rcv );
					}
				}
			}

			// will hold all the documents if requested
			Map<Long, ArrayList<SdeDocument>> docMap = null;
			if ( documents )
			{
				docMap = new HashMap<>();
				final SdeDocumentDao dDao = new SdeDocumentDao( getDaoContext(), null );
				final SdeDocument sdeDoc = new SdeDocument();
				List<SdeDocument> foundDoc;
				try
				{
					sdeDoc.addCondition( "messageId", 12, selectParent );
					foundDoc = dDao.find( sdeDoc, conn );
				}
				catch ( final Exception ex )
				{
					throw new PortalException( "Could not retrieve the messages in the folder with ID " + folderId
											   + " requested by SecSign ID '" + senderSecSignId + "': " + ex.getMessage(),
											   3000000, ex );
				}

				for ( final SdeDocument doc : foundDoc )
				{
					ArrayList<SdeDocument> docList = docMap.get( doc.getMessageId() );
					if ( docList == null )
					{
						docList = new ArrayList<>();
						docList.add( doc );
						docMap.put( doc.getMessageId(), docList );
					}
					else
					{
						docList.add( doc );
					}
				}
			}

			for ( final SdeMessage msg : foundMessages )
			{
				final ArrayList<MessageReceiver> rcvList = rcvMap.get( msg.getId() );
				if ( rcvList != null )
					msg.setReceivers( rcvList.toArray( new MessageReceiver[ 0 ] ) );

				if ( documents && docMap != null )
				{
					final ArrayList<SdeDocument> docList = docMap.get( msg.getId() );
					if ( docList != null )
						msg.setDocuments( docList.toArray( new SdeDocument[ 0 ] ) );
				}
			}

			// Now get all the flags for all the messages found
			final MessageFlagsFactory fDao = new MessageFlagsFactory( getDaoContext(), null );
			final MessageFlags msgFlgs = new MessageFlags();

			List<MessageFlags> flgList;
			try
			{
				msgFlgs.setSecSignId( senderSecSignId );
				msgFlgs.addCondition( "messageId", 12, selectParent );
				flgList = fDao.find( msgFlgs, conn );
			}
			catch ( final Exception ex )
			{
				throw new PortalException( "Could not retrieve the flags of the messages in the folder with ID "
										   + folderId + " requested by SecSign ID '" + senderSecSignId + "': "
										   + ex.getMessage(), 3000000, ex );
			}

			// Finally add all the flags to their respective messages
			for ( final MessageFlags flg : flgList )
			{
				final SdeMessage msg = msgMap.get( flg.getMessageId() );
				if ( null == msg )
				{
					throw new PortalException( "The database returned message flags for the message with ID " + flg.getMessageId()
											   + " which is not part of the list of messages in the queried folder"
											   + " with ID " + folderId + " requested by SecSign ID '" + senderSecSignId + "'." );
				}

				msg.setFlags( flg );
			}

			// attach the original messages to their replies and drop them from the list;
			// the loop condition keeps this step switched off
			for ( int ix = 0; ix != 0 && ix < msgArray.length; ix++ )
			{
				final SdeMessage tcm = msgArray[ ix ];
				if ( tcm == null )
					continue;

				final Long origId = tcm.getInReplyToId();

				if ( null == origId )
					continue;

				final SdeMessage orm = msgMap.get( origId );
				if ( null == orm )
					continue;

				tcm.setOriginalMessage( orm );
				final Integer origIdx = msgIndexMap.get( origId );
				if ( null == origIdx )
					throw new PortalException( "The message with ID " + origId
											   + " is missing in the index map although it exists in the message map." );

				msgArray[ origIdx ] = null;
			}

			// sort out the null messages in the array
			foundMessages = new ArrayList<>();
			for ( final SdeMessage fm : msgArray )
				if ( fm != null )
					foundMessages.add( fm );

		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );
	}

	/**
	 * Retrieve and answer the messages in a folder, compared by their creation date with the
	 * given date.
	 *
	 * @param senderSecSignId The caller's SecSign ID.
	 * @param folderId       The ID of the folder to retrieve the messages from.
	 * @param lastDate       The date to compare the messages' creation date with.
	 * @param hostAddress    The request's host address.
	 * @param conn           The database connection.
	 * @return The folder messages.
	 * @throws PortalException The caller lacks the required permission or the request is invalid.
	 */
	public SdeMessage[] getInboxMessages( @NotNull final String senderSecSignId,
										  final long folderId,
										  final Date lastDate,
										  final InetAddress hostAddress,
										  final Connection conn ) throws PortalException {
		Objects.requireNonNull(senderSecSignId, "Missing the requester's SecSign ID in check-inbox-request.");

		final SdeMessageDao mDao = new SdeMessageDao( getDaoContext(), null );
		Log.info( "Retrieving the messages in the folder with ID " + folderId + " requested by SecSign ID '" + senderSecSignId + "'." );

		requireReadAccess( folderId, senderSecSignId, null, null, hostAddress, conn );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		selectMsg.setFolderId( Long.valueOf( folderId ) );

		List<SdeMessage> foundMessages;
		try
		{
			selectMsg.addCondition( "dateCreated", 6, lastDate );
			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( final Exception ex )
		{
			throw new PortalException( "Could not retrieve the messages in the folder with ID " + folderId
									   + " requested by SecSign ID '" + senderSecSignId + "': " + ex.getMessage(),
									   3000000, ex );
		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );
	}


	/**
	 * Retrieves the deleted messages of the given owner along with their documents and
	 * recipients.
	 *
	 * @param senderSecSignId The owner's SecSign ID.
	 * @param conn           The database connection.
	 * @return The deleted messages.
	 * @throws PortalException The messages or their documents could not be retrieved.
	 */
	public SdeMessage[] getDeletedMessages( final String senderSecSignId, final Connection conn ) throws PortalException {
		final SdeMessageDao mDao = new SdeMessageDao( getDaoContext(), null );
		Log.info( "Retrieving deleted messages for owner SecSign ID '" + senderSecSignId + "'." );

		final SdeMessage selectMsg = new SdeMessage();
		selectMsg.setTemplate( createEmptyMessage( false ) );
		selectMsg.setNotNullFields( new String[] { "dateDeleted" } );

		final Folder parentFolder = new Folder();
		parentFolder.setOwner( senderSecSignId );

		final Folder toDeleteFolder = new Folder();
		toDeleteFolder.setId( Long.valueOf( -1L ) );
		parentFolder.setTemplate( toDeleteFolder );
		parentFolder.setEntityName( "Folder" );

		List<SdeMessage> foundMessages;

		try
		{
			selectMsg.addCondition( "folderId", 12, parentFolder );
			foundMessages = mDao.find( selectMsg, conn );
		}
		catch ( final Exception ex )
		{
			throw new PortalException( "Could not retrieve deleted messages for owner SecSign ID '" + senderSecSignId + "'", ex );
		}

		for ( final SdeMessage msg : foundMessages )
		{
			final SdeDocumentDao sdeDao = new SdeDocumentDao( getDaoContext(), null );
			final SdeDocument docToFind = new SdeDocument();
			docToFind.setMessageId( msg.getId() );

			List<SdeDocument> foundDocuments;
			try
			{
				foundDocuments = sdeDao.find( docToFind, conn );
			}
			catch ( final Exception ex )
			{
				throw new PortalException( "Could not retrieve documents for deleted messages requested by SecSign ID '"
										   + senderSecSignId + "'", ex );
			}

			if ( ! foundDocuments.isEmpty() )
				msg.setDocuments( foundDocuments.toArray( new SdeDocument[ 0 ] ) );

			try
			{
				msg.setReceivers( getMessageReceivers( msg.getId().intValue(), conn ) );
			}
			catch ( final Exception e )
			{
				Log.error( e, "Cannot get the recipients of the message with ID '" + msg.getId() + "'" );
			}
		}

		if ( foundMessages.isEmpty() )
			return null;
		else
			return foundMessages.toArray( new SdeMessage[ 0 ] );

	}

	/**
	 * Checks whether the specified SecSign ID has read access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no read access to the folder.
	 */
	private final void requireReadAccess( final long folderId,
										  final String senderSecSignId,
										  final String accessKey,
										  final String authSessionId,
										  final InetAddress hostAddress,
										  final Connection conn ) throws PortalException {
		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId, true, false,
						   false, false, hostAddress, conn );
	}

	/**
	 * Checks whether the specified SecSign ID has delete access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no delete access to the folder.
	 */
	private final void requireDeleteAccess( final long folderId,
											final String senderSecSignId,
											final String accessKey,
											final String authSessionId,
											final InetAddress hostAddress,
											final Connection conn ) throws PortalException {
		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId,
						   false, false, true, false, hostAddress, conn );
	}

	/**
	 * Checks whether the specified SecSign ID has write access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no write access to the folder.
	 */
	@Override
	protected void requireWriteAccess( final long folderId,
									   final String senderSecSignId,
									   final String accessKey,
									   final String authSessionId,
									   final InetAddress hostAddress,
									   final Connection conn ) throws PortalException {

		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId,
						   false, true, false, false, hostAddress, conn );
	}

	/**
	 * Checks whether the specified SecSign ID has invite access to the folder or not.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        no invite access to the folder.
	 */
	private final void requireInviteAccess( final long folderId,
											final String senderSecSignId,
											final String accessKey,
											final String authSessionId,
											final InetAddress hostAddress,
											final Connection conn ) throws PortalException {
		checkFolderAccess( folderId, senderSecSignId, accessKey, authSessionId, false, false, false, true, hostAddress, conn );
	}

	/**
	 * Checks whether the specified shared access has the required access to the folder, either
	 * because the link points to that folder or to one of its ancester folders.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param access      The shared access object holding the folder that the link points to.
	 * @param accessKey   The shared access secret.
	 * @param authSessionId The caller's authentication session ID (optional).
	 * @param reading     A flag indicating that read access is required.
	 * @param writing     A flag indicating that write access is required.
	 * @param deleting    A flag indicating that delete access is required.
	 * @param inviting    A flag indicating that invite access is required.
	 * @param conn        The database connection.
	 * @throws PortalException The shared access link is invalid or it is missing the
	 *                        requested access permission.
	 */
	private final void checkSharedAccess( final long folderId,
										  final SharedAccess access,
										  final String accessKey,
										  final String authSessionId,
										  final boolean reading,
										  final boolean writing,
										  final boolean deleting,
										  final boolean inviting,
										  final Connection conn ) throws PortalException {

		if ( folderAccessCache.isCached( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting ) )
			return;

		final String accessName = describeAccess( reading, writing, deleting, inviting );

		if ( access.getFolderId().intValue() != folderId )
		{
			Log.warn( "The shared access link refers to the folder with ID " + access.getFolderId()
					  + " whereas the requested " + accessName + "folder has the ID " + folderId + "." );

			// check its ancester folders
			final Folder conFolder = getFolderById( folderId, conn );
			final Long parentId = conFolder.getParentId();

			if ( null == parentId )
			{
				folderAccessCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, false );

				throw new PortalException( "The shared access link for the folder with ID " + folderId
										   + " does not match the requested " + accessName + "folder or any of its ancesters." );
			}
			Log.warn( "Will check the " + accessName + " access permission to the parent folder with ID " + parentId + "." );

			try
			{
				checkSharedAccess( parentId.intValue(),
								   access,
								   accessKey,
								   authSessionId,
								   reading,
								   writing,
								   deleting,
								   inviting,
								   conn );
			}
			catch ( final PortalException ex )
			{
				folderAccessCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, false );
				throw ex;
			}
		}
		else if ( ( reading && ! access.getReadPermission() )
				  || ( writing && ! access.getWritePermission() )
				  || ( deleting && ! access.getDeletePermission() ) )
		{
			folderAccessCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, false );
			throw new PortalException( "The shared access link for the folder with ID " + folderId
									   + " does not allow the requested " + accessName + "access" );
		}

		folderAccessCache.cache( folderId, null, accessKey, authSessionId, reading, writing, deleting, inviting, true );
	}

	/**
	 * Checks whether the specified SecSign ID or shared access secret has the required access
	 * to the folder or to one of its parent folders.
	 *
	 * @param folderId    The folder to be checked for the required access.
	 * @param senderSecSignId A caller ID with required access to the folder.
	 * @param accessKey   The shared access secret if the caller is not the folder owner.
	 * @param authSessionId  The caller's authentication session ID (optional).
	 * @param reading     A flag indicating that read access is required.
	 * @param writing     A flag indicating that write access is required.
	 * @param deleting    A flag indicating that delete access is required.
	 * @param inviting    A flag indicating that invite access is required.
	 * @param hostAddress The request's host address.
	 * @param conn        The database connection.
	 * @throws PortalException Either the access key is invalid or the requester's ID has
	 *                        not the required access to the folder.
	 */
	private final void checkFolderAccess( final long folderId,
										  final String senderSecSignId,
										  final String accessKey,
										  final String authSessionId,
										  final boolean reading,
										  final boolean writing,
										  final boolean deleting,
										  final boolean inviting,
										  final InetAddress hostAddress,
										  final Connection conn ) throws PortalException {

		if ( folderAccessCache.isCached( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting ) )
			return;

		// if a shared access is in place, check that one first
		if ( null != accessKey )
		{
			SharedAccess access;
			try
			{
				access = getSharedAccess( accessKey, authSessionId, true, hostAddress, conn );
			}
			catch ( final PortalException ex )
			{
				folderAccessCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );
				throw ex;
			}

			if ( null == access || access.getFolderId() == null )
			{
				folderAccessCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );
				throw new PortalException( "The shared access link for the folder with ID " + folderId + " is invalid.",
										   5000001 );
			}

			checkSharedAccess( folderId, access, accessKey, authSessionId, reading, writing, deleting, inviting, conn );
		}
		else
		{
			// check for the senderSecSignId to be the folder owner or has the required access
			Objects.requireNonNull(senderSecSignId, "Neither the requester's SecSign ID nor a shared access secret specified during folder access permission check.");

			final String accessName = TextFormatter.format( describeAccess( reading, writing, deleting, inviting ), 1 );

			if ( isFolderOwner( folderId, senderSecSignId, conn ) )
			{
				Log.debug( "The folder with ID " + folderId + " belongs to the SecSign ID '" + senderSecSignId + "'."
						   + " Therefore this SecSign ID has '" + accessName + "' access to the folder." );
				folderAccessCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, true );
				return;
			}

			final boolean hasAccess = checkSharedFolderAccess( folderId,
															   senderSecSignId,
															   reading,
															   writing,
															   deleting,
															   inviting,
															   conn );
			if ( ! hasAccess )
			{
				// check its ancester folders
				final Folder conFolder = getFolderById( folderId, conn );
				final Long parentId = conFolder.getParentId();
				if ( null == parentId )
				{
					folderAccessCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );

					throw new PortalException( "The folder with ID " + folderId + " does not belong to the SecSign ID '" + senderSecSignId + "'"
											   + " nor does this SecSign ID have the required shared access "
											   + accessName + " permission to the folder. The folder has no parents.",
											   5000001 );
				}

				Log.warn( "Will check the " + accessName + " access permission to the parent folder with ID " + parentId + "." );

				try
				{
					checkFolderAccess( parentId.intValue(),
									   senderSecSignId,
									   accessKey,
									   authSessionId,
									   reading,
									   writing,
									   deleting,
									   inviting,
									   hostAddress,
									   conn );
				}
				catch ( final PortalException ex )
				{
					folderAccessCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, false );

					throw new PortalException( "The folder with ID " + folderId + " does not belong to the SecSign ID '" + senderSecSignId + "'"
											   + " nor does this SecSign ID have the required shared access "
											   + accessName + " permission to the folder or any of its parents.",
											   5000001, ex );
				}
			}

			Log.debug( "The SecSign ID '" + senderSecSignId + "' has a shared access " + accessName
					   + " permission to the folder with ID " + folderId + "." );
		}

		folderAccessCache.cache( folderId, senderSecSignId, accessKey, authSessionId, reading, writing, deleting, inviting, true );
	}

	/**
	 * Generates a description of the requested access that can be used in messages or logging entries.
	 *
	 * @param reading  A flag indicating that read access is required.
	 * @param writing  A flag indicating that write access is required.
	 * @param deleting A flag indicating that delete access is required.
	 * @param inviting A flag indicating that invite access is required.
	 * @return The access description.
	 */
	private static String describeAccess( final boolean reading, final boolean writing, final boolean deleting, final boolean inviting )
	{
		final String accessName = ( reading ? "read " : "" )
			+ ( writing ? "write " : "" )
			+ ( deleting ? "delete " : "" )
			+ ( inviting ? "invite " : "" );

		return accessName;
	}

}
