package welroren.secsignersigg;

/**
 * Groups the workflow portfolio statuses into the codes portfolio lists are filtered by, as the
 * closures distinguish them (SignaturePortalPortfolioService.callClosures).
 */
public final class PortfolioStatusCodes {

    /** Filter code of portfolios still in progress. */
    public static final int FILTER_RUNNING = 1;

    /** Filter code of finished portfolios (statuses 5, 8, 9, 25, 41). */
    public static final int FILTER_FINISHED = 2;

    /** Filter code of canceled portfolios (statuses 4, 19, 33). */
    public static final int FILTER_CANCELED = 3;

    /**
     * Only constants and a static method; the class is never instantiated.
     */
    private PortfolioStatusCodes() {
    }

    /**
     * The filter code of the status.
     */
    public static int getFilterValue(int status) {
        // Every status not listed, unknown ones included, falls into running, so a new finishing
        // or canceling status must be added here or it is listed as running.
        switch (status) {
            case 5:
            case 8:
            case 9:
            case 25:
            case 41:
                return FILTER_FINISHED;
            case 4:
            case 19:
            case 33:
                return FILTER_CANCELED;
            default:
                return FILTER_RUNNING;
        }
    }
}
