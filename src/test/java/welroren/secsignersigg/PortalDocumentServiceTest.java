/*
 * Runs the portal document service as ServerMain starts it, on an in-memory H2 database and a
 * temporary data directory, and drives it through desktop clients over its socket. Each test gets
 * a fresh ID server and portal from start(). Client logs in by requesting an auth session, having
 * the ID server accept it, and reading the portal session ID from the state answer. request, set
 * and get build messages and read answers by reflection on their fields. Some steps call the
 * service directly on a JDBC connection, which must be committed before the socket side sees the
 * change.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.idserver.IdServerStandIn;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

/**
 * The portal document service as the server starts it, used over its socket with the protocol's
 * own messages by clients that log in through the ID server stand-in.
 */
class PortalDocumentServiceTest
{
	/**
	 * JUnit gives each test a new directory, which holds the server's data, including the
	 * encryptedShare files read by share().
	 */
	@TempDir
	Path dataDirectory;

	IdServerStandIn idServer;
	/**
	 * Replaced on each restart(); the Client constructor reads its port.
	 */
	PortalServer portal;
	/**
	 * Comes from ServerMain.start and supplies the connections and DAOs that tests use next to the
	 * socket; restart() replaces it.
	 */
	RequestContext context;

	/**
	 * Kept across restarts, so a test can add properties and then call restart() to have them take
	 * effect.
	 */
	Properties settings = new Properties();

	@BeforeEach
	void start() throws Exception
	{
		// Given the two IDs that the tests log in as.
		idServer = new IdServerStandIn("alice", "bob");
		settings.setProperty(DefaultConfigValues.DATA_DIRECTORY, dataDirectory.toString());
		// A random database name gives each test its own in-memory database, and DB_CLOSE_DELAY=-1
		// keeps it while no connection is open, which lets restart() find the stored data again.
		settings.setProperty(DefaultConfigValues.DATABASE_URL, "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		// start(0) lets the ID server pick a free port, and the returned URL points the portal at
		// it.
		settings.setProperty(DefaultConfigValues.ID_SERVER_URL, idServer.start(0));
		// Port 0 takes any free port; clients learn it from portal.getPort().
		settings.setProperty(PortalServer.PORT, "0");
		// checked accesses are not kept, so that a withdrawn access is refused at once
		settings.setProperty(DefaultConfigValues.PORTAL_DOCUMENT_CACHE_LIFETIME, "0");
		settings.setProperty(FolderWatcher.INTERVAL, "1");
		restart();
	}

	/** Starts the server (again) with the settings, on the same data directory and database. */
	void restart() throws Exception
	{
		// The first call, from start(), has no server yet; later calls stop the old server before
		// a new one starts on the same settings, directory and database.
		if (portal != null)
		{
			portal.stop();
		}
		// The context must exist before startPortal; connections opened from an older context are
		// not the new server's.
		context = ServerMain.start(settings);
		portal = ServerMain.startPortal(context);
	}

	@AfterEach
	void stop()
	{
		// portal is never null here, because start() always calls restart().
		portal.stop();
		idServer.stop();
	}

	/** A desktop client on the portal's socket. */
	class Client implements AutoCloseable
	{
		final Socket socket;
		final InputStream in;
		/**
		 * Null until login; send() puts it on every request, so requests before login go out
		 * without a session.
		 */
		byte[] session;

		Client() throws Exception
		{
			// One buffered stream per client is kept for all reads; wrapping the socket anew for
			// each answer could lose bytes already buffered for the next message.
			socket = new Socket("localhost", portal.getPort());
			in = new BufferedInputStream(socket.getInputStream());
		}

		/** Logs in as the SecSign ID, the user's phone accepting. */
		Client login(String secSignId) throws Exception
		{
			RequestAuthSessionMsg request = new RequestAuthSessionMsg(4035, 1);
			set(request, "userId", secSignId);
			// The cast fails with ClassCastException if the server answers with an error result
			// instead.
			long authSession = ((AppAuthSessionResponse) send(request)).getAuthSessionId();
			// Accepting on the ID server's side is what lets the next state query return a portal
			// session ID.
			idServer.accept(authSession);
			GetAuthSessionStateMsg state = new GetAuthSessionStateMsg(4016, 1);
			set(state, "authSessionID", authSession);
			session = ((AuthSessionStateMsg) send(state)).getPortalDesktopSessionId();
			assertNotNull(session);
			return this;
		}

		AsnMessage send(AsnMessage request) throws Exception
		{
			// Every request carries the current session, which is null on a client that has not
			// logged in.
			request.setSessionId(session);
			request.writeTo(socket.getOutputStream());
			// Reads the next message on the stream as the answer, so each call waits for one
			// reply.
			return MessageFactory.read(in);
		}

		/** Sends the request and returns its answer, which must be a success. */
		<T extends AsnMessage> T ok(AsnMessage request, Class<T> answerType) throws Exception
		{
			AsnMessage answer = send(request);
			// Result code 0 means success, and the supplier adds the server's message to the
			// failure text only when the check fails. The cast requires every expected answer
			// class to be a PortalResultMsg.
			assertEquals(0, ((PortalResultMsg) answer).getResultCode(), () -> ((PortalResultMsg) answer).getServerMessage());
			// Fails with ClassCastException if the answer is a success of another class.
			return answerType.cast(answer);
		}

		@Override
		public void close() throws Exception
		{
			socket.close();
		}
	}

	static <T extends AsnMessage> T request(Class<T> type, int number, Object... fields) throws Exception
	{
		// Result classes are built through their one-int constructor with 0, and number is not
		// used for them. Requests get (number, version 1): request(GetQuotaRequest.class, 4026)
		// builds new GetQuotaRequest(4026, 1).
		T message = PortalResultMsg.class.isAssignableFrom(type) ? type.getConstructor(int.class).newInstance(0)
			: type.getConstructor(int.class, int.class).newInstance(number, 1);
		// fields alternate name and value; an odd count runs past the end of the array, and each
		// value must be assignable to its field.
		for (int i = 0; i < fields.length; i += 2)
		{
			set(message, (String) fields[i], fields[i + 1]);
		}
		return message;
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		// Only the message's own class is searched, so unlike get() this cannot reach a field that
		// a superclass declares.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception
	{
		// Walks from the runtime class up through its superclasses and returns the first field of
		// that name, so a field in a subclass hides one of the same name above it.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// The unchecked cast means a wrong expected type shows up as ClassCastException
				// where the caller uses the value.
				return (T) f.get(o);
			}
			catch (NoSuchFieldException e)
			{
				// in the superclass
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new NoSuchFieldException(name);
	}

	@Test
	void storeListAndDownloadADocument() throws Exception
	{
		try (Client alice = new Client().login("alice"))
		{
			byte[] text = "the first document".getBytes(StandardCharsets.UTF_8);
			// Folder 0 puts the document in the inbox, and fileSize matches the content's byte
			// count.
			SetDocumentMsg stored = alice.ok(request(UploadSmallDocMsg2.class, 4044, "filename", "a.txt", "fileSize", (long) text.length,
				"folderId", 0L, "content", text, "msgAttachmentIdentifier", ""), SetDocumentMsg.class);
			SdeDocument document = get(stored, "document");
			assertEquals("a.txt", document.getName());
			List<Folder> folders = get(alice.ok(request(GetFoldersRequest.class, 4024), GetFoldersMsg.class), "folders");
			// The inbox is found by the stored document's folder ID; orElseThrow fails the test if
			// the listing leaves it out.
			Folder inbox = folders.stream().filter(f -> f.getId().equals(document.getFolderId())).findFirst().orElseThrow();
			assertEquals("Inbox", inbox.getName());
			// A small download by document ID answers with an UploadSmallDocMsg that holds the
			// bytes.
			UploadSmallDocMsg download = alice.ok(request(DownloadSmallDocMsg.class, 4012, "docId", document.getId()), UploadSmallDocMsg.class);
			assertArrayEquals(text, (byte[]) get(download, "content"));
		}
	}

	/** Stores a small document in the folder (0: the inbox) and returns it. */
	static SdeDocument store(Client client, long folderId, String name, String text) throws Exception
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return get(client.ok(request(UploadSmallDocMsg2.class, 4044, "filename", name, "fileSize", (long) bytes.length, "folderId", folderId,
			"content", bytes, "msgAttachmentIdentifier", ""), SetDocumentMsg.class), "document");
	}

	static List<Folder> folders(Client client) throws Exception
	{
		return get(client.ok(request(GetFoldersRequest.class, 4024), GetFoldersMsg.class), "folders");
	}

	@Test
	void folders() throws Exception
	{
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"); java.sql.Connection c = context.openConnection())
		{
			// folders of the system (made when first used) and of an application
			long inbox = store(alice, 0, "a.txt", "a").getFolderId();
			// The application must be stored before createApplicationFolder, and the folder takes
			// its name from it, as the check below shows.
			new PortalApiAppDao(context, null).insert(apiApp("app-1", "Archive"), c);
			long archive = service.createApplicationFolder("alice", "app-1", c);
			// Committed before the socket listing, because the server reads through its own
			// connections.
			c.commit();
			assertTrue(folders(alice).stream().anyMatch(f -> f.getId() == archive && "Archive".equals(f.getName())));
			// rename, label, flags, move and sort order
			service.renameFolder(archive, "alice", null, "Old files", c);
			service.updateFolderLabel("alice", archive, 3, null, c);
			service.updateFolderFlags("alice", archive, Boolean.FALSE, c);
			c.commit();
			// The move goes over the socket, so it needs no commit on c.
			alice.ok(request(MoveFolderMsg.class, 4031, "folderId", archive, "newParentFolderId", inbox), FolderMoveResultMsg.class);
			// The sort order is given under the new parent, after the move.
			service.updateFolderSortOrder("alice", archive, inbox, 7, c);
			c.commit();
			Folder moved = folders(alice).stream().filter(f -> f.getId() == archive).findFirst().orElseThrow();
			assertEquals("Old files", moved.getName());
			assertEquals(inbox, moved.getParentId());
			// Label and sort order are read from the database, since the check above covers only
			// name and parent.
			Folder stored = new FolderFactory(context, null).findById(archive, c);
			assertEquals(3, stored.getLabel());
			assertEquals(7, stored.getSortOrder());
			// delete into the trash and restore
			alice.ok(request(DeleteItemMsg.class, 4009, "document", false, "itemIds", List.of(archive), "typeOfItems", List.of(RequestDispatcher.ITEM_FOLDER)),
				GetItemsMsg.class);
			// Deleting with document false and the folder item type puts the folder in the trash,
			// where it is the only deleted folder.
			List<Folder> deleted = get(alice.ok(request(GetDeletedItemsMsg.class, 4017), ItemsListMsg.class), "folders");
			assertEquals(List.of(archive), deleted.stream().map(Folder::getId).toList());
			// Passing false takes the folder out of the trash, so the deleted list is empty again.
			service.toggleFolderDeleted(archive, false, "alice", null, null, null, c);
			c.commit();
			assertTrue(((List<Folder>) get(alice.ok(request(GetDeletedItemsMsg.class, 4017), ItemsListMsg.class), "folders")).isEmpty());
		}
	}

	static welroren.mobile.portal.bo.PortalApiApp apiApp(String id, String name)
	{
		// Only the ID and the name are set, which is all createApplicationFolder needs here.
		welroren.mobile.portal.bo.PortalApiApp app = new welroren.mobile.portal.bo.PortalApiApp();
		app.setApplicationId(id);
		app.setName(name);
		return app;
	}

	@Test
	void documents() throws Exception
	{
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"); java.sql.Connection c = context.openConnection())
		{
			long inbox = store(alice, 0, "first.txt", "first").getFolderId();
			new PortalApiAppDao(context, null).insert(apiApp("app-1", "Archive"), c);
			long archive = service.createApplicationFolder("alice", "app-1", c);
			c.commit();
			// a multipart upload of two parts, and its multipart download
			String key = get(alice.ok(request(InitiateUploadMsg.class, 4029, "filename", "big.bin", "filesize", 6L, "folderId", inbox, "noOfParts", 2,
				"msgAttachmentIdentifier", ""), ObjectKeyResponseMsg.class), "objectKey");
			// Parts are numbered from 1, and the two three-byte parts add up to the declared
			// filesize of 6.
			alice.ok(request(UploadPartMsg2.class, 4043, "objectKey", key, "partNo", 1, "content", new byte[] { 1, 2, 3 }), AcknowledgeMsg.class);
			alice.ok(request(UploadPartMsg2.class, 4043, "objectKey", key, "partNo", 2, "content", new byte[] { 4, 5, 6 }), AcknowledgeMsg.class);
			// Completing joins the parts into one document whose size is 3 + 3 = 6.
			SdeDocument big = get(alice.ok(request(CompleteUploadMsg.class, 4005, "objectKey", key), SetDocumentMsg.class), "document");
			assertEquals(6L, big.getSize());
			String download = get(alice.ok(request(InitiateDownloadMsg.class, 4028, "docId", big.getId(), "noOfParts", 2, "sizeOfParts", 4),
				ObjectKeyResponseMsg.class), "objectKey");
			byte[] first = get(alice.ok(request(DownloadPartMsg.class, 4011, "objectKey", download, "partNo", 1), UploadPartMsg.class), "content");
			byte[] second = get(alice.ok(request(DownloadPartMsg.class, 4011, "objectKey", download, "partNo", 2), UploadPartMsg.class), "content");
			// The two parts must add up to exactly the six bytes in order: more than six makes put
			// throw BufferOverflowException, and fewer leaves trailing zeros that fail the
			// comparison.
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, java.nio.ByteBuffer.allocate(6).put(first).put(second).array());
			// rename and a new version
			alice.ok(request(RenameDocumentMsg.class, 4034, "docId", big.getId(), "newName", "renamed.bin"), SimpleAckMessage.class);
			byte[] v2 = "second version".getBytes(StandardCharsets.UTF_8);
			// baseSdeDocumentId makes this upload a new version of the first document rather than
			// a separate one.
			SdeDocument version2 = get(alice.ok(request(UploadSmallDocMsg2.class, 4044, "filename", "renamed.bin", "fileSize", (long) v2.length, "folderId", inbox,
				"baseSdeDocumentId", big.getId(), "content", v2, "msgAttachmentIdentifier", ""), SetDocumentMsg.class), "document");
			// a third version, sent with the second's ID
			alice.ok(request(UploadSmallDocMsg2.class, 4044, "filename", "renamed.bin", "fileSize", (long) v2.length, "folderId", inbox,
				"baseSdeDocumentId", version2.getId(), "content", v2, "msgAttachmentIdentifier", ""), SetDocumentMsg.class);
			// Asked by the first document's ID, the list holds three versions, including the
			// third, which was sent with the second version's ID.
			DocumentsMsg versions = alice.ok(request(GetDocumentVersionsMsg.class, 4018, "baseDocumentId", big.getId()), DocumentsMsg.class);
			assertEquals(3, ((List<SdeDocument>) get(versions, "documents")).size());
			GetFolderContentResultMsg listed = alice.ok(request(GetFolderContentMsg.class, 4023, "folderId", inbox), GetFolderContentResultMsg.class);
			// Versions do not show up as separate entries: the folder lists one document under the
			// new name.
			assertEquals(1, ((List<SdeDocument>) get(listed, "documents")).stream().filter(d -> d.getName().equals("renamed.bin")).count());
			// copy and move into the other folder, then delete
			SdeDocument note = store(alice, 0, "note.txt", "note");
			// With copy true the note stays in the inbox, and the answer names the new item's ID.
			ItemMoveResultMsg copied = alice.ok(request(MoveItemMsg.class, 4032, "itemIds", List.of(note.getId()), "isDocument", true, "srcFolderId", inbox,
				"targetFolderId", archive, "copy", true), ItemMoveResultMsg.class);
			long copy = ((List<Long>) get(copied, "newItemIds")).get(0);
			// With copy false the document leaves the inbox; its ID is looked up by name there.
			alice.ok(request(MoveItemMsg.class, 4032, "itemIds", List.of(first(alice, inbox, "first.txt")), "isDocument", true, "srcFolderId", inbox,
				"targetFolderId", archive, "copy", false), ItemMoveResultMsg.class);
			// The archive now holds the copy of the note and the moved document.
			assertEquals(java.util.Set.of("note.txt", "first.txt"), names(alice, archive));
			// For documents, document is true and typeOfItems is empty.
			alice.ok(request(DeleteItemMsg.class, 4009, "document", true, "itemIds", List.of(copy), "typeOfItems", List.of()), GetItemsMsg.class);
			assertEquals(java.util.Set.of("first.txt"), names(alice, archive));
			// Only the deleted copy is in the trash; the original note was not touched.
			assertEquals(List.of(copy), ((List<SdeDocument>) get(alice.ok(request(GetDeletedItemsMsg.class, 4017), ItemsListMsg.class), "documents"))
				.stream().map(SdeDocument::getId).toList());
		}
	}

	@Test
	void downloadOfNoPartCountIsOnePartWithTheWholeDocument() throws Exception
	{
		try (Client alice = new Client().login("alice"))
		{
			long id = store(alice, 0, "whole.txt", "the whole text").getId();
			// Although sizeOfParts is 4, part 1 carries all 14 bytes of the text.
			String key = get(alice.ok(request(InitiateDownloadMsg.class, 4028, "docId", id, "noOfParts", 0, "sizeOfParts", 4), ObjectKeyResponseMsg.class),
				"objectKey");
			byte[] part = get(alice.ok(request(DownloadPartMsg.class, 4011, "objectKey", key, "partNo", 1), UploadPartMsg.class), "content");
			assertEquals("the whole text", new String(part, StandardCharsets.UTF_8));
		}
	}

	static java.util.Set<String> names(Client client, long folderId) throws Exception
	{
		GetFolderContentResultMsg content = client.ok(request(GetFolderContentMsg.class, 4023, "folderId", folderId), GetFolderContentResultMsg.class);
		// Collected into a set, so two documents with the same name count once.
		return ((List<SdeDocument>) get(content, "documents")).stream().map(SdeDocument::getName).collect(java.util.stream.Collectors.toSet());
	}

	static long first(Client client, long folderId, String name) throws Exception
	{
		GetFolderContentResultMsg content = client.ok(request(GetFolderContentMsg.class, 4023, "folderId", folderId), GetFolderContentResultMsg.class);
		// Throws NoSuchElementException if no document of that name is in the folder.
		return ((List<SdeDocument>) get(content, "documents")).stream().filter(d -> d.getName().equals(name)).findFirst().orElseThrow().getId();
	}

	@Test
	void messagesAndDrafts() throws Exception
	{
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"); Client bob = new Client().login("bob"); java.sql.Connection c = context.openConnection())
		{
			SdeDocument attachment = store(alice, 0, "offer.pdf", "offer");
			alice.ok(request(SendMessageRequest.class, 4039, "receivers", List.of("bob"), "subject", "Offer", "textNote", "see attached".getBytes(),
				"docIds", List.of(attachment.getId()), "inReplyToMsgId", -1L), UploadDoneMsg.class);
			// bob's inbox holds the message, unread until he reads it
			long inbox = service.getSystemFolderId(2L, "bob", c);
			GetFolderContentResultMsg content = bob.ok(request(GetFolderContentMsg.class, 4023, "folderId", inbox), GetFolderContentResultMsg.class);
			List<welroren.mobile.portal.bo.SdeMessage> messages = get(content, "messages");
			assertEquals(List.of("Offer"), messages.stream().map(welroren.mobile.portal.bo.SdeMessage::getSubject).toList());
			assertNull(messages.get(0).getBody(), "a list carries no body");
			// the search finds the matching messages only
			SearchResponse found = bob.ok(request(SearchMessage.class, 4036, "keyWords", List.of("offer")), SearchResponse.class);
			assertEquals(List.of(messages.get(0).getId()), ((List<welroren.mobile.portal.bo.SdeMessage>) get(found, "messages")).stream()
				.map(m -> m.getId()).toList());
			// A search with no match gives an empty list, not null.
			assertEquals(List.of(), get(bob.ok(request(SearchMessage.class, 4036, "keyWords", List.of("nowhere")), SearchResponse.class), "messages"));
			// The message counts as unread before GetMessageRequest and as read after it, seen
			// through the direct connection.
			assertEquals(1, service.getUnreadMessageCount("bob", inbox, c));
			MessageResponse read = bob.ok(request(GetMessageRequest.class, 4025, "msgId", messages.get(0).getId()), MessageResponse.class);
			assertArrayEquals("see attached".getBytes(), ((welroren.mobile.portal.bo.SdeMessage) get(read, "message")).getBody());
			assertEquals(0, service.getUnreadMessageCount("bob", inbox, c));
			// deleted into the trash
			bob.ok(request(DeleteItemMsg.class, 4009, "document", false, "itemIds", List.of(messages.get(0).getId()), "typeOfItems",
				List.of(RequestDispatcher.ITEM_MESSAGE)), GetItemsMsg.class);
			// The deleted message is listed under messages in the trash.
			assertEquals(1, ((List<?>) get(bob.ok(request(GetDeletedItemsMsg.class, 4017), ItemsListMsg.class), "messages")).size());
			// a draft: stored, listed, read and deleted
			long draft = get(alice.ok(request(StoreUpdateDraftMsg.class, 4040, "draftId", -1L, "rcvSeq", List.of("bob"), "subject", "Later",
				"textNote", "draft text".getBytes()), SetDraftIdMsg.class), "draftId");
			// Indexing 0 relies on this draft being the only one.
			welroren.mobile.portal.bo.MessageDraft[] drafts = get(alice.ok(request(GetDraftListMsg.class, 4020), DraftListMsg.class), "drafts");
			assertArrayEquals("draft text".getBytes(), drafts[0].getBody());
			welroren.mobile.portal.bo.MessageDraft stored = get(alice.ok(request(GetDraftMsg.class, 4021, "draftId", draft), SaveDraftMsg.class), "draft");
			assertEquals("Later", stored.getSubject());
			alice.ok(request(DeleteDraftMsg.class, 4007, "draftId", draft), SimpleAckMessage.class);
			// After deletion the list is an empty array rather than null.
			assertEquals(0, ((welroren.mobile.portal.bo.MessageDraft[]) get(alice.ok(request(GetDraftListMsg.class, 4020), DraftListMsg.class), "drafts")).length);
			// a draft with an attachment and no receivers yet is read back with it
			long attached = get(alice.ok(request(StoreUpdateDraftMsg.class, 4040, "draftId", -1L, "subject", "Offer", "textNote", new byte[0],
				"docIds", List.of(attachment.getId())), SetDraftIdMsg.class), "draftId");
			// The draft has no receivers and an empty text, yet its attachment is kept.
			stored = get(alice.ok(request(GetDraftMsg.class, 4021, "draftId", attached), SaveDraftMsg.class), "draft");
			assertEquals(1, stored.getDocuments().length);
		}
	}

	@Test
	void sharingAFolderAndRefusingAccess() throws Exception
	{
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"); Client bob = new Client().login("bob"); java.sql.Connection c = context.openConnection())
		{
			long inbox = store(alice, 0, "shared.txt", "for bob").getFolderId();
			// not shared yet: bob is refused
			AsnMessage refused = bob.send(request(GetFolderContentMsg.class, 4023, "folderId", inbox));
			assertEquals(PortalResultMsg.class, refused.getClass());
			assertEquals(5000000, ((PortalResultMsg) refused).getResultCode());
			// alice invites bob, who accepts and then reads the folder
			alice.ok(request(FolderAccessMsg.class, 2038, "folderId", inbox, "secSignId", "bob", "canRead", true), SimpleAckMessage.class);
			// accepted false lists pending invitations, and the inbox shared just before is the
			// only one.
			List<Folder> invitations = get(bob.ok(request(GetAcceptedFoldersMsg.class, 4014, "accepted", false), FolderListMsg2.class), "folders");
			assertEquals(List.of(inbox), invitations.stream().map(Folder::getId).toList());
			// Accepted on the service directly and committed before listing over the socket.
			service.acceptSharedFolderInvitation("bob", null, null, inbox, c);
			c.commit();
			assertEquals(java.util.Set.of("shared.txt"), names(bob, inbox));
			// withdrawn again
			alice.ok(request(DeleteFolderAccessMsg.class, 4008, "folderId", inbox, "secSignIdToRemove", "bob"), DeleteFolderAccessRequestMsg.class);
			// The refusal right after withdrawal relies on the zero cache lifetime set in start().
			assertEquals(5000000, ((PortalResultMsg) bob.send(request(GetFolderContentMsg.class, 4023, "folderId", inbox))).getResultCode());
		}
	}

	@Test
	void notes() throws Exception
	{
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"); java.sql.Connection c = context.openConnection())
		{
			SdeDocument document = store(alice, 0, "a.txt", "a");
			welroren.mobile.portal.bo.Note note = service.createNote("alice", null, document.getId(), "check this".getBytes(StandardCharsets.UTF_8), null, c);
			// Updating by the note's ID replaces its text, so only the new text is listed.
			service.updateNote("alice", note.getId(), null, document.getId(), "checked".getBytes(StandardCharsets.UTF_8), null, c);
			c.commit();
			welroren.mobile.portal.bo.Note[] notes = service.getNotes("alice", null, document.getId(), true, null, c);
			assertEquals(List.of("checked"), java.util.Arrays.stream(notes).map(welroren.mobile.portal.bo.Note::getText).toList());
			service.deleteNote("alice", note.getId(), null, document.getId(), null, c);
			c.commit();
			// Once the only note is deleted, getNotes returns null rather than an empty array.
			assertNull(service.getNotes("alice", null, document.getId(), true, null, c));
		}
	}

	@Test
	void sharedLinkWithAPassword() throws Exception
	{
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"); java.sql.Connection c = context.openConnection())
		{
			SdeDocument document = store(alice, 0, "link.txt", "by link");
			welroren.mobile.portal.bo.SharedAccess link = service.createSharedAccess(document.getId(), null, null, "secret", true, false, false, false, 0, 60,
				"alice", null, null, c);
			c.commit();
			// Takes everything after "secret=" in the URL, skipping its seven characters, so this
			// assumes the value runs to the end of the URL.
			String blob = link.getUrl().substring(link.getUrl().indexOf("secret=") + 7);
			// A wrong password is refused with its own error code, and the right one below
			// resolves to the document.
			PortalException wrong = assertThrows(PortalException.class, () -> service.resolveSharedAccess(blob, "guess", false, null, c));
			assertEquals(1070007, wrong.getErrorCode());
			assertEquals(document.getId(), service.resolveSharedAccess(blob, "secret", false, null, c).getDocumentId());
			// the password changed over the socket, then the link deleted
			alice.ok(request(UpdateSharedAccessLinkMsg.class, 4042, "sharedAccessId", link.getId(), "password", "other", "retentionPeriod", 1),
				SetSharedAccessLinkMsg.class);
			// After the update over the socket, the old password no longer opens the link.
			assertThrows(PortalException.class, () -> service.resolveSharedAccess(blob, "secret", false, null, c));
			assertEquals(document.getId(), service.resolveSharedAccess(blob, "other", false, null, c).getDocumentId());
			alice.ok(request(DeleteSharedAccessLinkMsg.class, 4010, "sharedAccessId", link.getId()), SharedAccessIdMsg.class);
			// A deleted link gives a different error code from a wrong password.
			assertEquals(1070010, assertThrows(PortalException.class, () -> service.resolveSharedAccess(blob, "other", false, null, c)).getErrorCode());
		}
	}

	@Test
	void addressBookProfileAndOptions() throws Exception
	{
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"); java.sql.Connection c = context.openConnection())
		{
			service.createAddressBookEntry("alice", "bob", true, "colleague", c);
			c.commit();
			List<welroren.mobile.portal.bo.AddressBookEntry> entries = get(alice.ok(request(GetAddressBookMsg.class, 4015), SetAddressBookMsg.class),
				"entries");
			// The listing also holds the user's own entry, which the test does not create.
			assertEquals(java.util.Set.of("alice", "bob"), entries.stream().map(welroren.mobile.portal.bo.AddressBookEntry::getDescribedSecSignId)
				.collect(java.util.stream.Collectors.toSet()));
			// Deleting by the described ID leaves only the user's own entry.
			alice.ok(request(DeleteAddressBookEntryMsg.class, 4006, "describedSecSignId", "bob"), AddressBookEntryMsg2.class);
			entries = get(alice.ok(request(GetAddressBookMsg.class, 4015), SetAddressBookMsg.class), "entries");
			assertEquals(List.of("alice"), entries.stream().map(welroren.mobile.portal.bo.AddressBookEntry::getDescribedSecSignId).toList());
			// the profile at the ID server, and the portal options
			SecSignUser profile = new SecSignUser();
			profile.setFirstName("Alice");
			profile.setEmail("alice@example.org");
			// The ID server returns the stored details in the answer.
			SecSignUser stored = get(alice.ok(request(UpdateSecSignIdDetailsMsg.class, 4041, "detail", profile), SetSecSignIdDetailsMsg.class), "detail");
			assertEquals("Alice", stored.getFirstName());
			profile.setEmail("not an address");
			// An address that does not parse is refused with a non-zero code, so send is used
			// instead of ok.
			assertEquals(1008000, ((PortalResultMsg) alice.send(request(UpdateSecSignIdDetailsMsg.class, 4041, "detail", profile))).getResultCode());
			service.createOrUpdatePortalOptions("alice", true, false, true, false, true, false, true, false, true, false, true, false, true, false, true,
				"alice@example.org", c);
			// Committed before reading back, as elsewhere after direct service writes.
			c.commit();
			assertEquals("alice@example.org", service.getPortalOptions("alice", c).getEmailAddress());
		}
	}

	@Test
	void quotaHistoryAndSearch() throws Exception
	{
		try (Client alice = new Client().login("alice"))
		{
			store(alice, 0, "budget 2027.txt", "numbers");
			store(alice, 0, "holiday.txt", "beach");
			StorageQuota quota = get(alice.ok(request(GetQuotaRequest.class, 4026), QuotaResponse.class), "quota");
			// With no quota setting given, the limit is 100 * 1024 * 1024 = 104857600 bytes.
			assertEquals(100L * 1024 * 1024, quota.getMaxStorage());
			// Used storage counts content bytes only, not names: 7 + 5 = 12.
			assertEquals("numbers".length() + "beach".length(), quota.getUsedStorage());
			// A time stamp of zero asks for history from the epoch on, so every recorded action
			// qualifies.
			StatusHistoryMsg history = alice.ok(request(UserHistoryRequestMsg.class, 4045, "timeStamp", new java.util.Date(0), "userActions", true),
				StatusHistoryMsg.class);
			assertFalse(((List<?>) get(history, "history")).isEmpty());
			SearchResponse found = alice.ok(request(SearchMessage.class, 4036, "keyWords", List.of("budget")), SearchResponse.class);
			// The search matches the name, and the other document is not returned.
			assertEquals(List.of("budget 2027.txt"), ((List<SdeDocument>) get(found, "documents")).stream().map(SdeDocument::getName).toList());
		}
	}

	@Test
	void startWithoutShares() throws Exception
	{
		long id;
		try (Client alice = new Client().login("alice"))
		{
			id = store(alice, 0, "kept.txt", "kept").getId();
		}
		// Restarting keeps the database and data directory; with no share settings the document
		// can be read without any key steps.
		restart();
		try (Client alice = new Client().login("alice"))
		{
			UploadSmallDocMsg download = alice.ok(request(DownloadSmallDocMsg.class, 4012, "docId", id), UploadSmallDocMsg.class);
			assertEquals("kept", new String((byte[]) get(download, "content"), StandardCharsets.UTF_8));
		}
	}

	@Test
	void startWithShares() throws Exception
	{
		java.security.KeyPair[] admins = new java.security.KeyPair[3];
		java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// Two of the three administrators' shares are required.
		settings.setProperty(SecretShare.REQUIRED_SHARES, "2");
		for (int i = 0; i < admins.length; i++)
		{
			admins[i] = generator.generateKeyPair();
			// Administrators are numbered from 0 but starters from 1: admins[0] becomes
			// APPROVED_STARTER + "1" with the value "admin0," followed by its Base64 public key.
			settings.setProperty(SecretShare.APPROVED_STARTER + (i + 1),
				"admin" + i + "," + java.util.Base64.getEncoder().encodeToString(admins[i].getPublic().getEncoded()));
		}
		// the first start makes the key (there are no documents yet) and the administrators' shares
		restart();
		long id;
		try (Client alice = new Client().login("alice"))
		{
			id = store(alice, 0, "secret.txt", "behind the key").getId();
		}
		// The second start holds the document from before but not yet the key.
		restart();
		DocumentPermissionChecker service = portal.getService();
		try (Client alice = new Client().login("alice"))
		{
			// without the key the documents are out of reach, and the clients are told why
			PortalResultMsg waiting = (PortalResultMsg) alice.send(request(DownloadSmallDocMsg.class, 4012, "docId", id));
			assertNotEquals(0, waiting.getResultCode());
			// The server's message names the missing contributions.
			assertTrue(waiting.getServerMessage().contains("contribution"), waiting.getServerMessage());
			// A share from an ID that is not an approved starter is refused, even though the share
			// itself is valid.
			assertThrows(ServiceException.class, () -> service.poolShare("alice", share(admins[0], 1)));
			// Shares can come in any order, and each admin's share file number is its starter
			// number: admin2 sends file 3.
			assertEquals(1, service.poolShare("admin0", share(admins[0], 1)));
			assertEquals(0, service.poolShare("admin2", share(admins[2], 3)));
			// The second share, from admin2, already returned 0; the third returns -1.
			assertEquals(-1, service.poolShare("admin1", share(admins[1], 2)));
			// After two shares are pooled, the document written before the restart can be read
			// again.
			UploadSmallDocMsg download = alice.ok(request(DownloadSmallDocMsg.class, 4012, "docId", id), UploadSmallDocMsg.class);
			assertEquals("behind the key", new String((byte[]) get(download, "content"), StandardCharsets.UTF_8));
		}
	}

	/** The administrator's share as the start app gives it: the share file decrypted with the administrator's key. */
	byte[] share(java.security.KeyPair admin, int n) throws Exception
	{
		// Decryption succeeds only for a file that was encrypted to this administrator's public
		// key with PKCS#1 padding.
		javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(javax.crypto.Cipher.DECRYPT_MODE, admin.getPrivate());
		// The 1-based number in the file name matches the administrator's APPROVED_STARTER suffix.
		return rsa.doFinal(java.nio.file.Files.readAllBytes(dataDirectory.resolve("encryptedShare" + n + ".rsa")));
	}

	@Test
	void documentsInS3() throws Exception
	{
		// Started on a free port and stopped in finally, so a failing test does not leave it
		// running.
		stubs.s3.S3StandIn s3 = new stubs.s3.S3StandIn().start(0);
		try
		{
			// Switched together with the endpoint and keys below, and they take effect only at the
			// restart.
			settings.setProperty(DefaultConfigValues.PORTAL_STORAGE_TYPE, "3");
			settings.setProperty(DefaultConfigValues.PORTAL_UPLOAD_STORAGE_MODE, "3");
			settings.setProperty(BaseService.S3_ENDPOINT, s3.getEndpoint());
			settings.setProperty(BaseService.S3_ACCESS_KEY, "portal");
			settings.setProperty(BaseService.S3_SECRET_KEY, "portal-secret");
			restart();
			try (Client alice = new Client().login("alice"))
			{
				SdeDocument small = store(alice, 0, "small.txt", "in a bucket");
				String key = get(alice.ok(request(InitiateUploadMsg.class, 4029, "filename", "big.bin", "filesize", 4L, "folderId", small.getFolderId(),
					"noOfParts", 2, "msgAttachmentIdentifier", ""), ObjectKeyResponseMsg.class), "objectKey");
				alice.ok(request(UploadPartMsg2.class, 4043, "objectKey", key, "partNo", 1, "content", new byte[] { 1, 2 }), AcknowledgeMsg.class);
				alice.ok(request(UploadPartMsg2.class, 4043, "objectKey", key, "partNo", 2, "content", new byte[] { 3, 4 }), AcknowledgeMsg.class);
				SdeDocument big = get(alice.ok(request(CompleteUploadMsg.class, 4005, "objectKey", key), SetDocumentMsg.class), "document");
				// stored encrypted in the bucket, read back decrypted
				byte[] stored = s3.getObject("portal-documents", "SecSign-Port-Doc-" + small.getId());
				// ISO_8859_1 maps every byte to one character, so the plaintext search works on
				// any stored bytes.
				assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("in a bucket"));
				UploadSmallDocMsg download = alice.ok(request(DownloadSmallDocMsg.class, 4012, "docId", small.getId()), UploadSmallDocMsg.class);
				assertEquals("in a bucket", new String((byte[]) get(download, "content"), StandardCharsets.UTF_8));
				download = alice.ok(request(DownloadSmallDocMsg.class, 4012, "docId", big.getId()), UploadSmallDocMsg.class);
				// The multipart upload is also read back whole with a single small download.
				assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) get(download, "content"));
			}
		}
		finally
		{
			s3.stop();
		}
	}

	@Test
	void subscribedFolderChangesAreSent() throws Exception
	{
		try (Client alice = new Client().login("alice"); Client bob = new Client().login("bob"); java.sql.Connection c = context.openConnection())
		{
			long inbox = portal.getService().getSystemFolderId(2L, "bob", c);
			// Committed so that anything the lookup wrote is visible to the server's own
			// connections.
			c.commit();
			// The listing with subscribe true registers bob for changes to his inbox.
			bob.ok(request(GetFolderContentMsg.class, 4023, "folderId", inbox, "subscribe", true), GetFolderContentResultMsg.class);
			alice.ok(request(SendMessageRequest.class, 4039, "receivers", List.of("bob"), "subject", "Hello", "textNote", "hi".getBytes(),
				"inReplyToMsgId", -1L), UploadDoneMsg.class);
			// sent to bob without a request of his
			GetFolderContentResultMsg pushed = (GetFolderContentResultMsg) MessageFactory.read(bob.in);
			assertEquals(List.of("Hello"), ((List<welroren.mobile.portal.bo.SdeMessage>) get(pushed, "messages")).stream()
				.map(welroren.mobile.portal.bo.SdeMessage::getSubject).toList());
		}
	}

	@Test
	void requestsWithoutALoginAreRefused() throws Exception
	{
		try (Client client = new Client())
		{
			// The client has no session yet, so the request carries none.
			assertEquals(RequestDispatcher.NOT_LOGGED_IN, ((PortalResultMsg) client.send(request(GetQuotaRequest.class, 4026))).getResultCode());
			// a login the phone denies gives no session
			long authSession = ((AppAuthSessionResponse) client.send(request(RequestAuthSessionMsg.class, 4035, "userId", "bob"))).getAuthSessionId();
			idServer.deny(authSession);
			AuthSessionStateMsg state = (AuthSessionStateMsg) client.send(request(GetAuthSessionStateMsg.class, 4016, "authSessionID", authSession));
			// The denied login reports state 4 and carries no session ID.
			assertEquals(4, state.getAuthSessionState());
			assertNull(state.getPortalDesktopSessionId());
			// Still refused afterwards, because no session was set on the client.
			assertEquals(RequestDispatcher.NOT_LOGGED_IN, ((PortalResultMsg) client.send(request(GetQuotaRequest.class, 4026))).getResultCode());
		}
	}
}
