package welroren.secsignerext;

/**
 * The mail of a notification: its title (the subject) and body text.
 */
public class NotificationMessage {
    private final String title;
    private final String body;

    public NotificationMessage(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
