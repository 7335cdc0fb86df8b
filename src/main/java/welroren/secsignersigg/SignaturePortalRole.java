/*
 * Pairs each signature portal role with its role name string, which differs from the constant
 * name, so read it through getRoleName.
 */
package welroren.secsignersigg;

public enum SignaturePortalRole {
    WORKFLOW_STARTER("SignaturePortal Workflow User"),
    WORKFLOW_PUBLISHER("SignaturePortal Workflow Starter"),
    TEMPLATE_CREATOR("SignaturePortal Template User");

    private final String roleName;

    SignaturePortalRole(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }
}
