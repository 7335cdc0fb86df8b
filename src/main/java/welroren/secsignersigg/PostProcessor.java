/*
 * Queues callbacks per thread and runs them later in one batch. addCallback appends to the calling
 * thread's list. runCallbacks runs that thread's list on a new single-thread executor, so the
 * tasks run one after another in the order they were added.
 */
package welroren.secsignersigg;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

@Service(module = Module.IDSERVER, scope = Scope.STATELESS)
public class PostProcessor {
    
    /**
     * One list per thread, created on first use; callbacks added on one thread are run only by a
     * runCallbacks call on that same thread.
     */
    private static ThreadLocal<CallbackList> callbacks = ThreadLocal.withInitial(CallbackList::new);
    
    public final synchronized void runCallbacks() {
        List<Callable<Void>> tasks = callbacks.get();
        if (CollectionUtils.isEmpty(tasks)) return;
        
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        try {
            List<Future<Void>> results = threadPool.invokeAll(tasks);
            for (Future<Void> result : results) {
                try {
                    // A callback that threw is only logged; invokeAll has already run every task.
                    result.get();
                } catch (ExecutionException e) {
                    Log.error(e, "Post processing callback failed: " + e.getMessage());
                }
            }
            tasks.clear();
        } catch (InterruptedException e) {
            Log.warn("Post processing callback execution failed: " + e.getMessage());
        } finally {
            threadPool.shutdown();
        }
    }
    
    public final void addCallback(@NotNull Callable<Void> task) {
        // A null task fails here with a NullPointerException carrying this message.
        callbacks.get().add(Objects.requireNonNull(task, "Cannot add post processing callback. Callback is null."));
    }
    
    private static class CallbackList extends LinkedList<Callable<Void>> {
        private static final long serialVersionUID = 7164342293657379224L;
        
        protected CallbackList() {
            super();
        }
    }
}
