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
	@TempDir
	Path dataDirectory;

	IdServerStandIn idServer;
	PortalServer portal;
	RequestContext context;

	@BeforeEach
	void start() throws Exception
	{
		idServer = new IdServerStandIn("alice", "bob");
		Properties settings = new Properties();
		settings.setProperty(DefaultConfigValues.DATA_DIRECTORY, dataDirectory.toString());
		settings.setProperty(DefaultConfigValues.DATABASE_URL, "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		settings.setProperty(DefaultConfigValues.ID_SERVER_URL, idServer.start(0));
		settings.setProperty(PortalServer.PORT, "0");
		context = ServerMain.start(settings);
		portal = ServerMain.startPortal(context);
	}

	@AfterEach
	void stop()
	{
		portal.stop();
		idServer.stop();
	}

	/** A desktop client on the portal's socket. */
	class Client implements AutoCloseable
	{
		final Socket socket;
		final InputStream in;
		byte[] session;

		Client() throws Exception
		{
			socket = new Socket("localhost", portal.getPort());
			in = new BufferedInputStream(socket.getInputStream());
		}

		/** Logs in as the SecSign ID, the user's phone accepting. */
		Client login(String secSignId) throws Exception
		{
			RequestAuthSessionMsg request = new RequestAuthSessionMsg(4035, 1);
			set(request, "userId", secSignId);
			long authSession = ((AppAuthSessionResponse) send(request)).getAuthSessionId();
			idServer.accept(authSession);
			GetAuthSessionStateMsg state = new GetAuthSessionStateMsg(4016, 1);
			set(state, "authSessionID", authSession);
			session = ((AuthSessionStateMsg) send(state)).getPortalDesktopSessionId();
			assertNotNull(session);
			return this;
		}

		AsnMessage send(AsnMessage request) throws Exception
		{
			request.setSessionId(session);
			request.writeTo(socket.getOutputStream());
			return MessageFactory.read(in);
		}

		/** Sends the request and returns its answer, which must be a success. */
		<T extends AsnMessage> T ok(AsnMessage request, Class<T> answerType) throws Exception
		{
			AsnMessage answer = send(request);
			assertEquals(0, ((PortalResultMsg) answer).getResultCode(), () -> ((PortalResultMsg) answer).getServerMessage());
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
		T message = type.getConstructor(int.class, int.class).newInstance(number, 1);
		for (int i = 0; i < fields.length; i += 2)
		{
			set(message, (String) fields[i], fields[i + 1]);
		}
		return message;
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			}
			catch (NoSuchFieldException e)
			{
				// in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	@Test
	void storeListAndDownloadADocument() throws Exception
	{
		try (Client alice = new Client().login("alice"))
		{
			byte[] text = "the first document".getBytes(StandardCharsets.UTF_8);
			SetDocumentMsg stored = alice.ok(request(UploadSmallDocMsg2.class, 4044, "filename", "a.txt", "fileSize", (long) text.length,
				"folderId", 0L, "content", text, "msgAttachmentIdentifier", ""), SetDocumentMsg.class);
			SdeDocument document = get(stored, "document");
			assertEquals("a.txt", document.getName());
			List<Folder> folders = get(alice.ok(request(GetFoldersRequest.class, 4024), GetFoldersMsg.class), "folders");
			Folder inbox = folders.stream().filter(f -> f.getId().equals(document.getFolderId())).findFirst().orElseThrow();
			assertEquals("Inbox", inbox.getName());
			UploadSmallDocMsg download = alice.ok(request(DownloadSmallDocMsg.class, 4012, "docId", document.getId()), UploadSmallDocMsg.class);
			assertArrayEquals(text, (byte[]) get(download, "content"));
		}
	}
}
