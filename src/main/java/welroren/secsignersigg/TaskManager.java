package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>The tasks running in the server: REST requests while they are served and longer tasks. The
 * admin dashboard lists them and may cancel them.
 */
public final class TaskManager {

	private static final TaskManager instance = new TaskManager();

	/**
	 * Request threads add and remove tasks while the dashboard iterates, so copy-on-write avoids
	 * locking.
	 */
	private final List<SessionOwner> tasks = new CopyOnWriteArrayList<>();

	private TaskManager() {
	}

	public static TaskManager getInstance() {
		return instance;
	}

	/** Adds a running task. */
	public void add(final SessionOwner task) {
		tasks.add(task);
	}

	/** Removes a task that has ended. */
	public void remove(final SessionOwner task) {
		// Removes only the first entry equal to the task.
		tasks.remove(task);
	}

	/** The running tasks, as a copy. */
	public Iterable<SessionOwner> getTasks() {
		// A snapshot; tasks added or removed later do not change it.
		return new ArrayList<>(tasks);
	}
}
