/*
 * A callback that takes a non-null element and a non-null config and returns nothing.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ConfigAction<T, P extends BaseConfig> {

    void process(@NotNull T elem1, @NotNull P elem2);
}
