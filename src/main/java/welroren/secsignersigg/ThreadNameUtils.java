package welroren.secsignersigg;

/**
 * <p>Parts of the names of the server's own threads, so that a thread dump tells which object
 * runs in a thread and which thread started it.
 */
public final class ThreadNameUtils
{
	private ThreadNameUtils()
	{
	}

	/**
	 * The object's identity as "@" and its hex identity hash, e.g. "@1b6d3586".
	 */
	public static String objectId(Object o)
	{
		// The identity hash ignores any overridden hashCode and is not guaranteed to be unique.
		return "@" + Integer.toHexString(System.identityHashCode(o));
	}

	/**
	 * The name of the current thread (the one that creates a new thread).
	 */
	public static String instanceName()
	{
		// This names the starter only when called on the thread that creates the new one.
		return Thread.currentThread().getName();
	}

	/**
	 * The name of the thread.
	 */
	public static String threadName(Thread thread)
	{
		return thread.getName();
	}
}
