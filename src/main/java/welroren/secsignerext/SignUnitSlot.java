package welroren.secsignerext;

/**
 * <p>A place a sign unit is put into once it is found or unlocked.
 */
public interface SignUnitSlot
{
	/**
	 * Null empties the place, as the panel does before a card search.
	 */
	void setSignUnit(SignUnitData unit);
}
