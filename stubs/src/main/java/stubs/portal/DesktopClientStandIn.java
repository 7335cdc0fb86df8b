/*
 * Stand-in for the portal's desktop client (a program of its own, not in this tree): a short
 * client of the portal document service's socket that speaks the protocol with the project's own
 * message classes. It logs in with a SecSign ID (the user accepts on the phone, here the ID server
 * stand-in's POST /phone/<auth session id>/accept), stores a file in the user's inbox, lists the
 * folders and reads the file back.
 * Run: DesktopClientStandIn <host> <port> <SecSign ID> <file>
 */
package stubs.portal;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.secsignersigg.AppAuthSessionResponse;
import welroren.secsignersigg.AsnMessage;
import welroren.secsignersigg.AuthSessionStateMsg;
import welroren.secsignersigg.DownloadSmallDocMsg;
import welroren.secsignersigg.GetAuthSessionStateMsg;
import welroren.secsignersigg.GetFoldersMsg;
import welroren.secsignersigg.GetFoldersRequest;
import welroren.secsignersigg.MessageFactory;
import welroren.secsignersigg.PortalResultMsg;
import welroren.secsignersigg.RequestAuthSessionMsg;
import welroren.secsignersigg.SetDocumentMsg;
import welroren.secsignersigg.UploadSmallDocMsg;
import welroren.secsignersigg.UploadSmallDocMsg2;

public class DesktopClientStandIn implements AutoCloseable
{
	/** The auth session state of an accepted login. */
	private static final int AUTHENTICATED = 3;

	private final Socket socket;
	private final InputStream in;
	private byte[] session;

	public DesktopClientStandIn(String host, int port) throws Exception
	{
		socket = new Socket(host, port);
		in = new BufferedInputStream(socket.getInputStream());
	}

	public static void main(String[] args) throws Exception
	{
		try (DesktopClientStandIn client = new DesktopClientStandIn(args[0], Integer.parseInt(args[1])))
		{
			client.login(args[2]);
			Path file = Path.of(args[3]);
			byte[] content = Files.readAllBytes(file);
			SdeDocument stored = client.<SetDocumentMsg>call(message(new UploadSmallDocMsg2(4044, 1), "filename", file.getFileName().toString(),
				"fileSize", (long) content.length, "content", content, "msgAttachmentIdentifier", "")).get("document");
			System.out.println("Stored '" + stored.getName() + "' as document " + stored.getId() + " in folder " + stored.getFolderId() + ".");
			for (Folder folder : client.<GetFoldersMsg>call(new GetFoldersRequest(4024, 1)).<List<Folder>>get("folders"))
			{
				System.out.println("Folder " + folder.getId() + " '" + folder.getName() + "'");
			}
			byte[] read = client.<UploadSmallDocMsg>call(message(new DownloadSmallDocMsg(4012, 1), "docId", stored.getId())).get("content");
			System.out.println("Read back " + read.length + " bytes: " + (java.util.Arrays.equals(read, content) ? "the same" : "DIFFERENT") + ".");
		}
	}

	/**
	 * Logs in: asks for an auth session of the SecSign ID and waits until the user accepts it.
	 */
	public void login(String secSignId) throws Exception
	{
		long authSession = this.<AppAuthSessionResponse>call(message(new RequestAuthSessionMsg(4035, 1), "userId", secSignId)).getAuthSessionId();
		System.out.println("Accept the login on the phone: auth session " + authSession);
		while (session == null)
		{
			Thread.sleep(1000);
			Answer<AuthSessionStateMsg> state = call(message(new GetAuthSessionStateMsg(4016, 1), "authSessionID", authSession));
			if (state.getAuthSessionState() == AUTHENTICATED)
			{
				session = state.getPortalDesktopSessionId();
			}
			else if (state.getAuthSessionState() != 1)
			{
				throw new IllegalStateException("The login ended in state " + state.getAuthSessionState());
			}
		}
		System.out.println("Logged in as " + secSignId + ".");
	}

	/**
	 * Sends the request in the session and returns its answer.
	 *
	 * @throws IllegalStateException if the portal refuses the request
	 */
	@SuppressWarnings("unchecked")
	public <T extends PortalResultMsg> Answer<T> call(AsnMessage request) throws Exception
	{
		request.setSessionId(session);
		request.writeTo(socket.getOutputStream());
		PortalResultMsg answer = (PortalResultMsg) MessageFactory.read(in);
		if (answer.getResultCode() != 0)
		{
			throw new IllegalStateException("The portal refused the " + request.getTypeName() + " (" + answer.getResultCode() + "): " + answer.getServerMessage());
		}
		return new Answer<>((T) answer);
	}

	/** An answer, whose fields (which its class keeps for the client) are read by name. */
	public static final class Answer<T>
	{
		private final T message;

		Answer(T message)
		{
			this.message = message;
		}

		public long getAuthSessionId()
		{
			return ((AppAuthSessionResponse) message).getAuthSessionId();
		}

		public int getAuthSessionState()
		{
			return ((AuthSessionStateMsg) message).getAuthSessionState();
		}

		public byte[] getPortalDesktopSessionId()
		{
			return ((AuthSessionStateMsg) message).getPortalDesktopSessionId();
		}

		@SuppressWarnings("unchecked")
		public <V> V get(String field) throws ReflectiveOperationException
		{
			Field f = message.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (V) f.get(message);
		}
	}

	/**
	 * The request with its fields set (the message classes read them from the wire only).
	 */
	static <M extends AsnMessage> M message(M request, Object... fields) throws ReflectiveOperationException
	{
		for (int i = 0; i < fields.length; i += 2)
		{
			Field f = request.getClass().getDeclaredField((String) fields[i]);
			f.setAccessible(true);
			f.set(request, fields[i + 1]);
		}
		return request;
	}

	@Override
	public void close() throws Exception
	{
		socket.close();
	}
}
