/*
 * Builds the notification sent for a Stripe transaction. The transaction type's key is stored
 * under `TYPE` and mapped back to the enum through a lowercase lookup table. Each type carries its
 * own message key, whose localized text is put into a shared body template. Mail content always
 * exists: a fixed subject plus that body. It links to the Stripe transaction view.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class StripeTransactionNotification extends AbstractNotification {

    /**
     * Types of Stripe transactions, each of which has a distinct message key
     */
    public enum TransactionType {
        SIGNATURE_CONTINGENT("signature_contingent", "95000120");

        private final String typeName;        // unique key identifying the transaction type
        private final String messageKey;        // message key for the notification

        /**
         * Lookup table from type name to constant, filled once when the enum is initialized; type
         * names must be unique and lowercase for `fromKey` to find them.
         */
        private static final Map<String, TransactionType> BY_TYPE = new HashMap<>();
        static {
            for (TransactionType type : values()) {
                BY_TYPE.put(type.getTypeName(), type);
            }
        }

        TransactionType(String key, String messageKey) {
            this.messageKey = messageKey;
            this.typeName = key;
        }

        public String getMessageKey() {
            return messageKey;
        }

        public String getTypeName() {
            return typeName;
        }

        public static TransactionType fromKey(String key) {
            // The key is lowercased before lookup, so "SIGNATURE_CONTINGENT" also matches. An
            // unknown key throws IllegalArgumentException, and a null key fails in `toLowerCase`.
            return Optional.ofNullable(BY_TYPE.get(key.toLowerCase()))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown key: " + key));
        }
    }

    @Override
    public StringBuilder buildMessage(Locale locale, MessageSource messages) {
        Optional<String> msgKey = getTransactionType()
                .map(TransactionType::getMessageKey)
                .map(key -> messages.getMessage(key, locale));
        // `%s1` is replaced by the localized text of the type's message key. Example: TYPE
        // "signature_contingent" inserts the text for key 95000120, and a missing TYPE parameter
        // inserts an empty string.
        String value = messages.getMessage("95000118", locale)
                .replaceAll("%s1",
                        msgKey.orElse(""));
        return new StringBuilder(value);
    }

    @Override
    public Optional<NotificationContent> buildContent(Locale locale, MessageSource messages) {
        String subject = messages.getMessage("95000119", locale);
        return Optional.of(new NotificationContent(
                formatSubject(subject),
                buildMessage(locale, messages).toString()));
    }

    private final Optional<TransactionType> getTransactionType() {
        // An unknown stored type name makes `fromKey` throw, and the exception propagates out of
        // `buildMessage` and `buildContent`.
        return getStringParam("TYPE")
                .map(TransactionType::fromKey);
    }

    @Override
    public NotificationSettings getSettings() {
        // Uses the builder's defaults, unlike the alerts, which set mail, user notification and
        // permissions explicitly.
        return new NotificationSettingsBuilder().build();
    }

    @Override
    public Optional<NotificationTarget> getTarget() {
        return Optional.of(new NotificationRoute("/rest/v2/StripeTransaction", "95000117"));
    }

    public StripeTransactionNotification(Long recipientId, Long tenant, TransactionType type) {
        super(recipientId, tenant, typeParams(type), true);
    }

    private static Map<String, Object> typeParams(TransactionType type) {
        Map<String, Object> result = new HashMap<>();
        // `type` must not be null; the stored name is the same key that `fromKey` maps back to the
        // constant.
        result.put("TYPE", type.getTypeName());
        return result;
    }
}
