/*
 * Session-backed ActionStore. Each call fetches its map from CacheFactory, keyed by
 * ActionStore.class, the injected session and the key and value types. Action lists are stored as
 * ActionCache values, and the action type id is a Long under the fixed key "actionTypeId".
 */
package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class SessionActionStore
    implements ActionStore {

    @Inject
    private ApplicationSession sessionContext;

    /**
     * Looked up on every call rather than held in a field, so each use resolves against the
     * current session.
     */
    @NotNull
    private final CacheMap<String, ActionCache> getActionCache() {
        return
            CacheFactory
                .getInstance()
                .getCache(
                    ActionStore.class,
                    sessionContext,
                    String.class,
                    ActionCache.class
                );
    }

    @Override
    public void putActionList(String key, List<ActionItem> actions) {
        // Replaces any list already stored under the same key.
        getActionCache().put(key, ActionCache.of(actions));
    }

    @Override
    public void clearActionList() {
        // Empties only the map with ActionCache values; the action type id is read and written
        // through the map with Long values.
        getActionCache().clear();
    }

    @Override
    public Long getActionTypeId() {
        return
            CacheFactory.getInstance()
                .getCache(
                    ActionStore.class,
                    sessionContext,
                    String.class,
                    Long.class
                ).get("actionTypeId");
    }

    @Override
    public void setActionTypeId(Long actionTypeId) {
        // A null id is ignored, so an id once stored cannot be reset to null through this method.
        if (actionTypeId == null) {
            return;
        }

        CacheFactory.getInstance()
            .getCache(
                ActionStore.class,
                sessionContext,
                String.class,
                Long.class
            ).put("actionTypeId", actionTypeId);
    }
}
