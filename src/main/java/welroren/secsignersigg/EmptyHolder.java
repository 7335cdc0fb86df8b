/*
 * Declares a public class with no fields, methods or behavior.
 */
package welroren.secsignersigg;

public class EmptyHolder
{
}
