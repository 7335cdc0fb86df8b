package welroren.secsignersigg;

/**
 * <p>Serves one client connection of the portal's message protocol: run on a thread of its own,
 * it reads the requests from the socket, has them carried out and writes the answers back until
 * the peer closes the connection.
 */
public interface ConnectionHandler extends Runnable
{
}
