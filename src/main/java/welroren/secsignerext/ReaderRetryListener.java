package welroren.secsignerext;

/**
 * <p>Is asked when the user wants another card reader tried, or cancels the card search.
 */
public interface ReaderRetryListener
{
	/**
	 * Called when the user cancels the card search.
	 */
	void forwardCancel();

	void tryOtherReader();
}
