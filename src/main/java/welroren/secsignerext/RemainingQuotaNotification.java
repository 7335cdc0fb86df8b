/*
 * A dismissible notification about the quota remaining for one LimitType. It stores the type's
 * enum name under LIMIT_TYPE and the remaining amount as a Long under REMAINING_QUOTA. buildText
 * and buildMessage each turn the stored name back into the enum and put the type's localized name
 * into %t of their templates; the text also fills %s with the amount. Without the type parameter,
 * both log a warning and return an empty builder or an empty Optional. The action links to the
 * licence part of the server configuration.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.secsignersigg.Log;

public class RemainingQuotaNotification extends Notification {
    /**
     * The single key used to write the quota in buildParams, read it in buildText and report it
     * from getParamKeys.
     */
    private static String remainingQuotaKey = "REMAINING_QUOTA";

    public RemainingQuotaNotification(@NotNull Long id, @NotNull Long creator,
        LimitType limitType, Long remainingQuota) {
        super(id, creator, buildParams(limitType, remainingQuota), true);
    }

    /**
     * The amount stays a Long in the map, so buildText reads it through rawParam and turns it into
     * text with toString.
     */
    private static Map<String, Object> buildParams(LimitType limitType, Long remainingQuota) {
        Map<String, Object> params = new HashMap<>();
        params.put(remainingQuotaKey, remainingQuota);
        params.put("LIMIT_TYPE", limitType.name());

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
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        // An unknown stored name makes valueOf throw IllegalArgumentException. The warning branch
        // below runs only when the parameter is missing.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return new StringBuilder();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String notification = store.text("95000124", locale);
        // %t is filled before %s. For example, with limit name text N and 12 remaining, "%s %t
        // remaining" becomes "12 N remaining"; a missing amount leaves empty text in place of %s.
        String replaceType = notification.replaceAll("%t", limitName);
        String formatted = replaceType
            .replaceAll("%s", rawParam(remainingQuotaKey).map(Object::toString).orElse(""));

        return new StringBuilder(formatted);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        // A missing type returns here before buildText is called, so the warning is logged once.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return Optional.empty();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String text = store.text("95000125", locale).replaceAll("%t", limitName);
        NotificationMessage message = new NotificationMessage(title(text), buildText(locale, store).toString());
        return Optional.of(message);
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
            "/rest/v1/ServerConfiguration?licence",
            "95000058"
        ));
    }

    @Override
    public List<String> getParamKeys() {
        return Collections.singletonList(remainingQuotaKey);
    }
}
