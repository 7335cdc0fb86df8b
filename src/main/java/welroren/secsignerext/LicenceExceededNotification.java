/*
 * A notification that a licence limit of a given LimitType was exceeded. It stores the enum name
 * under LIMIT_TYPE and the excess as a Long under EXCEEDED_BY. buildText and buildMessage each
 * turn the stored name back into a LimitType, fetch that type's localized name and put it into the
 * %t slot of their templates; the text also fills %s with the excess. When the type parameter is
 * absent, both log a warning and return empty results. The action links to the licence part of the
 * server configuration.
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

public class LicenceExceededNotification extends Notification {
    public static String exceededKey = "EXCEEDED_BY";

    public LicenceExceededNotification(@NotNull Long id, @NotNull Long creator, LimitType limitType, Long exceeded) {
        super(id, creator, buildParams(limitType, exceeded), true);
    }

    /**
     * The count is stored as a Long rather than text, so buildText reads it through rawParam and
     * converts it with toString.
     */
    private static Map<String, Object> buildParams(LimitType limitType, Long exceeded) {
        Map<String, Object> params = new HashMap<>();
        params.put(exceededKey, exceeded);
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
        // valueOf accepts only an exact constant name. The empty branch below is reached only when
        // the parameter is absent; an unknown name makes valueOf throw IllegalArgumentException
        // instead.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return new StringBuilder();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String notification = store.text("95000110", locale);
        // %t is filled before %s. For example, with limit name text N and an excess of 3, a
        // template "%t over by %s" becomes "N over by 3".
        String replaceType = notification.replaceAll("%t", limitName);
        String formatted = replaceType.replaceAll("%s", rawParam(exceededKey).map(Object::toString).orElse(""));

        return new StringBuilder(formatted);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        // The type is resolved here for the title and again inside buildText. A missing parameter
        // therefore returns before buildText runs, and the warning is logged only once.
        Optional<LimitType> limitType = param("LIMIT_TYPE")
                .map(LimitType::valueOf);

        if (!limitType.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return Optional.empty();
        }

        String limitName = store.text(limitType.get().messageKey(), locale);
        String notification = store.text("95000055", locale);
        String formatted = notification.replaceAll("%t", limitName);

        return Optional.of(new NotificationMessage(
                title(formatted),
                buildText(locale, store).toString()
        ));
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
        return Collections.singletonList(exceededKey);
    }
}
