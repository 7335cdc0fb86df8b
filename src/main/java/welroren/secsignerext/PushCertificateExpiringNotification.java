/*
 * Builds a repeatable, dismissible admin notification that a push type is about to expire. The
 * constructor stores the expiry instant as an ISO-8601 string and the push type as parameters.
 * buildText parses the instant back, formats it as a localized full date in the system time zone
 * and fills both into a localized template; buildMessage pairs that text with a localized title,
 * and the action links to the push notification settings.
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
public class PushCertificateExpiringNotification extends Notification {
    /**
     * The parameter map is built by a static helper because it must exist before the superclass
     * constructor runs.
     */
    public PushCertificateExpiringNotification(Long id, Long sender, Instant expiryDate, String pushType) {
        super(id, sender, buildExpiryParams(expiryDate, pushType), true);
    }

    private static Map<String, Object> buildExpiryParams(Instant expiryDate, String pushType) {
        Map<String, Object> params = new HashMap<>();

        // Stored in UTC ISO form so getExpiryDate can read it back with Instant::parse; a null
        // expiryDate makes format throw a NullPointerException.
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
    public boolean isDismissible() {
        // Unlike the expired variant, which keeps the inherited behaviour, this notification can
        // be dismissed.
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
    public StringBuilder buildText(Locale locale, EmailAssetStore emailAssetStore) {
        // Weekday and month names come from the given locale.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

        String format = emailAssetStore.text("53000032", locale);

        // A missing push type is filled in as an empty string.
        final String push_type = param("PUSH_TYPE").orElse("");

        // The instant is shown in the server's default zone with a leading space; when no date is
        // stored, the placeholder is simply removed.
        String expiryDate = getExpiryDate()
            .map(instant -> instant.atZone(ZoneId.systemDefault()))
            .map(formatter::format)
            .map(dateTimeString -> " " + dateTimeString)
            .orElse("");

        // '%s1' is replaced first, then '%s2', each at every occurrence.
        String noteText = format.replaceAll("%s1", push_type).replaceAll("%s2", expiryDate);

        return new StringBuilder(noteText);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore emailAssetStore) {
        // The title is a localized asset text; the body is the same text that buildText returns.
        String messageName = emailAssetStore.text("95000052", locale);

        return Optional.of(new NotificationMessage(
                title(messageName), buildText(locale, emailAssetStore).toString()));
    }

    private final Optional<Instant> getExpiryDate() {
        // Parses the string written by buildExpiryParams; an absent parameter yields an empty
        // Optional.
        return param("EXPIRY_DATE").map(Instant::parse);
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction("/rest/v2/PushNotificationSettings", "95000018"));
    }
}
