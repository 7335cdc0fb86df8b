/*
 * A notification with no parameters whose text and title are read straight from the message store
 * for the requested locale. Its action links to the admin configuration view of the server
 * configuration endpoint. buildMessage reuses buildText for its body, so the message body and the
 * standalone text are always the same string.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class AdminConfigNotification extends Notification {
    public AdminConfigNotification(@NotNull Long id, @NotNull Long creator) {
        super(id, creator, new HashMap<>(), true);
    }

    @Override
    public boolean isDismissible() {
        return true;
    }


    /**
     * The returned set has the authenticated and admin flags on and holds two permissions. A fresh
     * set is built on every call, so callers never share one instance.
     */
    @Override
    public PermissionSet getPermissions() {
        return new PermissionSetBuilder()
                .setAuthenticated(true)
                .setAdmin(true)
                .withPermissions(
                        Permission.GET_ADMIN_NOTIFICATIONS,
                        Permission.GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION)
                .build();
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        String text = store.text("95000027", locale);

        return new StringBuilder(text);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.of(new NotificationMessage(
                title(store.text("95000061", locale)),
                buildText(locale, store).toString()
        ));
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
            "/rest/v1/ServerConfiguration?open=adminconfig",
            "95000026"
        ));
    }
}
