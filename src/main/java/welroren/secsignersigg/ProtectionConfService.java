package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflProtConf;

/**
 * Request-scoped access to an org's workflow protocol configuration, read through the org
 * configuration inheritance (a tenant may inherit its parent's).
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class ProtectionConfService {

    @Inject
    private Connection connection;

    @Inject
    private OrgConfigInheritance cache;

    /**
     * The configuration of the customer (org or tenant); the default one when it stores none.
     */
    public WorkflProtConf getConf(Long customerId) throws PortalException {
        try {
            // The inheritance decides which org's stored configuration is read; the loader gets
            // that org's id.
            return cache.getConfig(customerId, ConfigType.WORKFLOW_PROTOCOL_CONFIG, p -> load(p.getOrgId()), connection);
        } catch (SQLException | ConfigException | WorkflowConfigService.WorkflowConfigException e) {
            // Every failure, including the unchecked one thrown by load, reaches the caller as a
            // PortalException.
            throw new PortalException("Cannot load the workflow protocol configuration of org " + customerId + ": " + e.getMessage(), e);
        }
    }

    private WorkflProtConf load(Long orgId) {
        WorkflProtConf pattern = new WorkflProtConf();
        pattern.setOrgId(orgId);
        try {
            // The first stored row of the org, or else the org's default configuration.
            return BaseDao.firstOrDefault(OrgConfigInheritance.createRepository(WorkflProtConf.class).find(pattern, connection),
                    "WorkflProtConf", orgId, () -> WorkflProtConfDao.getForOrg(orgId));
        } catch (SQLException e) {
            // Wrapped unchecked because the loader lambda cannot throw SQLException; getConf
            // catches it again.
            throw new WorkflowConfigService.WorkflowConfigException(e.getMessage(), e);
        }
    }
}
