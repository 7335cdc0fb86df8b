/*
 * Empty class with no fields or methods of its own.
 */
package welroren.secsignersigg;

public class Placeholder {
}
