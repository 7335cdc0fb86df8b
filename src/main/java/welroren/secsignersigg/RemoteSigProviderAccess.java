/*
 * Gives config access for RemoteSigProv under type REMOTE_SIGNATURE_RPOVIDER_CONFIG. Reads check
 * two REST method names, one for the list and one for the details. Writes check three: update,
 * create and delete. No default entity is made. The audit field list is empty rather than the
 * base's modifiedby and createdby.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

public class RemoteSigProviderAccess extends ConfigService<RemoteSigProv, RemoteSigProvDao> {

    @NotNull
    private static Set<String> readPermissions = CollectionUtils.asSet(new String[]{
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails"});
    @NotNull
    private static Set<String> writePermissions = CollectionUtils.asSet(new String[]{
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider"});

    @Override
    @NotNull
    public ConfigType getType() {
        return ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG;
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
    public RemoteSigProv createDefault(@NotNull Long orgId) {
        // This gives null, so this type provides no default entity for a new org.
        return null;
    }

    @Override
    @NotNull
    public RemoteSigProv newEntity() {
        return new RemoteSigProv();
    }

    @NotNull
    @Override
    public List<String> getAuditFields() {
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public Class<RemoteSigProv> getEntityClass() {
        return RemoteSigProv.class;
    }

    @NotNull
    @Override
    public Class<RemoteSigProvDao> getDaoClass() {
        return RemoteSigProvDao.class;
    }

    @Override
    public RemoteSigProv postProcess(RemoteSigProv prov) {
        if (prov == null) {
            return prov;
        }

        return prov;
    }
}
