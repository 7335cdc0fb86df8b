/*
 * Builds the in-app notification that points admins to the notification configuration page. The
 * message is a single localized text with no parameters, `buildContent` returns empty so no mail
 * content exists, and the settings disable both mail and user notification, leaving only the
 * permission restriction to users who may get admin notifications.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class NotificationConfigAlert extends AbstractNotification {

    @Override
    public StringBuilder buildMessage(Locale locale, MessageSource messages) {
        // A fixed message key with no placeholders, so the text depends only on the locale.
        String value = messages.getMessage("95000047", locale);
        return new StringBuilder(value);
    }

    @Override
    public Optional<NotificationContent> buildContent(Locale locale, MessageSource messages) {
        // No mail shall be sent for this notification
        return Optional.empty();
    }

    @Override
    public NotificationSettings getSettings() {
        return new NotificationSettingsBuilder()
                .sendMail(false)
                .notifyUsers(false)
                .permissions(NotificationPermission.GET_ADMIN_NOTIFICATIONS).build();
    }

    @Override
    public Optional<NotificationTarget> getTarget() {
        return Optional.of(new NotificationRoute("/rest/v1/ServerConfiguration?open=notification-config",
                "95000048"));
    }

    public NotificationConfigAlert(@NotNull Long recipientId, @NotNull Long tenant) {
        // No parameters are stored, and the last flag is false, unlike the parameterized alerts,
        // which pass true.
        super(recipientId, tenant, new HashMap<>(), false);
    }
}
