/*
 * Turns a credential's id and optional transports into the JSON map of a WebAuthn credential
 * descriptor, with the id as Base64url text and the type fixed to "public-key".
 */
package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A credential named in excludeCredentials/allowCredentials: its id and, if known, its transports.
 */
public class CredentialDescriptor {
    private final ByteArrayWrapper id;
    private final List<String> transports;

    public CredentialDescriptor(ByteArrayWrapper id, List<String> transports) {
        this.id = id;
        this.transports = transports;
    }

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "public-key");
        m.put("id", Base64Url.encode(id.getBytes()));
        // A null list leaves the key out; an empty list is still written as an empty array.
        if (transports != null)
            m.put("transports", transports);
        return m;
    }
}
