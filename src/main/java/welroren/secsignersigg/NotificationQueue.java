package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>The signer notifications held back until their portfolio runs (the workflow configuration's
 * "notify signers delayed"): queued mail tasks, sent one after the other on a thread of their own
 * when the queue is woken up.
 */
public final class NotificationQueue
{
	private final List<Callable<Void>> pending = new ArrayList<>();

	/**
	 * One daemon thread sends the tasks in submit order and does not keep the JVM running at exit.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "workflow-notifications");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Holds the mail task (of the WorkflowMailer, which opens its own connection) back.
	 */
	public synchronized void add(Callable<Void> task)
	{
		pending.add(task);
	}

	/**
	 * Sends the notifications held back; a task that fails is logged.
	 */
	public synchronized void wakeUp()
	{
		// Failures are caught per task, so one failed mail does not stop the tasks after it.
		for (Callable<Void> task : pending)
		{
			sender.submit(() -> {
				try
				{
					return task.call();
				}
				catch (Exception e)
				{
					Log.error(e, "A delayed workflow notification failed.");
					return null;
				}
			});
		}
		// The list is cleared under the same lock, so each queued task is submitted once, and add
		// waits until the list has been handed over.
		pending.clear();
	}
}
