package welroren.secsignersigg;

/**
 * <p>A thread of the server that serves requests on the database. Objects of the request it
 * serves (its connection, its session) are registered in the thread's request registry of the
 * {@link ServiceLocator}; services that hold a DbContext are therefore request-scoped.
 */
public class DbContext extends Thread
{
	public DbContext(Runnable target, String name)
	{
		super(target, name);
	}

	/** The request the thread serves now, or null between requests. */
	private volatile RequestInfo request;

	/**
	 * The request the thread serves now, or null between requests.
	 */
	public RequestInfo getRequest()
	{
		return request;
	}

	public void setRequest(RequestInfo request)
	{
		this.request = request;
		// A new request starts with no org, so the previous request's org never carries over to
		// it.
		this.orgId = null;
	}

	/** The org of the session of the request the thread serves, or null. */
	private volatile Long orgId;

	/**
	 * The org of the session of the request the thread serves, once its handler knows it; null
	 * between requests and for requests outside a session.
	 */
	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		// Its handler sets this once it knows the session's org; the fields are volatile so other
		// threads see the current value.
		this.orgId = orgId;
	}

	/**
	 * The current thread if it is a DbContext, else null.
	 */
	public static DbContext current()
	{
		Thread t = Thread.currentThread();
		// Null on any thread that was not created as a DbContext.
		return t instanceof DbContext ? (DbContext) t : null;
	}
}
