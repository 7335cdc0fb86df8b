package welroren.secsignersigg;

/**
 * <p>Data access for a link table: each row links two entities by their ids, and the pair is the
 * row's key (the entity's key fields); the table has no generated id column.
 *
 * @param <T> the link entity class
 */
public abstract class AbstractLinkDao<T extends BaseConfig> extends BaseDao<T>
{
	/**
	 * Link rows are keyed by the pair of linked ids, never by a generated id.
	 */
	public AbstractLinkDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected boolean hasIdColumn()
	{
		return false;
	}
}
