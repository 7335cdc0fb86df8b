package welroren.secsignerext;

/**
 * <p>Is told the progress of a card search and of a signing.
 */
public interface SignUnitListener
{
	/**
	 * @param authStatus the step of the search, 0 to 9
	 */
	void showCardSearchProgress(int authStatus);

	/**
	 * @param phase      the step of the card handling
	 * @param cardNumber the number of the card the step concerns
	 */
	void onStatus(int phase, String cardNumber);

	/**
	 * @param percent the part of the records signed, 0 to 100
	 */
	void showSignProgress(int percent);
}
