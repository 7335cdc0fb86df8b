/*
 * Declares an empty class with no fields or methods.
 */
package welroren.secsignerext;

public class BotPlaceholder {
}
