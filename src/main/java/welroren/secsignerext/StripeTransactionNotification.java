/*
 * A notification about a transaction of a given TransactionType, stored by its key under TYPE.
 * buildText maps the stored key back to the enum, fetches the localized text for the type's
 * message code and puts it into the %s1 slot of a localized template. buildMessage adds a
 * localized title, and the action links to the transaction endpoint.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class StripeTransactionNotification extends Notification {
    public StripeTransactionNotification(Long id, Long creator, TransactionType type) {
        super(id, creator, buildParams(type), true);
    }

    private static Map<String, Object> buildParams(TransactionType type) {
        Map<String, Object> params = new HashMap<>();
        params.put("TYPE", type.getKey());
        return params;
    }

    @Override
    public PermissionSet getPermissions() {
        // No flags or permissions are set on the builder, so the set holds only the builder's
        // defaults.
        return new PermissionSetBuilder()
                .build();
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        // For example, SIGNATURE_CONTINGENT is stored as "signature_contingent", resolved back
        // through fromKey, and its code "95000120" is looked up in the store. An unrecognised
        // stored key makes fromKey throw out of buildText instead of yielding an empty Optional.
        Optional<String> type = findType()
                .map(TransactionType::getMessageCode)
                .map(key -> store.text(key, locale));

        String formatted = store.text("95000118", locale)
                .replaceAll("%s1", type.orElse(""));

        return new StringBuilder(formatted);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.of(new NotificationMessage(
                title(store.text("95000119", locale)),
                buildText(locale, store).toString()
        ));
    }

    private final Optional<TransactionType> findType() {
        return param("TYPE").map(TransactionType::fromKey);
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
                "/rest/v2/StripeTransaction",
                "95000117"
        ));
    }

    public enum TransactionType {
        SIGNATURE_CONTINGENT("signature_contingent", "95000120");

        private final String messageCode;
        private final String key;

        TransactionType(String key, String messageCode) {
            this.messageCode = messageCode;
            this.key = key;
        }

        public String getMessageCode() {
            return messageCode;
        }

        public String getKey() {
            return key;
        }

        /**
         * Filled by the static block once all constants exist, mapping each key to its constant.
         */
        private static final Map<String, TransactionType> byKey = new HashMap<>();

        static {
            for (TransactionType type : values()) {
                byKey.put(type.getKey(), type);
            }
        }

        /**
         * Lowercases the input before the lookup, so "SIGNATURE_CONTINGENT" also resolves. A key
         * with no constant throws IllegalArgumentException naming the key.
         */
        public static TransactionType fromKey(String key) {
            return Optional.ofNullable(byKey.get(key.toLowerCase()))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown key: " + key));
        }
    }
}
