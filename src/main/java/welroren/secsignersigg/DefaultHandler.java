package welroren.secsignersigg;

import java.sql.Connection;

/**
 * <p>The page of a portal user: the signature portal page inside the dashboard, with its menu.
 */
public class DefaultHandler implements SessionHandler
{
	private final AbstractBaseHandler page;
	private final Connection connection;

	public DefaultHandler(AbstractBaseHandler page, Connection connection)
	{
		this.page = page;
		this.connection = connection;
	}

	@Override
	public StringBuilder render()
	{
		return new AdminDashboardPage(page, connection).render();
	}
}
