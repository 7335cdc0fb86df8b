package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Date;

/**
 * <p>A page's state as it was saved ({@link UiStateStore}): a copy of its signature positions and
 * signing method, and when it was saved.
 */
public class SavedUiState extends UiState
{
	private final Date savedAt = new Date();

	public SavedUiState(UiState state)
	{
		// A new list, so later changes to the page's list leave the saved state as it was.
		setPositions(new ArrayList<>(state.getPositions()));
		setSigMethod(state.getSigMethod());
	}

	public Date getSavedAt()
	{
		// A copy, so callers cannot shift the saved time.
		return new Date(savedAt.getTime());
	}
}
