package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.RequestContext;

/**
 * The authenticator models (AAGUIDs, UUID text) allowed to register with basic attestation, from
 * the setting {@value #KEY} (comma-separated; empty allows every model).
 */
public class AaguidWhitelistSettings {
    public static final String KEY = "secsignidportal.fido.aaguidwhitelist";

    private final RequestContext context;

    /**
     * dbContext is not kept; the list comes only from the server configuration.
     */
    public AaguidWhitelistSettings(RequestContext context, DbContext dbContext) {
        this.context = context;
    }

    /**
     * The allowed AAGUIDs (lower case); the setting is the server's, the same for each
     * configuration.
     */
    public List<String> load(Long configurationId, Connection connection) {
        List<String> list = new ArrayList<>();
        // When the setting is missing the default "" applies, which gives an empty list.
        String value = context.getConfiguration().getProperty(KEY, "");
        // Entries are trimmed and lower-cased. Blank entries, e.g. from "a,,b" or a trailing
        // comma, are dropped, and duplicates are kept.
        for (String aaguid : value.split(","))
            if (!aaguid.trim().isEmpty())
                list.add(aaguid.trim().toLowerCase());
        return list;
    }
}
