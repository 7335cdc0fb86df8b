package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a pending FIDO registration may have been stored: the registrable parent domains of the
 * origin host, as a relying party may use one of them as its rpId.
 */
public final class PendingRegistrationStore {
    private PendingRegistrationStore() {
    }

    /**
     * The parent domains of the host with at least two labels, nearest first; e.g. for
     * "login.eu.example.com": "eu.example.com", "example.com". None for an IP address.
     */
    public static List<String> getTopDomains(String host) {
        List<String> domains = new ArrayList<>();
        // IPv4 addresses (digits and dots only) and IPv6 addresses (containing ':') have no parent
        // domains. Null gives an empty list, never null.
        if (host == null || host.matches("[0-9.]+") || host.contains(":"))
            return domains;
        String d = host;
        int dot;
        while ((dot = d.indexOf('.')) >= 0) {
            d = d.substring(dot + 1);
            // Stops before the last label alone, e.g. "com". The host itself is never included, so
            // "example.com" gives an empty list.
            if (d.indexOf('.') < 0)
                break;
            domains.add(d);
        }
        return domains;
    }
}
