/*
 * A reminder about an expiry instant, stored as ISO-8601 instant text under EXPIRY_DATE. buildText
 * parses the instant back, renders it in the system default zone as weekday, day, month name and
 * year for the requested locale, and fills the %s1 slot of its localized template. buildMessage
 * adds a localized title. The action links to the licence part of the server configuration
 * endpoint.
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

public class ExpiryDateReminder extends Notification {
    public ExpiryDateReminder(Long id, Long creator, Instant expiry) {
        super(id, creator, buildParams(expiry), true);
    }

    private static Map<String, Object> buildParams(Instant expiry) {
        Map<String, Object> params = new HashMap<>();
        params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiry));
        return params;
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
    public boolean isDismissible() {
        return true;
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        // The weekday and month are written out as names in the given locale, and the year has
        // four digits.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

        String reminder = store.text("95000115", locale);
        // The date gets a leading space so %s1 can follow a word directly. With no stored expiry
        // the slot becomes empty text. The day shown depends on the system default time zone.
        String message = reminder.replaceAll("%s1", findExpiry()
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
                title(store.text("95000116", locale)),
                buildText(locale, store).toString()
        ));
    }

    /**
     * Parses the text written by ISO_INSTANT back into the same instant. The result is empty when
     * the parameter is absent.
     */
    private final Optional<Instant> findExpiry() {
        return param("EXPIRY_DATE")
                .map(Instant::parse);
    }

    @Override
    public List<String> getParamKeys() {
        return Collections.singletonList("EXPIRY_DATE");
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
                "/rest/v1/ServerConfiguration?licence",
                "95000058"
        ));
    }
}
