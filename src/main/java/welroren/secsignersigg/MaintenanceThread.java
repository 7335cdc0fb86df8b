package welroren.secsignersigg;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Cleans up the desktop clients' transfers that were left unfinished: every interval it
 * aborts the pending uploads, closes the pending downloads and drops the pending message
 * attachments that have not been used for longer than the age.
 */
public class MaintenanceThread extends Thread
{
	private final long intervalMillis;
	private final long ageMillis;
	private final Map<String, UploadPart> uploads;
	private final Map<String, MultipartDownload> downloads;
	private final Map<String, UploadSession> attachments;

	/**
	 * @param database the context of the database (the server's context)
	 * @param databaseConfig the server's settings
	 * @param interval how often to clean up, in seconds
	 * @param age the age in seconds from which a pending transfer is dropped
	 * @param uploads the pending uploads by object key (synchronized)
	 * @param downloads the pending downloads by object key (synchronized)
	 * @param attachments the pending message attachments by key (synchronized)
	 */
	public MaintenanceThread(RequestContext context, RequestContext database, DefaultConfigValues databaseConfig, int interval, int age,
			Map<String, UploadPart> uploads, Map<String, MultipartDownload> downloads, Map<String, UploadSession> attachments)
	{
		super("PortalMaintenance" + ThreadNameUtils.objectId(database) + '>' + ThreadNameUtils.instanceName());
		setDaemon(true);
		// At least one second, so an interval of 0 or less cannot make the loop spin without
		// sleeping; e.g. 0 gives 1000 ms.
		this.intervalMillis = Math.max(1, interval) * 1000L;
		// Not bounded: an age of 0 drops every transfer last used before the moment the cleanup
		// starts.
		this.ageMillis = age * 1000L;
		this.uploads = uploads;
		this.downloads = downloads;
		this.attachments = attachments;
	}

	@Override
	public void run()
	{
		Log.info("The cleanup of pending desktop transfers runs every " + intervalMillis / 1000 + " s and drops those unused for " + ageMillis / 1000 + " s.");
		while (!isInterrupted())
		{
			// An interrupt during the sleep ends the thread at once; one arriving during cleanup
			// is seen by the loop test.
			try
			{
				Thread.sleep(intervalMillis);
			}
			catch (InterruptedException e)
			{
				return;
			}
			// The cutoff is taken once per run, e.g. an age of 3600 s gives now minus 3,600,000
			// ms.
			cleanup(System.currentTimeMillis() - ageMillis);
		}
	}

	/**
	 * Drops the transfers last used before the time (milliseconds since 1970).
	 */
	void cleanup(long before)
	{
		// Each map's lock is held only while it is scanned; iterating a synchronized map needs its
		// lock held by hand.
		synchronized (uploads)
		{
			for (Iterator<Map.Entry<String, UploadPart>> i = uploads.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry<String, UploadPart> e = i.next();
				if (older(e.getValue().getLastAccess(), before))
				{
					Log.info("Aborting the unfinished upload " + e.getKey() + ".");
					e.getValue().abort();
					// Removal through the iterator, since removing through the map while iterating
					// would fail.
					i.remove();
				}
			}
		}
		synchronized (downloads)
		{
			for (Iterator<Map.Entry<String, MultipartDownload>> i = downloads.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry<String, MultipartDownload> e = i.next();
				if (older(e.getValue().getLastAccess(), before))
				{
					Log.info("Closing the unfinished download " + e.getKey() + ".");
					e.getValue().close();
					i.remove();
				}
			}
		}
		synchronized (attachments)
		{
			for (Iterator<Map.Entry<String, UploadSession>> i = attachments.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry<String, UploadSession> e = i.next();
				// Attachments go by last modification, not last access.
				if (older(e.getValue().getLastModified(), before))
				{
					Log.info("Dropping the unsent message attachments " + e.getKey() + ".");
					// Only dropped from the map; unlike uploads and downloads, nothing is aborted
					// or closed.
					i.remove();
				}
			}
		}
	}

	private static boolean older(Date date, long before)
	{
		// A transfer with no time is never dropped.
		return date != null && date.getTime() < before;
	}
}
