/*
 * Returns one DocumentStore per session-bound cache: the fixed key 0L means every call sharing
 * that cache gets the instance created on first use.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class StoreProviderImpl implements StoreProvider {

    @Inject
    private ApplicationSession context;

    @Override
    @NotNull
    public DocumentStore getStore() {
        return CacheFactory.getInstance()
                .getCache(StoreProvider.class, context, Long.class, DocumentStore.class)
                .getOrCompute(0L, DocumentStore::new);
    }
}
