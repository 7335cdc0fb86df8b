/*
 * Maps a non-null entity to a primitive long.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface LongExtractor<T> {

    long toLong(@NotNull T entity);
}
