/*
 * Stores the given push type text under PUSH_TYPE and, when rendered, puts it in place of %s1 in a
 * localized template. buildMessage pairs that text with a localized title. The permission set
 * needs the authenticated and admin flags plus two permissions. The action links to the push
 * notification settings endpoint.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A notification that names a push type.
 */
public class PushTypeNotification extends Notification {
    public PushTypeNotification(Long id, Long creator, String lastType) {
        super(id, creator, buildParams(lastType), true);
    }

    private static Map<String, Object> buildParams(String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("PUSH_TYPE", type);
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
                        Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION
                )
                .build();
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        String raw = store.text("53000031", locale);
        // If PUSH_TYPE is absent, the %s1 slot is removed rather than left in place. For example,
        // a template "Type: %s1" becomes "Type: ".
        String formatted = raw.replaceAll("%s1", param("PUSH_TYPE").orElse(""));

        return new StringBuilder(formatted);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.of(new NotificationMessage(
                title(store.text("95000054", locale)),
                buildText(locale, store).toString()
        ));
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
            "/rest/v2/PushNotificationSettings",
            "95000018"
        ));
    }
}
