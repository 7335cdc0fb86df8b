package welroren.secsignersigg;

/**
 * <p>The request of a page that no REST handler serves (e.g. the dashboard's start page), as a
 * task of the user's session while it is rendered.
 */
public class PageRequest implements SessionOwner
{
	private final String path;
	private final ApplicationSession session;
	/**
	 * Captured when the object is built, so it must be built on the rendering thread; cancel
	 * interrupts that thread.
	 */
	private final Thread thread = Thread.currentThread();
	/**
	 * Volatile so that finish on the rendering thread is seen by other threads reading progress or
	 * cancelling.
	 */
	private volatile boolean finished;

	/**
	 * @param path     the path of the page, e.g. "/rest/signatureportal/v1/ui/Dashboard/"
	 * @param session  the session of the user, or null
	 */
	public PageRequest(String path, ApplicationSession session)
	{
		this.path = path;
		this.session = session;
	}

	/** The session of the page's user, or null. */
	public ApplicationSession getSession()
	{
		return session;
	}

	/** Marks the page rendered. */
	public void finish()
	{
		finished = true;
	}

	@Override
	public String getTaskType()
	{
		return "PageRequest";
	}

	@Override
	public String getName()
	{
		return path;
	}

	@Override
	public float getProgress()
	{
		return finished ? 1f : 0f;
	}

	@Override
	public long getCurNumProcessed()
	{
		return finished ? 1L : 0L;
	}

	@Override
	public long getMaxNumProcessed()
	{
		return 1L;
	}

	@Override
	public String getCurItemProcessed()
	{
		return path;
	}

	@Override
	public boolean isFinished()
	{
		return finished;
	}

	@Override
	public Thread getThread()
	{
		// After finish there is no thread to give, so cancel then interrupts nothing.
		return finished ? null : thread;
	}

	/** Stops the rendering: interrupts its thread. */
	@Override
	public void cancel()
	{
		Thread running = getThread();
		if (running != null)
		{
			running.interrupt();
		}
	}

	@Override
	public Long getOrganizationId()
	{
		return session == null ? null : session.getOrgId();
	}

	/**
	 * The page's own session, taken up when it has the id (any id when null); a page request makes
	 * no other sessions.
	 *
	 * @throws PortalException (500) for any other session
	 */
	@Override
	public ApplicationSession createSession(String sessionId, String userName, int type, boolean restore) throws PortalException
	{
		// Only a restore returns the session, and a null id matches it. With no session, every
		// call throws.
		if (restore && session != null && (sessionId == null || sessionId.equals(session.getSessionId())))
		{
			return session;
		}
		throw new PortalException("The page " + path + " makes no sessions.", 500);
	}
}
