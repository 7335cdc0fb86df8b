/*
 * A notification naming a single property, stored as text under PROPERTY. buildText fills the %s
 * slot of a localized template with that name, or with empty text when it is absent. buildMessage
 * uses that text under a localized title. The action points to the push notification settings
 * endpoint.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class PropertyNotification extends Notification {
    public PropertyNotification(@NotNull Long id, @NotNull Long creator, @NotNull String property) {
        super(id, creator, buildParams(property), true);
    }

    private static Map<String, Object> buildParams(String property) {
        Map<String, Object> params = new HashMap<>();
        params.put("PROPERTY", property);
        return params;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    /**
     * Besides the authenticated and admin flags, only the admin-notifications permission is added.
     */
    @Override
    public PermissionSet getPermissions() {
        return new PermissionSetBuilder()
                .setAuthenticated(true)
                .setAdmin(true)
                .withPermissions(Permission.GET_ADMIN_NOTIFICATIONS)
                .build();
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        // Every occurrence of %s is replaced, so a template with two %s slots shows the property
        // name twice.
        String text = store.text("95000029", locale).replaceAll("%s", param("PROPERTY").orElse(""));

        return new StringBuilder(text);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.of(new NotificationMessage(
                title(store.text("95000047", locale)),
                buildText(locale, store).toString()
        ));
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
                "/rest/v2/PushNotificationSettings",
                "95000028"
        ));
    }
}
