/*
 * Functional interface that maps a non-null value to a long.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface LongValueExtractor<T> {
	long toLong(@NotNull T val);
}
