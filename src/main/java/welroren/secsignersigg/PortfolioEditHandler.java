package welroren.secsignersigg;

import java.sql.Connection;

/**
 * <p>The page of a user who edits or started the portfolio of the step he opened: the signature
 * portal page inside the dashboard, its menu hidden (folded away) while he works on the portfolio.
 */
public class PortfolioEditHandler implements SessionHandler
{
	private final AbstractBaseHandler page;
	private final Connection connection;

	public PortfolioEditHandler(AbstractBaseHandler page, Connection connection)
	{
		this.page = page;
		this.connection = connection;
	}

	@Override
	public StringBuilder render()
	{
		// A new dashboard is built on each render, so the hidden menu applies to this render only
		// and nothing is kept between calls.
		AdminDashboardPage dashboard = new AdminDashboardPage(page, connection);
		dashboard.setHiddenMenu(true);
		return dashboard.render();
	}
}
