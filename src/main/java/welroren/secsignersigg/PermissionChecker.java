/*
 * Single query: whether a use case type grants a given permission.
 */
package welroren.secsignersigg;

public interface PermissionChecker {
    
    boolean checkPermission(Long useCaseType, int permission) throws ConfigException;
}
