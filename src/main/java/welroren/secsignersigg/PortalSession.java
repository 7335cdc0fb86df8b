package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;

/**
 * <p>One connection of a desktop client to the portal document service: reads the client's
 * requests (ASN.1 messages, see {@link MessageFactory}) one after the other, has the
 * {@link RequestDispatcher} answer each and writes the answer back, until the client closes the
 * connection. Folder changes the client subscribed to are pushed on the same connection.
 */
public class PortalSession implements ConnectionHandler
{
	/** What the administrators of the portal are asked to do, while it waits for them. */
	private static volatile String announcement;

	private final RequestDispatcher dispatcher;
	private final Socket socket;
	private final Long peerId;
	/**
	 * Set by run when the connection starts. send writes to it, so a message can only be sent once
	 * run is under way.
	 */
	private OutputStream out;

	/**
	 * @param peerId the number of the client's certificate (TLS), or null
	 */
	public PortalSession(RequestDispatcher dispatcher, Socket socket, Long peerId)
	{
		this.dispatcher = dispatcher;
		this.socket = socket;
		this.peerId = peerId;
	}

	/**
	 * Tells the portal's users (and the log) what the administrators must do: it goes to the
	 * clients with the answers as the server's message while the document key is missing.
	 */
	public static void announce(String message, RequestContext context)
	{
		Log.notice(message);
		// Volatile, because the message is set on one thread and read by the threads of every open
		// session.
		announcement = message;
	}

	/**
	 * The message of {@link #announce}, or null.
	 */
	static String getAnnouncement()
	{
		return announcement;
	}

	/**
	 * The address of the client.
	 */
	public InetAddress getClientAddress()
	{
		return socket.getInetAddress();
	}

	public Long getPeerId()
	{
		return peerId;
	}

	public boolean isOpen()
	{
		return !socket.isClosed();
	}

	@Override
	public void run()
	{
		Log.debug("Portal client connected from " + socket.getRemoteSocketAddress() + (peerId == null ? "" : " (peer " + peerId + ")") + ".");
		// The try closes the socket before the catch and finally blocks run, so closed is always
		// told about a connection that is already closed.
		try (Socket s = socket)
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
			// read returns null when the client ends the stream, which ends the session normally.
			for (AsnMessage request = MessageFactory.read(in); request != null; request = MessageFactory.read(in))
			{
				send(dispatcher.dispatch(this, request));
			}
		}
		catch (ParseException e)
		{
			Log.warn("Closing the portal client connection from " + socket.getRemoteSocketAddress() + ": " + e.getMessage());
		}
		catch (SocketException e)
		{
			// This catch must stay ahead of IOException, which SocketException extends. A reset or
			// closed socket is logged at debug level only.
			Log.debug("The portal client connection from " + socket.getRemoteSocketAddress() + " ended: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.warn(e, "The portal client connection from " + socket.getRemoteSocketAddress() + " failed");
		}
		finally
		{
			dispatcher.closed(this);
		}
	}

	/**
	 * Writes a message to the client (an answer, or a pushed folder change).
	 */
	void send(AsnMessage message) throws IOException
	{
		ASNSequence encoded;
		try
		{
			encoded = message.encode();
		}
		catch (ParseException | RuntimeException e)
		{
			Log.error(e, "Cannot encode the " + message.getTypeName());
			// Each request still gets exactly one answer: a message that cannot be encoded is
			// replaced by a FAILED result carrying the reason.
			PortalResultMsg failure = new PortalResultMsg(RequestDispatcher.FAILED);
			failure.setServerMessage("The answer could not be encoded: " + e.getMessage());
			try
			{
				encoded = failure.encode();
			}
			catch (ParseException f)
			{
				throw new IOException("Cannot encode the failure of the " + message.getTypeName() + ": " + f.getMessage(), f);
			}
		}
		// Encoding happens outside the lock and only the write is serialized, so a pushed folder
		// change and an answer never interleave their bytes.
		synchronized (this)
		{
			encoded.encodeTo(out);
			out.flush();
		}
	}
}
