/*
 * Configuration handler for signature-portal workflow settings. It names the type, the entity and
 * DAO classes and the permissions, builds defaults through WorkflowConfDao, and adjusts the
 * inheritance record created for an organization.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowConfigHandler extends ConfigService<WorkflowConf, WorkflowConfDao> 
{
    @NotNull
    private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration");
    @NotNull
    private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration");

    @NotNull
    @Override
    public ConfigType getType() {
        return ConfigType.WORKFLOW_CONFIG;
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
    public WorkflowConf createDefault(@NotNull Long orgId) {
        // Delegates to WorkflowConfDao.createDefault, the same call the preset handler uses when
        // it loads presets.
        return WorkflowConfDao.createDefault(orgId);
    }

    @NotNull
    @Override
    public WorkflowConf newEntity() {
        return new WorkflowConf();
    }

    @Override
    public WorkflowConf postProcess(WorkflowConf result) {
        // Both branches return the argument unchanged, so a null result stays null and any other
        // value passes through as it is.
        if (result == null) {
            return result;
        }
        return result;
    }

    @NotNull
    @Override
    public Class<WorkflowConf> getEntityClass() {
        return WorkflowConf.class;
    }

    @NotNull
    @Override
    public Class<WorkflowConfDao> getDaoClass() {
        return WorkflowConfDao.class;
    }
    
    @Override
   @NotNull
   public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
      OrgInheritConfig inheritConfig = super.createInheritConfig(orgId);
      // Takes the record built by ConfigService and overrides only its inheritance type, setting
      // it to 3.
      inheritConfig.setInheritanceType(3L);
      return inheritConfig;
   }
}
