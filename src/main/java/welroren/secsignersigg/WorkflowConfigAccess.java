/*
 * Gives config access for WorkflowConf, reporting type REMOTE_SIG_SIGNATURE_CONFIG. Its links and
 * equality therefore use the name "RemoteSigAndSignatureConf". Read and write checks each cover
 * one RemoteSignatureConfiguration REST method. The default entity comes from WorkflowConfDao's
 * static factory, and inheritance links use type 3.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowConfigAccess extends ConfigService<WorkflowConf, WorkflowConfDao> {

    @NotNull
    private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration");
    @NotNull
    private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration");

    @Override
    @NotNull
    public ConfigType getType() {
        return ConfigType.REMOTE_SIG_SIGNATURE_CONFIG;
    }

    @Override
    @NotNull
    public Set<String> getReadPermissions() {
        return readPermissions;
    }

    @Override
    @NotNull
    public Set<String> getWritePermissions() {
        return writePermissions;
    }

    @Override
    public WorkflowConf createDefault(@NotNull Long orgId) {
        // This delegates to the DAO's static createDefault, so the default workflow values live
        // there.
        return WorkflowConfDao.createDefault(orgId);
    }

    @Override
    @NotNull
    public WorkflowConf newEntity() {
        return new WorkflowConf();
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
        // As in IdProfileConfigAccess, the base link is kept and only its type is changed from 1
        // to 3.
        final OrgInheritConfig inheritance = super.createInheritConfig(orgId);
        inheritance.setInheritanceType(Long.valueOf(3L));
        return inheritance;
    }


}
