/*
 * Configuration handler for workflow protocol settings that names its type, its entity and DAO
 * classes, and one read and one write permission for the signature-portal protocol REST methods.
 * Defaults come from WorkflProtConfDao.getForOrg, and the inheritance record for an organization
 * is adjusted after ConfigService creates it.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflProtConf;

public class WorkflowProtocolConfigHandler extends ConfigService<WorkflProtConf, WorkflProtConfDao> {
    @NotNull
    private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration");
    @NotNull
    private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration");

    @NotNull
    @Override
    public ConfigType getType() {
        return ConfigType.WORKFLOW_PROTOCOL_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return readPermissions;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return writePermissions;
    }

    @NotNull
    @Override
    public  WorkflProtConf createDefault(@NotNull Long orgId) {
        // The default is whatever WorkflProtConfDao.getForOrg returns for the organization, not a
        // newly built entity.
        return WorkflProtConfDao.getForOrg(orgId);
    }

    @NotNull
    @Override
    public  WorkflProtConf newEntity() {
        return new  WorkflProtConf();
    }

    @NotNull
    @Override
    public Class< WorkflProtConf> getEntityClass() {
        return  WorkflProtConf.class;
    }

    @NotNull
    @Override
    public Class< WorkflProtConfDao> getDaoClass() {
        return  WorkflProtConfDao.class;
    }
    
    @Override
    @NotNull
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
       OrgInheritConfig inheritConfig = super.createInheritConfig(orgId);
       // Only the inheritance type changes, to 3, the same value the workflow configuration
       // handler sets.
       inheritConfig.setInheritanceType(3L);
       return inheritConfig;
    }
}
