/*
 * An empty generic interface with two type parameters.
 */
package welroren.secsignersigg;

public interface TwoParamCallback<T, P> {
}
