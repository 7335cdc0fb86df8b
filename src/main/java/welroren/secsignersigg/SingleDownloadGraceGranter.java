package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * <p>Keeps a removed single-access shared link usable for about an hour, from the address that
 * used it (with the same password) only; the thread drops the grants that are over.
 */
public class SingleDownloadGraceGranter extends Thread
{
	/** How long a grant lasts. */
	public static final long GRACE_MILLIS = 60L * 60L * 1000L;

	/**
	 * Requests add and look up grants while run() removes expired ones from another thread, so the
	 * map must be concurrent.
	 */
	private final Map<String, Grant> grants = new ConcurrentHashMap<>();

	public SingleDownloadGraceGranter()
	{
		super("SingleDownloadGraceGranter");
		setDaemon(true);
	}

	/**
	 * Grants the address further use of the link (secret and password) for the grace period.
	 */
	public void addGrant(String secret, String password, InetAddress address, SharedAccess access)
	{
		// A repeat grant for the same key replaces the old one and restarts the hour.
		grants.put(key(secret, password, address), new Grant(access, System.currentTimeMillis() + GRACE_MILLIS));
	}

	/**
	 * The link's access if the address has a grant for it that is not over, else null.
	 */
	public SharedAccess findGrant(String secret, String password, InetAddress address)
	{
		Grant grant = grants.get(key(secret, password, address));
		// Expiry is checked here too, since the sweep runs only once a minute. A grant still holds
		// at exactly its until millisecond.
		return grant == null || grant.until < System.currentTimeMillis() ? null : grant.access;
	}

	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			long now = System.currentTimeMillis();
			// A ConcurrentHashMap's values iterator allows remove() while other threads write.
			for (Iterator<Grant> it = grants.values().iterator(); it.hasNext();)
			{
				if (it.next().until < now)
				{
					it.remove();
				}
			}
			try
			{
				Thread.sleep(60_000L);
			}
			catch (InterruptedException e)
			{
				// An interrupt during sleep ends the thread, since sleep clears the interrupt flag
				// the loop tests.
				return;
			}
		}
	}

	private static String key(String secret, String password, InetAddress address)
	{
		// Parts are joined by newlines. A null password and an empty one give the same key, and so
		// do a null address and an address with an empty host string.
		return secret + "\n" + Objects.toString(password, "") + "\n" + (address == null ? "" : address.getHostAddress());
	}

	private static final class Grant
	{
		final SharedAccess access;
		final long until;

		Grant(SharedAccess access, long until)
		{
			this.access = access;
			this.until = until;
		}
	}
}
