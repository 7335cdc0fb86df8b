package welroren.secsignersigg;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A page on the workflow builder, as the portal's pages are: the builder's members are its work.
 * Tests make and start their portfolios through it.
 */
class BuilderPage extends AbstractPortfolioWorkflowBuilder
{
	/**
	 * The page's own steps are empty, no state is allowed and there is no handler; tests call the
	 * builder's members directly.
	 */
	@Override
	protected void populateData(RequestContext ctx, Connection connection)
	{
	}

	@Override
	protected void checkPrimary(RequestContext ctx, Connection connection)
	{
	}

	@Override
	protected void checkSecondary(RequestContext ctx, Connection connection)
	{
	}

	@Override
	protected Set<Integer> getAllowedStates()
	{
		return Set.of();
	}

	@Override
	public SessionHandler getHandler(Connection connection)
	{
		return null;
	}

	/** A request of the logged-in user of org 1 on the page. */
	static BuilderPage as(long userIdId, Map<String, Object> body, RequestContext context, Connection connection)
	{
		// The thread is set up before the context, connection and session are registered, so these
		// registrations belong to this thread.
		ServiceLocator.getInstance().initThread();
		ServiceLocator.getInstance().register(RequestContext.class, context);
		ServiceLocator.getInstance().register(Connection.class, connection);
		// The session id is "s" plus the user id, the same form that startRest gives its sessions.
		// The org is always 1.
		ApplicationSession session = new ApplicationSession("s" + userIdId, 1L, userIdId);
		ServiceLocator.getInstance().register(ApplicationSession.class, session);
		BuilderPage page = new BuilderPage();
		page.init(1, "/rest/signatureportal/v1/ui/Test", List.of(), Map.of(), body, session, "http://localhost", "en", null, connection);
		return page;
	}

	/**
	 * Builds a one-page empty PDF in memory, used as a document's content.
	 */
	static byte[] pdf() throws Exception
	{
		try (org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument();
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream())
		{
			pdf.addPage(new org.apache.pdfbox.pdmodel.PDPage());
			pdf.save(bytes);
			return bytes.toByteArray();
		}
	}

	/** A portfolio "Contract" from the template with one uploaded PDF, prepared and started by the starter. */
	static WorkflPortfolio startFromTemplate(long starter, long templateId, String starterName, RequestContext context, Connection connection) throws Exception
	{
		BuilderPage page = as(starter, new LinkedHashMap<>(), context, connection);
		WorkflPortfolio portfolio = page.createPortfolio("Contract", null, null, starter, 1L, context, connection);
		WorkflDocument document = new WorkflDocument();
		document.setPortfolioId(portfolio.getId());
		document.setName("contract.pdf");
		document.setFileName("contract.pdf");
		document.setContent(pdf());
		// The document is inserted before the template is applied and the portfolio started, so
		// the portfolio holds its PDF when it starts.
		new WorkflDocumentDao2(context, null).insert(document, connection);
		page.createPortfolioFromTemplate(templateId, portfolio.getId(), null, null, new SignerNameState(false, null, starterName), context, connection);
		page.startPortfolio(portfolio.getId(), null, null, context, connection);
		// Commits so the started portfolio can be seen outside this connection.
		connection.commit();
		return page.loadPortfolio(portfolio.getId(), context, connection);
	}

	/** Waits for the mail tasks handed on so far. */
	void awaitMails() throws InterruptedException
	{
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// The task only counts down when it runs, so it waits for earlier mail tasks only as far
		// as runTask runs its tasks in order.
		runTask(() -> {
			done.countDown();
			return null;
		});
		// The result of the wait is not checked: after 30 seconds the method returns whether or
		// not the task ran.
		done.await(30, java.util.concurrent.TimeUnit.SECONDS);
	}
}
