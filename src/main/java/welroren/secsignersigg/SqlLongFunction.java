/*
 * A two-argument function giving a long; it may throw SQLException or ConfigException.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface SqlLongFunction<T, P> {

    long compute(@NotNull T elem1, @NotNull P elem2) throws SQLException, ConfigException;
}
