package welroren.secsignerext;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import welroren.secsignersigg.DefaultConfigValues;
import welroren.secsignersigg.EmailSender;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.RequestContext;

/**
 * Sends a notification's mail: its title and body in the reader's language from the text store,
 * followed by its action's label and link (on the portal's base URL).
 */
public class NotificationMailer {
    private final EmailSender sender;
    private final EmailAssetStore store;
    private final String baseUrl;

    public NotificationMailer(RequestContext context, EmailAssetStore store) {
        this.sender = new EmailSender(context.getConfiguration());
        this.store = store;
        this.baseUrl = context.getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL, "http://localhost");
    }

    /**
     * Sends the notification's mail to the addresses.
     *
     * @return false if no mail is sent for the notification (it is not mailed, or it has no mail
     *         in its current state)
     * @throws PortalException if the mail cannot be sent (see {@link EmailSender})
     */
    public boolean send(Notification notification, Locale locale, List<String> to) throws PortalException {
        if (!notification.isMailed()) {
            return false;
        }
        Optional<NotificationMessage> message = notification.buildMessage(locale, store);
        if (!message.isPresent()) {
            return false;
        }
        StringBuilder body = new StringBuilder(message.get().getBody());
        Optional<NotificationAction> action = notification.getAction();
        if (action.isPresent()) {
            String url = action.get().getUrl();
            body.append("\n\n").append(store.text(action.get().getLabelCode(), locale)).append(": ")
                    .append(url.startsWith("/") ? baseUrl.replaceAll("/+$", "") + url : url);
        }
        sender.send(null, to, message.get().getTitle(), body.toString());
        return true;
    }
}
