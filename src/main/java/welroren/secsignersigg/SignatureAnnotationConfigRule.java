/*
 * Config rule for SigAnnotation on top of ConfigService. It supplies the config type, two read and
 * two write REST method names, and the entity and DAO classes. It has no default entity and no
 * audit fields, and it post-processes entities by nulling their id.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;

public class SignatureAnnotationConfigRule
    extends ConfigService<SigAnnotation, SigAnnotationDao> {

    @NotNull
    private static Set<String> readMethods =
        CollectionUtils.setOf(new String[]{
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails"
        });

    @NotNull
    private static Set<String> writeMethods =
        CollectionUtils.setOf(new String[]{
            "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
            "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation"
        });

    @Override
    @NotNull
    public ConfigType getType() {
        return ConfigType.SIGNATURE_ANNOTATION_CONFIG;
    }

    @Override
    @NotNull
    public Set<String> getReadPermissions() {
        return readMethods;
    }

    @Override
    @NotNull
    public Set<String> getWritePermissions() {
        return writeMethods;
    }

    /**
     * Returns null, so no default entity is created for an organisation.
     */
    @Override
    public SigAnnotation createDefault(@NotNull Long orgId) {
        // no default available
        return null;
    }

    @Override
    @NotNull
    public SigAnnotation newEntity() {
        return new SigAnnotation();
    }

    @Override
    @NotNull
    public List<String> getAuditFields() {
        // Empty list, so no fields of this entity are named for auditing.
        return Collections.emptyList();
    }

    @Override
    public SigAnnotation postProcess(SigAnnotation o) {
        // A null entity passes through unchanged.
        if (o == null) {
            return o;
        }

        // A non-null entity returns with its id set to null; the same object is modified and
        // returned.
        o.setId((Long) null);
        return o;
    }

    @Override
    @NotNull
    public Class<SigAnnotation> getEntityClass() {
        return SigAnnotation.class;
    }

    @Override
    @NotNull
    public Class<SigAnnotationDao> getDaoClass() {
        return SigAnnotationDao.class;
    }

}
