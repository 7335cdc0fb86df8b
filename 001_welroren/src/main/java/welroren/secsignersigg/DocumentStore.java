package welroren.secsignersigg;

/**
 * <p>The document store of a session: reads the documents of the portal through the server's
 * context and the database thread of the request it was made for.
 */
public class DocumentStore
{
	private final RequestContext context;
	private final DbContext dbContext;

	/**
	 * Makes the store of the current request.
	 */
	public DocumentStore()
	{
		this(RequestContext.current(), DbContext.current());
	}

	public DocumentStore(RequestContext context, DbContext dbContext)
	{
		this.context = context;
		this.dbContext = dbContext;
	}
}
