package welroren.secsignersigg;

/**
 * <p>The page a REST handler hands its session to when the answer is a page of its own rather
 * than the dashboard view of the handler's data (a wizard, a confirmation page). A handler names
 * it through {@code createHandler}/{@code createPage}; null means the dashboard view.
 */
public interface SessionHandler {

	/** The page, HTML. */
	StringBuilder render();
}
