/*
 * A Consumer of Callable<Void> tasks, so a lambda can be used where one is needed.
 */
package welroren.secsignersigg;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

@FunctionalInterface
public interface CallableConsumer extends Consumer<Callable<Void>> {
}
