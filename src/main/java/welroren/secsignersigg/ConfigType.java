/*
 * Lists each configuration type with its stored config name. toString returns that name, and
 * ConfigService uses it to name inheritance links and to compare services.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public enum ConfigType {

    SIGNUP_CONFIG("SignUpConf"),
    IDPROFILE_CONFIG("IdProfileConf"),
    USER_CONFIG("UserConfig"),
    SOFT_SIGNUNIT_CONFIG("SoftSignUnit"),
    TRUSTCENTER_CONFIG("Trustcenter"),
    REMOTE_SIGNATURE_RPOVIDER_CONFIG("RemoteSigProv"),
    /**
     * WorkflowConfigAccess reports this type, so its links carry the name
     * "RemoteSigAndSignatureConf", not "WorkflowConfig".
     */
    REMOTE_SIG_SIGNATURE_CONFIG("RemoteSigAndSignatureConf"),
    WORKFLOW_CONFIG("WorkflowConfig"),
    WORKFLOW_PROTOCOL_CONFIG("WorkflowProtocolConfig"),
    WORKFLOW_PRESET_CONFIG("WorkflowPresetConfig"),
    SIGNATURE_ANNOTATION_CONFIG("SignatureAnnotationConfig"),
    STRIPE_CONFIG("StripeConfig"),
    SMS_PROVIDER_CONFIG("SmsProviderConfig"),
    CONTACT_DIR_CONFIG("ContactDirConfig"),
    ;

    @NotNull
    private final String configName;

    private static Map<String, ConfigType> lookup = null;

    ConfigType(@NotNull String configName) {
        this.configName = configName;
    }

    @NotNull
    public String getConfigName()
    {
        return configName;
    }

    @Override
    public String toString() {
        return configName;
    }

    /**
     * The lookup map is built lazily on the first call and is not synchronized. Keys are config
     * names, so "SignUpConf" is known but the constant name "SIGNUP_CONFIG" is not.
     */
    public static boolean isKnown(String configName) {
        if (lookup == null) {
            lookup = new HashMap<>();
            for (ConfigType configKey : ConfigType.values()) {
                lookup.put(configKey.getConfigName(), configKey);
            }
        }
        return lookup.containsKey(configName);
    }
}
