package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>Records which portfolios the users have opened (table WorkflPfRead: portfolio, user, when last
 * read).
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class PortfolioReadService
{
	@Inject
	private Connection connection;

	@Inject
	private ApplicationSession session;

	/**
	 * Records that the user of the session (an external signer by the id he acts under) read the
	 * portfolios now.
	 */
	public void markAsRead(List<WorkflPortfolio> portfolios) throws SQLException
	{
		// A SecSignerSession supplies the id through getUserId, every other session through
		// getUserIdId.
		Long userIdId = session instanceof SecSignerSession ? ((SecSignerSession) session).getUserId() : session.getUserIdId();
		// Without a user id nothing is written.
		if (userIdId == null)
		{
			return;
		}
		// MERGE with KEY keeps one row per portfolio and user, so reading again only moves
		// dateRead forward.
		try (PreparedStatement merge = connection.prepareStatement("MERGE INTO WorkflPfRead (portfolioId, userIdId, dateRead) KEY (portfolioId, userIdId) VALUES (?, ?, ?)"))
		{
			for (WorkflPortfolio portfolio : portfolios)
			{
				merge.setLong(1, portfolio.getId());
				merge.setLong(2, userIdId);
				merge.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				merge.addBatch();
			}
			// An empty list runs an empty batch and writes nothing.
			merge.executeBatch();
		}
	}
}
