package welroren.secsignerext;

/**
 * The permissions a reader of an admin notification may need.
 */
public enum Permission {
    /**
     * EnumSet iterates in declaration order, so reordering these changes the order of
     * getPermissions().
     */
    GET_ADMIN_NOTIFICATIONS,
    LICENSE_DETAILS,
    GET_ID_SERVER_CERTIFICATE_CONFIGURATION,
    GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION
}
