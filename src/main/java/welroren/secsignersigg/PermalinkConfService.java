package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPermalinkConf;

/**
 * <p>Stores the permalink settings of workflow templates.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class PermalinkConfService
{
	@Inject
	private RequestContext requestContext;
	@Inject
	private Connection connection;

	/**
	 * Stores the settings (new ones get their id, which the transfer object takes).
	 *
	 * @throws PortalException if they cannot be stored
	 */
	public void save(PermalinkConf conf) throws PortalException
	{
		// The DAO works on a business object copied from the transfer object, not on conf itself.
		WflPermalinkConf stored = TransferObject.toBusinessObject(conf, new WflPermalinkConf());
		try
		{
			// The DAO gets no DbContext and works on this request's connection.
			new PermalinkConfDao(requestContext, null).insertOrUpdate(stored, connection);
		}
		catch (SQLException | ConfigException | QueryException e)
		{
			throw new PortalException("Cannot store the permalink settings: " + e.getMessage(), e);
		}
		// The id is taken over only after storing succeeded, so a failed save leaves conf
		// unchanged.
		conf.setId(stored.getId());
	}

	/**
	 * Data access for the permalink settings.
	 */
	static class PermalinkConfDao extends BaseDao<WflPermalinkConf>
	{
		PermalinkConfDao(RequestContext requestContext, DbContext dbContext)
		{
			super(requestContext, dbContext);
		}

		@Override
		protected WflPermalinkConf newEntity()
		{
			return new WflPermalinkConf();
		}
	}
}
