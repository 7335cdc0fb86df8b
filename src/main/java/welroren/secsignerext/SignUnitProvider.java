package welroren.secsignerext;

/**
 * <p>Gives the places sign units are shown in, by the units' numbers.
 */
public interface SignUnitProvider
{
	/**
	 * @return the place of the unit, created if there is none
	 */
	SignUnitSlot getSignUnit(int index);

	/**
	 * @return the view of the unit, created if there is none
	 */
	SignUnitSlotView getSignUnitView(int index);

	/**
	 * Shows the unit; a negative number shows none.
	 */
	void showUnit(int index);
}
