/*
 * Builds the notification raised when a limit is exceeded. The constructor stores the limit type's
 * enum name under `LIMIT_TYPE` and the exceeded amount under `EXCEEDED_BY`. When a message is
 * built, `LIMIT_TYPE` is turned back into a `LimitType`, its localized text is looked up, and both
 * values are inserted into localized templates. The notification is sent by mail to users holding
 * the admin-notification and license-details permissions, and it links to the licence view of the
 * server configuration.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Notification about an exceeded limit of a given {@link LimitType}.
 */

public class LimitExceededAlert extends AbstractNotification {

    /**
     * Parameter key for the exceeded amount; it is used when storing the value, when reading it
     * for the message, and as the only variable parameter key.
     */
    public static String exceededKey = "EXCEEDED_BY";

    @Override
    public StringBuilder buildMessage(Locale locale, MessageSource messages) {
        // The stored enum name is turned back into a `LimitType`. An empty Optional means the
        // parameter is absent, and in that case an empty message is returned.
        Optional<LimitType> type = getStringParam("LIMIT_TYPE").map(LimitType::valueOf);
        if (! type.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return new StringBuilder();
        }
        String content = messages.getMessage(type.get().getMessageKey(), locale);
        // In the template, `%t` is replaced by the localized limit-type text and `%s` by the
        // exceeded amount's string form. Example: an amount of 12 yields "12" in place of `%s`,
        // and a missing amount yields an empty string.
        String message = messages.getMessage("95000110", locale)
                .replaceAll("%t", content)
                .replaceAll("%s",
                        getParam(exceededKey).map(Object::toString).orElse(""));
        return new StringBuilder(message);
    }

    @Override
    public Optional<NotificationContent> buildContent(Locale locale, MessageSource messages) {
        Optional<LimitType> type = getStringParam("LIMIT_TYPE").map(LimitType::valueOf);
        if (! type.isPresent()) {
            Log.warn("Limit Type could not be parsed.");
            return Optional.empty();
        }
        String content = messages.getMessage(type.get().getMessageKey(), locale);
        // The subject template only has the `%t` placeholder; the body is taken from
        // `buildMessage`, which parses the limit type a second time.
        String subject = messages.getMessage("95000055", locale)
                .replaceAll("%t", content);
        String message = buildMessage(locale, messages).toString();
        return Optional.of(new NotificationContent(formatSubject(subject), message));
    }

    @Override
    public NotificationSettings getSettings() {
        return new NotificationSettingsBuilder()
                .sendMail(true)
                .notifyUsers(true)
                .permissions(
                        NotificationPermission.GET_ADMIN_NOTIFICATIONS,
                        NotificationPermission.LICENSE_DETAILS
                ).build();
    }

    @Override
    public Optional<NotificationTarget> getTarget() {
        return Optional.of(new NotificationRoute("/rest/v1/ServerConfiguration?licence",
                "95000058"));
    }

    public LimitExceededAlert(@NotNull Long recipientId, @NotNull Long tenant, LimitType type, Long value) {
        // `typeParams` calls `type.name()`, so `type` must not be null; the last argument is true
        // here, while the configuration alert passes false.
        super(recipientId, tenant, typeParams(type, value), true);
    }

    private static Map<String, Object> typeParams(LimitType type, Long value) {
        Map<String, Object> result = new HashMap<>();
        result.put(exceededKey, value);
        result.put("LIMIT_TYPE", type.name());
        return result;
    }

    @Override
    public boolean replacesExisting() {
        return true;
    }

    @Override
    public boolean marksUnreadOnUpdate() {
        return true;
    }

    /**
     * Only the exceeded amount is declared variable; the limit type is not listed.
     */
    @Override
    public List<String> getVariableParamKeys() {
        return Collections.singletonList(exceededKey);
    }
}
