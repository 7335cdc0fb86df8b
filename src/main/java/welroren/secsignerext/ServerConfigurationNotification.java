/*
 * A parameterless notification whose text is a fixed localized string. It produces no titled
 * message, only an action linking to the notification configuration view of the server
 * configuration. Its permission set has the authenticated and admin flags off and adds only the
 * admin-notifications permission.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ServerConfigurationNotification extends Notification {
    public ServerConfigurationNotification(@NotNull Long id, @NotNull Long creator) {
        super(id, creator, new HashMap<>(), false);
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        String text = store.text("95000047", locale);

        return new StringBuilder(text);
    }

    /**
     * Returns empty, so no titled message is produced; buildText still supplies the plain text.
     */
    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.empty();
    }

    @Override
    public PermissionSet getPermissions() {
        return new PermissionSetBuilder()
                .setAuthenticated(false)
                .setAdmin(false)
                .withPermissions(Permission.GET_ADMIN_NOTIFICATIONS)
                .build();
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
            "/rest/v1/ServerConfiguration?open=notification-config",
            "95000048"
        ));
    }
}
