package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * <p>Data access for the revisions of portfolio documents.
 */
public class RevsnDocDao extends BaseDao<WorkflRevsnDoc>
{
	public RevsnDocDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflRevsnDoc newEntity()
	{
		return new WorkflRevsnDoc();
	}

	public boolean hasPortfolioRevisions(WorkflPortfolio portfolio, Connection connection) throws SQLException
	{
		// Counts revisions matching a pattern with only the portfolio id set; any count above zero
		// answers true.
		WorkflRevsnDoc pattern = new WorkflRevsnDoc();
		pattern.setPortfolioId(portfolio.getId());
		return count(pattern, connection) > 0;
	}

	/**
	 * Whether signers created signed revisions of the documents.
	 */
	public boolean hasSignerRevisions(WorkflPortfolio portfolio, Connection connection) throws SQLException
	{
		WorkflRevsnDoc pattern = new WorkflRevsnDoc();
		pattern.setPortfolioId(portfolio.getId());
		// Adding signed = TRUE narrows the count to signed revisions.
		pattern.setSigned(Boolean.TRUE);
		return count(pattern, connection) > 0;
	}

	/**
	 * The revision with the id, with its document and signature data when asked for.
	 *
	 * @throws ConfigException if there is no such revision or its data cannot be read
	 */
	public WorkflRevsnDoc load(Long id, boolean withData, Connection connection) throws SQLException, ConfigException
	{
		WorkflRevsnDoc revision = findById(id, connection);
		// A missing revision is an exception here, never a null return.
		if (revision == null)
		{
			throw new ConfigException("There is no document revision with ID '" + id + "'.");
		}
		// Without withData the revision comes back with neither document nor signature data
		// loaded.
		if (withData)
		{
			revision.setData(WorkflDocumentDao2.readDocumentData(revision, Integer.MAX_VALUE));
			revision.setSignatureData(WorkflDocumentDao2.readSignatureData(revision, Integer.MAX_VALUE));
		}
		return revision;
	}
}
