package welroren.secsignerext;

import welroren.secsignersigg.PortfolioTypeUtils;

/**
 * What a portfolio's status (see {@link PortfolioTypeUtils}) means to its page.
 */
public final class PortfolioStatusRules {

	private PortfolioStatusRules() {
	}

	/**
	 * Whether the portfolio's documents were revoked after it finished.
	 */
	public static boolean isRevoked(int status) {
		return status == PortfolioTypeUtils.STATUS_REVOKED;
	}

	/**
	 * The kind of the status.
	 */
	public static PortfolioStatusType typeOf(int status) {
		// Order matters because the first match wins: revoked comes before finished, canceled and
		// error.
		if (isRevoked(status)) {
			return PortfolioStatusType.REVOKED;
		}
		if (PortfolioTypeUtils.isFinished(status)) {
			return PortfolioStatusType.FINISHED;
		}
		if (PortfolioTypeUtils.isCanceled(status)) {
			return PortfolioStatusType.CANCELED;
		}
		// A status that matches none of the checks counts as RUNNING.
		return PortfolioTypeUtils.isError(status) ? PortfolioStatusType.FAILED : PortfolioStatusType.RUNNING;
	}
}
