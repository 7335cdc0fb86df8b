package welroren.secsignersigg;

/**
 * <p>A pending action of a session's action list; the keyword names the place in the document it
 * belongs to (an automatic signature position found by its keyword is one).
 */
public interface ActionItem
{
	/**
	 * Used to find where in the document the action applies.
	 */
	String getKeyword();
}
