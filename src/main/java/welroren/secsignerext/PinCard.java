package welroren.secsignerext;

import welroren.secsignersigg.ConfigException;

/**
 * <p>A signature card delivered with a transport PIN, which the user replaces with an own PIN
 * before the first signature.
 */
public interface PinCard
{
	/**
	 * @return whether the card still has its transport PIN
	 */
	boolean hasTransportPin() throws ConfigException;
}
