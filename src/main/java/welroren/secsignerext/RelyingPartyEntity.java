package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The relying party (this server) of a registration: its rpId (a domain) and name.
 */
public class RelyingPartyEntity {
    private final String id;
    private final String name;

    public RelyingPartyEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The keys are written as id then name, and a null value is written as null.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        return m;
    }
}
