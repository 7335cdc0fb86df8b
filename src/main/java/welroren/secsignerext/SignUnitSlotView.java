package welroren.secsignerext;

/**
 * <p>The view of a sign unit's place, shown again when its unit changed.
 */
public interface SignUnitSlotView
{
	/**
	 * Setting a place's unit does not refresh its view; call this afterwards.
	 */
	void reload();
}
