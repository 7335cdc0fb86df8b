package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import welroren.secsignersigg.AuthException;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.DefaultConfigValues;
import welroren.secsignersigg.EmailSender;
import welroren.secsignersigg.EmailSenderBuilder;
import welroren.secsignersigg.EmailTypes;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.RequestContext;

/**
 * Sends a notification's mail: its title and body in the reader's language from the text store,
 * followed by its action's label and link (on the portal's base URL); as text, or as the HTML mail
 * of an org in the look of its email group.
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
        // A notification that is not mailed, or that builds no message, makes this return false
        // without contacting the sender.
        Optional<NotificationMessage> message = message(notification, locale);
        if (!message.isPresent()) {
            return false;
        }
        sender.send(null, to, message.get().getTitle(), message.get().getBody());
        return true;
    }

    /**
     * Sends the notification's mail to the addresses as the org's HTML mail, in the look and with
     * the texts of the org's default email group.
     *
     * @return false if no mail is sent for the notification
     * @throws ConfigException if the mail cannot be sent
     */
    public boolean send(Notification notification, Locale locale, List<String> to, Long orgId, Connection connection)
            throws ConfigException, AuthException {
        Optional<NotificationMessage> message = message(notification, locale);
        if (!message.isPresent()) {
            return false;
        }
        // The body goes in through the %NOTIFICATION% pattern of the template, so the org's email
        // group provides the surrounding look. The language is locale.getLanguage(), for example
        // "de" for Locale.GERMANY.
        EmailSenderBuilder mail = EmailSender.forTemplate(EmailTypes.NOTIFICATION, locale.getLanguage(), orgId)
                .withSubject(message.get().getTitle()).withText("%NOTIFICATION%")
                .withPatterns(Map.of("NOTIFICATION", message.get().getBody()));
        to.forEach(mail::to);
        mail.send(connection);
        return true;
    }

    /**
     * The notification's title, and its body followed by its action; none if it is not mailed.
     */
    private Optional<NotificationMessage> message(Notification notification, Locale locale) {
        // This check comes before buildMessage, so a notification that is not mailed never builds
        // its texts.
        if (!notification.isMailed()) {
            return Optional.empty();
        }
        Optional<NotificationMessage> message = notification.buildMessage(locale, store);
        if (!message.isPresent()) {
            return message;
        }
        StringBuilder body = new StringBuilder(message.get().getBody());
        Optional<NotificationAction> action = notification.getAction();
        if (action.isPresent()) {
            String url = action.get().getUrl();
            body.append("\n\n").append(store.text(action.get().getLabelCode(), locale)).append(": ")
                    .append(url.startsWith("/") ? baseUrl.replaceAll("/+$", "") + url : url);
        }
        return Optional.of(new NotificationMessage(message.get().getTitle(), body.toString()));
    }
}
