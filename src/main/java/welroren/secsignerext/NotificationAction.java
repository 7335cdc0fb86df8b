package welroren.secsignerext;

/**
 * The link a notification offers its reader: where it leads and the message id of its label.
 */
public interface NotificationAction {
    /**
     * NotificationMailer treats a URL that starts with "/" as relative to the portal base URL.
     */
    String getUrl();

    String getLabelCode();
}
