/*
 * Answers permission checks by delegating to the ExtLdapUseCaseMapper DAO on the injected
 * connection; its ConfigException passes to the caller.
 */
package welroren.secsignersigg;

import java.sql.Connection;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class PermissionCheckerImpl implements PermissionChecker {
    @Inject
    private Connection connection;
    
    @Override
    public boolean checkPermission(final Long useCaseType, final int permission) throws ConfigException {
        return DaoFactory.getDao(ExtLdapUseCaseMapper.class).hasPermission(useCaseType, permission, connection);
    }
}
