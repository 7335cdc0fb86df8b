package welroren.secsignersigg;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>The portal document service on its socket: made and started at the server's start, it
 * listens on the port of the settings ({@value #PORT}) and hands each connection of a desktop
 * client to the service's {@link DocumentPermissionChecker#openSession(Socket) session}. The
 * service's container factory becomes the server's ({@link ContextHolder}).
 */
public final class PortalServer
{
	/** The port of the portal's desktop protocol; 0 takes any free port. */
	public static final String PORT = "secsignidportal.portal.port";

	private final DocumentPermissionChecker service;
	private final ServerSocket serverSocket;
	private final ExecutorService sessions;

	private PortalServer(DocumentPermissionChecker service, ServerSocket serverSocket, ExecutorService sessions)
	{
		this.service = service;
		this.serverSocket = serverSocket;
		this.sessions = sessions;
	}

	/**
	 * Makes and starts the document service (with the ID server's auth sessions) and listens on
	 * the port.
	 *
	 * @throws ConfigException if the settings name no ID server, or the service cannot get its
	 *         document key
	 */
	public static PortalServer start(RequestContext context, int port) throws ConfigException, IOException
	{
		DocumentPermissionChecker service;
		// The connection is only used while the service is made. It is committed before the try
		// block closes it, so the constructor's database work does not depend on what the driver
		// does on close.
		try (Connection connection = context.openConnection())
		{
			service = new DocumentPermissionChecker(context, context.getAuthService(), 0, connection);
			connection.commit();
		}
		catch (java.sql.SQLException e)
		{
			throw new ConfigException("Cannot open the database for the portal document service: " + e.getMessage(), e);
		}
		// Started before the container factory is registered and before the socket accepts, so no
		// session meets an unstarted service.
		service.start();
		ContextHolder.setContainerFactory(new PortalContainerFactory(context, service));
		AtomicInteger count = new AtomicInteger();
		// Session threads are DbContext instances named portal-1, portal-2 and so on. A cached
		// pool adds a thread whenever all are busy, so its size follows the number of open
		// sessions.
		ExecutorService sessions = Executors.newCachedThreadPool(task -> new DbContext(task, "portal-" + count.incrementAndGet()));
		// Port 0 binds any free port, and getPort reports the one that was taken.
		PortalServer server = new PortalServer(service, new ServerSocket(port), sessions);
		Thread acceptor = new Thread(server::accept, "portal-listener");
		// A daemon thread does not keep the JVM running.
		acceptor.setDaemon(true);
		acceptor.start();
		Log.info("The portal document service listens on port " + server.getPort());
		return server;
	}

	private void accept()
	{
		// The loop ends only when the socket is closed. stop() closes it, the blocked accept then
		// throws SocketException, and the loop sees isClosed.
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				sessions.execute(service.openSession(socket));
			}
			catch (SocketException e)
			{
				Log.debug("The portal listener stopped: " + e.getMessage());
			}
			catch (IOException e)
			{
				// Other I/O errors are logged and accepting goes on.
				Log.error(e, "The portal listener could not accept a connection");
			}
		}
	}

	public DocumentPermissionChecker getService()
	{
		return service;
	}

	/** The port the service listens on. */
	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** Stops listening and ends the sessions. */
	public void stop()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			Log.warn("Could not close the portal listener: " + e.getMessage());
		}
		// shutdownNow interrupts the running sessions and does not wait for them to end.
		sessions.shutdownNow();
	}
}
