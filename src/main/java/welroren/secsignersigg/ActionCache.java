package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>The cached copy of one stored action list ({@link ActionStore#putActionList}).
 */
public final class ActionCache
{
	private final List<ActionItem> actions;

	private ActionCache(List<ActionItem> actions)
	{
		// Kept as passed; of is the only caller and always hands in an unmodifiable copy or the
		// empty list.
		this.actions = actions;
	}

	/**
	 * A cache entry holding a copy of the actions; null is an empty list.
	 */
	public static ActionCache of(List<ActionItem> actions)
	{
		// Copying first keeps later changes to the caller's list out of the cache.
		return new ActionCache(actions == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(actions)));
	}
}
