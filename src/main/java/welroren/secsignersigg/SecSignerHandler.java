package welroren.secsignersigg;

import java.sql.Connection;

/**
 * <p>The page of an external signer, who is no user of the portal: the signature portal page in the
 * dashboard's frame without its menu.
 */
public class SecSignerHandler implements SessionHandler
{
	private final AbstractBaseHandler page;
	private final Connection connection;

	public SecSignerHandler(AbstractBaseHandler page, Connection connection)
	{
		this.page = page;
		this.connection = connection;
	}

	@Override
	public StringBuilder render()
	{
		// A new dashboard is built on each render, and its menu is hidden because the signer is
		// not a portal user.
		AdminDashboardPage dashboard = new AdminDashboardPage(page, connection);
		dashboard.setShowMenu(false);
		return dashboard.render();
	}
}
