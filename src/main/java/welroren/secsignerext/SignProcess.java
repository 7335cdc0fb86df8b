package welroren.secsignerext;

import java.awt.Window;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.SignUnit;

/**
 * <p>A process the signature dialog runs: it has the session with the sign units and settings,
 * knows how the user authenticates (0 not chosen yet, 1 with a card, 2 with a soft key), signs
 * with the units the user chose, and hands its results on once the user confirmed them.
 */
public interface SignProcess
{
	SignSession getSession();

	int getAuthMethod();

	/**
	 * Takes 0, 1 or 2 as listed at the type; the interface itself enforces no range.
	 */
	void setAuthMethod(int authMethod);

	/**
	 * Signs the process's documents with the units.
	 *
	 * @param listener told the progress, or null
	 * @return the report of the signing for the user
	 * @throws ConfigException if the signing fails, e.g. for a wrong PIN
	 */
	String sign(SignUnit[] units, SignUnitListener listener) throws ConfigException;

	/**
	 * Hands the results of the signing on (saves and returns them).
	 *
	 * @param parent the window the dialogs of saving belong to
	 */
	void finish(Window parent) throws ConfigException;

	/**
	 * Ends the process without results: the user cancelled.
	 */
	void cancel();
}
