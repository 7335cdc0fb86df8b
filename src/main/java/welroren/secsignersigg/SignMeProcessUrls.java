package welroren.secsignersigg;

/**
 * Redirect URLs for a sign me process.
 * 
 */
public class SignMeProcessUrls {

    /**
     * The success action URL.
     */
    private final String successUrl;

    /**
     * The cancel action URL.
     */
    private final String cancelUrl;

    /**
     * The failure action URL.
     */
    private final String failUrl;

    /**
     * Uses the one acknowledge URL for success, failure and cancel.
     */
    public static SignMeProcessUrls of(String webappAcknowledgeServletUrl) {
        return new SignMeProcessUrls(webappAcknowledgeServletUrl);
    }

    /**
     * Failure and cancel URLs are the acknowledge URL with the actions "FailSigProcess" and
     * "CancelSigProcess" appended.
     */
    public static SignMeProcessUrls withFailAndCancel(String webappAcknowledgeServletUrl) {
        return new SignMeProcessUrls(webappAcknowledgeServletUrl,
                RedirectUrl.appendAction(webappAcknowledgeServletUrl, "FailSigProcess"),
                RedirectUrl.appendAction(webappAcknowledgeServletUrl, "CancelSigProcess"));
    }

    private SignMeProcessUrls(String webappAcknowledgeServletUrl) {
        this(webappAcknowledgeServletUrl, webappAcknowledgeServletUrl, webappAcknowledgeServletUrl);
    }

    /**
     * The parameter order is success, fail, cancel, which differs from the field order.
     */
    public SignMeProcessUrls(String successUrl, String failUrl, String cancelUrl) {
        this.successUrl = successUrl;
        this.cancelUrl = cancelUrl;
        this.failUrl = failUrl;
    }

    /**
     * @return the success URL.
     */
    public String getSuccessUrl() {
        return successUrl;
    }

    /**
     * @return the cancel URL.
     */
    public String getCancelUrl() {
        return cancelUrl;
    }

    /**
     * @return the failure URL.
     */
    public String getFailUrl() {
        return failUrl;
    }
}
