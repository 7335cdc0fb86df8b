package welroren.secsignersigg;

/**
 * <p>Work that runs for a session and can be watched and stopped from the admin dashboard's task
 * list: a REST request while it is served, or a longer task. The running ones are listed by the
 * {@link TaskManager}.
 */
public interface SessionOwner {

	/** The kind of task, e.g. "RestRequest"; with the hash code it names the task. */
	String getTaskType();

	/** A readable name of the task. */
	String getName();

	/** How far the task is, from 0 to 1. */
	float getProgress();

	/** The number of items processed so far. */
	long getCurNumProcessed();

	/** The number of items to process. */
	long getMaxNumProcessed();

	/** The item in process, or null. */
	String getCurItemProcessed();

	/** Whether the task has ended. */
	boolean isFinished();

	/** The thread running the task, or null when none does. */
	Thread getThread();

	/** Asks the task to stop. */
	void cancel();

	/** The id of the org the task works for. */
	Long getOrganizationId();

	/**
	 * A new session of the type (e.g. 21, an eID identification) for a flow the task starts,
	 * kept by the server.
	 *
	 * @param sessionId the session's id; null for a new one
	 * @param userName the user the session is for, or null
	 * @param restore whether an existing session of the id may be taken up
	 */
	ApplicationSession createSession(String sessionId, String userName, int type, boolean restore) throws PortalException;
}
