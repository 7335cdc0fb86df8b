package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import welroren.mobile.portal.bo.FolderStatus;

/**
 * <p>Watches the folders desktop clients subscribed to (a folder content request with the
 * subscribe flag): every interval ({@value #INTERVAL}, seconds) it looks at the folders' last
 * change, and sends each subscribed client the folder's new content when it changed since.
 */
public class FolderWatcher extends Thread
{
	public static final String INTERVAL = "secsignidportal.folderwatcher.interval";

	/** One client's subscription to a folder. */
	private static final class Subscription
	{
		final PortalSession session;
		final String secSignId;
		/**
		 * volatile so the watcher thread sees the value set when the subscription was made.
		 */
		volatile Date seen;

		Subscription(PortalSession session, String secSignId, Date seen)
		{
			this.session = session;
			this.secSignId = secSignId;
			this.seen = seen;
		}
	}

	private final RequestContext context;
	private final DocumentPermissionChecker service;
	private final long intervalMillis;
	private final Map<Long, List<Subscription>> subscriptions = new ConcurrentHashMap<>();

	public FolderWatcher(RequestContext context, DocumentPermissionChecker service)
	{
		super("PortalFolderWatcher" + ThreadNameUtils.objectId(service) + '>' + ThreadNameUtils.instanceName());
		// Daemon, so a running watcher does not keep the JVM alive.
		setDaemon(true);
		this.context = context;
		this.service = service;
		// Values below 1 are raised to 1 second. The default of 5 gives 5000 ms.
		this.intervalMillis = Math.max(1, context.getConfiguration().getIntProperty(INTERVAL, 5)) * 1000L;
	}

	/**
	 * The client of the session (logged in as the SecSign ID) is sent the folder's content
	 * whenever it changes from now on.
	 */
	public void subscribe(long folderId, String secSignId, PortalSession session, Connection connection)
	{
		// The last change at subscription time is the baseline, so only later changes are sent. A
		// null baseline sends the first change that is found.
		subscriptions.computeIfAbsent(folderId, id -> new CopyOnWriteArrayList<>())
			.add(new Subscription(session, secSignId, lastChange(folderId, connection)));
		Log.debug("SecSign ID '" + secSignId + "' subscribed to the changes of the folder with ID " + folderId + ".");
	}

	/**
	 * Ends the session's subscriptions.
	 */
	public void unsubscribe(PortalSession session)
	{
		for (List<Subscription> list : subscriptions.values())
		{
			// Sessions are compared by identity, so only this session object's subscriptions are
			// removed.
			list.removeIf(s -> s.session == session);
		}
		// Empty lists are removed so that a round with no subscribers skips the database.
		subscriptions.values().removeIf(List::isEmpty);
	}

	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			try
			{
				Thread.sleep(intervalMillis);
			}
			catch (InterruptedException e)
			{
				// The exception clears the interrupt flag, so the loop condition would not see it.
				// Returning ends the thread.
				return;
			}
			if (subscriptions.isEmpty())
			{
				continue;
			}
			// Each round opens one connection and closes it afterwards. A failed round is logged,
			// and the next round still runs.
			try (Connection connection = context.openConnection())
			{
				check(connection);
			}
			catch (Exception e)
			{
				Log.error(e, "Could not look for changes of the subscribed folders");
			}
		}
	}

	/**
	 * Sends the clients the content of their folders that changed since they last saw it.
	 */
	void check(Connection connection)
	{
		for (Map.Entry<Long, List<Subscription>> entry : subscriptions.entrySet())
		{
			Date changed = lastChange(entry.getKey(), connection);
			// Walks a copy while subscriptions are removed from the live list.
			for (Subscription s : new ArrayList<>(entry.getValue()))
			{
				if (!s.session.isOpen())
				{
					entry.getValue().remove(s);
				}
				else if (changed != null && (s.seen == null || changed.after(s.seen)))
				{
					// seen is updated before the send, so a failed send is not retried for the
					// same change.
					s.seen = changed;
					try
					{
						s.session.send(RequestDispatcher.folderContent(service, s.secSignId, entry.getKey(), s.session.getClientAddress(), connection));
					}
					catch (PortalException | IOException e)
					{
						Log.warn("Could not send SecSign ID '" + s.secSignId + "' the changed content of the folder with ID " + entry.getKey() + ": " + e.getMessage());
						// A failed send ends this subscription, and later changes are not sent to
						// it.
						entry.getValue().remove(s);
					}
				}
			}
		}
	}

	private Date lastChange(long folderId, Connection connection)
	{
		FolderStatus pattern = new FolderStatus();
		pattern.setFolderId(folderId);
		try
		{
			List<FolderStatus> found = new FolderStatusDao(context, null).find(pattern, connection);
			// Only the first status found is used. No status means no change is known.
			return found.isEmpty() ? null : found.get(0).getLastModified();
		}
		catch (Exception e)
		{
			Log.warn("Could not read the status of the folder with ID " + folderId + ": " + e.getMessage());
			// A failed read counts as no change, so nothing is sent for the folder this round.
			return null;
		}
	}
}
