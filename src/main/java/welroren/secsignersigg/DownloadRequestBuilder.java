package welroren.secsignersigg;

import java.util.List;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>Documents of a portfolio (e.g. its protocol made for a download) to be sealed as revisions of
 * the portfolio, with the step they are made for (null for the portfolio as a whole).
 */
public class DownloadRequestBuilder
{
	private final WorkflPortfolio portfolio;
	private final WorkflPfStep step;
	private final List<WorkflDocument> documents;

	private DownloadRequestBuilder(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents)
	{
		this.portfolio = portfolio;
		this.step = step;
		this.documents = documents;
	}

	public static DownloadRequestBuilder build(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents)
	{
		for (WorkflDocument document : documents)
		{
			document.setPortfolioId(portfolio.getId());
		}
		return new DownloadRequestBuilder(portfolio, step, documents);
	}

	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}

	public Long getPortfolioId()
	{
		return portfolio.getId();
	}

	public WorkflPfStep getStep()
	{
		return step;
	}

	public List<WorkflDocument> getDocuments()
	{
		return documents;
	}

	/** See {@link BaseDao#getConfId}. */
	public Long getConfId()
	{
		return BaseDao.getConfId(portfolio);
	}
}
