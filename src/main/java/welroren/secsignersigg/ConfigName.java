/*
 * Names actions by display name; the one constant, SIGNUP, shows as "SignUp". toString returns
 * that display name, and isKnown checks whether a string matches one.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public enum ConfigName {
    SIGNUP("SignUp");

    private final String displayName;
    private static Map<String, ConfigName> lookup = null;

    ConfigName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The lookup map is built lazily on the first call and is not synchronized. Matching is exact
     * on the display name: "SignUp" gives true, while the constant name "SIGNUP" gives false, as
     * does null, since HashMap finds no null key.
     */
    public static boolean isKnown(String configName) {
        if (lookup == null) {
            lookup = new HashMap<>();
            for (ConfigName configKey : ConfigName.values()) {
                lookup.put(configKey.getDisplayName(), configKey);
            }
        }
        return lookup.containsKey(configName);
    }
}
