/*
 * A notification about a certificate and a property, both stored as text parameters under CERT and
 * PROPERTY when it is constructed. buildText fetches a localized template and fills its %s1 and
 * %s2 slots from those parameters. buildMessage wraps that text under a localized title. This
 * notification offers no action.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificatePropertyNotification extends Notification {
    public CertificatePropertyNotification(Long id, Long creator, String property, String cert) {
        super(id, creator, buildParams(property, cert), true);
    }

    private static Map<String, Object> buildParams(String property, String cert) {
        Map<String, Object> params = new HashMap<>();
        params.put("PROPERTY", property);
        params.put("CERT", cert);
        return params;
    }

    @Override
    public PermissionSet getPermissions() {
        return new PermissionSetBuilder()
                .setAuthenticated(true)
                .setAdmin(true)
                .withPermissions(
                        Permission.GET_ADMIN_NOTIFICATIONS,
                        Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION
                )
                .build();
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        // The template is expected to hold %s1 for the certificate and %s2 for the property. A
        // missing parameter becomes empty text, and replacing a slot the template does not contain
        // leaves the template unchanged.
        String raw = store.text("50012345", locale);
        Optional<String> cert = param("CERT");
        Optional<String> property = param("PROPERTY");

        String formatted = raw
                .replaceAll("%s1", cert.orElse(""))
                .replaceAll("%s2", property.orElse(""));

        return new StringBuilder(formatted);
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.of(new NotificationMessage(
                title(store.text("95000051", locale)),
                buildText(locale, store).toString()
        ));
    }

    /**
     * Returns empty, so no link or button is offered with this notification.
     */
    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.empty();
    }
}
