package welroren.secsignersigg;

import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * <p>The history event of sealed revisions of a portfolio's documents: the portfolio keeps its
 * status, the message names the revision documents.
 */
public class RevisionDocumentsStatus extends PortfolioStatus
{
	private final List<WorkflRevsnDoc> revisionDocuments;

	public RevisionDocumentsStatus(WorkflPortfolio portfolio, List<WorkflRevsnDoc> revisionDocuments)
	{
		// A null status counts as 0. The message joins the names with ", ", e.g. "Sealed
		// revisions: a.pdf, b.pdf"; an empty list gives "Sealed revisions: ".
		super(portfolio.getStatus() == null ? 0 : portfolio.getStatus().intValue(), "Sealed revisions: "
			+ revisionDocuments.stream().map(WorkflRevsnDoc::getName).collect(Collectors.joining(", ")), null, null);
		this.revisionDocuments = revisionDocuments;
	}

	public List<WorkflRevsnDoc> getRevisionDocuments()
	{
		return revisionDocuments;
	}
}
