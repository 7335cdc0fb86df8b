package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.IntFunction;

/**
 * <p>The portal desktop protocol on a stream: makes the message class of a type number and reads
 * one message ({@link SecSignBaseMessage#writeTo} writes one). Results fix their type number in
 * their constructor, so it is taken from an instance; requests take theirs from whoever makes them,
 * and the numbers given here are the ones this protocol uses.
 */
public final class MessageFactory
{
	/**
	 * Filled only in the static block and only read afterwards, so every thread sees it complete
	 * once the class is loaded.
	 */
	private static final Map<Integer, BiFunction<Integer, Integer, AsnMessage>> TYPES = new HashMap<>();

	static
	{
		List<IntFunction<PortalResultMsg>> results = List.of(
			PortalResultMsg::new, AcknowledgeMsg::new, AddressBookEntryMsg2::new,
			AppAuthSessionResponse::new, AuthSessionStateMsg::new, DeleteFolderAccessRequestMsg::new,
			DocumentsMsg::new, DraftIdMsg::new, DraftListMsg::new, EmptyRequestMessage::new,
			EmptyResultMsg::new, FolderAccessMsg::new, FolderContentsMsg::new, FolderListMsg2::new,
			FolderMoveResultMsg::new, FolderSecSignGroupMsg::new, FolderSortingMsg::new,
			GetEncryptionCertificatesResultMsg::new, GetFolderContentResultMsg::new, GetFoldersMsg::new,
			GetItemsMsg::new, ItemMoveResultMsg::new, ItemsListMsg::new, MessageResponse::new,
			ObjectKeyRequestMsg::new, ObjectKeyResponseMsg::new, QuotaResponse::new, SaveDraftMsg::new,
			SearchResponse::new, SessionPassIconsMsg::new, SessionValidMsg::new, SetAddressBookMsg::new,
			SetDocumentMsg::new, SetDraftIdMsg::new, SetSearchEntriesMsg::new, SetSecSignIdDetailsMsg::new,
			SetSharedAccessLinkMsg::new, SharedAccessIdMsg::new, SharedFoldersResponse::new,
			SimpleAckMessage::new, StatusHistoryMsg::new, UploadDoneMsg::new, UploadObjectMsg::new,
			UploadPartMsg::new, UploadPendingMsg::new, UploadSmallDocMsg::new,
			ValidateSecSignIdResponseMsg::new);
		for (IntFunction<PortalResultMsg> result : results)
		{
			// One instance is made here just to read its fixed type number; every read makes a new
			// one and ignores the type and version read.
			register(result.apply(0).getMessageType(), (type, version) -> result.apply(0));
		}
		// A second number for EmptyResultMsg, fixed in the instance whatever version was read.
		register(2052, (type, version) -> new EmptyResultMsg(2052, 0));
		// Request constructors take the type and version as read from the stream.
		register(4001, ApplicationAuthSessionRequest::new);
		register(4002, CancelAuthSessionMsg::new);
		register(4003, ChangeFolderSortingMsg::new);
		register(4004, CheckSessionMsg::new);
		register(4005, CompleteUploadMsg::new);
		register(4006, DeleteAddressBookEntryMsg::new);
		register(4007, DeleteDraftMsg::new);
		register(4008, DeleteFolderAccessMsg::new);
		register(4009, DeleteItemMsg::new);
		register(4010, DeleteSharedAccessLinkMsg::new);
		register(4011, DownloadPartMsg::new);
		register(4012, DownloadSmallDocMsg::new);
		register(4013, FindSecSignIdLikeMatchMsg::new);
		register(4014, GetAcceptedFoldersMsg::new);
		register(4015, GetAddressBookMsg::new);
		register(4016, GetAuthSessionStateMsg::new);
		register(4017, GetDeletedItemsMsg::new);
		register(4018, GetDocumentVersionsMsg::new);
		register(4019, GetDonoredFoldersMsg::new);
		register(4020, GetDraftListMsg::new);
		register(4021, GetDraftMsg::new);
		register(4022, GetEncryptionCertificatesMsg::new);
		register(4023, GetFolderContentMsg::new);
		register(4024, GetFoldersRequest::new);
		register(4025, GetMessageRequest::new);
		register(4026, GetQuotaRequest::new);
		register(4027, GetRecursiveDocListRequest::new);
		register(4028, InitiateDownloadMsg::new);
		register(4029, InitiateUploadMsg::new);
		register(4030, LogoutMsg::new);
		register(4031, MoveFolderMsg::new);
		register(4032, MoveItemMsg::new);
		register(4033, ObjectTransferMsg::new);
		register(4034, RenameDocumentMsg::new);
		register(4035, RequestAuthSessionMsg::new);
		register(4036, SearchMessage::new);
		register(4037, SendConfirmEmailMessage::new);
		register(4038, SendEmailMessage::new);
		register(4039, SendMessageRequest::new);
		register(4040, StoreUpdateDraftMsg::new);
		register(4041, UpdateSecSignIdDetailsMsg::new);
		register(4042, UpdateSharedAccessLinkMsg::new);
		register(4043, UploadPartMsg2::new);
		register(4044, UploadSmallDocMsg2::new);
		register(4045, UserHistoryRequestMsg::new);
		register(4046, ValidateSecSignIdMsg::new);
	}

	private MessageFactory()
	{
	}

	private static void register(int type, BiFunction<Integer, Integer, AsnMessage> maker)
	{
		// A duplicate number fails class loading with ExceptionInInitializerError rather than one
		// maker silently replacing another.
		if (TYPES.put(type, maker) != null)
		{
			throw new IllegalStateException("Two message classes have the type number " + type);
		}
	}

	/**
	 * A new, empty message of the type, for {@link SecSignBaseMessage#decode} to fill.
	 *
	 * @throws ParseException if the protocol has no message of that type
	 */
	public static AsnMessage create(int type, int version) throws ParseException
	{
		BiFunction<Integer, Integer, AsnMessage> maker = TYPES.get(type);
		if (maker == null)
		{
			// Offset 0, since the position in the stream is not known here.
			throw new ParseException("Unknown message type " + type, 0);
		}
		return maker.apply(type, version);
	}

	/**
	 * Reads one message from the stream.
	 *
	 * @return the message, or null if the stream ends before it starts
	 * @throws ParseException if what comes is not a well-formed message of a known type
	 */
	public static AsnMessage read(InputStream in) throws IOException, ParseException
	{
		ASNObject value = AsnParser.read(in);
		if (value == null)
		{
			return null;
		}
		// The shape is checked before create: a sequence whose first two items are integers, the
		// type and then the version; any further items are left to decode.
		if (!(value instanceof ASNSequence message) || message.size() < 2
			|| !(message.get(0) instanceof ASNInteger type) || !(message.get(1) instanceof ASNInteger version))
		{
			throw new ParseException("Not a message of this protocol", 0);
		}
		AsnMessage result = create(type.getValue().intValue(), version.getValue().intValue());
		// The whole sequence, header included, goes to decode.
		result.decode(message);
		return result;
	}
}
