/*
 * A notification about an expiry instant, stored as ISO-8601 instant text under EXPIRY_DATE.
 * buildText parses that text back and renders it in the server's default time zone as weekday,
 * day, month name and year in the requested locale. The result goes into the %s1 slot of a
 * localized template, and buildMessage adds a localized title. The action points to the licence
 * part of the server configuration endpoint.
 */
package welroren.secsignerext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class ExpiryDateNotification extends Notification {
    public ExpiryDateNotification(Long id, Long creator, Instant expiry) {
        super(id, creator, buildParams(expiry), true);
    }

    private static Map<String, Object> buildParams(Instant expiry) {
        Map<String, Object> params = new HashMap<>();
        params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiry));
        return params;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public PermissionSet getPermissions() {
        return new PermissionSetBuilder()
                .setAuthenticated(true)
                .setAdmin(true)
                .withPermissions(
                        Permission.GET_ADMIN_NOTIFICATIONS,
                        Permission.LICENSE_DETAILS
                )
                .build();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        // The pattern spells out the weekday and month names in the given locale and prints the
        // day without a leading zero.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

        String notification = store.text("95000113", locale);
        // The date is prefixed with a space so the template can place %s1 right after a word.
        // Without a stored expiry the slot is removed and no space is added. The calendar day
        // depends on the system default zone, so one instant can show different days on servers in
        // different zones.
        String message = notification.replaceAll("%s1", findExpiry()
                .map(instant -> instant.atZone(ZoneId.systemDefault()))
                .map(formatter::format)
                .map(date -> " " + date)
                .orElse("")
        );

        return new StringBuilder(message);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.of(new NotificationMessage(
                title(store.text("95000114", locale)),
                buildText(locale, store).toString()
        ));
    }

    @Override
    public List<String> getParamKeys() {
        return Collections.singletonList("EXPIRY_DATE");
    }

    /**
     * Instant.parse reads exactly the ISO_INSTANT text written in buildParams. An absent parameter
     * yields empty.
     */
    private final Optional<Instant> findExpiry() {
        return param("EXPIRY_DATE")
                .map(Instant::parse);
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
                "/rest/v1/ServerConfiguration?licence",
                "95000058"
        ));
    }
}
