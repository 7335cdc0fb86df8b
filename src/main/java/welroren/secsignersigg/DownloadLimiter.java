package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Counts the different addresses each shared access link is used from within a period and
 * refuses a use from one address more than allowed.
 */
public class DownloadLimiter
{
	private final int maxAddresses;
	private final long periodMillis;
	/** link -> address -> time of its last use */
	private final Map<String, Map<String, Long>> uses = new HashMap<>();

	/**
	 * @param maxAddresses the most different addresses a link may be used from in the period
	 * @param periodMillis the period
	 */
	public DownloadLimiter(int maxAddresses, long periodMillis)
	{
		this.maxAddresses = maxAddresses;
		this.periodMillis = periodMillis;
	}

	/**
	 * Records a use of the link from the address.
	 *
	 * @throws DownloadLimitException if the link was used from more than the allowed different
	 *             addresses within the period (this use counted)
	 */
	public synchronized void registerAccess(String link, String owner, InetAddress address) throws DownloadLimitException
	{
		long now = System.currentTimeMillis();
		Map<String, Long> addresses = uses.computeIfAbsent(link, l -> new HashMap<>());
		for (Iterator<Long> it = addresses.values().iterator(); it.hasNext();)
		{
			if (now - it.next().longValue() > periodMillis)
			{
				it.remove();
			}
		}
		addresses.put(address == null ? "" : address.getHostAddress(), Long.valueOf(now));
		if (addresses.size() > maxAddresses)
		{
			throw new DownloadLimitException("The shared access link of '" + owner + "' was used from " + addresses.size()
					+ " different addresses, more than the " + maxAddresses + " allowed.", addresses.size());
		}
	}
}
