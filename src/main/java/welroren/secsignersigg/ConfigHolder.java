/*
 * An empty generic marker interface, parameterised by config type C; ConfigService implements it.
 */
package welroren.secsignersigg;

public interface ConfigHolder<C> {
}
