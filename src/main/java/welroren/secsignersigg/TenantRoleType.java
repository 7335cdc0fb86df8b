package welroren.secsignersigg;

/**
 * Tenant roles with their display names.
 */
public enum TenantRoleType {
    TENANT_ADMIN("Tenant Administrator");

    private final String displayName;

    private TenantRoleType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
