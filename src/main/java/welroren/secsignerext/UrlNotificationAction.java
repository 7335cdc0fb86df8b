package welroren.secsignerext;

/**
 * A notification's link to a portal address (a path such as "/rest/v1/ServerConfiguration?licence").
 */
public class UrlNotificationAction implements NotificationAction {
    private final String url;
    private final String labelCode;

    /**
     * Both values are kept as given; the url is neither resolved nor checked here.
     */
    public UrlNotificationAction(String url, String labelCode) {
        this.url = url;
        this.labelCode = labelCode;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getLabelCode() {
        return labelCode;
    }
}
