/*
 * A notification tied to one LimitType, whose enum name is stored under LIMIT_TYPE. buildText and
 * buildMessage each convert that name back to the enum, look up the type's localized name through
 * its message key and put it in place of %t in their own templates. The message uses the filled
 * template as its title and the text as its body. Without the parameter, both log a warning and
 * return an empty builder or an empty Optional. The action links to the licence section of the
 * server configuration.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.secsignersigg.Log;

public class LicenceLimitNotification extends Notification {
    public LicenceLimitNotification(@NotNull Long id, @NotNull Long creator, LimitType limitType) {
        super(id, creator, buildParams(limitType), true);
    }

    private static Map<String, Object> buildParams(LimitType limitType) {
        Map<String, Object> params = new HashMap<>();
        params.put("LIMIT_TYPE", limitType.name());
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
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        // A stored name that matches no constant makes valueOf throw; the empty branch covers only
        // a missing parameter.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return new StringBuilder();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String formatted = store.text("95000109", locale).replaceAll("%t", limitName);

        return new StringBuilder(formatted);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        // If the parameter is missing, this returns before calling buildText, so the warning is
        // logged only once.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return Optional.empty();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String text = store.text("95000056", locale).replaceAll("%t", limitName);

        return Optional.of(new NotificationMessage(title(text), buildText(locale, store).toString()));
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
                "/rest/v1/ServerConfiguration?licence",
                "95000058"
        ));
    }
}
