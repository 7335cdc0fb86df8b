/*
 * A repeatable, dismissible alert about the quota remaining for one LimitType. The type's enum
 * name is stored under LIMIT_TYPE and the remaining amount as a Long under REMAINING_QUOTA.
 * buildText and buildMessage each resolve the type back to the enum and fetch its localized name
 * for the %t slot of their templates; the text also fills %s with the remaining amount. When the
 * type parameter is absent, both log a warning and return empty results. The action links to the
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

public class RemainingQuotaAlert extends Notification {
    /**
     * Shared by buildParams, buildText and getParamKeys, so the stored and read key always match.
     */
    private static String remainingQuotaKey = "REMAINING_QUOTA";

    public RemainingQuotaAlert(@NotNull Long id, @NotNull Long creator, LimitType limitType, Long quotaRemaining) {
        super(id, creator, buildParams(limitType, quotaRemaining), true);
    }

    /**
     * The quota is kept as a Long, not text, which is why buildText reads it with rawParam and
     * converts it with toString.
     */
    private static Map<String, Object> buildParams(LimitType limitType, Long quotaRemaining) {
        Map<String, Object> params = new HashMap<>();
        params.put(remainingQuotaKey, quotaRemaining);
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
        // valueOf needs an exact constant name. Only a missing parameter reaches the empty branch;
        // an unknown name throws IllegalArgumentException.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return new StringBuilder();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String notification = store.text("95000108", locale);
        // %t is replaced before %s. For example, with limit name text N and 7 remaining, "%s of %t
        // left" becomes "7 of N left".
        String replaceType = notification.replaceAll("%t", limitName);
        String formatted = replaceType.replaceAll("%s", rawParam(remainingQuotaKey).map(Object::toString).orElse(""));

        return new StringBuilder(formatted);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        // buildText resolves the type again, but a missing parameter returns here first, so the
        // warning is logged once per call.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return Optional.empty();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String text = store.text("95000057", locale).replaceAll("%t", limitName);

        return Optional.of(new NotificationMessage(title(text), buildText(locale, store).toString()));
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
