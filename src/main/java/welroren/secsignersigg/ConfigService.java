/*
 * Serves as the abstract base for per-type configuration access. Each subclass supplies its
 * ConfigType, its entity and DAO classes, its read and write permission method names, and how to
 * make default and empty entities. The base builds hidden, non-editable inheritance links, checks
 * permissions against a config's visible and editable flags, and treats two services of the same
 * class and config name as equal. Loading, child loading, field updaters and the hooks are no-ops
 * that subclasses may override.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgInheritConfig;

public abstract class ConfigService<T extends BaseConfig, U extends BaseDao<T>>
        implements ConfigHolder<T> {

    @NotNull
    protected List<String> identityFields = Arrays.asList("orgid");

    @NotNull
    protected List<String> auditFields = Arrays.asList("modifiedby", "createdby");

    /**
     * This stays null until isOrgScoped caches the answer from a fresh entity.
     */
    private Boolean orgScoped;

    @NotNull
    public abstract ConfigType getType();

    @NotNull
    public abstract Class<T> getEntityClass();

    @NotNull
    public abstract Class<U> getDaoClass();

    /**
     * The link is named after getType().getConfigName() and has inheritance type 1.
     * IdProfileConfigAccess and WorkflowConfigAccess override this to set 3 and keep the other
     * flags.
     */
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {

        // create inheritance link from initial value
        final OrgInheritConfig inheritance = new OrgInheritConfig();
        inheritance.setOrgId(orgId);
        inheritance.setConfigName(getTypeName());
        inheritance.setInheritanceType(Long.valueOf(1L));
        // invisible
        inheritance.setVisible(false);
        inheritance.setEditable(false);
        inheritance.setHasCopy(false);
        return inheritance;
    }

    private final String getTypeName() {
        final ConfigType type = getType();
        return type.getConfigName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigService that = (ConfigService) o;
        // Equality rests on the runtime class and the config name, and hashCode hashes the same
        // name, so the two stay consistent.
        return this.getTypeName().equals(that.getTypeName());
    }

    @Override
    public int hashCode() {
        return getTypeName().hashCode();
    }

    private final boolean containsName(@NotNull String  name, @NotNull Set<String> names) {
        return names.contains(name);
    }

    /**
     * A method name missing from the read set is always allowed. A name in the set depends on the
     * config's visible flag. For example, the ContactDirConfig getConfig name passes only when
     * getVisible() is true.
     */
    public boolean isReadAllowed(@NotNull InheritedConfigTO configTo, @NotNull String name) {
        final Set<String> readLimitationSet = this.getReadPermissions();
        // Check if read permission applies to service method
        if (!containsName(name, readLimitationSet)) {
            return true; // does not apply
        }
        // Check if read access allowed for config
        return configTo.getVisible();
    }

    @NotNull
    public abstract Set<String> getReadPermissions();

    /**
     * Works like isReadAllowed, but uses the write set and the editable flag.
     */
    public boolean isWriteAllowed(@NotNull InheritedConfigTO configTo, @NotNull String name) {
        final Set<String> writeLimitationSet = this.getWritePermissions();
        // Check if write permission applies to service method
        if (!containsName(name, writeLimitationSet)) {
            return true; // does not apply
        }
        // Check if write access allowed for config
        return configTo.getEditable();
    }

    @NotNull
    public abstract Set<String> getWritePermissions();

    @Nullable
    public abstract T createDefault(@NotNull Long orgId);

    @NotNull
    public abstract T newEntity();

    @NotNull
    public List<T> loadByOrgId(@NotNull Long orgId, Connection connection) {
        // By default no entities are loaded; the list returned is the shared immutable empty list.
        return Collections.emptyList();
    }

    @NotNull
    public List<String> getIdentityFields() {
        return identityFields;
    }

    @NotNull
    public List<String> getAuditFields() {
        return auditFields;
    }

    @NotNull
    public List<String> getExcludedFields() {
        return Collections.emptyList();
    }

    @NotNull
    public List<String> getTransientFields() {
        return Collections.emptyList();
    }

    @NotNull
    public <V> Map<String, BiFunction<Long, V, V>> getFieldUpdaters() {
        return Collections.emptyMap();
    }

    // by default map entity does not need to be post processed
    // otherwise override postProcess method
    public T postProcess(T entity) {
        return entity;
    }

    @NotNull
    public <B extends BaseConfig> List<KeyedEntry<B>> loadChildren(@NotNull Long orgId, Connection connection) {
        return Collections.emptyList();
    }

    public <B extends BaseConfig> void prepareFor(B entity, Connection connection) {
        // default implementation does nothing specific
    }

    public void onOrgAssigned(@NotNull Long orgId, Connection connection) {
        // default implementation does nothing specific
    }

    // determined once from a new entity and cached
    public boolean isOrgScoped() {
        if (orgScoped == null) {
            // The first call creates one throwaway entity through newEntity; later calls reuse the
            // cached Boolean. There is no locking, so concurrent first calls may each create an
            // entity.
            orgScoped = newEntity().isOrgScoped();
        }
        return orgScoped;
    }

    public boolean isCopyable() {
        return false;
    }

    /**
     * By default no CRUD handler is opened and null is returned.
     */
    public CrudService<T> openHandler(@NotNull Long orgId, Connection connection) throws CrudException {
        return null;
    }

    /**
     * A Pair with a string key and a config value; getKey2 and getValue2 only delegate to getKey
     * and getValue.
     */
    public static class KeyedEntry<B extends BaseConfig> extends Pair<String, B> {

        public KeyedEntry(String key, B value) {
            super(key, value);
        }

        public String getKey2() {
            return getKey();
        }
        public B getValue2() {
            return getValue();
        }
    }
}
