package welroren.secsignersigg;

/**
 * <p>The current steps of portfolios that the portfolio service caches per session (see
 * {@link SignaturePortalPortfolioService}): drops a portfolio's entry once its step changes.
 */
public class StepCache
{
	/**
	 * Drops the cached current step of the portfolio from the sessions of the org.
	 *
	 * @param stepId the step that changed
	 */
	public void invalidate(Long portfolioId, Long stepId, Long orgId)
	{
		// Keyed by portfolio id only, so that portfolio's entry is dropped in every session of the
		// org. The stepId only goes to the log.
		CacheFactory.getInstance().removeFromSessionCaches(orgId, WorkflowPortfolioDao.class, Long.class, Long.class, portfolioId);
		Log.debug("Dropped the cached current step of portfolio " + portfolioId + " after step " + stepId + " changed.");
	}
}
