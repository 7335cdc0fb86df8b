/*
 * Builds an admin notification that a push type has expired; it carries the expiry instant and the
 * push type as parameters and renders them into localized text that links to the push notification
 * settings. The constructor stores the instant as an ISO-8601 string. buildText and buildMessage
 * read it back through getExpiryDate and format it for the locale in the system time zone.
 */
package welroren.secsignerext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Notification about the expiry date of a push type, linking to the push notification settings.
 */
public class PushCertificateExpiredNotification extends Notification {

    /**
     * Same as PushCertificateExpiringNotification except for the text keys and that isDismissible is not
     * overridden here.
     */
    public PushCertificateExpiredNotification(Long id, Long sender, Instant expiryDate, String pushType) {
        // buildExpiryParams is static because it runs before the superclass constructor.
        super(id, sender, buildExpiryParams(expiryDate, pushType), true);
    }

    private static Map<String, Object> buildExpiryParams(Instant expiryDate, String pushType) {
        Map<String, Object> params = new HashMap<>();

        // ISO_INSTANT gives a UTC string that Instant::parse in getExpiryDate reads back exactly;
        // a null expiryDate makes format throw a NullPointerException.
        String expiryDateString = DateTimeFormatter.ISO_INSTANT.format(expiryDate);
        params.put("EXPIRY_DATE", expiryDateString);
        params.put("PUSH_TYPE", pushType);

        return params;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public PermissionSet getPermissions() {
        return new PermissionSetBuilder()
            .setAdmin(true)
            .setAuthenticated(true)
            .withPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION)
            .build();
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore emailAssetStore) {
        // The title comes from the asset store text for the locale, and the body reuses buildText.
        String messageName = emailAssetStore.text("95000053", locale);

        return Optional.of(new NotificationMessage(
                title(messageName), buildText(locale, emailAssetStore).toString()));
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore emailAssetStore) {
        // Day and month names follow the given locale.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

        String format = emailAssetStore.text("53000033", locale);

        // A missing push type becomes an empty string, not 'null', in the text.
        final String push_type = param("PUSH_TYPE").orElse("");

        // The date is moved to the server's default time zone and prefixed with a space; with no
        // stored date, '%s2' is replaced by nothing.
        String expiryDate = getExpiryDate()
                .map(instant -> instant.atZone(ZoneId.systemDefault()))
                .map(formatter::format)
                .map(dateTimeString -> " " + dateTimeString)
                .orElse("");

        // '%s1' is replaced before '%s2', and each replaceAll substitutes every occurrence.
        String noteText = format.replaceAll("%s1", push_type).replaceAll("%s2", expiryDate);

        return new StringBuilder(noteText);
    }

    private final Optional<Instant> getExpiryDate() {
        // Instant::parse reverses the ISO_INSTANT formatting done in the constructor.
        return param("EXPIRY_DATE").map(Instant::parse);
    }

    @Override
    public Optional<NotificationAction> getAction() {
        // Links to the push notification settings resource with a text key for the link label.
        return Optional.of(new UrlNotificationAction("/rest/v2/PushNotificationSettings", "95000018"));
    }
}
