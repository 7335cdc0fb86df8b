package welroren.secsignersigg;

/**
 * <p>Keeps the states a user leaves the portal's pages in (e.g. the signature positions and method
 * chosen in the signature editor), so that the page shows them again when it is opened once more.
 */
public interface UiStateStore
{
	/** Keeps the page's state under the key (replacing one kept before). */
	void saveUiState(UiStateKey key, UiState state);

	/** The state kept under the key, or null. */
	SavedUiState loadUiState(UiStateKey key);
}
