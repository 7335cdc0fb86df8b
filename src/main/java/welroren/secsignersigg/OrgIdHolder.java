/*
 * Wraps a non-null org id and an optional CrudService. Calls without a handler share one cached
 * holder per org id through OrgCache. Calls with a handler get a fresh holder that is not cached.
 * hashCode comes from the org id, and toString prints only the id.
 */
package welroren.secsignersigg;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OrgIdHolder<T extends BaseConfig> {

    private static final OrgCache<OrgIdHolder> instances = new OrgCache<>();

    @NotNull
    private final Long orgId;
    private final CrudService<T> handler;

    public static <B extends BaseConfig> OrgIdHolder<B> of(@NotNull Long orgId) {
        // The cache holds the raw type, so one holder per org is reused for every type argument B.
        return instances.getOrCompute(orgId,
                key -> (OrgIdHolder<B>) new OrgIdHolder<B>(orgId, null));
    }

    public static <B extends BaseConfig> OrgIdHolder<B> of(@NotNull Long orgId, CrudService<B> handler) {
        // A null handler falls back to the shared cached holder, so holders without a handler are
        // never created twice for the same org.
        if (handler == null) {
            return of(orgId);
        }
        return new OrgIdHolder<B>(orgId, handler);
    }

    private OrgIdHolder(@NotNull Long orgId, CrudService<T> handler) {
        // A null org id fails here with a NullPointerException carrying this message.
        this.orgId = Objects.requireNonNull(orgId, "Cannot create org id wrapper. OrgId is null.");
        this.handler = handler;
    }

    @NotNull
    public Long getOrgId() {
        return orgId;
    }

    public CrudService getHandler() {
        return handler;
    }

    @Override
    public int hashCode() {
        // The constant "OrgId" is hashed along with the id, so the hash differs from
        // orgId.hashCode().
        return Objects.hash("OrgId", orgId);
    }

    @Override
    public String toString() {
        return orgId.toString();
    }

}
